/*
 * Supplies one carousel page per BannerData entry. Each page inflates home_banner_image, loads
 * banner_url into a LoaderImageView, and on a gated click tracks the banner id and opens link_url
 * in BrowserFragment. Pages are added to and removed from the ViewPager directly, and no state is
 * saved.
 */
package jp.co.ralmevia.pcdepotapp.ui.home;

import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fedorvlasov.lazylist.LoaderImageView;

import java.util.ArrayList;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.BannerData;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;

public class RotationBannerPageAdapter extends PagerAdapter {

	private ArrayList<BannerData> mArrayList;
	private FragmentActivity mActivity;

	public RotationBannerPageAdapter(FragmentActivity activity,
			ArrayList<BannerData> list) {
		mActivity = activity;
		// The caller's list is kept as given; getCount and the click lookups read it.
		mArrayList = list;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager recreate every page whenever the data set is reported as
		// changed.
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = LayoutInflater.from(container.getContext()).inflate(
				R.layout.home_banner_image, null);
		LoaderImageView imageView = (LoaderImageView) view
				.findViewById(R.id.banner_imageView);
		// Spaces are encoded as %20 so that URLs containing spaces still load; the link URL below
		// gets the same treatment.
		imageView.setImageDrawable(mArrayList.get(position).banner_url.replace(" ", "%20"));
		imageView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
		// The position is stored as the view id so the shared click listener can find its banner
		// from the clicked view alone.
		imageView.setId(position);
		imageView.setOnClickListener(new View.OnClickListener() {				// クリック時リスナ
			@Override
			public void onClick(View v) {
				if(ClickEventController.isClickEvent()) {
					int current_indicator_id = v.getId();
					RalmeVia.trackPage("home/banner/" + mArrayList.get(current_indicator_id).banner_id);

					String url = mArrayList.get(current_indicator_id).link_url;
					// A banner with a null or empty link is tracked but opens nothing.
					if (url != null && url.length() != 0) {
						BrowserFragment.launchWebViewForUrl(mActivity, url.replace(" ", "%20"));
					}
				}
			}
		});
		((ViewPager) container).addView(view, 0);
		return view;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// Returning null saves no state, which matches the empty restoreState.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}
}
