/*
 * App-wide tap throttle: isClickEvent accepts a tap only if at least one second has passed since
 * the last accepted tap, with one static timestamp shared by every caller.
 */
package jp.co.ralmevia.pcdepotapp.ui;

public class ClickEventController
{
	/** 前回クリックを受け付けた時間 */
	private static long mOldClickTime = 0;
	/** ダブルクリック時間定数 */
	private static final long CLICK_DELAY = 1000;

	/**
	 * ダブルクリックの判定を行う.
	 * 
	 * @return true:1.0sec以上クリックが無い false:1.0sec以内にクリックがある
	 */
	public static boolean isClickEvent()
	{
		// 現在の時間取得
		long newClickTime = System.currentTimeMillis();
		// 経過時間取得
		long sub = newClickTime - mOldClickTime;
		// クリック間隔が規定値より短いかチェック
		if (sub < CLICK_DELAY)
		{
			// 経過時間が規定値未満はダブルクリックとして判定
			return false;
		}

		// 時間を更新
		mOldClickTime = newClickTime;
		// Only accepted taps move the timestamp, and the first tap after start always passes since
		// it starts at 0; taps at 0 ms and 400 ms give true then false, and one at 1000 ms is
		// accepted again.
		return true;
	}
}
