/*
 * Round-trips serialized objects through XML with JAXB. Writing derives the root element's name
 * from the object's class, and reading derives the class from that name, so nameOf and typeOf must
 * stay exact inverses. JAXB contexts are created on first use per class and kept in a static map
 * shared by all instances, while each instance holds its own StAX input factory. Reading uses StAX
 * to reach the root element, resolves and checks its class, then unmarshals from the same reader.
 * Any parsing or binding failure reaches the caller as an IOException.
 */
package de.vw.exam.shared.ecore.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Converts serialized objects (SOs) to XML text and back, with JAXB. The root element names the
 * object's class: its local name is the simple class name and its namespace is built from the
 * package, e.g. package de.vw.exam.server.data.design.so.op gives
 * "http://op.so.design.data.server.exam.vw.de". Only classes below {@value #SO_PACKAGE} are read.
 */
public class FastXMLProcessor {

    private static final String SO_PACKAGE = "de.vw.exam.server.data.design.so.";

    private static final String HTTP = "http://";

    /** One context per class, as creating a context is expensive. */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private final XMLInputFactory inputFactory = XMLInputFactory.newFactory();

    public FastXMLProcessor() {
        // Texts come from import files: no DTDs, no external entities.
        this.inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        this.inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

    /**
     * @param xml the XML text of an object
     * @return the object
     * @throws IOException if the text is not the XML of a known object
     */
    public Object convertToEObject(final String xml) throws IOException {
        try {
            final XMLStreamReader reader = this.inputFactory.createXMLStreamReader(new StringReader(xml));
            try {
                // Moves to the root start element, skipping whitespace, comments and processing
                // instructions. Other text, or an empty document, makes it throw.
                reader.nextTag();
                final Class<?> type = typeOf(reader.getName());
                // Unmarshalling with the declared type binds the root regardless of its element
                // name, which typeOf has already checked.
                return context(type).createUnmarshaller().unmarshal(reader, type).getValue();
            } finally {
                reader.close();
            }
        } catch (final XMLStreamException | JAXBException e) {
            // typeOf reports unknown or rejected classes as JAXBException too, so all conversion
            // errors share this path.
            throw new IOException("Cannot convert XML to an object: " + e, e);
        }
    }

    /**
     * @param so the object
     * @return its XML text, without an XML declaration
     * @throws IOException if the object cannot be written
     */
    public String convertToXml(final Object so) throws IOException {
        try {
            return toXml(so.getClass(), so);
        } catch (final JAXBException e) {
            throw new IOException("Cannot convert " + so.getClass().getName() + " to XML: " + e, e);
        }
    }

    private static <T> String toXml(final Class<T> type, final Object so) throws JAXBException {
        final Marshaller marshaller = context(type).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
        final StringWriter out = new StringWriter();
        // Wrapping in a JAXBElement supplies the root name from nameOf, so the class needs no root
        // element annotation. The cast only satisfies the generic type T.
        marshaller.marshal(new JAXBElement<>(nameOf(type), type, type.cast(so)), out);
        return out.toString();
    }

    private static JAXBContext context(final Class<?> type) throws JAXBException {
        JAXBContext context = CONTEXTS.get(type);
        if (context == null) {
            context = JAXBContext.newInstance(type);
            CONTEXTS.put(type, context);
        }
        return context;
    }

    private static QName nameOf(final Class<?> type) {
        final String[] segments = type.getPackage().getName().split("\\.");
        final StringBuilder uri = new StringBuilder(HTTP);
        for (int i = segments.length - 1; i >= 0; i--) {
            uri.append(segments[i]);
            if (i > 0) {
                uri.append('.');
            }
        }
        return new QName(uri.toString(), type.getSimpleName(), segments[segments.length - 1]);
    }

    private static Class<?> typeOf(final QName name) throws JAXBException {
        final String uri = name.getNamespaceURI();
        final StringBuilder className = new StringBuilder();
        if (uri.startsWith(HTTP)) {
            final String[] segments = uri.substring(HTTP.length()).split("\\.");
            for (int i = segments.length - 1; i >= 0; i--) {
                className.append(segments[i]).append('.');
            }
        }
        className.append(name.getLocalPart());
        // Runs this check before Class.forName, so only names under the serialized-object package
        // are ever loaded. Passing false to forName also keeps static initializers from running
        // here.
        if (!className.toString().startsWith(SO_PACKAGE)) {
            throw new JAXBException("Not a serialized object: " + name);
        }
        try {
            return Class.forName(className.toString(), false, FastXMLProcessor.class.getClassLoader());
        } catch (final ClassNotFoundException e) {
            throw new JAXBException("Unknown serialized object: " + name, e);
        }
    }
}
