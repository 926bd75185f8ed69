package com.daltetra.gh.core.models.blueprints;

import java.util.ArrayList;
import java.util.List;

/**
 * The blueprints and artifact fields whose role assignments the artifacts of a blueprint inherit.
 */
public class BlueprintRoleAssignments {
    public String blueprintId;
    /**
     * Both lists start empty rather than null on a new instance.
     */
    public List<String> inheritBlueprintIds = new ArrayList<>();
    public List<String> inheritArtifactFieldIds = new ArrayList<>();
}
