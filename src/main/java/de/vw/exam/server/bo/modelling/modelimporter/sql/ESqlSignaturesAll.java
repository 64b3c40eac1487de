/*
 * Builds two read queries over all columns listed by ESqlSignaturesWrite: one counts the values to
 * be signed and one returns them. A common table expression unions one select per write constant,
 * tagging each row with that constant's ordinal as who, then joins XMIMPORTIDMAP and keeps only
 * rows whose isused is above zero.
 */
package de.vw.exam.server.bo.modelling.modelimporter.sql;

import de.vw.exam.server.common.util.SignatureColumnMeta;
import de.vw.exam.server.data.core.base.DatabaseKind;
import de.vw.exam.server.data.core.base.IDbSqlLogging;
import de.vw.exam.server.data.core.base.Sql4Db;

/**
 * Queries used for counting or reading the fields to be signed
 *
 */
public enum ESqlSignaturesAll implements IDbSqlLogging {
	
	SIGNATURE_COUNT_FIELDS("Count Signatures", true),
	SIGNATURE_READ_FIELDS("Load fields to be signed", false);
	
	private String[] raw = new String[DatabaseKind.values().length];
	private final String logText;

	ESqlSignaturesAll(String logText, boolean countJustFields) {
		this.logText = logText;

		StringBuilder b = new StringBuilder(333);
		String prefix = "with a as(";
		// Reading ESqlSignaturesWrite here runs its completeness check before any query text is
		// built.
		for (ESqlSignaturesWrite one : ESqlSignaturesWrite.getAll()) {
			SignatureColumnMeta colMeta = one.getMeta();
			b.append(prefix)
				.append("select ")
				.append(one.ordinal())
				.append(" who,elementid,")
				.append(colMeta.getDataColName())
				.append(" as content from ")
				.append(colMeta.getImportTableName());
			prefix = " union all ";
		}
		// The who column maps each row back through ESqlSignaturesWrite.getForIndex, and ordering
		// by who groups the rows per column.
		b.append(countJustFields ? ")select count(*)cnt" : ")select who,elementid,content");
		b.append(" from a join XMIMPORTIDMAP m on a.elementid=m.idmapped where isused>0");
		b.append(countJustFields ? "" : " order by who");

		Sql4Db.setQuery(this, new Sql4Db[]{
				new Sql4Db(b.toString(), new DatabaseKind[0])
		});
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
