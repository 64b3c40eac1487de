/*
 * Builds, for each constant, an UPDATE on XMIMPORTIDMAP that records which features of an imported
 * element differ from its stored row at the old branch and version. Each constant passes a log
 * text and the Sql4Db variants from modifiedVersionFeature, for the element version table, or from
 * modifiedDetailFeature, for one detail table. Both methods turn the triples made by f or blob
 * into chained CASE terms through addFeatureTest. Each term appends a feature-id string to
 * featureversion or featuredetail when the stored row d and the imported row i disagree on a
 * column, and appends nothing otherwise. The constructor hands the variants to Sql4Db.setQuery,
 * and get reads the text for a DatabaseKind back through Sql4Db.get.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.bo.modelling.modelimporter.util.ImportUtil;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Statements used to detect changed features of imported elements
 *
 */
public enum ESqlChangedFeatures implements IDbSqlLogging {
	
	// Elements:
	DIFF_VERSION(
			"Diff ElementVersions",
			modifiedVersionFeature(
					f("elementkind", 2, 3),
					f("thename", 4),
					f("isgeneric", 9),
					f("isdeprecated", 10),
					f("confidentiality", 11, 12),
					f("parentid", 13),
					blob("descrser", 17),
					blob("stereovalser", 16),
					f("iconstereotypeid", 18))),

	/**
	 * The first name selects the tables XMIMPORTADMINCASE and XMELMTADMINCASE; a feature with two
	 * ids, such as implas with 9 and 10, appends both separated ids together when that one column
	 * differs.
	 */
	DIFF_ADMINCASE(
			"Diff AdminCases",
			modifiedDetailFeature(
					"ADMINCASE", "ADMINCASE",
					f("implas", 9, 10),
					f("docinreport", 8),
					f("duration", 11),
					blob("implser", 62, 5),
					blob("variantsser", 12),
					blob("steptext", 7, 6)))
	,
	DIFF_ATTACHMENT(
			"Diff Attachments",
			modifiedDetailFeature(
					"ATTACHMENT", "ATTACH",
					f("contentmayrefer", 10),
					f("attachtype", 7, 6),
					f("contentid", 11),
					f("filetype", 4),
					f("scriptgroup", 5),
					f("applicableto", 9, 8)))
	,
	DIFF_ATTRIBUTE(
			"Diff Attributes",
			modifiedDetailFeature(
					"ATTRIBUTE", "ATTR",
					f("ordinal", 4),
					f("pytype", 6, 5),
					blob("val", 8, 7)))
	,
	DIFF_COMPOSITION(
			"Diff Compositions",
			modifiedDetailFeature(
					"COMPOSITION", "COMPOSITION",
					blob("compser", 5)))
	,
	DIFF_ENUM(
			"Diff Enums",
			modifiedDetailFeature(
					"ENUM", "ENUMCLASS",
					f("pytype", 5, 4)))
	,
	DIFF_EVENT_MAPPING(
			"Diff EventMappings",
			modifiedDetailFeature(
					"EVENTMAPPING", "EVNTMAPPING",
					blob("mappingser", 5)))
	,
	DIFF_EVENT_STATUS_VAR(
			"Diff EventStatusVars",
			modifiedDetailFeature(
					"EVENTSTATUSVAR", "EVNTATTR",
					f("ordinal", 4),
					f("pytype", 6, 5)))
	,
	DIFF_INTERFACE(
			"Diff Interfaces",
			modifiedDetailFeature(
					"INTERFACE", "INTERFACE",
					f("thegroup", 4)))
	,
	DIFF_LEGACYAC(
			"Diff LegacyACs",
			modifiedDetailFeature(
					"LEGACYAC", "LEGACYAC",
					f("implas", 9, 10),
					f("docinreport", 8),
					f("duration", 11),
					blob("implser", 62, 5),
					blob("steptext", 7, 6)))
	,
	DIFF_LEGACYTC(
			"Diff LegacyTCs",
			modifiedDetailFeature(
					"LEGACYTC", "LEGACYTC",
					f("implas", 9, 10),
					f("docinreport", 8),
					f("duration", 11),
					f("implprio", 12),
					f("riskeval", 15),
					f("tcid", 16),
					f("tcstate", 17),
					f("tcshadowstate", 20),
					f("tcsyncid", 21),
					f("tcversion", 25, 24),
					blob("functionalreq", 14, 13),
					blob("tcstatecomment", 19, 18),
					blob("implser", 62, 5),
					blob("steptext", 7, 6)))
	,
	DIFF_LITERAL(
			"Diff Literals",
			modifiedDetailFeature(
					"LITERAL", "ENUMLITERAL",
					f("ordinal", 4),
					f("val", 5)))
	,
	DIFF_MAPPING_CLASS(
			"Diff MappingClasses",
			modifiedDetailFeature(
					"MAPPINGCLASS", "MAPPINGCLS",
					f("isbus", 5),
					f("islean", 6),
					f("isrouted", 7),
					f("bustype", 9, 8),
					f("busdetail", 11, 10),
					f("busid", 4)))
	,
	DIFF_MAPPING_VARIABLE(
			"Diff MappingVariables",
			modifiedDetailFeature(
					"MAPPINGVARIABLE", "MAPPINGVAR",
					f("ordinal", 4),
					f("pytype", 6, 5),
					f("attrtype", 9, 8),
					f("busdetail", 11, 10),
					f("busid", 7)))
	,
	DIFF_OPDECL(
			"Diff OpDecls",
			modifiedDetailFeature(
					"OPDECL", "OPDECL",
					f("ordinal", 4),
					f("docinreport", 9),
					blob("argsser", 6),
					blob("steptext", 8, 7)))
	,
	DIFF_OPERATION(
			"Diff Operations",
			modifiedDetailFeature(
					"OPERATION", "OP",
					f("ordinal", 4),
					f("implas", 11, 10),
					f("docinreport", 9),
					blob("argsser", 6),
					blob("implser", 13),
					blob("steptext", 8, 7)))
	,
	DIFF_PACKAGE(
			"Diff Packages",
			modifiedDetailFeature(
					"PACKAGE", "PKG",
					f("syncid", 4),
					blob("synccontextser", 7)))
	,
	DIFF_PARAMETER(
			"Diff Parameters",
			modifiedDetailFeature(
					"PARAMETER", "PARAM",
					f("ordinal", 4),
					f("pytype", 5, 6),
					blob("val", 8, 7)))
	,
	DIFF_PARAMETER_SET(
			"Diff ParameterSets",
			modifiedDetailFeature(
					"PARAMETERSET", "PARAMSET",
					blob("paramvalser", 5)))
	,
	DIFF_PARAMETER_TABLE(
			"Diff ParameterTables",
			modifiedDetailFeature(
					"PARAMETERTABLE", "PARAMTABLE",
					blob("variantsser", 4)))
	,
	/**
	 * No features are passed, so modifiedDetailFeature returns a single variant whose statement
	 * text is empty.
	 */
	DIFF_PLACEHOLDER(
			"Diff Placeholders",
			modifiedDetailFeature(
					"PLACEHOLDER", "PLHOL"))
	,
	DIFF_RELATION_DIAGRAM(
			"Diff RelationDiagrams",
			modifiedDetailFeature(
					"RELATIONDIAGRAM", "RELDGM",
					blob("diagramser", 5)))
	,
	DIFF_STEREO(
			"Diff Stereotypes",
			modifiedDetailFeature(
					"STEREO", "STEREO",
					f("issystemobject", 4),
					f("applicableto", 6, 5),
					blob("iconfontcolors", 7)))
	,
	DIFF_SYNCCONFIG(
			"Diff SyncConfigs",
			modifiedDetailFeature(
					"SYNCCONFIG", "SYNCCONFIG",
					f("generatortype", 4, 5),
					blob("mappingser", 6)))
	,
	DIFF_SYSCONFIG(
			"Diff SystemConfigurations",
			modifiedDetailFeature(
					"SYSCONFIG", "SYSCONFIG",
					blob("assignmentsser", 5)))
	,
	DIFF_TAGDEF(
			"Diff TagDefinitions",
			modifiedDetailFeature(
					"TAGDEF", "TAGDEF",
					f("tagkind", 5, 4),
					blob("val", 7, 6)))
	,
	DIFF_TEST_ACTIVITY(
			"Diff TestActivities",
			modifiedDetailFeature(
					"TESTACTIVITY", "TESTACTIVITY",
					f("docinreport", 8),
					blob("implser", 62, 5),
					blob("steptext", 7, 6)))
	,
	DIFF_TEST_CAMPAIGN(
			"Diff TestCampaigns",
			modifiedDetailFeature(
					"TESTCAMPAIGN", "TESTCAMPAIGN",
					blob("implser", 5)))
	,
	DIFF_TEST_CASE(
			"Diff TestCases",
			modifiedDetailFeature(
					"TESTCASE", "TESTCASE",
					f("implas", 9, 10),
					f("docinreport", 8),
					f("duration", 11),
					f("implprio", 12),
					f("riskeval", 15),
					f("tcid", 16),
					f("tcstate", 17),
					f("tcshadowstate", 20),
					f("tcsyncid", 21),
					f("tcversion", 25, 24),
					blob("functionalreq", 14, 13),
					blob("tcstatecomment", 19, 18),
					blob("implser", 62, 5),
					blob("variantsser", 26),
					blob("steptext", 7, 6)))
	,
	DIFF_TEST_COMPOSITION(
			"Diff TestCompositions",
			modifiedDetailFeature(
					"TESTCOMPOSITION", "TESTCOMPOSITION",
					blob("compser", 62, 5)))
	,
	DIFF_TEST_GROUP(
			"Diff TestGroups",
			modifiedDetailFeature(
					"TESTGROUP", "TESTGROUP",
					f("defaultruns", 4),
					blob("implser", 6)))
	,
	DIFF_TEST_SEQUENCE(
			"Diff TestSequences",
			modifiedDetailFeature(
					"TESTSEQUENCE", "TESTSEQUENCE",
					f("docinreport", 8),
					blob("implser", 62, 5),
					blob("steptext", 7, 6)))
	,
	DIFF_TEST_SPEC_TOOL(
			"Diff TestSpecTools",
			modifiedDetailFeature(
					"TESTSPECTOOL", "TESTSPECTOOL",
					blob("implser", 4)))
	,
	DIFF_TEST_SUITE(
			"Diff TestSuites",
			modifiedDetailFeature(
					"TESTSUITE", "TESTSUITE",
					blob("metaser", 5)))
	,
	DIFF_VARIABLE_MAPPING(
			"Diff VariableMappings",
			modifiedDetailFeature(
					"VARIABLEMAPPING", "VARMAPPING",
					blob("mappingser", 6)));
	
		/** Plain column compared by equality, with its separated feature id */
		private static String[] f(String row, int featureId) {
			// The third slot stays null, so addFeatureTest never wraps this column in
			// DBMS_LOB.COMPARE on any database.
			return new String[]{row, ImportUtil.featureIdSeparated(featureId), null};
		}
		
		/** Plain column compared by equality, with two separated feature ids */
		private static String[] f(String row, int featureId1, int featureId2) {
			// Both ids are concatenated in the given order, so f("implas", 9, 10) yields separated
			// 9 followed by separated 10 as one marker.
			return new String[]{row,
					ImportUtil.featureIdSeparated(featureId1) + ImportUtil.featureIdSeparated(featureId2), null};
		}
		
		/** "Blob" here is only a common phrase and indicates columns which may need special technique on some DBs */
		private static String[] blob(String row, int featureId) {
			// The non-null classifier only affects the Oracle text; the PostgreSQL text still
			// compares this column with =.
			return new String[]{row, ImportUtil.featureIdSeparated(featureId), "blob"};
		}
		
		/** "Blob" here is only a common phrase and indicates columns which may need special technique on some DBs */
		private static String[] blob(String row, int featureId1, int featureId2) {
			return new String[]{row,
					ImportUtil.featureIdSeparated(featureId1) + ImportUtil.featureIdSeparated(featureId2), "blob"};
		}
		
		/** Create element version statement with provided features */
		private static Sql4Db[] modifiedVersionFeature(String[]... features) {
			// With no features the result is one variant with an empty statement and no database
			// kinds.
			if (features.length == 0)
				return new Sql4Db[]{new Sql4Db("", new DatabaseKind[0])};
			
			// Feature id 0 marks a change of the element version itself rather than of a column.
			final String idVFeature = ImportUtil.featureIdSeparated(0);

			// Index 0 becomes the Oracle text and index 1 the PostgreSQL text; every later step
			// appends to both so they stay parallel.
			StringBuilder[] b = {new StringBuilder(500), new StringBuilder(500)};
			// common start of query
			b[0].append("update XMIMPORTIDMAP u set featureversion=(select m.featureversion");
			// PostgreSQL needs coalesce because concatenating NULL there yields NULL, while in
			// Oracle a NULL operand of || acts as an empty string.
			b[1].append("update XMIMPORTIDMAP u set featureversion=(select coalesce(m.featureversion,'')");

			// A null old branch or old version counts as unchanged, so only a set value that
			// differs from the current one adds the id 0 marker.
			for (StringBuilder one : b)
				one.append("||case when((m.oldbranchid is null or m.oldbranchid=m.branchid)and")
					.append("(m.oldversionid is null or m.oldversionid=m.versionid))then '' else '")
					.append(idVFeature).append("' end ");

			// Markers are appended in the order the features are declared, so reordering the
			// arguments changes the resulting string.
			for (String[] one : features)
				addFeatureTest(b, one);

			// common end of query
			for (StringBuilder one : b) {
				// The scalar subquery correlates on u.idmapped and joins the imported row i with
				// the stored row d at the element's old branch and version.
				one.append(" from XMIMPORTIDMAP m join XMIMPORTVERSION i on m.idmapped=i.elementid join XMELMTVERSION d ");
				one.append("on m.idmapped=d.elementid and m.oldbranchid=d.branchid and m.oldversionid=d.versionid where ");
				// Only map rows with both old ids set and with an entry in XMIMPORTVERSION are
				// updated.
				one.append("u.idmapped=m.idmapped)where u.oldbranchid is not null and u.oldversionid is not null and ");
				one.append("u.idmapped in(select elementid from XMIMPORTVERSION)");
			}

			String stmnt1 = b[0].toString(), stmnt2 = b[1].toString();
			if (stmnt1.equals(stmnt2))
				return new Sql4Db[]{new Sql4Db(stmnt1, new DatabaseKind[0])};

			// Oracle receives the DBMS_LOB text and PostgreSQL the coalesce text, each tagged with
			// its own DatabaseKind.
			return new Sql4Db[]{
					new Sql4Db(stmnt1, new DatabaseKind[]{DatabaseKind.ORACLE}),
					new Sql4Db(stmnt2, new DatabaseKind[]{DatabaseKind.POSTGRESQL}),
			};
		}

		/** Create statement with provided features */
		private static Sql4Db[] modifiedDetailFeature(String detailName, String indexName, String[]... features) {
			Objects.requireNonNull(indexName);
			if (features.length == 0)
				return new Sql4Db[]{new Sql4Db("", new DatabaseKind[0])};

			// Same two-builder layout as modifiedVersionFeature, but the result goes to
			// featuredetail and no version marker with id 0 is added.
			StringBuilder[] b = {new StringBuilder(500), new StringBuilder(500)};
			// common start of query
			b[0].append("update XMIMPORTIDMAP u set featuredetail=(select m.featuredetail");
			b[1].append("update XMIMPORTIDMAP u set featuredetail=(select coalesce(m.featuredetail,'')");

			for (String[] one : features)
				addFeatureTest(b, one);

			// common end of query
			for (StringBuilder one : b) {
				// detailName names both tables, e.g. "ATTRIBUTE" gives XMIMPORTATTRIBUTE for
				// imported rows and XMELMTATTRIBUTE for stored rows.
				one.append(" from XMIMPORTIDMAP m join XMIMPORT").append(detailName).append(" i on m.idmapped=i.elementid join");
				one.append(" XMELMT").append(detailName).append(" d on m.idmapped=d.elementid and m.oldbranchid=d.branchid and");
				one.append(" m.oldversionid=d.versionid where u.idmapped=m.idmapped)where u.oldbranchid is not null and ");
				// The update is limited to elements that have a row in the detail's import table
				// and whose old branch and version are both set.
				one.append("u.oldversionid is not null and u.idmapped in(select elementid from XMIMPORT").append(detailName).append(")");
			}

			String stmnt1 = b[0].toString(), stmnt2 = b[1].toString();
			if (stmnt1.equals(stmnt2))
				return new Sql4Db[]{new Sql4Db(stmnt1, new DatabaseKind[0])};

			return new Sql4Db[]{
					new Sql4Db(stmnt1, new DatabaseKind[]{DatabaseKind.ORACLE}),
					new Sql4Db(stmnt2, new DatabaseKind[]{DatabaseKind.POSTGRESQL}),
			};
		}

		/** Add test for feature changed to a statement
		 * @param b array of two statement builders. 0 is used for Oracle, 1 for others
		 */
		private static void addFeatureTest(StringBuilder[] b, String[] triple) {
			// triple is {column, feature ids, classifier} as built by f or blob.
			final String rowPart = triple[0], featurePart = triple[1], classifier = triple[2];
			for (StringBuilder one : b)
				if (rowPart == null)
					one.append("||'").append(featurePart).append("'");
				else {
					// Only b[0], the Oracle text, uses DBMS_LOB.COMPARE for blob columns; b[1]
					// keeps plain equality for every column.
					boolean doBlob = classifier != null && one == b[0];
					// For f("ordinal", 4) this emits case when(d.ordinal is null and i.ordinal is
					// null)or(d.ordinal is not null and i.ordinal is not null and
					// d.ordinal=i.ordinal)then '' else the separated id 4; the explicit null tests
					// matter because = with a NULL operand is never true, so two NULLs count as
					// equal and a one-sided NULL counts as changed.
					one.append("||case when(d.").append(rowPart)
						.append(" is null and i.").append(rowPart)
						.append(" is null)or(d.")
						.append(rowPart)
						.append(" is not null and i.")
						.append(rowPart)
						.append(" is not null and ");

					// DBMS_LOB.COMPARE returns 0 for equal content, so blob("val", 8, 7) on Oracle
					// yields SYS.DBMS_LOB.COMPARE(d.val,i.val)=0.
					if (doBlob)
						one.append("SYS.DBMS_LOB.COMPARE(");
					one.append("d.").append(rowPart);
					one.append(doBlob ? "," : "=");
					one.append("i.")
						.append(rowPart);
					if (doBlob)
						one.append(")=0");
					
					one.append(")then '' else '")
						.append(featurePart)
						.append("' end ");
				}
		}

	/**
	 * Returns a fixed-size list view backed by VALUES, in declaration order.
	 */
	public static List<IDbSqlLogging> getStatements() {
		return Arrays.asList(VALUES);
	}
	
	/**
	 * Enum static fields are set only after all constants are built, so the helpers called in the
	 * constant arguments must not read VALUES or any other static field.
	 */
	private static final ESqlChangedFeatures[] VALUES = values();
	
	/**
	 * Holds one slot per DatabaseKind; getRaw hands out this array itself.
	 */
	private final String[] raw = new String[DatabaseKind.values().length];
	private final String logText;
	
	ESqlChangedFeatures(String logText, Sql4Db... variants) {
		Sql4Db.setQuery(this, true, variants);
		// A null log text falls back to the constant name, such as DIFF_ENUM.
		this.logText = logText == null ? name() : logText;
	}
	
	public String[] getRaw() {
		return raw;
	}
		
	@Override
	public String get(DatabaseKind dbKind) {
		return Sql4Db.get(this, dbKind);
	}

	@Override
	public String logText() {
		return logText;
	}

}
