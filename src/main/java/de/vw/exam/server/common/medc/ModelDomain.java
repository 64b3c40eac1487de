/*
 * JAXB-bound exported model domain: its package, the package's place in the hierarchy, its kind,
 * one baseline and the domains it refers to.
 */
package de.vw.exam.server.common.medc;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An exported model domain: its package, the package's parents, its baseline and the domains it
 * refers to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ModelDomain {

    @XmlAttribute(name = "packageId", required = true)
    private String packageId;

    /** The ids of the package's parents from the root, separated by ".", e.g. "12.34". */
    @XmlAttribute(name = "parentHierarchy", required = true)
    private String parentHierarchy;

    /**
     * Absent in the XML gives null here, as no default value is set.
     */
    @XmlAttribute(name = "type")
    private ModelDomainKind type;

    @XmlElement(name = "baseline", required = true)
    private Baseline baseline;

    @XmlElement(name = "ref")
    private List<DomainRef> refs;

    public String getPackageId() {
        return this.packageId;
    }

    public String getParentHierarchy() {
        return this.parentHierarchy;
    }

    public ModelDomainKind getType() {
        return this.type;
    }

    public Baseline getBaseline() {
        return this.baseline;
    }

    /** @return the domains this domain refers to */
    public List<DomainRef> getRefs() {
        // Created on first access when absent, so callers get an empty, changeable list rather
        // than null.
        if (this.refs == null) {
            this.refs = new ArrayList<>();
        }
        return this.refs;
    }
}
