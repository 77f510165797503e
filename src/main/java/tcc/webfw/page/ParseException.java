/*
 * Checked parse error whose message can begin with a Mark's text.
 */
package tcc.webfw.page;

public class ParseException extends Exception {
    public ParseException(Mark m, String reason) {
        super(m + " " + reason);
    }

    public ParseException(String reason) {
        super(reason);
    }
}
