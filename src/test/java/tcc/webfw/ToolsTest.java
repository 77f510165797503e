/*
 * Runs the command-line tools' main methods inside the test JVM and checks the files and console
 * output they produce. The tools are LabelParser, which extracts -|...|- labels into per-language
 * XML files, FwExtension, which parses a template, and SessionReaperThread, which deletes old
 * session folders. run swaps System.out and System.err for one in-memory buffer and restores both
 * afterwards. labelParser wraps checked exceptions so main can be passed as a Runnable. Each test
 * works in a fresh TemporaryFolder.
 */
package tcc.webfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tcc.webfw.page.FwExtension;
import tcc.webfw.page.LabelParser;
import tcc.webfw.page.PagePref;
import tcc.webfw.session.SessionReaperThread;

public class ToolsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A timestamp far in the past, written into every ts attribute so a label stamped by a later
	 * run can be told apart from one left alone.
	 */
	private static final String OLD = "2000-01-01_00:00_GMT";

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath());
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/** Runs a tool's main and returns what it printed on both streams. */
	private static String run(Runnable main) {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private static String labelParser(String... args) {
		return run(() -> {
			try {
				LabelParser.main(args);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	@Test
	public void labelParserWritesCopiesUpdatesAndRemovesLabelFiles() throws Exception {
		String root = folder.getRoot().getPath();
		File page = new File(root, "en_US/app/page.html");
		File primary = new File(root, "en_US/app/page-html-label.xml");
		File chinese = new File(root, "zh_CN/app/page-html-label.xml");
		File report = new File(root, "changedlabelList");
		// five labels that share their first 64 chars use up the keys of 16 to 64 chars
		String sameStart = "";
		for (int i = 1; i <= 5; i++)
			sameStart += "<p>-|A label that is long enough to share its first sixty-four chars: " + i + "|-</p>\n";
		write(page, "<h1>-|Welcome to the site|-</h1>\n<p>-|Some label|-</p>\n" + sameStart);
		new File(root, "zh_CN").mkdirs();

		// The first run writes the en_US label file, copies it unchanged to zh_CN, and lists the
		// changed zh_CN file by absolute path in changedlabelList.
		labelParser(root, "en_US,zh_CN");
		assertTrue(read(primary).contains("<BUNDLE>Welcome to the site</BUNDLE>"));
		assertTrue(read(primary).contains("<BUNDLE>A label that is long enough to share its first sixty-four chars: 5</BUNDLE>"));
		assertEquals(read(primary), read(chinese));
		assertEquals(chinese.getAbsolutePath(), read(report).trim());

		// time passes, and the second label gets its translation
		write(primary, read(primary).replaceAll("ts=\"[^\"]*\"", "ts=\"" + OLD + "\""));
		write(chinese, read(primary).replace("<BUNDLE>Some label", "<BUNDLE>一些标签"));
		write(page, "<h1>-|Welcome to the site!|-</h1>\n<p>-|Some label|-</p>\n");
		labelParser(root, "en_US,zh_CN");
		String updated = read(primary);
		// Welcome to the site! keeps its 16-character key "Welcome to the s" but gets a fresh ts,
		// while the unchanged Some label keeps OLD.
		assertTrue(updated, updated.contains("<LABEL key=\"Welcome to the s\" ts=\"") && !updated.contains("key=\"Welcome to the s\" ts=\"" + OLD));
		assertTrue(updated, updated.contains("<LABEL key=\"Some label\" ts=\"" + OLD + "\">"));
		String followed = read(chinese);
		// The zh_CN file takes the new English text for the changed label but keeps its own
		// translation of the unchanged one.
		assertTrue(followed, followed.contains("<BUNDLE>Welcome to the site!</BUNDLE>") && followed.contains("<BUNDLE>一些标签</BUNDLE>"));
		assertEquals(chinese.getAbsolutePath(), read(report).trim());

		// A PagePref for en_US mapped to zh_CN makes replaceLabels use the zh_CN text; everything
		// from the -|-@ marker on, marker included, is left as it is.
		PagePref chinesePages = new PagePref("en_US");
		chinesePages.setLanguageMapping("zh_CN");
		assertEquals("<p>一些标签</p>-|-@ no more labels|-<p>-|Some label|-</p>",
				LabelParser.replaceLabels(chinesePages, page, "<p>-|Some label|-</p>-|-@ no more labels|-<p>-|Some label|-</p>"));

		// Once the page holds no labels, both label files are deleted.
		write(page, "<h1>Welcome</h1>\n");
		labelParser(root, "en_US,zh_CN");
		assertFalse(primary.exists());
		assertFalse(chinese.exists());
	}

	@Test
	public void labelParserPrintsItsUsageAndWritesNothingForBadArguments() throws Exception {
		String root = folder.getRoot().getPath();
		write(new File(root, "en_US/app/page.html"), "<p>-|Some label|-</p>\n");
		// Three bad argument sets each print the usage: the languages in another order, a language
		// with no folder, and a root that does not exist; none of them writes a label file or a
		// report.
		assertTrue(labelParser(root, "zh_CN,en_US").contains("Usage: Webman.fw.page.LabelParser"));
		assertTrue(labelParser(root, "en_US,fr_FR").contains("Usage: Webman.fw.page.LabelParser"));
		assertTrue(labelParser(new File(root, "missing").getPath(), "en_US").contains("Usage: Webman.fw.page.LabelParser"));
		assertFalse(new File(root, "en_US/app/page-html-label.xml").exists());
		assertFalse(new File(root, "changedlabelList").exists());
	}

	@Test
	public void fwExtensionPrintsTheBlocksAndReportsAnElementItDoesNotAccept() throws Exception {
		File template = folder.newFile("page.html");
		write(template, "<p>one</p>\n<fw:param name=\"a\" scope=\"page\" value=\"1\"/>\n<p>two</p>\n<fw:bogus x=\"1\"/>\n");
		String printed = run(() -> {
			try {
				FwExtension.main(new String[] { template.getPath() });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertTrue(printed, printed.contains("block:<p>one</p>"));
		assertTrue(printed, printed.contains("<p>two</p>"));
		assertTrue(printed, printed.contains("FwExtension: Parser doesn't not accept <fw:bogus x=\"1\"/>"));
		// fw:param is accepted, so only fw:bogus is reported.
		assertFalse(printed, printed.contains("accept <fw:param"));
	}

	@Test
	public void sessionReaperRemovesTheSessionsPastTheirLifetime() throws Exception {
		File old = new File(folder.getRoot(), "host/old");
		File recent = new File(folder.getRoot(), "host/recent");
		File rewritten = new File(folder.getRoot(), "host/rewritten");
		write(new File(old, "sessionObj.ser"), "x");
		write(new File(recent, "sessionObj.ser"), "x");
		write(new File(rewritten, "sessionObj.ser"), "x");
		// Two hours back is past the lifetime given as 60; old has both its file and its folder
		// aged, rewritten only its folder.
		long twoHoursAgo = System.currentTimeMillis() - 2 * 60 * 60000L;
		new File(old, "sessionObj.ser").setLastModified(twoHoursAgo);
		old.setLastModified(twoHoursAgo);
		// a session whose file was rewritten in place: only the folder is old
		rewritten.setLastModified(twoHoursAgo);

		// With two arguments the reaper only prints its usage; the third argument makes it run.
		assertTrue(run(() -> SessionReaperThread.main(new String[] { folder.getRoot().getPath(), "60" })).contains("USAGE"));
		run(() -> SessionReaperThread.main(new String[] { folder.getRoot().getPath(), "60", "60" }));
		// The reaper works on its own thread, so the loop polls up to 50 times at 100 ms, about
		// five seconds, for old to disappear.
		for (int i = 0; i < 50 && old.exists(); i++)
			Thread.sleep(100);
		assertFalse(old.exists());
		assertTrue(recent.exists());
		// rewritten survives because its file is recent, even though its folder is old.
		assertTrue(rewritten.exists());
	}
}
