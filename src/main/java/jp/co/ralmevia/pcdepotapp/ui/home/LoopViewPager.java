package jp.co.ralmevia.pcdepotapp.ui.home;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose pages loop: moving on from the last page shows the first, and back from the
 * first shows the last. getCurrentItem() stays the index of a real page.
 */
public class LoopViewPager extends ViewPager {

	private boolean mBoundaryCaching = false;

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * With boundary caching the first and last pages are kept when the pager moves away from
	 * them, so the jump between them shows no reload.
	 */
	public void setBoundaryCaching(boolean flag) {
		mBoundaryCaching = flag;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		super.setAdapter(adapter);
		if (mBoundaryCaching && adapter != null) {
			setOffscreenPageLimit(Math.max(1, adapter.getCount() - 1));
		}
	}

	@Override
	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (count > 0) {
			item = ((item % count) + count) % count;
		}
		super.setCurrentItem(item, smoothScroll);
	}
}
