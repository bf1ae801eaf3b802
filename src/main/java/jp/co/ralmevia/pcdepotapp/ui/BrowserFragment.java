/*
 * In-app web browser shown as a fragment. The static launchWebViewForUrl helpers build it with a
 * URL argument, hide the fragment in the target container, add this one over it and push the
 * change on the back stack, so Back returns to the hidden screen. onCreate reads the URL and
 * catalog flag, and setViews loads the page, shows a progress dialog while pages load, keeps the
 * previous and next buttons in step with history and hides the toolbar for catalogs. The WebView
 * sits in a static field so goBackForTop can rewind it without an instance.
 */
package jp.co.ralmevia.pcdepotapp.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.ralmevia.pcdepotapp.R;

public class BrowserFragment extends BaseFragment {
	/**
	 * Each setViews overwrites this with the newest fragment's view, so the static methods act on
	 * the most recently created browser.
	 */
	private static WebView mWebView = null;
	private Button mBtnOpenInBrowser;
	private Button mBtnPrevious;
	private Button mBtnRefresh;
	private Button mBtnNext;
	private String mBrowserUrl;
	private RelativeLayout mWebViewToolBarLayout;
	private ProgressDialog mProgressDialog = null;
	private boolean mIsCatalogSelected = false;
	public static final String URL_ARG = "url";
	public static final String ASSESS_URL = "http://www.shop-site.example/sp/assess/";
	public static final String CL_URL = "http://www.shop-site.example/sp/cl/";
	public static final String RECRUIT_URL = "http://www.shop-site.example/sp/recruit/";
	public static final String OUTLINE_URL = "https://www.shop-site.example/co_ir/company/outline.html";

	/**
	 * Sets args as given; they must hold URL_ARG, because onCreate reads the URL from the
	 * arguments.
	 */
	public static BrowserFragment getBrowserFragment(Bundle args) {
		BrowserFragment fragment = new BrowserFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public static void launchWebViewForUrl(FragmentActivity activity, String url) {
		launchWebViewForUrl(activity, url, false);
	}

	/**
	 * isCatalog is stored only when true; onCreate's getBoolean returns false for a missing key,
	 * so both cases read correctly.
	 */
	public static void launchWebViewForUrl(FragmentActivity activity, String url, boolean isCatalog) {
		BrowserFragment browserFragment = new BrowserFragment();
		Bundle bundle = new Bundle();
		bundle.putString(BrowserFragment.URL_ARG, url);
		if (isCatalog) {
			bundle.putBoolean("isCatalog", isCatalog);
		}
		browserFragment.setArguments(bundle);

		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		// Expects a fragment already shown in fragment_container, which is hidden rather than
		// removed so its view and state survive until Back.
		Fragment showFragment = fragmentManager.findFragmentById(R.id.fragment_container);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// The first two animations run for this transaction, the last two when the back stack pops
		// it.
		fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit);
		fragmentTransaction.hide(showFragment);
		fragmentTransaction.add(R.id.fragment_container, browserFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Same steps as the FragmentActivity version, but hides and adds in listview_container and
	 * sets no catalog flag.
	 */
	public static void launchWebViewForUrl(FragmentManager fm, String url, int container) {
		BrowserFragment browserFragment = new BrowserFragment();
		Bundle bundle = new Bundle();
		bundle.putString(URL_ARG, url);
		browserFragment.setArguments(bundle);

		Fragment showFragment = fm.findFragmentById(R.id.listview_container);
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit,
				R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit);
		fragmentTransaction.hide(showFragment);
		fragmentTransaction.add(R.id.listview_container, browserFragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// getArguments must be non-null here, so the fragment has to come from a factory method or
		// be given arguments directly.
		mBrowserUrl = b.getString(URL_ARG);
		mIsCatalogSelected = b.getBoolean("isCatalog");
		RalmeVia.trackPage("browser/" + mBrowserUrl);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.browser, null);
		setViews(view);
		return view;
	}

	private void setViews(final View v) {

		mWebViewToolBarLayout = (RelativeLayout) v.findViewById(R.id.webview_toolbar);
		// カタログ表示時はツールバーを非表示にする
		if (mIsCatalogSelected) {
			mWebViewToolBarLayout.setVisibility(View.GONE);
		}

		mWebView = (WebView) v.findViewById(R.id.webView);
		// JavaScript is on for every page loaded in this view.
		mWebView.getSettings().setJavaScriptEnabled(true);
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress dialog is made once on the first page start and shown again on
				// later ones; finishing or failing a load dismisses it.
				if (mProgressDialog == null) {
					mProgressDialog = ProgressDialog.show(getActivity(), "",
							"読込中...", true);
				} else {
					mProgressDialog.show();
				}
				super.onPageStarted(view, url, favicon);
			}

			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				mProgressDialog.dismiss();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mBtnRefresh.setEnabled(true);
				// Previous and next are enabled only while history has an entry in that direction;
				// after following one link, previous turns on and next stays off.
				if (mWebView.canGoBack()) {
					if (mBtnPrevious != null)
						mBtnPrevious.setEnabled(true);
				} else {
					if (mBtnPrevious != null)
						mBtnPrevious.setEnabled(false);
				}
				if (mWebView.canGoForward()) {
					if (mBtnNext != null)
						mBtnNext.setEnabled(true);
				} else {
					if (mBtnNext != null)
						mBtnNext.setEnabled(false);
				}
				mProgressDialog.dismiss();
			}

			// Returning false lets the WebView load every link itself, so navigation stays inside
			// this fragment.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		};
		mWebView.setWebViewClient(client);
		// Wide viewport with overview mode lays a page out at its full width and zooms out to fit
		// the screen; built-in zoom allows pinching.
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.loadUrl(mBrowserUrl);

		mBtnNext = (Button) v.findViewById(R.id.next);
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickEventController.isClickEvent()) {
					// The next button re-checks history at tap time and disables itself when
					// nothing lies ahead.
					if (mWebView.canGoForward()) {
						mBtnNext.setEnabled(true);
						mWebView.goForward();
					} else {
						mBtnNext.setEnabled(false);
					}
				}
			}
		});

		mBtnPrevious = (Button) v.findViewById(R.id.previous);
		mBtnPrevious.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickEventController.isClickEvent()) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						mBtnPrevious.setEnabled(false);
					}
				}
			}
		});

		mBtnRefresh = (Button) v.findViewById(R.id.refresh);
		mBtnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickEventController.isClickEvent()) {
					// A reload runs the same page-start and page-finish callbacks, so the progress
					// dialog shows again.
					mWebView.reload();
				}
			}
		});

		mBtnOpenInBrowser = (Button) v.findViewById(R.id.open_in_browser);
		mBtnOpenInBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ClickEventController.isClickEvent()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(getActivity().getResources().getString(R.string.dialog_message_browser));
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// getOriginalUrl gives the URL first requested for the current
									// page, before redirects, and ACTION_VIEW hands it to whatever
									// app handles it.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mWebView.getOriginalUrl()));
									startActivity(intent);
								}
							});
					// A null listener makes the No button just close the dialog.
					builder.setNegativeButton(getActivity().getResources().getString(R.string.dialog_button_no), null);
					builder.show();
				}
			}
		});
	}

	/**
	 * Steps the shared WebView back while its history allows, aiming at the first page; does
	 * nothing if no browser view has been created yet.
	 */
	public static void goBackForTop() {
		if (mWebView != null) {
			while (mWebView.canGoBack()) {
				mWebView.goBack();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Dismisses the dialog so it does not stay attached to the Activity after the fragment is
		// gone.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
}
