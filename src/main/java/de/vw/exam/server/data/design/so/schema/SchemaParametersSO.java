/*
 * Immutable holder of one flag, whether versioning is on, set once by the constructor and read
 * through isVersioningActive.
 */
package de.vw.exam.server.data.design.so.schema;

/**
 * The parameters of a model's schema.
 */
public class SchemaParametersSO {

    /** Whether elements are versioned (baselines, published versions) in this model. */
    private final boolean versioningActive;

    public SchemaParametersSO(final boolean versioningActive) {
        this.versioningActive = versioningActive;
    }

    public boolean isVersioningActive() {
        return versioningActive;
    }
}
