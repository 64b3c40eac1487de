/*
 * Joins a session id and a model name with '|', and splits the model name back out of such a
 * string.
 */
package de.vw.exam.server.shared.common;

/**
 * A session id with the model name of the session: the session id, a '|' and the model name.
 */
public final class ModelAndSessionId {

    private static final char SEPARATOR = '|';

    private ModelAndSessionId() {
    }

    /**
     * @param sessionId the session id, which must not contain '|'
     * @param modelName the model the session works on
     * @return the session id with the model name
     */
    public static String toSessionIdWithModel(final String sessionId, final String modelName) {
        // The check keeps the added '|' the first one in the result. A null session id throws
        // NullPointerException here.
        if (sessionId.indexOf(SEPARATOR) >= 0) {
            throw new IllegalArgumentException("Session id must not contain '" + SEPARATOR + "': " + sessionId);
        }
        return sessionId + SEPARATOR + modelName;
    }

    /**
     * @param sessionId a session id, with or without a model name
     * @return the model name, or null when the id carries none
     */
    public static String getModelNameOrNull(final String sessionId) {
        if (sessionId == null) {
            return null;
        }
        final int index = sessionId.indexOf(SEPARATOR);
        // A missing '|', or one at the very end, gives null. "s1|M" gives "M", "s1|" and "s1" give
        // null, and "a|b|c" gives "b|c" because the first '|' is used.
        if (index < 0 || index == sessionId.length() - 1) {
            return null;
        }
        return sessionId.substring(index + 1);
    }
}
