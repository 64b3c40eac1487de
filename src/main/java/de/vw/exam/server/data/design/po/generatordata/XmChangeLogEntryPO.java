package de.vw.exam.server.data.design.po.generatordata;

import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A change-log entry: a row of XMGENCHANGELOG. The importer writes these rows with JDBC; the entity
 * names the table and id column of the change-log id pool.
 */
@Entity
@Table(name = "xmgenchangelog")
public class XmChangeLogEntryPO {

    @Id
    @Column(name = "id", nullable = false)
    private long id;
    /** The one-letter literal of the XmChangeKind. */
    @Column(name = "changekind", nullable = false)
    private char changeKind;
    /** The changed element version. */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "elementId", column = @Column(name = "elementid")),
            @AttributeOverride(name = "branchId", column = @Column(name = "branchid")),
            @AttributeOverride(name = "versionId", column = @Column(name = "versionid"))})
    private IdObjBranchVersion version;
    /** The serialized ChangeLogEntrySO. */
    @Column(name = "propertiesser")
    private String propertiesSerialized;
    /** The transaction time in epoch milliseconds. */
    @Column(name = "txtimestamp")
    private Long txTimestamp;
    @Column(name = "causinguser")
    private String causingUser;
}
