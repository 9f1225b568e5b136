package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in once for the test JVM and points the app's URLs at it (before
 * TempoApplication is loaded), and waits for the app's requests to come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TempoTestBase {

	public static BackendServer backend;

	@BeforeClass
	public static void startBackend() throws IOException {
		if (backend == null) {
			backend = BackendServer.start(0);
			System.setProperty(TempoApplication.BASE_URL_SETTING, backend.getBaseUrl());
		}
	}

	/** Runs the main looper, with the clock going on, until the condition holds (at most 20 s). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Sends a request to the stand-in with the stored token, checks the answer's status and returns
	 * its body.
	 */
	public static String send(String method, String path, String body, int status) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Content-type", "application/json");
		connection.setRequestProperty("X-User-Token", Utils.getAuthenticationToken(RuntimeEnvironment.getApplication()));
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(status, connection.getResponseCode());
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return in.next();
		}
	}

	/** Registers a new account with the stand-in and stores its token as a login would. */
	public static String signIn() throws IOException {
		String email = "runner-" + UUID.randomUUID() + "@example.com";
		String answer = send("POST", "api/v1/sessions", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret123\"}}", 201);
		try {
			Utils.saveAuthenticationToken(RuntimeEnvironment.getApplication(), new JSONObject(answer).getString("token"));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		return email;
	}

	/** The class name of the activity that the given one started last. */
	public static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
