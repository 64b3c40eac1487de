/*
 * Marks each ID in the BLOB map CSV as KNOWN in the shared map that AttachmentValueProcessor reads
 * later. Every row is loaded.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.bo.modelling.modelimporter.ImportLogCode;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;

import java.util.List;
import java.util.Map;

public class BlobIdValueProcessor extends ValueProcessor {

	private final Map<Long, BlobState> blobIds;

	private final int idIndex;

	public BlobIdValueProcessor(Map<Long, BlobState> blobIds) {
		this.blobIds = blobIds;
		List<Col> cols = ExportFile.BLOB_MAP.getExportFileColumns();
		this.idIndex = findColumnIndex(cols, Col.ID);
	}

	@Override
	public boolean process(String[] values) {
		Long blobId = Long.valueOf(values[idIndex]);
		// A duplicate ID resets any earlier state back to KNOWN.
		this.blobIds.put(blobId, BlobState.KNOWN);
		TemporaryTablesLoader.LOGGER.debug(ImportLogCode.DBG, "BlobId %s is expected.", blobId);
		return true;
	}

}
