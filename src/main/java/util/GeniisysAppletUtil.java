/*
 * Applet helper that lets a web page run client-side actions: copying a server file into a folder
 * under the user's home, printing a downloaded JasperReports print file, choosing a printer, and
 * starting an external messaging executable. Each public method runs its work inside
 * AccessController.doPrivileged, so file, network and process access is checked against the
 * applet's own permissions. Both print methods share one flow. They take the last URL segment as
 * the file name, reject paths that normalize outside the reports folder, copy the URL's bytes,
 * hand the file to a JRPrintServiceExporter, then close the streams and delete the copy. Results
 * come back as strings ("SUCCESS" or an HTML error message) rather than as exceptions.
 */
package util;

import java.applet.Applet;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.HashPrintServiceAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.PrinterName;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimplePrintServiceExporterConfiguration;

public class GeniisysAppletUtil extends Applet {

	private static final long serialVersionUID = -3919624225403107745L;
	
	public void init()
	{
		// A zero size gives the applet no visible area on the page; it exists only to expose these
		// methods.
		this.setSize(0, 0);
	}

	/**
	 * Downloads the report at url into the reports folder and prints it on the service of the
	 * default PrinterJob, showing the print dialog. Returns "SUCCESS" or an error text containing
	 * "<br/>" for display in the page.
	 */
	public String printJRPrintFileToPrinter(final String url)
	{
		return AccessController.doPrivileged(
			    new PrivilegedAction<String>() {
			        public String run() {
						String userHome = System.getProperty("user.home");
						String message = "";
						File outFile, file = null;
						InputStream inputFile = null;
						FileOutputStream out = null;
						String reportName = "";
						try
						{
							System.out.println( userHome );
							reportName = url.substring(url.lastIndexOf( "/" )+1,url.length());
							outFile = new File(userHome + "/Geniisys/reports/" + reportName);
							// Normalizing collapses "..", so a name of ".." resolves to the parent
							// of reports and is rejected before anything is written. The thrown
							// IOException lands in the IOException catch below.
							if (!outFile.toPath().normalize().startsWith(Paths.get(userHome, "Geniisys", "reports").normalize()))
							{
								throw new IOException(outFile.getPath() + " is outside " + userHome + "/Geniisys/reports/");
							}
							System.out.println( "Before file reading..." );
							File localWriteFolder = new File(userHome + "/Geniisys/reports/" );
							localWriteFolder.setWritable(true);
							System.out.println( "after set write..." );
							localWriteFolder.setReadable(true);
							// mkdirs creates reports and any missing parents; its false result
							// when the folder already exists is ignored.
							localWriteFolder.mkdirs();
							URL copyURL = new URL(url);
							inputFile = copyURL.openStream();
							out = new FileOutputStream(outFile);
							System.out.println("Transferring data to " +outFile.getPath());
							System.out.println("From " + url );
							int c;

							// Copies one byte at a time until read returns -1 at the end of the
							// stream.
							while ((c = inputFile.read()) != -1) {
								out.write(c);
							}
							// The stream stays open until the finally block, so flushing here
							// makes the whole file visible to the exporter that reads it next.
							out.flush();
							System.out.println("Data transfer complete...");
							
							// file is set only after a complete copy, so the finally block deletes
							// the local copy only in that case; a partial file from a failed
							// download is left in place.
							file = outFile;
							PrinterJob pj = PrinterJob.getPrinterJob();
							PrintService ps = pj.getPrintService();
							JRPrintServiceExporter exporter = new JRPrintServiceExporter();
							PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
							
							exporter.setExporterInput(new SimpleExporterInput(file));
							
							SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
							configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
							// The default service's attributes point the exporter at that printer;
							// the print dialog enabled below still lets the user pick another.
							configuration.setPrintServiceAttributeSet(ps.getAttributes());
							configuration.setDisplayPageDialog(false);
							configuration.setDisplayPrintDialog(true);
							
							exporter.setConfiguration(configuration);
							exporter.exportReport();
							message = "SUCCESS";
						} 
						catch (IllegalArgumentException e) {
							// MalformedURLException is caught before IOException, its superclass.
							// The final Exception catch takes every other failure, so the method
							// always returns a string.
							message = "IllegalArgumentException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (JRException e) {
							message = "JRException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (MalformedURLException e) {
							message = "MalformedURLException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (IOException e) {
							message = "IOException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch(Exception e) {
								message = "Exception occured. Report printing failed. <br/>Cause: " + e.getMessage();
								e.printStackTrace();
						} 
						finally {
							// the local copy of the report is removed once printing is done
							try {
								// A failure while closing replaces the message, even a "SUCCESS"
								// already set.
								if (inputFile != null)
									inputFile.close();
								if (out != null)
									out.close();
								if(file != null && file.isFile()){
									file.delete();
								}
							} catch (IOException e) {
								message = "IOException occured. Report printing failed. <br/>Cause: " + e.getMessage();
								e.printStackTrace();
							}
						}return message;
        }});
	}

	/**
	 * Opens the native print dialog and returns the chosen service's name, "" if the user cancels,
	 * or an error text if the dialog throws.
	 */
	public String selectPrinter()
	{
		return AccessController.doPrivileged(
			    new PrivilegedAction<String>() {
			        public String run() {
						String message = null;
						try
						{
							
							PrinterJob pj = PrinterJob.getPrinterJob();
							if (pj.printDialog())
							{
								message = pj.getPrintService().getName();
							}
							else message = "";
							// Logs the job's current service whether or not the user confirmed the
							// dialog.
							System.out.println(pj.getPrintService().getName());
						} 
						catch(Exception e) {
								message = "Exception occured. Report printing failed. <br/>Cause: " + e.getMessage();
								e.printStackTrace();
						} 
						return message;
					}
			});
	}

	/**
	 * Follows the same download, print and cleanup steps as printJRPrintFileToPrinter, but targets
	 * a printer chosen by name through a PrinterName attribute instead of the default job's
	 * service.
	 */
	public String printBatchJRPrintFileToPrinter(final String url,final String printerName)
	{
		return AccessController.doPrivileged(
			    new PrivilegedAction<String>() {
			        public String run() {
						String userHome = System.getProperty("user.home");
						String message = "";
						File outFile, file = null;
						InputStream inputFile = null;
						FileOutputStream out = null;
						String reportName = "";
						try
						{
							System.out.println( userHome );
							reportName = url.substring(url.lastIndexOf( "/" )+1,url.length());
							outFile = new File(userHome + "/Geniisys/reports/" + reportName);
							if (!outFile.toPath().normalize().startsWith(Paths.get(userHome, "Geniisys", "reports").normalize()))
							{
								throw new IOException(outFile.getPath() + " is outside " + userHome + "/Geniisys/reports/");
							}
							System.out.println( "Before file reading..." );
							File localWriteFolder = new File(userHome + "/Geniisys/reports/" );
							localWriteFolder.setWritable(true);
							System.out.println( "after set write..." );
							localWriteFolder.setReadable(true);
							localWriteFolder.mkdirs();
							URL copyURL = new URL(url);
							inputFile = copyURL.openStream();
							out = new FileOutputStream(outFile);
							System.out.println("Transferring data to " +outFile.getPath());
							System.out.println("From " + url );
							int c;

							while ((c = inputFile.read()) != -1) {
								out.write(c);
							}
							out.flush();
							System.out.println("Data transfer complete...");
							
							file = outFile;
							System.out.println("Setting selected printer...");
							PrintServiceAttributeSet printServiceAttributeSet = new HashPrintServiceAttributeSet();
							// PrinterName does not accept a null value, so a null printerName
							// becomes an empty name; the null locale means the default locale.
							printServiceAttributeSet.add(new PrinterName((printerName == null ? "" : printerName),null));
							JRPrintServiceExporter exporter = new JRPrintServiceExporter();
							PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();

							System.out.println("Setting export parameters...");
							System.out.println("Printer name : " + printerName);
							exporter.setExporterInput(new SimpleExporterInput(file));
							
							SimplePrintServiceExporterConfiguration configuration = new SimplePrintServiceExporterConfiguration();
							configuration.setPrintRequestAttributeSet(printRequestAttributeSet);
							configuration.setPrintServiceAttributeSet(printServiceAttributeSet);
							configuration.setDisplayPageDialog(false);
							// The print dialog still appears, so the user can confirm or change
							// the named printer before the job is sent.
							configuration.setDisplayPrintDialog(true);
									
							exporter.setConfiguration(configuration);
							exporter.exportReport();
							System.out.println("Report exported.");
							message = "SUCCESS";
						} 
						catch (IllegalArgumentException e) {
							message = "IllegalArgumentException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (JRException e) {
							message = "JRException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (MalformedURLException e) {
							message = "MalformedURLException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (IOException e) {
							message = "IOException occured. Report printing failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch(Exception e) {
								message = "Exception occured. Report printing failed. <br/>Cause: " + e.getMessage();
								e.printStackTrace();
						} 
						finally {
							// the local copy of the report is removed once printing is done
							try {
								if (inputFile != null)
									inputFile.close();
								if (out != null)
									out.close();
								if(file != null && file.isFile()){
									file.delete();
								}
							} catch (IOException e) {
								message = "IOException occured. Report printing failed. <br/>Cause: " + e.getMessage();
								e.printStackTrace();
							}
						}return message;
        }});
	}
	
	/**
	 * Copies url into the app folder under the user's home, inside subFolder when one is given.
	 * Returns "SUCCESS##" followed by the folder path, so a caller splits on "##" to get the
	 * location; otherwise it returns an error text.
	 */
	public String copyFileToLocal(final String url, final String subFolder)
	{
		return AccessController.doPrivileged(
			    new PrivilegedAction<String>() {
			        public String run() {
						String userHome = System.getProperty("user.home");
						
						System.out.println(userHome);
						String fileName = url.substring(url.lastIndexOf( "/" ) + 1,url.length());
						String filePath = userHome + "/Geniisys/";
						// A null or empty subFolder puts the file directly in the root folder.
						if (subFolder != null && !subFolder.isEmpty()){
							filePath += subFolder + "/";
						}
						File outFile = new File(filePath + fileName);
						Path root = Paths.get(userHome, "Geniisys").normalize();
						// Both the folder and the file are checked. With subFolder "../x", the
						// folder path normalizes to the user's home plus "x", which is outside
						// root, so it is rejected. The rejection is returned directly, before any
						// folder is created or the URL is opened.
						if (!Paths.get(filePath).normalize().startsWith(root) || !outFile.toPath().normalize().startsWith(root))
						{
							return "File transfer failed. <br/>Cause: " + outFile.getPath() + " is outside " + root;
						}
						File localWriteFolder = new File(filePath);
						localWriteFolder.setWritable(true);
						localWriteFolder.setReadable(true);
						System.out.println("After file reading..." );
						localWriteFolder.mkdirs();
						
						String message = null;
						FileOutputStream out = null;
						InputStream inputFile = null;
						try
						{
							URL copyURL = new URL(url);
							System.out.println("Opening connection to " + url + "...");
							URLConnection urlC = copyURL.openConnection();
							// Caching is turned off so each call fetches the resource from the
							// server rather than a cached copy.
							urlC.setUseCaches(false);
							System.out.print("Copying resource (type: " + urlC.getContentType());
							// getLastModified returns 0 when the server gives no date, so the log
							// then shows the epoch.
							Date date = new Date(urlC.getLastModified());
							System.out.println(", modified on: " + date.toString() + ")...");
							System.out.println("USE CACHES : " + urlC.getUseCaches());
							inputFile = urlC.getInputStream();
							out = new FileOutputStream(outFile);
							System.out.println("Transferring data to " + outFile.getPath());
							System.out.println("From " + url);
							int c;

							while ((c = inputFile.read()) != -1) {
								out.write(c);
							}
							inputFile.close();
							out.flush();
							System.out.println("Data transfer complete...");
							message = "SUCCESS##" + filePath;
						} 
						catch (MalformedURLException e) {
							message = "MalformedURLException occured. File transfer failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						} 
						catch (FileNotFoundException e) {
							// This fires when the output file cannot be opened, or, over HTTP,
							// when the server answers that the resource is missing.
							message = "FileNotFoundException occured. File transfer failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						catch (IOException e) {
							message = "IOException occured. File transfer failed. <br/>Cause: " + e.getMessage();
							e.printStackTrace();
						}
						finally {
							if (inputFile != null)
								try {
									inputFile.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							if (out != null)
								try {
									out.close();
								} catch (IOException e) {
									// Only a close failure on the output replaces the message,
									// even "SUCCESS"; a close failure on the input is just logged.
									message = "IOException occured. File transfer failed. <br/>Cause: " + e.getMessage();
									e.printStackTrace();
								}
						}
						return message;
					}
        		}
			    );
	}

	/**
	 * Starts an executable, named by popupDir followed by a fixed file name, with "-send", the
	 * user and the message as arguments. popupDir is joined directly, so it must end with a path
	 * separator.
	 */
	public void sendMessage(final String popupDir,final String user,final String message)
	{
		AccessController.doPrivileged(
			    new PrivilegedAction<Object>() {
			        public Object run() {
						
						try {
							// Each value is passed as its own array element, so spaces in user or
							// message stay within one argument. String.valueOf turns null into
							// "null". The process is neither awaited nor read, and an IOException
							// such as a missing executable is only logged.
							Runtime.getRuntime().exec(new String[] {
									popupDir + "realpopup.exe", "-send", String.valueOf(user), String.valueOf(message), "-noactivate" });
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}
			    }
			    );
	}
}
