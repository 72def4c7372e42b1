package com.dorrobex.print;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows this app's print jobs, logging each job's label and state whenever it changes, and
 * looks again every second while any job is still created, queued, started or blocked; then it
 * stops itself.
 */
public class PrintJobMonitorService extends Service implements Runnable {

	private static final String TAG = "PrintJobMonitor";
	private static final long CHECK_INTERVAL_MS = 1000;
	// Indexed by PrintJobInfo's STATE_ constants.
	private static final String[] STATES = {"", "created", "queued", "started", "blocked", "completed", "failed", "canceled"};

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<PrintJobId, Integer> states = new HashMap<>();
	private boolean checking;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start finds the round of checks already going.
		if (!checking) {
			checking = true;
			run();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void run() {
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		boolean active = false;
		for (PrintJob job : printManager.getPrintJobs()) {
			PrintJobInfo info = job.getInfo();
			int state = info.getState();
			Integer last = states.put(info.getId(), state);
			if (last == null || last != state) {
				Log.i(TAG, info.getLabel() + ": " + STATES[state]);
			}
			active |= state <= PrintJobInfo.STATE_BLOCKED;
		}
		if (active) {
			handler.postDelayed(this, CHECK_INTERVAL_MS);
		} else {
			checking = false;
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
