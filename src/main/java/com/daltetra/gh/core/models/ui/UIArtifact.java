package com.daltetra.gh.core.models.ui;

/**
 * An artifact as the front end shows it.
 */
public class UIArtifact {
}
