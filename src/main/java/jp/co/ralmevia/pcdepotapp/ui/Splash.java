package jp.co.ralmevia.pcdepotapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import jp.co.ralmevia.pcdepotapp.R;

public class Splash extends Activity {

	Context mContext;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RalmeVia.trackPage("splash");
		setContentView(R.layout.splash);
		// Opens RalmeVia after 1000 ms (1 s), then finishes so Back does not return to the splash
		// screen. Leaving the splash screen before then opens nothing.
		new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (isFinishing()) {
					return;
				}

				Intent intent = new Intent(getApplicationContext(), RalmeVia.class);

				startActivity(intent);

				finish();
			}
		}.sendEmptyMessageDelayed(0, 1000);
	}

}
