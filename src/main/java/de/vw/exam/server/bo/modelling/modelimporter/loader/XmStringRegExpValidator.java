/*
 * Super CSV cell processor that first runs an optional previous processor and then checks the cell
 * against a regular expression. A mismatch throws ImportNotPossibleException carrying the reason
 * and the offending value.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;

import java.util.regex.Pattern;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.util.CsvContext;

public class XmStringRegExpValidator extends CellProcessorAdaptor {

	private final CellProcessor prev;
	private final Pattern pattern;
	private final String reason;

	public XmStringRegExpValidator(CellProcessor previous, String regularExpression, String reason) {
		this.pattern = Pattern.compile(regularExpression);
		this.prev = previous;
		this.reason = reason;
	}

	@Override
	public Object execute(Object original, CsvContext context) {

		Object result = original;
		if (this.prev != null) {
			result = this.prev.execute(result, context);
		}

		// The untransformed input is validated, not the previous processor's result.
		String value = (String) original;

		// A null cell passes. matches() needs the whole string to fit, so the pattern "[0-9]+"
		// rejects "12a".
		if (value != null && !(this.pattern.matcher(value).matches())) {
			throw new ImportNotPossibleException(this.reason, null, new String[] { value });
		}

		// The previous processor's output is returned, or the input itself when there is none.
		return result;
	}

}
