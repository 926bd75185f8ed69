/*
 * Describes a system-provided blueprint: its id, a lock flag and a set of default versions. The
 * constructor combines each version string with the blueprint id into a BlueprintVersionId, and
 * instances are made only through the static build methods. The nested subclass holds exactly one
 * default version and returns it directly. matchBlueprint compares a plain id or the blueprint
 * part of a version id, and findByVersionId looks a default version up by its version part.
 */
package com.daltetra.gh.core.models.system;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class SystemProvidedEnrichedBlueprint {

	@Nonnull
	public final String blueprintId;

	/**
	 * The reference is final but the set stays public and mutable, so its contents can change
	 * after construction.
	 */
	public final Set<BlueprintVersionId> defaultBlueprintVersionIds = new HashSet<>();
	public final boolean systemLocked;

	private SystemProvidedEnrichedBlueprint(@Nonnull String blueprintId, boolean systemLocked,
			Set<String> defaultBlueprintVersionIds) {
		this.blueprintId = blueprintId;
		this.systemLocked = systemLocked;
		// Example: blueprint "bp" with versions {"1","2"} yields ids built from ("bp","1") and
		// ("bp","2"); a null version set fails with NullPointerException.
		this.defaultBlueprintVersionIds.addAll(defaultBlueprintVersionIds.stream()
				.map(verId -> BlueprintVersionId.build(this.blueprintId, verId)).collect(Collectors.toSet()));
	}

	public boolean matchBlueprint(String other) {
		return blueprintId.equals(other);
	}

	public boolean matchBlueprint(BlueprintVersionId blueprintVersionId) {
		return blueprintId.equals(blueprintVersionId.blueprintId);
	}

	/**
	 * Matches on the version part with a null-safe equality and throws ValidationException naming
	 * both ids when no default version matches.
	 */
	public BlueprintVersionId findByVersionId(String versionId) {
		return defaultBlueprintVersionIds.stream().filter(bpvId -> StringUtils.equals(bpvId.versionId, versionId))
				.findAny().orElseThrow(() -> new ValidationException(
						"Cannot find default system version: " + versionId + " for blueprint: " + blueprintId));
	}

	public static class SingleSystemProvidedEnrichedBlueprint extends SystemProvidedEnrichedBlueprint {
		private SingleSystemProvidedEnrichedBlueprint(@Nonnull String blueprintId, boolean systemLocked,
				String singleDefaultBlueprintVersionId) {
			super(blueprintId, systemLocked, Sets.newHashSet(singleDefaultBlueprintVersionId));
		}

		public BlueprintVersionId getSingleDefaultBlueprintVersionId() {
			// Construction leaves exactly one entry, but the set is public and mutable, so its
			// size is checked before the element is taken.
			if(defaultBlueprintVersionIds.size()!=1) {
				throw new IllegalStateException("No single default BlueprintVersion for this System Blueprint: "+blueprintId);
			}
			return defaultBlueprintVersionIds.stream().findAny().get();
		}

		public static SingleSystemProvidedEnrichedBlueprint build(@Nonnull String blueprintId, boolean systemLocked,
                                                                  String singleDefaultBlueprintVersionId) {
			return new SingleSystemProvidedEnrichedBlueprint(blueprintId, systemLocked, singleDefaultBlueprintVersionId);
		}
	}

	/**
	 * The lockedArtifacts argument becomes the systemLocked flag.
	 */
	public static SystemProvidedEnrichedBlueprint build(@Nonnull String blueprintId, boolean lockedArtifacts,
			Set<String> defaultBlueprintVersionIds) {
		return new SystemProvidedEnrichedBlueprint(blueprintId, lockedArtifacts, defaultBlueprintVersionIds);
	}
}
