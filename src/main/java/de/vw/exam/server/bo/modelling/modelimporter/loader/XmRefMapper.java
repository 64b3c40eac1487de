package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.bo.modelling.modelimporter.util.ImportUtil;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.shared.common.util.TextWithLinksUtil;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.util.CsvContext;

public class XmRefMapper extends CellProcessorAdaptor {

	/**
	 * Mapping between old (key) and new (value) IDs used to replace the IDs in
	 * tagged references.
	 */
	private final Map<Long, Long> idMap;

	private final EnumMap<Col, Map<Long, long[]>> whereToStoreSerializedRelations;

	private final Col col;

	private final String fileName;

	/**
	 * Set by XmIdMapper for the current row; null means no source element is known.
	 */
	private Long fromId;

	/**
	 * @param whereToStoreSerializedRelations just for
	 *        notifying {@link ImportUtil#addReferences} at the given
	 *        attribute. It's like a cache to batch collect the references.
	 */
	public XmRefMapper(String fileName, Map<Long, Long> mapElements,
			EnumMap<Col, Map<Long, long[]>> whereToStoreSerializedRelations, Col col) {
		super();
		this.fileName = fileName;
		this.idMap = mapElements;
		this.whereToStoreSerializedRelations = whereToStoreSerializedRelations;
		this.col = col;
	}

	public void setFromId(Long fromId) {
		this.fromId = fromId;
	}

	@Override
	public Object execute(Object value, CsvContext context) {

		// The IDs in the text are replaced first, so the references registered below already carry
		// the new IDs.
		final String newValue = TextWithLinksUtil.replaceReferences((String) value, idMap);
		EnumMap<Col, Map<Long, long[]>> localWhereToStoreSerializedRelations = this.whereToStoreSerializedRelations;
		Long localFromId = fromId;
		// The text is still rewritten even when nothing is registered.
		if (localWhereToStoreSerializedRelations == null || localFromId == null) {
			// Nowhere to register the references or no source ID
			return newValue;
		}

		// Register all found references for being transformed into Relations later
		// on...
		final Set<Long> references = TextWithLinksUtil.fetchReferences(newValue);
		// References are collected per column and file under the source ID, to be turned into
		// relations later.
		ImportUtil.addReferences(localWhereToStoreSerializedRelations, fileName, col, localFromId, references);
		return newValue;
	}

}
