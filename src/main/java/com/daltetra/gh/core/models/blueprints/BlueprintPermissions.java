/*
 * The permissions of a blueprint, linked to it by id.
 */
package com.daltetra.gh.core.models.blueprints;

public class BlueprintPermissions {
    public String blueprintId;
}
