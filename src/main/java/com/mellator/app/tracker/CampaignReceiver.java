/*
 * Handles the install referrer broadcast: saves the referrer string to the app-private file "psc",
 * then hands the same intent to the measurement library's referrer receiver. Any exception, such
 * as one from a null extras bundle, is swallowed, and the steps after it are skipped.
 */
package com.mellator.app.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.measurement.AppMeasurementInstallReferrerReceiver;

import java.io.FileOutputStream;

public class CampaignReceiver extends BroadcastReceiver {
	private final static String REFERER_FILE = "psc";

	@Override
	public void onReceive(Context context, Intent intent) {
		 try {
				Bundle extras = intent.getExtras();
				String referrer = extras.getString("referrer");
				Log.i("com.mellator.app", "Tracker received: referrer=" + referrer);

				// Read before the file is opened, so a missing referrer leaves the saved one.
				byte[] referrer_bytes = referrer.getBytes();
				// MODE_PRIVATE truncates the file, so only the latest referrer is kept.
				try (FileOutputStream fOut = context.openFileOutput(REFERER_FILE, Context.MODE_PRIVATE)) {
					fOut.write(referrer_bytes);
				}

				AppMeasurementInstallReferrerReceiver measurement_receiver = new AppMeasurementInstallReferrerReceiver();
				measurement_receiver.onReceive(context, intent);
			} catch (Exception e) {
			}
	}
}
