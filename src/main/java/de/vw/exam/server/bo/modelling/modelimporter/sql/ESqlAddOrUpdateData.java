/*
 * Holds the SQL that copies staged import rows (the XMIMPORT* tables) into the model tables:
 * shared blobs, elements, element versions, per-kind detail tables, relations and version-picker
 * entries. Which rows are inserted or updated is decided by XMIMPORTIDMAP, through its isused flag
 * and its one-letter action code. Each constant builds its statement text once, when the class is
 * loaded, through q, insertDetail or updateDetail, and passes the resulting Sql4Db array to
 * Sql4Db.setQuery in the constructor; get(kind) later reads the text for one database through
 * Sql4Db.get. Some constants carry separate Oracle and PostgreSQL texts, differing in boolean
 * literals or in nvl versus coalesce. getStatements hands out every constant except the first, in
 * declaration order.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import static de.vw.exam.server.data.core.base.DatabaseKind.ORACLE;
import static de.vw.exam.server.data.core.base.DatabaseKind.POSTGRESQL;

import de.vw.exam.server.bo.modelling.modelimporter.util.RelationsHelper;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Statements to be executed for adding/updating data from the import tables.
 */
public enum ESqlAddOrUpdateData implements IDbSqlLogging {

// ----------------------------------------------------------------------------
// Shared blobs
// ----------------------------------------------------------------------------
ADD_SHAREDBLOB("Add SharedBlobs", q(
		"insert into XMSHAREDBLOB(id,lockv,nodownload,contentsize,content,contentrawsha1,contentsha1)"
		+ "select idmapped,0,0,contentsize,content,contentrawsha1,contentsha1 from XMIMPORTSHAREDBLOB i "
		+ "where found=0", ORACLE),
		q(
		"insert into XMSHAREDBLOB(id,lockv,nodownload,contentsize,content,contentrawsha1,contentsha1)"
				+ "select idmapped,0,false,contentsize,content,contentrawsha1,contentsha1 from XMIMPORTSHAREDBLOB i "
				+ "where found=0", POSTGRESQL)),

// ----------------------------------------------------------------------------
// Base data
// ----------------------------------------------------------------------------
ADD_ELEMENT("Add Elements", q( //
		"insert into XMELMT(id,lockv,elementkind,uuid,domainid)"
				+ "select idmapped,0,elementkind,uuid,domainid from XMIMPORTIDMAP m where m.isused>0 "
				+ "and m.action in('E','L')" //
				+ "and not exists(select 1 from XMELMT where id=m.idmapped)" //
				+ "order by m.idmapped" //
		)), //

/**
 * The left join finds the version the element is derived from (oldbranchid/oldversionid) only to
 * derive the new lockv: no old row gives 0, an old value of 32767 wraps to 0, and anything else
 * adds one, so old lockv 5 gives 6. The final not exists skips versions whose new key is already
 * present, so running the statement twice inserts nothing the second time.
 */
ADD_ELEMENTVERSION("Add Versions", q(
		"insert into XMELMTVERSION(" //
				+ "elementid,branchid,versionid,lockv,elementkind,parentid,"
				+ "thename,lastwritedate,lastwriteby,isgeneric,isdeprecated,confidentiality,"
				+ "stereovalser,descrser,stereovalsha1,descrsha1,iconstereotypeid"
				+ ")" //
				+ "select" //
				+ "/*+ INDEX(o IUQELMTVERSION1PK)*/" //
				+ "m.idmapped,m.branchid,m.versionid,"
				+ "case when o.lockv is null then 0 when o.lockv=32767 then 0 else o.lockv+1 end,"
				+ "i.elementkind,i.parentid,"
				+ "i.thename,i.lastwritedate,i.lastwriteby,i.isgeneric,"
				+ "i.isdeprecated,i.confidentiality,i.stereovalser,i.descrser,"
				+ "i.stereovalsha1,i.descrsha1,i.iconstereotypeid" //
				+ " from XMIMPORTVERSION i"
				+ " join XMIMPORTIDMAP m on m.idmapped=i.elementid"
				+ " left join XMELMTVERSION o"
				+ " on o.elementid=m.idmapped and o.branchid=m.oldbranchid and o.versionid=m.oldversionid"
				+ " where m.isused>0 and m.action in('E','F','V','C')" //
				+ "and not exists(select 0 from XMELMTVERSION v"
				+ " where v.elementid=m.idmapped and v.branchid=m.branchid and v.versionid=m.versionid)" //
		)), //

/**
 * Only actions 'V' and 'C' copy relations, because only those rows carry an old version whose
 * outgoing relations are re-keyed onto the new branchid/versionid. The second not exists keeps a
 * relation that is already present on the new version from being inserted again.
 */
ADD_RELATIONS_FOR_ADD("Copy Relations", q( //
		// Copies the outgoing relations of the old version, except those
		// listed for deletion in XMIMPORTDELETE.
		"insert into XMRELATION(fromelementid,frombranchid,fromversionid,relationtype,toelementid)" +
				"select/*+ORDERED*/m.idmapped,m.branchid,m.versionid,r.relationtype,r.toelementid" +
				" from XMIMPORTIDMAP m" +
				" join XMRELATION r on m.idmapped=r.fromelementid and m.oldbranchid=r.frombranchid and m.oldversionid=r.fromversionid" +
				" where m.isused>0 and m.action in('V','C')" +
				"and not exists(select 1 from XMIMPORTDELETE d" +
				" where d.type='R'and d.fromelementid=r.fromelementid and d.frombranchid=r.frombranchid and d.fromversionid=r.fromversionid" +
				" and d.toelementid=r.toelementid and d.relationtype=r.relationtype)" +
				" and not exists(select 1 from XMRELATION r2" +
				" where r2.fromelementid=m.idmapped and r2.frombranchid=m.branchid and r2.fromversionid=m.versionid" +
				" and r2.relationtype=r.relationtype and r2.toelementid=r.toelementid)" //
		)), //

// ----------------------------------------------------------------------------
// Details
// ----------------------------------------------------------------------------
ADD_ADMINCASE("Add AdminCases", insertDetail("ADMINCASE", "ADMINCASE", //
		"implas", //
		"docinreport", //
		"duration", //
		"implser", "variantsser", "steptext", "implsha1", //
		"variantssha1")), //

/**
 * Each detail constant names the table suffix and then the index suffix for the optimizer hint;
 * here rows go from XMIMPORTATTACHMENT into XMELMTATTACHMENT, with the hint naming IUQATTACH1PK.
 */
ADD_ATTACHMENT("Add Attachments", insertDetail("ATTACHMENT", "ATTACH", //
		"contentmayrefer", //
		"attachtype", //
		"contentid", "filetype", "scriptgroup", "applicableto")), //

/**
 * The remaining names are detail columns, copied in the given order both into the insert column
 * list and into the select list, so they must exist under the same name in the import table and in
 * the target table.
 */
ADD_ATTRIBUTE("Add Attributes", insertDetail("ATTRIBUTE", "ATTR", //
		"ordinal", "pytype", "val")), //

ADD_COMPOSITION("Add Compositions", insertDetail("COMPOSITION", "COMPOSITION", //
		"compser", "compsha1")), //

ADD_ENUM("Add Enums", insertDetail("ENUM", "ENUMCLASS", //
		"pytype")), //

ADD_EVENTMAPPING("Add EventMappings", insertDetail("EVENTMAPPING", "EVNTMAPPING", //
		"mappingser", "mappingsha1")), //

ADD_EVENTSTATUSVAR("Add EventStatusVars", insertDetail("EVENTSTATUSVAR", "EVNTATTR", //
		"ordinal", "pytype")), //

ADD_INTERFACE("Add Interfaces", insertDetail("INTERFACE", "INTERFACE", //
		"thegroup")), //

/**
 * The legacy and test-case insert statements copy externbaseline, but the matching update
 * statements for LEGACYTC leave it out, so an update keeps the stored value.
 */
ADD_LEGACYAC("Add LegacyACs", insertDetail("LEGACYAC", "LEGACYAC", //
		"implas", //
		"docinreport", //
		"duration", //
		"implser", "steptext", "implsha1")), //

ADD_LEGACYTC("Add LegacyTCs", insertDetail("LEGACYTC", "LEGACYTC", //
		"implas", //
		"docinreport", //
		"duration", //
		"implprio", "riskeval", "tcid", "tcstate", //
		"tcshadowstate", "tcsyncid", "externbaseline", "tcversion", //
		"functionalreq", "tcstatecomment", //
		"implser", "steptext", "implsha1")), //

ADD_LITERAL("Add EnumLiterals", insertDetail("LITERAL", "ENUMLITERAL", //
		"ordinal", "val")), //

/**
 * aruuid and pvuuid are set only when the row is inserted; UPDATE_MAPPING_CLASS does not list
 * them, so they keep their stored values afterwards.
 */
ADD_MAPPINGCLASS("Add MappingClasses", insertDetail("MAPPINGCLASS", "MAPPINGCLS", //
		"aruuid", "pvuuid", "isbus", "islean", "isrouted", "bustype", //
		"busdetail", "busid")), //

ADD_MAPPINGVARIABLE("Add MappingVariables", insertDetail("MAPPINGVARIABLE", "MAPPINGVAR", //
		"aruuid", "pvuuid", "ordinal", "pytype", "attrtype", //
		"busdetail", "busid")), //

ADD_OPDECL("Add OpDecls", insertDetail("OPDECL", "OPDECL", //
		"ordinal", "docinreport", "argsser", "steptext", "argssha1")), //

ADD_OPERATION("Add Operations", insertDetail("OPERATION", "OP", //
		"ordinal", "implas", "docinreport", //
		"argsser", "implser", "steptext", "argssha1", "implsha1")), //

/**
 * externbaseline is written here on insert only; UPDATE_PACKAGE lists syncid and synccontextser
 * alone.
 */
ADD_PACKAGE("Add Packages", insertDetail("PACKAGE", "PKG", //
		"syncid", "externbaseline", "synccontextser")), //

ADD_PARAMETER("Add Parameters", insertDetail("PARAMETER", "PARAM", //
		"ordinal", "pytype", "val")), //

ADD_PARAMETER_SET("Add ParameterSets", insertDetail("PARAMETERSET", "PARAMSET", //
		"paramvalser", "paramvalsha1")), //

ADD_PARAMETER_TABLE("Add ParameterTables", insertDetail("PARAMETERTABLE",
		"PARAMTABLE", "variantsser", "variantssha1")), //

/**
 * With no extra columns the statement copies just the key columns and the derived lockv2.
 */
ADD_PLACEHOLDER("Add Placeholders", insertDetail("PLACEHOLDER", "PLHOL")), //

ADD_RELATION_DIAGRAM("Add RelationDiagrams", insertDetail("RELATIONDIAGRAM",
		"RELDGM", "diagramser", "diagramsha1")), //

ADD_STEREO("Add Stereotypes", insertDetail("STEREO", "STEREO", //
		"issystemobject", "applicableto", "iconfontcolors")), //

ADD_SYNCCONFIG("Add SyncConfigs", insertDetail("SYNCCONFIG", "SYNCCONFIG", //
		"generatortype", "mappingser")), //

ADD_SYSCONFIG("Add SysConfigs", insertDetail("SYSCONFIG", "SYSCONFIG", //
		"assignmentsser", "assignmentssha1")), //

ADD_TAGDEF("Add TagDefs", insertDetail("TAGDEF", "TAGDEF", //
		"tagkind", "val")), //

ADD_TEST_ACTIVITY("Add TestActivities", insertDetail("TESTACTIVITY", "TESTACTIVITY", //
		"docinreport", "implser", "steptext", "implsha1")), //

ADD_TEST_CAMPAIGN("Add TestCampaigns", insertDetail("TESTCAMPAIGN", "TESTCAMPAIGN", //
		"implser", "implsha1")), //

ADD_TEST_CASE("Add TestCases", insertDetail("TESTCASE", "TESTCASE", //
		"implas", //
		"docinreport", //
		"duration", //
		"implprio", "riskeval", "tcid", "tcstate", //
		"tcshadowstate", "tcsyncid", "externbaseline", "tcversion", //
		"functionalreq", "tcstatecomment",//
		"implser", "variantsser", "steptext", "implsha1", //
		"variantssha1")), //

ADD_TEST_COMPOSITION("Add TestCompositions", insertDetail("TESTCOMPOSITION",
		"TESTCOMPOSITION", "compser", "compsha1")), //

ADD_TEST_GROUP("Add TestGroups", insertDetail("TESTGROUP", "TESTGROUP",
		"defaultruns", //
		"implser", "implsha1")), //

ADD_TEST_SEQUENCE("Add TestSequences", insertDetail("TESTSEQUENCE", "TESTSEQUENCE", //
		"docinreport", "implser", "steptext", "implsha1")), //

ADD_TEST_SPEC_TOOL("Add TestSpecTools", insertDetail("TESTSPECTOOL", "TESTSPECTOOL", "implser")), //

ADD_TEST_SUITE("Add TestSuites", insertDetail("TESTSUITE", "TESTSUITE", "metaser", "metasha1")), //

ADD_VARIABLE_MAPPING("Add VariableMappings", insertDetail("VARIABLEMAPPING",
		"VARMAPPING", //
		"category", //
		"mappingser", "mappingsha1")), //

// ----------------------------------------------------------------------------
// Relations
// ----------------------------------------------------------------------------
ADD_RELATIONS("Add  Relations", q( //
		"insert into XMRELATION(fromelementid,frombranchid,fromversionid,relationtype,toelementid)" +
				"select distinct fromid,branchid,versionid,relationtype,toid from XMIMPORTRELATION r" +
				" join XMIMPORTIDMAP m on m.idmapped=r.fromid where r.relationtype in(" //
				+ RelationsHelper.getEssentialRelationsAsString()
				+ ","
				+ RelationsHelper.getNotEssentialRelationsAsString() + ")" //
				+ "and m.isused>0" //
				+ " and not exists(select 1 from XMRELATION old" //
				+ " where old.fromelementid=r.fromid and old.frombranchid=m.branchid and old.fromversionid=m.versionid" //
				+ " and old.toelementid=r.toid and old.relationtype=r.relationtype)" //
		)), //

// ----------------------------------------------------------------------------
// Updates base data
// ----------------------------------------------------------------------------
UPDATE_ELEMENT("Update Elements", q( //
		"update XMELMT e set(domainid)=" //
				+ "(select domainid from XMIMPORTIDMAP where action='F' and idmapped=e.id)" //
				+ " where domainid is null" //
		)), //

/**
 * Rewrites versions whose id-map action is 'U': it clears isconflicted, increments lockv with the
 * same wrap at 32767, and keeps the stored name unless isrename is '0'. The two texts differ only
 * in writing isconflicted as 0 for Oracle and as false for PostgreSQL. The inner select matches
 * the import version by elementid only.
 */
UPDATE_VERSION("Update Versions", q(
		"update " +
				"/*+INDEX(u IUQELMTVERSION1PK)*/" +
				"XMELMTVERSION u set(isconflicted,lockv,elementkind,thename,lastwritedate,lastwriteby," +
				"isgeneric,isdeprecated,confidentiality,stereovalser,descrser,stereovalsha1,descrsha1,iconstereotypeid)=" +
				"(select 0,case when u.lockv=32767 then 0 else u.lockv+1 end,i.elementkind,case when " +
				"isrename='0' then i.thename else u.thename end," +
				"lastwritedate," +
				"lastwriteby,isgeneric,isdeprecated,confidentiality,stereovalser," +
				"descrser,stereovalsha1,descrsha1,iconstereotypeid" +
				" from XMIMPORTVERSION i" +
				" join XMIMPORTIDMAP m on m.idmapped=i.elementid" +
				" where i.elementid=u.elementid)" +
				"where(u.elementid,u.branchid,u.versionid)in" +
				"(select m.idmapped,m.branchid,m.versionid from XMIMPORTIDMAP m" +
				" where m.isused>0" +
				" and m.action='U')", ORACLE), //
		q(
				"update " +
						"/*+INDEX(u IUQELMTVERSION1PK)*/" +
						"XMELMTVERSION u set(isconflicted,lockv,elementkind,thename,lastwritedate,lastwriteby," +
						"isgeneric,isdeprecated,confidentiality,stereovalser,descrser,stereovalsha1,descrsha1,iconstereotypeid)=" +
						"(select false,case when u.lockv=32767 then 0 else u.lockv+1 end,i.elementkind,case when " +
						"isrename='0' then i.thename else u.thename end," +
						"lastwritedate," +
						"lastwriteby,isgeneric,isdeprecated,confidentiality,stereovalser," +
						"descrser,stereovalsha1,descrsha1,iconstereotypeid" +
						" from XMIMPORTVERSION i" +
						" join XMIMPORTIDMAP m on m.idmapped=i.elementid" +
						" where i.elementid=u.elementid)" +
						"where(u.elementid,u.branchid,u.versionid)in" +
						"(select m.idmapped,m.branchid,m.versionid from XMIMPORTIDMAP m" +
						" where m.isused>0" +
						" and m.action='U')", POSTGRESQL)),

// ----------------------------------------------------------------------------
// Update detail tables
// ----------------------------------------------------------------------------
UPDATE_ADMINCASE("Update AdministrativeCases", updateDetail("ADMINCASE", "ADMINCASE", //
		"implas", //
		"docinreport", //
		"duration", //
		"implser", "variantsser", "steptext", "implsha1", //
		"variantssha1")), //

UPDATE_ATTACHMENT("Update Attachments", updateDetail("ATTACHMENT", "ATTACH", //
		"contentmayrefer", //
		"attachtype", //
		"contentid", "filetype", "scriptgroup", "applicableto")), //

UPDATE_ATTRIBUTE("Update Attributes", updateDetail("ATTRIBUTE", "ATTR", //
		"ordinal", "pytype", "val")), //

UPDATE_COMPOSITION("Update Compositions", updateDetail("COMPOSITION", "COMPOSITION", //
		"compser", "compsha1")), //

UPDATE_ENUM("Update Enums", updateDetail("ENUM", "ENUMCLASS", //
		"pytype")), //

UPDATE_EVENT_MAPPING("Update EventMappings", updateDetail("EVENTMAPPING", "EVNTMAPPING", //
		"mappingser", "mappingsha1")), //

UPDATE_EVENT_STATUS_VAR("Update EventStatusVars", updateDetail("EVENTSTATUSVAR", "EVNTATTR", //
		"ordinal", "pytype")), //

UPDATE_INTERFACE("Update Interfaces", updateDetail("INTERFACE", "INTERFACE", //
		"thegroup")), //

UPDATE_LEGACYAC("Update LegacyACs", updateDetail("LEGACYAC", "LEGACYAC", //
		"implas", //
		"docinreport", //
		"duration", //
		"implser", "steptext", "implsha1")), //

/**
 * externbaseline is missing from this list, unlike ADD_LEGACYTC, so updated legacy test cases keep
 * their previous value.
 */
UPDATE_LEGACYTC("Update LegacyTCs", updateDetail("LEGACYTC", "LEGACYTC", //
		"implas", //
		"docinreport", //
		"duration", //
		"implprio", "riskeval", "tcid", "tcstate", //
		"tcshadowstate", "tcsyncid", "tcversion", //
		"functionalreq", "tcstatecomment", //
		"implser", "steptext", "implsha1")), //

UPDATE_LITERAL("Update Literals", updateDetail("LITERAL", "ENUMLITERAL", //
		"ordinal", "val")), //

/**
 * Only the bus-related columns are updated; the aruuid and pvuuid written by ADD_MAPPINGCLASS stay
 * unchanged.
 */
UPDATE_MAPPING_CLASS("Update MappingClasses", updateDetail("MAPPINGCLASS", "MAPPINGCLS", //
		"isbus", "islean", "isrouted", "bustype", //
		"busdetail", "busid")), //

/**
 * As with mapping classes, aruuid and pvuuid are set on insert only.
 */
UPDATE_MAPPING_VARIABLE("Update MappingVariables", updateDetail("MAPPINGVARIABLE", "MAPPINGVAR", //
		"ordinal", "pytype", "attrtype", //
		"busdetail", "busid")), //

UPDATE_OPDECL("Update OpDecls", updateDetail("OPDECL", "OPDECL", //
		"ordinal", "docinreport", "argsser", "steptext", "argssha1")), //

UPDATE_OPERATION("Update Operations", updateDetail("OPERATION", "OP", //
		"ordinal", "implas", "docinreport", //
		"argsser", "implser", "steptext", "argssha1", "implsha1")), //

/**
 * Leaves externbaseline untouched, unlike ADD_PACKAGE.
 */
UPDATE_PACKAGE("Update Packages", updateDetail("PACKAGE", "PKG", //
		"syncid", "synccontextser")), //

UPDATE_PARAMETER("Update Parameters", updateDetail("PARAMETER", "PARAM", //
		"ordinal", "pytype", "val")), //

UPDATE_PARAMETER_SET("Update ParameterSets", updateDetail("PARAMETERSET", "PARAMSET", //
		"paramvalser", "paramvalsha1")), //

UPDATE_PARAMETER_TABLE("Update ParameterTables", updateDetail("PARAMETERTABLE",
		"PARAMTABLE", //
		"variantsser", "variantssha1")), //

/**
 * With no column names the statement only increments lockv2 on matching placeholder rows.
 */
UPDATE_PLACEHOLDER("Update Placeholders", updateDetail("PLACEHOLDER", "PLHOL")), //

UPDATE_RELATION_DIAGRAM("Update RelationDiagrams", updateDetail("RELATIONDIAGRAM", "RELDGM", //
		"diagramser", "diagramsha1")), //

UPDATE_STEREO("Update Stereotypes", updateDetail("STEREO", "STEREO", //
		"issystemobject", "applicableto", "iconfontcolors")), //

UPDATE_SYNCCONFIG("Update SyncConfigs", updateDetail("SYNCCONFIG", "SYNCCONFIG", //
		"generatortype", "mappingser")), //

UPDATE_SYSCONFIG("Update SystemConfigurations", updateDetail("SYSCONFIG",
		"SYSCONFIG", //
		"assignmentsser", //
		"assignmentssha1")), //

UPDATE_TAGDEF("Update TagDefinitions", updateDetail("TAGDEF", "TAGDEF", //
		"tagkind", "val")), //

UPDATE_TEST_ACTIVITY("Update TestActivities", updateDetail("TESTACTIVITY", "TESTACTIVITY", //
		"docinreport", "implser", "steptext", "implsha1")), //

UPDATE_TEST_CAMPAIGN("Update TestCampaigns", updateDetail("TESTCAMPAIGN", "TESTCAMPAIGN", //
		"implser", "implsha1")), //

UPDATE_TEST_CASE("Update TestCases", updateDetail("TESTCASE", "TESTCASE", //
		"implas", //
		"docinreport", //
		"duration", //
		"implprio", "riskeval", "tcid", "tcstate", //
		"tcshadowstate", "tcsyncid", "externbaseline", "tcversion", //
		"functionalreq", "tcstatecomment",//
		"implser", "variantsser", "steptext", "implsha1", //
		"variantssha1")), //

UPDATE_TEST_COMPOSITION("Update TestCompositions", updateDetail("TESTCOMPOSITION", "TESTCOMPOSITION", //
		"compser", "compsha1")), //

UPDATE_TEST_GROUP("Update TestGroups", updateDetail("TESTGROUP", "TESTGROUP", //
		"defaultruns", "implser", "implsha1")), //

UPDATE_TEST_SEQUENCE("Update TestSequences", updateDetail("TESTSEQUENCE", "TESTSEQUENCE", //
		"docinreport", "implser", "steptext", "implsha1")), //

UPDATE_TEST_SPEC_TOOL("Update TestSpecTools", updateDetail("TESTSPECTOOL",
		"TESTSPECTOOL", //
		"implser")), //

UPDATE_TEST_SUITE("Update TestSuites", updateDetail("TESTSUITE", "TESTSUITE", //
		"metaser", "metasha1")), //

UPDATE_VARIABLE_MAPPING("Update VariableMappings", updateDetail("VARIABLEMAPPING",
		"VARMAPPING", //
		"category", //
		"mappingser", "mappingsha1")), //

// ----------------------------------------------------------------------------
// Shift only Version Pickers writable workspace
// ----------------------------------------------------------------------------
SHIFT_VERSION_PICKED_ELEMENTS("Update writable Domains", q(
		"update XMVERSIONRELPICKER2ELEMENT u set" +
				"(branchid,versionid)=(select m.branchid,m.versionid " +
				"from XMIMPORTIDMAP m where m.idmapped=u.elementid)," +
				"lockv=case when u.lockv=32767 then 0 else u.lockv+1 end,"
				+ "isdeleted=null" +
				" where exists(select/*+ORDERED INDEX(m IDXIMPIDMAP1ACTIONUSED)*/0 " +
				"from XMIMPORTIDMAP m" +
				" join XMVERSIONRELPICKER2ELEMENT r on m.idmapped=r.elementid" +
				" join XMEXPIMPPICKER eip on r.pickerid=eip.pickerid" +
				" where m.isused>0 and m.action in('U','V','C')"
				+ "and m.idmapped=u.elementid and r.pickerid=u.pickerid)" //
		)), //

// ----------------------------------------------------------------------------
// Add to Version Pickers, either the remigration workspace or writable workspaces.
// ----------------------------------------------------------------------------
// Uses the writable picker of the element's domain if there is one, otherwise the
// picker of kind 'N' without domain.
ADD_VERSION_PICKED_ELEMENTS("Add to writable Domains", q(
		"insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)" +
				"select nvl(" +
				"(select id from XMVERSIONPICKER p join XMEXPIMPPICKER eip on eip.pickerid=p.id where pickerkind='W'and m.domainid=p.domainid)," +
				"(select id from XMVERSIONPICKER where pickerkind='N'and domainid is null)" +
				"),m.idmapped,m.branchid,m.versionid " +
				"from XMIMPORTIDMAP m where m.isused>0 and m.action in('E','F')", ORACLE),
		q(
				"insert into XMVERSIONRELPICKER2ELEMENT(pickerid,elementid,branchid,versionid)" +
						"select coalesce(" +
						"(select id from XMVERSIONPICKER p join XMEXPIMPPICKER eip on eip.pickerid=p.id where pickerkind='W'and m.domainid=p.domainid)," +
						"(select id from XMVERSIONPICKER where pickerkind='N'and domainid is null)" +
						"),m.idmapped,m.branchid,m.versionid " +
						"from XMIMPORTIDMAP m where m.isused>0 and m.action in('E','F')", POSTGRESQL));

// ----------------------------------------------------------------------------

private static final ESqlAddOrUpdateData[] VALUES = values();

/**
 * Wraps one statement text together with the database kinds it is meant for; single-text constants
 * pass no kinds, while constants with per-database variants pass one q call per kind.
 */
private static Sql4Db q (final String sql4AllDbs, final DatabaseKind... onlyFor) {
	return new Sql4Db(sql4AllDbs, onlyFor);
}

private static Sql4Db[] insertDetail (
		final String detailName,
		final String indexName,
		final String... columnNamesWithoutElementId) {

	// 200 is only the starting capacity; the builder grows for long column lists.
	final StringBuilder sql = new StringBuilder(200);
	sql.append("insert into XMELMT").append(detailName).append("(elementid,branchid,versionid,lockv2");
	// The column list continues after lockv2, so every name, including the first, is preceded by a
	// comma.
	appendRowNames(sql, ",", ",", columnNamesWithoutElementId);
	sql
			.append(")select" + "/*+ INDEX(o IUQ")
			.append(indexName)
			.append("1PK)*/m.idmapped,m.branchid,m.versionid,");
	// The new lockv2 follows from the detail row of the old version: no old row gives 0, 32767
	// wraps to 0, and otherwise the value is incremented, so 41 gives 42.
	sql.append("case when o.lockv2 is null then 0 when o.lockv2=32767 then 0 else o.lockv2+1 end");
	// The same name array as in the column list, now prefixed with i., keeps insert columns and
	// selected values in the same positions.
	appendRowNames(sql, ",i.", ",i.", columnNamesWithoutElementId);
	// The trailing "left " and the following "join" together form the left join against the
	// existing detail table aliased o.
	sql.append(" from XMIMPORT").append(detailName).append(" i join XMIMPORTIDMAP m on m.idmapped=i.elementid left ");
	sql.append("join XMELMT").append(detailName).append(
			" o on o.elementid=m.idmapped and o.branchid=m.oldbranchid and ");
	// The action codes match those of ADD_ELEMENTVERSION, so a detail row is inserted for exactly
	// the kinds of id-map rows that receive a new version.
	sql.append("o.versionid=m.oldversionid where m.isused>0 and m.action in('E','F','V','C')");
	// The not exists guard skips keys already present in the target detail table, which keeps a
	// repeated run from inserting duplicate rows.
	sql.append("and not exists(select 0 from XMELMT").append(detailName);
	sql.append(" v where v.elementid=m.idmapped and v.branchid=m.branchid and v.versionid=m.versionid)");

	// Always one Sql4Db with no database kind, because the generated text does not differ between
	// databases.
	return new Sql4Db[] { new Sql4Db(sql.toString()) };
}

private static Sql4Db[] updateDetail (
		final String detailName,
		final String indexName,
		final String... columnNamesWithoutElementId) {

	final StringBuilder sql = new StringBuilder(200);
	sql
			.append("update /*+INDEX(u IUQ")
			.append(indexName)
			.append("1PK)*/XMELMT").append(detailName).append(" u set(lockv2");
	appendRowNames(sql, ",", ",", columnNamesWithoutElementId);
	// Unlike the insert there is no null case, because the row being updated already exists; 32767
	// still wraps to 0.
	sql.append(")=(select case when u.lockv2=32767 then 0 else u.lockv2+1 end");
	appendRowNames(sql, ",i.", ",i.", columnNamesWithoutElementId);
	// The correlated select matches import rows by elementid only, so it needs at most one import
	// row per element; a second row makes the single-row subquery fail at run time.
	sql.append(" from XMIMPORT").append(detailName).append(" i where i.elementid=u.elementid)");
	sql.append("where(u.elementid,");
	sql.append(
			"u.branchid,u.versionid)in(select/*+ORDERED*/m.idmapped,m.branchid,m.versionid from XMIMPORTIDMAP");
	// Joining the import detail table limits the update to elements that have an import row;
	// without it, rows with no match would have every listed column set to null by the empty
	// subquery.
	sql.append(" m join XMIMPORT").append(detailName);
	sql.append(" e on e.elementid=m.idmapped where m.isused>0 and m.action='U')");

	return new Sql4Db[] { new Sql4Db(sql.toString()) };
}

/**
 * Appends the names with prefixInitial before the first and prefixNext before the rest; both
 * callers pass equal prefixes, so (",i.", ",i.", [a, b]) appends ",i.a,i.b", and an empty array
 * appends nothing.
 */
private static void appendRowNames (
		final StringBuilder sql,
		final String prefixInitial,
		final String prefixNext,
		final String[] rowNames) {

	String prefix = prefixInitial;
	for (final String column : rowNames) {
		sql.append(prefix).append(column);
		prefix = prefixNext;
	}
}

/**
 * Copies the cached values into an ArrayList because the list from Arrays.asList has a fixed size
 * and would throw UnsupportedOperationException on remove; the copy also leaves VALUES itself
 * unchanged.
 */
public static List<IDbSqlLogging> getStatements () {

	final List<IDbSqlLogging> list = new ArrayList<>(Arrays.asList(VALUES));
	// Removal is by index, so it depends on ADD_SHAREDBLOB staying the first declared constant;
	// moving another constant to the front would drop that constant instead.
	list.remove(0); // ADD_SHAREDBLOB is not part of the returned statements
	return list;
}

// ----------------------------------------------------------------------------

private final String[] raw = new String[DatabaseKind.values().length];

/**
 * Returns the array itself, not a copy, with one slot per DatabaseKind; whatever fills it and
 * every later reader share that one array.
 */
public String[] getRaw () {

	return this.raw;
}

// ----------------------------------------------------------------------------

private final String logText;

/**
 * The raw field initializer runs before this body, so the array already exists when
 * Sql4Db.setQuery receives this constant.
 */
ESqlAddOrUpdateData (final String logText, final Sql4Db... sql4Db) {

	Sql4Db.setQuery(this, sql4Db);
	this.logText = logText;
}

/**
 * Looks up this constant's text for the given database through Sql4Db, using the Sql4Db entries
 * registered in the constructor.
 */
@Override
public String get (final DatabaseKind kind) {

	return Sql4Db.get(this, kind);
}

/**
 * Returns the label given as the first constructor argument, such as "Add Versions".
 */
@Override
public String logText () {

	return this.logText;
}
// ----------------------------------------------------------------------------

}
