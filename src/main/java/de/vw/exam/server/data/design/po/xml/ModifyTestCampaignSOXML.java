/*
 * Removes unwanted modelConfig elements from a campaign's XML implementation and reports which
 * configuration ids were dropped and which remain. The text is parsed into a DOM, and every
 * modelConfig element in any namespace is checked in document order. The rejected ones are
 * collected, then removed together with the blank text before them, and the DOM is written back to
 * a string. Unreadable input and write failures both surface as ImportNotPossibleException.
 */
package de.vw.exam.server.data.design.po.xml;

import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.shared.common.util.TextWithLinksUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Adapts the ModelConfiguration references in the implementation of a TestCampaign. The campaign
 * runs in the ModelConfigurations named by its elements {@code <modelConfig ref="{@link I<id>}"/>}
 * (any depth; the reference is a link, so the loader maps it to the model's id). Only a campaign in
 * a ModelDomain is versioned and can pin ModelConfigurations, which select domain versions: a
 * campaign outside any domain loses its references.
 */
public final class ModifyTestCampaignSOXML {

    /**
     * Local name matched in any namespace.
     */
    private static final String MODEL_CONFIG = "modelConfig";
    private static final String REF = "ref";

    private ModifyTestCampaignSOXML() {
    }

    /**
     * Removes the references to removedConfigId, all references of a campaign outside any
     * ModelDomain and repeated references to the same ModelConfiguration.
     *
     * @param xml the implementation of a TestCampaign, may be null or empty
     * @param removed cleared, then filled with the ids of the ModelConfigurations no longer referred to
     * @param contained cleared, then filled with the ids of the ModelConfigurations referred to afterwards
     * @param inDomain whether the campaign belongs to a ModelDomain
     * @param removedConfigId the id of a ModelConfiguration whose references are removed, 0 for none
     * @return the implementation; the given text itself when nothing was removed
     * @throws ImportNotPossibleException if the implementation is not readable XML
     */
    public static String addRemoveModelConfigsFromXml(final String xml, final Set<Long> removed,
            final Set<Long> contained, final boolean inDomain, final long removedConfigId) {
        // Cleared first so that the sets describe only this call, even when the method returns
        // early.
        removed.clear();
        contained.clear();
        // Null or empty text comes back unchanged and leaves both sets empty.
        if (xml == null || xml.isEmpty()) {
            return xml;
        }
        final Document doc = parse(xml);
        // The NodeList is live, so elements are only collected in this loop and removed after it;
        // removing them inside the loop would shift the indexes and skip entries.
        final NodeList refs = doc.getElementsByTagNameNS("*", MODEL_CONFIG);
        final List<Element> toRemove = new ArrayList<>();
        for (int i = 0; i < refs.getLength(); i++) {
            final Element ref = (Element) refs.item(i);
            final Set<Long> ids = TextWithLinksUtil.fetchReferences(ref.getAttribute(REF));
            // A reference is kept only in a domain and only when its link yields exactly one id;
            // an element with no id or with several ids is dropped.
            boolean keep = inDomain && ids.size() == 1;
            for (final Long id : ids) {
                // Short-circuit order matters: contained.add runs only while keep is still true,
                // so a dropped reference never adds its id to contained, and add returning false
                // marks a repeat. Example with refs 7, 7, 9, removedConfigId 9 and inDomain true:
                // the first 7 is kept and contained is {7}; the second 7 and the 9 are dropped, so
                // removed becomes {7, 9}.
                keep = keep && id.longValue() != removedConfigId && contained.add(id);
            }
            if (!keep) {
                toRemove.add(ref);
                removed.addAll(ids);
            }
        }
        // Returning the given string keeps its exact formatting when nothing changed; only a
        // changed document is reserialized.
        if (toRemove.isEmpty()) {
            return xml;
        }
        // Ids that still have a kept reference are not reported as removed; in the example,
        // removed ends as {9} and contained as {7}.
        removed.removeAll(contained);
        for (final Element ref : toRemove) {
            final Node before = ref.getPreviousSibling();
            // Also removes the whitespace-only text node before the element, such as its
            // indentation, so no blank line is left where it stood.
            if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getNodeValue().trim().isEmpty()) {
                before.getParentNode().removeChild(before);
            }
            ref.getParentNode().removeChild(ref);
        }
        return write(doc);
    }

    private static Document parse(final String xml) {
        try {
            final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the "*" namespace match of getElementsByTagNameNS
            // to find the elements.
            f.setNamespaceAware(true);
            // Rejects any DOCTYPE and blocks external DTD and schema access, so parsing reads only
            // the given text.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (final ParserConfigurationException | SAXException | IOException e) {
            throw new ImportNotPossibleException("TestCampaign implementation is not readable", e);
        }
    }

    private static String write(final Document doc) {
        try {
            final TransformerFactory f = TransformerFactory.newInstance();
            // Blocks external DTD and stylesheet access during serialization.
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            final Transformer t = f.newTransformer();
            // The result then begins with the root element instead of an XML declaration.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            final StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (final TransformerException e) {
            throw new ImportNotPossibleException("TestCampaign implementation cannot be written", e);
        }
    }
}
