/*
 * Exposes Android system printing to script callers as module methods that print a PDF file, a web
 * page, an HTML string or an image, open the print settings screen, or report whether the platform
 * can print. Each print method reads its options from the call context and maps small integer
 * codes to print attributes. It then hands a document adapter to the shared print helper, which
 * starts PrintJobMonitorService and passes the job to PrintManager. Results go back as a JSON
 * object with a boolean status, plus an error object carrying msg on failure. Web and HTML
 * printing finish asynchronously: a hidden WebView is kept in the loading list until its page
 * finishes, and only then is the job created and success reported.
 */
package com.dorrobex.print;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.Settings;
import android.support.v4.print.PrintHelper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SysPrintPlusModule extends UZModule {

	/** Pages still loading, held here so they are not collected first; each prints once. */
	private final List<WebView> loading = new ArrayList<>();

	public SysPrintPlusModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * Opens the system print settings screen and reports status true as soon as the activity has
	 * been started, without waiting for the user to return.
	 */
	public void jsmethod_toSystemPrintPage(UZModuleContext moduleContext) {
		Intent intent = new Intent(Settings.ACTION_PRINT_SETTINGS);
		startActivity(intent);
		JSONObject ret = new JSONObject();
		setJSONObject(ret, "status", true);
		moduleContext.success(ret);
	}

    /**
     * 打印pdf文件    [Android4.4支持]
     * @param moduleContext
     */
    public void jsmethod_printPdf(UZModuleContext moduleContext){
        // Option codes shared by the PDF, web and HTML methods: colorType 2 (default) means color
        // and any other value monochrome; duplexType 2 means long edge, 3 short edge, anything
        // else none; orientationType 2 (default) means portrait and any other value landscape.
        String filePath = moduleContext.optString("filePath");
        JSONObject margins = moduleContext.optJSONObject("margins");
        String jobName = moduleContext.optString("jobName", "robot");
        int colorType = moduleContext.optInt("colorType", 2);
        int duplexType = moduleContext.optInt("duplexType", 1);
        int orientationType = moduleContext.optInt("orientationType", 2);

        if (TextUtils.isEmpty(filePath)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "filePath is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // For example, colorType 1 or 5 both give COLOR_MODE_MONOCHROME, because only the value 2
        // selects color.
        int colorMode = colorType == 2 ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;

        int marginLeft, marginTop, marginRight, marginBottom;
        // Margins default to zero on every side when the margins object is absent. A present
        // object may also set only some keys, leaving the others at zero.
        marginLeft = marginTop = marginRight = marginBottom = 0;

        if(margins != null){
            marginLeft = margins.optInt("marginLeft", 0);
            marginTop = margins.optInt("marginTop", 0);
            marginRight = margins.optInt("marginRight", 0);
            marginBottom = margins.optInt("marginBottom", 0);
        }

        // PrintManager and PrintAttributes need API 19 (KitKat). Older devices get the
        // unsupported-print error instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String realPath = makeRealPath(filePath);
                File file = new File(realPath);

                // widget resources are copied to a temporary cache file first
                if (filePath.startsWith("widget://")) {
                    // The widget path is read in full into memory and written to the app cache
                    // directory, so that PdfDocumentAdapter always receives a plain File. Paths
                    // with other schemes are used directly as the resolved file.
                    InputStream inputStream = UZUtility.guessInputStream(makeRealPath(filePath));
                    byte[] bytes = new byte[inputStream.available()];
                    new DataInputStream(inputStream).readFully(bytes);
                    inputStream.close();
                    File dir = context().getCacheDir();

                    Date date = new Date();
                    // The cache file is named by the current epoch milliseconds, for example
                    // 1700000000000.tmp, so separate calls normally get separate files.
                    String fileName = date.getTime() + ".tmp";

                    file = new File(dir, fileName);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(bytes);
                    fileOutputStream.close();
                }
                
				PrintAttributes.Builder b = new PrintAttributes.Builder();
                b.setColorMode(colorMode);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Duplex mode can only be set from API 23 (M). On 19–22 the duplex option is
                    // ignored and the system default applies.
                    b.setDuplexMode(duplexType == 2 ? PrintAttributes.DUPLEX_MODE_LONG_EDGE : (duplexType == 3 ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE : PrintAttributes.DUPLEX_MODE_NONE));
                }

                // PrintAttributes.Margins values are in mils (thousandths of an inch), so
                // marginLeft 500 asks for half an inch.
                b.setMinMargins(new PrintAttributes.Margins(marginLeft, marginTop, marginRight, marginBottom));

                if(orientationType == 2){
                    // The UNKNOWN_* media sizes carry only orientation, not paper dimensions. The
                    // user or printer still chooses the actual paper in the print dialog.
                    b.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
                }else{
                    b.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
                }

                // Success is reported once the job has been handed to the print framework and the
                // dialog is shown, not when printing completes or is cancelled.
                print(jobName, new PdfDocumentAdapter(context(), file), b.build());

                JSONObject ret = new JSONObject();
                setJSONObject(ret, "status", true);
                moduleContext.success(ret);
            } catch (IOException e) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "msg", e.getMessage());
                moduleContext.error(ret, err, true);
            }
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "打印不支持");
            moduleContext.error(ret, err, true);
        }
    }

    /**
     * 调用系统打印打印网页    [Android4.4支持]
     * @param moduleContext
     */
    public void jsmethod_printWebPage(final UZModuleContext moduleContext) {
        String url = moduleContext.optString("url");
        final String jobName = moduleContext.optString("jobName", "robot");
        int colorType = moduleContext.optInt("colorType", 2);
        int duplexType = moduleContext.optInt("duplexType", 1);
        int orientationType = moduleContext.optInt("orientationType", 2);
        JSONObject margins = moduleContext.optJSONObject("margins");

        // The URL is only checked for emptiness; any non-empty string is passed straight to
        // WebView.loadUrl.
        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "url is null");
            moduleContext.error(ret, err, true);
            return;
        }

        int colorMode = colorType == 2 ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;

        int marginLeft, marginTop, marginRight, marginBottom;
        marginLeft = marginTop = marginRight = marginBottom = 0;

        if (margins != null) {
            marginLeft = margins.optInt("marginLeft", 0);
            marginTop = margins.optInt("marginTop", 0);
            marginRight = margins.optInt("marginRight", 0);
            marginBottom = margins.optInt("marginBottom", 0);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The builder is final because the page-finished callback builds the attributes later,
			// after loading completes.
			final PrintAttributes.Builder b = new PrintAttributes.Builder();
			b.setColorMode(colorMode);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				b.setDuplexMode(duplexType == 2 ? PrintAttributes.DUPLEX_MODE_LONG_EDGE : (duplexType == 3 ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE : PrintAttributes.DUPLEX_MODE_NONE));
			}

			b.setMinMargins(new PrintAttributes.Margins(marginLeft, marginTop, marginRight, marginBottom));
			if(orientationType == 2){
				b.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
			}else{
				b.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
			}

			// The WebView is never attached to a layout; it exists only to render the page for the
			// print adapter.
			WebView webView = new WebView(activity());
			// The list entry keeps the WebView referenced while it loads. It also acts as the
			// once-only flag that the callback checks.
			loading.add(webView);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// onPageFinished can fire more than once for a single load, for example on
					// redirects. Removing the view succeeds only on the first call, so later calls
					// return without printing or calling success again.
					if (!loading.remove(view)) {
						return;
					}
					// The callback runs on the UI thread after the page has rendered.
					// createPrintDocumentAdapter must be called at this point, because an adapter
					// created before the page finishes would not include the loaded content.
					print(jobName, view.createPrintDocumentAdapter(), b.build());

					JSONObject ret = new JSONObject();
					setJSONObject(ret, "status", true);
					moduleContext.success(ret);
				}
			});
			// Loading starts only after the client is installed, so the first finish event is
			// always seen by the callback above.
			webView.loadUrl(url);
		} else {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			setJSONObject(ret, "status", false);
			setJSONObject(err, "msg", "打印不支持");
			moduleContext.error(ret, err, true);
		}
    }

    /**
     * 调用系统打印打印html内容    [Android4.4支持]
     * @param moduleContext
     */
    public void jsmethod_printHtml(final UZModuleContext moduleContext) {
        String html = moduleContext.optString("html");
        final String jobName = moduleContext.optString("jobName", "robot");
        int colorType = moduleContext.optInt("colorType", 2);
        int duplexType = moduleContext.optInt("duplexType", 1);
        int orientationType = moduleContext.optInt("orientationType", 2);
        JSONObject margins = moduleContext.optJSONObject("margins");

        if (TextUtils.isEmpty(html)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "html is null");
            moduleContext.error(ret, err, true);
            return;
        }

        int colorMode = colorType == 2 ? PrintAttributes.COLOR_MODE_COLOR : PrintAttributes.COLOR_MODE_MONOCHROME;

        int marginLeft, marginTop, marginRight, marginBottom;
        marginLeft = marginTop = marginRight = marginBottom = 0;

        if (margins != null) {
            marginLeft = margins.optInt("marginLeft", 0);
            marginTop = margins.optInt("marginTop", 0);
            marginRight = margins.optInt("marginRight", 0);
            marginBottom = margins.optInt("marginBottom", 0);
        }

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Attribute setup mirrors the web page method: color, duplex on API 23 and above,
			// margins in mils, and orientation-only media size.
			final PrintAttributes.Builder b = new PrintAttributes.Builder();
			b.setColorMode(colorMode);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				b.setDuplexMode(duplexType == 2 ? PrintAttributes.DUPLEX_MODE_LONG_EDGE : (duplexType == 3 ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE : PrintAttributes.DUPLEX_MODE_NONE));
			}

			b.setMinMargins(new PrintAttributes.Margins(marginLeft, marginTop, marginRight, marginBottom));
			if(orientationType == 2){
				b.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_PORTRAIT);
			}else{
				b.setMediaSize(PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE);
			}

			WebView webView = new WebView(activity());
			loading.add(webView);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// Same once-only guard as the web page method: a repeated finish event for
					// this view finds it already removed and does nothing.
					if (!loading.remove(view)) {
						return;
					}
					// The overload taking a document name exists only from API 21 (Lollipop). On
					// 19–20 the unnamed adapter is used, and jobName still names the print job
					// itself.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						print(jobName, view.createPrintDocumentAdapter(jobName), b.build());
					} else {
						print(jobName, view.createPrintDocumentAdapter(), b.build());
					}

					JSONObject ret = new JSONObject();
					setJSONObject(ret, "status", true);
					moduleContext.success(ret);
				}
			});
			// A null encoding means the HTML is taken as plain text rather than base64. The
			// charset in the MIME type tells the WebView how to decode the characters.
			webView.loadData(html, "text/html; charset=UTF-8", null);
		} else {
			JSONObject ret = new JSONObject();
			JSONObject err = new JSONObject();
			setJSONObject(ret, "status", false);
			setJSONObject(err, "msg", "打印不支持");
			moduleContext.error(ret, err, true);
		}
    }

    /**
     * 调用系统打印打印图片    [Android4.4支持]
     * @param moduleContext
     */
    public void jsmethod_printImg(UZModuleContext moduleContext){
        // Image printing goes through PrintHelper rather than a document adapter, so it takes
        // scaleType instead of margins or duplex settings.
        String filePath = moduleContext.optString("filePath");
        String jobName = moduleContext.optString("jobName", "robot");
        int scaleType = moduleContext.optInt("scaleType", 1);
        int colorType = moduleContext.optInt("colorType", 2);
        int orientationType = moduleContext.optInt("orientationType", 2);

        if (TextUtils.isEmpty(filePath)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "msg", "filePath is null");
            moduleContext.error(ret, err, true);
            return;
        }

        // scaleType 2 fills the page, cropping as needed; any other value fits the whole image
        // inside the page. colorType and orientationType follow the same 2-means-color and
        // 2-means-portrait rule as the other methods.
        int scaleMode = scaleType == 2 ? PrintHelper.SCALE_MODE_FILL : PrintHelper.SCALE_MODE_FIT;
        int color = colorType == 2 ? PrintHelper.COLOR_MODE_COLOR : PrintHelper.COLOR_MODE_MONOCHROME;
        int orientation = orientationType == 2 ? PrintHelper.ORIENTATION_PORTRAIT : PrintHelper.ORIENTATION_LANDSCAPE;

        PrintHelper printHelper = new PrintHelper(activity());
        printHelper.setScaleMode(scaleMode);
        printHelper.setColorMode(color);
        printHelper.setOrientation(orientation);
        // The path is resolved the same way as for PDFs and decoded into a bitmap before being
        // handed to the print dialog. Success is reported right after that, without waiting for
        // the dialog to close.
        printHelper.printBitmap(jobName, UZUtility.getLocalImage(makeRealPath(filePath)));

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret);
    }

    /**
     * Synchronous variant: the result is returned directly to the caller instead of through a
     * callback. Status is true when the OS version supports the print framework (API 19 or later).
     */
    public ModuleResult jsmethod_hasPrintService_sync(UZModuleContext moduleContext) {
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", PrintHelper.systemSupportsPrint());
        return new ModuleResult(ret);
    }

    private PrintJob print(String jobName, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        // The monitor service is started before each print job, ahead of the PrintManager call.
        Intent i = new Intent(context(), PrintJobMonitorService.class);
        activity().startService(i);
        // Get a print manager instance
        PrintManager printManager = (PrintManager) activity().getSystemService(Context.PRINT_SERVICE);
        // PrintManager.print opens the system print dialog for this adapter and returns the
        // created PrintJob. Every caller ignores the returned job.
        return printManager.print(jobName, documentAdapter, printAttributes);
    }

    /**
     * If put fails, the failure is only logged and the key is left out. The caller still sends the
     * object, which may then lack status or msg.
     */
    private void setJSONObject(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
