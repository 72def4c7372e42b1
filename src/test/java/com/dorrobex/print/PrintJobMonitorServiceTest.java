/*
 * Runs the monitor service against the spooled jobs of the print stub. With no job it stops at
 * once. With one job it keeps checking until the stub marks it completed.
 */
package com.dorrobex.print;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowPrintManager;

@RunWith(RobolectricTestRunner.class)
public class PrintJobMonitorServiceTest {

	@Before
	public void setUp() {
		// The job list is static, so jobs from other tests are dropped first.
		ShadowPrintManager.jobs.clear();
	}

	private static PrintJobMonitorService start() {
		// startCommand runs the first check synchronously, before returning.
		return Robolectric.buildService(PrintJobMonitorService.class).create().startCommand(0, 1).get();
	}

	@Test
	public void stopsItselfWithNoJob() {
		assertTrue(shadowOf(start()).isStoppedBySelf());
	}

	@Test
	public void keepsLookingUntilTheJobEnds() {
		Context context = RuntimeEnvironment.getApplication();
		((PrintManager) context.getSystemService(Context.PRINT_SERVICE))
				.print("Invoice", new PdfDocumentAdapter(context, new File("pom.xml")), new PrintAttributes.Builder().build());
		PrintJobMonitorService service = start();
		// At one second the job is still queued, so the check posted another.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertFalse(shadowOf(service).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		// By three seconds the two-second completion has run, and a check found no job active.
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
