/*
 * Counts app launches in the "appRater" SharedPreferences and, from the tenth launch on, shows a
 * dialog asking the user to rate the app. app_launched increments and stores the count, records
 * the first-launch time, may open the dialog, then commits. The dialog's three buttons either open
 * the store page and stop further prompts, reset the count to zero so ten more launches are
 * needed, or stop further prompts without rating. Once dontShowAgain is set, app_launched returns
 * at once and writes nothing.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater {
	private final static String APP_TITLE = "PC Depot";
	private final static String APP_PKG_NAME = "jp.co.ralmevia.pcdepotapp";

	private final static int DAYS_UNTIL_PROMPT = 0;
	private final static int LAUNCHES_UNTIL_PROMPT = 10;

	/**
	 * Example: a stored count of 9 becomes 10 here, the dialog opens and 10 is committed; a later
	 * choice in the dialog may overwrite that value.
	 */
	public static void app_launched(Context mContext) {
		SharedPreferences prefs = mContext.getSharedPreferences("appRater", 0);
		if (prefs.getBoolean("dontShowAgain", false)) {
			return;
		}

		Editor editor = prefs.edit();

		// Increment launch counter
		long launch_count = prefs.getLong("LaunchCount", 0) + 1;
		editor.putLong("LaunchCount", launch_count);

		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("DateFirstLaunch", 0);
		// 0 means no first launch was recorded yet, so the current time is stored once and kept on
		// later launches.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("DateFirstLaunch", date_firstLaunch);
		}

		if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
			// With DAYS_UNTIL_PROMPT at 0 the required delay is zero, so the launch count decides.
			if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				showRateDialog(mContext, editor);
			}
		}

		// The dialog's button handlers run only after the user taps, so their writes land after
		// this commit.
		editor.commit();
	}

	/**
	 * mContext must be an Activity, as the rate button casts it to finish it; editor is the same
	 * one app_launched commits.
	 */
	public static void showRateDialog(final Context mContext, final Editor editor) {
		final Dialog dialog = new Dialog(mContext);
		dialog.setTitle("PC Depotの評価");

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText(String.format("楽しんでいただけたならば簡単なご意見をお願いします。%sを評価しますか？", APP_TITLE));
		tv.setWidth(240);
		tv.setTextColor(Color.WHITE);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText("評価する");
		b1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// isClickEvent drops taps within one second of the last accepted tap anywhere in
				// the app.
				if (ClickEventController.isClickEvent()) {
					if (editor != null) {
						editor.putBoolean("dontShowAgain", true);
						editor.commit();
					}
					editor.putBoolean("isRate", true);
					editor.commit();
					// Opens the store listing for APP_PKG_NAME through a market URI, then closes
					// the current Activity.
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PKG_NAME)));
					((Activity) mContext).finish();
				}
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("後で見る");
		b2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickEventController.isClickEvent()) {
					// A fresh editor on the same file resets only LaunchCount, so the prompt
					// returns after ten more launches.
					Editor editor = mContext.getSharedPreferences("appRater", 0).edit();
					editor.putLong("LaunchCount", 0);
					editor.commit();

					dialog.dismiss();
				}
			}
		});
		ll.addView(b2);

		Button b3 = new Button(mContext);
		b3.setText("いいえ");
		b3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickEventController.isClickEvent()) {
					// dontShowAgain makes every later app_launched return before counting.
					if (editor != null) {
						editor.putBoolean("dontShowAgain", true);
						editor.commit();
					}
					dialog.dismiss();
				}
			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
	}
}
