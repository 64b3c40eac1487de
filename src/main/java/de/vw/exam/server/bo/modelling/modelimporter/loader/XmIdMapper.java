package de.vw.exam.server.bo.modelling.modelimporter.loader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.util.CsvContext;

/**
 * Maps an ID cell from old to new and hands the resulting ID to the registered XmRefMapper
 * instances. It must run before those mappers in the same row.
 */
public class XmIdMapper extends CellProcessorAdaptor {

	/** Mapping between old (key) and new (value) IDs. */
	private final Map<Long, Long> idMap;

	private List<XmRefMapper> refMappersToNotify = null;

	/** @param mapIds {@code A => B, C => D, ...} */
	public XmIdMapper(final Map<Long, Long> mapIds) {
		this.idMap = mapIds;
	}

	/**
	 * Register an Element which might reference the current Element which is mapped
	 * here. {@link XmRefMapper#fromId} will be set as soon as this mapped value was
	 * resolved.
	 */
	public void addRefMappersToNotify(final XmRefMapper refMapper) {
		List<XmRefMapper> localRefMappersToNotify = this.refMappersToNotify;
		if (localRefMappersToNotify == null) {
			localRefMappersToNotify = new ArrayList<>(1);
			this.refMappersToNotify = localRefMappersToNotify;
		}
		localRefMappersToNotify.add(refMapper);
	}

	private String notifyRefMappers(final String newIdString, final Long newIdValue) {
		final List<XmRefMapper> localRefMappersToNotify = this.refMappersToNotify;
		if (localRefMappersToNotify != null) {
			for (XmRefMapper refMapper : localRefMappersToNotify) {
				refMapper.setFromId(newIdValue);
			}
		}
		return newIdString;
	}

	@Override
	public Object execute(Object value, CsvContext context) {

		// Every exit notifies, so a non-ID cell resets fromId to null. A previous row's ID is then
		// never reused.
		if (!(value instanceof String)) {
			return notifyRefMappers("", null);
		}

		// Try to make a numeric cell ...
		String text = (String) value;
		if (text.isEmpty()) {
			return notifyRefMappers("", null);
		}
		// Only ASCII digits count; a sign or a blank keeps the text and gives no ID. More than 19
		// digits can overflow Long.valueOf.
		for (int i = text.length() - 1; i >= 0; i--) {
			char c = text.charAt(i);
			if (c < '0' || '9' < c) {
				return notifyRefMappers(text, null);
			}
		}

		// Found an integer, allegedly an ID.
		Long id = Long.valueOf(text);
		Map<Long, Long> localIdMap = this.idMap;
		if (localIdMap != null) {
			Long mappedId = localIdMap.get(id);
			if (mappedId != null) {
				// With idMap {5→17}, "5" gives "17" and fromId 17, while "x5" stays "x5" with
				// fromId null.
				return notifyRefMappers(mappedId.toString(), mappedId);
			}
		}
		// An unmapped numeric ID is kept as it is and still becomes fromId.
		return notifyRefMappers(text, id);
	}

}
