package jp.co.ralmevia.pcdepotapp.util;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;

import le.android.AndroidLogger;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LogEntriesSender implements ReportSender {
	/**
	 * ログレベル用カスタムデータキー
	 */
	public static final String LOG_LEVEL_KEY = "LOGLEVEL";

	private static final String NEW_LINE = System.getProperty("line.separator");
	private final AndroidLogger mLogger;

	/**
	 * LENギアバグ収集メソッドの生成。
	 * @param appContext 任意のContext
	 * @param userKey LENギアDashboardで表示されるApp Key
	 * @param hostname LENギアDashboardで表示されるHost Key
	 * @param logname 識別タグ
	 * @param immediateUpload 直接アップロードするか
	 */
	public LogEntriesSender(Context appContext, String userKey, String hostname, String logname, boolean immediateUpload) {
		mLogger = AndroidLogger.getLogger(appContext, userKey, hostname, logname);
		mLogger.setImmediateUpload(immediateUpload);
	}

	/**
	 * LENギアバグ収集メソッドの生成。
	 * ログ転送は直接アップロード。
	 * @param appContext 任意のContext
	 * @param userKey LENギアDashboardで表示されるApp Key
	 * @param hostname LENギアDashboardで表示されるHost Key
	 * @param logname 識別タグ
	 */
	public LogEntriesSender(Context appContext, String userKey, String hostname, String logname) {
		this(appContext, userKey, hostname, logname, true);
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		// 雑にログを読み込む
		int priority = Log.ERROR;
		final StringBuilder logBuilder = new StringBuilder();
		Iterator<Map.Entry<ReportField, String>> iter = report.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<ReportField, String> e = iter.next();
			String key = e.getKey().name();
			// Compares the enum constant's name, so a level is read only when ReportField has a
			// constant named LOGLEVEL; that entry is kept out of the message body.
			if (key.equals(LOG_LEVEL_KEY)) {
				// ログレベル
				try {
					// A non-numeric value leaves priority at Log.ERROR, which is also used when no
					// level entry exists.
					priority = Integer.parseInt(e.getValue());
				} catch (Exception ex) {
				}
			} else {
				// それ以外
				logBuilder.append(key);
				logBuilder.append("=");
				logBuilder.append(e.getValue());
				// Each field becomes one KEY=value line; an empty report sends an empty message.
				logBuilder.append(NEW_LINE);
			}
		}
		// ログレベルごとの処理
		switch (priority) {
		case Log.VERBOSE:
			mLogger.verbose(logBuilder.toString());
			break;
		case Log.DEBUG:
			mLogger.debug(logBuilder.toString());
			break;
		case Log.INFO:
			mLogger.info(logBuilder.toString());
			break;
		case Log.WARN:
			mLogger.warn(logBuilder.toString());
			break;
		case Log.ERROR:
			mLogger.error(logBuilder.toString());
			break;
		// Numbers outside the five levels, including Log.ASSERT, are sent as verbose rather than
		// error.
		default:
			mLogger.verbose(logBuilder.toString());
			break;
		}
	}
}
