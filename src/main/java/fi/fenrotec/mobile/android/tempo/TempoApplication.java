/*
 * Keeps app-wide state in statics: the backend URLs, the playlist chosen for a run, and the timing
 * and route of the run. Once warmUpGps() has registered this object, each GPS fix reaches
 * onLocationChanged. Fixes are appended to lastRoutePoints only between startRun(), which sets
 * runStartTime and a new vector, and endRun(), which sets the time back to 0. The Facebook
 * CallbackManager is created once, on first use, and then shared. This lets the login screen's
 * callback and its onActivityResult work through the same manager.
 */
package fi.fenrotec.mobile.android.tempo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.facebook.CallbackManager;

import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.model.RunTimeCordItem;

import java.util.Vector;

/**
 * The application: the server's URLs, the playlist being run, the run's start time and its route.
 */
public class TempoApplication extends Application implements LocationListener {

	/** The setting (a system property) that points the app at another server than the production one. */
	public static final String BASE_URL_SETTING = "tempo.base.url";
	/**
	 * The property is read once, when the class loads, and without it the production server is
	 * used. Every endpoint below is built from this value, so all requests go to one server.
	 */
	public static final String BASE_URL = System.getProperty(BASE_URL_SETTING, "https://api.company.example/");

	public static final String URL_LOGIN = BASE_URL + "api/v1/sessions";
	public static final String URL_LOGOUT = BASE_URL + "api/v1/sessions";
	public static final String URL_SETTINGS = BASE_URL + "api/v1/settings";
	public static final String URL_PROFILE = BASE_URL + "api/v1/profile";
	public static final String URL_FEEDBACK = BASE_URL + "api/v1/feedbacks";
	public static final String URL_ARTIST_SEARCH = BASE_URL + "api/v1/artists/search";
	public static final String URL_TMP_PLAYLIST = BASE_URL + "api/v1/temporary_playlists";
	public static final String URL_PLAYLISTS = BASE_URL + "api/v1/playlists/";
	public static final String URL_RUN_PLAYLIST = BASE_URL + "api/v1/run_playlist";
	public static final String URL_LIKED_SONGS = BASE_URL + "api/v1/liked_songs/";
	public static final String URL_REJECTED_SONGS = BASE_URL + "api/v1/rejected_songs";
	public static final String URL_GET_SONG = BASE_URL + "api/v1/songs/";
	public static final String URL_SUBSCRIPTION = BASE_URL + "api/v1/subscriptions";
	public static final String URL_MIXES = BASE_URL + "api/v1/mixes/";
	public static final String URL_MIX = BASE_URL + "api/v1/mix/";
	/**
	 * With no override the share page has its own fixed address. When the base URL is overridden,
	 * sharing uses that server's share path instead.
	 */
	public static final String URL_SHARE = System.getProperty(BASE_URL_SETTING) == null
			? "https://runapp.example/share" : BASE_URL + "share";

	public static TempoApplication instance;
	/**
	 * startRun replaces this vector rather than clearing it, so code that still holds the previous
	 * vector keeps that run's points.
	 */
	public static Vector<RunTimeCordItem> lastRoutePoints = new Vector<RunTimeCordItem>();

	private static Playlist playlist;
	private static boolean isSavedPlaylist;
	/**
	 * Milliseconds since the epoch when the run started. The value 0 means no run is on, and
	 * onLocationChanged relies on that.
	 */
	private static long runStartTime;
	private static CallbackManager fbCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Starts location updates, so that the position is known when a run starts.
	 */
	public void warmUpGps() {
		// Without fine-location permission nothing is registered, and no route points are recorded
		// during a run.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Dropping any earlier registration first means repeated warm-ups leave a single
		// registration, with updates every second at any distance.
		locationManager.removeUpdates(this);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	/**
	 * Records a point of the route while a run is on.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Fixes that come before startRun or after endRun are dropped, so warming up the GPS alone
		// records nothing.
		if (runStartTime != 0) {
			lastRoutePoints.add(new RunTimeCordItem(location.getLatitude(), location.getLongitude(), location.getTime()));
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(Playlist playlist) {
		TempoApplication.playlist = playlist;
	}

	public static void setIsSavedPlaylist(boolean isSavedPlaylist) {
		TempoApplication.isSavedPlaylist = isSavedPlaylist;
	}

	/**
	 * Starts timing a run and recording its route.
	 */
	public static void startRun() {
		// The vector is replaced together with the start time, so the route of each run begins
		// empty.
		runStartTime = System.currentTimeMillis();
		lastRoutePoints = new Vector<RunTimeCordItem>();
	}

	public static long getRunStartTime() {
		return runStartTime;
	}

	public static void endRun() {
		runStartTime = 0;
	}

	public static CallbackManager getFbCallback() {
		// Created on first call and reused afterwards, so every caller registers with and forwards
		// results to one manager.
		if (fbCallback == null) {
			fbCallback = CallbackManager.Factory.create();
		}
		return fbCallback;
	}
}
