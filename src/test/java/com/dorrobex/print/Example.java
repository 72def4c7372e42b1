/*
 * Runs the module under Robolectric with AsyncTask work done inline. It prints the call's result
 * and the intents sent, then runs the monitor service by hand. It dumps each spooled job with its
 * document or its failure. Finally it moves the clock on to see whether the monitor stopped.
 */
package com.dorrobex.print;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.print.PrintJobInfo;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShadowPrintManager;

/**
 * Does the engine's part for one call: -Dcall names the method, -Dparams gives its JSON params.
 * Prints what the script gets back, then what reached Android.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// AsyncTask bodies now run synchronously on the calling thread, so they finish within the
		// call.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Sends Log output, including the monitor's state lines, to standard output.
		ShadowLog.stream = System.out;
		SysPrintPlusModule module = new SysPrintPlusModule(new UZWebView(activity));
		String call = System.getProperty("call", "hasPrintService");
		UZModuleContext context = new UZModuleContext(new JSONObject(System.getProperty("params", "{}")));
		if (call.equals("hasPrintService")) {
			// The default call is the one synchronous method, so it is called directly and its
			// ModuleResult printed.
			System.out.println("result: " + module.jsmethod_hasPrintService_sync(context));
		} else {
			// An unknown name throws NoSuchMethodException here.
			SysPrintPlusModule.class.getMethod("jsmethod_" + call, UZModuleContext.class).invoke(module, context);
			// Runs work posted to the main looper, so that ret and err are set before they are
			// printed.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("ret: " + context.ret + "\nerr: " + context.err);
		}

		// Both getters give null when nothing was started.
		System.out.println("activity started: " + shadowOf(activity).getNextStartedActivity());
		Intent service = shadowOf(activity).getNextStartedService();
		System.out.println("service started: " + service);
		// Robolectric only records a started service: Android's part is to run it.
		PrintJobMonitorService monitor = service == null ? null
				: Robolectric.buildService(PrintJobMonitorService.class, service).create().startCommand(0, 1).get();
		for (ShadowPrintManager.Spooled spooled : ShadowPrintManager.jobs) {
			PrintJobInfo info = spooled.job.getInfo();
			System.out.println("print job: " + info.getLabel() + " " + info.getAttributes());
			if (info.getState() == PrintJobInfo.STATE_FAILED) {
				System.out.println("write failed: " + spooled.failure);
			} else {
				byte[] document = Files.readAllBytes(spooled.document.toPath());
				// ISO-8859-1 maps each byte to one character, and anything outside printable ASCII
				// shows as a dot, so the text keeps the byte count.
				System.out.println("document, " + document.length + " bytes: " + new String(document, "ISO-8859-1").replaceAll("[^ -~]", "."));
			}
		}
		// Five seconds passes the printer's two-second completion, so a later one-second check
		// finds no active job.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		if (monitor != null) {
			System.out.println("monitor stopped itself: " + shadowOf(monitor).isStoppedBySelf());
		}
	}
}
