/*
 * Rights checks for a changing session, with a fresh, empty parent hierarchy and no model API, so
 * callers must fill the hierarchy before calling checkWritable.
 */
package de.vw.exam.server.bo.authorization.impl;

import de.vw.exam.server.data.design.po.ParentHierarchy;

/**
 * The rights access of a session that changes the model, with a parent hierarchy of its own.
 */
public class AuthChange extends AuthAccess {

    public AuthChange(final String sessionId) {
        super(sessionId, new ParentHierarchy(), null);
    }
}
