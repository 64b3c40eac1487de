/*
 * Describes each column of the model export files. A column has its CSV header and its import
 * table column, which is null when the column is only read. It also has the database binding type,
 * the processor the export writes it with, an optional default for files that lack it, and flags
 * the constructor folds into booleans. ExportFile lists these constants per file and picks its id
 * column from ELEMENT_ID or ID. Changing a header changes both the CSV header and the table
 * column, since both come from the same string.
 */
package de.vw.exam.server.common.util;

import de.vw.exam.server.data.core.base.DatabaseKind;

import java.sql.Types;
import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * One column of the CSV files of a model export and the column of the import table it is loaded
 * into. The CSV header of a column is the name of its table column. A constant may occur in
 * several files ({@link ExportFile}); it then denotes the column of the same name, type and
 * meaning in each of their import tables (XMIMPORT&lt;kind&gt;), which is also the column of the
 * productive table XMELMT&lt;kind&gt;.
 */
public enum Col {

    // ---- element ids, relations, blob ids
    /** File-local id of an element (ElementIds) or of a blob (BlobIds); not mapped on import. */
    ID("id", T.BIGINT, CSV.NOT_NULL),
    /**
     * Rows of the id map pair a file-local ID with this uuid and element kind.
     */
    UUID("uuid", T.VARCHAR, CSV.NOT_NULL),
    ELEMENT_KIND("elementkind", T.SMALLINT, CSV.NOT_NULL),
    /** 1 = exported element (core) or relation; 2 = element exported only as context. */
    TYPE("type", T.SMALLINT, CSV.NOT_NULL, "1"),
    /**
     * FROM_ID and TO_ID carry Flag.ID, so both ends of a relation report isElementId like other
     * element id columns.
     */
    FROM_ID("fromid", T.BIGINT, CSV.NOT_NULL, Flag.ID),
    /** Optional: rows without a relation type are dropped on import. */
    RELATION_TYPE("relationtype", T.SMALLINT, CSV.OPTIONAL),
    TO_ID("toid", T.BIGINT, CSV.NOT_NULL, Flag.ID),

    // ---- element versions
    /** The row's own element id. */
    ELEMENT_ID("elementid", T.BIGINT, CSV.NOT_NULL, Flag.ID, Flag.KEY),
    PARENT_ID("parentid", T.BIGINT, CSV.OPTIONAL, Flag.ID),
    /**
     * Although VARCHAR, the name carries Flag.REFS like the serialized text columns, so
     * mayContainEmbeddedReferences is true for it.
     */
    NAME("thename", T.VARCHAR, CSV.NOT_NULL, Flag.REFS),
    /**
     * Both flags are required in written files, yet they default to "0" for files that lack the
     * column.
     */
    IS_GENERIC("isgeneric", T.BOOLEAN, CSV.BOOLEAN_NOT_NULL, "0"),
    IS_DEPRECATED("isdeprecated", T.BOOLEAN, CSV.BOOLEAN_NOT_NULL, "0"),
    CONFIDENTIALITY("confidentiality", T.SMALLINT, CSV.NOT_NULL),
    ICON_STEREOTYPE_ID("iconstereotypeid", T.BIGINT, CSV.OPTIONAL, Flag.ID),
    /** Replaced by the importing user on import. */
    LAST_WRITE_BY("lastwriteby", T.VARCHAR, CSV.NOT_NULL),
    /** Replaced by the import's transaction time (epoch milliseconds) on import. */
    LAST_WRITE_DATE("lastwritedate", T.BIGINT, CSV.NOT_NULL),
    STEREO_VAL("stereovalser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    DESCR("descrser", T.CLOB, CSV.OPTIONAL, Flag.REFS),

    // ---- details of the element kinds
    IMPL_AS("implas", T.SMALLINT, CSV.OPTIONAL),
    DOCINREPORT("docinreport", T.BOOLEAN, CSV.BOOLEAN_OPTIONAL),
    DURATION("duration", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    IMPL("implser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    VARIANTS("variantsser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    STEPTEXT("steptext", T.CLOB, CSV.OPTIONAL),
    CONTENTMAYREFER("contentmayrefer", T.BOOLEAN, CSV.BOOLEAN_OPTIONAL),
    ATTACHTYPE("attachtype", T.SMALLINT, CSV.OPTIONAL),
    /** File-local blob id (BlobIds) of the attachment's content; mapped to the stored blob later. */
    CONTENTID("contentid", T.BIGINT, CSV.OPTIONAL),
    FILETYPE("filetype", T.VARCHAR, CSV.OPTIONAL),
    SCRIPTGROUP("scriptgroup", T.VARCHAR, CSV.OPTIONAL),
    /** The element kinds a stereotype or attachment applies to. */
    APPLICABLETO("applicableto", T.VARCHAR, CSV.OPTIONAL),
    ORDINAL("ordinal", T.INTEGER, CSV.OPTIONAL),
    PYTYPE("pytype", T.SMALLINT, CSV.OPTIONAL),
    /** Value of attributes, parameters and tag definitions. */
    VAL("val", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    /** Value of enum literals: a number, no text with references. */
    LITERAL_VAL("val", T.VARCHAR, CSV.OPTIONAL),
    COMP("compser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    MAPPING("mappingser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    THEGROUP("thegroup", T.VARCHAR, CSV.OPTIONAL),
    IMPL_PRIO("implprio", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    RISKEVAL("riskeval", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    TCID("tcid", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    TCSTATE("tcstate", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    TCSHADOWSTATE("tcshadowstate", T.VARCHAR, CSV.OPTIONAL),
    /** Synchronisation id of a test case. */
    SYNCID("tcsyncid", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    EXTERNBASELINE("externbaseline", T.VARCHAR, CSV.OPTIONAL),
    TCVERSION("tcversion", T.VARCHAR, CSV.OPTIONAL, Flag.REFS),
    FUNCTIONALREQ("functionalreq", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    TCSTATECOMMENT("tcstatecomment", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    ARUUID("aruuid", T.VARCHAR, CSV.OPTIONAL),
    PVUUID("pvuuid", T.VARCHAR, CSV.OPTIONAL),
    ISBUS("isbus", T.BOOLEAN, CSV.BOOLEAN_OPTIONAL),
    ISLEAN("islean", T.BOOLEAN, CSV.BOOLEAN_OPTIONAL),
    ISROUTED("isrouted", T.BOOLEAN, CSV.BOOLEAN_OPTIONAL),
    BUSTYPE("bustype", T.SMALLINT, CSV.OPTIONAL),
    BUSDETAIL("busdetail", T.VARCHAR, CSV.OPTIONAL),
    BUSID("busid", T.VARCHAR, CSV.OPTIONAL),
    ATTRTYPE("attrtype", T.SMALLINT, CSV.OPTIONAL),
    ARGS("argsser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    /** Synchronisation id of a package. */
    PACKAGE_SYNCID("syncid", T.VARCHAR, CSV.OPTIONAL),
    SYNCCONTEXTSER("synccontextser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    PARAMVAL("paramvalser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    DIAGRAM("diagramser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    ISSYSTEMOBJECT("issystemobject", T.BOOLEAN, CSV.BOOLEAN_OPTIONAL),
    ICONFONTCOLORS("iconfontcolors", T.CLOB, CSV.OPTIONAL),
    GENERATORTYPE("generatortype", T.SMALLINT, CSV.OPTIONAL),
    ASSIGNMENTS("assignmentsser", T.CLOB, CSV.OPTIONAL, Flag.REFS),
    TAGKIND("tagkind", T.SMALLINT, CSV.OPTIONAL),
    DEFAULTRUNS("defaultruns", T.INTEGER, CSV.OPTIONAL),
    META("metaser", T.CLOB, CSV.OPTIONAL),
    CATEGORY("category", T.SMALLINT, CSV.OPTIONAL),

    // ---- signatures: exported with the data, but computed anew on import (SignatureMaker),
    // so they are read and not stored
    STEREO_VAL_SHA1("stereovalsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    DESCR_SHA1("descrsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    IMPL_SHA1("implsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    VARIANTS_SHA1("variantssha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    COMP_SHA1("compsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    MAPPING_SHA1("mappingsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    ARGS_SHA1("argssha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    PARAMVAL_SHA1("paramvalsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    DIAGRAM_SHA1("diagramsha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    ASSIGNMENTS_SHA1("assignmentssha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE),
    META_SHA1("metasha1", T.VARCHAR, CSV.OPTIONAL, Flag.OBSOLETE);

    /** Properties of a column. */
    private enum Flag {
        /** Holds an element id that is mapped to the id in the database on import. */
        ID,
        /** The row's own element id (also ID). */
        KEY,
        /** Text that may hold references to elements. */
        REFS,
        /** Still in export files, but no longer stored on import. */
        OBSOLETE
    }

    /** Column types, with the JDBC type each database binds them with. */
    private enum T {
        BIGINT(Types.BIGINT, Types.BIGINT),
        INTEGER(Types.INTEGER, Types.INTEGER),
        SMALLINT(Types.SMALLINT, Types.SMALLINT),
        /** Oracle stores flags as NUMBER(1). */
        BOOLEAN(Types.BOOLEAN, Types.NUMERIC),
        VARCHAR(Types.VARCHAR, Types.VARCHAR),
        /** A CLOB on Oracle and text on PostgreSQL, which binds it as a String. */
        CLOB(Types.VARCHAR, Types.CLOB);

        private final int postgres;
        private final int oracle;

        T(final int postgres, final int oracle) {
            this.postgres = postgres;
            this.oracle = oracle;
        }
    }

    /**
     * head is also the source of oldHeaders and, unless the column is obsolete, the import column
     * name.
     */
    private final String head;
    /**
     * Holds exactly one entry, the upper-cased head, e.g. "THENAME" for NAME.
     */
    private final List<String> oldHeaders;
    /**
     * Null exactly for OBSOLETE columns; isObsolete tests this field rather than a flag.
     */
    private final String col;
    private final T type;
    private final CellProcessor exportCellProcessor;
    /**
     * Null for every constant except TYPE ("1") and IS_GENERIC and IS_DEPRECATED ("0").
     */
    private final String defaultValue;
    private final boolean elementId;
    private final boolean keyElementId;
    private final boolean references;

    /**
     * Delegates with a null default; only TYPE, IS_GENERIC and IS_DEPRECATED call the other
     * constructor directly.
     */
    Col(final String head, final T type, final CellProcessor exportCellProcessor, final Flag... flags) {
        this(head, type, exportCellProcessor, null, flags);
    }

    Col(final String head, final T type, final CellProcessor exportCellProcessor, final String defaultValue,
        final Flag... flags) {
        // List.of copies the varargs; with no flags the list is empty and all three booleans end
        // up false.
        final List<Flag> flagList = List.of(flags);
        this.head = head;
        this.oldHeaders = List.of(head.toUpperCase());
        // E.g. STEREO_VAL_SHA1 gets null here, while NAME gets "thename".
        this.col = flagList.contains(Flag.OBSOLETE) ? null : head;
        this.type = type;
        this.exportCellProcessor = exportCellProcessor;
        this.defaultValue = defaultValue;
        this.keyElementId = flagList.contains(Flag.KEY);
        // KEY implies ID, so ELEMENT_ID reports true from both isKeyElementId and isElementId.
        this.elementId = this.keyElementId || flagList.contains(Flag.ID);
        this.references = flagList.contains(Flag.REFS);
    }

    /** @return the CSV header of the column */
    public String head() {
        return this.head;
    }

    /** @return the upper-case header names the column has had, the current one first */
    public List<String> oldHeaders() {
        return this.oldHeaders;
    }

    /** @return the column of the import table, or null for an obsolete column */
    public String col() {
        return this.col;
    }

    /** @return whether the column is read from export files but not stored */
    public boolean isObsolete() {
        return this.col == null;
    }

    /** @return whether the column holds long text (moved behind all other columns on insert) */
    public boolean isCLOB() {
        // True for the serialized text columns such as DESCR or IMPL, false for VARCHAR text like
        // NAME.
        return this.type == T.CLOB;
    }

    /**
     * @param dbKind the database imported into
     * @return the {@link Types} value the column's values are bound with
     */
    public int sqlImportType(final DatabaseKind dbKind) {
        // Every kind other than ORACLE gets the PostgreSQL type. For example, IS_GENERIC binds as
        // Types.NUMERIC on Oracle and as Types.BOOLEAN otherwise, and DESCR as Types.CLOB or
        // Types.VARCHAR.
        return dbKind == DatabaseKind.ORACLE ? this.type.oracle : this.type.postgres;
    }

    /** @return the value of the column when an export file does not have it, or null */
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /** @return the processor the export writes the column with; an Optional one allows empty cells */
    public CellProcessor getExportCellProcessor() {
        return this.exportCellProcessor;
    }

    /** @return whether the column holds an element id, mapped to the database id on import */
    public boolean isElementId() {
        return this.elementId;
    }

    /** @return whether the column holds the id of the row's element */
    public boolean isKeyElementId() {
        return this.keyElementId;
    }

    /** @return whether the column is text that may refer to elements */
    public boolean mayContainEmbeddedReferences() {
        // Derived from REFS; e.g. true for NAME and VAL, false for LITERAL_VAL and STEPTEXT.
        return this.references;
    }
}
