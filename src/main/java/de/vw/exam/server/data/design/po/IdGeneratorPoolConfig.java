/*
 * Maps each pool of the shared id generator to the table whose id column it fills; each constant
 * carries only a lower-case table name, which callers read back through getTableName.
 */
package de.vw.exam.server.data.design.po;

/**
 * The id pools of {@link de.vw.exam.server.data.design.util.IdGeneratorSharedUtil}: each hands out
 * the ids of one table.
 */
public enum IdGeneratorPoolConfig {
    /** Ids of elements (XMELMT.id); pickers, configurations and domains are elements too. */
    ID_ELEMENT("xmelmt"),
    /** Ids of shared blobs (XMSHAREDBLOB.id). */
    ID_BLOB("xmsharedblob");

    /**
     * Set once by the constant's constructor and never changed.
     */
    private final String tableName;

    IdGeneratorPoolConfig(final String tableName) {
        this.tableName = tableName;
    }

    /** @return the table whose column id the pool's ids go into */
    public String getTableName() {
        return tableName;
    }
}
