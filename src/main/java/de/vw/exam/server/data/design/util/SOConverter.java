/*
 * Serializes any SO to XML text through one FastXMLProcessor held per converter instance.
 */
package de.vw.exam.server.data.design.util;

import de.vw.exam.shared.ecore.xml.FastXMLProcessor;

import java.io.IOException;

/**
 * Writes serialized objects (SOs) as the XML text stored in the *ser columns. The text is the one
 * {@link FastXMLProcessor} writes and reads back into an equal object.
 */
public class SOConverter {

    private final FastXMLProcessor xmlProcessor = new FastXMLProcessor();

    /**
     * @param so an SO, e.g. a ChangeLogEntrySO or an OpOperationSO
     * @return its XML text
     * @throws IOException if the object cannot be written
     */
    public String doSerializeSO(final Object so) throws IOException {
        // Delegates entirely to convertToXml. Its IOException reaches the caller unchanged.
        return xmlProcessor.convertToXml(so);
    }
}
