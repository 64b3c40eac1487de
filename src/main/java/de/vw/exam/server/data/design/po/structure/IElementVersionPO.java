package de.vw.exam.server.data.design.po.structure;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;

/**
 * A persistent element version: the version row itself or a detail row of one.
 */
public interface IElementVersionPO {

    /** @return element, branch and version id */
    IdObjBranchVersion getId();

    /**
     * @return the id of the ModelDomain the element belongs to (XMELMT.domainid; a ModelDomain holds
     *         its own id), or null for an element outside any domain
     */
    Long getDomainId();
}
