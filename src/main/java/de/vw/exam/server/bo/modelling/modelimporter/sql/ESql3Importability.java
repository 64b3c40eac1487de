/*
 * SQL that loads imported elements and relations and checks whether an import can be applied. Each
 * CHECK constant returns the ids of offending elements, and its log text names the problem. Every
 * constant stores a log text and its Sql4Db variants through Sql4Db.setQuery, and get resolves the
 * text for a DatabaseKind. getSynchronousChecks bundles six of the checks, and
 * MISSING_VERSION_OR_DETAIL_ROWS is generated from the detail-table map in HelperElementKinds.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.bo.modelling.modelimporter.util.HelperElementKinds;
import de.vw.exam.server.bo.modelling.modelimporter.util.RelationsHelper;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.Map;

public enum ESql3Importability implements IDbSqlLogging{

    /**
     * Starts from type-2 children of type-1 parents, walks all their descendants and keeps the
     * type-2 ones. Oracle uses connect by, while PostgreSQL uses a recursive CTE whose union drops
     * repeated rows.
     */
    DIRTY_CORE("Load Elements moved to Core",

        q("select elementid from("
        + "select elementid,type "
        + "from XMIMPORTVERSION "
        + "connect by prior elementid=parentid "

        + "start with elementid in("
        + "select /*+ ORDERED */ v.elementid "
        + "from XMIMPORTVERSION p "

        + "join XMIMPORTVERSION v on p.elementid=v.parentid "
        + "where v.type=2 and p.type=1))"

        + "where type=2", DatabaseKind.ORACLE),

        q("with recursive bad_children(elementid,type)as("
        + "select v.elementid,v.type from xmimportversion p "
        + "join xmimportversion v on p.elementid=v.parentid "
        + "where v.type=2 and p.type=1 union "
        + "select v.elementid,v.type from bad_children p "
        + "join xmimportversion v on p.elementid=v.parentid)"
        + "select elementid from bad_children where type=2",
        DatabaseKind.POSTGRESQL)
    ),

    /**
     * The left join keeps id-map rows that have no imported version, and for those rows the kind
     * falls back to the map's own elementKind.
     */
    FETCH_ELEMENTS_AND_PARENTS("Load Elements and Parents",

        q("select /*+ ORDERED INDEX(m IDXIMPIDMAP1ACTIONUSED)*/"
        + " id,parentid,idmapped,isused,domainid,olddomainid,ismoveold"
        + ",action"
        + ",case when v.elementKind is not null then v.elementKind"
        + " else m.elementKind end"
        + " from XMIMPORTIDMAP m"
        + " left join XMIMPORTVERSION v"
        + " on v.elementid=m.idmapped"
        )
    ),

    FETCH_RELATIONS_NEW_USED("Load new Relations",

            q("select /*+ ORDERED INDEX(m IDXIMPIDMAP1ACTIONUSED)*/fromid,toid,relationtype"
            + " from XMIMPORTIDMAP m"
            + " join XMIMPORTRELATION r on r.fromid=m.idmapped where m.isused>0")
          ),

    /**
     * The relation-type list is spliced in from RelationsHelper once, when the constant is built.
     * Only non-deleted elements of pickers listed in XMEXPIMPPICKER count.
     */
    FETCH_RELATIONS_OLD_RELEVANT("Load old Relations",

        q("select/*+ ORDERED INDEX(r PKRELATION)*/"
        + "fromelementid,toelementid,relationtype"
        + " from XMVERSIONRELPICKER2ELEMENT p"
        + " join XMRELATION r on r.fromelementid=p.elementid and"
        + " r.frombranchid=p.branchid and r.fromversionid=p.versionid"
        + " where relationtype in("
        + RelationsHelper.getNotCycleableRelationsAsString() + ")"
        + "and p.pickerid in(select pickerid from XMEXPIMPPICKER)"
        + " and p.isdeleted is null")

    ),

    /**
     * A parent is returned once for each name that appears two or more times among its children.
     */
    CHECK_UNIQUE_CHILDNAMES("Duplicate child name at parent",

        q("select parentid from("
        + "select/*+FULL*/parentid,thename from XMIMPORTVERSION"
        + ")x group by parentid,thename having count(*)>1")
    ),

    CHECK_ENUM_PYTYPE("Type of Enum is not 'int'",

        q("select/*+FULL*/elementid from XMIMPORTENUM where pytype<>4")
    ),

    /**
     * Reports used imported kind-21 elements that have the same name as a different existing
     * kind-21 element whose type-50 relation points to the same target.
     */
    CHECK_UNIQUE_TAGDEF("Duplicate name for TagDefinitions",

        q("select /*+ORDERED INDEX(v IUQELMTVERSION1PK) */ m.idmapped"
        + " from XMIMPORTVERSION i"
        + " join XMIMPORTIDMAP m on m.idmapped=i.elementid"
        + " join XMIMPORTRELATION r on m.idmapped=r.fromid"
        + " join XMRELATION r1 on r.toid=r1.toelementid"
        + " join XMVERSIONRELPICKER2ELEMENT p on p.elementid=r1.fromelementid"
        + " and p.branchid=r1.frombranchid and p.versionid=r1.fromversionid"
        + " join XMEXPIMPPICKER pick on p.pickerid=pick.pickerid"
        + " join XMELMTVERSION v on r1.fromelementid=v.elementid"
        + " and r1.frombranchid=v.branchid and r1.fromversionid=v.versionid"
        + " where i.elementkind=21 and m.isused>0 and r.relationtype=50"
        + " and r1.relationtype=50 and p.isdeleted is null"
        + " and v.elementkind=21 and i.thename=v.thename and i.elementid<>v.elementid")
    ),

    CHECK_TESTFLOW_TO_ATTRIBUTE("Attribute referred by TestFlow",

        q("select r.fromid from XMIMPORTATTRIBUTE d join XMIMPORTRELATION r on r.toid=d.elementid"
        + " where r.relationtype=84")
    ),

    /**
     * Returns elements whose flag contradicts their relations: an element with a relation of type
     * 10 to 13 must have isgeneric true. Example: a type-11 relation with isgeneric=0 makes the
     * case yield 0, so the row matches and is reported. Oracle compares numbers here, PostgreSQL
     * booleans.
     */
    CHECK_ISGENERIC("Generic state invalid",

        q("select m.idmapped from XMIMPORTIDMAP m"
        + " join XMIMPORTVERSION i on m.idmapped=i.elementid"
        + " where m.isused>0 and i.isgeneric=case when i.elementid in"
        + "(select r.fromid from XMIMPORTRELATION r where r.relationtype in(10,11,12,13))then 0 else 1 end", DatabaseKind.ORACLE),
        
        q("select m.idmapped from XMIMPORTIDMAP m"
        + " join XMIMPORTVERSION i on m.idmapped=i.elementid"
        + " where m.isused>0 and i.isgeneric=case when i.elementid in"
        + "(select r.fromid from XMIMPORTRELATION r where r.relationtype in(10,11,12,13))then false else true end", DatabaseKind.POSTGRESQL)
     ),

    CHECK_TAGDEF_HAS_STEREO("TagDefinition without Stereotype",

        q("select m.idmapped from XMIMPORTIDMAP m"
        + " join XMIMPORTTAGDEF d on d.elementid=m.idmapped"
        + " where m.isused>0 and d.elementid not in"
        + "(select r.fromid from XMIMPORTRELATION r where r.relationtype=50)")
    ),

    FETCH_LITERAL_VALUES("EnumLiteral value invalid",

      q("select elementid,val from XMIMPORTLITERAL")
    ),


    MISSING_VERSION_OR_DETAIL_ROWS("Missing Rows", missingRows()),


    /**
     * ismoveold holds the idmapped of another map row, and a row is reported when its domain
     * differs from that row's domain. A null domain on either side never satisfies <>.
     */
    CHECK_DOMAIN_CHANGED("Cannot switch ModelDomain",

        q("select m1.idmapped from XMIMPORTIDMAP m1"
        + " join XMIMPORTIDMAP m2"
        + " on m1.ismoveold=m2.idmapped"
        + " where m1.domainid<>m2.domainid")
    ),

    /**
     * Returns used elements of kinds 2, 3 and 4 that have action E or F and no domain id.
     */
    FETCH_NEW_DOMAINLESS_PKGS("Missing domain",
      q("select m.idmapped,m.uuid,v.thename from XMIMPORTIDMAP m"
      + " join XMIMPORTVERSION v"
      + " on m.idmapped=v.elementid"
      + " where m.action in ('E', 'F')"
      + " and m.elementkind in (2, 3, 4)"
      + " and m.domainid is null"
      + " and m.isused > 0")
    )
    ;

    private static Sql4Db q(String sql, DatabaseKind...dbKinds){
        return new Sql4Db(sql, dbKinds);
    }

    /**
     * Builds one union of two anti-joins per map entry. Version rows of the entry's kinds that
     * lack a detail row yield (elementid, null, fragment), and detail rows that lack such a
     * version row yield (null, elementid, fragment). The kinds string is inserted verbatim into
     * in(...), and an empty map yields an empty statement.
     */
    private static Sql4Db[] missingRows(){

        StringBuilder b=new StringBuilder(500);

        Map<String,String> table2kinds=HelperElementKinds.getElementKindsForDetailTableNames();

        // Empty for the first entry, so the text does not start with union.
        String prefix="";
        for(Map.Entry<String,String> entry:table2kinds.entrySet()){

            final String tableFragment=entry.getKey();
            final String kinds=entry.getValue();

            b.append(prefix).append("select elementid,null,'").append(tableFragment).append("'");

            b.append("from xmimportversion where elementkind in(").append(kinds).append(")");

            // Rows in Version table, but not in Detail Table
            b.append("and ");
            b.append("elementid not in(select elementid ");
            // The detail table is XMIMPORT plus the fragment; for example, the fragment ATTRIBUTE
            // would read XMIMPORTATTRIBUTE.
            b.append("from XMIMPORT").append(tableFragment).append(")");

            b.append("union select null,elementid,'").append(tableFragment).append("'");

            // Rows in Detail Table, but not in Version Table
            b.append("from XMIMPORT").append(tableFragment).append(" where ");
            b.append("elementid not in(select elementid ");
            b.append("from xmimportversion where elementkind in(").append(kinds).append("))");

            prefix=" union ";
        }

        return new Sql4Db[]{new Sql4Db(b.toString())}
        ;
    }


    /**
     * Returns a new array on each call, so callers may reorder it without affecting other callers.
     */
    public static IDbSqlLogging[] getSynchronousChecks(){

        return new IDbSqlLogging[]{
                 CHECK_UNIQUE_CHILDNAMES
                ,CHECK_ENUM_PYTYPE
                ,CHECK_UNIQUE_TAGDEF
                ,CHECK_TESTFLOW_TO_ATTRIBUTE
                ,CHECK_ISGENERIC
                ,CHECK_TAGDEF_HAS_STEREO
        };
    }
    /**
     * raw is allocated before Sql4Db.setQuery receives this.
     */
    ESql3Importability(String logText, Sql4Db... sql4Db){
        this.raw=new String[DatabaseKind.values().length];
        Sql4Db.setQuery(this, sql4Db);
        this.logText=logText;
    }

    private String[] raw;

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
