package tcc.webfw.page;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Checks the attributes of an fw: tag against the ones it accepts.
 */
final class FwUtil {

    static final class ValidAttribute {
        String name;
        /**
         * The one-argument constructor leaves this false.
         */
        boolean mandatory;

        ValidAttribute(String name) {
            this(name, false);
        }

        ValidAttribute(String name, boolean mandatory) {
            this.name = name;
            this.mandatory = mandatory;
        }
    }

    /**
     * Throws at start for a missing mandatory attribute or for one that is not in the list.
     */
    static void checkAttributes(String tagName, Hashtable attrs, ValidAttribute[] valid, Mark start) throws ParseException {
        // Mandatory attributes are checked first, so a tag that lacks one and also has an unknown
        // one reports the missing one.
        for (int i = 0; i < valid.length; i++) {
            if (valid[i].mandatory && attrs.get(valid[i].name) == null)
                throw new ParseException(start, "<fw:" + tagName + "> requires the attribute '" + valid[i].name + "'");
        }
        for (Enumeration e = attrs.keys(); e.hasMoreElements();) {
            String name = (String)e.nextElement();
            boolean found = false;
            // Names compare case-sensitively. The loop stops at the first match.
            for (int i = 0; i < valid.length && !found; i++) {
                found = valid[i].name.equals(name);
            }
            if (!found)
                throw new ParseException(start, "<fw:" + tagName + "> does not accept the attribute '" + name + "'");
        }
    }
}
