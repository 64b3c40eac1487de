/*
 * Builds schema parameters from a schema entity by copying its versioning flag.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.server.data.design.po.structure.XmSchemaPO;
import de.vw.exam.server.data.design.so.schema.SchemaParametersSO;

/**
 * Gives the SOs held by persistent objects.
 */
public final class SOGetterSetter {

    private SOGetterSetter() {
    }

    /**
     * @param schema the model's schema, may be null
     * @return its parameters; null without schema
     */
    public static SchemaParametersSO getSchemaParametersSO(final XmSchemaPO schema) {
        // Builds a new SchemaParametersSO on every call, so each caller gets its own object
        // holding the flag as it is at that moment.
        return schema == null ? null : new SchemaParametersSO(schema.isVersioningActive());
    }
}
