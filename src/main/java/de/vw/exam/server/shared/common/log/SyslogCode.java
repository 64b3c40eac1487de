/*
 * Enumerates the syslog's codes. Each code is a fixed string returned by code() and put in
 * brackets before the log text.
 */
package de.vw.exam.server.shared.common.log;

/**
 * Codes of the syslog, the audit log of what users did.
 */
public enum SyslogCode implements ILogCode {

    /** An element was created or changed. */
    EDIT_ELEMENT("SYS0100"),

    /** A user accepted that imported SECRET elements become CONFIDENTIAL. */
    CONFIDENTIALITY_SECRET_REPLACED("SYS0200");

    private final String code;

    SyslogCode(final String code) {
        this.code = code;
    }

    @Override
    public String code() {
        return this.code;
    }
}
