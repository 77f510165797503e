/*
 * Tests template rendering without a server. render parses a template string as page home and
 * prints it to a StringWriter against a SessionObj built in the test. The tests check backquoted
 * value lookup, the if and jump directives written as fw comments, and FwExtension.strip.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

import tcc.utils.session.SessionObj;
import tcc.webfw.page.FwExtension;
import tcc.webfw.page.Page;
import tcc.webfw.page.PageParser;

public class PageTest {
	/**
	 * The page name home matters: page-scope values are stored with the home. prefix, as home.who
	 * shows.
	 */
	private static String render(String template, SessionObj session) {
		Page page = PageParser.parseTemplate("home", template);
		StringWriter out = new StringWriter();
		page.print(new PrintWriter(out), session, "home", null, null);
		return out.toString();
	}

	@Test
	public void valuesComeFromThePageScopeBeforeTheGlobalOneAndAFalseIfLeavesItsBlockOut() {
		SessionObj session = new SessionObj();
		session.setGlobalSessionValue("who", "global");
		// who exists in both scopes and renders as page, so the page scope wins; only exists only
		// in the global scope.
		session.setPageSessionValue("home.who", "page");
		session.setGlobalSessionValue("only", "global only");
		session.setGlobalSessionValue("flag", "off");
		String template = "<p>`who` `only`</p>\n"
				+ "<!--fw type=if name=x condition=flag=on defaultValue=off fw-->\n<p>hidden</p>\n<!--fw type=if name=x fw-->\n"
				+ "<!--fw type=if name=y condition=flag!=on defaultValue=off fw-->\n<p>shown</p>\n<!--fw type=if name=y fw-->\n"
				+ "<p>end</p>\n";
		assertEquals("<p>page global only</p>\n<p>shown</p>\n<p>end</p>\n", render(template, session));
	}

	@Test
	public void ifComparesNumbersAndReadsARightSideThatIsNoNumberFromTheSession() {
		SessionObj session = new SessionObj();
		session.setGlobalSessionValue("count", "5");
		session.setGlobalSessionValue("limit", "10");
		// count>=5 holds with 5; count<limit compares 5 with the session value 10 because limit is
		// no number; count>limit fails; missing is absent, so defaultValue 1 is used and 1<3
		// holds.
		String template = "<!--fw type=if name=a condition=count>=5 defaultValue=0 fw-->\n<p>a</p>\n<!--fw type=if name=a fw-->\n"
				+ "<!--fw type=if name=b condition=count<limit defaultValue=0 fw-->\n<p>b</p>\n<!--fw type=if name=b fw-->\n"
				+ "<!--fw type=if name=c condition=count>limit defaultValue=0 fw-->\n<p>c</p>\n<!--fw type=if name=c fw-->\n"
				+ "<!--fw type=if name=d condition=missing<3 defaultValue=1 fw-->\n<p>d</p>\n<!--fw type=if name=d fw-->\n";
		assertEquals("<p>a</p>\n<p>b</p>\n<p>d</p>\n", render(template, session));
	}

	@Test
	public void aJumpSkipsToItsEndWhenTheConditionHolds() {
		SessionObj session = new SessionObj();
		session.setGlobalSessionValue("mode", "short");
		String template = "<p>1</p>\n<!--fw type=jump name=j condition=mode=short fw-->\n<p>2</p>\n<!--fw type=jump name=j fw-->\n<p>3</p>\n";
		assertEquals("<p>1</p>\n<p>3</p>\n", render(template, session));
		session.setGlobalSessionValue("mode", "long");
		// The condition is read from the session on each render, so changing mode to long keeps
		// the middle block.
		assertEquals("<p>1</p>\n<p>2</p>\n<p>3</p>\n", render(template, session));
	}

	@Test
	public void stripJoinsTheLinesOfEachBlockAlsoWhenTheLastEndsTheText() {
		// The newline between the blocks is also dropped, and the second block ends the input with
		// nothing after it, giving abcd.
		assertEquals("abcd", FwExtension.strip("<fw:strip>a\nb</fw:strip>\n<fw:strip>c\nd</fw:strip>"));
	}
}
