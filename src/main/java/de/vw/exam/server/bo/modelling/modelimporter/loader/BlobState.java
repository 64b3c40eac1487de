package de.vw.exam.server.bo.modelling.modelimporter.loader;

/**
 * State of a BLOB ID while importing BLOBs and the Attachments referring them.
 */
public enum BlobState {
	/** BLOB ID was found in the BLOB map. */
	KNOWN,
	/**
	 * An Attachment refers this BLOB and its content does not contain references.
	 */
	REFERENCED,
	/**
	 * The Attachment addressing the BLOB is of type Lib-Module meaning that its
	 * content needs to be signed.
	 */
	FILESIGNED,
	/**
	 * An Attachment addressing this BLOB just passed validations and its content
	 * might contain references.
	 */
	MAYCONTAINREFERENCES;

}
