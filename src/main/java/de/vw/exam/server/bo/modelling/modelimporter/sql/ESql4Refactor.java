/*
 * Holds the SQL that the model import's refactoring step runs, one enum constant per statement,
 * each with a log text and one or more dialect variants. Most statements join XMIMPORTIDMAP, which
 * maps imported elements to their ids and old branch/version, with the staged XMIMPORT* tables and
 * the stored XMELMT* tables. Together they detect converted, moved, renamed and deleted elements,
 * build change-log data, and write new elements, versions, detail rows and picker links. Where
 * Oracle and PostgreSQL differ, two variants are given, using nvl and coalesce respectively. get
 * resolves a constant's text for a database kind through Sql4Db.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.bo.modelling.modelimporter.util.ImportUtil;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

/**
 * SQL used for refactoring
 */
public enum ESql4Refactor implements IDbSqlLogging {

  //----------------------------
  //-- Merge

  COLLECT_ARGUMENTS_TO_MERGE("Merge argument lists", q("""
        select 0 decl,i.elementid id,i.argsser newa,v.argsser olda \
        from XMIMPORTIDMAP m \
        join XMIMPORTOPERATION i on i.elementid=m.idmapped \
        join XMELMTOPERATION v on m.idmapped=v.elementid and m.oldbranchid=v.branchid \
        and m.oldversionid=v.versionid \
        where m.isused>0 and m.action in('U','V','C')\
        and m.featuredetail like'%""" + ImportUtil.OP_ARGUMENTS_FEATURE_ID_SEPARATED + """
        %' \
        union all \
        select 1,i.elementid,i.argsser,v.argsser from XMIMPORTIDMAP m \
        join XMIMPORTOPDECL i on i.elementid=m.idmapped \
        join XMELMTOPDECL v on m.idmapped=v.elementid and m.oldbranchid=v.branchid \
        and m.oldversionid=v.versionid \
        where m.isused>0 and m.action in('U','V','C')\
        and m.featuredetail like'%""" + ImportUtil.OPDECL_ARGUMENTS_FEATURE_ID_SEPARATED + "%'"
  )),

  /**
   * Parameters are the serialized argument list first and the element id second; rows with decl 0
   * from COLLECT_ARGUMENTS_TO_MERGE come from XMIMPORTOPERATION, the table written here.
   */
  UPDATE_OP_ARGUMENTS("Update Operation argument lists", q(
          "update XMIMPORTOPERATION set argsser=? where elementid=?"
  )),
  /**
   * Same parameter order as UPDATE_OP_ARGUMENTS; it targets the rows that
   * COLLECT_ARGUMENTS_TO_MERGE reports with decl 1.
   */
  UPDATE_OPDECL_ARGUMENTS("Update OperationDeclaration argument lists", q(
          "update XMIMPORTOPDECL set argsser=? where elementid=?"
  )),

  /**
   * The two parameters are the element kinds to check; a row is returned only when the staged kind
   * differs from the kind stored at the element's old branch and version.
   */
  FIND_CONVERTED_ELEMENTVERSIONS("Find converted Classes", q(
          "select /*+ ORDERED USE_NL(v m e) INDEX(v IDXIMPVERSION1KINDTYPEID) INDEX(e IUQELMTVERSION1PK) */ " +
                  "v.elementid,v.elementkind from XMIMPORTVERSION v " +
                  "join XMIMPORTIDMAP m on v.elementid=m.idmapped " +
                  "join XMELMTVERSION e on e.elementid=m.idmapped and e.branchid=m.oldbranchid " +
                  "and e.versionid=m.oldversionid where v.elementkind in(?,?)" +
                  "and type=1 and v.elementkind<>e.elementkind"
  )),
  /**
   * Limited to staged versions of kind 83 whose implas differs from the stored operation at the
   * old branch and version.
   */
  FIND_CONVERTED_OPERATION_IMPLEMENTATIONS("Find converted Operation Implementations", q(
          "select /*+ ORDERED USE_NL(d m e v) INDEX(v IDXIMPVERSION1KINDTYPEID) */ " +
                  "d.elementid,d.implas from XMIMPORTOPERATION d " +
                  "join XMIMPORTIDMAP m on d.elementid=m.idmapped " +
                  "join XMELMTOPERATION e on e.elementid=m.idmapped " +
                  "and e.branchid=m.oldbranchid and e.versionid=m.oldversionid " +
                  "join XMIMPORTVERSION v on v.elementid=m.idmapped " +
                  "where v.type=1 and v.elementkind=83 and d.implas<>e.implas"
  )),
  /**
   * The CTE collects staged elements of kinds 140 to 143, taking implas from the legacy tables for
   * 140 and 141 and using the fixed values 20 and 21 for 142 and 143. The left joins then compare
   * against the stored old version, reporting an element when its stored legacy implas differs, or
   * when its kind no longer matches the stored row.
   */
  FIND_CONVERTED_TESTFLOWS("Find converted TestFlows", q(
          "with i as(select v.elementid,m.oldbranchid branchid,m.oldversionid versionid," +
                  "140 elementkind,i.implas from XMIMPORTVERSION v " +
                  "join XMIMPORTLEGACYAC i on i.elementid=v.elementid " +
                  "join XMIMPORTIDMAP m on m.idmapped=i.elementid " +
                  "where v.elementkind=140 and v.type=1 " +
                  "union all " +
                  "select v.elementid,m.oldbranchid,m.oldversionid,141,i.implas from XMIMPORTVERSION v " +
                  "join XMIMPORTLEGACYTC i on i.elementid=v.elementid " +
                  "join XMIMPORTIDMAP m on m.idmapped=i.elementid " +
                  "where v.elementkind=141 and v.type=1 " +
                  "union all " +
                  "select v.elementid,m.oldbranchid,m.oldversionid,142,20 from XMIMPORTVERSION v " +
                  "join XMIMPORTIDMAP m on m.idmapped=v.elementid where v.elementkind=142 and v.type=1 " +
                  "union all " +
                  "select v.elementid,m.oldbranchid,m.oldversionid,143,21 from XMIMPORTVERSION v " +
                  "join XMIMPORTIDMAP m on m.idmapped=v.elementid where v.elementkind=143 and v.type=1)" +
                  "select /*+ USE_NL(i a t v) INDEX(a IUQLEGACYAC1PK) " +
                  "INDEX(t IUQLEGACYTC1PK) INDEX(v IUQELMTVERSION1PK) */ " +
                  "i.elementid,i.implas,i.elementkind from i " +
                  "left join XMELMTLEGACYAC a on i.elementid=a.elementid and i.branchid=a.branchid " +
                  "and i.versionid=a.versionid " +
                  "left join XMELMTLEGACYTC t on i.elementid=t.elementid and i.branchid=t.branchid " +
                  "and i.versionid=t.versionid " +
                  "left join XMELMTVERSION v on i.elementid=v.elementid and i.branchid=v.branchid " +
                  "and i.versionid=v.versionid " +
                  "where(a.implas is not null and(i.implas<>a.implas or i.elementkind<>140))" +
                  "or(t.implas is not null and(i.implas<>t.implas or i.elementkind<>141))" +
                  "or(v.elementkind is not null and i.elementkind<>v.elementkind)"
  )),

  /**
   * The elementkind column is a correlated scalar subquery reading the stored kind through the
   * element's picker relations, limited to pickers listed in XMEXPIMPPICKER; ismoveold<>0 selects
   * the moved elements.
   */
  FIND_MOVED_ELEMENTS("Move Elements via Refactoring", q(
          "select v.parentid,v.elementid,(select /*+ INDEX(c IUQELMTVERSION1PK) */ c.elementkind " +
                  "from XMELMTVERSION c join XMVERSIONRELPICKER2ELEMENT r " +
                  "on r.elementid=c.elementid and r.branchid=c.branchid and r.versionid=c.versionid " +
                  "where m.idmapped=r.elementid and r.pickerid in(select pickerid from XMEXPIMPPICKER))" +
                  "elementkind from XMIMPORTIDMAP m join XMIMPORTVERSION v on m.idmapped=v.elementid " +
                  "where m.isused>0 and m.action in('U','V','C') and m.ismoveold<>0"
  )),
  /**
   * Also covers actions E and F, unlike the move query; the result is ordered by element id.
   */
  FIND_RENAMED_ELEMENTS("Rename Elements via Refactoring", q(
          "select v.elementid,v.thename from XMIMPORTIDMAP m " +
                  "join XMIMPORTVERSION v on m.idmapped=v.elementid where m.isused>0 " +
                  "and m.action in('E','F','U','V','C') and m.isrename<>'0'order by v.elementid"
  )),

  /**
   * Rows of type 'E' in XMIMPORTDELETE mark deleted elements; only the from-element id is read.
   */
  FETCH_DELETED_ELEMENTS("Fetch deleted Elements", q(
          "select fromelementid from XMIMPORTDELETE where type='E'"
  )),
  /**
   * Rows of type 'R' mark deleted relations, identified by source, target and relation type.
   */
  FETCH_DELETED_RELATIONS("Fetch deleted Relations", q(
          "select fromelementid,toelementid,relationtype from XMIMPORTDELETE where type='R'"
  )),

  /**
   * Returns one row per relation of each used element. The left join keeps elements without
   * relations, with null relation columns, and relation type 8 is left out. The ordering by
   * element id and then relation lets rows of one element be read together; olddeleted is folded
   * to 0 when stored as '0' and to 1 otherwise.
   */
  FETCH_FOR_CHANGE_LOG_ENTRY("Fetch ChangeLogEntry data", q(
          "select /*+ORDERED USE_NL(m v r)*/" +
                  "m.uuid,case when m.olddeleted='0'then 0 else 1 end olddeleted,m.oldversionid," +
                  "m.oldbranchid,m.branchid,m.versionid,m.domainid,m.featureversion,m.featuredetail," +
                  "v.elementid,v.elementkind,v.parentid,v.thename,r.relationtype,r.toid " +
                  "from XMIMPORTIDMAP m " +
                  "join XMIMPORTVERSION v on m.idmapped=v.elementid " +
                  "left join XMIMPORTRELATION r on r.fromid=v.elementid and r.relationtype<>8 " +
                  "where m.isused>0 and m.action in('U','E','V','C','F')" +
                  "order by v.elementid,r.relationtype,r.toid"
  )),

  /**
   * Eight positional parameters, bound in the listed column order.
   */
  ADD_CHANGE_LOG_ENTRY("Add ChangeLogEntries", q(
          "insert into XMGENCHANGELOG(id,changekind,elementid,branchid,versionid,propertiesser," +
                  "txtimestamp,causinguser)values(?,?,?,?,?,?,?,?)"
  )),

  /**
   * A relation is removed only when a type 'R' row matches its source element, branch and version,
   * its target element and its relation type; the target's branch and version are not compared.
   */
  DELETE_RELATIONS("Delete Relations", q(
          "delete /*+ INDEX(r PKRELATION) */ from XMRELATION r where exists" +
                  "(select /*+ FULL(d) */ 0 from XMIMPORTDELETE d where " +
                  "r.fromelementid=d.fromelementid and r.frombranchid=d.frombranchid " +
                  "and r.fromversionid=d.fromversionid and r.toelementid=d.toelementid " +
                  "and r.relationtype=d.relationtype and d.type='R')"
  )),

  FETCH_ALL_MODELCONFIG_IDS("Fetch ModelConfigs", q(
          "select id from XMVERSIONCONFIG"
  )),

  /**
   * Returns the serialized implementation, the id and the name for each staged test campaign whose
   * id-map row has isused>0.
   */
  FETCH_IMPORTTESTCAMPAIGN_IMPLEMENTATIONS("Fetch TestCampaigns", q(
          "select d.implser,d.elementid,v.thename from XMIMPORTIDMAP m " +
                  "join XMIMPORTTESTCAMPAIGN d on m.idmapped=d.elementid " +
                  "join XMIMPORTVERSION v on d.elementid=v.elementid " +
                  "where m.isused>0"
  )),
  /**
   * The serialized implementation is bound first and the element id second.
   */
  UPDATE_IMPORTTESTCAMPAIGN_IMPL("Update TestCampaign", q(
          "update XMIMPORTTESTCAMPAIGN set implser=? where elementid=?"
  )),

  /**
   * The join matches domains null-safely: two null domains count as equal, which plain equality
   * would not do.
   */
  FETCH_BRANCHID("Fetch Branch-ID", q(
          "select p.targetbranchid from XMEXPIMPPICKER x join XMVERSIONPICKER p " +
                  "on x.pickerid=p.id join XMELMT e on p.domainid=e.domainid " +
                  "or (p.domainid is null and e.domainid is null) where e.id=?"
  )),

  /**
   * Reads the data of a single mapped element by idmapped, with olddeleted folded to 0 or 1 as in
   * FETCH_FOR_CHANGE_LOG_ENTRY.
   */
  FETCH_FOR_ONE_CHANGE_LOG_ENTRY("Fetch ChangeLogEntry data", q(
          "select /*+ORDERED */ " +
                  "m.uuid,m.branchid,m.versionid,m.domainid,case when m.olddeleted='0'then 0 else 1 end olddeleted," +
                  "v.elementkind,v.parentid,v.thename from XMIMPORTIDMAP m " +
                  "join XMIMPORTVERSION v on m.idmapped=v.elementid " +
                  "where m.idmapped=?"
  )),

  /**
   * The domain comes from the parent's XMELMT row; the inner join inserts nothing when the parent
   * has no such row.
   */
  ADD_ELEMENT("Add Element", q(
          "insert into XMELMT(id,lockv,elementkind,uuid,domainid)select m.idmapped,0,m.elementkind," +
                  "m.uuid,p.domainid from XMIMPORTIDMAP m " +
                  "join XMIMPORTVERSION v on v.elementid=m.idmapped " +
                  "join XMELMT p on p.id=v.parentid where m.idmapped=?"
  )),

  /**
   * The first parameter picks the staged version whose parent supplies the domain, and the second
   * picks the XMELMT row; rows that already have a domain are left unchanged.
   */
  UPDATE_ELEMENT("Update Element", q(
          "update XMELMT set domainid=(select p.domainid from XMIMPORTVERSION v " +
                  "join XMELMT p on p.id=v.parentid where v.elementid=?)" +
                  "where domainid is null and id=?"
  )),

  /**
   * Starts the element at version 1 only when no picker of the import set references it. The
   * branch is taken from a non-'N' picker with the same domain, or from an 'N' picker when both
   * domains are null.
   */
  FIRST_VERSION("Set Branch", q(
          "update XMIMPORTIDMAP m set versionid=1,branchid=(select/*+ORDERED*/p.targetbranchid from " +
                  "XMEXPIMPPICKER eip join XMVERSIONPICKER p on eip.pickerid=p.id where(p.pickerkind<>'N'" +
                  "and m.domainid=p.domainid)or(p.pickerkind='N'and m.domainid is null " +
                  "and p.domainid is null))" +
                  "where m.idmapped=? and not exists(select /*+ORDERED*/0 from XMEXPIMPPICKER eip " +
                  "join XMVERSIONRELPICKER2ELEMENT r on r.pickerid=eip.pickerid where " +
                  "m.idmapped=r.elementid)"
  )),

  /**
   * Increments the version when more than one picker references the element's current branch and
   * version. It also does so when the element has a domain and, at that branch and version, no
   * same-domain 'W' picker references it but a same-domain 'P' picker does.
   */
  VERSION_INCREMENT("Switch Version", q(
          "update XMIMPORTIDMAP m set versionid=versionid+1 where idmapped=? " +
                  "and(1<(select/*+ INDEX(r IDXRELPICK2ELMT1ELMTVERSION)*/count(pickerid)" +
                  "from XMVERSIONRELPICKER2ELEMENT r where " +
                  "m.idmapped=r.elementid and m.branchid=r.branchid and m.versionid=r.versionid)or" +
                  "(m.domainid is not null and not exists(select 0 " +
                  "from XMVERSIONRELPICKER2ELEMENT r join XMVERSIONPICKER p " +
                  "on r.pickerid=p.id where" +
                  "(p.pickerkind='W'and m.domainid=p.domainid " +
                  "and m.idmapped=r.elementid and m.branchid=r.branchid and m.versionid=r.versionid))and " +
                  "exists(select 0 from XMVERSIONRELPICKER2ELEMENT r join XMVERSIONPICKER p " +
                  "on r.pickerid=p.id where" +
                  "(p.pickerkind='P'and m.domainid=p.domainid " +
                  "and m.idmapped=r.elementid and m.branchid=r.branchid and m.versionid=r.versionid))))"
  )),

  /**
   * The exists guard applies the update only when a same-domain 'W' picker in the import set has a
   * different target branch, so branchid is never set from an empty subquery.
   */
  CHANGE_BRANCH("Switch BranchIDs", q(
          "update XMIMPORTIDMAP m set branchid=(select /*+ORDERED*/ p.targetbranchid " +
                  "from XMEXPIMPPICKER eip " +
                  "join XMVERSIONPICKER p on p.id=eip.pickerid " +
                  "where p.pickerkind='W'and m.domainid=p.domainid)" +
                  "where idmapped=? and exists(select/*+ORDERED*/0 from XMEXPIMPPICKER eip " +
                  "join XMVERSIONPICKER p on p.id=eip.pickerid where p.pickerkind='W'" +
                  "and m.domainid=p.domainid and m.branchid<>p.targetbranchid)"
  )),

  /**
   * The first parameter overrides the element kind and falls back to the staged kind when null;
   * the second is the mapped id. Branch and version come from XMIMPORTIDMAP, so the version and
   * branch updates above must run first.
   */
  ADD_ELEMENTVERSION("Add Version", q(
          "insert into XMELMTVERSION(elementid,branchid,versionid,lockv,elementkind," +
                  "parentid,thename,lastwritedate,lastwriteby,isgeneric,isdeprecated,confidentiality," +
                  "stereovalser,descrser,stereovalsha1,descrsha1,iconstereotypeid)" +
                  "select/*+ INDEX(o IUQELMTVERSION1PK)*/" +
                  "m.idmapped,m.branchid,m.versionid,0,nvl(?,i.elementkind)," +
                  "i.parentid,i.thename,i.lastwritedate,i.lastwriteby," +
                  "i.isgeneric,i.isdeprecated,i.confidentiality,i.stereovalser,i.descrser,i.stereovalsha1,i.descrsha1,i.iconstereotypeid " +
                  "from XMIMPORTVERSION i join XMIMPORTIDMAP m on m.idmapped=i.elementid " +
                  "where m.idmapped=?"
          , DatabaseKind.ORACLE),
          q(
                  "insert into XMELMTVERSION(elementid,branchid,versionid,lockv,elementkind," +
                          "parentid,thename,lastwritedate,lastwriteby,isgeneric,isdeprecated,confidentiality,stereovalser,descrser,stereovalsha1,descrsha1,iconstereotypeid)" +
                          "select/*+ INDEX(o IUQELMTVERSION1PK)*/" +
                          "m.idmapped,m.branchid,m.versionid,0,coalesce(?,i.elementkind)," +
                          "i.parentid,i.thename,i.lastwritedate,i.lastwriteby," +
                          "i.isgeneric,i.isdeprecated,i.confidentiality,i.stereovalser,i.descrser,i.stereovalsha1,i.descrsha1,i.iconstereotypeid " +
                          "from XMIMPORTVERSION i join XMIMPORTIDMAP m on m.idmapped=i.elementid " +
                          "where m.idmapped=?"
                  , DatabaseKind.POSTGRESQL)
  ),

  /**
   * insertDetail builds the column list and select list from the same names, for example ",pytype"
   * and ",i.pytype".
   */
  ADD_ENUM("Add Enum", insertDetail("ENUM", "ENUMCLASS",
          "pytype"
  )),
  /**
   * Copies thegroup from XMIMPORTINTERFACE into XMELMTINTERFACE.
   */
  ADD_INTERFACE("Add Interface", insertDetail("INTERFACE", "INTERFACE",
          "thegroup"
  )),
  /**
   * Inserts an interface row from the id map alone, with an empty group, so it needs no staged
   * interface row.
   */
  ADD_DUMMY_INTERFACE("Add Interface", q(
          "insert into XMELMTINTERFACE(elementid,branchid,versionid,lockv2,thegroup)" +
                  "select m.idmapped,m.branchid,m.versionid,0,'' " +
                  "from XMIMPORTIDMAP m where m.idmapped=?"
  )),
  /**
   * Six extra columns are copied in this order, with the same order on both sides of the insert.
   */
  ADD_MAPPINGCLASS("Add MappingClass", insertDetail("MAPPINGCLASS", "MAPPINGCLS",
          "isbus",
          "islean",
          "isrouted",
          "bustype",
          "busdetail",
          "busid"
  )),
  ADD_PACKAGE("Add Package", insertDetail("PACKAGE", "PKG",
          "syncid",
          "synccontextser"
  )),
  /**
   * Copies metaser and metasha1 from XMIMPORTTESTSUITE.
   */
  ADD_TEST_SUITE("Add TestSuite", insertDetail("TESTSUITE", "TESTSUITE",
          "metaser",
          "metasha1"
  )),

  /**
   * Moves the given element's picker rows to the branch and version now in XMIMPORTIDMAP and
   * clears isdeleted, touching only rows whose picker is part of the import set.
   */
  SHIFT_VERSION_PICKED("Update writable Domains", q(
          // lockv wraps around to 0 after 32767
          "update XMVERSIONRELPICKER2ELEMENT u set(branchid,versionid)=" +
                  "(select m.branchid,m.versionid from XMIMPORTIDMAP m where m.idmapped=u.elementid)," +
                  "lockv=case when u.lockv=32767 then 0 else u.lockv+1 end,isdeleted=null where " +
                  "exists(select 0 from XMVERSIONRELPICKER2ELEMENT r join XMEXPIMPPICKER eip on r.pickerid=eip.pickerid where " +
                  "r.elementid=u.elementid and r.pickerid=u.pickerid)" +
                  "and u.elementid=?"
  )),
  /**
   * The picker is the import set's 'W' picker for the element's domain, or else the 'N' picker
   * with a null domain.
   */
  ADD_VERSION_PICKED("Add to writable Domains", q(
                  "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)" +
                          "select nvl((select id from XMVERSIONPICKER p join XMEXPIMPPICKER eip on eip.pickerid=p.id where pickerkind='W'" +
                          "and m.domainid=p.domainid),(select id from XMVERSIONPICKER where pickerkind='N'and domainid is null)),m.idmapped,m.branchid,m.versionid " +
                          "from XMIMPORTIDMAP m where m.idmapped=?"
                  , DatabaseKind.ORACLE),
                  q(
                          "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)" +
                                  "select coalesce((select id from XMVERSIONPICKER p join XMEXPIMPPICKER eip on eip.pickerid=p.id where pickerkind='W'" +
                                  "and m.domainid=p.domainid),(select id from XMVERSIONPICKER where pickerkind='N'and domainid is null)),m.idmapped,m.branchid,m.versionid " +
                                  "from XMIMPORTIDMAP m where m.idmapped=?"
                          , DatabaseKind.POSTGRESQL)),

  /**
   * Marks the mapped element as used with action 'U'.
   */
  UPDATE_IMPORTIDMAP("Update XMIMPORTIDMAP", q(
          "update XMIMPORTIDMAP set action='U',isused=1 where idmapped=?"
  )),

  /**
   * The first parameter is the old element id and the second the new one. A row comes back only on
   * a real change, with explicit branches for nulls because <> yields no match when either side is
   * null. For example, old domain 5 and new null gives a row, but an old element that is its own
   * domain and a new null domain gives none.
   */
  CHECK_DOMAIN_CHANGE("Cannot switch ModelDomain", q(
          "select n.domainId,o.domainId from XMELMT o,XMELMT n " +
                  "where o.id=? and n.id=? " +
                  "and(n.domainid<>o.domainid or(n.domainid is null and o.domainid is not null " +
                  "and o.domainid<>o.id)or(n.domainid is not null and o.domainid is null))"
  ));

  /**
   * One slot per DatabaseKind constant; as a field initializer it is allocated before the
   * constructor body calls Sql4Db.setQuery.
   */
  private String[] raw = new String[DatabaseKind.values().length];

  /**
   * Delegates to Sql4Db, passing the constant itself so that its variants can be looked up.
   */
  @Override
  public String get(DatabaseKind dbKind) {
    return Sql4Db.get(this, dbKind);
  }

  /**
   * Returns the array itself, not a copy.
   */
  public String[] getRaw() {
    return raw;
  }

  /**
   * Set after Sql4Db.setQuery returns, so it is still null while setQuery runs.
   */
  private final String logText;

  /**
   * Each constant passes its log text and zero or more Sql4Db variants, which are built by q or
   * insertDetail during enum initialization.
   */
  ESql4Refactor(String logText, Sql4Db... sql4Db) {
    Sql4Db.setQuery(this, sql4Db);
    this.logText = logText;
  }

  @Override
  public String logText() {
    return logText;
  }

  /**
   * Builds an insert-select for a detail table XMELMT<name> from XMIMPORT<name>. The key only
   * names the index in the hint, and rows are the extra columns, copied in order after the fixed
   * key columns. It returns a single variant with no database kinds.
   */
  private static Sql4Db[] insertDetail(String name, String key, String... rows) {
    StringBuilder b = new StringBuilder(200);

    // With name "ENUM" the target table becomes XMELMTENUM and the source table XMIMPORTENUM.
    b.append("insert into XMELMT").append(name).append("(");
    b.append("elementid,branchid,versionid,lockv2");
    // Each extra column gets a comma, which keeps the list valid after lockv2; an empty rows array
    // adds nothing.
    appendRowNames(b, ",", ",", rows);
    b.append(")select/*+ INDEX(o IUQ").append(key).append("1PK)*/");
    // The literal 0 fills lockv2, matching its position in the column list.
    b.append("m.idmapped,m.branchid,m.versionid,0");

    // The same rows in the same order, qualified with the staged alias i, keep each value aligned
    // with its column.
    appendRowNames(b, ",i.", ",i.", rows);
    b.append(" from XMIMPORT").append(name);
    // The single parameter is the mapped element id.
    b.append(" i join XMIMPORTIDMAP m on m.idmapped=i.elementid where m.idmapped=?");
    return new Sql4Db[] { new Sql4Db(b.toString()) };
  }

  /**
   * Appends each row name with firstPrefix before the first and furtherPrefix before the rest;
   * both callers pass equal prefixes.
   */
  private static void appendRowNames(StringBuilder b, String firstPrefix, String furtherPrefix, String[] rows) {
    String prefix = firstPrefix;

    for (String row : rows) {
      b.append(prefix).append(row);

      // Switched after the first append, so only the first row uses firstPrefix.
      prefix = furtherPrefix;
    }
  }

  // Boilerplate:

  private static Sql4Db q(String sql, DatabaseKind... dbKinds) {
    // With no kinds given, the variant is created with an empty dbKinds array.
    return new Sql4Db(sql, dbKinds);
  }
}
