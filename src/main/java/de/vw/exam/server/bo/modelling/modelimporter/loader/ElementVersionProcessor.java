/*
 * Filters element version rows and rewrites their confidentiality cell in place before loading. It
 * also counts how many rows were rewritten from "4".
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;

import java.util.List;

public class ElementVersionProcessor extends ValueProcessor {

	private final int kindIndex;
	private final int confidentialityIndex;
	private int countMapConfidentialityFromSecret = 0;
	
	public ElementVersionProcessor() {
		super();
		List<Col> cols = ExportFile.VERSION.getExportFileColumns();
		this.kindIndex = findColumnIndex(cols, Col.ELEMENT_KIND);
		this.confidentialityIndex = findColumnIndex(cols, Col.CONFIDENTIALITY);
	}

	@Override
	public boolean process(String[] values) {
		String kind = values[kindIndex];
		// Rows of element kind "62" are skipped entirely.
		if ("62".equals(kind)) {
			return false; // reject whole line
		}
		String confidentiality = values[confidentialityIndex];
		// Both "0" and "4" become "3", but only "4" increments the counter.
		if ("0".equals(confidentiality)) {
			values[confidentialityIndex] = "3";
		}
		if ("4".equals(confidentiality)) {
			values[confidentialityIndex] = "3";
			countMapConfidentialityFromSecret++;
		}
		return true;
	}

	/**
	 * Meaningful only after all rows have been processed. The counter is never reset.
	 */
	public int getCountMapConfidentialityFromSecret() {
		return countMapConfidentialityFromSecret;
	}

}
