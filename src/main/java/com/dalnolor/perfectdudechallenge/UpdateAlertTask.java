/*
 * Checks in the background whether a newer app version is listed, and if so shows a dialog that
 * opens the store page. doInBackground fetches JSON, compares its "version" with the installed
 * versionName part by part, and saves the dialog text in whatsNew only when the listed version is
 * newer. onPostExecute then builds the dialog on the UI thread from that text. Any exception while
 * fetching or parsing returns false, so no dialog appears.
 */
package com.dalnolor.perfectdudechallenge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ContextThemeWrapper;

import java.util.StringTokenizer;

import org.json.JSONObject;

public class UpdateAlertTask extends AsyncTask<Context, Void, Boolean> {

	/**
	 * Kept from doInBackground so onPostExecute can build the dialog on the same Context.
	 */
	private Context activity;
	private String whatsNew;

	@Override
	protected Boolean doInBackground(Context... params) {
		activity = params[0];
		// The system property market.api points the check at another market API server.
		String url = System.getProperty("market.api",
				"https://androidquery.appspot.com/api/market")
				+ "?app=" + activity.getPackageName();
		try {
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = jsonParser.getJSONFromUrl(url);
			String verL = jsonObject.getString("version");
			String verC = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionName;
			// Pads two-part versions to three parts so both tokenize alike, e.g. "1.2" becomes
			// "1.2.0" and "1.10" becomes "1.10.0".
			if (verC.split("\\.").length == 2) {
				verC = verC + ".0";
			}
			if (verL.split("\\.").length == 2) {
				verL = verL + ".0";
			}
			StringTokenizer tL = new StringTokenizer(verL, ".");
			StringTokenizer tC = new StringTokenizer(verC, ".");
			// Stops at the first part that differs. For example, 2.0.3 installed against 2.1.0
			// listed gives 2=2 and then 0<1, so the result is true. If every part is equal, the
			// loop ends and the result is false.
			while (tC.hasMoreTokens()) {
				String svC = tC.nextToken();
				// If the listed version has fewer parts than the installed one, nextToken throws,
				// and the catch returns false.
				String svL = tL.nextToken();
				if (Integer.parseInt(svC) < Integer.parseInt(svL)) {
					whatsNew = jsonObject.getJSONObject("dialog").getString(
							"wbody");
					return true;
				} else if (Integer.parseInt(svC) > Integer.parseInt(svL)) {
					return false;
				} else {
					continue;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(new ContextThemeWrapper(
						activity, R.style.AlertDialogCustom));
			} else {
				builder = new AlertDialog.Builder(activity);
			}
			builder.setPositiveButton("Upgrade",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							// Opens the app's page in the store app through a market scheme URI.
							i.setData(Uri.parse("market://details?id="
									+ activity.getPackageName()));
							activity.startActivity(i);
						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			builder.setTitle("Upgrade Notice");
			// Turns the HTML line breaks in the server text into newlines for the plain-text
			// dialog.
			builder.setMessage(whatsNew.replace("<br/>", "\n"));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
}
