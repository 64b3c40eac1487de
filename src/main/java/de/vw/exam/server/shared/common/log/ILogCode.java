package de.vw.exam.server.shared.common.log;

/**
 * A code that each log line carries, e.g. "GBA0100".
 */
public interface ILogCode {

    /** @return the code written into the log line */
    String code();
}
