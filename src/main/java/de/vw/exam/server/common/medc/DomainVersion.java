/*
 * JAXB-bound pairing of a domain package id with the baseline an exported configuration uses for
 * it. Both attributes are marked required.
 */
package de.vw.exam.server.common.medc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A domain of an exported model configuration and the baseline the configuration uses of it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainVersion {

    @XmlAttribute(name = "packageId", required = true)
    private String packageId;

    /** "N", "W", "L" or "P" for a system baseline, otherwise the id of a baseline. */
    @XmlAttribute(name = "baseline", required = true)
    private String baseline;

    /**
     * The package id is kept as the string read from the export.
     */
    public String getPackageId() {
        return this.packageId;
    }

    public String getBaseline() {
        return this.baseline;
    }
}
