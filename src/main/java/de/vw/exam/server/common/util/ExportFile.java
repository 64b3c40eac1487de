/*
 * Lists every entry of a model export archive with its entry name, the productive table its
 * element rows go to (null where there is none) and the CSV columns in the order they are written.
 * Non-CSV entries have no columns, the id and relation maps have no table, and every element file
 * starts with ELEMENT_ID. The constructor works out the index of the column that identifies a row.
 * A new non-CLOB column must go in front of the first CLOB column of its file and a CLOB column at
 * the end, or the export and import orders no longer match.
 */
package de.vw.exam.server.common.util;

import static de.vw.exam.server.common.util.Col.*;

import java.util.List;

/**
 * The entries of a model export ZIP: their names, the columns of the CSV files and, for element
 * details, the productive table the rows end up in. The long text (CLOB) columns are listed last,
 * so a column has the same index in the export order and in the import order (CLOB columns last).
 */
public enum ExportFile {

    /**
     * The first three entries pass no columns, so their list is empty and idColumn is -1.
     */
    METADATA("ModelDomain.xml", null),
    REPORTDATA("Report", null),
    PROPERTIES("Properties", null),

    /**
     * idColumn is 0 here through ID, since no ELEMENT_ID is listed.
     */
    ID_MAP("ElementIds.csv", null, ID, UUID, ELEMENT_KIND),
    /**
     * Neither ELEMENT_ID nor ID is listed, so idColumn is -1.
     */
    RELATION("Relations.csv", null, FROM_ID, RELATION_TYPE, TO_ID, TYPE),
    BLOB_MAP("BlobIds.csv", null, ID),
    /**
     * The obsolete SHA1 columns sit among the others because they are VARCHAR; only STEREO_VAL and
     * DESCR, the CLOBs, follow ICON_STEREOTYPE_ID at the end.
     */
    VERSION("XmElmtVersion.csv", "XMELMTVERSION", ELEMENT_ID, ELEMENT_KIND, TYPE, PARENT_ID, NAME,
        LAST_WRITE_DATE, LAST_WRITE_BY, IS_GENERIC, IS_DEPRECATED, CONFIDENTIALITY, STEREO_VAL_SHA1, DESCR_SHA1,
        ICON_STEREOTYPE_ID, STEREO_VAL, DESCR),

    /**
     * IMPL, VARIANTS and STEPTEXT are CLOBs and close the list, after the two obsolete checksums.
     */
    ADMINCASE("XmElmtAdminCase.csv", "XMELMTADMINCASE", ELEMENT_ID, IMPL_AS, DOCINREPORT, DURATION, IMPL_SHA1,
        VARIANTS_SHA1, IMPL, VARIANTS, STEPTEXT),
    ATTACHMENT("XmElmtAttachment.csv", "XMELMTATTACHMENT", ELEMENT_ID, CONTENTMAYREFER, ATTACHTYPE, CONTENTID,
        FILETYPE, SCRIPTGROUP, APPLICABLETO),
    ATTRIBUTE("XmElmtAttribute.csv", "XMELMTATTRIBUTE", ELEMENT_ID, ORDINAL, PYTYPE, VAL),
    COMPOSITION("XmElmtComposition.csv", "XMELMTCOMPOSITION", ELEMENT_ID, COMP_SHA1, COMP),
    ENUM("XmElmtEnum.csv", "XMELMTENUM", ELEMENT_ID, PYTYPE),
    EVENTMAPPING("XmElmtEventMapping.csv", "XMELMTEVENTMAPPING", ELEMENT_ID, MAPPING_SHA1, MAPPING),
    EVENTSTATUSVARIABLE("XmElmtEventStatusVar.csv", "XMELMTEVENTSTATUSVAR", ELEMENT_ID, ORDINAL, PYTYPE),
    INTERFACE("XmElmtInterface.csv", "XMELMTINTERFACE", ELEMENT_ID, THEGROUP),
    /**
     * Uses LITERAL_VAL instead of VAL, so its "val" column binds as VARCHAR and reports no
     * embedded references.
     */
    ENUMLITERAL("XmElmtLiteral.csv", "XMELMTLITERAL", ELEMENT_ID, ORDINAL, LITERAL_VAL),
    /** Files up to version 4090 name it XmElmtAdminCase.csv (see ImportFile). */
    LEGACYAC("XmElmtLegacyAC.csv", "XMELMTLEGACYAC", ELEMENT_ID, IMPL_AS, DOCINREPORT, DURATION, IMPL_SHA1, IMPL,
        STEPTEXT),
    /** Files up to version 4090 name it XmElmtTestCase.csv (see ImportFile). */
    LEGACYTC("XmElmtLegacyTC.csv", "XMELMTLEGACYTC", ELEMENT_ID, IMPL_AS, DOCINREPORT, DURATION, IMPL_PRIO, RISKEVAL,
        TCID, TCSTATE, TCSHADOWSTATE, SYNCID, EXTERNBASELINE, TCVERSION, IMPL_SHA1, FUNCTIONALREQ, TCSTATECOMMENT,
        IMPL, STEPTEXT),
    MAPPINGCLASS("XmElmtMappingClass.csv", "XMELMTMAPPINGCLASS", ELEMENT_ID, ARUUID, PVUUID, ISBUS, ISLEAN,
        ISROUTED, BUSTYPE, BUSDETAIL, BUSID),
    MAPPINGVARIABLE("XmElmtMappingVariable.csv", "XMELMTMAPPINGVARIABLE", ELEMENT_ID, ARUUID, PVUUID, ORDINAL,
        PYTYPE, ATTRTYPE, BUSDETAIL, BUSID),
    OPDECL("XmElmtOpDecl.csv", "XMELMTOPDECL", ELEMENT_ID, ORDINAL, DOCINREPORT, ARGS_SHA1, ARGS, STEPTEXT),
    OPERATION("XmElmtOperation.csv", "XMELMTOPERATION", ELEMENT_ID, ORDINAL, IMPL_AS, DOCINREPORT, ARGS_SHA1,
        IMPL_SHA1, ARGS, IMPL, STEPTEXT),
    PACKAGE("XmElmtPackage.csv", "XMELMTPACKAGE", ELEMENT_ID, PACKAGE_SYNCID, EXTERNBASELINE, SYNCCONTEXTSER),
    PARAMETER("XmElmtParameter.csv", "XMELMTPARAMETER", ELEMENT_ID, ORDINAL, PYTYPE, VAL),
    PARAMETERSET("XmElmtParameterSet.csv", "XMELMTPARAMETERSET", ELEMENT_ID, PARAMVAL_SHA1, PARAMVAL),
    PARAMETERTABLE("XmElmtParameterTable.csv", "XMELMTPARAMETERTABLE", ELEMENT_ID, VARIANTS_SHA1, VARIANTS),
    PLACEHOLDER("XmElmtPlaceholder.csv", "XMELMTPLACEHOLDER", ELEMENT_ID),
    RELATIONDIAGRAM("XmElmtRelationDiagram.csv", "XMELMTRELATIONDIAGRAM", ELEMENT_ID, DIAGRAM_SHA1, DIAGRAM),
    /** Only in files up to version 4090; its rows are not imported. */
    SEQUENCEDIAGRAM("XmElmtSequenceDiagram.csv", null, ELEMENT_ID, IMPL),
    /**
     * ICONFONTCOLORS is the only CLOB here and so comes last, after APPLICABLETO.
     */
    STEREOTYPE("XmElmtStereo.csv", "XMELMTSTEREO", ELEMENT_ID, ISSYSTEMOBJECT, APPLICABLETO, ICONFONTCOLORS),
    SYNCHRONIZATIONCONFIGURATION("XmElmtSyncConfig.csv", "XMELMTSYNCCONFIG", ELEMENT_ID, GENERATORTYPE, MAPPING),
    SYSTEMCONFIGURATION("XmElmtSysConfig.csv", "XMELMTSYSCONFIG", ELEMENT_ID, ASSIGNMENTS_SHA1, ASSIGNMENTS),
    TAGDEFINITION("XmElmtTagDef.csv", "XMELMTTAGDEF", ELEMENT_ID, TAGKIND, VAL),
    TESTACTIVITY("XmElmtTestActivity.csv", "XMELMTTESTACTIVITY", ELEMENT_ID, DOCINREPORT, IMPL_SHA1, IMPL,
        STEPTEXT),
    TESTCAMPAIGN("XmElmtTestCampaign.csv", "XMELMTTESTCAMPAIGN", ELEMENT_ID, IMPL_SHA1, IMPL),
    /**
     * Five CLOB columns close the list, FUNCTIONALREQ through STEPTEXT, after the two obsolete
     * checksums.
     */
    TESTCASE("XmElmtTestCase.csv", "XMELMTTESTCASE", ELEMENT_ID, IMPL_AS, DOCINREPORT, DURATION, IMPL_PRIO,
        RISKEVAL, TCID, TCSTATE, TCSHADOWSTATE, SYNCID, EXTERNBASELINE, TCVERSION, IMPL_SHA1, VARIANTS_SHA1,
        FUNCTIONALREQ, TCSTATECOMMENT, IMPL, VARIANTS, STEPTEXT),
    TESTCOMPOSITION("XmElmtTestComposition.csv", "XMELMTTESTCOMPOSITION", ELEMENT_ID, COMP_SHA1, COMP),
    TESTGROUP("XmElmtTestGroup.csv", "XMELMTTESTGROUP", ELEMENT_ID, DEFAULTRUNS, IMPL_SHA1, IMPL),
    TESTSEQUENCE("XmElmtTestSequence.csv", "XMELMTTESTSEQUENCE", ELEMENT_ID, DOCINREPORT, IMPL_SHA1, IMPL,
        STEPTEXT),
    TESTSPECTOOL("XmElmtTestSpecTool.csv", "XMELMTTESTSPECTOOL", ELEMENT_ID, IMPL),
    TESTSUITE("XmElmtTestSuite.csv", "XMELMTTESTSUITE", ELEMENT_ID, META_SHA1, META),
    VARIABLEMAPPING("XmElmtVariableMapping.csv", "XMELMTVARIABLEMAPPING", ELEMENT_ID, CATEGORY, MAPPING_SHA1,
        MAPPING);

    private final String fileName;
    private final String table;
    private final List<Col> columns;
    private final int idColumn;

    ExportFile(final String fileName, final String table, final Col... columns) {
        this.fileName = fileName;
        this.table = table;
        // List.of makes the column list unmodifiable and rejects a null constant.
        this.columns = List.of(columns);
        // ELEMENT_ID wins over ID. VERSION gives 0, BLOB_MAP gives 0 through ID, and RELATION and
        // METADATA give -1 because indexOf finds neither.
        final int elementIdIndex = this.columns.indexOf(ELEMENT_ID);
        this.idColumn = elementIdIndex >= 0 ? elementIdIndex : this.columns.indexOf(ID);
    }

    /** @return the name of the entry in the ZIP (compared ignoring case) */
    public String getFileName() {
        return this.fileName;
    }

    /** @return the columns of the CSV file in export order; empty for entries that are no CSV files */
    public List<Col> getExportFileColumns() {
        return this.columns;
    }

    /** @return the index of the column that identifies a row (element id or id), or -1 */
    public int idColumn() {
        return this.idColumn;
    }

    /**
     * @return the productive table XMELMT&lt;kind&gt; of the element details or versions of the
     *         file (its import table is XMIMPORT&lt;kind&gt;), or null
     */
    public String getTable() {
        return this.table;
    }
}
