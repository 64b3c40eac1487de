/*
 * Static helpers that turn version ids (element, branch and version) into a list of element ids or
 * into a readable text form. The class holds no state and cannot be instantiated.
 */
package de.vw.exam.server.data.design.po;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conversions of the ids of persistent objects, the counterpart of {@link IdUtil} for version ids.
 */
public final class IdUtilPO {

    /**
     * Private, so the class only ever serves its static methods.
     */
    private IdUtilPO() {
    }

    /**
     * @param versionIds version ids, may be null
     * @return a new list with the element id of each version id, in order; empty for null
     */
    public static List<Long> versionAsPOList0(final Collection<IdObjBranchVersion> versionIds) {
        // Sized to the input up front; null counts as zero, so one list creation serves both cases
        // and the caller always gets a fresh, modifiable list.
        final List<Long> result = new ArrayList<>(versionIds == null ? 0 : versionIds.size());
        if (versionIds != null) {
            for (final IdObjBranchVersion id : versionIds) {
                // Only the element id is kept and nothing is merged, so versions (12,1,3) and
                // (12,2,1) give the list [12, 12].
                result.add(Long.valueOf(id.getElementId()));
            }
        }
        return result;
    }

    /**
     * @param id a version id
     * @return its text form: the element id in XML form, then branch and version, e.g. "I12(1.3)"
     */
    public static String asXML(final IdObjBranchVersion id) {
        // Only the element id goes through IdUtil's XML form; branch and version are appended as
        // plain numbers joined by a dot inside parentheses.
        return IdUtil.asXML(id.getElementId()) + "(" + id.getBranchId() + "." + id.getVersionId() + ")";
    }
}
