/*
 * Domain kinds written in the XML by their constant names.
 */
package de.vw.exam.server.common.medc;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The kind of an exported model domain.
 */
@XmlEnum
public enum ModelDomainKind {
    LIBRARY,
    TEST_LOGIC
}
