/*
 * Adds each row's element ID to a caller-owned set and returns false, so none of the file's rows
 * are loaded. The column index is resolved from whichever export file the given import file refers
 * to.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.bo.modelling.modelimporter.sql.ImportFile;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;

import java.util.List;
import java.util.Set;

/**
 * Just put element IDs into a set to be ignored later on.
 */
public class IgnoreElementIdsProcessor extends ValueProcessor {

    private final Set<Long> ignoredElementIds;
    private final int elementIdIndex;

    public IgnoreElementIdsProcessor(final ImportFile importFile, final Set<Long> ignoredElementIds) {
        super();
        this.ignoredElementIds = ignoredElementIds;
        final ExportFile exportFile = importFile.getExportFile();
        final List<Col> cols = exportFile.getExportFileColumns();
        this.elementIdIndex = findColumnIndex(cols, Col.ELEMENT_ID);
	}

    @Override
    public boolean process(final String[] values) {
        // A non-numeric ID throws NumberFormatException.
        final Long newElementId = Long.valueOf(values[this.elementIdIndex]);
        // Duplicate IDs collapse in the set.
        this.ignoredElementIds.add(newElementId);
        return false;
    }

}
