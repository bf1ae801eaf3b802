/*
 * Gathers the environment-dependent settings: the server URLs, the push sender id and the
 * analytics tracking code, each chosen by the current Mode. It also has two small Context helpers,
 * one for the installed version name and one for converting dip to pixels. Every getter is static
 * and reads the same shared mMode field, so they all report values from one environment. The API
 * and push URL getters let a JVM system property take precedence over the mode's value.
 */
package jp.co.ralmevia.pcdepotapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;

/**
 * 環境によって切り替えを行いたい設定値などをここに集約させている。
 */
public final class EnvironmentProvider {
    /**
     * Each constant holds, in constructor order, the API base URL, the push-admin base URL, the
     * push sender id and the analytics tracking code.
     */
    private enum Mode {
        //@formatter:off
        DEVELOPMENT(
            "http://stage.shop.example/api/2",
            "http://stage.shop.example/push_admin/api",
            "YOUR_PUSH_SENDER_ID",
            "YOUR_DEV_GA_TRACKING_ID"
        ),
        STAGING(
            "https://shop.example/api/2",
            "https://stage.shop.example/push_admin/api",
            "YOUR_PUSH_SENDER_ID",
            "YOUR_GA_TRACKING_ID"
        ),
        PRODUCTION(
            "https://shop.example/api/2",
            "https://shop.example/push_admin/api",
            "YOUR_PUSH_SENDER_ID",
            "YOUR_GA_TRACKING_ID"
        );
        //@formatter:off

        private final String apiUrl;
        private final String pushUrl;
        private final String pushSenderId;
        private final String googleAnalyticsTrackingCode;

        Mode(String apiUrl, String pushUrl, String pushSenderId,
                String googleAnalyticsTrackingCode) {
            this.apiUrl = apiUrl;
            this.pushUrl = pushUrl;
            this.pushSenderId = pushSenderId;
            this.googleAnalyticsTrackingCode = googleAnalyticsTrackingCode;
        }
    }

    /**
     * Nothing in this class reassigns the mode, so every getter returns the PRODUCTION values,
     * except the API and push URLs when the system properties pcdepot.api_url / pcdepot.push_url
     * name another server.
     */
    private static Mode mMode = Mode.PRODUCTION;
    
    /**
     * 開発環境かを明示的に判定する。
     * @return 開発環境ならtrue
     */
    public static boolean isDevelopment() {
        // STAGING counts as development here as well, so only PRODUCTION gives false.
        return (mMode == Mode.DEVELOPMENT || mMode == Mode.STAGING);
    }
    
    /**
     * 接続すべきAPIのURLを返す。
     */
    public static String getApiUrl() {
        return System.getProperty("pcdepot.api_url", mMode.apiUrl);
    }
    
    /**
     * 接続すべきPush用のAPIのURLを返す。
     */
    public static String getPushUrl() {
        // Callers append paths such as "/register_android" to this value, so it carries no
        // trailing slash.
        return System.getProperty("pcdepot.push_url", mMode.pushUrl);
    }

    /**
     * 接続すべきPushのSenderIDを返す
     */
    public static String getPushSenderId() {
        return mMode.pushSenderId;
    }

    /**
     * 接続すべきGoogleAnalyticsのTrackingCodeを返す
     */
    public static String getGoogleAnalyticsTrackingCode() {
        return mMode.googleAnalyticsTrackingCode;
    }
    
    public static String getAppVersion(Context ctx) {
        // Stays null when the package lookup fails, so callers must handle a null version.
        String versionName = null;
        try {
            versionName = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    public static int dipToPixel(Context ctx, int dip) {
        // applyDimension scales by the display density and the cast truncates: 10 dip at density
        // 1.5 gives 15, but 3 dip at 1.5 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                ctx.getResources().getDisplayMetrics());
    }
    
    /**
     * Basic認証ユーザ名
     */
    public static final String BASIC_AUTH_USERNAME = "BASIC_AUTH_USERNAME";
    /**
     * Basic認証パスワード
     */
    public static final String BASIC_AUTH_PASSWORD = "BASIC_AUTH_PASSWORD";
    
}
