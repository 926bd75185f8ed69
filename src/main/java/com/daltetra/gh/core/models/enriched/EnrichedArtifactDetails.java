/*
 * Holds three optional JSON elements for an artifact's references, uploaded files and time series,
 * built in one call and compared by content.
 */
package com.daltetra.gh.core.models.enriched;

import com.google.gson.JsonElement;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * What an artifact holds beside its fields: its references, uploaded files and time series.
 */
public class EnrichedArtifactDetails {
    @Nullable
    public JsonElement references;
    @Nullable
    public JsonElement uploadedFiles;
    @Nullable
    public JsonElement timeseries;

    /**
     * Any argument may be null; a JSON null element and a Java null are different values here and
     * do not compare equal.
     */
    public static EnrichedArtifactDetails build(@Nullable JsonElement references, @Nullable JsonElement uploadedFiles,
                                                @Nullable JsonElement timeseries) {
        EnrichedArtifactDetails enrichedArtifactDetails = new EnrichedArtifactDetails();
        enrichedArtifactDetails.references = references;
        enrichedArtifactDetails.uploadedFiles = uploadedFiles;
        enrichedArtifactDetails.timeseries = timeseries;
        return enrichedArtifactDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EnrichedArtifactDetails that = (EnrichedArtifactDetails) o;
        // JsonElement equality compares content, so details built from equal JSON are equal, and
        // two all-null details equal each other.
        return Objects.equals(references, that.references) &&
                Objects.equals(uploadedFiles, that.uploadedFiles) &&
                Objects.equals(timeseries, that.timeseries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(references, uploadedFiles, timeseries);
    }
}
