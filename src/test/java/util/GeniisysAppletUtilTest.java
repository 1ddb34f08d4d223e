/*
 * Runs the applet's public methods end to end against a shared fixture. Class setup points
 * user.home at a temporary folder, serves a filled report and a text file from a local HTTP
 * server, and creates one applet that every test reuses. Print tests first start a daemon thread
 * that presses a button in the print dialog, then call the applet and poll the printer's output
 * folder until a new PDF appears. The 120-second timeout rule ends any of these polling loops that
 * never finishes.
 */
package util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.sun.net.httpserver.HttpServer;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * Drives the applet as the example host does, against files served on 127.0.0.1,
 * the CUPS printer PDF (the default, whose PDFs land in $HOME/PDF) and stubs/realpopup.exe.
 */
public class GeniisysAppletUtilTest
{
	/**
	 * Served as /notes.txt and compared byte for byte after copying; because it is not a report,
	 * printing it must fail.
	 */
	private static final byte[] NOTES = "not a report".getBytes(StandardCharsets.UTF_8);
	/**
	 * This comes from the HOME environment variable, which setUp's change to user.home does not
	 * affect, so it stays the printer's real output folder.
	 */
	private static final File PDF_FOLDER = new File(System.getenv("HOME"), "PDF");
	private static File home;
	private static String server;
	private static GeniisysAppletUtil applet;

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	@BeforeClass
	public static void setUp() throws Exception
	{
		home = Files.createTempDirectory("home").toFile();
		// The copy tests expect the applet's Geniisys folder under this temporary home, so this
		// must be set before the applet is created.
		System.setProperty("user.home", home.getPath());
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("text", "Test report");
		ByteArrayOutputStream report = new ByteArrayOutputStream();
		// Compiles the report design, fills it with the text parameter and an empty data source,
		// and keeps the serialised print object in memory.
		JRSaver.saveObject(JasperFillManager.fillReport(JasperCompileManager.compileReport(
				GeniisysAppletUtilTest.class.getResourceAsStream("/report.jrxml")), parameters, new JREmptyDataSource()), report);
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("/report.jrprint", report.toByteArray());
		files.put("/notes.txt", NOTES);
		// Port 0 asks for any free port; the real port is read back when building the server
		// address.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// For an unknown path, a length of -1 sends a 404 with no body, which is what the
			// missing-file test relies on.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
			{
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		http.start();
		server = "http://127.0.0.1:" + http.getAddress().getPort();
		applet = new GeniisysAppletUtil();
		applet.init();
		assertEquals(new Dimension(0, 0), applet.getSize());
	}

	@Test
	public void printsReportOnDefaultPrinterAndDeletesLocalCopy() throws Exception
	{
		// The count is taken before printing, so awaitPdf waits for a file added by this job.
		int pdfs = countPdfs();
		// The clicker starts first because the print call may not return until the dialog is
		// answered.
		answerDialog("Print");
		assertEquals("SUCCESS", applet.printJRPrintFileToPrinter(server + "/report.jrprint"));
		awaitPdf(pdfs);
		assertFalse(new File(home, "Geniisys/reports/report.jrprint").exists());
	}

	@Test
	public void printReportFailsOnMissingOrInvalidFile()
	{
		assertTrue(applet.printJRPrintFileToPrinter(server + "/missing.jrprint").startsWith("IOException occured"));
		// This file downloads fine but is not a report, so the expected failure comes from loading
		// it rather than from the transfer.
		assertTrue(applet.printJRPrintFileToPrinter(server + "/notes.txt").startsWith("Exception occured. Report printing failed"));
	}

	@Test
	public void printsBatchOnNamedPrinter() throws Exception
	{
		int pdfs = countPdfs();
		answerDialog("Print");
		assertEquals("SUCCESS", applet.printBatchJRPrintFileToPrinter(server + "/report.jrprint", "PDF"));
		awaitPdf(pdfs);
		// A null printer name is expected to fail with a JRException message.
		assertTrue(applet.printBatchJRPrintFileToPrinter(server + "/report.jrprint", null).startsWith("JRException occured"));
	}

	@Test
	public void selectPrinterReturnsChosenPrinterOrEmpty()
	{
		answerDialog("Print");
		assertEquals("PDF", applet.selectPrinter());
		answerDialog("Cancel");
		// Cancelling is expected to give an empty string, not null.
		assertEquals("", applet.selectPrinter());
	}

	@Test
	public void copiesFileToLocalFolder() throws Exception
	{
		assertEquals("SUCCESS##" + home + "/Geniisys/docs/", applet.copyFileToLocal(server + "/notes.txt", "docs"));
		assertArrayEquals(NOTES, Files.readAllBytes(new File(home, "Geniisys/docs/notes.txt").toPath()));
		// An empty folder name puts the file directly under Geniisys.
		assertEquals("SUCCESS##" + home + "/Geniisys/", applet.copyFileToLocal(server + "/notes.txt", ""));
		assertTrue(new File(home, "Geniisys/notes.txt").isFile());
		assertTrue(applet.copyFileToLocal("notes.txt", "docs").startsWith("MalformedURLException occured"));
		// A folder name that climbs out of Geniisys must be refused, and nothing may be created
		// outside it.
		assertTrue(applet.copyFileToLocal(server + "/notes.txt", "../outside").startsWith("File transfer failed"));
		assertFalse(new File(home, "outside").exists());
	}

	@Test
	public void sendsMessageThroughRealPopup() throws Exception
	{
		String message = "Report ready " + System.nanoTime();
		File messages = new File("stubs/messages.txt");
		applet.sendMessage(new File("stubs").getAbsolutePath() + "/", "jdoe", message);
		// The nanoTime suffix keeps a line left by an earlier run from ending the wait.
		while (!messages.isFile() || !new String(Files.readAllBytes(messages.toPath()), StandardCharsets.UTF_8).contains("jdoe: " + message + "\n"))
		{
			Thread.sleep(100);
		}
	}

	private static int countPdfs()
	{
		String[] names = PDF_FOLDER.list();
		// list returns null while the folder does not exist yet, which counts as zero files.
		return names == null ? 0 : names.length;
	}

	private static void awaitPdf(int before) throws InterruptedException
	{
		// The strict comparison means a single new file ends the wait.
		while (countPdfs() <= before)
		{
			Thread.sleep(200);
		}
	}

	/** Clicks the named button of the print dialog once it shows, as a user would. */
	private static void answerDialog(final String button)
	{
		Thread user = new Thread(() -> {
			try
			{
				while (!clickIn(Window.getWindows(), button))
				{
					Thread.sleep(100);
				}
			}
			catch (InterruptedException e)
			{
				return;
			}
		});
		// As a daemon, a clicker whose dialog never shows cannot keep the JVM alive after the
		// tests.
		user.setDaemon(true);
		user.start();
	}

	private static boolean clickIn(Component[] components, String button)
	{
		for (Component component : components)
		{
			// isShowing skips buttons of dialogs that were already closed but are still listed
			// among the windows.
			if (component instanceof AbstractButton && button.equals(((AbstractButton) component).getText()) && component.isShowing())
			{
				// The click is queued on the event dispatch thread instead of running on this
				// polling thread.
				SwingUtilities.invokeLater(((AbstractButton) component)::doClick);
				return true;
			}
			// Only dialogs are searched among top-level windows, so a button with the same label
			// in some other frame is never pressed.
			if (component instanceof Container && (!(component instanceof Window) || component instanceof Dialog)
					&& clickIn(((Container) component).getComponents(), button))
			{
				return true;
			}
		}
		return false;
	}
}
