/*
 * Shows a pull-to-refresh list of news items fetched on a worker thread. Each resume shows a
 * progress dialog and calls runThread, which fetches the list and posts one message to handler.
 * handleMessage runs on the thread that built the fragment: it dismisses the dialog, then either
 * shows a timeout or server-error dialog or stores the list in mNews and redraws. NewsAdapter
 * reads mNews directly, so the rows follow whatever the handler last stored. A tap stores the
 * row's id and URL, then opens "app" targets in the in-app web view and asks before opening any
 * other target in an external browser through onClickCallbacks.
 */
package jp.co.ralmevia.pcdepotapp.ui.news;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.ralmevia.pcdepotapp.R;
import jp.co.ralmevia.pcdepotapp.datamodel.NewsItem;
import jp.co.ralmevia.pcdepotapp.ui.BaseFragment;
import jp.co.ralmevia.pcdepotapp.ui.BrowserFragment;
import jp.co.ralmevia.pcdepotapp.ui.ClickEventController;
import jp.co.ralmevia.pcdepotapp.ui.NetworkDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeVia;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaDialogFragment;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaDialogFragment.RalmeViaDialogCallbacks;
import jp.co.ralmevia.pcdepotapp.ui.RalmeViaProxy;

/**
 * News(お知らせ)フラグメント
 * 
 */
public class NewsFragment extends BaseFragment implements OnRefreshListener, RalmeViaDialogCallbacks {
	/**
	 * Values for Message.what sent from runThread to handler; only API_SUCCESS carries data, the
	 * loaded list in msg.obj.
	 */
	protected static final int TIME_OUT = 1;
	protected static final int NET_ERROR = 2;
	protected static final int API_SUCCESS = 0;

	private ArrayList<NewsItem> mNews;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView mVerticalListView;
	private NewsAdapter mNewsAdapter;

	private int mNewsId;
	private String mNewsUrl;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Built without a Looper argument, so it binds to the looper of the thread that constructs the
	 * fragment; the worker thread posts here so the dialogs and the adapter are touched on that
	 * thread.
	 */
	private volatile Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message can arrive after the fragment has left its activity; the dialogs below
			// need the activity's resources, so the message is dropped.
			if (getActivity() == null) {
				return;
			}
			// Every result code ends the progress shown by startNetworkService, whether the fetch
			// failed or not.
			mProgressDialog.dismiss();
			switch (msg.what) {
			case TIME_OUT:
				NetworkDialogFragment dialog = NetworkDialogFragment.newInstance(getActivity().getResources().getString(R.string.dialog_message_timeout));
				dialog.setCancelable(false);
				// Both error dialogs share the "network_dialog" tag and cannot be dismissed with
				// back or an outside tap.
				dialog.show(getFragmentManager(), "network_dialog");
				break;
			case NET_ERROR:
				NetworkDialogFragment dialog2 = NetworkDialogFragment.newInstance(getActivity().getResources().getString(R.string.dialog_message_server_error));
				dialog2.setCancelable(false);
				dialog2.show(getFragmentManager(), "network_dialog");
				break;
			case API_SUCCESS:
			// Unknown codes take the success path. The loaded list replaces mNews here, on the
			// list's thread, and the list is redrawn, empty or not.
			default:
				mNews = (ArrayList<NewsItem>) msg.obj;
				if (mNews != null) {
					((BaseAdapter) mVerticalListView.getAdapter()).notifyDataSetChanged();
				}
				break;
			}
		}
	};
	

	private static final String BUNDLE_TAG_NEWS_ID = "news_id";
	private static final String BUNDLE_TAG_NEWS_URL = "news_url";

	private static final String API_RESPONSE_NEWS_TARGET_APP = "app";
	private static final String API_RESPONSE_NEWS_TARGET_WEB = "web";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the last tapped row so the browser confirmation can still use it after
			// recreation; the defaults are 0 and null.
			mNewsId = savedInstanceState.getInt(BUNDLE_TAG_NEWS_ID, 0);
			mNewsUrl = savedInstanceState.getString(BUNDLE_TAG_NEWS_URL, null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.news, null);
		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_red, R.color.swipe_color_blue, R.color.swipe_color_green, R.color.swipe_color_orange);

		mVerticalListView = (ListView) view.findViewById(R.id.banner_listview);
		mNewsAdapter = new NewsAdapter();
		mVerticalListView.setAdapter(mNewsAdapter);

		mVerticalListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (ClickEventController.isClickEvent()) {
					// Kept in fields because onClickCallbacks receives only the dialog and the
					// button; onSaveInstanceState keeps them across recreation.
					mNewsUrl = mNews.get(position).news_url;
					mNewsId = mNews.get(position).news_id;

					// Only the "app" target skips confirmation; "web" and any other value both
					// show the same browser dialog.
					if (mNews.get(position).target.equals(API_RESPONSE_NEWS_TARGET_WEB)) {
						RalmeViaDialogFragment dialog = RalmeViaDialogFragment.newInstance("",getActivity().getResources().getString(R.string.dialog_message_browser), true);
						dialog.setCancelable(false);
						dialog.setRalmeViaDialogCallbacks(NewsFragment.this);
						dialog.show(getFragmentManager(), "ralmevia");

					} else if (mNews.get(position).target.equals(API_RESPONSE_NEWS_TARGET_APP)) {
						// Opens in the in-app web view directly, without the page tracking done
						// for external opens.
						BrowserFragment.launchWebViewForUrl(getActivity(), mNewsUrl);

					} else {
						RalmeViaDialogFragment dialog = RalmeViaDialogFragment.newInstance("", getActivity().getResources().getString(R.string.dialog_message_browser), true);
						dialog.setCancelable(false);
						dialog.setRalmeViaDialogCallbacks(NewsFragment.this);
						dialog.show(getFragmentManager(), "ralmevia");
					}
				}
			}

		});

		mSwipeRefreshLayout.setOnRefreshListener(this);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(BUNDLE_TAG_NEWS_ID, mNewsId);
		outState.putString(BUNDLE_TAG_NEWS_URL, mNewsUrl);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClickCallbacks(DialogInterface dialog, int which) {
		// Only the positive button opens the URL; any other button just closes the dialog. The
		// tracked page appends the id, so id 12 gives "news/12".
		if (which == DialogInterface.BUTTON_POSITIVE) {
			RalmeVia.trackPage("news/" + mNewsId);
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mNewsUrl));
			getActivity().startActivity(intent);
		}
	}

	@Override
	public void onRefresh() {
		// A swipe reloads without showing the progress dialog; the spinner is stopped after a
		// fixed 3000 ms whether or not the fetch has finished.
		runThread();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}, 3000);
	}

	@Override
	public void onResume() {
		// Reloads on every resume, so returning to this screen refreshes the list.
		RalmeVia.trackPage("news");
		startNetworkService();
		super.onResume();
	}
	
	public void startNetworkService() {
		// The dialog is created once and reused on later resumes.
		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), "", "読込中...", true);
		} else {
			mProgressDialog.show();
		}
		runThread();
	}
	
	/**
	 * Each call starts a new thread; if two fetches overlap, the list from the message handled
	 * last is the one kept.
	 */
	private void runThread() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Runs off the main thread; the handler hands the list to the adapter. A null
					// result counts as a server error, and a SocketTimeoutException shows the
					// timeout dialog.
					ArrayList<NewsItem> news = RalmeViaProxy.getNews(getActivity());
					if (news != null) {
						handler.obtainMessage(API_SUCCESS, news).sendToTarget();
					} else {
						handler.sendEmptyMessage(NET_ERROR);
					}
				} catch (SocketTimeoutException e) {
					handler.sendEmptyMessage(TIME_OUT);
				} catch (Exception e) {
					handler.sendEmptyMessage(NET_ERROR);
				}
				
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		// Dismissed so the dialog does not outlive the fragment.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Draws rows from the outer mNews, which only the handler replaces; the handler's
	 * notifyDataSetChanged is what triggers a redraw.
	 */
	public class NewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows until the first successful load.
			return mNews != null ? mNews.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the NewsItem; the click listener reads mNews itself.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// Inflates and caches the two text views only for new rows; recycled rows reuse the
			// holder stored in their tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_item, null);
				holder = new ViewHolder();
				holder.mNewsDateTextView = (TextView) convertView.findViewById(R.id.news_date_textview);
				holder.mNewsTextView = (TextView) convertView.findViewById(R.id.banner_textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String news_date = mNews.get(position).news_date;
			// The server date is parsed as year-month-day, hours and minutes, and a zone name. It
			// is then shown as year.month.day with dots, dropping the time and zone. A new
			// formatter is built for each row.
			DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm zzz", Locale.ENGLISH);

			try {
				Date date = sdf.parse(news_date);
				SimpleDateFormat df2 = new SimpleDateFormat("yyyy.MM.dd", Locale.ENGLISH);
				String s = df2.format(date);
				holder.mNewsDateTextView.setText(s);
				
			} catch (ParseException e) {
				e.printStackTrace();
				holder.mNewsDateTextView.setText("");
			}
			holder.mNewsTextView.setText(mNews.get(position).news_text);

			return convertView;
		}
		
		/**
		 * Holds a row's views so getView skips findViewById on recycled rows.
		 */
		class ViewHolder {
			TextView mNewsDateTextView;
			TextView mNewsTextView;
		}
	}
}
