/*
 * Reads the versioning flag from schema parameters and treats missing parameters as versioning
 * off.
 */
package de.vw.exam.server.data.design.so.schema.devel;

import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;

/**
 * Reads the schema parameters.
 */
public final class SchemaParametersSOUtil {

    private SchemaParametersSOUtil() {
    }

    /**
     * @param so the schema parameters, may be null
     * @return whether versioning is active in the model; false without parameters
     */
    public static boolean getVersioningActiveFlag(final SchemaParametersSO so) {
        // The && stops before the call when so is null, so a null argument gives false instead of
        // a NullPointerException.
        return so != null && so.isVersioningActive();
    }
}
