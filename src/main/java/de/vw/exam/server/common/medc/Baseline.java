/*
 * Holds one baseline of an exported model domain, filled by JAXB straight into its fields and read
 * back through getters only.
 */
package de.vw.exam.server.common.medc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * The baseline of an exported model domain.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Baseline {

    /** "N", "W", "L" or "P" for a system baseline, otherwise the id of the baseline. */
    @XmlAttribute(name = "id", required = true)
    private String id;

    @XmlAttribute(name = "name")
    private String name;

    /** Epoch milliseconds. */
    @XmlAttribute(name = "creationDate")
    private Long creationDate;

    @XmlAttribute(name = "author")
    private String author;

    /** The serialized description. */
    @XmlElement(name = "description")
    private String description;

    /** The serialized properties. */
    @XmlElement(name = "properties")
    private String properties;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * A Long object rather than a long, so the value is null when the creationDate attribute is
     * absent.
     */
    public Long getCreationDate() {
        return this.creationDate;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getDescription() {
        return this.description;
    }

    public String getProperties() {
        return this.properties;
    }
}
