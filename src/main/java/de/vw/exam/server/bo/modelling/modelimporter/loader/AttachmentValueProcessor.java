/*
 * Runs once per attachment CSV row and updates a BLOB state map shared with BlobIdValueProcessor.
 * That processor must have marked the BLOB IDs as KNOWN first, otherwise a row throws
 * ImportNotPossibleException. A KNOWN or REFERENCED BLOB takes its new state from the row's
 * content-may-refer flag and attachment type. A FILESIGNED BLOB stays as it is. For BLOBs whose
 * content may contain references, the new attachment element IDs are collected per BLOB ID. Every
 * row that does not throw returns true, so it is still loaded.
 */
package de.vw.exam.server.bo.modelling.modelimporter.loader;

import de.vw.exam.server.bo.modelling.modelimporter.ImportLogCode;
import de.vw.exam.server.common.util.Col;
import de.vw.exam.server.common.util.ExportFile;
import de.vw.exam.server.data.design.po.types.XmAttachmentKind;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.util.CollectionUtil;

import java.util.List;
import java.util.Map;

public class AttachmentValueProcessor extends ValueProcessor {

	private static final ExamLogger LOGGER = TemporaryTablesLoader.LOGGER;
	/**
	 * Kept as text because it is compared with the raw attachment type cell.
	 */
	private static final String LIB_MODULE = Integer.toString(XmAttachmentKind.LIB_MODULE.getValue());

	private final Map<Long, BlobState> blobIds;
	private final Map<Long, List<Long>> oldBlobId2NewAttachmentIds;
	private final int mayReferIndex;
	private final int contentIdIndex, elementIdIndex, attachtypeIndex;

	/**
	 * Keep track of BLOB IDs which need to be handled as they contain references.
	 * 
	 * @param blobIds
	 * @param oldBlobId2NewAttachmentIds  - new Attachment Element-IDs per BLOB ID
	 */
	public AttachmentValueProcessor(Map<Long, BlobState> blobIds,
			Map<Long, List<Long>> oldBlobId2NewAttachmentIds) {

		super();
		this.blobIds = blobIds;
		this.oldBlobId2NewAttachmentIds = oldBlobId2NewAttachmentIds;

		List<Col> cols = ExportFile.ATTACHMENT.getExportFileColumns();
		this.mayReferIndex = findColumnIndex(cols, Col.CONTENTMAYREFER);
		this.contentIdIndex = findColumnIndex(cols, Col.CONTENTID);
		this.elementIdIndex = findColumnIndex(cols, Col.ELEMENT_ID);
		this.attachtypeIndex = findColumnIndex(cols, Col.ATTACHTYPE);
	}

	@Override
	public boolean process(String[] values) {

		String oldBlobIdStr = values[contentIdIndex];
		if (oldBlobIdStr == null || oldBlobIdStr.isEmpty()) {
			return true; // BLOB ID not specified, ignore
		}
		// Both IDs must be numeric text, otherwise Long.valueOf throws NumberFormatException.
		final Long oldBlobId = Long.valueOf(oldBlobIdStr);
		final Long newElementId = Long.valueOf(values[elementIdIndex]);

		BlobState blobState = this.blobIds.get(oldBlobId);
		// A content ID that is absent from the BLOB map aborts the import rather than skipping the
		// row.
		if (blobState == null) {
			throw new ImportNotPossibleException("Attachment.ContentId refers missing Blob ID",
					null, new String[] { oldBlobIdStr });
		}
		switch (blobState) {
		// The element ID is appended to the BLOB's list and the state is left unchanged.
		case MAYCONTAINREFERENCES:
			// A previous attachment referring this BLOB did flag contentMayRefer already
			CollectionUtil.getList(oldBlobId2NewAttachmentIds, oldBlobId, 0)
					.add(newElementId);
			return true;
		// Once a BLOB is FILESIGNED, no later attachment can change its state or add it to the
		// reference lists.
		case FILESIGNED:
			// Don't process this attachment anymore
			return true;
		// KNOWN falls through, and REFERENCED reaches default, so both are re-evaluated. A later
		// row with flag "1" can therefore upgrade a REFERENCED BLOB.
		case KNOWN:
			LOGGER.debug(ImportLogCode.DBG, "BlobId %s is referenced by an Attachment.", oldBlobId);
			// continue, replace state below
		default:
		}

		// check fileType
		final String mayRefer = values[mayReferIndex];
		final String attachtype = values[attachtypeIndex];
		// Only the exact text "1" counts. An empty cell or "true" takes the else branch.
		if ("1".equals(mayRefer)) {
			this.blobIds.put(oldBlobId, BlobState.MAYCONTAINREFERENCES);
			CollectionUtil.getList(oldBlobId2NewAttachmentIds, oldBlobId, 1).add(newElementId);
		} else {
			this.blobIds.put(oldBlobId, LIB_MODULE.equals(attachtype)
					? BlobState.FILESIGNED
					: BlobState.REFERENCED);
		}
		return true;
	}

}
