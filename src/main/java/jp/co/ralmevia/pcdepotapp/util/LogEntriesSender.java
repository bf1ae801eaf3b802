package jp.co.ralmevia.pcdepotapp.util;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	/**
	 * ACRA keeps custom data as "key = value" lines in CUSTOM_DATA; this matches the level line.
	 */
	private static final Pattern LOG_LEVEL_LINE = Pattern.compile("(?m)^" + LOG_LEVEL_KEY + " = (.*)\n?");

	private static final String NEW_LINE = System.getProperty("line.separator");
	private final AndroidLogger mLogger;

	/**
	 * Logentriesバグ収集メソッドの生成。
	 * @param appContext 任意のContext
	 * @param userKey Logentries Dashboardで表示されるApp Key
	 * @param hostname Logentries Dashboardで表示されるHost Key
	 * @param logname 識別タグ
	 * @param immediateUpload 直接アップロードするか
	 */
	public LogEntriesSender(Context appContext, String userKey, String hostname, String logname, boolean immediateUpload) {
		mLogger = AndroidLogger.getLogger(appContext, userKey, hostname, logname);
		mLogger.setImmediateUpload(immediateUpload);
	}

	/**
	 * Logentriesバグ収集メソッドの生成。
	 * ログ転送は直接アップロード。
	 * @param appContext 任意のContext
	 * @param userKey Logentries Dashboardで表示されるApp Key
	 * @param hostname Logentries Dashboardで表示されるHost Key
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
			String value = e.getValue();
			// The level is read from the LOGLEVEL line of CUSTOM_DATA; that line is kept out of the
			// message body.
			Matcher level = LOG_LEVEL_LINE.matcher(e.getKey() == ReportField.CUSTOM_DATA ? value : "");
			if (level.find()) {
				// ログレベル
				try {
					// A non-numeric value leaves priority at Log.ERROR, which is also used when no
					// level entry exists.
					priority = Integer.parseInt(level.group(1).trim());
				} catch (Exception ex) {
				}
				value = level.replaceFirst("");
			}
			// Each field becomes one KEY=value line; an empty report sends an empty message.
			logBuilder.append(key);
			logBuilder.append("=");
			logBuilder.append(value);
			logBuilder.append(NEW_LINE);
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
