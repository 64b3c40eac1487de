package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.bo.modelling.modelimporter.DBWorker;
import de.vw.exam.server.bo.modelling.modelimporter.ImportLogCode;
import de.vw.exam.server.bo.modelling.modelimporter.config.CModelExport;
import de.vw.exam.server.bo.modelling.modelimporter.config.ConvertModelExport;
import de.vw.exam.server.bo.modelling.modelimporter.sql.Ancient;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ESql1TmpLoader;
import de.vw.exam.server.bo.modelling.modelimporter.sql.ImportFile;
import de.vw.exam.server.bo.modelling.modelimporter.util.ImportUtil;
import de.vw.exam.server.common.em.ExamEntityManagerProvider;
import de.vw.exam.server.common.medc.ModelExport;
import de.vw.exam.server.common.util.CSV;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.data.core.base.Batcher;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.base.TemporaryTables;
import de.vw.exam.server.data.core.hibernate.ConnectionWrapper;
import de.vw.exam.server.data.core.signature.ExamSignature;
import de.vw.exam.server.data.core.signature.ZipStreamReplacingSignaturesOfPythonFiles;
import de.vw.exam.server.data.design.po.IdGeneratorPoolConfig;
import de.vw.exam.server.data.design.po.schema.model.QuotesAroundShortNameRefs;
import de.vw.exam.server.data.design.po.schema.model.RepairArgumentReferences;
import de.vw.exam.server.data.design.po.types.XmImplementedAsKind;
import de.vw.exam.server.data.design.signature.SignatureGenerator;
import de.vw.exam.server.data.design.util.IdGeneratorSharedUtil;
import de.vw.exam.server.shared.common.IJobProgressMonitor;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.ServerInternalErrorException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.constants.ExportConstants;
import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.common.util.TextWithLinksUtil;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.RelationKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.persistence.EntityManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jdt.annotation.Nullable;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.exception.SuperCsvException;
import org.supercsv.io.CsvMapReader;
import org.supercsv.prefs.CsvPreference;
import org.supercsv.util.CsvContext;

/** Handles loading into the temporary:
 *
 * <ul>
 * <li>from the TemportaryLoaderTables
 * to the global temporary TemporaryTables (private to session, preserved per session)
 *  <li> from there to the ImportIdentifier / ImportRelation global temp tables (needed for import)
 *  <li> also some checks and manipulations take place here
 * </ul>
 */
public class TemporaryTablesLoader extends DBWorker {

  protected static final ExamLogger LOGGER = ExamLogger.getLogger(TemporaryTablesLoader.class);

  /** Signature generator, created once */
  private final SignatureGenerator signatureGenerator;

  /** constant signature used when a blob has no readable content */
  private final ExamSignature defaultSignature;

  /** old id ==> new id */
  private Map<Long, Long> mapElements = null;

  /** column being processed, old unimported ==> new known on server (long[]). */
  private final EnumMap<Col, Map<Long, long[]>> embeddedRelationsFoundPerColumn = new EnumMap<>(Col.class);

  /** blobId@ZIP ==> elementId@DB (attached to) */
  private final Map<Long, long[]> oldBlobToNewElementRelations = CollectionUtil.newMap( 1 );

  // import converters for the server
  @Nullable private XmConstantMapper lastWriteByMapper = null;
  @Nullable private XmConstantMapper lastWriteDateMapper = null;

  private List<Long> newElementIds = null;

  /*
   * to update obsolete formatting of old implementations
   */
  @Nullable private QuotesAroundShortNameRefs quotesProcessor = null;
  @Nullable private RepairArgumentReferences argumentsProcessor = null;

  // applicability converters for old and new export files
  @Nullable private XmApplicableToExtender applicableToProcessor = null;
  @Nullable private XmApplicableToExtender applicableToEnhancer = null;

  private final Set<String> readFiles = CollectionUtil.newSet(ImportFile.count() + 20);
  private int fileVersion = Ancient.V40;
  /**
   * The text form of the default version 1, reported in the version error until a properties entry
   * supplies a value.
   */
  private String rawFileVersion = String.valueOf(Ancient.V40);

  private final Map<Long, BlobState> blobIds = CollectionUtil.newMap(100);
  private final Map<Long, List<Long>> oldBlobId2NewAttachmentIds = CollectionUtil.newMap(100);

  private final Set<Long> ignoredElementIds = CollectionUtil.newSet(1);

  /** set while reading Zip file */
  private java.sql.PreparedStatement @Nullable [] pStmtsRel;

  @Nullable private ZipInputStream zipStream;
  @Nullable private CsvMapReader csvMapReader;
  @Nullable private ModelExport rawModelExport;
  @Nullable private CModelExport modelExport;
  private int countMapConfidentialityFromSecret = 0;

  /** constructor
   * @param aJobProgressMonitor for showing the progress and cancellation
   * @param aConn SQL connection to persist to
   * @param aDbKind kind of database used
   * @throws IOException if something goes wrong
   * @throws GeneralSecurityException if something goes wrong */
  public TemporaryTablesLoader( final IJobProgressMonitor aJobProgressMonitor,
      final ConnectionWrapper aConn, final DatabaseKind aDbKind) throws IOException, GeneralSecurityException
  {

    super(aJobProgressMonitor, aConn, aDbKind, LOGGER, ImportLogCode.IMPORT);

    final SignatureGenerator sigGen = SignatureGenerator.getDefault();
    this.signatureGenerator = sigGen;

    // This is computed once so blobs without readable content reuse it instead of generating a
    // signature each time.
    this.defaultSignature = sigGen.generateSignature("", StandardCharsets.UTF_8);

  }

  private ZipInputStream zipStream()
  {
    return Checks.requireNonNull(this.zipStream);
  }

  private CsvMapReader csvMapReader()
  {
    return Checks.requireNonNull(this.csvMapReader);
  }

  private Map<Long, Long> mapElements()
  {
    return Checks.requireNonNull( this.mapElements );
  }

  /**
   * loads the temporary tables, ensures completeness
   * @param aUser user performing the operation
   * @param aTxTimeStamp for blobs
   * @param aFileName of zip file
   * @return list of new elements enclosed
   * @throws SQLException if something goes wrong
   * @throws IOException if something goes wrong
   * @throws GeneralSecurityException if something goes wrong
   */
  public List<Long> loadTables( final String aUser, final long aTxTimeStamp, final File aFileName)
      throws SQLException, IOException, GeneralSecurityException
  {
    // The map is reset so a new run cannot use the mapping from a previous one.
    this.mapElements = null;

    this.monitor.beginTask("Load ZIP to temporary tables...");

    this.lastWriteByMapper = new XmConstantMapper(aUser);
    this.lastWriteDateMapper = new XmConstantMapper( Long.toString(aTxTimeStamp));
    this.applicableToEnhancer = new XmApplicableToExtender();
    this.applicableToProcessor = new XmApplicableToExtender();
    this.applicableToProcessor.addWhen(ElementKind.LEGACY_ADMIN_CASE, ElementKind.ADMIN_CASE);
    this.applicableToProcessor.addWhen(ElementKind.LEGACY_TEST_CASE, ElementKind.TEST_CASE);

    // A non-ZIP file is rejected before any statement is prepared.
    assertZipFileHeader(aFileName);

    try( PreparedStatement pStmtBlobContent = prepareStatement( ESql1TmpLoader.SET_BLOB_CONTENT);
        PreparedStatement pStmtBlobMeta = prepareStatement( ESql1TmpLoader.SET_BLOB_META);
        PreparedStatement pStmtSelectRel = prepareStatement( ESql1TmpLoader.SELECT_IMPORTRELATION);
        PreparedStatement pStmtInsertRel = prepareStatement( ESql1TmpLoader.INSERT_IMPORTRELATION);
        PreparedStatement pStmtDeleteRel = prepareStatement( ESql1TmpLoader.DELETE_IMPORTRELATION);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
            new FileInputStream(aFileName), 512 * 1024));
        CsvMapReader cr = new CsvMapReader(new InputStreamReader(zis, StandardCharsets.UTF_8),
            new CsvPreference.Builder('"', ';', "\r\n").build()) )
      {
        this.zipStream = zis;
        this.csvMapReader = cr;
        // The order of this array is a contract. Index 0 is insert and 1 is delete, both flushed
        // in repairExam44ArgumentReferences. Index 2 is select, used by fillARels.
        this.pStmtsRel = new PreparedStatement[] {pStmtInsertRel, pStmtDeleteRel, pStmtSelectRel };

        loadTablesFromZipAndMapIds( pStmtBlobContent, pStmtBlobMeta );

       // flush pending relation changes
       Batcher.executeBatch(0, 0, pStmtInsertRel, pStmtDeleteRel );

       final String versionFile = ExportFile.VERSION.getFileName();
       // readFiles holds lower-case names. A missing version file is only detected after all
       // entries have been loaded.
       if ( !this.readFiles.contains(versionFile.toLowerCase()) )
         throw new ImportNotPossibleException("ZIP File does not contain mandatory file",
             null, versionFile);

       // Attachment content is handled only after all blobs and elements have their new ids.
       go(null,ESql1TmpLoader.ATTACHMENT_CONTENT);

       return Checks.requireNonNull( this.newElementIds );
      }
    finally
    {
      // References to the closed resources are cleared, so a later helper call fails its null
      // check instead of using a closed stream.
      this.zipStream = null;
      this.csvMapReader = null;
      this.pStmtsRel = null;
    }
  }

  /** public interface for reading mapped ids
   *
   * @return mapping of ids in case elements in 'real' model are added
   */
  public Map<Long, Long> getMappedElementIds()
  {
    // This throws before loadTables or on a second call, because the map is cleared below. It also
    // fills modelExport, so getModelExport returns null until this has been called. The result
    // maps new id to old id.
    final Map<Long, Long> map = mapElements();
    // I need mapping in both ways to have the information available when importing
    final Map<Long,Long> result = CollectionUtil.newMap(map.size());
    for ( final Map.Entry<Long, Long> e : map.entrySet())
    {
      final Long to = e.getValue();
      final Long from = e.getKey();
      result.put(to, from ); // "from" is unique, hence reverse map is unique
    }
    this.modelExport = new ConvertModelExport( map ).convert( this.rawModelExport );
    // support for this run is done, so break access
    this.mapElements = null;

    return result;
  }

  /** public interface for reading (obsolete) relations from file formats
   *
   * @return embedded relations found, per column
   */
  public EnumMap<Col, Map<Long, long[]>> getEmbeddedRelationsFoundPerColumn()
  {
    return this.embeddedRelationsFoundPerColumn;
  }

  public CModelExport getModelExport()
  {
    // This stays null until getMappedElementIds has run.
    return this.modelExport;
  }

  /**
   * tells whether the imported file has a version before 4060
   * @return true for file versions below 4060
   */
  public boolean isFileBefore46()
  {
    // Without a Version property, the file counts as version 1 and is therefore before every
    // threshold. For example, 4080 is not before 4.6 or 4.8, but is before 5.0.
    return this.fileVersion < 4060;
  }

  public boolean isFileBefore48()
  {
    return this.fileVersion < 4080;
  }

  public boolean isFileBefore50()
  {
    return this.fileVersion < Ancient.V50;
  }

  public int getCountMapConfidentialityFromSecret()
  {
    return this.countMapConfidentialityFromSecret;
  }

  /**
   * checks if the export file is even a ZIP file
   * @param aFileName to check
   * @throws IOException if something goes wrong
   */
  private static void assertZipFileHeader( final File aFileName ) throws IOException {
    try ( InputStream fis = new FileInputStream(aFileName) ) {
      // ZIP files start with "PK"
      final byte[] start = new byte[2];
      final int size = fis.read(start);
      // An empty file makes read return -1, and a 1-byte file returns 1. Both fail the check.
      boolean good = size == 2;
      // 80 and 75 are the character codes of "P" and "K".
      good &= start[0] == 80;
      good &= start[1] == 75;

      if ( !good ) {
        throw new ImportNotPossibleException("Not a ZIP file", null);
      }
    }
  }

  /**
   * function to walk through the zip file containing the exported data
   * @param pStmtBlobContent written to
   * @param pStmtBlobMeta written to
   * @throws SQLException in case something is wrong with the zip file
   * @throws IOException in case something is wrong with the zip file
   * @throws GeneralSecurityException in case something is wrong with the zip file
   */
  private void loadTablesFromZipAndMapIds(
      final java.sql.PreparedStatement pStmtBlobContent,
      final java.sql.PreparedStatement pStmtBlobMeta) throws SQLException, IOException,
      GeneralSecurityException
  {
    // files not included in the zip are considered to be at version 1
    this.fileVersion = Ancient.V40;

    final ZipInputStream zips = zipStream();

    // Get first Zip File Entry
    ZipEntry entry = zips.getNextEntry();
    while ( entry != null ) {

      // Create needed values
      final String fileName = entry.getName();
      final String fileNameLowerCase = fileName.toLowerCase();

      // validateState returns true for entries to skip, meaning directories and reports. False
      // means the entry is processed.
      if ( !validateState(entry, fileName, fileNameLowerCase) ) {
        // do not process root directory entry and report directory.
        if ( "properties".equals(fileNameLowerCase) ) {
          loadProperties();
        } else if ( "modeldomain.xml".equals(fileNameLowerCase)) {
          loadModelDomainXml();
        } else {
          loadImportFile(fileName, fileNameLowerCase, pStmtBlobContent, pStmtBlobMeta);
        }
      }

      entry = zips.getNextEntry();
    }

    // publish the loaded blobs before mapping their ids
    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
    assignNewIDsBlob();

    // blob embedded relations must NOT yet be written to model
    updateEmbeddedRelationsForBlob();
  }

  /** reads the ModelDomain.XML file
   */
  private void loadModelDomainXml() {
    try {
      final ZipInputStream zips = zipStream();

      // The whole entry is read into memory first, so the XML parser works on a copy and the
      // shared zip stream stays at the end of this entry.
      final String xmlContent = ImportUtil.streamToString( zips );
      final StringReader reader = new StringReader(xmlContent);

      final JAXBContext ctx = JAXBContext.newInstance( ModelExport.class );
      final Unmarshaller um = ctx.createUnmarshaller();
      // no DTDs or external entities in the imported XML
      final XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      final XMLStreamReader xsr = xif.createXMLStreamReader(reader);
      final JAXBElement<ModelExport> exportElement =
          um.unmarshal(xsr, ModelExport.class);
      this.rawModelExport = exportElement.getValue();

    } catch ( final JAXBException | XMLStreamException e ) {
      throw new ImportNotPossibleException("Reading ModelDomain.xml", e);
    }
  }

  /** checks the state and throws an exception if the state is not valid/acceptable
   *
   * @param entry zipEntry to check
   * @param fileName normal filename
   * @param fileNameLowerCase filename in lowercase for comparing
   * @return true if the entry is skipped (a directory or a report), false if it is processed
   */
  private boolean validateState(final ZipEntry entry, final String fileName,
      final String fileNameLowerCase) {

    monitor.checkCancel();

    // Fehler, wenn fileVersion nicht bekannt bzw. gueltig
    final List<Integer> valid = ExportConstants.IMPORT_MAGIC_NUMBERS;
    // The check runs before every entry, using the version known so far. Until the properties
    // entry has been read, that version is the default 1.
    if ( !valid.contains( this.fileVersion ) ) {
      throw new ImportNotPossibleException("File Version is wrong, " +
          "should be one of " + valid + " but is", null, this.rawFileVersion);
    }

    // Names are compared in lower case, so "Foo.csv" and "foo.csv" count as duplicates.
    // Directories and reports are recorded too.
    if ( !this.readFiles.add(fileNameLowerCase) ) {
      throw new ImportNotPossibleException("Duplicate Filename in ZIP", null, fileName);
    }

    if ( entry.isDirectory() ) {
      // not interested in directories, continue
      return true;
    }

    // skip report(s) as these are of no use to the server
    if ( fileNameLowerCase.startsWith("report") ) {
      return true;
    }

    return false;
  }

  /** load the properties file - tries to set fileVersion etc.
   *
   * @throws IOException if something goes wrong. */
  private void loadProperties() throws IOException {
    final Properties props = new Properties();
    props.load(zipStream());
    final String prop = props.getProperty("Version");
    if ( prop != null ) {
      // The raw text is kept for the error message. The parsed number drives every version check.
      this.rawFileVersion = prop;
      this.fileVersion = IdUtil.parseInt(prop);
    }
  }

  /** loads the zip subfiles..
   *
   * @param fileName original filename
   * @param fileNameLowerCase lowercase filename
   * @param pStmtBlobContent where content is written
   * @param pStmtBlobMeta where meta data are written
   *
   * @throws SQLException when something goes wrong
   * @throws IOException when something goes wrong
   * @throws GeneralSecurityException when something goes wrong
   */
  private void loadImportFile(final String fileName, final String fileNameLowerCase,
      final java.sql.PreparedStatement pStmtBlobContent,
      final java.sql.PreparedStatement pStmtBlobMeta) throws SQLException, IOException,
      GeneralSecurityException
  {

    this.monitor.beginTask("Reading " + fileName);

    // Which ImportFile a name maps to depends on the version read so far. The properties entry
    // therefore has to come before files whose names differ by version.
    final ImportFile importFile = ImportFile.getByFileName(this.fileVersion, fileNameLowerCase);
    if ( importFile == null ) {
      final ZipInputStream zis = this.zipStream;
      if ( zis == null ) {
        throw new ImportNotPossibleException("Illegal State", null, fileName);
      }
      if ( fileNameLowerCase.startsWith("zip_lob_")) {
        // the blob id is the rest of the file name
        final String sharedBlobId = fileName.substring(8);
        loadBlob(fileName, sharedBlobId, zis, pStmtBlobContent, pStmtBlobMeta);
        return;
      } else {
        LOGGER.debug( ImportLogCode.DBG, " Unbekannte Datei: %s", fileName);
        throw new ImportNotPossibleException("Unknown file in ZIP", null, fileName);
      }
    }
    this.monitor.worked(1);

    loadImportFile(fileName, importFile);
  }

  /** loads a plainly included zip file
   *
   * @param fileName is the filename here
   * @param importFile which is referred to
   * @throws IOException when something goes wrong
   * @throws SQLException when something goes wrong
   */
  private void loadImportFile(final String fileName, final ImportFile importFile)
        throws IOException, SQLException
  {
    switch ( importFile ) {
      case ID_MAP: // Importer wants old ID
        loadImportFile(importFile, fileName, null);
        // Element ids are decided as soon as ID_MAP is read, so every later file and blob can map
        // its ids. mapElements() throws until this has run.
        decideElementIds();
        break;

      case RELATION:
        loadImportFile(importFile, fileName, new RelationValueProcessor());
        break;

      case VERSION:
        final ElementVersionProcessor proc = new ElementVersionProcessor();
        loadImportFile(importFile, fileName, proc);
        // Test compositions are merged right after VERSION is loaded, because the fetch reads rows
        // just inserted from that file.
        mergeTestCompositions();
        // This accumulates over every VERSION file read in this run.
        this.countMapConfidentialityFromSecret += proc.getCountMapConfidentialityFromSecret();
        break;

      case BLOB_MAP:
        loadImportFile(ImportFile.BLOB_MAP, fileName, new BlobIdValueProcessor(this.blobIds));
        break;

      case ATTACHMENT:
        loadImportFile(ImportFile.ATTACHMENT, fileName,
            new AttachmentValueProcessor(this.blobIds, this.oldBlobId2NewAttachmentIds));
        break;

      case SEQUENCEDIAGRAM:
        loadImportFile(importFile, fileName, new IgnoreElementIdsProcessor(importFile,
            this.ignoredElementIds));
        break;

      default:
        loadImportFile(importFile, fileName, null);
        break;
      }

    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
  }

  /** merge versions of variant parts,
   *  persist new newly mapped elementId's from 'real' relative element ids, but increase version
   * @throws SQLException if something goes wrong
   */
  private void mergeTestCompositions() throws SQLException {
    // Publishing first makes the rows just loaded visible to the fetch query.
    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
    final Map<Long, Long> map = mapElements();
    try( PreparedStatement pStmtFetchMismatchedTestCompositions =
          prepareStatement( ESql1TmpLoader.FETCH_MISMATCHED_TESTCOMPOSITIONS );
          PreparedStatement pStmtUpdateTestCompositionIdMap =
          prepareStatement( ESql1TmpLoader.UPDATE_TESTCOMPOSITION_IDMAP );
          PreparedStatement pStmtUpdateTestCompositionFromRelation =
          prepareStatement( ESql1TmpLoader.UPDATE_TESTCOMPOSITION_FROMRELATION );
          PreparedStatement pStmtUpdateTestCompositionToRelation =
          prepareStatement( ESql1TmpLoader.UPDATE_TESTCOMPOSITION_TORELATION );
          PreparedStatement pStmtUpdateTestCompositionVersion =
          prepareStatement( ESql1TmpLoader.UPDATE_TESTCOMPOSITION_VERSION );
          ResultSet rsMismatchedTestCompositions = pStmtFetchMismatchedTestCompositions
              .executeQuery() ) {
      while ( rsMismatchedTestCompositions.next() ) {
        final long importedId = rsMismatchedTestCompositions.getLong("importedid");
        final long mismatchedId = rsMismatchedTestCompositions.getLong("idmapped");
        final long id = rsMismatchedTestCompositions.getLong("id");
        final String uuid = rsMismatchedTestCompositions.getString("uuid");
        final long domainId = rsMismatchedTestCompositions.getLong("domainid");

        pStmtUpdateTestCompositionIdMap.setLong(1, id);
        pStmtUpdateTestCompositionIdMap.setString(2, uuid);
        pStmtUpdateTestCompositionIdMap.setLong(3, domainId);
        pStmtUpdateTestCompositionIdMap.setLong(4, mismatchedId);

        pStmtUpdateTestCompositionToRelation.setLong(1, id);
        pStmtUpdateTestCompositionToRelation.setLong(2, mismatchedId);

        pStmtUpdateTestCompositionFromRelation.setLong(1, id);
        pStmtUpdateTestCompositionFromRelation.setLong(2, mismatchedId);

        pStmtUpdateTestCompositionVersion.setLong(1, id);
        pStmtUpdateTestCompositionVersion.setLong(2, mismatchedId);

        // The mapping is updated even when the id map update changes no row. Relations and version
        // are rewritten only when it does.
        map.put(importedId, id);

        final int rc = pStmtUpdateTestCompositionIdMap.executeUpdate();
        if ( rc > 0 ) {
          pStmtUpdateTestCompositionToRelation.executeUpdate();
          pStmtUpdateTestCompositionFromRelation.executeUpdate();
          pStmtUpdateTestCompositionVersion.executeUpdate();
        }
      }
    }

    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
  }

  /** load blob file
   *
   * @param fileName original filename (not lowercase)
   * @param sharedBlobId original blobId as found in the zip file
   * @param zis input stream to read from
   * @param pStmtBlobContent where content must be put
   * @param pStmtBlobMeta where content meta data must be written
   *
   * @throws SQLException in case something goes wrong
   * @throws GeneralSecurityException in case something goes wrong
   * @throws IOException in case something goes wrong
   * */
  private void loadBlob(final String fileName, final String sharedBlobId, final ZipInputStream zis,
        final java.sql.PreparedStatement pStmtBlobContent,
        final java.sql.PreparedStatement pStmtBlobMeta)
            throws SQLException, GeneralSecurityException, IOException {

    // the blob ids must have been read before any blob content
    requireFile(fileName, Collections.singleton( ImportFile.BLOB_MAP ) );

    final Long blobId = Long.valueOf(sharedBlobId);
    final BlobState blobState = this.blobIds.get(blobId);
    if ( blobState == null ) {
      throw new ImportNotPossibleException("Blob in ZIP but not in BlobIds.csv",
          null, sharedBlobId);
    }
    LOGGER.debug( ImportLogCode.DBG, "Loading BlobId %s, usage is %s", blobId, blobState);

    if ( blobState == BlobState.MAYCONTAINREFERENCES ) {
        loadBlobWithReferences( blobState, blobId, zis, pStmtBlobContent, pStmtBlobMeta );
    } else if ( blobState == BlobState.FILESIGNED ) {
        loadBlobReplaceSignatures( blobState, blobId, zis, pStmtBlobContent, pStmtBlobMeta );
    } else {
        loadBlobWithoutReferences( blobState, blobId, zis, pStmtBlobContent, pStmtBlobMeta);
    }
  }

  /** load blob and calculate signature to persistence
   *
   * @param blobState state of the Blob
   * @param blobId numeric BlobId as found in the list in the zip file
   * @param zis input stream to read from
   * @param pStmtBlobContent where content must be put
   * @param pStmtBlobMeta where content meta data must be written
   *
   * @throws SQLException in case something goes wrong
   * @throws GeneralSecurityException in case something goes wrong
   * @throws IOException in case something goes wrong
   * */
  private void loadBlobWithoutReferences(final BlobState blobState, final Long blobId,
      final InputStream zis, final java.sql.PreparedStatement pStmtBlobContent,
      final java.sql.PreparedStatement pStmtBlobMeta)
          throws SQLException, GeneralSecurityException, IOException {

    long blobSize = 0;
    ExamSignature sig = this.defaultSignature;

    // The zip entry can be read only once, so the content is stored first and then read back from
    // the table to get its size and signature. If no row comes back, size 0 and the default
    // signature are stored.
    pStmtBlobContent.setBlob(1, zis);
    pStmtBlobContent.setLong(2, blobId);
    pStmtBlobContent.executeUpdate();

    // Read the blob's content to calculate the Signature
    // Override blobSize and sig again

    try( PreparedStatement pStmtReadBlob = prepareStatement( ESql1TmpLoader.READ_BLOBS ) )
    {
      pStmtReadBlob.setLong(1, blobId);

      try( ResultSet rs = pStmtReadBlob.executeQuery() ) {
        if ( rs.next() ) {
          blobSize = rs.getLong(1);
          sig = calculateSignatureForStream(rs, sig);
        }
      }
    }
    updateBlobMeta(blobState, blobId, pStmtBlobMeta, blobSize, sig);
  }


  /** load blob with replacement of signed signatures
   *
   * @param blobState state of the Blob
   * @param blobId numeric BlobId as found in the list in the zip file
   * @param zis input stream to read from
   * @param pStmtBlobContent where content must be put
   * @param pStmtBlobMeta where content meta data must be written
   *
   * @throws SQLException in case something goes wrong
   * @throws GeneralSecurityException in case something goes wrong
   * @throws IOException in case something goes wrong
   * */
  private void loadBlobReplaceSignatures(final BlobState blobState, final Long blobId,
      final InputStream zis, final java.sql.PreparedStatement pStmtBlobContent,
      final java.sql.PreparedStatement pStmtBlobMeta)
          throws SQLException, GeneralSecurityException, IOException {

    final InputStream filtered = new ZipStreamReplacingSignaturesOfPythonFiles(zis,
        SignatureGenerator.getDefault());
    // The signature is taken from the stored, already replaced content, because
    // loadBlobWithoutReferences reads the blob back.
    loadBlobWithoutReferences( blobState, blobId, filtered, pStmtBlobContent, pStmtBlobMeta);
  }


  /** load blob and calculate signature to persistence
   *
   * @param blobState state of the Blob
   * @param blobId numeric BlobId as found in the list in the zip file
   * @param zis input stream to read from
   * @param pStmtBlobContent where content must be put
   * @param pStmtBlobMeta where content meta data must be written
   *
   * @throws SQLException in case something goes wrong
   * @throws GeneralSecurityException in case something goes wrong
   * */
  private void loadBlobWithReferences(final BlobState blobState, final Long blobId,
      final InputStream zis, final java.sql.PreparedStatement pStmtBlobContent,
      final java.sql.PreparedStatement pStmtBlobMeta)
          throws SQLException, GeneralSecurityException
  {
    // References are replaced with new ids before the signature is computed, so the signature
    // matches the stored bytes. Because of this call, blobs with references throw unless ID_MAP
    // has been read.
    String content = ImportUtil.streamToString(zis);
    content = TextWithLinksUtil.replaceReferences(content, mapElements());
    final Set<Long> references = TextWithLinksUtil.fetchReferences(content);
    ImportUtil.addReferences(this.oldBlobToNewElementRelations, blobId, references);

    final byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
    // The size is the UTF-8 byte count, not the character count. For example, "ä" is 1 character
    // but 2 bytes.
    final long blobSize = bytes.length;

    pStmtBlobContent.setBlob(1, new ByteArrayInputStream(bytes));
    pStmtBlobContent.setLong(2, blobId);
    pStmtBlobContent.executeUpdate();

    final ExamSignature sig = this.signatureGenerator.generateSignature(content,
        StandardCharsets.UTF_8);
    updateBlobMeta(blobState, blobId, pStmtBlobMeta, blobSize, sig);
  }

  /** update blob meta data, including signature
   *
   * @param blobState state of the Blob
   * @param blobId numeric BlobId as found in the list in the zip file
   * @param pStmtBlobMeta where content meta data must be written
   *
   * @throws SQLException in case something goes wrong
   * @param blobSize is the size of the Blob
   * @param sig signature of the content
   * */
  private void updateBlobMeta(final BlobState blobState, final Long blobId,
      final java.sql.PreparedStatement pStmtBlobMeta, final long blobSize, final ExamSignature sig)
          throws SQLException
  {
    LOGGER.debug( ImportLogCode.DBG, "BlobId %s Größe %s hat RAWSHA1 %s",
        blobId, blobSize, sig.getHash());

    pStmtBlobMeta.setLong(1, blobSize);
    pStmtBlobMeta.setString(2, sig.getSignature());
    pStmtBlobMeta.setString(3, sig.getHash());
    // The flag is 1 only for KNOWN blobs; every other state stores 0.
    pStmtBlobMeta.setInt(4, blobState != BlobState.KNOWN ? 0 : 1);
    pStmtBlobMeta.setLong(5, blobId);
    pStmtBlobMeta.executeUpdate();

    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
  }

  /** calculateSignatureForStream
   *
   * @param rs the ResultSet to read from
   * @param sig the signature to use if rs is empty
   * @return a new Calculated Signature
   * @throws GeneralSecurityException in case something goes wrong
   * @throws IOException in case something goes wrong
   * @throws SQLException in case something goes wrong
   */
  private ExamSignature calculateSignatureForStream(final ResultSet rs, final ExamSignature sig)
      throws GeneralSecurityException, IOException, SQLException {
    // Column 1 of READ_BLOBS is the size and column 2 is the content. A null stream keeps the
    // given signature.
    try( InputStream stream = QueryUtil.getBlobStream(rs, 2, this.dbKind) ) {
      if ( stream == null ) {
        return sig; // return original signature
      } else {
        return this.signatureGenerator.generateSignature(stream, null);
        // throws GeneralSecurityException, IOException
      }
    }
  }

  /** check whether all necessary files exist
   *
   * <ul>
   * <li>check files
   * </ul>
   *
   * @param fileName original filename (used for reporting exception message)
   * @param requiredFiles can be an empty set, but must not be null.
   *          Each of these ImportFiles need to be imported and listed in the ZIP file before the fileName,
   *          must be available for the current version using previously seen versions
   *          as nickname map
   */
  private void requireFile( final String fileName, final Set<ImportFile> requiredFiles) {
    // Any of the names the required file has for the current version counts as read. An empty set
    // always passes.
    for ( final ImportFile requiredFile : requiredFiles ) {
      boolean found = false;
      final Set<String> allFileNames = requiredFile.getAllFileNames(this.fileVersion);
      for ( final String requiredName : allFileNames ) {
        if ( this.readFiles.contains(requiredName.toLowerCase()) ) {
          found = true;
          break;
        }
      }
      if ( found == false ) {
        String msg = allFileNames.size() == 1 ? "ZIP file corrupt: " : "ZIP file corrupt: (one of) ";
        msg += allFileNames + " has to occur before " + fileName;
        throw new ImportNotPossibleException(msg, null);
      }
    }
  }

  /** loads the lines of the file in the Zip, possibly calling an additional processing class
   *
   * <ul>
   * <li>reads the file header and fails if it is missing
   * <li>inserts lines into database
   * </ul>
   *
   * @param importFile from the Enum
   * @param fileName original filename (used for reporting exception message)
   * @param proc null or processor to handle each line
   * @throws IOException something is wrong
   */
  private void loadImportFile(final ImportFile importFile, final String fileName,
      @Nullable final ValueProcessor proc) throws IOException {
    requireFile(fileName, importFile.getRequiredFiles());

    int cnt = 0;
    // Read the First Line
    final String[] fileHeader = csvMapReader().getHeader(false);

    final String sql = importFile.getInsertFromFileSQL();
    // Files without SQL are only read through to the end of the entry. Their content is discarded.
    if ( sql == null || sql.isEmpty() ) {
      // no SQL: only count the lines
      while ( csvMapReader().read(fileHeader) != null ) {
        cnt++;
      }
    } else {
      // Files that have SQL but an empty entry fail here.
      if ( fileHeader != null ) {
        cnt = loadImportFile(importFile, fileName, proc, fileHeader, sql);
      } else {
        String msg = fileName + " corrupt: contains no header.";
        throw new ImportNotPossibleException(msg, null);
      }
    }
    LOGGER.debug( ImportLogCode.DBG, "Did read %s %s from file.", cnt, importFile.content());
  }

  private String[] recentValues = new String[0];

  /**
   * internal function that loads a line after validating header
   *
   * @param importFile from the Enum
   * @param fileName original filename (used for reporting exception message)
   * @param proc null or processor to handle each line. if the processor returns false, the line
   *          is omitted from import
   * @param fileHeader header in the file
   * @param sql statement to issue
   * @throws IOException when something goes wrong
   * @return number of lines inserted
   */
  private int loadImportFile(final ImportFile importFile, final String fileName,
      @Nullable final ValueProcessor proc, final String[] fileHeader, final String sql)
      throws IOException {
    int cnt = 0;

    try (PreparedStatement s = this.conn.prepareStatement(sql)) {
      cnt = loadImportFile(importFile, fileName, proc, fileHeader, s);
      TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
    } catch (final SuperCsvException e) {
      // processSuperCsvException always throws, so cnt is returned only after a successful load.
      processSuperCsvException(fileName, e);
    } catch (final SQLException e) {
      LOGGER.error(ImportLogCode.IMPORT, e, "For '%s', got '%s' when executing SQL '%s' with values %s",
          fileName, e.getMessage(), sql, this.recentValues);

      final @Nullable SQLException nextException = e.getNextException();
      if ( nextException != null ) {
        // The chained exception is logged only if it adds a different message.
        if ( /* not */ ! Objects.equals(nextException.getMessage(), e.getMessage()) ) {
          LOGGER.error(ImportLogCode.IMPORT, nextException, "Causing error is '%s'",
              nextException.getMessage());
        }
      }
      throw new ServerInternalErrorException("Error when writing file content to the database",
          fileName, e);
    }
    return cnt;
  }

  /** actual loading of the imported file into the temporary tables
   *
   * @param importFile from the Enum
   * @param fileName original filename (used for reporting exception message)
   * @param proc null or processor to handle each line. if the processor returns false, the line
   *          is omitted from import
   * @param fileHeader header in the file
   * @param pStmt statement to issue
   * @throws SQLException when something goes wrong
   * @throws IOException when something goes wrong
   * @return number of lines inserted
   */
  private int loadImportFile(final ImportFile importFile, final String fileName,
      @Nullable final ValueProcessor proc, final String[] fileHeader,
      final java.sql.PreparedStatement pStmt) throws IOException, SQLException
  {
    int cnt = 0;
    final int batchSize = importFile.getBatchSize();
    final ExportFile exportFile = importFile.getExportFile();
    final List<Col> columns = importFile.getImportFileColumns();
    final int size = calculateFileHeader(fileHeader, columns);
    final CellProcessor[] processors = calculateProcessors(exportFile.getFileName(), fileHeader,
        columns, size);

    // Read File line by line
    Map<String, String> lineMap = makeLineMap(processors, csvMapReader(), fileHeader);
    while ( lineMap != null ) {
      String[] values = loadLine(importFile, lineMap);
      // The last row is kept so the SQL error handler can log the values that failed.
      this.recentValues = values;

      // The Exam 4.4 repairs apply only to files below version 4060, and only where the file has
      // an implementation column.
      if ( isFileBefore46() ) {
        final int implColumnIndex = getImplColumnIndex(importFile, columns);
        final int argsColumnIndex = getArgsColumnIndex(importFile, columns);
        if ( implColumnIndex >= 0 ) {
          initForExam44Fixes();
          removeExam44Quotes(implColumnIndex, values);
          repairExam44ArgumentReferences(importFile, implColumnIndex,
            argsColumnIndex, columns, values);
        }
      }

      // A processor returning false drops the line: it is neither batched nor counted.
      if ( proc == null || proc.process(values) ) {
        batchLine(exportFile, pStmt, columns, values);
        pStmt.addBatch();
        cnt++;
        // cnt counts only accepted lines. batchSize must be positive, or the modulo throws.
        if ( cnt % batchSize == 0 ) {
          // flush
          pStmt.executeBatch();
          this.monitor.beginTask("Reading " + fileName + " (" + cnt + ")");
        }
      }
      lineMap = makeLineMap(processors, csvMapReader(), fileHeader);
    }
    // write content to temporary table
    pStmt.executeBatch();
    return cnt;
  }

  /** initialize stuff to handle Exam 44 format...
   * @throws SQLException in case query goes wrong
   */
  private void initForExam44Fixes() throws SQLException {
    TemporaryTables.publishTemporaryTableData(this.conn.getStatement());
    QuotesAroundShortNameRefs quoteProc = this.quotesProcessor;
    RepairArgumentReferences argsProc = this.argumentsProcessor;
    // Both processors are built together on first use and kept for the rest of the run. Elements
    // loaded after that point are not in their reference lists.
    if ( quoteProc == null || argsProc == null ) {
      quoteProc = new QuotesAroundShortNameRefs( null, null );
      this.quotesProcessor = quoteProc;
      argsProc = new RepairArgumentReferences(0);
      this.argumentsProcessor = argsProc;
      try ( PreparedStatement pStmt =
            prepareStatement( ESql1TmpLoader.FETCH_IMPORTED_ID_KIND_NAME ) ) {
        try ( ResultSet rs = pStmt.executeQuery() ) {
          while ( rs.next() ) {
            final Long elementId = rs.getLong(1);
            final ElementKind elementKind = ElementKind.get(rs.getInt(2));
            final String name = rs.getString(3);
            quoteProc.addReference(elementId, elementKind, name);
            argsProc.addReference(elementId, elementKind, name);
          }
        }
      } catch ( final SQLException e ) {
        throw new ImportNotPossibleException(
            "Could not collect IDs that may be referenced", e );
      }
    }
  }

  private final EnumMap<ImportFile, Integer> idColumnIndexes =
      new EnumMap<>(ImportFile.class);
  private final EnumMap<ImportFile, Integer> implColumnIndexes =
      new EnumMap<>(ImportFile.class);
  private final EnumMap<ImportFile, Integer> argsColumnIndexes =
      new EnumMap<>(ImportFile.class);
  private final EnumMap<ImportFile, Integer> implAsColumnIndexes =
      new EnumMap<>(ImportFile.class);


  /** calculate the Implementation Column Index
   *
   * @param importFile is the importFile to be processed
   * @param columns are the columns found
   * @return the index of the column that contains the ExamScript / Plantext program
   * or -1 in case no column was found to be affected
   */
  private int getImplColumnIndex(final ImportFile importFile, final List<Col> columns) {
    Col targetColumn = null;
    switch (importFile) {
      case LEGACYAC:
      case LEGACYTC:
      case OPERATION:
      case TESTACTIVITY:
      case TESTSEQUENCE:
        targetColumn = Col.IMPL;
        break;
      case PARAMETERSET:
        targetColumn = Col.PARAMVAL;
        break;
      default:
        return -1;
    }
    return columnIndex(this.implColumnIndexes, importFile, columns, targetColumn);
  }

  /** calculate the Arguments column index
   *
   * @param importFile is the importFile to be processed
   * @param columns are the columns found
   * @return the index of the arguments column
   * or -1 in case no column was found to be affected
   */
  private int getArgsColumnIndex(final ImportFile importFile, final List<Col> columns) {
    if ( importFile != ImportFile.OPERATION ) {
      return -1;
    }
    return columnIndex(this.argsColumnIndexes, importFile, columns, Col.ARGS);
  }


  /** get the column index of a target column, remembered per file
   *
   * @param columnIndexes are the columnIndexes remembered per file
   * @param importFile is the importFile to be processed
   * @param columns are the columns found
   * @param targetColumn the column looked for
   * @return the index of the target column
   * or -1 in case the column was not found
   */
  private static int columnIndex(final EnumMap<ImportFile, Integer> columnIndexes,
      final ImportFile importFile, final List<Col> columns, final Col targetColumn) {

    // The cache is keyed only by ImportFile, so each target column needs its own map. A result of
    // -1 ("not found") is cached too. This assumes the column list of an ImportFile never changes
    // during the run.
    final Integer columnIndex = columnIndexes.get(importFile);
    if ( columnIndex != null ) {
      return columnIndex.intValue();
    }

    int result = -1;

    if ( targetColumn != null ) {
      for ( int i = 0; i < columns.size(); i++ ) {
        if ( columns.get(i) == targetColumn ) {
          result = i;
          break;
        }
      }
    }
    columnIndexes.put(importFile, Integer.valueOf(result));
    return result;
  }

  /** removes the old quotes around implementation
   *
   * @param implColumnIndex is the column that contains the old quotes
   * @param values is the array of values to be modified
   */
  private void removeExam44Quotes(final int implColumnIndex, final String[] values) {
    final QuotesAroundShortNameRefs quoteProc =
        Checks.requireNonNull(this.quotesProcessor);
    values[implColumnIndex] = quoteProc.processImplementation(values[implColumnIndex]);
  }

  /** repairs the short name argument references of old export files
   *
   * @param importFile the input file format concerned
   * @param implColumnIndex is the implementation column that may be referencing
   *   some element that needs to be updated
   * @param argsColumnIndex is the column that contains the arguments
   * @param columns are the columns affected
   * @param values are the values in these columns
   * @throws SQLException in case query goes wrong
   */
  private void repairExam44ArgumentReferences(final ImportFile importFile,
      final int implColumnIndex, final int argsColumnIndex, final List<Col> columns,
      final String[] values) throws SQLException
  {
    final int idIndex = columnIndex(this.idColumnIndexes, importFile, columns, Col.ELEMENT_ID);
    final int fileTypeIndex = mapImportFile(importFile);

    // Files without a file type index, an id column or an implementation column are left
    // unchanged.
    if ( fileTypeIndex < 0 || implColumnIndex < 0 || idIndex < 0 ) {
      return;
    }

    XmImplementedAsKind implAs = RepairArgumentReferences.IMPLAS[fileTypeIndex];
    if ( implAs == null ) {
      // implementation kind differs per row: read it from its column
      final int implAsIndex = columnIndex(this.implAsColumnIndexes, importFile, columns,
          Col.IMPL_AS);
      implAs = XmImplementedAsKind.get( IdUtil.parseInt( values[implAsIndex] ) );
    }

    // get Element
    final long id = IdUtil.parseLong(values[idIndex]);
    final String implSer = values[implColumnIndex];
    // A file without an args column gets an empty string here, not null, so the repair code always
    // receives a string.
    final String argsSer = argsColumnIndex > 0
        ? values[argsColumnIndex]
        : "";

    // An id of 0 is treated as "no element", and the row is left unchanged.
    if ( id == 0 || implAs == null ) {
      return;
    }

    final RepairArgumentReferences argsProc =
        Checks.requireNonNull( this.argumentsProcessor );
    final PreparedStatement[] prepStmts = Checks.requireNonNull( this.pStmtsRel );

    final RepairArgumentReferences.ToBeChecked d =
        new RepairArgumentReferences.ToBeChecked(id, implSer, argsSer, implAs,
        fileTypeIndex, null );
    d.fillARels(prepStmts[2]);

    // update element (in memory)
    final String newImplSer = argsProc.processData(d);

    // An unchanged implementation needs no relation changes, so nothing is batched for this row.
    if ( Objects.equals(newImplSer,d.implSer()) ) {
      return;
    }

    final int refFlow = RelationKind.FLOW_CALLS_FLOW.getValue();
    final int refPh = RelationKind.DETAIL_REFERS_PLACE_HOLDER.getValue();
    final int refSpec = d.specificRelationKind();

    // write element back
    values[implColumnIndex] = newImplSer;

    // get change relations from persistence to fix

    final int[] batches = new int[2];
    boolean diff = argsProc.updateRelations(d, d.aRelToPH(), d.eRelToPH(),
        refPh, prepStmts, batches);
    // The call comes before "|| diff" on purpose. Written as "diff || updateRelations(...)", the
    // call would be skipped once diff is true, and the flow and other relation sets would not be
    // updated.
    diff = argsProc.updateRelations(d,d.aRelToFlow(),d.eRelToFlow(), refFlow,
        prepStmts, batches) || diff;
    diff = argsProc.updateRelations(d,d.aRelToAny(),d.eRelToAny(), refSpec,
        prepStmts, batches) || diff;
    // Pending inserts and deletes are flushed for each row, so the select for the next row sees
    // them.
    Batcher.executeBatch(0,0,prepStmts[0],prepStmts[1]);

    if ( diff ) {
      final Col col = columns.get(implColumnIndex);
      final Set<Long> set = CollectionUtil.unionSet(
          d.eRelToPH(),
          d.eRelToFlow(),
          d.eRelToAny());
      // Only the element ids from the "e" sets are recorded, and only if some relation set
      // changed.
      ImportUtil.addReferences(this.embeddedRelationsFoundPerColumn, null,
          col, Long.valueOf(id), set);
    }
  }

  /** function to map the ImportFile to an integer
   *
   * @param importFile to be mapped
   * @return the file type index used by RepairArgumentReferences or -1
   *
   */
  private static int mapImportFile(final ImportFile importFile) {
    switch (importFile) {
      case OPERATION: return 0;
      case LEGACYAC: return 1;
      case TESTACTIVITY:  return 2;
      case LEGACYTC: return 3;
      case TESTSEQUENCE: return 4;
      default: return -1;
    }
  }

  /** creates the line map
   *
   * @param processors processors
   * @param cr csv reader
   * @param fileHeader file Header
   * @return line map
   * @throws IOException in case something goes wrong
   */
  private static Map<String, String> makeLineMap(final CellProcessor[] processors,
        final CsvMapReader cr,
        final String[] fileHeader) throws IOException
  {
    if ( processors != null ) {
      // the processors calculateProcessor gives return Strings
      @SuppressWarnings("unchecked")
      final Map<String, String> result = (Map<String, String>) (Map<String, ?>) cr.read(fileHeader, processors);
      return result;
    } else {
      return cr.read(fileHeader);
    }
  }

  /** calculates the processors to use
   *
   * @param fileName name of file in zip to process
   * @param fileHeader header as read from the file
   * @param columns used to validate the header
   * @param size the size of the header
   * @return the calculated processors
   */
  private CellProcessor[] calculateProcessors(final String fileName,
      final String[] fileHeader, final List<Col> columns, final int size) {
    final List<XmRefMapper> refMappers = CollectionUtil.newList(2);
    final List<XmIdMapper> idMappers = CollectionUtil.newList(1);
    CellProcessor[] processors = null;

    for ( int i = 0; i < size; i++ ) {
      final Col col = columns.get(i);
      final CellProcessor processor = calculateProcessor(fileName, col, refMappers, idMappers);
      if ( processor != null ) {
        if ( processors == null ) {
          // The processor array is indexed by file header position, not by column. Positions with
          // no processor stay null, which SuperCSV treats as "no processing". If no column needs a
          // processor, the whole array stays null and rows are read without processors.
          processors = new CellProcessor[fileHeader.length];
        }
        // assign the processor to the matching header column
        final String head = col.head().toUpperCase();
        for ( int j = 0; j < fileHeader.length; j++ ) {
          if ( head.equals(fileHeader[j]) ) {
            processors[j] = processor;
            break;
          }
        }
      }
    }

    // This wiring runs after the loop so each key-id mapper knows every ref mapper of this file.
    // Only key element-id columns are wired; other element-id columns are not.
    for ( final XmIdMapper idMapper : idMappers ) {
      for ( final XmRefMapper refMapper : refMappers ) {
        idMapper.addRefMappersToNotify(refMapper);
      }
    }
    return processors;
  }

  /** calculates the processor to use
   * @param fileName is the causing fileName (for debugging only)
   * @param col is the column to be handled
   * @param refMappers may be added to
   * @param idMappers may be added to
   * @return a new CellProcessor
   */
  private CellProcessor calculateProcessor(
      final String fileName, final Col col, final List<XmRefMapper> refMappers,
      final List<XmIdMapper> idMappers)
  {
    if ( col.isObsolete() ) {
      // mappers not yet known for Obsolete Cols, but they're removed later:
      return null;
    } else if ( col.mayContainEmbeddedReferences() ) {
      // must be checked before isElementId
      final XmRefMapper xmRefMapper = new XmRefMapper(fileName, this.mapElements,
          this.embeddedRelationsFoundPerColumn, col);
      refMappers.add(xmRefMapper);
      return wrapReferencingProcessor(col, xmRefMapper);
    } else if ( col.isElementId() ) { // covers referrers, too
      final XmIdMapper xmIdMapper = new XmIdMapper(this.mapElements);
      if ( col.isKeyElementId() ) {
        idMappers.add(xmIdMapper);
      }
      return xmIdMapper;
    } else if ( col == Col.LAST_WRITE_BY ) {
      return this.lastWriteByMapper;
    } else if ( col == Col.LAST_WRITE_DATE ) {
      return this.lastWriteDateMapper;
    } else if ( col == Col.APPLICABLETO ) {
      // Files before version 5000 get the processor configured in loadTables with the legacy-kind
      // pairs. Newer files get the enhancer, which has no pairs added.
      return this.fileVersion < Ancient.V50
          ? this.applicableToProcessor
          : this.applicableToEnhancer;
    } else  {
      // only boolean columns keep their export processor
      final CellProcessor processor = col.getExportCellProcessor();
      if ( processor == null || processor == CSV.BOOLEAN_OPTIONAL
          || processor == CSV.BOOLEAN_NOT_NULL )
      {
        return processor;
      } else {
        // cell processor remains null
        return null;
      }
    }
  }

  /** calculates the processor
   * @param col must have embedded references
   * @param toBeWrapped the CellProcessor to wrap
   * @return the wrapped CellProcessor
   */
  private static CellProcessor wrapReferencingProcessor(final Col col, CellProcessor toBeWrapped) {
    CellProcessor result = toBeWrapped;
    if ( col == Col.NAME ) { //do not allow dash there for further processing...
      // A name must start with a letter, "@" or "_", followed only by letters, digits, "@" or "_".
      // For example, "step_1" passes, while "step-1" and "1step" fail.
      result = new XmStringRegExpValidator(result, "^[\\p{Alpha}@_][\\p{Alnum}@_]*$",
          "Element name invalid");
    }
    return result;
  }

  /** check the file header
   *
   * @param fileHeader to be checked
   * @param columns the columns to be read
   * @return (relevant) size of fileHeader
   */
  private static int calculateFileHeader(final String[] fileHeader, final List<Col> columns) {
    // capitalize the header
    for ( int j = 0; j < fileHeader.length; j++ ) {
      // The fileHeader array is changed in place. The same array is later used as the map keys for
      // every row, so loadLine can look values up by oldHeaders().get(0).
      fileHeader[j] = fileHeader[j].toUpperCase();
    }

    // apply the nicknames
    final int size = columns.size();
    for ( int i = 0; i < size; i++ ) {
      final Col col = columns.get(i);
      final List<String> expectedHeads = col.oldHeaders();
      for (int j = 0; j < fileHeader.length; j++) {
        // My head contains one of its previous names...
        final int index = expectedHeads.indexOf(fileHeader[j]);
        // This rewrites a legacy header name to the canonical first entry of oldHeaders, in place.
        // If a column's oldHeaders are ["NEW", "OLD"] and the file says "old", the header first
        // becomes "OLD" and then "NEW". Only the first matching header position per column is
        // renamed. indexOf compares exactly, so oldHeaders must be uppercase to match.
        if (index >= 0) {
          fileHeader[j] = col.oldHeaders().get(0);
          break;
        }
      }
    }
    // This returns the number of expected columns, not the number of header cells. A file may
    // carry extra columns that stay unused.
    return size;
  }

  /**
   * This will only be executed for invalid files, so do not rush...
   * @param fileName for my exception
   * @param e to extract error
   */
  private static void processSuperCsvException(final String fileName, final SuperCsvException e) {
    String message = Checks.nonNullElse( e.getMessage(), "null" );
    LOGGER.error( ImportLogCode.IMPORT, e, "For '%s', got '%s'.", fileName, message );
    final CsvContext ctx = e.getCsvContext();
    final String msg = "File cannot be parsed.";
    String position = "";
    String rowSource = "";
    if ( ctx != null ) {
      position = "lineNo=" + ctx.getLineNumber() + ", rowNo=" + ctx.getRowNumber() + ", columnNo="
          + ctx.getColumnNumber();
      rowSource = String.valueOf( ctx.getRowSource() );
    }
    if ( message.startsWith("The number of columns to be processed (")
        && message.contains(") must match the number of CellProcessors (")
    ) {
      message = "Row contains a wrong number of columns.";
    }
    if ( ctx != null ) {
      throw new ImportNotPossibleException(msg, e, fileName, message, position, rowSource);
    } else {
      throw new ImportNotPossibleException(msg, e, fileName, message);
    }
  }

  /**
   * internal function that loads a line
   *
   * @param importFile from the Enum that was loaded
   * @param lineMap is the map to be loaded...
   * @return String[], in which the default value is used for
   *          columns that are missing from the Zip file
   * @throws ImportNotPossibleException if the file is corrupted
   */
  private static String[] loadLine(final ImportFile importFile,
      final Map<String, ? extends Object> lineMap) {
    // Map the lineMap to preparedStatement
    final List<Col> columns = importFile.getImportFileColumns();
    final int size = columns.size();
    final String[] values = new String[size];

    for ( int i = 0; i < size; i++ ) {
      final Col col = columns.get(i);
      final String head = col.oldHeaders().get(0);
      String value = (String) lineMap.get( head );
      if ( value == null ) {
        value = col.getDefaultValue();
      }

      // The default value is used first. A value still missing or empty is accepted only when the
      // column's export processor is Optional.
      if ( (value == null || value.isEmpty()) &&
          !(col.getExportCellProcessor() instanceof Optional) )
      {
        final String msg = "ZIP file misses a value in column";
        throw new ImportNotPossibleException(msg, null,
            importFile.getExportFile().getFileName(), head);
      } else if ( value != null && value.length() > 4000 ) {
        // long values: trim trailing whitespace
        value = StringUtil.rTrim(value);
        // Long values are right-trimmed first, and only then is the length checked. For example,
        // 8003 characters ending in three blanks become 8000 and then get one blank back, giving
        // 8001.
        if ( value.length() == 8000 ) {
          // pad values of exactly 8000 characters
          value = value + " ";
        }
      }
      values[i] = value;
    }

    return values;
  }

  /**
   * internal function that issues database query for the current line
   *
   * @param exportFile is just needed for exception handling
   * @param s is automatically closed at the right moment
   * @param columns to be inserted into
   * @param values corresponding to the line read
   * @throws SQLException when something goes wrong
   */
  private void batchLine(final ExportFile exportFile, final java.sql.PreparedStatement s,
      final List<Col> columns, final String[] values) throws SQLException {

    // Map the lineMap to preparedStatement
    int dbIndex = 0; // index in the db without obsolete fields - starts with 1
    final int size = values.length; // number of values to process

    for (int i = 0; i < size; i++) {
      // set the values
      final Col col = columns.get(i);

      if ( !col.isObsolete() ) {
        final int parameterType = col.sqlImportType(this.dbKind);
        String value = values[i];
        // "1" becomes "true". Every other non-null value, including "0", becomes "false".
        if ( parameterType == java.sql.Types.BOOLEAN && value != null ) {
          // boolean columns are passed as "true" / "false"
          value = "1".equals(value) ? "true" : "false";
        } else if ( value != null && value.length() == 8000 && this.dbKind == DatabaseKind.ORACLE &&
            col.isCLOB() )
        {
          // pad CLOB values of exactly 8000 characters
          value = value + " ";
        }
        // dbIndex counts only columns that are not obsolete, so it can fall behind i. JDBC
        // parameters start at 1.
        dbIndex++;
        try {
          // Empty strings are written as SQL NULL.
          if ( value == null || value.isEmpty() ) {
            s.setNull(dbIndex, parameterType);
          } else {
            s.setObject(dbIndex, value, parameterType);
          }
        } catch ( final java.sql.SQLException | NumberFormatException e ) {
          String msg = exportFile.idColumn() >= 0
              ? "In %1$s, row %2$s(id=%4$s) has wrong value %3$s"
              : "In %1$s, row %2$s has wrong value %3$s"
          ;
          final String idValue = exportFile.idColumn() >= 0 ?
            values[exportFile.idColumn()] :
              null;
          msg = String.format( msg, exportFile.getFileName(), i, value, idValue );
          throw new java.sql.SQLException( msg, e );
        }

      }
    }
  }

  /** maps imported blobs to existing blobs or to newly generated ids
   *
   * @throws SQLException contains query being run
   */
  private void assignNewIDsBlob() throws SQLException {
    this.monitor.beginTask("Map Blobs to existing Model");
    // The order matters. Blobs already in the model are marked and duplicates decided first, so
    // the count covers only blobs that still need a new id. Duplicates are marked again once every
    // blob has an id.
    final int cntFoundInModel = go(null, ESql1TmpLoader.MARK_BLOBS_FROM_MODEL);
    go(null, ESql1TmpLoader.DECIDE_DUPLICATE_BLOBS);
    // blobs which are not assigned yet need a new id generated

    int cntNotAssigned = 0;
    try ( ResultSet rs = executeQuery( ESql1TmpLoader.CNT_NOT_MAPPED_BLOBS ) ) {
      rs.next();
      cntNotAssigned = rs.getInt(1);
    }

    final String sessionId = CallerContext.getSessionIdWithModel();
    // All ids are generated before the cursor is opened, so generating ids never interleaves with
    // the open result set.
    final Long[] ids = new Long[cntNotAssigned];
    final EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
    for ( int i = 0; i < ids.length; i++) {
      ids[i] = IdGeneratorSharedUtil.generateNextId(sessionId, IdGeneratorPoolConfig.ID_BLOB, em);
    }

    try (PreparedStatement pStmt = prepareStatement( ESql1TmpLoader.MAP_NEW_BLOB) )
    {
      try ( ResultSet rs = executeQuery( ESql1TmpLoader.FETCH_NOT_MAPPED_BLOBS ) ) {
        assignNewIDsBlob(ids, pStmt, rs);
      }
    } catch ( final Exception e1 ) {
      throw new ImportNotPossibleException(e1.getMessage(),e1);
    }

    go(null, ESql1TmpLoader.MARK_DUPLICATE_BLOBS);
    LOGGER.debug(ImportLogCode.DBG,
        "Blob-Mappings erstellt. IDs vorhanden: " + cntFoundInModel
        + "; IDs neu generiert: " + cntNotAssigned );
  }

  private static void assignNewIDsBlob(final Long[] ids,
      final java.sql.PreparedStatement pStmt, final ResultSet rs) throws SQLException {
    // setting ids & getting back sequence
    int cnt= 0;
    {
      int i = 0;
      while ( rs.next() ) {
        // This relies on FETCH_NOT_MAPPED_BLOBS returning no more rows than CNT_NOT_MAPPED_BLOBS
        // counted. An extra row raises an index exception, which the caller wraps in
        // ImportNotPossibleException.
        final Long newBlobId = ids[i++];
        final Long oldBlobId = Long.valueOf( rs.getLong(1) );
        LOGGER.debug(ImportLogCode.DBG, "Imported Blob Id %s is replaced by %s",
            oldBlobId, newBlobId);

        pStmt.setLong(1, newBlobId );
        pStmt.setLong(2, oldBlobId );
        cnt = Batcher.addBatchAndExecute(cnt, 100, pStmt);
      }
    }
    Batcher.executeBatch(cnt, 0, pStmt);
  }

  /**
   * once new Id's for Blobs are known, make the relations known to the destination
   */
  private void updateEmbeddedRelationsForBlob() {
    // Blobs with no attachment are skipped. Each attachment of a blob gets all of that blob's
    // references under CONTENTID.
    for ( final Map.Entry<Long, long[]> entry : this.oldBlobToNewElementRelations.entrySet() ) {
      final Long oldBlobId = entry.getKey();
      final long[] oldBlobToNewElemRelForBlob = entry.getValue();
      final List<Long> newAttachIds = this.oldBlobId2NewAttachmentIds.get(oldBlobId);
      if ( newAttachIds == null ) {
        continue;
      }
      final String fileName = ExportFile.ATTACHMENT.getFileName();
      for (final Long newAttachId : newAttachIds) {
        ImportUtil.addReferences(this.embeddedRelationsFoundPerColumn, fileName,
            Col.CONTENTID, newAttachId, oldBlobToNewElemRelForBlob);
      }
    }
  }

  /**
   * maps elements, generates ids if necessary
   * @throws SQLException in case something goes wrong
   */
  private void decideElementIds() throws SQLException {
    // map ID of imported to already existing ID
    int cntUpdated = 0;
    int cntNotAssigned = 0;

    // Existing elements are mapped first, so the following count covers only elements that need a
    // newly generated id.
    cntUpdated += go(null, ESql1TmpLoader.MAP_EXISTING_ELEMENTS);

    // start with new elements from here on
    try( ResultSet rs = executeQuery( ESql1TmpLoader.CNT_NOT_EXISTING_ELEMENTS ) ) {
      cntNotAssigned = rs.next() ? rs.getInt(1) : 0; // either have or not
    }

    // The capacity covers mapped and new elements plus some extra room for entries added by
    // mergeTestCompositions.
    this.mapElements = CollectionUtil.newMap(cntNotAssigned + cntUpdated + 100);

    final String sessionId = CallerContext.getSessionIdWithModel();
    final List<Long> ids = CollectionUtil.newList(cntNotAssigned);
    final EntityManager em = ExamEntityManagerProvider.getInstance(sessionId).getCurrentEntityManager();
    for ( int i = 0; i < cntNotAssigned; i++ ) {
      ids.add( IdGeneratorSharedUtil.generateNextId(sessionId, IdGeneratorPoolConfig.ID_ELEMENT, em) );
    }

    setNewElementIds(cntNotAssigned, ids);

    LOGGER.debug(ImportLogCode.DBG, "Mappings erstellt. IDs gefunden:" + cntUpdated
        + "; IDs neu generiert:" + cntNotAssigned);
    // loadTables requires this list, so a ZIP without ID_MAP fails there with a null check.
    this.newElementIds = ids;
  }

  private void setNewElementIds(final int cntNotAssigned, final List<Long> ids)
      throws SQLException {
    try (PreparedStatement pStmt = prepareStatement( ESql1TmpLoader.SET_MAPPED_ELEMENTID) ) {
      try( ResultSet rs = executeQuery( ESql1TmpLoader.FETCH_ELEMENTIDS) ) {
        int cnt = 0;
        int i = 0;
        final Map<Long, Long> map = mapElements();
        while ( rs.next() ) {
          // calculate ID
          final long id = rs.getLong(1);
          Long idMapped = rs.getLong(2);
          // getLong returns 0 for SQL NULL, so both NULL and 0 count as "not mapped yet". Each
          // such row takes the next pre-generated id. The count query in decideElementIds must
          // therefore match the number of these rows, or ids.get fails.
          if ( rs.wasNull() || idMapped.longValue() == 0 ) {
            idMapped = ids.get(i++);
            pStmt.setLong(1, idMapped);
            pStmt.setLong(2, id);
            pStmt.addBatch();
            cnt++;
          }
          // cnt only grows for rows that get a new id. Rows already mapped leave it unchanged, so
          // this check can also run between additions.
          if ( cnt % 100 == 0 ) {
            pStmt.executeBatch();
            this.monitor
                .beginTask("Map Elements to existing Model (" + cnt + "/" + cntNotAssigned + ")");
          }
          map.put(id, idMapped);
        }
        pStmt.executeBatch();
      }
    }
  }

  /**
   * @return those Elements whose creation was ignored from later optional steps
   */
  public Set<Long> getIgnoredElementIds()
  {
    // This is the live set, filled while the sequence diagram file is read.
    return this.ignoredElementIds;
  }
}
