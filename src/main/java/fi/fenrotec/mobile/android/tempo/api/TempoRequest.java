/*
 * Builds the HTTP requests the app sends to its backend and starts each one asynchronously. Each
 * public static method creates an Apache HttpGet, HttpPost, HttpPut or HttpDelete for a URL
 * constant from TempoApplication, sets JSON Content-type and Accept headers, and adds either
 * credentials (the three login and registration methods) or the user token read from
 * Utils.getAuthenticationToken (all others). Methods that send data build a JSONObject nested
 * under one top-level key and attach it as UTF-8 bytes. Every method ends by wrapping the request
 * and its HttpMethod in a TempoRequestParam and passing it to a new TempoApiAsyncCall built from
 * the caller's listener and context. The class holds no state besides its log tag, so calls are
 * independent of each other.
 */
package fi.fenrotec.mobile.android.tempo.api;

import android.content.Context;

import fi.fenrotec.mobile.android.tempo.TempoApplication;
import fi.fenrotec.mobile.android.tempo.inappbilling.Purchase;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Artist;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.model.Profile;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempoRequest {

    /**
     * Log tag taken from the class name, so entries read "TempoRequest".
     */
    @SuppressWarnings("unused")
    final public static String TAG = TempoRequest.class.getSimpleName();

    /**
     * FACEBOOK LOGIN
     *
     * @param context
     * @param facebookToken
     * @param listener
     */
    public static void loginWithFacebook(Context context, String facebookToken,
            TempoRequestListener listener) {

        // Facebook login sends no body; the Facebook token travels only in the X-Facebook-Token
        // header, and no stored user token is read.
        HttpPost request = new HttpPost(TempoApplication.URL_LOGIN);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-Facebook-Token", facebookToken);

        Log.d(TAG, "Requesting: " + TempoApplication.URL_LOGIN);

        // TempoRequestParam pairs the verb with the request; a fresh TempoApiAsyncCall is created
        // for each call and given the listener and context, the same hand-off used by every method
        // below.
        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * @param context
     * @param email
     * @param passWord
     * @param listener
     */
    public static void registerWithEmail(Context context, String email, String passWord,
            TempoRequestListener listener) {

        // Uses the same URL and credential headers as loginWithEmail; only the JSON body
        // {"user":{"password":…,"email":…}} sets registration apart.
        HttpPost request = new HttpPost(TempoApplication.URL_LOGIN);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Email", email);
        request.setHeader("X-User-Password", passWord);

        try {
            JSONObject jsonInner = new JSONObject();
            JSONObject jsonTop = new JSONObject();

            jsonInner.put("password", passWord);
            jsonInner.put("email", email);

            jsonTop.put("user", jsonInner);
            Log.d(TAG, "register user");
            // The body is encoded as UTF-8 bytes to match the charset in the Content-type header
            // ("UTF8" is a Java alias for UTF-8). If either exception is caught, the stack trace
            // is printed and the request still goes out with headers only.
            request.setEntity(new ByteArrayEntity(jsonTop.toString().getBytes("UTF8")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * @param context
     * @param email
     * @param passWord
     * @param listener
     */
    public static void loginWithEmail(Context context, String email, String passWord,
            TempoRequestListener listener) {

        // Email login carries the credentials in headers only and attaches no body.
        HttpPost request = new HttpPost(TempoApplication.URL_LOGIN);
        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Email", email);
        request.setHeader("X-User-Password", passWord);

        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * GET SETTINGS
     *
     * @param context
     * @param listener
     */
    public static void getSettings(Context context, TempoRequestListener listener) {

        // The token is read from Utils on every call, so the header carries whatever token is
        // stored at that moment.
        String token = Utils.getAuthenticationToken(context);

        String tmp_url = TempoApplication.URL_SETTINGS;

        HttpGet request = new HttpGet(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        System.out.println("getSettings");

        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);

    }

    /**
     * POST FEEDBACK
     * @param context
     * @param content
     * @param listener
     */
    public static void sendFeedback(Context context ,String content ,
            TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);

        // addHeader is used here instead of setHeader; on a freshly created request each name
        // still appears once, so the effect is the same.
        HttpPost request = new HttpPost(TempoApplication.URL_FEEDBACK);
        request.addHeader("Content-Type", "application/json; charset=UTF-8");
        request.addHeader("Accept", "application/json");

        request.addHeader("X-User-Token", token);

        // Any exception is caught and only printed, so a failed build sends the request without a
        // body. A null content is dropped by JSONObject.put, giving {"feedback":{}}.
        try {
            JSONObject jsonInner = new JSONObject();
            JSONObject jsonTop = new JSONObject();

            jsonInner.put("content", content);

            jsonTop.put("feedback", jsonInner);
            Log.d(TAG,jsonTop.toString());
            request.setEntity(new ByteArrayEntity(jsonTop.toString().getBytes("UTF8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * LOGOUT
     *
     * @param context
     * @param listener
     */
    public static void logoutFromTempo(Context context, TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);

        // Logout is a DELETE with only the token header and no body.
        HttpDelete request = new HttpDelete(TempoApplication.URL_LOGOUT);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        Log.d(TAG, "GET LOGOUT");

        TempoRequestParam params = new TempoRequestParam(HttpMethod.DELETE, request);

        new TempoApiAsyncCall(listener, context).execute(params);

    }

    /**
     * GET PROFILE
     *
     * @param context
     * @param listener
     */
    public static void getProfile(Context context, TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);

        // Profile fetch is a plain authenticated GET with no parameters.
        HttpGet request = new HttpGet(TempoApplication.URL_PROFILE);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        Log.d(TAG, "GET PROFILE");

        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * PUT PROFILE
     *
     * @param context
     * @param listener
     */
    public static void putProfile(Context context, Profile profile,
            TempoRequestListener listener) {
        String token = Utils.getAuthenticationToken(context);

        // Same URL and verb as putFavoritesToProfile; this method sends the personal fields of the
        // "user" object, that one the favorite fields.
        HttpPut request = new HttpPut(TempoApplication.URL_PROFILE);

        request.setHeader("Content-Type", "application/json; charset=UTF-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);

        try {
            JSONObject jsonInner = new JSONObject();
            JSONObject jsonTop = new JSONObject();

            // Age, gender and explicit_lyrics are put on every call.
            jsonInner.put("age", profile.getAge());
            jsonInner.put("gender", profile.getGender());
            jsonInner.put("explicit_lyrics", profile.isExcplicit_lyrics());

            // The password key is added only when the profile holds one, so a null password leaves
            // the key out.
            if (profile.getPasswd() != null) {
                jsonInner.put("password", profile.getPasswd());
            }
            // JSONObject.put with a null value removes the key rather than storing null, so
            // neither favorite list appears in this body.
            jsonInner.put("favorite_artist_ids", (JSONArray) null);
            jsonInner.put("favorite_genre_ids", (JSONArray) null);
            // A null country is likewise dropped from the body by put.
            jsonInner.put("country_name", profile.getCountry());
            jsonTop.put("user", jsonInner);
            Log.d(TAG, "putProfile");
            request.setEntity(new ByteArrayEntity(jsonTop.toString().getBytes("UTF8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, request.toString());

        TempoRequestParam params = new TempoRequestParam(HttpMethod.PUT, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    public static void searchArtist(Context context, String search, TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);

        // The query begins with "?name="; the encoded search term is appended below, so the URL
        // logged here is the base without the term.
        String tmp_api = TempoApplication.URL_ARTIST_SEARCH + "?name=";

        Log.d(TAG, "url: " + tmp_api);

        try {
            // Form-encodes the term, e.g. "a b&c" becomes "a+b%26c". If the charset were rejected,
            // the raw term would be appended instead.
            search = URLEncoder.encode(search, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        HttpGet request = new HttpGet(tmp_api + search);

        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);

        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * Sends a playlist definition for a temporary playlist as {"playlist":{…}}, with an optional
     * quick-run flag.
     */
    public static void tmpPlayList(Context context, TempoRequestListener listener,
            boolean isQuickRun, Playlist playlist) {

        // The four lists are read once; a null genre or artist list switches to the ids held by
        // TempoApplication's current playlist.
        List<Genre> checkedGenres = playlist.getGenres();
        List<Artist> checkedArtist = playlist.getArtists();
        List<Integer> decades = playlist.getDecades();
        List<String> languageCodes = playlist.getLanguageCodes();

        List<Integer> genreIds = new ArrayList<Integer>();
        List<Integer> artistIds = new ArrayList<Integer>();
        if (checkedGenres != null) {
            for (Genre checkedGenre : checkedGenres) {
                // Only genres marked selected contribute ids, whereas every artist on the playlist
                // is included.
                if (checkedGenre.isSelected()) {
                    genreIds.add(checkedGenre.getGenreId());
                }
            }
        } else {
            // Without genres on the playlist, the ids come from the
            // application's current playlist
            genreIds = TempoApplication.getPlaylist().getGenreIds();
        }

        if (checkedArtist != null) {
            for (Artist artist : checkedArtist) {
                artistIds.add(artist.getId());
            }
        } else {
            // Same fallback as for genres when the playlist carries no artist list.
            artistIds = TempoApplication.getPlaylist().getArtistIds();
        }

        String token = Utils.getAuthenticationToken(context);

        HttpPost request = new HttpPost(TempoApplication.URL_TMP_PLAYLIST);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        // HTTP header names are case-insensitive, so "X-user-Token" is the same header as
        // "X-User-Token".
        request.setHeader("X-user-Token", token);

        JSONObject jsonObj = new JSONObject();
        JSONObject playlistObj = new JSONObject();

        try {

            // quick_run is present only when true; a false value leaves the key out entirely.
            if (isQuickRun) {
                playlistObj.put("quick_run", true);
            }

            playlistObj.put("genre_ids", new JSONArray(genreIds));
            playlistObj.put("artist_ids", new JSONArray(artistIds));
            // Language codes come straight from the playlist, with no fallback to the
            // application's playlist.
            playlistObj
                    .put("language_codes", new JSONArray(languageCodes));

            // decades is a flat list read in pairs, e.g. [1980, 1989, 2000, 2009] becomes
            // [[1980,1989],[2000,2009]]. An odd count makes get(i + 1) throw
            // IndexOutOfBoundsException, which neither catch below handles, so it reaches the
            // caller and no request is sent.
            if (decades != null) {
                JSONArray year = new JSONArray();

                for (int i = 0; i < decades.size(); i = i + 2) {
                    JSONArray decade = new JSONArray();
                    decade.put(decades.get(i));
                    decade.put(decades.get(i + 1));
                    year.put(decade);
                }

                playlistObj.put("years", year);
            } else {
                // With decades null this put removes the key, so the body has no "years" field.
                playlistObj.put("years", decades);
            }

            // range_of_tempos is always sent; bpm is added only when the playlist has a tempo
            // list.
            playlistObj.put("range_of_tempos", playlist.isRangeOfTempos());

            if (playlist.getTempos() != null) {
                playlistObj.put("bpm", new JSONArray(playlist.getTempos()));
            }
            jsonObj.put("playlist", playlistObj);
            request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes("UTF8")));
            Log.d(TAG, "tmp_playlist: " + jsonObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * Saves a new playlist as {"playlist":{…}}; getGenres and getArtists are iterated without null
     * checks, so both must be non-null. All genres are included regardless of their selected
     * state.
     */
    public static void savePlaylist(Context context, TempoRequestListener listener,
            Playlist playlist) {

        String token = Utils.getAuthenticationToken(context);

        HttpPost request = new HttpPost(TempoApplication.URL_PLAYLISTS);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-user-Token", token);

        List<Integer> genreIds = new ArrayList<Integer>();
        List<Integer> artistIds = new ArrayList<Integer>();

        for (Genre g : playlist.getGenres()) {
            genreIds.add(g.getGenreId());
        }

        for (Artist a : playlist.getArtists()) {
            artistIds.add(a.getId());
        }

        JSONObject jsonObj = new JSONObject();
        JSONObject playlistObj = new JSONObject();

        try {
            // A null name is dropped from the body by put.
            playlistObj.put("name", playlist.getName());
            playlistObj.put("genre_ids", new JSONArray(genreIds));
            playlistObj.put("artist_ids", new JSONArray(artistIds));
            playlistObj.put("language_codes", new JSONArray(playlist.getLanguageCodes()));

            JSONArray years = new JSONArray();
            List<Integer> decades = playlist.getDecades();

            // Pairs decades as in tmpPlayList; "years" is put inside the loop with the same array
            // each time, so the final body holds every pair. An empty list never enters the loop
            // and leaves the key out, and an odd count throws out of this method before the
            // request is sent.
            if (decades != null) {
                for (int i = 0; i < decades.size(); i = i + 2) {
                    JSONArray decade = new JSONArray();
                    decade.put(decades.get(i));
                    decade.put(decades.get(i + 1));
                    years.put(decade);

                    playlistObj.put("years", years);

                }
            } else {
                playlistObj.put("years", decades);
            }
            playlistObj.put("range_of_tempos", playlist.isRangeOfTempos());
            // is_manual_tempo is always sent; when it is true, getTempos must be non-null and
            // non-empty, because its first element is logged before bpm is added.
            playlistObj.put("is_manual_tempo", playlist.isManualTempo());

            if (playlist.isManualTempo()) {
                Log.d(TAG, "TEMPOS" + playlist.getTempos().get(0));
                playlistObj.put("bpm", new JSONArray(playlist.getTempos()));
            }
            jsonObj.put("playlist", playlistObj);
            Log.d(TAG, "save playlist json : " + jsonObj.toString());
            request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes("UTF8")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    public static void updatePlaylist(Context context, TempoRequestListener listener,
            Playlist playlist) {

        String token = Utils.getAuthenticationToken(context);

        // The id is appended to the base URL with no separator, e.g. id 42 gives URL_PLAYLISTS +
        // "42".
        String tmp_url = TempoApplication.URL_PLAYLISTS + playlist.getId();

        HttpPut request = new HttpPut((tmp_url));
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-user-Token", token);

        JSONObject jsonObj = new JSONObject();
        JSONObject playlistObj = new JSONObject();

        try {
            playlistObj.put("name", playlist.getName());
            // Ids come from the playlist's own getGenreIds and getArtistIds, not from mapping
            // Genre and Artist objects as savePlaylist does.
            playlistObj.put("genre_ids", new JSONArray(playlist.getGenreIds()));
            playlistObj.put("artist_ids", new JSONArray(playlist.getArtistIds()));
            playlistObj.put("language_codes", new JSONArray(playlist.getLanguageCodes()));

            JSONArray years = new JSONArray();
            List<Integer> decades = playlist.getDecades();

            if (decades != null) {
                for (int i = 0; i < decades.size(); i = i + 2) {
                    JSONArray decade = new JSONArray();
                    decade.put(decades.get(i));
                    decade.put(decades.get(i + 1));
                    years.put(decade);

                    playlistObj.put("years", years);

                }
            } else {
                playlistObj.put("years", decades);
            }
            playlistObj.put("range_of_tempos", playlist.isRangeOfTempos());
            playlistObj.put("is_manual_tempo", playlist.isManualTempo());

            // Same rule as in savePlaylist: a manual-tempo playlist must hold at least one tempo
            // or the log line throws.
            if (playlist.isManualTempo()) {
                Log.d(TAG, "TEMPOS" + playlist.getTempos().get(0));
                playlistObj.put("bpm", new JSONArray(playlist.getTempos()));
            }
            jsonObj.put("playlist", playlistObj);
            Log.d(TAG, jsonObj.toString());
            request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes("UTF8")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        TempoRequestParam params = new TempoRequestParam(HttpMethod.PUT, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * Lists the user's playlists with a plain authenticated GET.
     */
    public static void getPlaylists(Context context, TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);

        HttpGet request = new HttpGet(TempoApplication.URL_PLAYLISTS);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);

        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    public static void runPlaylist(Context context, TempoRequestListener listener, Playlist playlist) {
        String token = Utils.getAuthenticationToken(context);
        // Tempos are added as repeated bpm[] parameters, e.g. id 7 with tempos [120, 140] gives
        // "…?playlist_id=7&bpm[]=120&bpm[]=140"; an empty list leaves only the playlist id.
        String tmp_url = TempoApplication.URL_RUN_PLAYLIST + "?playlist_id=" + playlist.getId();

        // playlist.getTempos() must not be null, because its size is logged unconditionally below.
        //if any tempos are set
        Log.d(TAG,"tempos size: " +playlist.getTempos().size());
        for(int tempo: playlist.getTempos()){
            tmp_url += "&bpm[]=" +tempo;
        }
        Log.d(TAG, "RUN SAVED URL: " +tmp_url);

        HttpGet request = new HttpGet(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    public static void deletePlaylist(Context context, TempoRequestListener listener,long playlistId) {

        String token = Utils.getAuthenticationToken(context);

        // The playlist is addressed by appending its id to URL_PLAYLISTS; the DELETE carries no
        // body.
        String tmp_url = TempoApplication.URL_PLAYLISTS + playlistId;
        HttpDelete request = new HttpDelete(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);

        TempoRequestParam params = new TempoRequestParam(HttpMethod.DELETE, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * Marks a song as liked by posting {"liked_song":{"song_id":id}}.
     */
    public static void likeSong(Context context, TempoRequestListener listener,long songId) {
        String token = Utils.getAuthenticationToken(context);
        HttpPost request = new HttpPost(TempoApplication.URL_LIKED_SONGS);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-user-Token", token);

        JSONObject jsonObj = new JSONObject();
        JSONObject songObj = new JSONObject();

        try {
            songObj.put("song_id",songId);
            jsonObj.put("liked_song", songObj);
            new StringEntity(jsonObj.toString());
            request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes("UTF8")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);
        new TempoApiAsyncCall(listener, context).execute(params);
    }

    public static void removeLikeSong(Context context, TempoRequestListener listener,long songId) {
        String token = Utils.getAuthenticationToken(context);

        // Removing a like addresses the song by id in the path and sends no body.
        String tmp_url = TempoApplication.URL_LIKED_SONGS + songId;
        HttpDelete request = new HttpDelete(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        TempoRequestParam params = new TempoRequestParam(HttpMethod.DELETE, request);
        new TempoApiAsyncCall(listener, context).execute(params);
    }

    public static void banSong(Context context, TempoRequestListener listener,long songId) {
        String token = Utils.getAuthenticationToken(context);
        // Rejects a song by posting {"rejected_song":{"song_id":id}} to its own URL, mirroring
        // likeSong.
        String tmp_url = TempoApplication.URL_REJECTED_SONGS;
        HttpPost request = new HttpPost(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-user-Token", token);
        JSONObject jsonObj = new JSONObject();
        JSONObject songObj = new JSONObject();
        try {
            songObj.put("song_id",songId);
            jsonObj.put("rejected_song", songObj);
            Log.d(TAG, "reject: " + jsonObj.toString());
            request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes("UTF8")));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);
        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * Unlike the other methods, the song id is the first argument, before the context.
     */
    public static void getSong(long songId, Context context, TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);
        // The song id is appended directly to URL_GET_SONG.
        String url = TempoApplication.URL_GET_SONG + songId;

        HttpGet request = new HttpGet(url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        Log.d("TAG", "multi token header X-User-Token");
        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);
        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * Sends the user's favorites as {"user":{favorite_artist_ids, favorite_genre_ids,
     * favorite_years, favorite_language_codes}} with PUT to the profile URL.
     */
    public static void putFavoritesToProfile(Context context, List<Integer> genreIds,
            List<Integer> artistIds, List<Integer> decades, List<String> languageCodes,
            TempoRequestListener listener) {

        String token = Utils.getAuthenticationToken(context);

        HttpPut request = new HttpPut(TempoApplication.URL_PROFILE);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);

        try {
            JSONObject jsonInner = new JSONObject();
            JSONObject jsonTop = new JSONObject();

            jsonInner.put("favorite_artist_ids", new JSONArray(artistIds));
            jsonInner.put("favorite_genre_ids", new JSONArray(genreIds));

            // Pairs decades as in tmpPlayList, but here the catch of Exception also traps the
            // IndexOutOfBoundsException from an odd count, so the request is sent without a body.
            if (decades != null) {

                JSONArray year = new JSONArray();
                for (int i = 0; i < decades.size(); i = i + 2) {
                    JSONArray decade = new JSONArray();
                    decade.put(decades.get(i));
                    decade.put(decades.get(i + 1));
                    year.put(decade);
                }
                jsonInner.put("favorite_years", year);

            } else {
                // A null decades list removes favorite_years from the body.
                jsonInner.put("favorite_years", decades);
            }

            jsonInner.put("favorite_language_codes", new JSONArray(languageCodes));


            jsonTop.put("user", jsonInner);
            Log.d(TAG, "putFavorites: " + jsonTop.toString());
            request.setEntity(new ByteArrayEntity(jsonTop.toString().getBytes("UTF8")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, request.toString());

        TempoRequestParam params = new TempoRequestParam(HttpMethod.PUT, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * SUBSCRIPTION
     * @param context
     * @param purchase
     * @param listener
     */
    public static void sendSubscriptionInfo(Context context, Purchase purchase,
            TempoRequestListener listener) {
        Log.d(TAG, "sending subscription info");
        String token = Utils.getAuthenticationToken(context);

        // Reports an in-app purchase to the backend as {"receipt":{…}} built from the Purchase
        // fields.
        String tmp_url = TempoApplication.URL_SUBSCRIPTION;

        HttpPost request = new HttpPost((tmp_url));
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-user-Token", token);

        JSONObject jsonObj = new JSONObject();
        JSONObject receiptObj = new JSONObject();

        try {
            receiptObj.put("package_name", purchase.getPackageName());
            // The subscription id is a fixed string, not read from the Purchase.
            receiptObj.put("subscription_id", "com.emusic.premium.subscription");
            receiptObj.put("developer_payload", purchase.getDeveloperPayload());
            receiptObj.put("purchase_token", purchase.getToken());
            jsonObj.put("receipt", receiptObj);

            request.setEntity(new ByteArrayEntity(jsonObj.toString().getBytes("UTF8")));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Logged after the try block, so the output shows whatever part of the JSON was built even
        // if an exception was caught.
        Log.d(TAG, "subscriptionJson: " + jsonObj.toString());
        TempoRequestParam params = new TempoRequestParam(HttpMethod.POST, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * MIXES
     * @param context
     * @param category
     * @param listener
     */
    public static void getMixes(Context context, String category,
            TempoRequestListener listener){

        String token = Utils.getAuthenticationToken(context);

        // The URL starts as the bare base so that, if encoding throws, the base alone is
        // requested; otherwise the encoded category is appended with no separator.
        String tmp_url = TempoApplication.URL_MIXES ;
        try {
            tmp_url = TempoApplication.URL_MIXES + URLEncoder.encode(category, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpGet request = new HttpGet(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        System.out.println("getSettings");

        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }

    /**
     * MIX
     * @param context
     * @param mood
     * @param listener
     */
    public static void getMix(Context context, String mood,
            TempoRequestListener listener){

        String token = Utils.getAuthenticationToken(context);

        // Same pattern as getMixes: the encoded mood is appended directly to URL_MIX, falling back
        // to the bare base if encoding throws.
        String tmp_url = TempoApplication.URL_MIX;
        try {
            tmp_url = TempoApplication.URL_MIX + URLEncoder.encode(mood, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        HttpGet request = new HttpGet(tmp_url);
        request.setHeader("Content-type", "application/json; charset=utf-8");
        request.setHeader("Accept", "application/json");
        request.setHeader("X-User-Token", token);
        System.out.println("getSettings");

        TempoRequestParam params = new TempoRequestParam(HttpMethod.GET, request);

        new TempoApiAsyncCall(listener, context).execute(params);
    }
}
