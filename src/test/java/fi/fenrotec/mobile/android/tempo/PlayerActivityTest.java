package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.model.Song;
import fi.fenrotec.mobile.android.tempo.service.TempoMusicService;
import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The player with TempoMusicService, from a quick run and from the paired mixes. */
public class PlayerActivityTest extends TempoTestBase {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TempoMusicService> serviceController;
	private TempoMusicService service;
	private PlayerActivity player;

	/** Sends one of the app's requests and returns the body of its 200 answer. */
	private static String fetch(Consumer<TempoRequestListener> request) {
		String[] data = new String[1];
		request.accept((TempoRequestListener) Proxy.newProxyInstance(TempoRequestListener.class.getClassLoader(),
				new Class<?>[] { TempoRequestListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("onRequestSucceed")) data[0] = ((TempoRequestResult) args[0]).getData();
					return null;
				}));
		waitFor(() -> data[0] != null);
		return data[0];
	}

	/** Starts the player as the system would: the service is created and started, and binding hands out its binder. */
	private void startPlayer(Intent intent) {
		serviceController = Robolectric.buildService(TempoMusicService.class).create().startCommand(0, 1);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TempoMusicService.class),
				service.onBind(intent));
		player = Robolectric.buildActivity(PlayerActivity.class, intent.setClass(app, PlayerActivity.class)).setup().get();
		assertEquals(TempoMusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(player, PlayerActivity.instance);
	}

	private String shownTitle() {
		return ((TextView) player.findViewById(R.id.player_song_title)).getText().toString();
	}

	private String buttonText(int id) {
		return ((Button) player.findViewById(id)).getText().toString();
	}

	/** Waits until the service plays and the screen shows one of the given titles (it follows the service once a second). */
	private void waitForPlaying(Set<String> titles) {
		waitFor(() -> service.isPlaying() && titles.contains(shownTitle()));
	}

	/** Pauses, lets the screen catch up with the service, waits until the next song is buffered, and returns the paused one. */
	private Song pauseAndBuffer(List<Song> songs) {
		player.findViewById(R.id.btn_play_pause).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> service.isNextSongready() && player.findViewById(R.id.btn_next).isEnabled());
		assertEquals(player.getString(R.string.playeractivity_btn_play), buttonText(R.id.btn_play_pause));
		return songs.stream().filter(song -> song.getTitle().equals(shownTitle())).findFirst().get();
	}

	private static Set<String> titles(List<Song> songs) {
		Set<String> titles = new HashSet<String>();
		for (Song song : songs) titles.add(song.getTitle());
		return titles;
	}

	private static Location location(double latitude, double longitude, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	@Test
	public void quickRunPlaysBuffersSkipsPausesLikesBansWarnsAndEndsWithTheRoute() throws Exception {
		String email = signIn();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		TempoApplication.instance.warmUpGps();
		Playlist quickRun = new Playlist("", true, true, false, Arrays.asList(150), new ArrayList<>(),
				new ArrayList<>(), new ArrayList<String>(), new ArrayList<>());
		String answer = fetch(listener -> TempoRequest.tmpPlayList(app, listener, true, quickRun));
		List<Song> songs = TempoJSONParser.parsePlaylist(answer, app);
		Utils.setPlayingFromMix(app, false);
		long before = System.currentTimeMillis();
		startPlayer(new Intent().putExtra("data", answer));
		assertEquals(View.GONE, player.findViewById(R.id.btn_switch_mix).getVisibility());
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

		// The first song plays; pause stops it, and while it is paused the next one buffers.
		waitForPlaying(titles(songs.subList(0, 1)));
		assertEquals(songs.get(0).getArtistName(), ((TextView) player.findViewById(R.id.player_song_artist)).getText().toString());
		Song paused = pauseAndBuffer(songs);
		assertFalse(service.isPlaying());

		// Like reaches the server, and a second press unlikes.
		player.findViewById(R.id.btn_like).performClick();
		waitFor(() -> backend.users().get(email).likes.contains((int) paused.getId()));
		assertEquals(player.getString(R.string.playeractivity_btn_unlike), buttonText(R.id.btn_like));
		player.findViewById(R.id.btn_like).performClick();
		waitFor(() -> backend.users().get(email).likes.isEmpty());

		// "Next" moves on, pause and play act at once, and a song played to its end is followed by the next.
		int next = songs.indexOf(paused) + 1;
		player.findViewById(R.id.btn_next).performClick();
		waitForPlaying(titles(songs.subList(next % songs.size(), next % songs.size() + 1)));
		player.findViewById(R.id.btn_play_pause).performClick();
		assertFalse(service.isPlaying());
		player.findViewById(R.id.btn_play_pause).performClick();
		assertTrue(service.isPlaying());
		waitForPlaying(titles(songs.subList((next + 1) % songs.size(), (next + 1) % songs.size() + 1)));

		// Ban reaches the server and skips the song.
		Song banned = pauseAndBuffer(songs);
		player.findViewById(R.id.btn_ban).performClick();
		waitFor(() -> backend.users().get(email).bans.contains((int) banned.getId()) && service.isPlaying()
				&& !shownTitle().equals(banned.getTitle()));

		// Going round the list with "next", the banned song is never asked for again.
		int asked = backend.received().size();
		for (int i = 0; i < 2 * songs.size(); i++) {
			waitFor(service::isNextSongready);
			player.findViewById(R.id.btn_next).performClick();
		}
		Set<String> fetched = new HashSet<String>();
		for (BackendServer.Received received : backend.received().subList(asked, backend.received().size())) {
			if (received.path.startsWith("/api/v1/songs/")) fetched.add(received.path.substring(14));
		}
		assertEquals(songs.size() - 1, fetched.size());
		assertFalse(fetched.contains(String.valueOf(banned.getId())));

		// A lost network is told.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(player.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());

		// Location updates record the route; ending the run stops the service and opens the run's end.
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).simulateLocation(location(60.1699, 24.9384, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(locationManager).simulateLocation(location(60.1789, 24.9384, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
		player.findViewById(R.id.btn_end_run).performClick();
		assertEquals(ExerciseEndActivity.class.getName(), nextStarted(player));
		assertEquals(TempoMusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(player.isFinishing());
		assertTrue(TempoApplication.getRunStartTime() >= before && TempoApplication.getRunStartTime() <= System.currentTimeMillis());
		assertEquals(2, TempoApplication.lastRoutePoints.size());
		assertEquals(60.1789, TempoApplication.lastRoutePoints.get(1).lat, 1e-6);
		serviceController.destroy();
	}

	@Test
	public void pairedMixesStartTogetherAndSwitch() throws Exception {
		signIn();
		Utils.setPlayingFromMix(app, true);
		String warmUp = fetch(listener -> TempoRequest.getMix(app, "43", listener));
		String coolDown = fetch(listener -> TempoRequest.getMix(app, "42", listener));
		Set<String> warmUpOnly = titles(TempoJSONParser.parseMixPlaylist(warmUp));
		Set<String> coolDownOnly = titles(TempoJSONParser.parseMixPlaylist(coolDown));
		Set<String> both = new HashSet<String>(warmUpOnly);
		both.retainAll(coolDownOnly);
		warmUpOnly.removeAll(both);
		coolDownOnly.removeAll(both);

		startPlayer(new Intent().putExtra("data1", warmUp).putExtra("data2", coolDown).putExtra("startMixType", "heat"));
		waitForPlaying(warmUpOnly);
		assertEquals(player.getString(R.string.playeractivity_btn_to_cooldown), buttonText(R.id.btn_switch_mix));

		player.findViewById(R.id.btn_switch_mix).performClick();
		waitForPlaying(coolDownOnly);
		assertEquals(1, Utils.getMultiState(app));
		assertEquals(player.getString(R.string.playeractivity_btn_to_heat), buttonText(R.id.btn_switch_mix));
		player.findViewById(R.id.btn_switch_mix).performClick();
		waitForPlaying(warmUpOnly);
		assertEquals(0, PlayerActivity.multiState);

		// A screen that finds the service running forwards to a player that only binds to it: the run goes on.
		long runStart = TempoApplication.getRunStartTime();
		player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		assertEquals(runStart, TempoApplication.getRunStartTime());
		waitForPlaying(warmUpOnly);
		assertEquals(player.getString(R.string.playeractivity_btn_to_cooldown), buttonText(R.id.btn_switch_mix));

		// Its binding restarted the service's tick, which still runs at most once a second.
		ShadowLog.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		long ticks = ShadowLog.getLogsForTag("hxnx").stream().filter(log -> log.msg.equals("songposrunnable ")).count();
		assertTrue(ticks > 0 && ticks <= 3);

		// A player handed a body that is no playlist (an error page, an error answer for a playlist or a mix) starts nothing new either.
		String[] bodies = { "<html>Sign in to this network</html>", "{\"errors\":[\"Not found\"]}", "{\"errors\":[\"Not found\"]}" };
		for (int i = 0; i < bodies.length; i++) {
			Utils.setPlayingFromMix(app, i == 2);
			player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class).putExtra("data", bodies[i])).setup().get();
		}
		assertEquals(runStart, TempoApplication.getRunStartTime());
		waitForPlaying(warmUpOnly);
	}

	/** A switch while the first song's address is on its way: that song gets no player, which would go on buffering it unheard. */
	@Test
	public void switchingMixesBeforeTheFirstSongIsFoundLeavesItUnloaded() throws Exception {
		signIn();
		Utils.setPlayingFromMix(app, true);
		String warmUp = fetch(listener -> TempoRequest.getMix(app, "43", listener));
		String sprint = fetch(listener -> TempoRequest.getMix(app, "40", listener));
		// The app's requests wait until the switch is made.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		startPlayer(new Intent().putExtra("data1", warmUp).putExtra("data2", sprint).putExtra("startMixType", "heat"));
		player.findViewById(R.id.btn_switch_mix).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		int asked = backend.received().size();
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
		waitForPlaying(titles(TempoJSONParser.parseMixPlaylist(sprint)));
		long buffered = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > buffered);
		Set<String> paths = new HashSet<String>();
		for (BackendServer.Received received : backend.received().subList(asked, backend.received().size())) paths.add(received.path);
		for (Song song : TempoJSONParser.parseMixPlaylist(warmUp)) assertFalse(paths.contains("/audio/" + song.getId() + ".wav"));
	}
}
