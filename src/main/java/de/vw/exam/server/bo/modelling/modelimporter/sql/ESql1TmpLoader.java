/*
 * Named SQL statements that fill and rewrite the import staging tables (XMIMPORT*). Each constant
 * holds a log text and one or more Sql4Db variants, with one variant per DatabaseKind where Oracle
 * and PostgreSQL syntax differ. The constructor hands the variants to Sql4Db.setQuery, and get
 * resolves the text for a kind through Sql4Db.get. The blob statements depend on one another:
 * DECIDE_DUPLICATE_BLOBS reads the found values MARK_BLOBS_FROM_MODEL writes, and
 * MARK_DUPLICATE_BLOBS reads the idmapped values MAP_NEW_BLOB writes.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

public enum ESql1TmpLoader implements IDbSqlLogging{

    /**
     * Copies id, domain id and kind from the existing element with the same uuid and sets action
     * 'U'. The outer where limits this to matched rows, so unmatched rows are not overwritten with
     * nulls from an empty subquery.
     */
    MAP_EXISTING_ELEMENTS("Map Elements to existing Model",

        q("update /*+FULL(m)*/ XMIMPORTIDMAP m"
        + " set(idmapped,olddomainid,elementkind,action)="
        + "(select id,domainid,elementkind,'U'"
        + " from XMELMT v where v.uuid=m.uuid)"
        + "where m.uuid in(select uuid from XMELMT)")
    ),

    CNT_NOT_EXISTING_ELEMENTS("Count new Elements",

        q("select count(*)"
        + "from XMIMPORTIDMAP m where m.idmapped=0")
    ),

    /**
     * Parameters: the id to map to, then the row id.
     */
    SET_MAPPED_ELEMENTID("Set mapped ElementId",

        q("update XMIMPORTIDMAP m set idmapped=?,action='E'"
        + " where m.id=?")
    ),

    /**
     * Both variants sort uuids by binary value rather than by locale collation, so Oracle and
     * PostgreSQL return rows in the same order.
     */
    FETCH_ELEMENTIDS("Fetch ids",

        q("select m.id,m.idmapped from XMIMPORTIDMAP m"
        + " order by nlssort(m.uuid,'NLS_SORT=BINARY')", DatabaseKind.ORACLE),

        q("select m.id,m.idmapped from XMIMPORTIDMAP m"
        + " order by m.uuid collate \"C\"", DatabaseKind.POSTGRESQL) 
    ),

    /**
     * The single type parameter is combined with types 98 and 13, which are always included.
     */
    SELECT_IMPORTRELATION("Select relations",

        q("select relationType,toId from XMIMPORTRELATION"
     + " where fromId=? and relationtype in(?,98,13)")
    ),

    /**
     * Inserts the triple only if no identical row exists: the left join finds any match, and the
     * null test keeps the row from p only when none was found, so repeated calls add no duplicate.
     * Parameter order is fromId, relation type, toId.
     */
    INSERT_IMPORTRELATION("Insert relation",

        q("insert into XMIMPORTRELATION(type,relationtype,fromid,toid)"
        + "with p(fId,reltype,tId)as(select ?,?,? from dual)"
        + "select /*+ INDEX(r IDXIMPREL1RELTOFROM) */ 1,reltype,fId,tId from p"
        + " left join XMIMPORTRELATION r"
        + " on reltype=relationtype and fId=fromid and tId=toid"
        + " where fromid is null or toid is null or relationtype is null", DatabaseKind.ORACLE),
        
        // The PostgreSQL variant carries no optimizer hint
        q("with p(fId,reltype,tId)as(select ?,?,?)"
        + "insert into XMIMPORTRELATION(type,relationtype,fromid,toid)"
        + "select 1,reltype,fId,tId from p"
        + " left join XMIMPORTRELATION r"
        + " on reltype=relationtype and fId=fromid and tId=toid"
        + " where fromid is null or toid is null or relationtype is null", DatabaseKind.POSTGRESQL)
    ),

    /**
     * Parameter order here is fromid, relation type, toid, unlike INSERT_IMPORTRELATION.
     */
    DELETE_IMPORTRELATION("Delete relation",

        q("delete from XMIMPORTRELATION where fromid=? and relationtype=?"
        + " and toid=?")
    ),

    /**
     * Points each attachment from its imported blob id to that blob's mapped id. Blobs whose
     * mapped id equals their own id are left alone.
     */
    ATTACHMENT_CONTENT("Rewrite Attachment.contentId",

        q("update/*+FULL(u)*/XMIMPORTATTACHMENT u"
        + " set contentid=(select f.idmapped from XMIMPORTSHAREDBLOB f"
        + " where f.id=u.contentid)"
        + "where u.contentid in(select id from XMIMPORTSHAREDBLOB t"
        + " where id<>idmapped)")
    ),

    SET_BLOB_CONTENT("Load Blob Content",

        q("update XMIMPORTSHAREDBLOB set content=? where id=?")
    ),

    READ_BLOBS("Read Blob Content",

        q("select lengthb(i.content),i.content"
        + " from XMIMPORTSHAREDBLOB i where i.id=?", DatabaseKind.ORACLE),

        q("select lo_size(i.content),i.content"
        + " from XMIMPORTSHAREDBLOB i where i.id=?", DatabaseKind.POSTGRESQL)
    ),

    SET_BLOB_META("Set Blob Metadata",

        q("update XMIMPORTSHAREDBLOB"
        + " set contentsize=?,contentsha1=?,contentrawsha1=?,found=?"
        + " where id=?")
    ),

    /**
     * Import blobs whose raw sha1 already exists in XMSHAREDBLOB get found=1 and that blob's id as
     * idmapped.
     */
    MARK_BLOBS_FROM_MODEL("Mark existing Blobs",

        q("update XMIMPORTSHAREDBLOB i set found=1"
        + ",idmapped=(select id from XMSHAREDBLOB b"
        + " where b.contentrawsha1=i.contentrawsha1)"
        + " where i.contentrawsha1 in(select contentrawsha1"
        + " from XMSHAREDBLOB)")
    ),

    /**
     * Example: new rows 5 and 7 share a sha1 and both have found=0, so row 5 gets min(found)=0 and
     * row 7 gets 1. Had MARK_BLOBS_FROM_MODEL set both to 1, row 5 would keep 1 as well.
     */
    DECIDE_DUPLICATE_BLOBS("Decide duplicate Blobs",
        // mark all new blobs with identical sha1 except the first with 
        // found=1. if a blob with the sha1 already exists, all rows
        // of the import with this sha1 keep found=1
        q("update XMIMPORTSHAREDBLOB i set"
        + " found=("
        + "case when i.id in(select min(m.id)"
        + "from XMIMPORTSHAREDBLOB m"
        + " where m.contentrawsha1=i.contentrawsha1)"
        + "then(select min(m.found)"
        + "from XMIMPORTSHAREDBLOB m"
        + " where m.contentrawsha1=i.contentrawsha1)"
        + "else 1 end)")
    ),

    /**
     * Uses the same condition as FETCH_NOT_MAPPED_BLOBS, so the count matches the number of ids
     * that query returns.
     */
    CNT_NOT_MAPPED_BLOBS("Count new Blobs",

        q("select count(*) from XMIMPORTSHAREDBLOB"
        + " where idmapped=0 and found=0")
    ),

    FETCH_NOT_MAPPED_BLOBS("Load IDs of new Blob",

        q("select id from XMIMPORTSHAREDBLOB"
        + " where idmapped=0 and found=0")
    ),

    MAP_NEW_BLOB("Set mapped Blob IDs",

        q("update XMIMPORTSHAREDBLOB set idmapped=? where id=?")
    ),

    /**
     * Gives each found=1 duplicate the idmapped of the single found=0 row with the same sha1. The
     * exists test skips rows mapped to an existing blob, because those have no found=0 partner.
     */
    MARK_DUPLICATE_BLOBS("Spread marked Blob IDs",

        q("update XMIMPORTSHAREDBLOB i set idmapped=(select"
        + "/*+ INDEX(m IDXIMPBLOB1CONTENTRAWSHA1) */"
        + "m.idmapped from XMIMPORTSHAREDBLOB m"
        + " where m.contentrawsha1=i.contentrawsha1 and m.found=0)"
        + "where i.found=1 and exists"
        + "(select 1 from XMIMPORTSHAREDBLOB m"
        + " where m.contentrawsha1=i.contentrawsha1 and m.found=0)")
    ),

    FETCH_MISMATCHED_TESTCOMPOSITIONS("Fetch mismatched TestCompositions",

        q("select m.id as importedid,m.idmapped,e.id,e.uuid,e.domainid"
        + " from XMIMPORTIDMAP m"
        + " join XMIMPORTVERSION iv on m.idmapped=iv.elementid"
        + " join XMELMTVERSION v on iv.parentid=v.parentid"
        + " join XMELMT e on v.elementid=e.id"
        + " where m.elementkind=70 and m.uuid<>e.uuid")
    ),

    /**
     * Parameters: the new idmapped, uuid and old domain id, then the old idmapped to replace.
     */
    UPDATE_TESTCOMPOSITION_IDMAP("Update TestComposition IdMap",

        q("update XMIMPORTIDMAP set idmapped=?,uuid=?,action='U',olddomainid=?"
        + " where idmapped=? and action in ('E','F','V','C')")
    ),

    UPDATE_TESTCOMPOSITION_TORELATION("Update TestComposition To-Relation",

        q("update XMIMPORTRELATION set toid=? where toid=?")
    ),

    UPDATE_TESTCOMPOSITION_FROMRELATION("Update TestComposition From-Relation",

        q("update XMIMPORTRELATION set fromid=? where fromid=?")
    ),

    UPDATE_TESTCOMPOSITION_VERSION("Update TestComposition Version",

        q("update XMIMPORTVERSION set elementid=? where elementid=?")
    ),

    FETCH_IMPORTED_ID_KIND_NAME("Fetch referenceable IDs",

        q("select elementid,elementkind,thename from XMIMPORTVERSION")
    )

    ;

    private static Sql4Db q(String sql, DatabaseKind...dbKinds){
        return new Sql4Db(sql, dbKinds);
    }

    ESql1TmpLoader(String logText, Sql4Db... nativeQueryWrappers){
        Sql4Db.setQuery(this, nativeQueryWrappers);
        this.logText=logText;
    }

    private String[] raw=new String[DatabaseKind.values().length];

    @Override
    public String get(DatabaseKind dbKind) {

        return Sql4Db.get(this, dbKind);
    }

    public String[] getRaw() {

        return this.raw;
    }

    private final String logText;

    @Override
    public String logText() {

        return this.logText;
    }

}
