package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page renderer, which Robolectric lacks: each load finishes at once (the client
 * hears of it when the main looper runs), and the print adapter writes what was loaded.
 */
@Implements(WebView.class)
public class ShadowPrintingWebView extends ShadowWebView {

	/** The last page made, so that a test can load it again as a redirect does. */
	public static WebView last;

	@Implementation
	@Override
	protected void setWebViewClient(WebViewClient client) {
		last = (WebView) realView;
		performSuccessfulPageLoadClientCallbacks();
		super.setWebViewClient(client);
	}

	@Implementation
	protected PrintDocumentAdapter createPrintDocumentAdapter() {
		return createPrintDocumentAdapter("document");
	}

	@Implementation
	protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
		String page = getLastLoadData() != null ? getLastLoadData().data : getLastLoadedUrl();
		return new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
				callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
				try {
					new FileOutputStream(destination.getFileDescriptor()).write(page.getBytes(StandardCharsets.UTF_8));
					callback.onWriteFinished(pages);
				} catch (IOException e) {
					callback.onWriteFailed(e.getMessage());
				}
			}
		};
	}
}
