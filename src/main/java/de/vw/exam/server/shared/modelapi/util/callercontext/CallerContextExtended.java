/*
 * Switches the caller context to another model configuration. It loads the configuration through
 * the version-config API and turns each effective domain mapping into a VersionPicker. It then
 * stores id, name and pickers in the static CallerContext and clears the model API cache for the
 * current model. The context changes only after all pickers are built, so a failing load leaves
 * the previous configuration in place.
 */
package de.vw.exam.server.shared.modelapi.util.callercontext;

import de.vw.exam.server.bo.modelling.modelapi.api.IModelAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.IVersionConfigAPI;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.DomainPickerMapping;
import de.vw.exam.server.bo.modelling.modelapi.api.mc.VersionConfigData;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Caller context operations that need the model API.
 */
public final class CallerContextExtended {

    private CallerContextExtended() {
    }

    /**
     * Makes the configuration the current one of the caller context: its id, its name and the
     * pickers of its lines and of the lines it inherits from its bases, as stored in the database.
     * Pickers added to the context before are dropped, and so is the model data cached for them.
     * Needs a current EntityManager of the caller context's session.
     *
     * @param modelConfigurationId the configuration, or null for none
     */
    public static void setCurrentModelConfigurationByID(final Long modelConfigurationId, final IVersionConfigAPI vcAPI,
            final IModelAPI modelAPI) {
        // Null clears the configuration and installs an empty picker list, not null.
        if (modelConfigurationId == null) {
            CallerContext.setCurrentModelConfiguration(null, null);
            CallerContext.setVersionPickers(Collections.emptyList());
        } else {
            final VersionConfigData config = vcAPI.loadVersionConfiguration(CallerContext.getSessionIdWithModel(),
                    modelConfigurationId.longValue());
            final List<VersionPicker> pickers = new ArrayList<>();
            // Builds one picker per mapping, in mapping order. The kind literal goes through
            // VersionPickerKind.get, which yields null for an unknown literal.
            for (final DomainPickerMapping m : config.getEffectiveMappings()) {
                pickers.add(new VersionPicker(m.getPickerId(), m.getTargetBranchId(), m.getDomainId(),
                        VersionPickerKind.get(m.getPickerKind()), m.isWritable()));
            }
            CallerContext.setCurrentModelConfiguration(modelConfigurationId, config.getName());
            CallerContext.setVersionPickers(pickers);
        }
        // Runs in both branches, after the context already holds the new configuration.
        modelAPI.clearCache(CallerContext.getCurrentModelName());
    }
}
