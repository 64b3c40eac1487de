package de.vw.exam.server.bo.modelling.modelapi.api.model;

import de.vw.exam.server.data.design.po.structure.IElementVersionPO;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;

/**
 * A model element together with the version that the current configuration shows of it.
 */
public interface IElement {

    /** @return the element id (XMELMT.id) */
    Long getPOId();

    /** @return the element's ModelDomain (its own id for a ModelDomain), or null for none */
    Long getDomainId();

    /** @return the uuid of the element */
    String getUuid();

    /** @return whether a version of the element is visible */
    boolean hasVersion();

    /**
     * @return the visible version
     * @throws NonExistentVersionException if the element has no visible version
     */
    IElementVersionPO getVersion();

    /**
     * @return the visible version
     * @throws NonExistentVersionException if the element has no visible version
     */
    IElementVersionPO getIElementVersionPO();

    /** @return the parent of the visible version, or null */
    Long getParentId();

    /** @return the kind of the visible version, or of the element without a version */
    ElementKind getElementKind();

    /** @return the name of the visible version, or null without a version */
    String getName();
}
