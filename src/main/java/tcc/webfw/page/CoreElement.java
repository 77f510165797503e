/*
 * Element contract: accept reads from an FwReader with a Vector stack, and handle writes to a
 * PrintWriter.
 */
package tcc.webfw.page;

import java.io.PrintWriter;
import java.util.Vector;

import tcc.utils.session.SessionObj;

interface CoreElement {
    public boolean accept(FwReader reader, Vector stack) throws ParseException;

    public boolean handle(PageToken page, PrintWriter writer, SessionObj session, String correlator, String delivID);

}
