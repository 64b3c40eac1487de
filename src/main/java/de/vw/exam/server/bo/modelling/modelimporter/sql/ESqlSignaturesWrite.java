/*
 * Maps each signable column, described by a SignatureColumnMeta, to an UPDATE that writes a
 * signature into that column of its import table. Class initialization checks that every versioned
 * meta has a constant and fails otherwise. getAll and getForIndex expose the constants in ordinal
 * order, which ESqlSignaturesAll uses as its who value.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Statements used for writing signatures
 *
 */
public enum ESqlSignaturesWrite implements IDbSqlLogging {
	
	SIGNATURE_WRITE_00(SignatureColumnMeta.ADMINCASE_IMPL),
	SIGNATURE_WRITE_01(SignatureColumnMeta.ADMINCASE_VARIANTS),
	SIGNATURE_WRITE_02(SignatureColumnMeta.COMPOSITION_COMP),
	SIGNATURE_WRITE_03(SignatureColumnMeta.EVTMAPPING_MAP),
	SIGNATURE_WRITE_04(SignatureColumnMeta.LEGACYAC_IMPL),
	SIGNATURE_WRITE_05(SignatureColumnMeta.LEGACYTC_IMPL),
	SIGNATURE_WRITE_06(SignatureColumnMeta.OPDECL_ARGS),
	SIGNATURE_WRITE_07(SignatureColumnMeta.OP_ARGS),
	SIGNATURE_WRITE_08(SignatureColumnMeta.OP_IMPL),
	SIGNATURE_WRITE_09(SignatureColumnMeta.PARAMETERSET_VAL),
	SIGNATURE_WRITE_10(SignatureColumnMeta.PARAMETERTABLE_VARIANTS),
	SIGNATURE_WRITE_11(SignatureColumnMeta.RD_IMPL),
	/**
	 * Names skip 12, so from here the number in a name is one more than the ordinal that
	 * getForIndex expects.
	 */
	SIGNATURE_WRITE_13(SignatureColumnMeta.SC_IMPL),
	SIGNATURE_WRITE_14(SignatureColumnMeta.TESTACTIVITY_IMPL),
	SIGNATURE_WRITE_15(SignatureColumnMeta.TESTCAMPAIGN_IMPL),
	SIGNATURE_WRITE_16(SignatureColumnMeta.TESTCASE_IMPL),
	SIGNATURE_WRITE_17(SignatureColumnMeta.TESTCASE_VARIANTS),
	SIGNATURE_WRITE_18(SignatureColumnMeta.TESTCOMP_COMP),
	SIGNATURE_WRITE_19(SignatureColumnMeta.TESTGROUP_IMPL),
	SIGNATURE_WRITE_20(SignatureColumnMeta.TESTSEQ_IMPL),
	SIGNATURE_WRITE_21(SignatureColumnMeta.TESTSUITE_META),
	SIGNATURE_WRITE_22(SignatureColumnMeta.VARMAPPING_MAP),
	SIGNATURE_WRITE_23(SignatureColumnMeta.ELEMENT_STEREO),
	SIGNATURE_WRITE_24(SignatureColumnMeta.ELEMENT_DESCR);

	private static final List<ESqlSignaturesWrite> VALUES = Collections.unmodifiableList(Arrays.asList(ESqlSignaturesWrite.values()));
	
	static {
		// cross check completeness of ESqlSignaturesWrite enum values
		EnumSet<SignatureColumnMeta> set = EnumSet.noneOf(SignatureColumnMeta.class);
		// The static block runs after the constants and after VALUES, because static initializers
		// run in textual order.
		for (ESqlSignaturesWrite one : VALUES)
			set.add(one.meta);
		
		for (SignatureColumnMeta meta : SignatureColumnMeta.getAll())
			if (meta.isVersioned())
				if (!set.contains(meta))
					throw new IllegalStateException("Enum Value missing for " + meta.getFullName());
	}
	
	/** All enum constants */
	public static List<ESqlSignaturesWrite> getAll() {
		return VALUES;
	}
	
	/** Returns the enum constant for the given index
	 * @param who ordinal of enum constant
	 */
	public static ESqlSignaturesWrite getForIndex(int who) {
		// who must lie between 0 and the constant count minus one; any other value throws
		// IndexOutOfBoundsException.
		return VALUES.get(who);
	}
	
	private String[] raw = new String[DatabaseKind.values().length];
	private final String logText;
	private final SignatureColumnMeta meta;
	
	private ESqlSignaturesWrite(SignatureColumnMeta meta) {
		this.meta = meta;
		// Parameter 1 is the signature and parameter 2 the element id.
		String stmnt = "update " + meta.getImportTableName() + " set " + meta.getSignColName() + "=? where elementid=?";
		Sql4Db.setQuery(this, new Sql4Db[]{
				new Sql4Db(stmnt, new DatabaseKind[0])
		});
		this.logText = "Write " + meta.getFullName() + " Signature";
	}
	
	/**
	 * Returns the array itself, so changes by a caller are seen by this constant.
	 */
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

	public SignatureColumnMeta getMeta() {
		return meta;
	}

}
