/*
 * A blueprint, known here only by its id.
 */
package com.daltetra.gh.core.models.blueprints;

public class Blueprint {
    public String id;
}
