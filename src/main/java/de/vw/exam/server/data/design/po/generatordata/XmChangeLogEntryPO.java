/*
 * Minimal JPA mapping of the change-log table that carries only its primary key, so the table and
 * its id column can be resolved from the entity.
 */
package de.vw.exam.server.data.design.po.generatordata;

import javax.persistence.Column;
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

    /**
     * Primitive long, so it is never null; the class has no accessors for it.
     */
    @Id
    @Column(name = "id", nullable = false)
    private long id;
}
