/*
 * A blueprint version, holding only its composite id here.
 */
package com.daltetra.gh.core.models.blueprints;

public class BlueprintVersion {
    public BlueprintVersionId id;
}
