/*
 * Posts a status-bar notification built from an HTML message, titled with the app name, whose tap
 * brings the launcher activity RalmeVia forward, optionally with a type extra.
 */
package jp.co.ralmevia.pcdepotapp.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;

public class Notifier {

	/**
	 * Posts a notification that reopens RalmeVia; a null message posts nothing.
	 */
	static public void notify(Context context, String message, String type){
		if(message==null){
			return;
		}
		Resources res = context.getResources();

		String title = res.getString(R.string.app_name);
        // The message is parsed as HTML, so markup shows as formatting in both content and ticker.
        Spanned contentText = Html.fromHtml(message);
        Spanned tickerText = Html.fromHtml(message);

        Intent intent = new Intent(context.getApplicationContext(), RalmeVia.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing RalmeVia on top rather than
        // starting another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(type!=null) {
            // type becomes an extra named type for RalmeVia to read; null adds nothing.
            intent.putExtra("type", type);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
        // overwrites the extras of the previous one.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification n = new Notification.Builder(context.getApplicationContext())
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.icon)
                .setTicker(tickerText)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setLights(0xff,500,800)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(pi)
                .build();


        NotificationManager nM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id R.string.app_name means each new notification replaces the one shown
        // before.
        nM.notify(R.string.app_name, n);
	}
}
