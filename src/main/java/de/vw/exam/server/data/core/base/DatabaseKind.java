/*
 * Names the supported database products; reordering the constants moves every slot of the text
 * arrays.
 */
package de.vw.exam.server.data.core.base;

/**
 * The database products the SQL texts are written for. The ordinal is the slot of a kind in the
 * text array of an {@link IDbSqlLogging}.
 */
public enum DatabaseKind {
    ORACLE,
    POSTGRESQL
}
