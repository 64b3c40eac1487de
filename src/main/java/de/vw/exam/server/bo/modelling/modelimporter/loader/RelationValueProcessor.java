/*
 * Drops relation rows whose type cell is null or one of a fixed list of type codes. All other rows
 * are loaded.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;

import java.util.List;

public class RelationValueProcessor extends ValueProcessor {

	private final int relationTypeIndex;

	public RelationValueProcessor() {
		super();
		List<Col> cols = ExportFile.RELATION.getExportFileColumns();
		this.relationTypeIndex = findColumnIndex(cols, Col.RELATION_TYPE);
	}

	@Override
	public boolean process(String[] values) {
		final String type = values[relationTypeIndex];
		// Checked before the switch, because switching on a null String throws
		// NullPointerException.
		if (type == null) {
			return false;
		}
		switch (type) {
		// relation types which are not loaded
		case "4":
		case "82":
		case "83":
		case "113":
		case "114":
		case "115":
			return false;
		// An empty type string falls here and is loaded.
		default:
			return true;
		}
	}

}
