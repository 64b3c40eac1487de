/*
 * Parses an OpOperationSO with two args through FastXMLProcessor, checks the args' names, enum
 * types and default literals, and writes the object back to the identical text. It then feeds in
 * inputs that the processor must refuse with an IOException.
 */
package de.vw.exam.shared.ecore.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.vw.exam.server.data.design.so.op.OpArgumentSO;
import de.vw.exam.server.data.design.so.op.OpOperationSO;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The argument lists the importer reads from argsser and writes back merged (ModelImporter). */
class FastXMLProcessorTest {

    @Test
    void operationArgumentsSurviveTheRoundTripAndOnlySerializedObjectsAreRead() throws Exception {
        final FastXMLProcessor processor = new FastXMLProcessor();
        final String xml = "<op:OpOperationSO xmlns:op=\"http://op.so.design.data.server.exam.vw.de\">"
                + "<args name=\"rpm\" type=\"int\"/>"
                + "<args name=\"mode\" type=\"Mode\" enumType=\"9000007\" defaultLiteral=\"9000008\">"
                + "<defaultValue>a &lt; b\nc</defaultValue></args></op:OpOperationSO>";
        final OpOperationSO operation = (OpOperationSO) processor.convertToEObject(xml);
        // what the argument merge of a re-import reads
        final List<OpArgumentSO> args = operation.getArgs();
        assertEquals(List.of("rpm", "mode"), args.stream().map(OpArgumentSO::getName).toList());
        // An attribute that is absent in the XML comes back as an empty string, not null.
        assertEquals(List.of("", "9000007"), args.stream().map(OpArgumentSO::getEnumType).toList());
        assertEquals(List.of("", "9000008"), args.stream().map(OpArgumentSO::getDefaultLiteral).toList());
        // The round trip must be exact, so attribute order, the escaped '<' and the newline in
        // defaultValue are written back as they were read.
        assertEquals(xml, processor.convertToXml(operation));

        // not below the SO package, no namespace, no such class, a DOCTYPE (external entity)
        for (final String foreign : new String[] {"<l:Object xmlns:l=\"http://lang.java\"/>", "<OpOperationSO/>",
            xml.replace("op:OpOperationSO", "op:Nothing"),
            "<!DOCTYPE d [<!ENTITY e SYSTEM \"file:///etc/hostname\">]>" + xml.replace("rpm", "&e;")}) {
            // The input itself is passed as the message, so a failure names the case that did not
            // throw.
            assertThrows(IOException.class, () -> processor.convertToEObject(foreign), foreign);
        }
    }
}
