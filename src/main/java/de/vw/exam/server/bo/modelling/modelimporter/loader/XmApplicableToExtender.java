package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.shared.common.util.StringUtil;
import de.vw.exam.shared.ecore.converter.EnumSetConverter;
import de.vw.exam.shared.ecore.util.CollectionUtil;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.ElementKindUtil;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import org.supercsv.cellprocessor.CellProcessorAdaptor;
import org.supercsv.util.CsvContext;

public class XmApplicableToExtender extends CellProcessorAdaptor {

	/**
	 * Maps a kind present in a cell to the kinds that get added alongside it.
	 */
	private final EnumMap<ElementKind, EnumSet<ElementKind>> whatToAddWhen = new EnumMap<>(ElementKind.class);

	public void addWhen(ElementKind key, ElementKind toBeAdded) {
		EnumSet<ElementKind> set = CollectionUtil.getEnumSet(whatToAddWhen, key, ElementKind.class);
		set.add(toBeAdded);
	}

	@Override
	public Object execute(Object value, CsvContext context) {

		EnumSet<ElementKind> kinds = EnumSetConverter.convertStringToEnumSetValues(StringUtil.nonNull((String) value),
				ElementKind.getEnumeratorClass(), null);
		// Kinds outside the allowed set are dropped before extending. Kinds added below are not
		// filtered again.
		kinds.retainAll(ElementKindUtil.ELEMENTS_WITH_STEREOTYPEASSIGNMENTS);

		// EnumMap iterates in ordinal order and the set grows inside the loop. With A→B and B→C,
		// input A gives A,B,C only if B's ordinal is above A's; otherwise it gives just A,B.
		for (Map.Entry<ElementKind, EnumSet<ElementKind>> entry : whatToAddWhen.entrySet()) {
			if (kinds.contains(entry.getKey())) {
				kinds.addAll(entry.getValue());
			}
		}
		return EnumSetConverter.convertEnumSetValuesToString(kinds);

	}

}
