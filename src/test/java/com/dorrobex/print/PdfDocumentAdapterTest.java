/*
 * Checks the adapter's layout info and shows that a cancelled signal stops both layout and write.
 */
package com.dorrobex.print;

import static org.junit.Assert.assertEquals;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfDocumentAdapterTest {

	private String outcome;

	@Test
	public void layoutDescribesTheDocumentAndBothStepsHonourCancellation() throws Exception {
		File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out");
		// pom.xml must exist in the working folder and hold bytes, because otherwise write fails
		// or finishes without calling onWriteCancelled and the outcome stays "layout cancelled".
		PdfDocumentAdapter adapter = new PdfDocumentAdapter(null, new File("pom.xml"));
		PrintDocumentAdapter.LayoutResultCallback callback = new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
				outcome = info.getName() + " " + info.getContentType() + " " + info.getPageCount();
			}

			@Override
			public void onLayoutCancelled() {
				outcome = "layout cancelled";
			}
		};
		CancellationSignal signal = new CancellationSignal();
		adapter.onLayout(null, null, signal, callback, null);
		// Name, content type and unknown page count, joined by spaces as the callback builds them.
		assertEquals("pom.xml " + PrintDocumentInfo.CONTENT_TYPE_DOCUMENT + " " + PrintDocumentInfo.PAGE_COUNT_UNKNOWN, outcome);
		// A signal stays cancelled, so the same one also stops the write below.
		signal.cancel();
		adapter.onLayout(null, null, signal, callback, null);
		assertEquals("layout cancelled", outcome);
		try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE)) {
			adapter.onWrite(null, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
				@Override
				public void onWriteCancelled() {
					outcome = "write cancelled";
				}
			});
		}
		assertEquals("write cancelled", outcome);
		// Zero bytes, because the check runs before the first chunk is written.
		assertEquals(0, out.length());
	}
}
