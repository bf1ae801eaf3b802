/*
 * Shows a rotating banner carousel that is reloaded each time the fragment resumes. onResume shows
 * a progress dialog and starts a worker thread that fetches banners. The handler, on the main
 * thread, dismisses the dialog and then either shows an error dialog or builds one dot ImageView
 * per banner, whose id is its index, and installs RotationBannerPageAdapter. A Timer then advances
 * the pager every 3000 ms through runOnUiThread. The page listener restarts that timer on scroll
 * and marks the dot whose id matches the current item. The timer is cancelled on pause, on destroy
 * and on fetch errors.
 */
package jp.co.ralmevia.pcdepotapp.ui.home;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.fedorvlasov.lazylist.LoaderImageView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.BannerData;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.NetworkDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;

public class HomeFragment extends BaseFragment
{
	LoopViewPager mViewPager;
	LoaderImageView mCouponImage;
	private ArrayList<BannerData> mBannerData;
	LinearLayout mPageControlLayout;
	private ProgressDialog mProgressDialog = null ;
	/**
	 * Null means auto-scroll is off; setAutoChangeViewPager only creates a timer when this is
	 * null, so at most one runs.
	 */
	private Timer mPagerAutoScrollTimer;
	/**
	 * Used for both the first delay and the repeat period, in milliseconds.
	 */
	private static final int PAGER_SWITCHING_INTERVAL = 3000;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.home_view, null);
		mCouponImage=(LoaderImageView) view.findViewById(R.id.banner_imageView);
		mPageControlLayout = (LinearLayout)view.findViewById(R.id.page_control_layout);
		mViewPager = (LoopViewPager)view.findViewById(R.id.view_pager);
		mViewPager.setBoundaryCaching(true);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
            public void onPageSelected(int currentPage) {
	            
				// All dots are reset and then the current one is marked. This works because the
				// handler gave dot i the id i; with three banners and page 1 selected, ids 0 and 2
				// become plain and id 1 becomes active.
				for(int i = 0; i <mPageControlLayout.getChildCount();i++){
					ImageView imageView = (ImageView)mPageControlLayout.findViewById(i);
					imageView.setImageDrawable(getResources()
					                            .getDrawable(R.drawable.banner_control_dot));
					}
	            ImageView imageView = (ImageView)mPageControlLayout.findViewById(mViewPager.getCurrentItem());
	            imageView.setImageDrawable(getResources()
                    .getDrawable(R.drawable.banner_control_dot_active));
	            
            }
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Cancelling and then rescheduling restarts the countdown, so any scroll, whether
				// manual or from the timer, pushes the next switch a full interval away.
				cancelAutoChangeViewPager();
				setAutoChangeViewPager();
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {

				// This is a no-op while a timer is already running, because setAutoChangeViewPager
				// returns early when one exists.
				setAutoChangeViewPager();
			}
			 });
		return view ;
	}
	
	@Override
	public void onResume()
	{
        RalmeVia.trackPage("home");
		if(mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), "", "読込中...", true);
		} else {
			mProgressDialog.show();
		}
		// The fetch runs on every resume, so the banners and dots are rebuilt after returning to
		// this screen.
		startNetworkService();

		super.onResume();
	}


    public void startNetworkService() {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    mBannerData = RalmeViaProxy.getBanner(getActivity());
                    // A null result is reported the same way as a network error.
                    if (mBannerData != null) {
                        handler.sendEmptyMessage(API_SUCCESS);
                    } else {
                        handler.sendEmptyMessage(NET_ERROR);
                    }
                } catch (SocketTimeoutException e) {
                    handler.sendEmptyMessage(TIME_OUT);
                } catch (Exception e) {
                    handler.sendEmptyMessage(NET_ERROR);
                }
            }
        });
        thread.start();
    }

    protected static final int API_SUCCESS = 0;
    protected static final int TIME_OUT = 1;
    protected static final int NET_ERROR = 2;

    private volatile Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(getActivity() == null) {
                return;
            }

            // The dialog is dismissed before the switch, so every outcome closes it.
            mProgressDialog.dismiss() ;

            switch (msg.what) {
                case TIME_OUT:
                    // The tag check stops repeated failures, for example from several resumes,
                    // from stacking more than one dialog.
                    if (getFragmentManager().findFragmentByTag("network_dialog") == null) {
                        NetworkDialogFragment networkDialogFragment = NetworkDialogFragment
                                .newInstance(getActivity().getResources().getString(R.string.dialog_message_timeout));
                        networkDialogFragment.setCancelable(false);
                        networkDialogFragment.show(getFragmentManager(), "network_dialog");
                    }
                    // Rotation is stopped so the pager stays still while the error dialog is up.
                    cancelAutoChangeViewPager();
                    break;
                case NET_ERROR:
                    if (getFragmentManager().findFragmentByTag("network_dialog") == null) {
                        NetworkDialogFragment networkDialogFragment = NetworkDialogFragment
                                .newInstance(getActivity().getResources().getString(R.string.dialog_message_server_error));
                        networkDialogFragment.setCancelable(false);
                        networkDialogFragment.show(getFragmentManager(), "network_dialog");
                    }
                    cancelAutoChangeViewPager();
                    break;
                default:
                    // An empty or null list changes nothing, and the pager keeps any adapter it
                    // already had.
                    if(mBannerData != null && mBannerData.size() > 0){
                        // Old dots are removed first because each resume rebuilds them.
                        mPageControlLayout.removeAllViews();
                        for(int i =0 ; i < mBannerData.size();i++){
                            ImageView imageView = new ImageView(getActivity());
                            imageView.setImageDrawable(getResources()
                                    .getDrawable(R.drawable.banner_control_dot));
                            // The id equals the pager position, which is how onPageSelected and
                            // the line below find the matching dot.
                            imageView.setId(i);
                            imageView.setPadding(10, 0, 10, 0);
                            mPageControlLayout.addView(imageView);
                        }
                        RotationBannerPageAdapter adapter = new RotationBannerPageAdapter(getActivity(),mBannerData);
                        mViewPager.setAdapter(adapter);
                        // After the adapter is set, this marks the dot for the item that is shown
                        // first.
                        ImageView imageView = (ImageView)mPageControlLayout.findViewById(mViewPager.getCurrentItem());
                        imageView.setImageDrawable(getResources()
                                .getDrawable(R.drawable.banner_control_dot_active));
                        setAutoChangeViewPager();
                    }
                    break;
            }
        }
    };

	@Override
	public void onPause() {
		super.onPause();
		// Rotation stops while the fragment is not in the foreground.
		cancelAutoChangeViewPager();
	}

	@Override
	public void onDestroy() {
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
		}
		// A fetch that succeeded after onPause may have started the timer again.
		cancelAutoChangeViewPager();
		super.onDestroy();
	}
	
	private void setAutoChangeViewPager() {
		// With no pages created yet there is nothing to rotate, so no timer is started.
		if (mViewPager.getChildCount() <= 0) {  // 子ビューが無い場合は処理しない
			return;
		}

		if (mPagerAutoScrollTimer == null) {
			// Timerを作成
			mPagerAutoScrollTimer = new Timer();
			mPagerAutoScrollTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on the timer's own thread. After the fragment is detached,
					// getActivity returns null and the tick is skipped; otherwise the page change
					// is posted to the UI thread.
					FragmentActivity activity = getActivity();
					if (activity != null) {
						// ViewPagerを自動で切り替える処理
						activity.runOnUiThread(new Runnable() {
							public void run() {
								int currentItem = mViewPager.getCurrentItem();
								if (mViewPager != null) {
									mViewPager.setCurrentItem(++currentItem);
								}
							}
						});
					}
				}
			}, PAGER_SWITCHING_INTERVAL, PAGER_SWITCHING_INTERVAL);
		}
	}

	/**
	 * ViewPagerのページ自動切替を無効にする
	 */
	protected void cancelAutoChangeViewPager() {
		// The field is cleared after cancel because a cancelled java.util.Timer cannot be
		// scheduled again, so the next setAutoChangeViewPager must create a new one.
		if (mPagerAutoScrollTimer != null) {
			mPagerAutoScrollTimer.cancel();
			mPagerAutoScrollTimer = null;
		}
	}
}
