/*
 * Describes every file an import can read as an enum constant holding its label, source
 * ExportFile, insert statement, batch size, prerequisite files and the file names it has in each
 * import file version. Each constant's constructor puts the export columns in import order with
 * CLOB columns last, builds the insert statement from that order, and groups the names from
 * since/upto/range by version. The static initializer then inverts those per-constant names into a
 * version-to-lowercase-name index that getByFileName reads, and fails if two constants claim one
 * name for one version. getRequiredFiles turns its set into an EnumSet on first call.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.shared.common.constants.ExportConstants;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Files that are imported, with their import tables and their file names per file version.
 */
public enum ImportFile {
    /**
     * METADATA and REPORTDATA pass no name arrays, so their ancientNames stays empty:
     * getByFileName never returns them and getAllFileNames gives an empty set for every version.
     * With neither table nor statement, getInsertFromFileSQL returns null for them and for
     * PROPERTIES.
     */
    METADATA("", ExportFile.METADATA, null, null, 100, required()),
    REPORTDATA("", ExportFile.REPORTDATA, null, null, 100, required()),
    PROPERTIES("Properties", ExportFile.PROPERTIES,
        null, null, 100, required(), since(Ancient.V40, ExportFile.PROPERTIES)),
    
    /**
     * ID_MAP passes its own statement, so insertSql returns it unchanged and no statement is
     * generated from its column list.
     */
    ID_MAP("ElementID(s)", ExportFile.ID_MAP,
        "XMIMPORTIDMAP", "insert/*+ append */into XMIMPORTIDMAP(id,uuid,elementkind)values(?,?,?)",
        1000, required(), since(Ancient.V40, ExportFile.ID_MAP)),
    /**
     * Required files can only name constants declared above, because Java rejects a forward
     * reference to a later enum constant here; RELATION lists ID_MAP and PROPERTIES, and most
     * later entries list RELATION.
     */
    RELATION("Relation(s)", ExportFile.RELATION,
        "XMIMPORTRELATION", null,
        1000, required(ID_MAP, PROPERTIES), since(Ancient.V40, ExportFile.RELATION)),
    BLOB_MAP("SharedBlob(s)", ExportFile.BLOB_MAP,
        "XMIMPORTSHAREDBLOB", null,
        1000, required(), since(Ancient.V40, ExportFile.BLOB_MAP)),
    
    VERSION("ElementVersion(s)", ExportFile.VERSION,
        "XMIMPORTVERSION", null,
        100, required(RELATION), since(Ancient.V40, ExportFile.VERSION)),
        
    ADMINCASE("AdminCase(s)", ExportFile.ADMINCASE,
        "XMIMPORTADMINCASE", null,
        100, required(RELATION), since(Ancient.V50, ExportFile.ADMINCASE)), //$NON-NLS-1$
    ATTACHMENT("Attachment(s)", ExportFile.ATTACHMENT,
        "XMIMPORTATTACHMENT", null, //$NON-NLS-1$
        100, required(RELATION, BLOB_MAP), since(Ancient.V40, ExportFile.ATTACHMENT)), //$NON-NLS-1$
    ATTRIBUTE("Attribute(s)", ExportFile.ATTRIBUTE,
        "XMIMPORTATTRIBUTE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.ATTRIBUTE)),
    COMPOSITION("Composition(s)", ExportFile.COMPOSITION,
        "XMIMPORTCOMPOSITION", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.COMPOSITION)),
    ENUM("Enum(s)", ExportFile.ENUM, //$NON-NLS-1$
        "XMIMPORTENUM", null, //$NON-NLS-1$
        100, required(), since(Ancient.V40, ExportFile.ENUM)),
    EVENTMAPPING("EventMapping(s)", ExportFile.EVENTMAPPING, //$NON-NLS-1$
        "XMIMPORTEVENTMAPPING", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.EVENTMAPPING)),
    EVENTSTATUSVARIABLE("EventStatusVariable(s)", ExportFile.EVENTSTATUSVARIABLE, //$NON-NLS-1$
        "XMIMPORTEVENTSTATUSVAR", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.EVENTSTATUSVARIABLE)),
    INTERFACE("Interface(s)", ExportFile.INTERFACE, //$NON-NLS-1$
        "XMIMPORTINTERFACE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.INTERFACE)),
    ENUMLITERAL("Enum Literal(s)", ExportFile.ENUMLITERAL, //$NON-NLS-1$
        "XMIMPORTLITERAL", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.ENUMLITERAL)),
    
    /**
     * For magic numbers from V40 up to V49 this file is known only by the literal name
     * "XmElmtAdminCase.csv", since upto passes no export file. From V50 up to NOW it is known by
     * LEGACYAC's export file name. Earlier magic numbers get no name.
     */
    LEGACYAC("LegacyAdminCase(s)", ExportFile.LEGACYAC, //$NON-NLS-1$
        "XMIMPORTLEGACYAC", null, //$NON-NLS-1$
        100, required(RELATION), 
        upto(Ancient.V49, null, "XmElmtAdminCase.csv"), //$NON-NLS-1$ //$NON-NLS-2$
        since(Ancient.V50, ExportFile.LEGACYAC)),
    LEGACYTC("LegacyTestCase(s)", ExportFile.LEGACYTC, //$NON-NLS-1$
        "XMIMPORTLEGACYTC", null, //$NON-NLS-1$
        100, required(RELATION),
        upto(Ancient.V49, null, "XmElmtTestCase.csv"), //$NON-NLS-1$ //$NON-NLS-2$
        since(Ancient.V50, ExportFile.LEGACYTC)),
    
    MAPPINGCLASS("MappingClass(es)", ExportFile.MAPPINGCLASS, //$NON-NLS-1$
        "XMIMPORTMAPPINGCLASS", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.MAPPINGCLASS)),
    MAPPINGVARIABLE("MappingVariable(s)", ExportFile.MAPPINGVARIABLE, //$NON-NLS-1$
        "XMIMPORTMAPPINGVARIABLE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.MAPPINGVARIABLE)),
    OPDECL("Operation Declaration(s)", ExportFile.OPDECL, //$NON-NLS-1$
        "XMIMPORTOPDECL", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.OPDECL)),
    OPERATION("Operation(s)", ExportFile.OPERATION, //$NON-NLS-1$
        "XMIMPORTOPERATION", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.OPERATION)),
    PACKAGE("Package(s)", ExportFile.PACKAGE, //$NON-NLS-1$
        "XMIMPORTPACKAGE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.PACKAGE)),
    PARAMETER("Parameter(s)", ExportFile.PARAMETER, //$NON-NLS-1$
        "XMIMPORTPARAMETER", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.PARAMETER)),
    PARAMETERSET("ParameterSet(s)", ExportFile.PARAMETERSET, //$NON-NLS-1$
        "XMIMPORTPARAMETERSET", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.PARAMETERSET)),
    PARAMETERTABLE("ParameterTable(s)", ExportFile.PARAMETERTABLE, //$NON-NLS-1$
        "XMIMPORTPARAMETERTABLE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V50, ExportFile.PARAMETERTABLE)),
    PLACEHOLDER("PlaceHolder(s)", ExportFile.PLACEHOLDER, //$NON-NLS-1$
        "XMIMPORTPLACEHOLDER", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.PLACEHOLDER)),
        
    RELATIONDIAGRAM("RelationDiagramm(s)", ExportFile.RELATIONDIAGRAM, //$NON-NLS-1$
        "XMIMPORTRELATIONDIAGRAM", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.RELATIONDIAGRAM)),
    /**
     * No table is given here, so the fixed statement is returned as is. The name is registered
     * only up to V49, so getByFileName does not find this constant for a later version.
     */
    SEQUENCEDIAGRAM("SequenceDiagram(s)", ExportFile.SEQUENCEDIAGRAM, //$NON-NLS-1$
        null, "dummy", //$NON-NLS-1$
        100, required(RELATION), upto(Ancient.V49, ExportFile.SEQUENCEDIAGRAM)),
    STEREOTYPE("Stereotype(s)", ExportFile.STEREOTYPE, //$NON-NLS-1$
        "XMIMPORTSTEREO", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.STEREOTYPE)),
    SYNCHRONIZATIONCONFIGURATION("SynchronizationConfiguration(s)", ExportFile.SYNCHRONIZATIONCONFIGURATION, //$NON-NLS-1$
        "XMIMPORTSYNCCONFIG", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.SYNCHRONIZATIONCONFIGURATION)),
    /**
     * Batch sizes are 10 here and for VARIABLEMAPPING, 1000 for ID_MAP, RELATION and BLOB_MAP, and
     * 100 for the rest; getBatchSize returns them through the maxBatchSize cap.
     */
    SYSTEMCONFIGURATION("SystemConfiguration(s)", ExportFile.SYSTEMCONFIGURATION, //$NON-NLS-1$
        "XMIMPORTSYSCONFIG", null, //$NON-NLS-1$
        10, required(RELATION), since(Ancient.V40, ExportFile.SYSTEMCONFIGURATION)),
    TAGDEFINITION("TagDefinition(s)", ExportFile.TAGDEFINITION, //$NON-NLS-1$
        "XMIMPORTTAGDEF", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TAGDEFINITION)),
    TESTACTIVITY("TestActivities", ExportFile.TESTACTIVITY, //$NON-NLS-1$
        "XMIMPORTTESTACTIVITY", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTACTIVITY)),
    TESTCAMPAIGN("TestCampaign(s)", ExportFile.TESTCAMPAIGN, //$NON-NLS-1$
        "XMIMPORTTESTCAMPAIGN", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTCAMPAIGN)),
    TESTCASE("TestCase(s)", ExportFile.TESTCASE, //$NON-NLS-1$
        "XMIMPORTTESTCASE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V50, ExportFile.TESTCASE)),
    TESTCOMPOSITION("TestComposition(s)", ExportFile.TESTCOMPOSITION, //$NON-NLS-1$
        "XMIMPORTTESTCOMPOSITION", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTCOMPOSITION)),
    TESTGROUP("TestGroup(s)", ExportFile.TESTGROUP, //$NON-NLS-1$
        "XMIMPORTTESTGROUP", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTGROUP)),
    TESTSEQUENCE("TestSequence(s)", ExportFile.TESTSEQUENCE, //$NON-NLS-1$
        "XMIMPORTTESTSEQUENCE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTSEQUENCE)),
    TESTSPECTOOL("TestSpecTool(s)", ExportFile.TESTSPECTOOL, //$NON-NLS-1$
        "XMIMPORTTESTSPECTOOL", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTSPECTOOL)),
    TESTSUITE("TestSuite(s)", ExportFile.TESTSUITE, //$NON-NLS-1$
        "XMIMPORTTESTSUITE", null, //$NON-NLS-1$
        100, required(RELATION), since(Ancient.V40, ExportFile.TESTSUITE)),
    VARIABLEMAPPING("VariableMapping(s)", ExportFile.VARIABLEMAPPING, //$NON-NLS-1$
        "XMIMPORTVARIABLEMAPPING", null, //$NON-NLS-1$
        10, required(RELATION), since(Ancient.V40, ExportFile.VARIABLEMAPPING)); //$NON-NLS-1$
        
    /**
     * Maps file version, then lowercase file name, to the constant; the static block fills it once
     * and only getByFileName reads it afterwards. Its initial capacity is one slot per known magic
     * number.
     */
    private static final Map<Integer, Map<String, ImportFile>> BY_FILE_NAME = new HashMap<Integer, Map<String, ImportFile>>(ExportConstants.IMPORT_MAGIC_NUMBERS.size());
    /**
     * Caches values().length, since values() returns a new array copy on each call.
     */
    private static final int COUNT;
    
    static {
        // Enum static initializers run after all constants are built, so every ancientNames map is
        // complete when this loop reads it.
        final ImportFile[] all = values();
        COUNT = all.length;
        for (final ImportFile importFile : all) {
            for (final Map.Entry<Integer, Set<String>> entry : importFile.ancientNames.entrySet()) {
                final Integer fileVersion = entry.getKey();
                // The inner map for this version comes from CollectionUtil.getMap. Keys are
                // lowercased, matching the lookup in getByFileName.
                Map<String, ImportFile> map = CollectionUtil.getMap(BY_FILE_NAME, fileVersion, 0);
                for (final String ancientFileName : entry.getValue()) {
                    String name = ancientFileName.toLowerCase();
                    // put returns the previous owner of the key. Because names differing only in
                    // case collide, this also throws when a single constant lists both spellings
                    // for one version.
                    ImportFile old = map.put(name, importFile);
                    if (old != null) {
                        throw new IllegalStateException("Two ImportFiles for one name (" + ancientFileName + ") and version (" + fileVersion + "): " + old + " and " + importFile);
                    }
                }
            }
        }
    }
    
    /**
     * Covers every magic number from startVersion up to Ancient.NOW inclusive.
     */
    private static Ancient[] since(final int startVersion, ExportFile newFile, final String... fileNames) {
        return range(startVersion, Ancient.NOW, newFile, fileNames);
    }
    
    /**
     * Covers every magic number from Ancient.V40 up to endVersion inclusive.
     */
    private static Ancient[] upto(final int endVersion, ExportFile newFile, final String... fileNames) {
        return range(Ancient.V40, endVersion, newFile, fileNames);
    }
    
    /**
     * Only versions listed in IMPORT_MAGIC_NUMBERS receive names, so a bound that falls between
     * two magic numbers just narrows the range. The set drops repeats as far as Ancient's equality
     * allows.
     */
    private static Ancient[] range(final int startVersion, final int endVersion, ExportFile newFile, final String... fileNames) {
        Set<Ancient> result = new HashSet<Ancient>();
        for (final Integer magic : ExportConstants.IMPORT_MAGIC_NUMBERS) {
            int version = magic;
            if (startVersion <= version && version <= endVersion) {
                add(result, magic, newFile, fileNames);
            }
        }
        return result.toArray(new Ancient[result.size()]);
    }
    
    /**
     * A null newFile contributes no name, leaving only the explicit fileNames. For example,
     * upto(V49, null, "XmElmtTestCase.csv") adds exactly one Ancient per matching version.
     */
    private static void add(final Set<Ancient> result, final Integer version, final ExportFile newFile, final String[] fileNames) {
        if (newFile != null) {
            result.add(new Ancient(version, newFile.getFileName()));
        }
        for (final String name : fileNames) {
            result.add(new Ancient(version, name));
        }
    }
    
    /**
     * Matches names case-insensitively and returns null for an unknown version or an unknown name.
     * A null fileName throws NullPointerException from toLowerCase.
     */
    public static ImportFile getByFileName(final int fileVersion, final String fileName) {
        String lowerCaseName = fileName.toLowerCase();
        Map<String, ImportFile> map = BY_FILE_NAME.get(Integer.valueOf(fileVersion));
        return map == null ? null : map.get(lowerCaseName);
    }
    
    public static int count() {
        return COUNT;
    }
    
    /**
     * Display label such as "Relation(s)", and empty for METADATA and REPORTDATA.
     */
    private final String content;
    private final ExportFile exportFile;
    /**
     * Either the given statement or the one generated from importTable, and null when both were
     * null.
     */
    private final String insertSql;
    /**
     * Export columns reordered with CLOB columns last; this is the order the generated statement's
     * columns and placeholders follow.
     */
    private final List<Col> columns;
    private final int batchSize;
    /**
     * Not final because getRequiredFiles replaces the HashSet with an EnumSet.
     */
    private Set<ImportFile> requiredFiles;
    /**
     * File version to the file names this constant is known by in that version; the static block
     * indexes it into BY_FILE_NAME.
     */
    private final Map<Integer, Set<String>> ancientNames;
    
    ImportFile(final String content, final ExportFile exportFile, final String importTable, final String insertSql,
        final int batchSize, final ImportFile[] required, final Ancient[]... oldFileNames) {
        this.content = content;
        this.exportFile = exportFile;
        this.batchSize = batchSize;
        
        // Reordering has to happen before the statement is built, so that the generated column
        // list matches the order of getImportFileColumns.
        List<Col> exportColumns = exportFile.getExportFileColumns();
        List<Col> importColumns = reorderColumns(exportColumns);
        this.insertSql = insertSql(importTable, insertSql, importColumns);
        
        this.columns = Collections.unmodifiableList(importColumns);
        
        // A HashSet is used because EnumSet.noneOf needs all the enum's constants, and they do not
        // exist yet while the constants are being constructed.
        Set<ImportFile> reqs = new HashSet<ImportFile>();
        for (final ImportFile req : required) {
            reqs.add(req);
        }
        requiredFiles = reqs;
        
        // The distinct versions are counted first only to size the map.
        Set<Integer> versions = new HashSet<Integer>();
        for (final Ancient[] ancients : oldFileNames) {
            for (final Ancient ancient : ancients) {
                versions.add(ancient.getVersion());
            }
        }
        ancientNames = new HashMap<Integer, Set<String>>(versions.size());
        for (final Ancient[] ancients : oldFileNames) {
            for (final Ancient ancient : ancients) {
                // Groups the names by version, so one version collects the names from all arrays
                // that cover it.
                Set<String> set = CollectionUtil.getSet(ancientNames, ancient.getVersion(), 1);
                set.add(ancient.getFileName());
            }
        }
    }
    
    private static ImportFile[] required(final ImportFile... required) {
        return required;
    }
    
    private static String insertSql(final String importTable, final String insertSql, final List<Col> importColumns) {
        if (insertSql == null && importTable != null) {
            StringBuilder sb = new StringBuilder(222);
            sb.append("insert/*+ append */into ").append(importTable);
            
            String prefix = "(";
            // Columns with a null col() are skipped here and in the placeholder loop below, so the
            // number of placeholders equals the number of named columns.
            for (final Col col : importColumns) {
                final String colName = col.col();
                if (colName != null) {
                    sb.append(prefix).append(colName);
                    prefix = ",";
                }
            }
            // The first named column gets ")values(?" and each later one ",?"; the final ')'
            // closes the value list.
            prefix = ")values(?";
            for (final Col col : importColumns) {
                final String colName = col.col();
                if (colName != null) {
                    sb.append(prefix);
                    prefix = ",?";
                }
            }
            sb.append(')');
            return sb.toString();
        }
        return insertSql;
    }
    
    /** Puts the CLOB columns behind all other columns. */
    private static List<Col> reorderColumns(final List<Col> exportColumns) {
        // Both lists keep their input order, so columns move only by CLOB or non-CLOB and are not
        // otherwise reordered.
        List<Col> importColumns = CollectionUtil.newList(exportColumns.size());
        List<Col> clobColumns = CollectionUtil.newList(exportColumns.size());
        for (Col col : exportColumns) {
            List<Col> list;
            if (col.isCLOB()) {
                list = clobColumns;
            } else {
                list = importColumns;
            }
            list.add(col);
        }
        importColumns.addAll(clobColumns);
        return importColumns;
    }
    
    public String content() {
        return content;
    }
    
    public ExportFile getExportFile() {
        return exportFile;
    }
    
    public String getInsertFromFileSQL() {
        return insertSql;
    }
    
    /**
     * Caps every constant's batch size. At this value the per-constant size is returned unchanged.
     */
    private static int maxBatchSize = Integer.MAX_VALUE;
    
    public int getBatchSize() {
        return Math.min(maxBatchSize, batchSize);
    }
    
    /**
     * Converts the set only on the first call and returns the stored set itself.
     */
    public Set<ImportFile> getRequiredFiles() {
        if (!(requiredFiles instanceof EnumSet<?>)) {
            Set<ImportFile> set = EnumSet.noneOf(ImportFile.class);
            set.addAll(requiredFiles);
            requiredFiles = set;
        }
        return requiredFiles;
    }
    
    /**
     * Returns the names registered for fileVersion, or an immutable empty set for a version this
     * constant has no names for.
     */
    public Set<String> getAllFileNames(final int fileVersion) {
        Set<String> set = ancientNames.get(Integer.valueOf(fileVersion));
        return set == null ? Collections.<String>emptySet() : set;
    }
    
    public List<Col> getImportFileColumns() {
        return columns;
    }
    
}
