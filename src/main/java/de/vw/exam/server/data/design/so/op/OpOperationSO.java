/*
 * Holds the ordered arguments of one operation in a list that starts empty and is handed out live,
 * so callers add and remove arguments through getArgs.
 */
package de.vw.exam.server.data.design.so.op;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The argument list of an operation declaration or implementation, stored serialized in the argsser
 * columns.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OpOperationSO {

    @XmlElement
    private List<OpArgumentSO> args = new ArrayList<>();

    /** @return the live, ordered list of arguments; contains and indexOf use equals */
    public List<OpArgumentSO> getArgs() {
        return args;
    }

    @Override
    public String toString() {
        // Prints the list's own form, e.g. "OpOperationSO[a:int, b:]".
        return "OpOperationSO" + args;
    }
}
