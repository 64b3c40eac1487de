/*
 * An immutable pair of a subject id and its rights; ModelDomainData lists such pairs for the
 * rights on a new domain.
 */
package de.vw.exam.server.bo.modelling.modelapi.api.change;

import de.vw.exam.shared.ws1.basetypes.AuthRight;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Rights that a user, group or circle gets on an element.
 */
public class AssignSubjectData {

    private final int subjectId;
    private final Set<AuthRight> rights;

    /**
     * @param subjectId the id of the user, group or circle
     * @param rights the rights it gets
     */
    public AssignSubjectData(final int subjectId, final Set<AuthRight> rights) {
        this.subjectId = subjectId;
        // Copied into an EnumSet, so later changes to the caller's set do not reach this object;
        // an empty set gives no rights.
        final Set<AuthRight> copy = EnumSet.noneOf(AuthRight.class);
        copy.addAll(rights);
        // Read-only, so getRights can hand out the set itself.
        this.rights = Collections.unmodifiableSet(copy);
    }

    public int getSubjectId() {
        return subjectId;
    }

    public Set<AuthRight> getRights() {
        return rights;
    }
}
