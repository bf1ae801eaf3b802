/*
 * Application subclass that, once at process start, asks the Maps SDK for its latest renderer,
 * passing no callback for the outcome.
 */
package jp.co.ralmevia.pcdepotapp;

import android.app.Application;

import com.google.android.gms.maps.MapsInitializer;

public class RalmeViaApp extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		updateMapRenderer();
	}
	
	private void updateMapRenderer () {
		MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, null);
	}
}
