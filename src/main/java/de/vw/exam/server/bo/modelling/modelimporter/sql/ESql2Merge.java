/*
 * Holds the SQL statements that merge an imported model into the stored model, one enum constant
 * per statement, each with a log label and one or more Sql4Db wrappers that get(DatabaseKind)
 * chooses from. Where Oracle and PostgreSQL syntax differ (dual, connect by against with
 * recursive, minus against except, numeric against boolean flags), a constant carries one wrapper
 * per database kind. The statements share staging tables: XMEXPIMPPICKER lists the pickers the
 * merge looks at, XMIMPORTIDMAP keeps one row per imported element with its action letter, old and
 * new branch, version and domain and isused flag, XMIMPORTVERSION and XMIMPORTRELATION hold the
 * imported data, and XMIMPORTDELETE collects what is to be removed. Many statements read the
 * action or isused values written by earlier ones, so callers must run them in a fixed order. That
 * order is noted on the statements it affects.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.bo.modelling.modelimporter.util.RelationsHelper;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

/**
 * Every constant is built once, when the enum class is initialised, so the relation type lists
 * concatenated from RelationsHelper into the SQL are fixed for the life of the class.
 */
public enum ESql2Merge implements IDbSqlLogging {


        // === Insert pickers into XMEXPIMPPICKER for XMI merge ================================================================================================
        TT_INSERT_MAIN_BRANCH_LATEST_VERSIONPICKER("Insert all \"Latest\"-Picker into XMEXPIMPPICKER",

                        q(
                                        "insert into XMEXPIMPPICKER(PICKERID) " +
                                        "select p.id from XMVERSIONPICKER p "+
                                        "join XMVERSIONBRANCH b "+
                                        "on p.targetbranchid=b.id "+
                                        "where ((p.pickerkind='W' and b.thename='Main') " +
                                        "or (p.pickerkind='N')) " +
                                        "and not exists(select 1 from XMEXPIMPPICKER where pickerid=p.id)")),

        // === IMPORTIDMAP =====================================================================================================================================
        TT_FETCH_IDMAPPED("Fetch mapped id",
                        q("select idmapped from XMIMPORTIDMAP where id=?")),

        /**
         * Reads every row of the import map with no filter. Callers read the columns by position,
         * so the select list order id, idmapped, elementkind, domainid, uuid must not change.
         */
        TT_FETCH_IMPORTIDMAP("Fetch XMIMPORTIDMAP",
                        q("select id,idmapped,elementkind,domainid,uuid from XMIMPORTIDMAP")),

        /**
         * Binds old branch id, new branch id and idmapped, in that order. Both olddomainid and
         * domainid take the row's own idmapped, and oldversionid copies its versionid. The scalar
         * subquery must yield one row, so this depends on idmapped being unique in XMIMPORTIDMAP.
         * With two rows for the same idmapped the database rejects the update.
         */
        TT_UPDATE_IMPORTIDMAP("Update XMIMPORTIDMAP",
                        q("update XMIMPORTIDMAP m1 "+
                          "set (action,oldbranchid,oldversionid,olddomainid,branchid,domainid)=("+
                          "select 'U',?,m2.versionid,m2.idmapped,?,m2.idmapped "+
                          "from XMIMPORTIDMAP m2 where m1.idmapped=m2.idmapped"+
                          ") "+
                          "where m1.idmapped=?")),

        // === IMPORTVERSION ===================================================================================================================================
        TT_FETCH_IMPORTED_VERSION("Fetch imported version",
                        q("select m.uuid,v.parentid,v.thename,v.descrser " +
                        "from XMIMPORTVERSION v "+
                        "join XMIMPORTIDMAP m on v.elementid=m.idmapped "+
                        "where v.elementid=?")),

        /**
         * Binds the new element kind first and the element id second.
         */
        TT_UPDATE_IMPORTVERSION_ELEMENTKIND("Update importversion elementkind",
                        q("update XMIMPORTVERSION "+
                          "set elementkind=? "+
                          "where elementid=?")),

        // === ELMTVERSION =====================================================================================================================================
        FETCH_EXISTING_ELEMENTKIND("Fetch existing elementkind",
                        q("select distinct elementkind from XMELMTVERSION where elementid=?")),

        /**
         * Returns the element's domain id together with the names of that domain's versions,
         * highest versionId first, so the first row carries the newest name. Because of the left
         * join, a domain with no XMELMTVERSION row still yields one row with a null name. An
         * element with a null domainId yields none.
         */
        QUERY_IS_IN_DOMAIN("In ModelDomain",
                        q("select domainId,theName from XMELMT "+
                                 "left join XMELMTVERSION on elementId=domainId "+
                                 "where id=? and domainId is not null " +
                                 "order by versionId desc")),

        // ************************** nested select syntax *********************************
        QUERY_IS_MODELDOMAIN_PART_OF_MODELCONFIG("Is ModelDomain part of ModelConfig",
                        new Sql4Db(
                                        "select 0 " +
                                        "from XMVERSIONCONFIGLINE l " +
                                        "join XMVERSIONPICKER p on l.pickerid=p.id " +
                                        "where l.configid in(" +
                                                "select distinct c.id from XMVERSIONCONFIG c " +
                                                "left join XMVERSIONCONFIGREL r on c.id=r.childid " +
                                                "start with c.id=? connect by prior r.baseid=c.id" +
                                        ")and p.domainid=?", DatabaseKind.ORACLE),

                        new Sql4Db(
                                        "select 0 " +
                                        "from XMVERSIONCONFIGLINE l " +
                                        "join XMVERSIONPICKER p on l.pickerid=p.id " +
                                        "where l.configid in(" +
                                                "with recursive CONFIGS(id)as(" +
                                                        "select c.id,r.baseid " +
                                                        "from XMVERSIONCONFIG c " +
                                                        "left join XMVERSIONCONFIGREL r on c.id=r.childid " +
                                                        "where c.id=? " +
                                                        "union all " +
                                                        "select c.id,r.baseid " +
                                                        "from CONFIGS " +
                                                        "join XMVERSIONCONFIG c on CONFIGS.baseid=c.id " +
                                                        "left join XMVERSIONCONFIGREL r on c.id=r.childid" +
                                                ")" +
                                                "select id from CONFIGS" +
                                        ") and p.domainid=?", DatabaseKind.POSTGRESQL)),

        /**
         * Yields one row per imported relation that points at the given id. Callers need only test
         * whether the result is empty.
         */
        QUERY_IS_ELEMENT_REFERENCED("Is element referenced",
                        q("select 1 from XMIMPORTRELATION where toid=?")),

        // === XMVERSIONPICKER =================================================================================================================================
        FETCH_VERSIONPICKER_ID("Fetch VersionPicker ID",
                        q("select p.id,p.targetbranchid from XMVERSIONPICKER p "+
                          "join XMVERSIONRELPICKER2ELEMENT r on p.id=r.pickerid "+
                          "where p.targetbranchid=? and p.pickerkind=? and r.elementid=?")),

        /**
         * Matches every picker of the given kind whose target branch is named 'Main', so it can
         * return one row per domain, not just one.
         */
        FETCH_MAIN_BRANCH_VERSIONPICKER("Fetch Main-Branch VersionPicker ID by picker kind",
                        q("select p.id,p.targetbranchid,p.domainid from XMVERSIONPICKER p "+
                          "join XMVERSIONBRANCH b on p.targetbranchid=b.id "+
                          "where p.pickerkind=? and b.thename='Main'")),

        /**
         * Returns the id it was given when that picker exists and an empty result when it does
         * not, which makes it an existence check.
         */
        FETCH_VERSIONPICKER("Load VersionPicker",
                        q("select id from XMVERSIONPICKER where id=?")),

        /**
         * pickerkind is always 'D'. The eight parameters follow the column list without
         * pickerkind.
         */
        INSERT_VERSIONPICKER("Insert VersionPicker",
                        q("insert into XMVERSIONPICKER(id,thename,pickerkind,lastwritedate,lastwriteby,targetbranchid,domainid,descrser,propSer)values(?,?,'D',?,?,?,?,?,?)")),

        /**
         * Binds six values: picker, element, branch and version to insert, then picker and element
         * again for the guard. The guard looks only at the picker and element, so an existing link
         * to another branch or version is kept unchanged and the statement inserts zero rows.
         * Oracle needs from dual for a select without a table, while PostgreSQL accepts the bare
         * select.
         */
        INSERT_VERSIONPICKER_RELATION("Insert VersionPicker-Relation",
                        new Sql4Db(
                                        "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)"+
                                        "select ?,?,?,? from dual where not exists(select 0 from XMVERSIONRELPICKER2ELEMENT where pickerid=? and elementid=?)", DatabaseKind.ORACLE),

                        new Sql4Db(
                                        "insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)"+
                                        "select ?,?,?,? where not exists(select 0 from XMVERSIONRELPICKER2ELEMENT where pickerid=? and elementid=?)", DatabaseKind.POSTGRESQL)),

        // === RELATION ========================================================================================================================================
        FETCH_EXISTING_RELATION_TARGET("Fetch toelementid from XMRELATION",
                        q("select toelementid from XMRELATION where " +
                          "fromelementid=? and frombranchid=? and fromversionid=? and relationtype=?")),

        /**
         * Binds the same five keys in the same order as FETCH_EXISTING_RELATION_TARGET plus the
         * target, so it removes exactly one relation and leaves other targets of the same type
         * alone.
         */
        DELETE_RELATION("Delete existing relation",
                        q("delete from XMRELATION where " +
                          "fromelementid=? and frombranchid=? and fromversionid=? and relationtype=? and toelementid=?")),

        /**
         * Binds ten values: the five relation keys, then the same five again for the not-exists
         * guard. Inserting a relation that already exists adds no row and raises no error.
         */
        INSERT_RELATION("Insert relations",
                        new Sql4Db(
                                        "insert into XMRELATION(fromelementid,frombranchid,fromversionid,relationtype,toelementid) "+
                                        "select ?,?,?,?,? from dual where not exists (select 0 from XMRELATION where "+
                                        "fromelementid=? and frombranchid=? and fromversionid=? and relationtype=? and toelementid=?)", DatabaseKind.ORACLE),
                        new Sql4Db(
                                        "insert into XMRELATION(fromelementid,frombranchid,fromversionid,relationtype,toelementid) "+
                                        "select ?,?,?,?,? where not exists (select 0 from XMRELATION where "+
                                        "fromelementid=? and frombranchid=? and fromversionid=? and relationtype=? and toelementid=?)", DatabaseKind.POSTGRESQL)),

        // === MODELRELDOMAINTODOMAIN ==========================================================================================================================
        DELETE_DOMAIN_RELATION("Delete domain relation",
                        q("delete from XMMODELRELDOMAIN2DOMAIN where " +
                          "fromelementid=? and frombranchid=? and fromversionid=? and todomainid=?")),

        /**
         * Binds ten values, the five columns twice. The guard includes pickerid, so a link to the
         * same target domain through a different picker is inserted as an extra row.
         * DELETE_DOMAIN_RELATION, by contrast, ignores the picker and removes all of them.
         */
        INSERT_DOMAIN_RELATION("Insert domain relations",
                        new Sql4Db(
                                        "insert into XMMODELRELDOMAIN2DOMAIN(fromelementid,frombranchid,fromversionid,todomainid,pickerid) "+
                                        "select ?,?,?,?,? from dual where not exists (select 0 from XMMODELRELDOMAIN2DOMAIN where "+
                                        "fromelementid=? and frombranchid=? and fromversionid=? and todomainid=? and pickerid=?)", DatabaseKind.ORACLE),

                        new Sql4Db(
                                        "insert into XMMODELRELDOMAIN2DOMAIN(fromelementid,frombranchid,fromversionid,todomainid,pickerid) "+
                                        "select ?,?,?,?,? where not exists (select 0 from XMMODELRELDOMAIN2DOMAIN where "+
                                        "fromelementid=? and frombranchid=? and fromversionid=? and todomainid=? and pickerid=?)", DatabaseKind.POSTGRESQL)
),
        // === CREATE OR UPDATE ELEMENT ========================================================================================================================
        INSERT_IMPORTED_ELEMENT("Insert element",
                        q("insert into XMELMT(id,elementkind,uuid,domainid)" +
                          "select idmapped,?,uuid,domainid from XMIMPORTIDMAP where idmapped=? "+
                          "and not exists(select 0 from XMELMT where id=idmapped)")),

        /**
         * Binds five values: id, kind, uuid and domain id, then the id again for the guard. An
         * element that already exists is left untouched. UPDATE_ELEMENT changes kind and domain on
         * an existing row.
         */
        INSERT_ELEMENT("Insert element",
                        q("insert into XMELMT(id,elementkind,uuid,domainid)" +
                          "select ?,?,?,? from dual where not exists(select 0 from XMELMT where id=?)", DatabaseKind.ORACLE),
                       q( "insert into XMELMT(id,elementkind,uuid,domainid)" +
                          "select ?,?,?,? where not exists(select 0 from XMELMT where id=?)", DatabaseKind.POSTGRESQL)
),

        /**
         * Binds kind, domain id and then element id. It changes nothing when no XMELMT row has
         * that id.
         */
        UPDATE_ELEMENT("Update imported element",
                        q("update XMELMT set elementkind=?,domainid=? " +
                          "where id=?")),

        // === MODELCONFIG =====================================================================================================================================
        QUERY_MODELCONFIG_NAMES("Fetch names of all Model Configurations",
                        q("select thename from XMVERSIONCONFIG")),

        /**
         * Fixes configkind to 'M' in the SQL, so the nine parameters follow the column list with
         * configkind skipped.
         */
        INSERT_MODELCONFIG("Insert Model Configuration",
                        q("insert into XMVERSIONCONFIG("+
                          "id,thename,thegroup,configkind,creationdate,creationby,lastwritedate,lastwriteby,descrser,propSer)"+
                          "values(?,?,?,'M',?,?,?,?,?,?)")),

        /**
         * Links a child configuration to its base. QUERY_IS_MODELDOMAIN_PART_OF_MODELCONFIG
         * follows these rows from childid to baseid to collect a configuration and all its bases.
         */
        INSERT_MODELCONFIG_BASE("Insert Model Configuration Base",
                        q("insert into XMVERSIONCONFIGREL(childid,baseid)values(?,?)")),

        /**
         * Returns the lines of one configuration in the same column order that
         * INSERT_MODELCONFIGLINE binds.
         */
        FETCH_MODELCONFIGLINES("Fetch ModelConfigLines",
                        q("select configid,localid,lockv,pickerid,iswritable from XMVERSIONCONFIGLINE " +
                          "where configid=?")),

        /**
         * The PostgreSQL variant turns the fifth parameter into a boolean: any value above 0 gives
         * true, and 0 or a negative value gives false. For example, binding 1 stores true. The
         * Oracle variant stores the number as given.
         */
        INSERT_MODELCONFIGLINE("Insert Model Configline",
                        q("insert into XMVERSIONCONFIGLINE(configid,localid,lockv,pickerid,iswritable)" +
                          "values(?,?,?,?,?)", DatabaseKind.ORACLE),
                       q( "insert into XMVERSIONCONFIGLINE(configid,localid,lockv,pickerid,iswritable)" +
                          "values(?,?,?,?,case when ? >0 then true else false end)", DatabaseKind.POSTGRESQL)),


        /**
         * Binds configid, configid again for the numbering, lockv, pickerid, the writable flag,
         * then configid and domain id for the guard. The new localid is one more than the highest
         * localid in that configuration, or 0 when it has none, because max returns null and nvl
         * or coalesce replaces it. For example, existing localids 0, 1 and 4 give 5. Nothing is
         * inserted when the configuration already has a line whose picker belongs to that domain,
         * so each configuration keeps at most one line per domain. A null domain id never matches,
         * so it never blocks the insert.
         */
        ADD_MODELCONFIGLINE("Add Model Configline",
                        new Sql4Db(
                                        "insert into XMVERSIONCONFIGLINE(configid,localid,lockv,pickerid,iswritable)" +
                                        "select ?,(select nvl(max(localid)+1,0) as localid from XMVERSIONCONFIGLINE where configid=?),?,?,? from dual where not exists(" +
                                                        "select /*+ ORDERED */ 0 from "+
                                                        "XMVERSIONCONFIGLINE L join XMVERSIONPICKER p on L.pickerid = p.id "+
                                                        "and L.configid=? and p.domainid=?)", DatabaseKind.ORACLE),

                        new Sql4Db(
                                        "insert into XMVERSIONCONFIGLINE(configid,localid,lockv,pickerid,iswritable)" +
                                        "select ?,(select coalesce(max(localid)+1,0) as localid from XMVERSIONCONFIGLINE where configid=?),?,?,case when ? >0 then true else false end" +
                                        " where not exists(" +
                                                        "select 0 from "+
                                                        "XMVERSIONCONFIGLINE L join XMVERSIONPICKER p on L.pickerid = p.id "+
                                                        "and L.configid=? and p.domainid=?)", DatabaseKind.POSTGRESQL)
),
        /**
         * Binds the writable flag, the new picker, configid, a picker id to exclude, configid
         * again and the domain id. It rewrites the one line of that configuration whose picker
         * lies in the domain and differs from the excluded id. When no line matches, the subquery
         * is null and no row changes. lockv steps up by one and returns to 0 when null or at
         * 32767, so a counter starting in 0..32767 stays in that range: 5 becomes 6, and 32767
         * becomes 0. The scalar subquery relies on the one-line-per-domain rule kept by
         * ADD_MODELCONFIGLINE.
         */
        UPDATE_MODELCONFIGLINE("Update ModelConfig Line",
                        new Sql4Db(
                                        "update XMVERSIONCONFIGLINE " +
                                        "set lockv=case when lockv is null then 0 when lockv=32767 then 0 else lockv+1 end,iswritable=?,pickerid=? where configid=? and localid=(" +
                                                        "select /*+ ORDERED */ localid from XMVERSIONCONFIGLINE L " +
                                                        "join XMVERSIONPICKER px on L.pickerid=px.id and px.id<>? and  L.configid=? and px.domainid=?)",DatabaseKind.ORACLE),

                        new Sql4Db(
                                        "update XMVERSIONCONFIGLINE " +
                                        "set lockv=case when lockv is null then 0 when lockv=32767 then 0 else lockv+1 end,iswritable=case when ?>0 then true else false end,pickerid=? where configid=? and localid=(" +
                                                        "select /*+ ORDERED */ localid from XMVERSIONCONFIGLINE L " +
                                                        "join XMVERSIONPICKER px on L.pickerid=px.id and px.id<>? and  L.configid=? and px.domainid=?)",DatabaseKind.POSTGRESQL)
),
        /**
         * Removes every line of one configuration. After this, ADD_MODELCONFIGLINE numbers that
         * configuration from localid 0 again.
         */
        DELETE_MODELCONFIGLINES("Delete Model Configuration contents",
                        q("delete from XMVERSIONCONFIGLINE where configid=?")),

        // === RIGHTS ==========================================================================================================================================
        INSERT_RIGHTS("Add Rights",
                        q("insert into XMAUTHRELUSER2ELEMENT(elementid,authority,userorgroupid)values(?,?,?)")),

        // === MERGE ===========================================================================================================================================
        SET_BRANCH_VERSION_NEW_OLD_DELETED("Use existing Branch/Version",
                        q("update XMIMPORTIDMAP m set(branchid,versionid,oldbranchid,oldversionid,olddeleted)=(" +
                          "select r.branchid,r.versionid,r.branchid,r.versionid,case when r.isdeleted is null then'0'else'1'end from "+
                          "XMVERSIONRELPICKER2ELEMENT r join XMELMT e on r.elementid=e.id where m.idmapped=r.elementid " +
                          "and r.pickerid in(select pickerid from XMEXPIMPPICKER))where m.action='U' and "+
                          "exists(select 0 from XMVERSIONRELPICKER2ELEMENT r join XMELMT e on r.elementid=e.id where m.idmapped=r.elementid " +
                          "and r.pickerid in(select pickerid from XMEXPIMPPICKER))")),

        // get details of elements already present
        UPDATE_BRANCH_VERSION_NEW_OLD("Update existing Branch/Version",
                        q("update XMIMPORTIDMAP m set(branchid,versionid,oldbranchid,oldversionid,olddomainid,olddeleted)=("+
                          "select r.branchid,r.versionid,r.branchid,r.versionid,e.domainid,case when r.isdeleted is null and m.olddeleted='0'then'0'else'1'end from "+
                          "XMVERSIONRELPICKER2ELEMENT r join XMELMT e on r.elementid=e.id where m.idmapped=r.elementid " +
                          "and r.pickerid in(select pickerid from XMEXPIMPPICKER)) "+

                          "where m.action='U'and m.idmapped in(select r.elementid from XMVERSIONRELPICKER2ELEMENT r join XMIMPORTIDMAP m on m.idmapped=r.elementid " +
                          "where(m.branchid<>r.branchid or m.versionid<>r.versionid or m.oldbranchid is NULL or m.oldbranchid<>r.branchid or m.oldversionid is NULL or m.olddomainid is NULL or m.oldversionid<>r.versionid)" +
                          "and m.idmapped in(?,?,?,?,?,?,?,?) and r.pickerid in(select pickerid from XMEXPIMPPICKER))")),

        /**
         * Lists every model domain. i.idmapped is null when the domain is not in the import map,
         * and the j columns are null when no picker in XMEXPIMPPICKER links a non-deleted version
         * of it. A domain linked by several such pickers appears once per picker.
         */
        FETCH_MODEL_DOMAINS("Load ModelDomains",
                        q("select /*+ ORDERED INDEX(v IUQELMTVERSION1PK) */ d.id,j.thename,i.idmapped,j.targetbranchid,j.pickerkind from XMMODELDOMAIN d "+
                        "left join XMIMPORTIDMAP i on d.id=i.idmapped "+

                        "left join("+
                                "select r.elementid,p.targetbranchid,p.pickerkind,v.thename from "+
                                "XMVERSIONRELPICKER2ELEMENT r "+
                                "join XMEXPIMPPICKER eip on r.pickerid=eip.pickerid "+
                                "join XMELMTVERSION v on v.elementid=r.elementid and v.branchid=r.branchid and v.versionid=r.versionid "+
                                "join XMVERSIONPICKER p on p.id=eip.pickerid where r.isdeleted is null"+
                        ")j on d.id=j.elementid")),


        // === MERGE ANALYSIS ==================================================================================================================================
        FETCH_IMPORTED("Load Imported",
                        q("select m.idmapped,m.action,m.oldbranchid,m.branchid,m.oldversionid,m.versionid,i.parentid,e.domainid,i.type,e.id,d.id,m.uuid from XMIMPORTIDMAP m " +
                        "join XMIMPORTVERSION i on m.idmapped=i.elementid " +
                        "left join XMELMT e on m.idmapped=e.id "+
                        "left join XMMODELDOMAIN d on m.idmapped=d.id")),

        /**
         * Reads domain, branch and version for every map row. UPDATE_IMPORTED writes the same
         * three values back by idmapped.
         */
        FETCH_IMPORTED_AGAIN("Load Imported",
                        q("select m.idmapped,m.domainid,m.branchid,m.versionid from XMIMPORTIDMAP m")),

        /**
         * Binds domainid, branchid, versionid and then idmapped, which is the reverse of
         * FETCH_IMPORTED_AGAIN's column order for the key.
         */
        UPDATE_IMPORTED("Update Imported",
                        q("update XMIMPORTIDMAP set domainid=?,branchid=?,versionid=? where idmapped=?")),

        // === MERGE ELEMENTKIND ===============================================================================================================================
        KEEP_ELEMENTKIND_OF_MODEL_DOMAINS("Keep ModelDomains",
                        q("update XMIMPORTVERSION i set elementkind=("+
                        "select/*+ORDERED*/x.elementkind from "+
                        "XMIMPORTIDMAP m join XMELMTVERSION x on m.idmapped=x.elementid and m.oldbranchid=x.branchid and m.oldversionid=x.versionid "+
                        "where m.idmapped=i.elementid)"+
                        "where i.elementid in("+
                                "select/*+ORDERED*/d.id from "+
                                "XMMODELDOMAIN d join XMIMPORTIDMAP m on d.id=m.idmapped join XMELMTVERSION x on m.idmapped=x.elementid and m.oldbranchid=x.branchid and m.oldversionid=x.versionid "+
                                "where m.idmapped=i.elementid)"+
                        "and i.elementkind=2")),

        /**
         * Copies each element's kind from its import version into the map. The exists condition
         * keeps map rows without an import version from having their kind overwritten with null.
         */
        SET_ELEMENTKIND_FROM_VERSION("Update ElementKind",
                        q("update XMIMPORTIDMAP m set elementkind=("+
                                "select elementkind from XMIMPORTVERSION v where v.elementid=m.idmapped)"+
                                "where exists(select 0 from XMIMPORTVERSION v where v.elementid=m.idmapped)")),

        /**
         * Sets the given domain on the root element and every descendant reached through parentid
         * in XMIMPORTVERSION. Rows with action 'E' also take the target branch of the export
         * picker of that domain, excluding kinds N and R. That branch is null when no such picker
         * exists, and the statement fails when more than one does. Parameter order differs between
         * databases: Oracle binds domain, domain, root, while PostgreSQL binds root, domain,
         * domain, because its CTE comes first. PostgreSQL uses union, which drops repeated ids
         * during the walk.
         */
        UPDATE_DOMAINID_RECURSIVELY("Update DomainIds",
                        new Sql4Db(
                                        "update XMIMPORTIDMAP m set domainid=?,"+
                                        "branchid=case when m.action='E'"+
                                                        "then(select/*+ORDERED INDEX(p IUQVERPICK1PK)*/p.targetbranchid from "+
                                                                        "XMEXPIMPPICKER eip join XMVERSIONPICKER p on p.id=eip.pickerid where p.domainid=? and p.pickerkind not in('N','R'))"+
                                                        "else m.branchid end "+
                                        "where m.idmapped in(select v.elementid from XMIMPORTVERSION v start with v.elementid=? connect by prior v.elementid=v.parentid)", DatabaseKind.ORACLE),
                       
                        new Sql4Db(
                        		        "with recursive CHILDREN(id)as("+
                        		                "select elementid from XMIMPORTVERSION where elementid=? " +
                        		                "union " +
                        		                "select child.elementid from CHILDREN parent,XMIMPORTVERSION child " +
                        		                "where child.parentid=parent.id)" +
                                        "update XMIMPORTIDMAP m set domainid=?," +
                                        "branchid=case when m.action='E'" +
                                                        "then(select p.targetbranchid from XMEXPIMPPICKER eip join XMVERSIONPICKER p on p.id=eip.pickerid where p.domainid=? and p.pickerkind not in('N','R'))" +
                                                        "else m.branchid end " +
                                        "where m.idmapped in(select id from CHILDREN)", DatabaseKind.POSTGRESQL)
),

        /**
         * Forces version 1 on rows without a domain. Rows whose versionid is null are not matched,
         * because null<>1 is not true.
         */
        UPDATE_VERSIONID_FOR_NONVERSIONED("Update versionid",
                        q("update XMIMPORTIDMAP set versionid=1 where domainid is null and versionid<>1")),

        /**
         * Marks as 'L' the 'E' and 'U' rows that have no import version. Later steps exclude 'L'
         * from relation clean-up.
         */
        SET_ACTION_DEADLINK("Mark deadlinks to create",
                        q("update XMIMPORTIDMAP m set action='L'"+
                          "where action in('E','U')and not exists(select 0 from XMIMPORTVERSION where elementid=idmapped)")),

        /**
         * Turns 'U' into 'X' for rows of any kind except 8 and 9 that no export picker links and
         * for which no export picker fits the domain. A fitting picker is a non-'N' picker with
         * the same domain id, or an 'N' picker when both domain ids are null. Because
         * m.domainid=p.domainid is never true for nulls, a row without a domain can only be
         * matched by an 'N' picker.
         */
        SET_ACTION_NO_DOMAIN("Mark disallowed element creation",
                        q("update /*+INDEX(m IDXIMPIDMAP1ACTIONUSED)*/XMIMPORTIDMAP m set action='X'where m.action='U'"+

                        /* Model Domains: domainid is null if never used (NONE) */
                        "and m.elementkind not in(8,9)and not exists(select /*+ORDERED*/0 from "+
                        "XMEXPIMPPICKER eip join XMVERSIONRELPICKER2ELEMENT r on r.pickerid=eip.pickerid "+
                        "where m.idmapped=r.elementid)"+

                        "and not exists(select /*+ORDERED*/0 from "+
                        "XMEXPIMPPICKER eip join XMVERSIONPICKER p on eip.pickerid=p.id "+
                                "where(p.pickerkind<>'N'"+
                                "and m.domainid=p.domainid)"+
                                "or(p.pickerkind='N'"+
                                "and m.domainid is null and p.domainid is null))")),

        /**
         * Uses the same row filter as SET_ACTION_NO_DOMAIN but without the picker check, and takes
         * branchid from the one fitting export picker. If no picker fits, branchid becomes null,
         * and two fitting pickers make the subquery fail. Running SET_ACTION_NO_DOMAIN first turns
         * the rows without a fitting picker into 'X', so only rows with a fitting picker remain
         * here.
         */
        SET_ACTION_FIRST_VERSION("Mark first version to create",
                        q("update /*+INDEX(m IDXIMPIDMAP1ACTIONUSED)*/XMIMPORTIDMAP m set action='F',versionid=1,branchid=(select/*+ORDERED*/p.targetbranchid from "+
                        "XMEXPIMPPICKER eip join XMVERSIONPICKER p on eip.pickerid=p.id where"+

                        "(p.pickerkind<>'N'"+
                        "and m.domainid=p.domainid)"+
                        "or(p.pickerkind='N'"+
                        "and m.domainid is null and p.domainid is null))where m.action='U'"+
                        /* Model Domains: domainid is null if never used (NONE) */
                        "and m.elementkind not in(8,9)and not exists(select /*+ORDERED*/0 from "+
                        "XMEXPIMPPICKER eip join XMVERSIONRELPICKER2ELEMENT r on r.pickerid=eip.pickerid "+
                        "where m.idmapped=r.elementid)")),

        /**
         * Returns elements now marked 'F' that any picker of kind 'P' links with a non-null
         * isdeleted. This is the same set that the statement below switches to 'V'.
         */
        FETCH_PUBLISHED_DELETED_ELEMENTS("Fetch published deleted elements",
                        q("select r.elementid from XMVERSIONRELPICKER2ELEMENT r "+
                        "join XMVERSIONPICKER p on r.pickerid=p.id "+
                        "join XMIMPORTIDMAP m on r.elementid=m.idmapped "+
                        "where p.pickerkind='P' and r.isdeleted is not null "+
                        "and m.action='F'")),

        // if a deleted element is published modify release and version
        SET_ACTION_VERSION_INCREMENT_ON_PUBLISHED_DELETED("Switch VersionIDs on former deleted elements",
                        q("update XMIMPORTIDMAP m1 set (action,olddeleted,oldbranchid,oldversionid,versionid)="+
                        "(select 'V',1,r.branchid,r.versionid,r.versionid+1 from "+
                        "XMVERSIONRELPICKER2ELEMENT r join XMVERSIONPICKER p on r.pickerid=p.id "+
                        "join XMIMPORTIDMAP m on r.elementid=m.idmapped "+
                        "where p.pickerkind='P' and r.isdeleted is not null "+
                        "and m.action='F' and m.idmapped=m1.idmapped) "+
                        "where m1.idmapped in (select m.idmapped from "+
                        "XMVERSIONRELPICKER2ELEMENT r join XMVERSIONPICKER p on r.pickerid=p.id "+
                        "join XMIMPORTIDMAP m on r.elementid=m.idmapped "+
                        "where p.pickerkind='P' and r.isdeleted is not null "+
                        "and m.action='F')")),

        /**
         * Takes exactly eight ids. A repeated id still inserts one row per map row, because IN
         * matches each row once. The picker is the 'W' export picker of the element's domain. It
         * is null when there is none, and the statement fails when there are several. Only rows
         * with isUsed above 0 are inserted.
         */
        ADD_ELEMENT_PICKER_IF_USED("Restore deleted Elements",
                        q("insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid) "+
                        "select (select id from XMVERSIONPICKER p join XMEXPIMPPICKER eip on eip.pickerid=p.id where pickerkind='W'"+
                        "and m.domainid=p.domainid),m.idmapped,m.branchid,m.versionid "+
                        "from XMIMPORTIDMAP m where m.idmapped in (?,?,?,?,?,?,?,?) and m.isUsed>0")),

        /**
         * Turns 'U' into 'V' and raises versionid by one in two cases. The first is when more than
         * one picker links exactly this element, branch and version. The second is when the
         * element has a domain, no 'W' picker of that domain links this version, but a 'P' picker
         * of that domain does. For example, version 3 linked by two pickers becomes 'V' with
         * version 4. These checks look at all pickers, not only those in XMEXPIMPPICKER.
         */
        SET_ACTION_VERSION_INCREMENT("Switch VersionIDs",
                        q("update XMIMPORTIDMAP m set action='V',versionid=versionid+1 where action='U'"+
                        "and(1<(select/*+ INDEX(r IDXRELPICK2ELMT1ELMTVERSION)*/count(pickerid)from XMVERSIONRELPICKER2ELEMENT r where m.idmapped=r.elementid and m.branchid=r.branchid and m.versionid=r.versionid)"+
                        "or(m.domainid is not null "+
                        "and not exists(select 0 from XMVERSIONRELPICKER2ELEMENT r join XMVERSIONPICKER p on r.pickerid=p.id where(p.pickerkind='W'"+
                        "and m.domainid=p.domainid and m.idmapped=r.elementid and m.branchid=r.branchid and m.versionid=r.versionid))"+
                        "and exists(select 0 from XMVERSIONRELPICKER2ELEMENT r join XMVERSIONPICKER p on r.pickerid=p.id where(p.pickerkind='P'"+
                        "and m.domainid=p.domainid and m.idmapped=r.elementid and m.branchid=r.branchid and m.versionid=r.versionid))))")),

        /**
         * Acts only on 'V' rows, so it must follow SET_ACTION_VERSION_INCREMENT. It keeps the
         * raised version and moves the row to 'C' with the target branch of the domain's 'W'
         * export picker, but only when that branch differs from the current one.
         */
        SET_ACTION_CHANGE_BRANCH("Switch BranchIDs",
                        q("update /*+INDEX(m IDXIMPIDMAP1ACTIONUSED)*/XMIMPORTIDMAP m set action='C',branchid=(select /*+ORDERED*/ p.targetbranchid from "+
                        "XMEXPIMPPICKER eip join XMVERSIONPICKER p on p.id=eip.pickerid "+
                        "where p.pickerkind='W'and m.domainid=p.domainid)where action='V'and exists(select/*+ORDERED*/0 from "+
                        "XMEXPIMPPICKER eip join XMVERSIONPICKER p on p.id=eip.pickerid "+
                        "where p.pickerkind='W'and m.domainid=p.domainid and m.branchid<>p.targetbranchid)")),

        /**
         * Turns rows with action E, F, U, V or C and a non-null domain into 'X' unless an
         * XMEXPIMPPICKER entry, used here as a configuration id, has a writable line pointing at a
         * 'W' picker of the same domain. Rows without a domain and rows already 'L' or 'X' are
         * untouched. Oracle compares iswritable with 1, and PostgreSQL compares with true,
         * matching how INSERT_MODELCONFIGLINE stores the flag.
         */
        SET_ACTION_DISALLOWED("Mark disallowed element updates",
                        new Sql4Db(
                                        "update XMIMPORTIDMAP set action='X'where action in('E','F','U','V','C')"+
                                        "and domainid is not null "+
                                        "and not exists(select/*+ORDERED*/0 from XMEXPIMPPICKER eip "+
                                        "join XMVERSIONCONFIGLINE L on L.configid=eip.pickerid "+
                                        "join XMVERSIONPICKER p on L.pickerid=p.id "+
                                        "where p.pickerkind='W' and L.iswritable=1 "+
                                        "and XMIMPORTIDMAP.domainid=p.domainid)",DatabaseKind.ORACLE),

                        new Sql4Db(
                                        "update XMIMPORTIDMAP set action='X'where action in('E','F','U','V','C')"+
                                        "and domainid is not null "+
                                        "and not exists(select/*+ORDERED*/0 from XMEXPIMPPICKER eip "+
                                        "join XMVERSIONCONFIGLINE L on L.configid=eip.pickerid "+
                                        "join XMVERSIONPICKER p on L.pickerid=p.id "+
                                        "where p.pickerkind='W' and L.iswritable=true "+
                                        "and XMIMPORTIDMAP.domainid=p.domainid)", DatabaseKind.POSTGRESQL)
),
        /**
         * Seeds the used set: every row whose import version has type 1 gets isused 1. Other rows
         * keep their value, and CHOOSE_DEPENDENT grows the set outward from these.
         */
        MARK_CORE_USED("Choose what to use from core",
                        q("update XMIMPORTIDMAP set isused=1 where exists(select /*+ INDEX(i IUQIMPVERSION1ID) */ 0 from "+
                        "XMIMPORTVERSION i where i.type=1 and i.elementid=idmapped)")),

        /**
         * Stores in ismoveold the current parent of rows whose imported parent differs from the
         * parent of the non-deleted version linked by an export picker. For example, imported
         * parent 20 against stored parent 10 gives ismoveold 10. Rows that have not moved keep
         * their value. MARK_FOR_REFACTOR_RENAME only considers rows whose ismoveold is 0.
         */
        MARK_FOR_MOVE("Choose what to move",
                        q("update XMIMPORTIDMAP set ismoveold=(select v.parentid from "+
                        "XMELMTVERSION v join XMVERSIONRELPICKER2ELEMENT r on r.elementid=v.elementid "+
                        "and r.branchid=v.branchid and r.versionid=v.versionid where idmapped=r.elementid "+
                        "and r.pickerid in(select pickerid from XMEXPIMPPICKER))where exists(select 1 from "+

                        "XMIMPORTVERSION i join XMELMTVERSION v on i.elementid=v.elementid "+
                        "join XMVERSIONRELPICKER2ELEMENT r on r.elementid=v.elementid "+
                        "and r.branchid=v.branchid and r.versionid=v.versionid where i.parentid<>v.parentid "+
                        "and idmapped=r.elementid and r.pickerid in(select pickerid from XMEXPIMPPICKER)"+
                        "and r.isdeleted is null)")),

        /**
         * Both parameters are the current ring number n. A row with isused 0 and action E, F or L,
         * or with olddeleted '1', gets n+1 when it is the target of an imported relation from, or
         * the parent of, a row with isused n and action E, F, U, V or C. For example, core row A
         * (isused 1) relates to B (action 'E', isused 0), so the pass with n=1 gives B isused 2,
         * and the pass with n=2 reaches B's targets and parent. A pass that updates nothing leaves
         * no row at n+1 for the next pass to start from.
         */
        CHOOSE_DEPENDENT("Choose outer area to add",
                        q("update /*+INDEX(m IDXIMPIDMAP1ACTIONUSED)*/XMIMPORTIDMAP set isused=?+1 where isused=0 "+

                        "and(action in('E','F','L')or olddeleted='1')"+

                        "and idmapped in(select idmapped from"+

                        "(select/*+ORDERED INDEX(r IDXIMPREL1FROMRELTO)*/tm.idmapped,fm.isused,fm.action from XMIMPORTIDMAP fm "+

                        /* following relations */
                        "join XMIMPORTRELATION r on r.fromid=fm.idmapped "+
                        "join XMIMPORTIDMAP tm on r.toid=tm.idmapped "+

                        "union select/*+ORDERED*/v.parentid,fm.isused,fm.action from "+
                        "XMIMPORTIDMAP fm join XMIMPORTVERSION v on v.elementid=fm.idmapped" +
                        ")um " +
                        "where um.isused=? and um.action in('E','F','U','V','C'))")),

        /**
         * Collapses the ring numbers left by CHOOSE_DEPENDENT to 1, so every used row has the same
         * value. IGNORE_UNCHANGED tests isused=1, so it must run after this.
         */
        CLARIFY_USED("Flatten isused",
                        q("update XMIMPORTIDMAP set isused=1 where isused>1")),

        /**
         * Sets isused to -1 for used 'U', 'V' and 'C' rows that show no change. That means no
         * feature version beyond the literal '00,', no feature detail, olddeleted '0', every
         * imported relation except type 8 already present on the old branch and version in
         * XMRELATION (an empty set difference), and no 'R' entry already queued in XMIMPORTDELETE.
         * Oracle stores an empty string as null, so only PostgreSQL also needs the explicit ''
         * tests. The set difference is written as minus on Oracle and except on PostgreSQL.
         */
        IGNORE_UNCHANGED("Ignore unchanged elements",
                    new Sql4Db(
                                "update /*+INDEX(m IDXIMPIDMAP1ACTIONUSED)*/XMIMPORTIDMAP m set isused=-1 where isused=1 "+

                                "and action in('U','V','C')"+

                                "and(featureversion is null or featureversion='00,')"+

                                "and(featuredetail is null)"+
                                "and olddeleted='0'"+

                                /* no Massenänderung */
                                "and not exists(select fromid,toid,relationtype from XMIMPORTRELATION "+

                                "where relationtype<>8 and fromid=idmapped "+

                                "minus select idmapped,toelementid,relationtype from XMRELATION where "+
                                "idmapped=fromelementid and oldbranchid=frombranchid and oldversionid=fromversionid)"+

                                /* no Massenlöschung */
                                "and not exists(select fromelementid,toelementid,relationtype from XMIMPORTDELETE where type='R' and fromelementid=idmapped)", DatabaseKind.ORACLE),
                    
                    new Sql4Db(
                              "update XMIMPORTIDMAP m set isused=-1 where isused=1 "+

                              "and action in('U','V','C')"+

                              "and(featureversion is null or featureversion in ('','00,'))"+

                              "and(featuredetail is null or featuredetail='')"+
                              "and olddeleted='0'"+

                              /* no Massenänderung */
                              "and not exists(select fromid,toid,relationtype from XMIMPORTRELATION "+

                              "where relationtype<>8 and fromid=idmapped "+

                              "except select idmapped,toelementid,relationtype from XMRELATION where "+
                              "idmapped=fromelementid and oldbranchid=frombranchid and oldversionid=fromversionid)"+

                              /* no Massenlöschung */
                              "and not exists(select fromelementid,toelementid,relationtype from XMIMPORTDELETE where type='R' and fromelementid=idmapped)", DatabaseKind.POSTGRESQL)
   ),


        /**
         * Sets isrename on used, unmoved rows in two cases. The first is when a different element
         * under the same parent with the same name has a non-deleted version linked by an export
         * picker. The second is when the element's own old version carries a different name than
         * the import.
         */
        MARK_FOR_REFACTOR_RENAME("Decide refactor rename",
                        q("update XMIMPORTIDMAP m set isrename=1 where exists(select 0 from XMIMPORTVERSION i "+

                                "where m.idmapped=i.elementid and(m.isused>0 and m.ismoveold=0)and(exists(select /*+ LEADING(v r p) INDEX(v IDXELMTVERSION1PARENT) INDEX(r IDXRELPICK2ELMT1ELMTVERSION) */ 0 from "+
                                                "XMEXPIMPPICKER p join XMVERSIONRELPICKER2ELEMENT r on r.pickerid=p.pickerid "+
                                                "join XMELMTVERSION v on r.elementid=v.elementid and r.branchid=v.branchid and r.versionid=v.versionid where i.parentid=v.parentid "+
                                                "and i.thename=v.thename and i.elementid<>v.elementid and r.isdeleted is null)"+

                                                "or exists(select /*+ INDEX(v IUQELMTVERSION1PK) */ 0 from XMELMTVERSION v where v.elementid=i.elementid and m.oldbranchid=v.branchid "+
                                                                "and m.oldversionid=v.versionid and i.thename<>v.thename)))")),

        /**
         * Queues one element for deletion with type 'E'. Only fromelementid is set, so
         * KEEP_RELATION, which also matches relationtype and toelementid, never removes such a
         * row.
         */
        INSERT_IMPORT_DELETE("Mark obsolete elements",
                        q("insert into XMIMPORTDELETE(type,fromelementid)values('E',?)")),

        /**
         * Returns imported type 1 elements that an export picker links without a deletion mark. An
         * element linked by several export pickers appears once per picker.
         */
        FETCH_CORE_IMPORTED_PARENTS("Fetch parents and children",
                        q("select iv.elementid from "+
                        "XMEXPIMPPICKER eip join XMVERSIONRELPICKER2ELEMENT pe on eip.pickerid=pe.pickerid and pe.isdeleted is null "+
                        "join XMIMPORTVERSION iv on iv.type=1 and iv.elementid=pe.elementid")),

        /**
         * Returns element, parent and import action for every non-deleted version linked by an
         * export picker. The action is null for elements absent from the import map.
         */
        FETCH_CORE_EXISTING_CHILDREN("Fetch obsolete children",
                        q("select v.elementid,v.parentid,im.action from "+
                        "XMEXPIMPPICKER eip join XMVERSIONRELPICKER2ELEMENT pe on eip.pickerid=pe.pickerid and pe.isdeleted is null "+
                        "join XMELMTVERSION v on pe.elementid=v.elementid and pe.branchid=v.branchid and pe.versionid=v.versionid "+
                        "left join XMIMPORTIDMAP im on v.elementid=im.idmapped")),

        /**
         * Queues as 'E' the elements that have a deleted export picker link, are not in the
         * import, and keep a type 50 relation to an imported type 1 element of kind 20 that the
         * import no longer contains.
         */
        MARK_OBSOLETE_TAGDEFINITIONS("Mark obsolete TagDefinitions",
                        q("insert into XMIMPORTDELETE(type,fromelementid)"+
                        "select /*+ ORDERED USE_NL(ip p2e r s) INDEX(r XMVERSIONRELPICKER2ELEMENT) INDEX(t IUQELMTVERSION1PK) INDEX(r PKRELATION) "+
                        "INDEX(p IUQIMPVERSION1ID) INDEX(s IDXIMPVERSION1KINDTYPEID) */ 'E',p2e.elementid from XMEXPIMPPICKER ip "+
                        "join XMVERSIONRELPICKER2ELEMENT p2e on ip.pickerid=p2e.pickerid and p2e.isdeleted is not null "+
                        "and p2e.elementid not in(select elementid from XMIMPORTVERSION i) "+

                        "join XMRELATION r on p2e.elementid=r.fromelementid and p2e.branchid=r.frombranchid "+
                        "and p2e.versionid=r.fromversionid and r.relationtype=50 "+

                        "join XMIMPORTVERSION s on s.elementid=r.toelementid and s.type=1 "+
                        "and s.elementkind=20 where not exists(select /*+ INDEX(i IDXIMPREL1RELTOFROM) */ 0 from XMIMPORTRELATION i "+
                        "where i.fromid=r.fromelementid and i.relationtype=r.relationtype and i.toid=r.toelementid)")),

        /**
         * Queues as 'R' each relation of an essential type that exists on a used row's old branch
         * and version but is missing from the import. Rows marked 'L' are skipped. The entry
         * records the row's new branch and version, not the old ones it was matched on.
         */
        MARK_OBSOLETE_ESSENTIAL_RELATIONS("Delete obsolete relations",
                        q("insert into XMIMPORTDELETE(type,fromelementid,frombranchid,fromversionid,toelementid,relationtype)"+
                        "select /*+ ORDERED USE_NL(m r) FULL(m) INDEX(r PKRELATION) */ 'R',m.idmapped,m.branchid,m.versionid,toelementid,relationtype from XMIMPORTIDMAP m "+
                        "join XMRELATION r on r.fromelementid=m.idmapped and r.frombranchid=m.oldbranchid and r.fromversionid=m.oldversionid "+
                        "and r.relationtype in("+RelationsHelper.getEssentialRelationsAsString()+")where not exists(select /*+ INDEX(ir IDXIMPREL1RELTOFROM) */ 0 from XMIMPORTRELATION ir "+
                        "where ir.fromid=r.fromelementid and ir.toid=r.toelementid and ir.relationtype=r.relationtype)and m.isused>0 and m.action<>'L'")),

        /**
         * Queues a stored relation of a unique type when the import holds the same type from the
         * same element to a different target. For example, stored A to B and imported A to C give
         * an entry for A to B. Unlike the two neighbouring statements, this one does not skip 'L'
         * rows.
         */
        MARK_CONFLICTING_UNIQUE_RELATIONS("Delete conflicting unique relations",
                        q("insert into XMIMPORTDELETE(type,fromelementid,frombranchid,fromversionid,toelementid,relationtype)"+
                        "select /*+ ORDERED USE_NL(m r) FULL(m) INDEX(r PKRELATION) */ 'R',m.idmapped,m.branchid,m.versionid,toelementid,relationtype from XMIMPORTIDMAP m "+
                        "join XMRELATION r on r.fromelementid=m.idmapped and r.frombranchid=m.oldbranchid and r.fromversionid=m.oldversionid "+
                        "and r.relationtype in("+RelationsHelper.getUniqueRelationsAsString()+")where exists(select /*+ INDEX(ir IDXIMPREL1RELTOFROM) */ 0 from XMIMPORTRELATION ir "+
                        "where ir.fromid=r.fromelementid and ir.toid<>r.toelementid and ir.relationtype=r.relationtype)and m.isused>0")),

        /**
         * Uses the same rule as MARK_OBSOLETE_ESSENTIAL_RELATIONS, applied to the non-essential
         * relation types.
         */
        MARK_NON_ESSENTIAL_RELATIONS("Delete non essential relations",
                        q("insert into XMIMPORTDELETE(type,fromelementid,frombranchid,fromversionid,toelementid,relationtype)"+
                        "select /*+ ORDERED USE_NL(m r) FULL(m) INDEX(r PKRELATION) */ 'R',m.idmapped,m.branchid,m.versionid,toelementid,relationtype from XMIMPORTIDMAP m "+
                        "join XMRELATION r on r.fromelementid=m.idmapped and r.frombranchid=m.oldbranchid and r.fromversionid=m.oldversionid "+
                        "and r.relationtype in("+RelationsHelper.getNotEssentialRelationsAsString()+")where not exists(select /*+ INDEX(ir IDXIMPREL1RELTOFROM) */ 0 from XMIMPORTRELATION ir "+
                        "where ir.fromid=r.fromelementid and ir.toid=r.toelementid and ir.relationtype=r.relationtype)and m.isused>0 and m.action<>'L'")),

        /**
         * Binds fromelementid, relationtype and toelementid in that order. It removes a queued
         * entry whatever its branch or version.
         */
        KEEP_RELATION("Keeping certain relations",
                        q("delete from XMIMPORTDELETE where fromelementid=? and relationtype=? and toelementid=?")),


        /**
         * Copies each used model domain's domain links from its old branch and version to its new
         * ones, keeping the picker and pick dates. A target already linked on the new version,
         * through any picker, is skipped. This also stops duplicates when old and new branch and
         * version are equal.
         */
        COPY_MODEL_DOMAIN_RELATIONS("Copy Model Domain Relations",
                        q("insert into XMMODELRELDOMAIN2DOMAIN(fromelementid,frombranchid,fromversionid,todomainid,pickerid,minpickdate,maxpickdate,maxbranchid)"+
                        "select /*+ LEADING(md m d) INDEX(m IDXIMPIDMAP1IDMAPPED) INDEX(r PKRELDOMAIN2DOMAIN) */ md.id,m.branchid,m.versionid,r.todomainid,r.pickerid,r.minpickdate,r.maxpickdate,r.maxbranchid "+
                        "from XMMODELDOMAIN md "+
                        "join XMIMPORTIDMAP m on md.id=m.idmapped and m.isused>0 "+
                        "join XMMODELRELDOMAIN2DOMAIN r on md.id=r.fromelementid and m.oldbranchid=r.frombranchid and m.oldversionid=r.fromversionid "+
                        "where not exists(select /*+ INDEX(dr PKRELDOMAIN2DOMAIN) */ 0 from XMMODELRELDOMAIN2DOMAIN dr where dr.fromelementid=md.id and dr.frombranchid=m.branchid "+
                        "and dr.fromversionid=m.versionid and dr.todomainid=r.todomainid)")),

        /**
         * For each type 4 relation of a used model domain on its new version, adds a domain link
         * whose picker is the XMELMT row with the fixed uuid. That picker is null when no such row
         * exists. Running it after COPY_MODEL_DOMAIN_RELATIONS means targets already copied are
         * skipped, so their copied pickers are kept.
         */
        ADD_MISSING_MODEL_DOMAIN_RELATIONS("Add missing Model Domain Relations",
                        q("insert into XMMODELRELDOMAIN2DOMAIN(fromelementid,frombranchid,fromversionid,todomainid,pickerid)"+
                        "select /*+ LEADING(md m d) INDEX(r PKRELATION) */ md.id,m.branchid,m.versionid,r.toelementid,(select id from XMELMT where uuid='defa1174-d1c4-3700-0000-000000000000')"+
                        "from XMMODELDOMAIN md "+
                        "join XMIMPORTIDMAP m on md.id=m.idmapped and m.isused>0 "+
                        "join XMRELATION r on md.id=r.fromelementid and m.branchid=r.frombranchid and m.versionid=r.fromversionid and r.relationtype=4 "+
                        "where not exists(select /*+ INDEX(dr PKRELDOMAIN2DOMAIN) */ 0 from XMMODELRELDOMAIN2DOMAIN dr where dr.fromelementid=md.id "+
                        "and dr.frombranchid=m.branchid and dr.fromversionid=m.versionid and dr.todomainid=r.toelementid)"))


        // === SQL MASSAGE END =================================================================================================================================
;

    // === CTOR / VARS ... =========================================================================================================================
    private static Sql4Db q(String sql, DatabaseKind ... dbKinds) {
        // Wraps one SQL text with the given database kinds. Constants that pass no kind give
        // Sql4Db an empty array.
        return new Sql4Db(sql, dbKinds);
    }

    /**
     * Receives the log label and the wrappers in the order they are written in each constant.
     */
    ESql2Merge(String logText, Sql4Db ... nativeQueryWrappers) {
        // Instance field initialisers run before the constructor body, so raw is already allocated
        // here. logText is assigned only after this call, so logText() still returns null while
        // setQuery runs.
        Sql4Db.setQuery(this, nativeQueryWrappers);
        this.logText = logText;
    }

    /**
     * Holds one slot per DatabaseKind constant. The array itself is handed out by getRaw.
     */
    private String[] raw = new String[DatabaseKind.values().length];
    /**
     * Holds the short label returned by logText().
     */
    private final String logText;

    // === GETTER / SETTER ... =====================================================
    @Override
    public String get(DatabaseKind dbKind) {
        // Looks up the SQL for the given kind through Sql4Db, keyed by this constant.
        return Sql4Db.get(this, dbKind);
    }

    /**
     * Returns the label given in the constant's declaration, for example "Switch BranchIDs" for
     * SET_ACTION_CHANGE_BRANCH.
     */
    @Override
    public String logText() {
        return logText;
    }

    /**
     * Returns the field itself rather than a copy. Each constant exists once, so anything written
     * into the array is seen by every later caller.
     */
    public String[] getRaw() {
        return raw;
    }
}
