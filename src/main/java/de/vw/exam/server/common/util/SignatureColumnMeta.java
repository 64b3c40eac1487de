/*
 * Lists the signed text columns of the import: each constant pairs an export file with the column
 * that holds the text and the column that holds its signature. One file can carry several signed
 * columns, as OPERATION does with ARGS and IMPL, so callers walk getAll and use the name methods
 * to address the import table and its two columns. Whether a constant is versioned is read from
 * its file's table.
 */
package de.vw.exam.server.common.util;

import java.util.List;

/**
 * A signed text column of an import table: the column holding the text and the column holding its
 * signature. The signatures are computed on import for every imported row.
 */
public enum SignatureColumnMeta {

    ADMINCASE_IMPL(ExportFile.ADMINCASE, Col.IMPL, Col.IMPL_SHA1),
    ADMINCASE_VARIANTS(ExportFile.ADMINCASE, Col.VARIANTS, Col.VARIANTS_SHA1),
    COMPOSITION_COMP(ExportFile.COMPOSITION, Col.COMP, Col.COMP_SHA1),
    EVTMAPPING_MAP(ExportFile.EVENTMAPPING, Col.MAPPING, Col.MAPPING_SHA1),
    LEGACYAC_IMPL(ExportFile.LEGACYAC, Col.IMPL, Col.IMPL_SHA1),
    LEGACYTC_IMPL(ExportFile.LEGACYTC, Col.IMPL, Col.IMPL_SHA1),
    OPDECL_ARGS(ExportFile.OPDECL, Col.ARGS, Col.ARGS_SHA1),
    OP_ARGS(ExportFile.OPERATION, Col.ARGS, Col.ARGS_SHA1),
    OP_IMPL(ExportFile.OPERATION, Col.IMPL, Col.IMPL_SHA1),
    PARAMETERSET_VAL(ExportFile.PARAMETERSET, Col.PARAMVAL, Col.PARAMVAL_SHA1),
    PARAMETERTABLE_VARIANTS(ExportFile.PARAMETERTABLE, Col.VARIANTS, Col.VARIANTS_SHA1),
    RD_IMPL(ExportFile.RELATIONDIAGRAM, Col.DIAGRAM, Col.DIAGRAM_SHA1),
    SC_IMPL(ExportFile.SYSTEMCONFIGURATION, Col.ASSIGNMENTS, Col.ASSIGNMENTS_SHA1),
    TESTACTIVITY_IMPL(ExportFile.TESTACTIVITY, Col.IMPL, Col.IMPL_SHA1),
    TESTCAMPAIGN_IMPL(ExportFile.TESTCAMPAIGN, Col.IMPL, Col.IMPL_SHA1),
    TESTCASE_IMPL(ExportFile.TESTCASE, Col.IMPL, Col.IMPL_SHA1),
    TESTCASE_VARIANTS(ExportFile.TESTCASE, Col.VARIANTS, Col.VARIANTS_SHA1),
    TESTCOMP_COMP(ExportFile.TESTCOMPOSITION, Col.COMP, Col.COMP_SHA1),
    TESTGROUP_IMPL(ExportFile.TESTGROUP, Col.IMPL, Col.IMPL_SHA1),
    TESTSEQ_IMPL(ExportFile.TESTSEQUENCE, Col.IMPL, Col.IMPL_SHA1),
    TESTSUITE_META(ExportFile.TESTSUITE, Col.META, Col.META_SHA1),
    VARMAPPING_MAP(ExportFile.VARIABLEMAPPING, Col.MAPPING, Col.MAPPING_SHA1),
    ELEMENT_STEREO(ExportFile.VERSION, Col.STEREO_VAL, Col.STEREO_VAL_SHA1),
    ELEMENT_DESCR(ExportFile.VERSION, Col.DESCR, Col.DESCR_SHA1);

    /**
     * Built once from values(), so it keeps declaration order and, being a List.of list, cannot be
     * changed by callers.
     */
    private static final List<SignatureColumnMeta> ALL = List.of(values());

    private final ExportFile file;
    private final Col data;
    private final Col sign;

    SignatureColumnMeta(final ExportFile file, final Col data, final Col sign) {
        this.file = file;
        this.data = data;
        this.sign = sign;
    }

    /** @return all constants */
    public static List<SignatureColumnMeta> getAll() {
        return ALL;
    }

    /**
     * @return whether the signed rows are element versions (XMELMTVERSION or an element detail
     *         table), which every import signs
     */
    public boolean isVersioned() {
        // True exactly when the export file names a table; only such constants may call
        // getImportTableName.
        return this.file.getTable() != null;
    }

    /** @return a name for messages, e.g. "ADMINCASE.IMPL" */
    public String getFullName() {
        return this.file + "." + this.data;
    }

    /** @return the import table, XMIMPORT&lt;kind&gt; of the file's table XMELMT&lt;kind&gt; */
    public String getImportTableName() {
        // Drops the six characters of "XMELMT" from the file's table, so "XMELMTVERSION" gives
        // "XMIMPORTVERSION". With no table, as when isVersioned is false, substring runs on null
        // and throws NullPointerException.
        return "XMIMPORT" + this.file.getTable().substring("XMELMT".length());
    }

    /**
     * @return the signature column. The signature in an export file is not stored (its Col is
     *         obsolete), so the table column is named by the CSV header.
     */
    public String getSignColName() {
        // The two name methods read different parts of Col: head for the signature column and col
        // for the data column.
        return this.sign.head();
    }

    /** @return the column holding the signed text */
    public String getDataColName() {
        return this.data.col();
    }
}
