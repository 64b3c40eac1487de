package de.vw.exam.server.bo.modelling.modelimporter.util;

import de.vw.exam.shared.ws1.basetypes.VersionPickerKind;

/** The info about a model domain during import.
 *
 * Some of the infos come from the import, some from the configuration settings
 */
public class ModelDomainInfo {


    /** Standard constructor
     * @param domainId A non-null domain id.
     */
    public ModelDomainInfo( Long domainId ) {
        super();
        // The id is stored without a check. getDomainIdVal and toString unbox it.
        this.domainId = domainId;
    }

    /** Standard constructor for an unboxed id */
    public ModelDomainInfo(long domainId) {
        this( Long.valueOf( domainId ) );
    }


    /** The non-null current domain id, once it is sure. */
    private Long domainId;

    /** The name of the domain, according to configuration */
    private String  name = null;

    /** The desired version of the domain, according to configuration */
    private int pickerBranchId = 0;

    /** The kind of the desired version of the domain, according to configuration */
    private VersionPickerKind pickerKind = null;

    /** Whether this domain is found in the current import.
     *
     * Domain may only be used from the configuration and never be
     * mentioned in the current import.
     */
    private boolean isMentionedInImport;

    /** Returns the non-null current domain id, once it is sure. */
    public Long getDomainId() {
        return this.domainId;
    }

    public long getDomainIdVal() {
        return this.domainId.longValue();
    }

    /** The name of the domain, according to configuration */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The desired version of the domain, according to configuration */
    public int getPickerBranchId() {
        return this.pickerBranchId;
    }

    public void setPickerBranchId(int pickerBranchId) {
        // ImportMap uses this value only when the picker kind is LATEST.
        this.pickerBranchId = pickerBranchId;
    }

    /** The kind of the desired version of the domain, according to configuration */
    public VersionPickerKind getPickerKind() {
        return this.pickerKind;
    }

    public void setPickerKind(String kind) {
        // The string is converted when it is set. ImportMap compares the result with LATEST and
        // NON_VERSIONED to choose the branch id.
        this.pickerKind = VersionPickerKind.get(kind);
    }

    /** Whether this domain is found in the current import. */
    public boolean isMentionedInImport() {
        return this.isMentionedInImport;
    }

    /**
     * Defaults to false until the import marks the domain.
     */
    public void setIsMentionedInImport(boolean isMentionedInImport) {
        this.isMentionedInImport = isMentionedInImport;
    }

    /** Tests whether it is mentioned in the configuration by having a non-null name */
    public boolean isMentionedInConfig() {
        // Only the name decides this, so calling setName(null) makes the domain count as not
        // configured.
        return name != null;
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder( 100 );
        sb.append( "MDom(id=" ).append( getDomainIdVal() )
          .append(",name=" ).append( getName() )
          .append(",branch=" ).append( getPickerBranchId() )
          .append(",picker=" ).append( getPickerKind() )
          .append( isMentionedInImport()  ? ",isImport" : "" )
          .append( isMentionedInConfig()  ? ",isConfig" : "" );
        return sb.toString();
    }
}
