/*
 * Super CSV cell processor that ignores the input cell and returns the fixed value given at
 * construction. No chained processor is called.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.util.CsvContext;

public class XmConstantMapper extends CellProcessorAdaptor {

	private final String value;

	public XmConstantMapper(String value) {
		this.value = value;
	}

	@Override
	public Object execute(Object original, CsvContext context) {
		return value;
	}

}
