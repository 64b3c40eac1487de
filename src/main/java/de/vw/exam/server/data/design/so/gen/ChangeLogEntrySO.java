/*
 * Holds the properties of one change-log entry as a JAXB bean with field access: the scalar
 * properties become XML attributes and the created and deleted relations become repeated elements.
 * Callers fill it through the setters and by adding to the relation lists. There are no getters
 * for the scalar values, so they are read back only through XML binding.
 */
package de.vw.exam.server.data.design.so.gen;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The properties of a change-log entry, stored serialized in XMGENCHANGELOG.propertiesser. Ids are
 * in XML form; the feature lists are texts of two-digit feature ids each followed by a comma.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ChangeLogEntrySO {

    @XmlAttribute
    private String parentElementId;
    @XmlAttribute
    private String elementUUID;
    @XmlAttribute
    private ElementKind elementKind;
    @XmlAttribute
    private String originalName;
    @XmlAttribute
    private String versionPickerId;
    @XmlElement
    private List<RelationSO> createdRelations = new ArrayList<>();
    @XmlElement
    private List<RelationSO> deletedRelations = new ArrayList<>();
    /**
     * E.g. "03,12," lists features 03 and 12; every id, the last one included, is followed by a
     * comma.
     */
    @XmlAttribute
    private String changedElementVersionFeatures;
    /**
     * Same format as changedElementVersionFeatures.
     */
    @XmlAttribute
    private String changedElementDetailFeatures;

    public void setParentElementId(final String parentElementId) {
        this.parentElementId = parentElementId;
    }

    public void setElementUUID(final String elementUUID) {
        this.elementUUID = elementUUID;
    }

    public void setElementKind(final ElementKind elementKind) {
        this.elementKind = elementKind;
    }

    public void setOriginalName(final String originalName) {
        this.originalName = originalName;
    }

    public void setVersionPickerId(final String versionPickerId) {
        this.versionPickerId = versionPickerId;
    }

    /** @return the live list of created relations */
    public List<RelationSO> getCreatedRelations() {
        return createdRelations;
    }

    /** @return the live list of deleted relations */
    public List<RelationSO> getDeletedRelations() {
        return deletedRelations;
    }

    public void setChangedElementVersionFeatures(final String changedElementVersionFeatures) {
        this.changedElementVersionFeatures = changedElementVersionFeatures;
    }

    public void setChangedElementDetailFeatures(final String changedElementDetailFeatures) {
        this.changedElementDetailFeatures = changedElementDetailFeatures;
    }
}
