/*
 * Hosts the settings screen. Devices that Utility.isDeviceATablet reports as not tablets are fixed
 * in portrait, the close button finishes the activity, and a SettingsFragment goes into
 * listview_container on first creation only. Back first pops that fragment's child back stack
 * while it has entries, then falls back to the default behaviour.
 */
package jp.co.ralmevia.pcdepotapp.ui.setting;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.fragment.app.FragmentActivity;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.util.Utility;

public class SettingsActivity extends FragmentActivity {
	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!Utility.isDeviceATablet(this)) {
			// Set portrait orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.settings_container);

		View closeButton = findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// After recreation the fragment manager restores the fragment itself, so adding it here
		// again would stack a second copy.
		if (savedInstanceState == null) {
			mSettingsFragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.listview_container, mSettingsFragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		if (mSettingsFragment != null && mSettingsFragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
			mSettingsFragment.getChildFragmentManager().popBackStack();
		} else {
			super.onBackPressed();
		}
	}

}
