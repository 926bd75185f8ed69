package com.daltetra.gh.core.storage.artifacts;

import java.io.IOException;

/**
 * Hands out the numbers that artifact ids are built from.
 */
public interface IArtifactIDDAO {
    /**
     * A number never given before, from which an artifact id is built.
     */
    long newId() throws IOException;
}
