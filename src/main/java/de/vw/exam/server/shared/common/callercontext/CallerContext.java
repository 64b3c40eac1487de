/*
 * Holds per-thread call state in a ThreadLocal. Setters write the current thread's State, and
 * getters read it; some fail with IllegalStateException when a required value is missing. Version
 * pickers live in a map keyed by domain id, with null for elements without a domain. The model
 * name is not stored separately but parsed from the session id on each request. No method here
 * removes the state, so a thread keeps its values until a setter replaces them.
 */
package de.vw.exam.server.shared.common.callercontext;

import de.vw.exam.server.shared.common.ModelAndSessionId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The state of the session whose call runs on the current thread: the session id with the model
 * name, the user, the current model configuration and its version pickers per domain. The state is
 * bound to the thread, so it stays the same across the transactions that one call runs one after
 * the other, until a setter changes it.
 */
public final class CallerContext {

    /** The state of one thread. */
    private static final class State {
        private String sessionIdWithModel;
        private String userName;
        private Long modelConfigurationId;
        private String modelConfigurationName;
        /** The key null stands for the elements without a domain. */
        private final Map<Long, VersionPicker> pickers = new HashMap<>();
    }

    /**
     * withInitial creates an empty State the first time a thread calls get, so every getter and
     * setter finds a State.
     */
    private static final ThreadLocal<State> STATE = ThreadLocal.withInitial(State::new);

    private CallerContext() {
    }

    /**
     * @param sessionIdWithModel the session id with the model name, see
     *            {@link ModelAndSessionId#toSessionIdWithModel(String, String)}
     */
    public static void setSessionIdWithModel(final String sessionIdWithModel) {
        STATE.get().sessionIdWithModel = sessionIdWithModel;
    }

    /** @param userName the login of the session's user */
    public static void setUserName(final String userName) {
        STATE.get().userName = userName;
    }

    /**
     * Sets the current model configuration; its pickers are set with {@link #setVersionPickers}.
     *
     * @param id the id of the configuration (XMVERSIONCONFIG.id), or null for none
     * @param name the name of the configuration
     */
    public static void setCurrentModelConfiguration(final Long id, final String name) {
        final State state = STATE.get();
        state.modelConfigurationId = id;
        state.modelConfigurationName = name;
    }

    /** Replaces all version pickers by the given ones. */
    public static void setVersionPickers(final Collection<VersionPicker> pickers) {
        // Clearing first drops the pickers of the previous configuration. Among the given pickers
        // with the same domain the last one wins, as addVersionPicker replaces.
        STATE.get().pickers.clear();
        for (final VersionPicker picker : pickers) {
            addVersionPicker(picker);
        }
    }

    /** @return the session id with the model name */
    public static String getSessionIdWithModel() {
        return required(STATE.get().sessionIdWithModel, "session id");
    }

    /** @return the model name carried by the session id, or null if it carries none */
    public static String getCurrentModelName() {
        // Fails like getSessionIdWithModel when no session id is set, and gives null when the id
        // carries no model name.
        return ModelAndSessionId.getModelNameOrNull(getSessionIdWithModel());
    }

    /** @return the login of the session's user */
    public static String getUserName() {
        return required(STATE.get().userName, "user");
    }

    /** @return the id of the current model configuration, which must be set */
    public static long getModelConfigurationId() {
        // Throws IllegalStateException, rather than a NullPointerException on unboxing, when no
        // configuration is set.
        return required(STATE.get().modelConfigurationId, "model configuration").longValue();
    }

    /** @return the id of the current model configuration, or null if none is set */
    public static Long getCurrentModelConfigurationId() {
        return STATE.get().modelConfigurationId;
    }

    /** @return the name of the current model configuration, or null if none is set */
    public static String getCurrentModelConfigurationName() {
        return STATE.get().modelConfigurationName;
    }

    /**
     * @param domainId the domain; null for no domain
     * @return the picker of the domain, or null if the current configuration has none
     */
    public static VersionPicker getVersionPickerForDomain(final Long domainId) {
        return STATE.get().pickers.get(domainId);
    }

    /** Adds the picker under its domain, replacing the domain's picker if there is one. */
    public static void addVersionPicker(final VersionPicker picker) {
        STATE.get().pickers.put(picker.getDomainId(), picker);
    }

    private static <T> T required(final T value, final String what) {
        // The message names what is missing, e.g. "No user in the caller context of this thread".
        if (value == null) {
            throw new IllegalStateException("No " + what + " in the caller context of this thread");
        }
        return value;
    }
}
