/*
 * Base for fragments whose transition animations can be turned off through one static flag shared
 * by every subclass. While sDisableFragmentAnimations is true, onCreateAnimation returns an empty
 * animation of zero length, so fragments appear and disappear at once; otherwise the animation set
 * on the transaction is used.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.view.animation.Animation;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
	/**
	 * Package-private and static, so code in this package switches it for all fragments at once;
	 * it stays set until reset.
	 */
	static boolean sDisableFragmentAnimations = false;

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (sDisableFragmentAnimations) {
			Animation a = new Animation() {
			};
			a.setDuration(0);
			return a;
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}
}
