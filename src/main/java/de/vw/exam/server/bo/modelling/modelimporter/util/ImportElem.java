package de.vw.exam.server.bo.modelling.modelimporter.util;

/** An element participating in an import.
 *
 * It might be a model domain or an element contained in a domain.
 */
public class ImportElem {

    /** The non-null element id */
    private final Long      elementId;

    /** The new domain id, if any. */
    private Long            newDomainId     = null;

    /** The id of the wanted parent, as obtained from import. */
    private long            wantedParentId  = 0;

    /** The existing domain id, if any, to update. (0 if none/new) */
    private long            existingDomainId= 0;

    /** The final domain id. (0 if none) */
    private long            domainId       = 0;

    /** The current branch id of this or the parent domain */
    private int             newBranchId     = 0;

    /** The original branch id in the export, if any */
    private int             oldBranchId     = 0;

    /** The target branch id for any put.
     *
     * It is the current branch id for domains or it is the original branch of the parent domain
     */
    private int             branchId        = 1;

    /** The newly created version id for this domain. (0 if none) */
    private int             newVersionId    = 0;

    /** The original version id of this domain. (0 if none) */
    private int             oldVersionId    = 0;

    /** The final (new) version id*/
    private int             versionId       = DEFAULT_NEW_VERSIONID;

    /** The action to perform for this element. */
    private byte            action          = ImportAction.NOT_DEFINED.getAction();

    /** The flags as bits. From least to most significant bits:
     * <ul>
     * <li>bit 0: is the element imported?
     * <li>bit 1: was the element in the export flagged as attached to a core element?
     * <li>bit 4: is the element currently existing in the system?
     * <li>bit 5: is the element a domain
     * </ul>
     */
    private byte            flags;

    /** Flag bits */
    private final static int IS_IMPORTED_BIT = 0;
    /**
     * Bit numbers must stay within 0 to 7 because flags is a byte. Bits 2, 3, 6 and 7 are free.
     */
    private final static int IS_IMPORTED_AS_CORE_BIT = 1;
    private final static int IS_ELEMENT_EXISTING_BIT = 4;
    private final static int IS_DOMAIN_BIT = 5;

    /** Standard constructor for a given non-null id */
    public ImportElem( final Long elementId ) {
        // The id is stored without a check. getElementIdVal, toString and the ImportMap key all
        // rely on it being non-null.
        this.elementId = elementId;
    }

    /** Standard constructor for an unboxed element id */
    public ImportElem( long elementId ) {
        this( Long.valueOf( elementId ) );
    }

    /** Retrieves the non-null element id */
    public Long getElementId() {
        return this.elementId;
    }

    /** The primitive value of the elementId */
    public long getElementIdVal() {
        return this.elementId.longValue();
    }

    /** The action to perform with the element */
    public ImportAction getAction() {
        // Only the action's byte is stored, so every read maps it back to an ImportAction.
        return ImportAction.byAction( this.action );
    }

    /** The action to perform with the element, as a String */
    public String getActionString() {
        // Always a one-character string, the counterpart of setAction(String).
        return Character.toString( getAction().getActionChar() );
    }

    public void setAction( ImportAction action ) {
        this.action = action.getAction();
    }

    public void setAction( String action ) {
        // Null, empty or longer strings all become NOT_DEFINED. Only a string of exactly one
        // character is looked up.
        if( null == action || action.length() != 1 ) {
            setAction( ImportAction.NOT_DEFINED );
        }
        else {
            setAction( ImportAction.byAction( action.charAt( 0 ) ) );
        }
    }

    public Long getNewDomainId() {
        return newDomainId;
    }

    public void setNewDomainId( Long newDomainId ) {
        this.newDomainId = newDomainId;
    }

    /** The current branch id of this or the parent domain */
    public int getNewBranchId() {
        return newBranchId;
    }

    public void setNewBranchId( int newBranchId ) {
        this.newBranchId = newBranchId;
    }

    /** The version id for the element, if any */
    public int getNewVersionId() {
        return newVersionId;
    }

    public void setNewVersionId( int newVersionId ) {
        this.newVersionId = newVersionId;
    }


    /** Returns the id of the wanted parent, as obtained from import. */
    public long getWantedParentIdVal() {
        return wantedParentId;
    }

    /**
     * The primitive field is boxed, so the result is never null. An unset parent gives 0.
     */
    public Long getWantedParentId() {
        return this.wantedParentId;
    }

    public void setWantedParentId( long wantedParentId ) {
        this.wantedParentId = wantedParentId;
    }

    /** The existing domain id, if any, to update. (0 if none/new) */
    public long getExistingDomainId() {
        return existingDomainId;
    }

    public void setExistingDomainId( long existingDomainId ) {
        this.existingDomainId = existingDomainId;
    }

    /** The original branch id to import */
    public int getOldBranchId() {
        return oldBranchId;
    }

    public void setOldBranchId( int oldBranchId ) {
        this.oldBranchId = oldBranchId;
    }

    /** The original version id to import. (0 if none) */
    public int getOldVersionId() {
        return oldVersionId;
    }

    public void setOldVersionId( int oldVersionId ) {
        this.oldVersionId = oldVersionId;
    }

    /** The domain id as it should be, after performing the import. */
    public long getDomainId() {
        return domainId;
    }

    public void setDomainId( long domainId ) {
        this.domainId = domainId;
    }

    /** The target branch id for the element, the current branch id for domains or the original branch of the parent domain for non-domains */
    public int getBranchId() {
        return branchId;
    }

    public void setBranchId( int branchId ) {
        this.branchId = branchId;
    }

    /** The target version id for the element, if any */
    public int getVersionId() {
        return versionId;
    }

    public void setVersionId( int versionId ) {
        this.versionId = versionId;
    }

    /** Checks whether the specified bitmask is set */
    private boolean isFlagMask( int mask ) {
        // True if any bit of the mask is set, not only if all of them are.
        return (flags & mask) != 0;
    }

    /** Checks whether the specified bit number 0 to 7 (from LSB to MSB) is set */
    private boolean isFlagBit( int bit ) {
        return isFlagMask( (1 << bit) );
    }

    /** Sets or clears the specified bit number 0 to 7 (from LSB to MSB) */
    private void setFlagBit( boolean newValue, int bit ) {

        final int mask = (1 << bit);
        // Skips the write when the bit already has the wanted value.
        if( newValue == isFlagMask( mask ) ) {
            return; // No change necessary, bit is already as desired.
        }

        // The compound assignments narrow back to byte. For bit 5 the mask is 0x20, and ~mask is
        // 0xFFFFFFDF, which is kept as 0xDF.
        if( newValue ) {
            // Set the bit
            this.flags |= mask;
        }
        else {
            // Clear the bit
            this.flags &= ~mask;
        }
    }

    /** Was the element in the export flagged as attached to a core element? */
    public boolean isImportedAsCore() {
        return isFlagBit( IS_IMPORTED_AS_CORE_BIT );
    }

    public void setIsImportedAsCore( boolean newValue ) {
        setFlagBit( newValue, IS_IMPORTED_AS_CORE_BIT );
    }

    /** Is the element imported? */
    public boolean isImported() {
        return isFlagBit( IS_IMPORTED_BIT );
    }

    public void setIsImported( boolean newValue ) {
        setFlagBit( newValue, IS_IMPORTED_BIT );
    }

    /** Is the element a domain */
    public boolean isDomain() {
        return isFlagBit( IS_DOMAIN_BIT );
    }

    public void setIsDomain( boolean newValue ) {
        setFlagBit( newValue, IS_DOMAIN_BIT );
    }

    /** Is the element currently existing in the system? */
    public boolean isElementExisting() {
        return isFlagBit( IS_ELEMENT_EXISTING_BIT );
    }

    public void setIsElementExisting( boolean newValue ) {
        setFlagBit( newValue, IS_ELEMENT_EXISTING_BIT );
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder( 100 );
        // The action byte itself is printed as a char, not looked up through getActionChar.
        sb.append( "IElem(id=" ).append( getElementId() ).append(",parent=").append( getWantedParentId() )
          .append(",action=").append((char) this.action );
        // The domain part is printed only when one of the domain ids differs from its default of 0
        // or null.
        if( getDomainId() != 0 || getExistingDomainId() != 0  || getNewDomainId() != null ) {
            sb.append( ",(domain=").append( getDomainId() ).append( ",old=" ).append( getExistingDomainId() ).append(",new=");
            if( getNewDomainId() != null ) {
                sb.append( getNewDomainId() );
            }
            sb.append(")");
        }
        // The branch part is printed only when branchId differs from its default of 1, or when one
        // of the other branch ids is non-zero.
        if( getBranchId() != 1 || getOldBranchId() != 0  || getNewBranchId() != 0  ) {
            sb.append( ",(branch=").append( getBranchId() ).append( ",old=" ).append( getOldBranchId() ).append(",new=")
            .append( getNewBranchId() ).append(")");
        }
        // Each flag is printed only when it is set, so a plain element shows none of them.
        sb.append( isElementExisting() ? ",exists" : "" )
          .append( isDomain() ? ",isDom" : "" )
          .append( isImportedAsCore() ? ",isCore" : "" )
          .append( isImported() ? ",isImport" : "" )
          .append( ")" );
        return sb.toString();
    }

    /** Default version id for new elements. */
    public static final int DEFAULT_NEW_VERSIONID = 1;

}
