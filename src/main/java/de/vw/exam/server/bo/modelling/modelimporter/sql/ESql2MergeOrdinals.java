/*
 * SQL for merging the child ordinals of seven element kinds during import. Each kind has three
 * statements, built by the three helpers from its table name: read the imported order, read the
 * existing order of the picked model elements, and write the merged ordinal back to the import
 * detail table. STATEMENTS groups them per kind in that fixed order, and callers of statements()
 * receive each group as one row.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.QueryUtil;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.Arrays;
import java.util.List;

public enum ESql2MergeOrdinals implements IDbSqlLogging{
  FETCH_IMPORTED_ATTRIBUTE("Read New Attributes Order",

      fetchImported("ATTRIBUTE")
      ),

  FETCH_EXISTING_ATTRIBUTE("Read Old Attributes Order",

      fetchExisting("ATTRIBUTE", "ATTR")
      ),

  WRITE_ORDINALS_ATTRIBUTE("Merge Attributes Order",

      writeOrdinals("ATTRIBUTE")
      ),
  FETCH_IMPORTED_EVENTSTATUSVAR("Read New EventStatusVar Order",

      fetchImported("EVENTSTATUSVAR")
      ),

  FETCH_EXISTING_EVENTSTATUSVAR("Read Old EventStatusVar Order",

      fetchExisting("EVENTSTATUSVAR", "EVNTATTR")
      ),

  WRITE_ORDINALS_EVENTSTATUSVAR("Merge EventStatusVar Order",

      writeOrdinals("EVENTSTATUSVAR")
      ),
  FETCH_IMPORTED_LITERAL("Read New Literals Order",

      fetchImported("LITERAL")
      ),

  FETCH_EXISTING_LITERAL("Read Old Literals Order",

      fetchExisting("LITERAL", "ENUMLITERAL")
      ),

  WRITE_ORDINALS_LITERAL("Merge Literals Order",

      writeOrdinals("LITERAL")
      ),
  FETCH_IMPORTED_MAPPINGVARIABLE("Read New MappingVariables Order",

      fetchImported("MAPPINGVARIABLE")
      ),

  FETCH_EXISTING_MAPPINGVARIABLE("Read Old MappingVariables Order",

      fetchExisting("MAPPINGVARIABLE", "MAPPINGVAR")
      ),

  WRITE_ORDINALS_MAPPINGVARIABLE("Merge MappingVariables Order",

      writeOrdinals("MAPPINGVARIABLE")
      ),
  FETCH_IMPORTED_OPDECL("Read New OpDecls Order",

      fetchImported("OPDECL")
      ),

  FETCH_EXISTING_OPDECL("Read Old OpDecls Order",

      fetchExisting("OPDECL", "OPDECL")
      ),

  WRITE_ORDINALS_OPDECL("Merge OpDecls Order",

      writeOrdinals("OPDECL")
      ),
  FETCH_IMPORTED_OPERATION("Read New Operations Order",

      fetchImported("OPERATION")
      ),

  FETCH_EXISTING_OPERATION("Read Old Operations Order",

      fetchExisting("OPERATION", "OP")
      ),

  WRITE_ORDINALS_OPERATION("Merge Operations Order",

      writeOrdinals("OPERATION")
      ),
  FETCH_IMPORTED_PARAMETER("Read New Parameters Order",

      fetchImported("PARAMETER")
      ),

  FETCH_EXISTING_PARAMETER("Read Old Parameters Order",

      fetchExisting("PARAMETER", "PARAM")
      ),

  WRITE_ORDINALS_PARAMETER("Merge Parameters Order",

      writeOrdinals("PARAMETER")
      );

  /**
   * The name "ATTRIBUTE" selects from XMIMPORTATTRIBUTE. The columns are parent id, mapped id,
   * ordinal, element kind, name and an isUsed flag that maps any positive count to 1 and
   * everything else, null included, to 0.
   */
  private static Sql4Db[] fetchImported(String name){

    StringBuilder b=new StringBuilder(400);
    b.append("select /*+ORDERED INDEX(m IDXIMPIDMAP1IDMAPPED)")
     .append(" INDEX(vi IUQIMPVERSION1ID) USE_NL(m vi)*/vi.")
     // parentId
     .append("parentid,m.idmapped,di.ordinal,vi.elementkind,vi.thename,")
     // isUsed
     .append("case when m.isused>0 then 1 else 0 end ")
     .append("from XMIMPORT").append(name).append(" di")
     .append(" join XMIMPORTIDMAP m on m.idmapped=di.elementid")
     .append(" join XMIMPORTVERSION vi on m.idmapped=vi.elementid");

    return new Sql4Db[]{new Sql4Db(b.toString())}
       ;
  }

  /**
   * The name picks the XMELMT table, while key only feeds the index hint; for example, ATTRIBUTE
   * and ATTR give XMELMTATTRIBUTE and IUQATTRPK. Only non-deleted picker rows are read, matched on
   * element, branch and version.
   */
  private static Sql4Db[] fetchExisting(String name, String key){

    StringBuilder b=new StringBuilder(666);
    b.append("select ")
     .append("/*+ ORDERED INDEX(v IDXELMTVERSION1PARENT)")
     .append(" INDEX(d IUQ").append(key).append("PK)")
     .append(" INDEX(r IDXRELPICK2ELMT1PICKER)")
     .append(" USE_NL(p r) */")
     .append(" v.parentid,v.elementid,d.ordinal,v.elementkind,v.thename")
     .append(" from XMEXPIMPPICKER p")
     .append(" join XMVERSIONRELPICKER2ELEMENT r")
     .append(" on r.pickerid=p.pickerid and isdeleted is null")
     .append(" join XMELMTVERSION v on v.elementid=r.elementid")
     .append(" and v.branchid=r.branchid and v.versionid=r.versionid")
     .append(" join XMELMT").append(name).append(" d")
     .append(" on d.elementid=r.elementid")
     .append(" and d.branchid=r.branchid and d.versionid=r.versionid")
     .append(" where v.parentid in(tobereplaced)");

    // The parent-id list is still the placeholder text here; it is passed with 1000 to
    // QueryUtil.addInClauseParameter, and the result becomes the only variant.
    return new Sql4Db[]{new Sql4Db
      (QueryUtil.addInClauseParameter(b.toString(),1000))};
  }

  /**
   * Parameters: the ordinal, then the element id.
   */
  private static Sql4Db[] writeOrdinals(String name){

    StringBuilder b=new StringBuilder(200);
    b.append("update XMIMPORT").append(name).append(" di set")
     .append(" ordinal=? where di.elementid=?");

    return new Sql4Db[]{new Sql4Db(b.toString())};
  }

  /**
   * Static fields of an enum are initialised after its constants, so the helpers above must not
   * read STATEMENTS or other static state while the constants are built.
   */
  private static final IDbSqlLogging[][] STATEMENTS=
      new IDbSqlLogging[][]{
             {FETCH_IMPORTED_ATTRIBUTE,FETCH_EXISTING_ATTRIBUTE,
              WRITE_ORDINALS_ATTRIBUTE}

            ,{FETCH_IMPORTED_EVENTSTATUSVAR,FETCH_EXISTING_EVENTSTATUSVAR,
              WRITE_ORDINALS_EVENTSTATUSVAR}

            ,{FETCH_IMPORTED_LITERAL,FETCH_EXISTING_LITERAL,
              WRITE_ORDINALS_LITERAL}

            ,{FETCH_IMPORTED_MAPPINGVARIABLE, FETCH_EXISTING_MAPPINGVARIABLE,
              WRITE_ORDINALS_MAPPINGVARIABLE}

           ,{FETCH_IMPORTED_OPDECL,FETCH_EXISTING_OPDECL,
             WRITE_ORDINALS_OPDECL}

           ,{FETCH_IMPORTED_OPERATION,FETCH_EXISTING_OPERATION,
             WRITE_ORDINALS_OPERATION}

           ,{FETCH_IMPORTED_PARAMETER,FETCH_EXISTING_PARAMETER,
             WRITE_ORDINALS_PARAMETER}
      };

  /**
   * Arrays.asList is backed by STATEMENTS, so the inner arrays are shared and set() writes
   * through, while add and remove throw UnsupportedOperationException.
   */
  public static List<IDbSqlLogging[]> statements() {

    return Arrays.asList(STATEMENTS);
  }


  /**
   * One slot per DatabaseKind, allocated in the constructor.
   */
  private String[] raw;

  public String[] getRaw() {

    return this.raw;
  }

  private final String logText;

  @Override
  public String logText() {

    return this.logText;
  }

  /**
   * raw is allocated before Sql4Db.setQuery receives this, so the array exists during that call.
   */
  ESql2MergeOrdinals(String logText, Sql4Db... sql4Db){
    this.raw=new String[DatabaseKind.values().length];
    Sql4Db.setQuery(this, sql4Db);
    this.logText=logText;
  }

  @Override
  public String get(DatabaseKind dbKind) {

    return Sql4Db.get(this, dbKind);
  }
}
