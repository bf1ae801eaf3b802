/*
 * Exposes the app-specific C2D_MESSAGE permission name as a compile-time string constant.
 */
package jp.co.ralmevia.pcdepotapp;

public final class Manifest {
    public static final class permission {
        /**
         * The value is prefixed with the app's own package name.
         */
        public static final String C2D_MESSAGE="jp.co.ralmevia.pcdepotapp.permission.C2D_MESSAGE";
    }
}
