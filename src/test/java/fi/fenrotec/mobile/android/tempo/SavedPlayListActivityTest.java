/*
 * Tests the saved-playlists screen, opened from a premium account's start-run screen. Two
 * playlists are posted straight to the server. The test waits until both rows are drawn, then
 * presses each row's edit, tap and delete controls in turn. After each action it checks the row
 * text, the toast, and what the server received or still keeps in the user's playlists map.
 * `ids.get(0)` is taken to be the "Morning" row shown first.
 */
package fi.fenrotec.mobile.android.tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.stubs.BackendServer;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The saved playlists are listed, run, edited and deleted. */
public class SavedPlayListActivityTest extends TempoTestBase {

	/** Saves a playlist through the stand-in's API, as the run-end screen does. */
	private static void save(String playlist) throws Exception {
		// Wraps the playlist JSON in a "playlist" object and requires a 201 answer.
		send("POST", "api/v1/playlists/", "{\"playlist\":" + playlist + "}", 201);
	}

	private static String rowName(ListView list, int row) {
		// Reads a row by its child index, which only covers rows currently laid out.
		return ((TextView) list.getChildAt(row).findViewById(R.id.playlist_row_name)).getText().toString();
	}

	@Test
	public void listedPlaylistsAreRunEditedAndDeleted() throws Exception {
		String email = signIn();
		StartRunActivity startRun = NewPlaylistActivityTest.startRunAsPremium(email);
		save("{\"name\":\"Morning\",\"genre_ids\":[1],\"is_manual_tempo\":true,\"bpm\":[150]}");
		save("{\"name\":\"Evening\",\"genre_ids\":[4],\"is_manual_tempo\":true,\"range_of_tempos\":true,\"bpm\":[130]}");
		Map<Integer, JSONObject> kept = backend.users().get(email).playlists;
		ArrayList<Integer> ids = new ArrayList<Integer>(kept.keySet());

		SavedPlayListActivity screen = NewPlaylistActivityTest.open(startRun, R.id.btn_saved_playlists, SavedPlayListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.playlist_listview);
		// The list fills only after the server's answer arrives, so this waits until both rows
		// exist.
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Morning", rowName(list, 0));
		assertEquals("Evening", rowName(list, 1));

		// edit: name and tempo
		list.getChildAt(0).findViewById(R.id.playlist_row_edit).performClick();
		Dialog edit = ShadowDialog.getLatestDialog();
		SeekBar tempo = (SeekBar) edit.findViewById(R.id.seek_bar);
		// The seek bar shows bpm minus 50. Morning's 150 appears as 100, and moving it to 110
		// means 160 bpm.
		assertEquals(100, tempo.getProgress());
		((EditText) edit.findViewById(R.id.edit_text_playlist_name)).setText("Morning run");
		tempo.setProgress(110);
		edit.findViewById(R.id.button_accept).performClick();
		waitFor(() -> list.getChildCount() == 2 && rowName(list, 0).equals("Morning run"));
		// Reads the body last sent to this playlist's own path, which is the update made by the
		// edit.
		JSONObject sent = new JSONObject(backend.lastBody("/api/v1/playlists/" + ids.get(0))).getJSONObject("playlist");
		assertEquals("Morning run", sent.getString("name"));
		assertEquals("[160]", sent.getJSONArray("bpm").toString());
		assertEquals("Playlist updated", ShadowToast.getTextOfLatestToast());
		// The server's stored copy now holds 160 as well.
		assertEquals("[160]", kept.get(ids.get(0)).getJSONArray("bpm").toString());

		// run
		list.getChildAt(0).performClick();
		// Tapping the row first asks the server for a run; the player opens only after the answer.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		// The newest request received is taken to be the run request.
		BackendServer.Received run = backend.received().get(backend.received().size() - 1);
		assertEquals("/api/v1/run_playlist", run.path);
		// the run asks for the playlist's tempo
		assertEquals("playlist_id=" + ids.get(0) + "&bpm[]=160", run.query);
		Intent player = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertTrue(new JSONObject(player.getStringExtra("data")).getJSONArray("songs").length() > 0);
		// The played playlist is recorded with its edited name.
		assertEquals("Morning run", TempoApplication.getPlaylist().getName());

		// delete, after confirming
		list.getChildAt(1).findViewById(R.id.playlist_row_delete).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirm dialog names the playlist in quotes.
		assertEquals("\"Evening\"", ((TextView) confirm.findViewById(R.id.text_message)).getText().toString());
		confirm.findViewById(R.id.button_positive).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Morning run", rowName(list, 0));
		assertEquals(screen.getString(R.string.savedplaylistactivity_toast_playlist_deleted), ShadowToast.getTextOfLatestToast());
		// The newest request is the delete, and the kept map shrinks to one.
		assertEquals("DELETE", backend.received().get(backend.received().size() - 1).method);
		assertEquals(1, kept.size());

		// a playlist deleted elsewhere does not run, and the dialog closes
		send("DELETE", "api/v1/playlists/" + ids.get(0), null, 200);
		// The row is still listed, because the deletion happened on the server only.
		list.getChildAt(0).performClick();
		// Waits until the dialog shown for the tap has closed after the failed run.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Playlist not found", ShadowToast.getTextOfLatestToast());
	}
}
