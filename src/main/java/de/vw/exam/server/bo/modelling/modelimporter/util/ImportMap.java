package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/** Utility class to hold the elements to import.
 *
 * It is accessed by elementId.
 */
public class ImportMap {
    /**
     * Keyed by element id, so there is at most one ImportElem per id.
     */
    private final Map<Long, ImportElem> elements;

    /** All model domains involved in the import
     */

    private final Map<Long, ModelDomainInfo> modelDomains = CollectionUtil.newMap(200);

    /** Standard constructor */
    public ImportMap( int expectedElementCount ) {
        this.elements = CollectionUtil.newMap( expectedElementCount );
    }

    /** Returns the element if it exists or null */
    public ImportElem getElement( Long elementId ) {
        return this.elements.get( elementId );
    }

    public ImportElem getElement( long elementId) {
        return getElement( Long.valueOf( elementId ) );
    }

    /** Adds an element with its given key */
    public void addElement( ImportElem element ) {
        // An element with an id already present replaces the older one, and the older one is not
        // returned.
        this.elements.put( element.getElementId(), element );
    }

    /** Returns the values */
    public Collection< ImportElem > getElements() {
        // A live view of the map, not a snapshot.
        return this.elements.values();
    }

    /** Adds a model domain to the known list of domains.
     *
     * @return the older ModelDomainInfo, if any, or null
     */
    public ModelDomainInfo addModelDomain(ModelDomainInfo domain) {
        // A domain with the same id replaces the older one. The caller can detect this from the
        // non-null result.
        return this.modelDomains.put(domain.getDomainId(), domain);
    }

    /** Retrieves an model domain by its unique id
     * @param domainId A non-null domain id
     * @return The ModelDomainInfo, if available, or null
     */
    public ModelDomainInfo getModelDomain(Long domainId) {
        return this.modelDomains.get(domainId);
    }
    public ModelDomainInfo getModelDomain(long domainId) {
        return getModelDomain( Long.valueOf( domainId ) );
    }

    public String getModelDomainName( long domainId ) {
        ModelDomainInfo dom = getModelDomain(domainId);
        if( dom == null ) return null;
        return dom.getName();
    }

    /**
     * An unknown domain gives 0. LATEST gives the configured picker branch, NON_VERSIONED always
     * gives 1, and any other or null kind gives 0.
     */
    public int getModelDomainBranchId(Long domainId) {
        ModelDomainInfo dom = getModelDomain(domainId);
        if( dom == null ) {
            return 0;
        }
        if( dom.getPickerKind() == VersionPickerKind.LATEST ) {
            return dom.getPickerBranchId();
        }
        else if( dom.getPickerKind() == VersionPickerKind.NON_VERSIONED ) {
            return 1;
        }
        else {
            return 0;
        }
    }

    /** Returns the ids of known modelDomains.
     */
    public Set<Long> getModelDomainIds() {
        // A live key view. Removing a key here also removes that domain.
        return this.modelDomains.keySet();
    }

    /** Retrieves the Collection of all model domain infos
     * @return The internal values, not a copy.
     */
    public Collection< ModelDomainInfo > getModelDomains() {
        return this.modelDomains.values();
    }

    /** The number of domains.
     *
     * Equivalent to getModelDomainIds().size(), but without the need to create a Collection.
     * @return Current count.
     */
    public int modelDomainCount() {
        return this.modelDomains.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( 100 );
        sb.append("ImportMap(").append( this.elements.size() ).append(" elems,").append( modelDomainCount() )
          .append(" modeldomains)");
        return sb.toString();
    }
}
