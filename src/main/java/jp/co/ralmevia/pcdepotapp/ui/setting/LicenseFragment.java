/*
 * Shows the license screen: it inflates fragment_license as a LicenseViewLayout into the given
 * container without attaching it, leaving attachment to the fragment manager, and returns it.
 */
package jp.co.ralmevia.pcdepotapp.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvabex.bootstrap.widget.view.LicenseViewLayout;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;

public class LicenseFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LicenseViewLayout view = (LicenseViewLayout) inflater.inflate(R.layout.fragment_license, container, false);
		return view;
	}

}
