/*
 * Unlike Android, print() runs start, layout and write at once and returns afterwards; Android's
 * print() only opens the print dialog. Completion comes from a fixed two-second timer. The static
 * job list is never cleared here.
 */
package stubs;

import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's print system, which Robolectric lacks (no dialog or printer): each job is
 * kept and spooled at once through its adapter's start, layout, write into a file and finish; the
 * printer completes a written job two seconds later on the main looper.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

	/** A job with the file its document went to, or why the write failed; the write reports here. */
	public static class Spooled extends PrintDocumentAdapter.WriteResultCallback {
		public PrintJob job;
		public File document;
		public CharSequence failure;
		final PrintJobInfo info = new PrintJobInfo();
		PrintDocumentAdapter adapter;
		ParcelFileDescriptor destination;

		@Override
		public void onWriteFinished(PageRange[] pages) {
			end(PrintJobInfo.STATE_QUEUED, null);
			new Handler(Looper.getMainLooper()).postDelayed(() -> info.setState(PrintJobInfo.STATE_COMPLETED), 2000);
		}

		@Override
		public void onWriteFailed(CharSequence error) {
			end(PrintJobInfo.STATE_FAILED, error);
		}

		@Override
		public void onWriteCancelled() {
			end(PrintJobInfo.STATE_CANCELED, null);
		}

		private void end(int state, CharSequence error) {
			failure = error;
			info.setState(state);
			adapter.onFinish();
			FileUtils.closeQuietly(destination);
		}
	}

	/** Static as the print system outlives a context: a test clears it first. */
	public static final List<Spooled> jobs = new ArrayList<>();

	@RealObject
	private PrintManager realManager;

	@Implementation
	protected List<PrintJob> getPrintJobs() {
		// Returns every job in the static list, not only this app's jobs as Android does.
		return jobs.stream().map(spooled -> spooled.job).collect(Collectors.toList());
	}

	@Implementation
	protected PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
		return jobs.stream().filter(spooled -> spooled.info.getId().equals(printJobId)).findFirst().get().info;
	}

	@Implementation
	protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		Spooled spooled = new Spooled();
		spooled.info.setId(new PrintJobId());
		spooled.info.setLabel(printJobName);
		spooled.info.setAttributes(attributes);
		spooled.info.setState(PrintJobInfo.STATE_CREATED);
		spooled.job = ReflectionHelpers.callConstructor(PrintJob.class,
				ClassParameter.from(PrintJobInfo.class, spooled.info), ClassParameter.from(PrintManager.class, realManager));
		spooled.document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spool" + jobs.size());
		jobs.add(spooled);
		CancellationSignal signal = new CancellationSignal();
		spooled.adapter = documentAdapter;
		documentAdapter.onStart();
		documentAdapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo document, boolean changed) {
				try {
					spooled.destination = ParcelFileDescriptor.open(spooled.document, ParcelFileDescriptor.MODE_READ_WRITE
							| ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, spooled.destination, signal, spooled);
			}

			@Override
			public void onLayoutFailed(CharSequence error) {
				spooled.onWriteFailed(error);
			}

			@Override
			public void onLayoutCancelled() {
				spooled.onWriteCancelled();
			}
		}, null);
		return spooled.job;
	}
}
