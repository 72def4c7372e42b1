/*
 * Calls each script method by reflection, the way the engine does. It then checks what the script
 * got back, what was started on the activity, and the attributes and bytes of the spooled job.
 * Params map to attributes as follows: colorType 1 gives colour mode 1, duplexType 2 and 3 give
 * duplex modes 2 and 4, and orientationType 1 and 2 give landscape and portrait.
 */
package com.dorrobex.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ShadowPrintManager;
import stubs.ShadowPrintingWebView;

@RunWith(RobolectricTestRunner.class)
public class SysPrintPlusModuleTest {

	/**
	 * ret then err, joined by a space as call() does, with err left null on success.
	 */
	private static final String OK = "{\"status\":true} null";
	/**
	 * A tiny PDF body, compared byte for byte because the adapter copies files unchanged.
	 */
	private final byte[] pdf = "%PDF-1.4\n%%EOF\n".getBytes();
	private Activity activity;
	private SysPrintPlusModule module;

	@Before
	public void setUp() {
		ShadowPrintManager.jobs.clear();
		activity = Robolectric.setupActivity(Activity.class);
		// The web view's context is the activity, so intents the module starts are recorded on it.
		module = new SysPrintPlusModule(new UZWebView(activity));
	}

	/** Calls a method as a script does, and gives back what the script gets. */
	private String call(String method, String params) throws Exception {
		UZModuleContext context = new UZModuleContext(new JSONObject(params));
		SysPrintPlusModule.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
		// Runs main-looper posts so that the module's result has reached the context.
		shadowOf(Looper.getMainLooper()).idle();
		return context.ret + " " + context.err;
	}

	/** The only job's label, colour mode, duplex mode, media size and margins. */
	private static String job() {
		// Every caller expects exactly one job, so this also catches a duplicate print.
		assertEquals(1, ShadowPrintManager.jobs.size());
		PrintJobInfo info = ShadowPrintManager.jobs.get(0).job.getInfo();
		PrintAttributes a = info.getAttributes();
		// getMinMargins gives null when no margins were set.
		return info.getLabel() + " " + a.getColorMode() + " " + a.getDuplexMode() + " " + a.getMediaSize().getId() + " " + a.getMinMargins();
	}

	private static byte[] document() throws Exception {
		return Files.readAllBytes(ShadowPrintManager.jobs.get(0).document.toPath());
	}

	@Test
	public void hasPrintServiceReportsSupport() throws Exception {
		// A null params object works only while the method reads no params, since every opt call
		// in the context goes through it.
		assertEquals("{\"status\":true}", module.jsmethod_hasPrintService_sync(new UZModuleContext(null)).toString());
	}

	@Test
	public void toSystemPrintPageOpensPrintSettings() throws Exception {
		assertEquals(OK, call("toSystemPrintPage", "{}"));
		// The action is compared, not the whole intent.
		assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void printImgPrintsAnFsImage() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "wide.png"))) {
			// A 40 by 20 bitmap is wider than tall, and the job comes out landscape.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(OK, call("printImg", "{filePath:'fs://wide.png',jobName:'Photo',colorType:1}"));
		// Label Photo, colour mode 1, duplex 0, landscape, no margins.
		assertEquals("Photo 1 0 UNKNOWN_LANDSCAPE null", job());
	}

	@Test
	public void printPdfPrintsTheFileWithItsSettings() throws Exception {
		File file = new File(activity.getCacheDir(), "a.pdf");
		Files.write(file.toPath(), pdf);
		assertEquals(OK, call("printPdf", "{filePath:'" + file + "',jobName:'Invoice',"
				+ "margins:{marginLeft:500,marginBottom:250},colorType:1,duplexType:3,orientationType:1}"));
		// printPdf also starts the job monitor.
		assertEquals(PrintJobMonitorService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals("Invoice 1 4 UNKNOWN_LANDSCAPE " + new PrintAttributes.Margins(500, 0, 0, 250), job());
		assertArrayEquals(pdf, document());
	}

	@Test
	public void printPdfCopiesAWidgetFileFirstAndFailsTheWriteOfNoFile() throws Exception {
		Files.write(new File(activity.getCacheDir(), "b.pdf").toPath(), pdf);
		System.setProperty("widget", activity.getCacheDir().getPath());
		assertEquals(OK, call("printPdf", "{filePath:'widget://b.pdf'}"));
		assertArrayEquals(pdf, document());
		ShadowPrintManager.jobs.clear();
		call("printPdf", "{filePath:'/no/such.pdf'}");
		// The job is still created, and the open error reaches it through onWriteFailed.
		assertEquals("/no/such.pdf (No such file or directory)", ShadowPrintManager.jobs.get(0).failure);
	}

	@Test
	public void printWebPageAndPrintHtmlPrintWhatWasLoaded() throws Exception {
		assertEquals(OK, call("printWebPage", "{url:'https://example.com/a',jobName:'Web',colorType:1,duplexType:2,orientationType:2}"));
		// A second load on the same view, as a redirect would do, adds no job. The printed
		// document still holds the first URL.
		ShadowPrintingWebView.last.loadUrl("https://example.com/b");
		shadowOf(Looper.getMainLooper()).idle();
		// Web printing gets no margins.
		assertEquals("Web 1 2 UNKNOWN_PORTRAIT " + PrintAttributes.Margins.NO_MARGINS, job());
		assertEquals("https://example.com/a", new String(document()));
		ShadowPrintManager.jobs.clear();
		// With no colorType or duplexType given, printHtml ends up with colour mode 2 and duplex
		// 1.
		assertEquals(OK, call("printHtml", "{html:'<h1>Invoice 42</h1>',jobName:'Html',orientationType:1}"));
		assertEquals("Html 2 1 UNKNOWN_LANDSCAPE " + PrintAttributes.Margins.NO_MARGINS, job());
		assertEquals("<h1>Invoice 42</h1>", new String(document()));
	}

	@Test
	public void emptyRequiredFieldsAreRefused() throws Exception {
		String[][] cases = {{"printImg", "filePath"}, {"printPdf", "filePath"}, {"printWebPage", "url"}, {"printHtml", "html"}};
		for (String[] c : cases) {
			// Each empty required field is refused with status false and a message naming that
			// field.
			assertEquals("{\"status\":false} {\"msg\":\"" + c[1] + " is null\"}", call(c[0], "{" + c[1] + ":''}"));
		}
		// Not even a job was created for the refused calls.
		assertEquals(0, ShadowPrintManager.jobs.size());
	}
}
