/*
 * Builds a scrolling page of license texts from the app's assets. Each asset-root file whose name
 * passes the license pattern gets a title taken from between its first and last dots, and its
 * whole text is read. For each file with both a title and a text, a title TextView and a body
 * TextView are added in order to an inflated LinearLayout. That layout becomes the ScrollView's
 * child. addChildView can later insert extra views into the same layout.
 */
package com.ixvabex.bootstrap.widget.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.ralmevia.pcdepotapp.EnvironmentProvider;
import jp.co.ralmevia.pcdepotapp.R;

public class LicenseViewLayout extends ScrollView {

	/**
	 * A name passes when it starts with "license" in any case and ends in ".txt".
	 */
	private static final String LICENSE_FILE_REGULAR_EXPRESSION = "(?i)^license.*\\.txt$";
	/**
	 * Greedy, so it runs from the first dot to the last: "license.apache.txt" gives ".apache." and
	 * "license.a.b.txt" gives ".a.b.". A name with only one dot, such as "license.txt", does not
	 * match.
	 */
	private static final String LICENSE_NAME_REGULAR_EXPRESSION = "\\.(.+)\\.";

	private static final int LAYOUT_TITLEVIEW_TEXTSIZE = 14;
	private static final int LAYOUT_TEXTVIEW_TEXTSIZE = 13;

	/**
	 * Padding in dp, converted once per build and applied to all four sides of every title and
	 * body view.
	 */
	private static final int LAYOUT_PADDING_PARAM = 8;

	private LinearLayout mParentView;
	private AssetManager mAssetManager;

	public LicenseViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView();
	}

	public LicenseViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView();
	}

	public LicenseViewLayout(Context context) {
		super(context);

		this.initView();
	}

	/**
	 * Called by every constructor, so each inflation or programmatic creation scans the assets
	 * again.
	 */
	private void initView() {
		// 背景色
		this.setBackgroundResource(R.color.white);
		// フェードは無効にする
		this.setVerticalFadingEdgeEnabled(false);

		// レイアウトをインフレート
		mParentView = (LinearLayout) inflate(getContext(), R.layout.license_view_layout, null);

		// Assetsデータにアクセスするためのマネージャを取得する
		mAssetManager = getResources().getAssets();

		// An IOException from listing the assets ends the build before mParentView is added, so
		// the scroll view stays empty.
		try {
			List<String> SearchedFileName;
			List<String> SearchedLicenseName;
			List<String> SearchedLicenseText;
			// Assets配下のファイルを取得する
			String[] files = mAssetManager.list("");
			// ファイルを格納する変数を初期化する
			SearchedFileName = new ArrayList<String>();
			// ライセンスと判断したファイル名を保持する
			for (String target : files) {
				if (this.isLicenseFile(target)) {
					SearchedFileName.add(target);
				}
			}
			// リストを初期化する
			SearchedLicenseName = new ArrayList<String>();
			// Names and texts are filled in the same loop, so index i in both lists always refers
			// to the same file.
			SearchedLicenseText = new ArrayList<String>();
			// ファイル操作とともに文字列の結果を格納する
			for (String targetLicenseFile : SearchedFileName) {
				// ファイル名のライセンス名を取得しリストにセットする
				SearchedLicenseName.add(this.getLicenseName(targetLicenseFile));
				// ライセンスのテキストを取得しリストに格納する
				SearchedLicenseText.add(this.readLicenseText(targetLicenseFile));
			}
			// レイアウトパラメータ
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);

			// パディング
			int padding = EnvironmentProvider.dipToPixel(getContext(),LAYOUT_PADDING_PARAM);

			// リストの数だけステージをつくる
			for (int i = 0, l = SearchedLicenseName.size(); i < l; i++) {
				// 変数
				String name = SearchedLicenseName.get(i);
				// A null name (a file with fewer than two dots) or a null text (a read that
				// failed) skips the whole entry, so neither its title nor its body is shown.
				String text = SearchedLicenseText.get(i);

				// 両方ともnullじゃないなら
				if (name != null && text != null) {
					// ライセンス名
					TextView licenseNameView = new TextView(this.getContext());
					// One LayoutParams object is shared by every view: full width, and height that
					// wraps the text.
					licenseNameView.setLayoutParams(params);
					licenseNameView.setPadding(padding, padding, padding,padding);
					licenseNameView.setText(name);
					licenseNameView.setTextColor(getResources().getColor(R.color.text_default));
					// Titles use 14sp and bodies 13sp, in scaled pixels so they follow the user's
					// font size setting.
					licenseNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP,LAYOUT_TITLEVIEW_TEXTSIZE);
					// 追加
					mParentView.addView(licenseNameView);

					// ライセンステキスト
					TextView licenseTextView = new TextView(this.getContext());
					licenseTextView.setLayoutParams(params);
					licenseTextView.setPadding(padding, padding, padding,padding);
					licenseTextView.setText(text);
					licenseTextView.setTextColor(getResources().getColor(R.color.text_default));
					licenseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,LAYOUT_TEXTVIEW_TEXTSIZE);
					// 追加
					mParentView.addView(licenseTextView);
				}
			}

			// ScrollViewにレイアウトを適用する
            this.addView(mParentView);

		} catch (IOException e) {
			// 例外
            e.printStackTrace();
		}
	}

    /**
     * Inserts into the inner LinearLayout rather than the ScrollView, which allows only one direct
     * child. The index counts the title and body views already added.
     */
    public void addChildView(View view, int index) {
        this.mParentView.addView(view, index);
    }

	// -------------------------------------------------------
	// プライベート関数
	// -------------------------------------------------------
	// ライセンスファイルかどうか判断する
	private boolean isLicenseFile(String name) {
		// パターンを生成する
		Pattern pattern = Pattern.compile(LICENSE_FILE_REGULAR_EXPRESSION);
		// マッチャ
		Matcher matcher = pattern.matcher(name);
		// 正規表現と一致するかチェック
		if (matcher.find()) {
			// The (?i) flag covers the whole pattern, so ".TXT" also passes. Because of the ^ and
			// $ anchors, find here only succeeds on a match of the whole name.
			return true;
		} else {
			return false;
		}
	}

	// ライセンス名をファイル名から抜き出す
	private String getLicenseName(String fileName) {
		// パターンを生成する
		Pattern pattern = Pattern.compile(LICENSE_NAME_REGULAR_EXPRESSION);
		// マッチャ
		Matcher matcher = pattern.matcher(fileName);
		// 正規表現と一致するかチェック
		if (matcher.find()) {
			// 一致した部分文字列を返す
			return matcher.group(0).replace(".", "");
		} else {
			// A null return makes initView skip this file.
			return null;
		}
	}

	// ライセンスファイルからテキストを取得する
	private String readLicenseText(String fileName) {
		try {
			// ファイルを取得する
			InputStream assetsStream = mAssetManager.open(fileName);
			// Decodes with the platform default charset.
			BufferedReader assetsBuffer = new BufferedReader(new InputStreamReader(assetsStream));
			// テキスト格納
			StringBuilder builder = new StringBuilder();
			// 次の行
			String nextBuffer = "";
			// A "\n" is added after every line, so line breaks become "\n", the result ends with a
			// newline, and an empty file gives "".
			while ((nextBuffer = assetsBuffer.readLine()) != null) {
				// テキストを連結する
				builder.append(nextBuffer + "\n");
			}
			assetsBuffer.close();
			// テキストを返す
			return builder.toString();
		} catch (IOException e) {
			// 例外
            e.printStackTrace();

			// A null return makes initView leave this license out of the page.
			return null;
		}
	}
}
