/*
 * Turns any user object into single-line text for syslog output by blanking out its control
 * characters.
 */
package de.vw.exam.server.data.design.po.authorization.devel;

/**
 * Helpers for users in log output.
 */
public final class UserUtil {

    private UserUtil() {
    }

    /**
     * The text that names a user in a syslog line: its text form with every control character
     * (line breaks included) replaced by a blank, so that a user name cannot forge log lines.
     *
     * @param user the user, as the authorization gives it; may be null
     * @return the text, "unknown" for null
     */
    public static String getSyslog(final Object user) {
        if (user == null) {
            return "unknown";
        }
        // String.valueOf uses the object's toString; the builder is edited in place, so the length
        // of the text never changes.
        final StringBuilder b = new StringBuilder(String.valueOf(user));
        for (int i = 0; i < b.length(); i++) {
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F; for example "a\nb"
            // becomes "a b".
            if (Character.isISOControl(b.charAt(i))) {
                b.setCharAt(i, ' ');
            }
        }
        return b.toString();
    }
}
