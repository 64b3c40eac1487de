/*
 * Works inside one model store run of the caller's session and asks the store to make each given
 * element version writable in the current configuration's picker of its domain. When the store
 * answers with a different version id, the version object is updated to that id and its element id
 * is recorded. Callers thus see the new ids in their own objects and also learn which elements got
 * new versions.
 */
package de.vw.exam.server.bo.modelling.modelapi;

import de.vw.exam.server.bo.modelling.modelapi.impl.ModelElement;
import de.vw.exam.server.bo.modelling.modelapi.impl.ModelStore;
import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Gives element versions a new latest version where the versioning requires one.
 */
public class SaveVersionUtil {

    /**
     * For each version, makes the current configuration's picker of the element's domain hold a
     * version that may be changed: a version held by other pickers too (for example published) is
     * copied into a new version. The versions must come from the model API; a version that got a
     * new version is changed in place to the new version id.
     *
     * @param versions the versions to be changed
     * @return the element ids that got a new version
     */
    public Set<Long> createLatestVersionsPO(final Set<IElementVersionPO> versions) {
        final Set<Long> created = new HashSet<>();
        ModelStore.run(CallerContext.getSessionIdWithModel(), s -> {
            for (final IElementVersionPO version : versions) {
                final IdObjBranchVersion current = version.getId();
                final VersionPicker picker = ModelStore.contextPicker(version.getDomainId());
                // A missing picker, or a version not made by the model API, stops the whole call
                // with an exception.
                if (picker == null || !(version instanceof ModelElement.Version)) {
                    throw new ImportNotPossibleException("No picker of the current configuration holds version "
                            + current + " of element " + IdUtil.asXML(current.getElementId()), null);
                }
                final IdObjBranchVersion writable = s.makeWritable(picker, current);
                // An equal id means the version could be changed in place, so nothing is recorded
                // for it.
                if (!writable.equals(current)) {
                    ((ModelElement.Version) version).setId(writable);
                    created.add(Long.valueOf(writable.getElementId()));
                }
            }
            // The store run needs a result; the outcome is carried out through created.
            return null;
        });
        return created;
    }
}
