/*
 * JAXB-bound exported model configuration. Scalar values are attributes, while the description,
 * properties, domains and parents are child elements. Because parent elements have this same type,
 * a configuration carries its whole chain of bases, each with its own domains and parents.
 */
package de.vw.exam.server.common.medc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An exported model configuration with its parents (base configurations). All ids are file-local
 * element ids of the export.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelConfiguration {

    @XmlAttribute(name = "id", required = true)
    private String id;

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "group")
    private String group;

    /** Non-empty when the configuration exists on the target already and is only referred to. */
    @XmlAttribute(name = "cannotBeImported")
    private String cannotBeImported;

    /** The serialized description. */
    @XmlElement(name = "description")
    private String description;

    /** The serialized properties. */
    @XmlElement(name = "properties")
    private String properties;

    @XmlElement(name = "domain")
    private List<DomainVersion> domains;

    @XmlElement(name = "parent")
    private List<ModelConfiguration> parent;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * Kept as a raw string. It is null when the attribute is absent.
     */
    public String getCannotBeImported() {
        return this.cannotBeImported;
    }

    public String getDescription() {
        return this.description;
    }

    public String getProperties() {
        return this.properties;
    }

    /** @return the domains of the configuration with their baselines */
    public List<DomainVersion> getDomains() {
        // An absent list is replaced by an empty one on first access. The getter therefore never
        // returns null, and additions to the returned list stay in this object.
        if (this.domains == null) {
            this.domains = new ArrayList<>();
        }
        return this.domains;
    }

    /** @return the parent configurations */
    public List<ModelConfiguration> getParent() {
        // Same lazy creation as getDomains, so a configuration without parent elements yields an
        // empty, changeable list.
        if (this.parent == null) {
            this.parent = new ArrayList<>();
        }
        return this.parent;
    }
}
