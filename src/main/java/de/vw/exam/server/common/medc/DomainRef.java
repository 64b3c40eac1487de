/*
 * JAXB-bound reference to another model domain by its packageId attribute.
 */
package de.vw.exam.server.common.medc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A model domain another exported domain refers to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainRef {

    @XmlAttribute(name = "packageId", required = true)
    private String packageId;

    public String getPackageId() {
        return this.packageId;
    }
}
