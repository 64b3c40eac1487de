/*
 * Wraps java.util.logging loggers. Instance methods log for one class and static methods log to
 * the shared syslog. Both go through one log method that prefixes the code, formats only when
 * arguments are given, and picks up a trailing Throwable.
 */
package de.vw.exam.server.shared.common.log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of a class, written through java.util.logging. Each line starts with its code in
 * brackets. A message is formatted with String.format only when arguments are given, so a
 * message without arguments may contain '%'. A Throwable as the last argument is logged with its
 * stack trace. The syslog, the audit log, is the logger named {@value #SYSLOG_NAME}.
 */
public final class ExamLogger {

    public static final String SYSLOG_NAME = "de.vw.exam.syslog";

    private static final Logger SYSLOG = Logger.getLogger(SYSLOG_NAME);

    private final Logger logger;

    private ExamLogger(final Logger logger) {
        this.logger = logger;
    }

    public static ExamLogger getLogger(final Class<?> clazz) {
        return new ExamLogger(Logger.getLogger(clazz.getName()));
    }

    public void debug(final ILogCode code, final String format, final Object... args) {
        log(this.logger, Level.FINE, code, null, format, args);
    }

    public void info(final ILogCode code, final String format, final Object... args) {
        log(this.logger, Level.INFO, code, null, format, args);
    }

    public void error(final ILogCode code, final Throwable t, final String format, final Object... args) {
        log(this.logger, Level.SEVERE, code, t, format, args);
    }

    public static void syslogInfo(final SyslogCode code, final String format, final Object... args) {
        log(SYSLOG, Level.INFO, code, null, format, args);
    }

    public static void syslogDebug(final SyslogCode code, final String format, final Object... args) {
        log(SYSLOG, Level.FINE, code, null, format, args);
    }

    private static void log(final Logger logger, final Level level, final ILogCode code, final Throwable t,
            final String format, final Object[] args) {
        // Returning before formatting saves the String.format work for disabled levels, such as
        // debug lines under the default INFO level.
        if (!logger.isLoggable(level)) {
            return;
        }
        final boolean hasArgs = (args != null) && (args.length > 0);
        Throwable thrown = t;
        // An explicit t wins. Otherwise a Throwable last argument is taken, and it still counts as
        // a format argument, so "x %s" with args "a" and an exception logs "x a" with the stack
        // trace.
        if ((thrown == null) && hasArgs && (args[args.length - 1] instanceof Throwable)) {
            thrown = (Throwable) args[args.length - 1];
        }
        String message = format;
        if (hasArgs) {
            try {
                message = String.format(format, args);
            } catch (final IllegalFormatException e) {
                // A malformed pattern must not break the caller; the raw values are logged instead.
                message = format + ' ' + Arrays.toString(args);
            }
        }
        // The source class is the logger's name and the method is null, so the log record does not
        // infer the caller. The line reads e.g. "[SYS0100] text".
        logger.logp(level, logger.getName(), null, '[' + code.code() + "] " + message, thrown);
    }
}
