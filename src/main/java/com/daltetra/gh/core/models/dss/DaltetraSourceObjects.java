/*
 * Serializable tree of source artifact ids. It holds a list of projects, and each project holds
 * lists of ids for its bundles, datasets, retrievable knowledges and augmented model versions,
 * plus a list of models that each carry their own version ids. Every list starts empty rather than
 * null.
 */
package com.daltetra.gh.core.models.dss;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class DaltetraSourceObjects {
    public List<DaltetraSourceProject> daltetraSourceProjects = new ArrayList<>();

    public static class DaltetraSourceProject {
        /**
         * Marked nullable, so a project entry may exist without its own source artifact id.
         */
        @UINullable
        public String projectSourceArtifactId;
        public List<String> daltetraBundlesArtifactsIds = new ArrayList<>();
        public List<DaltetraSourceModel> daltetraSourceModels = new ArrayList<>();
        public List<String> daltetraSourceAugmentedModelVersionArtifactIds = new ArrayList<>();
        public List<String> daltetraSourceRetrievableKnowledges = new ArrayList<>();
        public List<String> daltetraDatasetsArtifactsIds = new ArrayList<>();
    }

    /**
     * One model's source artifact id together with the ids of that model's versions.
     */
    public static class DaltetraSourceModel {
        public String modelSourceArtifactId;
        public List<String> daltetraSourceModelVersionArtifactIds = new ArrayList<>();
    }
}
