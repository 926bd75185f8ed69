/*
 * Builds the starting sign-offs of an artifact from its blueprint version's sign-off
 * configurations.
 */
package com.daltetra.gh.core.services.signoff;

import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffId;

import java.util.List;
import java.util.stream.Collectors;

public class SignoffUtils {
    /**
     * One NOT_STARTED sign-off in cycle 0 for each configuration, on the configuration's step.
     */
    public static List<Signoff> buildInitialSignoffsFromConfig(String artifactId, List<SignoffConfiguration> configurations) {
        return configurations.stream().map(configuration -> {
            Signoff signoff = new Signoff();
            // The step comes from the configuration's id, so each configuration yields one
            // sign-off keyed by artifact and that step; two configurations with the same step give
            // two sign-offs with equal ids.
            signoff.signoffId = SignoffId.build(artifactId, configuration.id.stepId);
            signoff.cycleIndex = 0;
            signoff.configuration = configuration;
            signoff.updateStatus(Signoff.SignoffStatus.NOT_STARTED);
            return signoff;
        }).collect(Collectors.toList());
    }
}
