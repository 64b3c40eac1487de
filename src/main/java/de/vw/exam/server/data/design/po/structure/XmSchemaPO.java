/*
 * Maps the schema row by its int id and exposes only whether versioning is active; with no
 * setters, the values come only from the database.
 */
package de.vw.exam.server.data.design.po.structure;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The schema of a model and its parameters: the row of XMSCHEMA. It is only read.
 */
@Entity
@Table(name = "xmschema")
public class XmSchemaPO {

    /**
     * Filled by JPA through field access; no getter exposes it.
     */
    @Id
    @Column(name = "id", nullable = false)
    private int id;
    /** Whether elements are versioned (baselines, published versions) in this model. */
    @Column(name = "versioningactive", nullable = false)
    private boolean versioningActive;

    public boolean isVersioningActive() {
        return versioningActive;
    }
}
