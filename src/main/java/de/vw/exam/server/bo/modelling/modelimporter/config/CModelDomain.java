/*
 * Holds one model domain after id mapping: its mapped and raw ids, its baseline, the mapped ids of
 * referenced domains, the mapped ids of its parent elements in the order of the dot-separated
 * hierarchy, and an element kind set by a chained setter. ConvertModelExport sets the kind to
 * TEST_LOGIC or LIBRARY and uses 0 for any id it cannot map.
 */
package de.vw.exam.server.bo.modelling.modelimporter.config;

import de.vw.exam.shared.ws1.basetypes.ElementKind;

import java.util.Arrays;

public class CModelDomain {
    
    public static final CModelDomain[] NONE = new CModelDomain[0];
    
    private final Long mappedID;
    private ElementKind elementKind;
    private final CBaseline baseline;
    /**
     * Boxed mapped ids of referenced domains; the converter passes its shared empty array when
     * there are none.
     */
    private final Long[] domainRefs;
    private final long[] parentHierarchy; // mapped ids of the parent elements
    private final String rawId; // used for logging
    
    public CModelDomain(Long mappedID, CBaseline baseline, Long[] domainRefs, long[] parentHierarchy, String rawId) {
        this.mappedID = mappedID;
        this.baseline = baseline;
        this.domainRefs = domainRefs;
        this.parentHierarchy = parentHierarchy;
        this.rawId = rawId;
    }
    
    public Long getMappedID() {
        return mappedID;
    }
    /**
     * Unboxes mappedID, which throws NullPointerException for a null id.
     */
    public long getMappedId() {
        return mappedID;
    }
    public ElementKind getElementKind() {
        return elementKind;
    }
    /**
     * Returns this so the converter can set the kind right after construction.
     */
    public CModelDomain setElementKind(ElementKind newElementKind) {
        this.elementKind = newElementKind;
        return this;
    }
    public CBaseline getBaseline() {
        return baseline;
    }
    public Long[] getDomainRefs() {
        return domainRefs;
    }
    public long[] getParentHierarchy() {
        return parentHierarchy;
    }

    public String getRawId() {
        return rawId;
    }

    @Override
    public String toString() {
        return "CModelDomain [rawId=" + rawId + ", id=" + mappedID + ", elemKind="
                + elementKind + ", parents=" + Arrays.toString(parentHierarchy) + ", bl=" + baseline
                + ", domains=" + Arrays.toString(domainRefs) + "]";
    }
}
