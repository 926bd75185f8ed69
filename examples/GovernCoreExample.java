/*
 * Starts the core outside any web service: a Spring context from GovernCoreConfiguration, a
 * migration of its database with the bundled schema and provided objects, then a retrievable
 * knowledge artifact built from the four arguments, which is created, updated and printed. The
 * update must follow creation because it takes the id that creation returns. The run ends by
 * printing the default blueprint version the artifact was built under and the search filters a
 * query builder derives from the same node, project and retrievable knowledge ids.
 */
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.gh.core.GovernCoreConfiguration;
import com.daltetra.gh.core.models.admin.MigrationFile;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.services.admin.migrations.MigrationV13400;
import com.daltetra.gh.core.services.dss.DSSIntegrationConstants;
import com.daltetra.gh.core.services.dss.search_artifacts.DSSIntegrationArtifactsSearchQueryBuilder;
import com.daltetra.gh.core.services.system.ISystemArtifactService;
import com.daltetra.gh.core.services.system.ISystemProvidedBlueprintVersionsCacheService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.storage.admin.IDBMigrationDAO;
import com.daltetra.gh.core.utils.DateUtils;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does what a governance web service does with the core: opens its Spring configuration, brings
 * the database to V13400, then creates and updates a retrievable knowledge artifact.
 * Arguments: name, node id, project key, retrievable knowledge id.
 */
public class GovernCoreExample {
    /**
     * Fewer than four arguments throw ArrayIndexOutOfBoundsException here, before any context
     * starts.
     */
    public static void main(String[] args) throws Exception {
        String name = args[0];
        String nodeId = args[1];
        String projectKey = args[2];
        String retrievableKnowledgeId = args[3];

        // Try-with-resources closes the context and its beans whether the steps below succeed or
        // throw.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(GovernCoreConfiguration.class)) {
            // getResource returns null for a missing resource, so toURI then throws
            // NullPointerException; new File also rejects a URI that is not a file URI, such as
            // one inside a jar.
            File schema = new File(GovernCoreConfiguration.class.getResource("/schema.sql").toURI());
            File providedObjects = new File(GovernCoreConfiguration.class.getResource("/provided_objects").toURI());
            new MigrationV13400().run(context.getBean(IDBMigrationDAO.class), List.of(MigrationFile.build(schema)), providedObjects);

            // The same id is used to create the artifact and, further down, to look up its default
            // blueprint version.
            BlueprintVersionId blueprintVersionId = SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE.getSingleDefaultBlueprintVersionId();
            Artifact artifact = new Artifact();
            artifact.name = name;
            // Each value goes in as a JSON string primitive under an integration field id; these
            // three values are also the ones the identifier below carries.
            artifact.fields.put(DSSIntegrationConstants.KEY_NODE_ID, new JsonPrimitive(nodeId));
            artifact.fields.put(DSSIntegrationConstants.KEY_DALTETRA_PROJECT_KEY, new JsonPrimitive(projectKey));
            artifact.fields.put(DSSIntegrationConstants.KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID, new JsonPrimitive(retrievableKnowledgeId));

            ISystemArtifactService systemArtifactService = context.getBean(ISystemArtifactService.class);
            EnrichedArtifact created = systemArtifactService.createSystemArtifact(blueprintVersionId, artifact);
            // The update takes the id set on creation and a callback that edits the enriched
            // artifact in place, adding a creation date field to its artifact.
            EnrichedArtifact updated = systemArtifactService.updateSystemArtifact(created.artifact.id, ea ->
                    ea.artifact.fields.put(DSSIntegrationConstants.KEY_DALTETRA_CREATION_DATE, new JsonPrimitive(DateUtils.now())));
            System.out.println("Stored artifact: " + JSON.json(updated.artifact));

            System.out.println("Default blueprint version: " + JSON.json(context.getBean(ISystemProvidedBlueprintVersionsCacheService.class)
                    .getSystemEnrichedDefaultBlueprintVersion(blueprintVersionId).blueprintVersion));

            DSSRetrievableKnowledgeIdentifier identifier = new DSSRetrievableKnowledgeIdentifier();
            identifier.nodeId = nodeId;
            identifier.projectKey = projectKey;
            identifier.retrievableKnowledgeId = retrievableKnowledgeId;
            DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder queryBuilder =
                    new DSSIntegrationArtifactsSearchQueryBuilder.ProjectItemAndSubItemsQueryBuilder();
            // The overload is chosen from the static type, DSSRetrievableKnowledgeIdentifier, so
            // the retrievable knowledge visit is the one that runs.
            queryBuilder.visit(identifier);
            System.out.println("Search filters: " + JSON.json(queryBuilder.artifactFilters));
        }
    }
}
