/*
 * Creates and updates artifacts on the backend's behalf by routing every public entry point into
 * one of two paths. The update path loads the stored artifact, patches a deep copy, guards
 * blueprint changes, runs the Python logical hooks, and stores the result only if it changed. The
 * creation path builds a fresh enriched artifact with a new ID and initial signoffs, then runs
 * hooks and stores it. Patches are callbacks that mutate an EnrichedArtifact, so every caller goes
 * through the same hook and storage steps.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedArtifactDetails;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.services.artifacts.IArtifactsDataService;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.signoff.SignoffUtils;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.utils.FunctionUtils;
import com.daltetra.gh.core.utils.IdentifiersUtils;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemArtifactService implements ISystemArtifactService {
    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IArtifactIDDAO artifactIDDAO;

    @Autowired
    private IPythonExecutionService pythonExecutionService;

    /**
     * Only fields, status and name are taken from the given artifact. Its blueprintVersionId and
     * other properties are replaced by a newly allocated ID and the blueprint version argument.
     */
    @Override
    public EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, Artifact artifact)
            throws IOException {
        // A preset ID is rejected because creation always allocates one from the ID DAO.
        if (artifact.id != null) {
            throw new ValidationException("Artifact ID `" + artifact.id + "` can't be set in creation");
        }
        return upsertPatchSystemArtifact(null, blueprintVersionId, (ea -> {
            ea.artifact.fields = artifact.fields;
            ea.artifact.status = artifact.status;
            ea.artifact.name = artifact.name;
        }));
    }

    @Override
    public EnrichedArtifact updateSystemArtifact(Artifact artifact) throws IOException {
        if (artifact.id == null) {
            throw new ValidationException("Artifact id must be set to update");
        }
        // The whole artifact is swapped in, including its blueprintVersionId, so a changed
        // blueprint still goes through the lock check below.
        return updateSystemArtifact(artifact.id, (ea -> ea.artifact = artifact));
    }

    @Override
    public EnrichedArtifact updateSystemArtifact(String existingArtifactId,
                                                 FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> updateEnrichedArtifact)
            throws IOException {

        EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(existingArtifactId);
        // The copy leaves existingEnrichedArtifact untouched. That lets it serve as the comparison
        // baseline, as the previous state passed to the update hooks, and as the return value when
        // nothing changed.
        EnrichedArtifact newEnrichedArtifact = JSON.deepCopy(existingEnrichedArtifact);

        updateEnrichedArtifact.accept(newEnrichedArtifact);

        // check if blueprint change is allowed
        if (!Objects.equals(existingEnrichedArtifact.artifact.blueprintVersionId, newEnrichedArtifact.artifact.blueprintVersionId)) {

            // A blueprint switch is kept only when both the old and the new blueprint are
            // system-locked system blueprints. The enriched context is then rebuilt from the new
            // version, while the artifact's own role assignments, signoffs and details carry over.
            // A non-system blueprint ID has no entry, so the check returns false and the switch is
            // undone.
            if (SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(existingEnrichedArtifact.artifact.blueprintVersionId.blueprintId)
                && SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(newEnrichedArtifact.artifact.blueprintVersionId.blueprintId)) {

                EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(newEnrichedArtifact.artifact.blueprintVersionId);
                newEnrichedArtifact = EnrichedArtifact.build(enrichedBlueprintVersion.blueprint, enrichedBlueprintVersion.blueprintVersion, enrichedBlueprintVersion.blueprintVersionTrace, enrichedBlueprintVersion.blueprintRoleAssignments, newEnrichedArtifact.artifactRoleAssignments, enrichedBlueprintVersion.blueprintPermissions, newEnrichedArtifact.artifact, newEnrichedArtifact.signoffs, newEnrichedArtifact.enrichedArtifactDetails);
            } else {
                // Any other blueprint change is reverted, not rejected.
                newEnrichedArtifact.artifact.blueprintVersionId = existingEnrichedArtifact.artifact.blueprintVersionId;
            }
        }

        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForUpdate(newEnrichedArtifact, existingEnrichedArtifact);
        // If the hooks leave the artifact equal to the stored one, nothing is written and the
        // stored instance is returned.
        if (Objects.equals(hooksExecutionResult.newEnrichedArtifact, existingEnrichedArtifact)) {
            return existingEnrichedArtifact;
        }

        return artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, false);
    }

    @Override
    public EnrichedArtifact upsertPatchSystemArtifact(@Nullable String existingArtifactId,
                                                      BlueprintVersionId blueprintVersionId,
                                                      FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> updateEnrichedArtifact)
            throws IOException {
        EnrichedArtifact storedEnrichedArtifact;
        // isNotBlank sends null, empty and whitespace-only IDs to creation.
        if (StringUtils.isNotBlank(existingArtifactId)) {
            storedEnrichedArtifact = updateSystemArtifact(existingArtifactId, updateEnrichedArtifact);
        } else {
            storedEnrichedArtifact = createSystemArtifact(blueprintVersionId, updateEnrichedArtifact);
        }
        return storedEnrichedArtifact;
    }

    /**
     * This overload is picked over the public one by its callback parameter type. Unlike the
     * update path, it always stores, with no equality shortcut.
     */
    private EnrichedArtifact createSystemArtifact(BlueprintVersionId blueprintVersionId, FunctionUtils.ConsumerCanThrowsException<EnrichedArtifact, IOException> updateEnrichedArtifact) throws IOException {
        Artifact artifact = new Artifact();
        artifact.id = IdentifiersUtils.buildArtifactId(artifactIDDAO.newId());
        artifact.blueprintVersionId = blueprintVersionId;

        // The blueprint version supplies the blueprint, trace, role assignments, permissions and
        // signoff configurations. The new artifact starts with no role assignments of its own.
        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(blueprintVersionId);
        EnrichedArtifact enrichedArtifact = EnrichedArtifact.build(
                enrichedBlueprintVersion.blueprint,
                enrichedBlueprintVersion.blueprintVersion,
                enrichedBlueprintVersion.blueprintVersionTrace,
                enrichedBlueprintVersion.blueprintRoleAssignments,
                /* artifactRoleAssignments */ null,
                enrichedBlueprintVersion.blueprintPermissions,
                artifact,
                SignoffUtils.buildInitialSignoffsFromConfig(artifact.id, enrichedBlueprintVersion.signoffsConfigurations),
                EnrichedArtifactDetails.build(null, null, null));

        // Apply the patch before running the logical hooks
        updateEnrichedArtifact.accept(enrichedArtifact);

        // The hooks see the already patched artifact, so values set by the callback are visible to
        // them.
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForCreation(enrichedArtifact);
        return artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, /* isCreation */ true);
    }
}
