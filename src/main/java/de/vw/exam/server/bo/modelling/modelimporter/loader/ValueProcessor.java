package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.common.util.Col;

import java.util.List;

public abstract class ValueProcessor {

	public ValueProcessor() {
	}

	/**
	 * Process a CSV line before it is loaded into a temporary table.
	 * 
	 * @param values
	 * @return {@code true} when loading the line to the temporary table may happen
	 */
	public abstract boolean process(String[] values);

	/**
	 * Enum constants are compared by identity, and the first match wins. Returns -1 when the
	 * layout lacks the column.
	 */
	protected int findColumnIndex(List<Col> columns, Col column) {
		int i = 0;
		for (Col col : columns) {
			if (col == column) {
				return i;
			}
			i++;
		}
		return -1;
	}

}
