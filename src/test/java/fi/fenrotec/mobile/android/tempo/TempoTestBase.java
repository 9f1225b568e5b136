package fi.fenrotec.mobile.android.tempo;

import static org.robolectric.Shadows.shadowOf;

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

	/** Registers a new account with the stand-in and stores its token as a login would. */
	public static String signIn() throws IOException {
		String email = "runner-" + UUID.randomUUID() + "@example.com";
		HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + "api/v1/sessions").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret123\"}}").getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			Utils.saveAuthenticationToken(RuntimeEnvironment.getApplication(), new JSONObject(in.next()).getString("token"));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		return email;
	}
}
