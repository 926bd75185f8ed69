package com.daltetra.gh.core.models.dss;

/**
 * The Daltetra items deployed on an infrastructure.
 */
public class DaltetraDeploymentSourceObjects {
}
