/*
 * Holds one operation argument as read from XML: name, type, default text, enum type and default
 * literal. Absent values are reported as empty strings. Equality and hash code use only the name,
 * so lists of arguments compare by names alone.
 */
package de.vw.exam.server.data.design.so.op;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An argument of an operation. Arguments are identified by their name: two arguments with the same
 * name are equal, whatever their type, default or enum type, so the argument lists of two versions
 * of an operation can be matched with equals. Arguments are made by reading the XML of an operation
 * (FastXMLProcessor); a value not given there is null here and "" from the getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OpArgumentSO {

    /**
     * With field access, JAXB binds each annotated field directly and does not go through the
     * getters.
     */
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String type;
    /** An element, as the text may span lines. */
    @XmlElement
    private String defaultValue;
    @XmlAttribute
    private String enumType;
    @XmlAttribute
    private String defaultLiteral;

    public String getName() {
        return nonNull(name);
    }

    /** @return the XML id of the argument's enum type, "" if none */
    public String getEnumType() {
        return nonNull(enumType);
    }

    /** @return the XML id of the default enum literal, "" if none */
    public String getDefaultLiteral() {
        return nonNull(defaultLiteral);
    }

    /**
     * Maps null to "", so an argument without a name equals any other argument without a name.
     */
    private static String nonNull(final String s) {
        return s == null ? "" : s;
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || (obj instanceof OpArgumentSO && getName().equals(((OpArgumentSO) obj).getName()));
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String toString() {
        // Example: name a, type int, enumType E and defaultValue 1 give "a:int(E)=1". With only
        // defaultLiteral L it gives "a:int=L". With neither default, nothing follows the type.
        return getName() + ":" + nonNull(type) + (enumType == null ? "" : "(" + enumType + ")")
                + (defaultValue == null && defaultLiteral == null ? "" : "=" + nonNull(defaultValue) + getDefaultLiteral());
    }
}
