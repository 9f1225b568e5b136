/*
 * A stand-in for the app's backend server, not the real one: a small HTTP server on this machine
 * (the JDK's com.sun.net.httpserver) that answers every call of api/TempoRequest with the JSON that
 * util/TempoJSONParser reads. It works from the users, tokens, profiles, favourites, playlists,
 * likes and bans it keeps in memory and from catalogue.json beside this class. It also serves each
 * song's audio (a WAV click track at the song's tempo), cover images (plain PNGs) and the run-share
 * service that ExerciseEndActivity posts its form to.
 */
package fi.fenrotec.mobile.android.tempo.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final long DAY = 24L * 60 * 60 * 1000;

    /** An account; e-mail accounts are keyed by e-mail, Facebook ones by "facebook:" + token. */
    public static class User {
        public String email, password, gender, country, ip;
        public Integer age;
        public boolean explicitLyrics, premium, newUser = true;
        public long createdAt, expiresAt;
        public JSONArray favoriteGenreIds = new JSONArray(), favoriteArtistIds = new JSONArray(),
                favoriteYears = new JSONArray(), favoriteLanguageCodes = new JSONArray();
        public final Set<Integer> likes = new HashSet<Integer>(), bans = new HashSet<Integer>();
        public final Map<Integer, JSONObject> playlists = new LinkedHashMap<Integer, JSONObject>();
    }

    /** A request as the server received it. */
    public static class Received {
        public final String method, path, query, body;
        public final Headers headers;

        Received(String method, String path, String query, String body, Headers headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final JSONObject catalogue;
    private final Map<Integer, JSONObject> genres = new HashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> artists = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> songs = new LinkedHashMap<Integer, JSONObject>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> tokens = new HashMap<String, User>();
    private final List<String> feedbacks = new ArrayList<String>();
    private final List<Map<String, String>> sharedRuns = new ArrayList<Map<String, String>>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private int nextPlaylistId = 1;
    private final Map<String, Reply> nextReplies = new HashMap<String, Reply>();

    /** Starts the server on 127.0.0.1 at the given port; 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        try {
            return new BackendServer(port);
        } catch (JSONException e) {
            throw new IOException("catalogue.json", e);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend stand-in at " + backend.getBaseUrl());
        Thread.currentThread().join();
    }

    private BackendServer(int port) throws IOException, JSONException {
        catalogue = new JSONObject(new String(read(BackendServer.class.getResourceAsStream("catalogue.json")),
                StandardCharsets.UTF_8));
        JSONArray parents = catalogue.getJSONArray("genres");
        for (int i = 0; i < parents.length(); i++) {
            JSONObject parent = parents.getJSONObject(i);
            genres.put(parent.getInt("id"), parent);
            JSONArray children = parent.getJSONArray("children");
            for (int j = 0; j < children.length(); j++) {
                // parseFavGenres reads "children" on every genre it is given
                genres.put(children.getJSONObject(j).getInt("id"), children.getJSONObject(j).put("children", new JSONArray()));
            }
        }
        for (JSONObject artist : list(catalogue.getJSONArray("artists"))) {
            artists.put(artist.getInt("id"), artist.put("genres", new JSONArray()).put("language_codes", new JSONArray()));
        }
        // an artist's genres and languages are those of its songs
        for (JSONObject song : list(catalogue.getJSONArray("songs"))) {
            songs.put(song.getInt("id"), song);
            JSONObject artist = artists.get(song.getInt("artist_id"));
            JSONObject genre = genres.get(song.getInt("genre_id"));
            boolean known = false;
            for (JSONObject artistGenre : list(artist.getJSONArray("genres"))) {
                known |= artistGenre.getInt("id") == genre.getInt("id");
            }
            if (!known) {
                artist.getJSONArray("genres").put(new JSONObject().put("id", genre.getInt("id")).put("slug", genre.getString("slug")));
            }
            if (!contains(artist.getJSONArray("language_codes"), song.getString("language"))) {
                artist.getJSONArray("language_codes").put(song.getString("language"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** "http://127.0.0.1:PORT/" */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public Map<String, User> users() {
        return users;
    }

    public List<String> feedbacks() {
        return feedbacks;
    }

    /** The form fields of each shared run, the run at /runs/n being number n - 1. */
    public List<Map<String, String>> sharedRuns() {
        return sharedRuns;
    }

    public List<Received> received() {
        return received;
    }

    /** The next request to the path (e.g. "/api/v1/profile") gets this answer, e.g. a server failure. */
    public synchronized void answerNext(String path, int status, String json) {
        nextReplies.put(path, json(status, json));
    }

    /** The body of the last request to the path (e.g. "/api/v1/temporary_playlists"), or null. */
    public String lastBody(String path) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).path.replaceAll("/+$", "").equals(path.replaceAll("/+$", ""))) {
                    return received.get(i).body;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            received.add(new Received(exchange.getRequestMethod(), path, query, body, exchange.getRequestHeaders()));
            synchronized (this) {
                reply = nextReplies.containsKey(path) ? nextReplies.remove(path)
                        : route(exchange.getRequestMethod(), path.replaceAll("^/+|/+$", "").split("/"), form(query),
                        exchange.getRequestHeaders(), body, exchange.getRemoteAddress().getAddress().getHostAddress());
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(String method, String[] p, Map<String, String> query, Headers headers, String body,
            String ip) throws Exception {
        if (p[0].equals("share") && method.equals("POST")) {
            sharedRuns.add(form(body));
            return json(200, new JSONObject().put("posturl", baseUrl + "runs/" + sharedRuns.size()));
        }
        if (p[0].equals("runs") && p.length == 2 && Integer.parseInt(p[1]) <= sharedRuns.size()) {
            return new Reply(200, "text/html; charset=utf-8", runPage(sharedRuns.get(Integer.parseInt(p[1]) - 1)));
        }
        if (p[0].equals("audio") && p.length == 2 && songs.containsKey(Integer.parseInt(p[1].replace(".wav", "")))) {
            return new Reply(200, "audio/wav", clickTrack(songs.get(Integer.parseInt(p[1].replace(".wav", ""))).getInt("bpm")));
        }
        if (p[0].equals("covers") && p.length == 2) {
            return new Reply(200, "image/png", png(p[1].hashCode() | 0x404040));
        }
        if (p.length < 3 || !p[0].equals("api") || !p[1].equals("v1")) {
            return json(404, error("Not found"));
        }
        if (p[2].equals("sessions") && method.equals("POST")) {
            return logIn(headers, body, ip);
        }
        String token = headers.getFirst("X-User-Token");
        User user = tokens.get(token);
        if (user == null) {
            return json(401, error("You need to sign in or sign up before continuing."));
        }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        Integer id = p.length > 3 && p[3].matches("\\d+") ? Integer.valueOf(p[3]) : null;
        // building and keeping playlists is for premium accounts; a quick run is for everyone
        if ((p[2].equals("temporary_playlists") && !in.getJSONObject("playlist").optBoolean("quick_run"))
                || p[2].equals("playlists") || p[2].equals("run_playlist")) {
            if (!user.premium) {
                return json(402, error("Premium account needed"));
            }
        }
        switch (method + " " + p[2]) {
            case "DELETE sessions":
                tokens.remove(token);
                return json(200, new JSONObject().put("info", "Logged out"));
            case "GET settings":
                return json(200, new JSONObject().put("genres", catalogue.getJSONArray("genres"))
                        .put("languages", catalogue.getJSONArray("languages")));
            case "GET profile":
                return json(200, profile(user));
            case "PUT profile":
                return json(200, updateProfile(user, in.getJSONObject("user")));
            case "POST feedbacks":
                feedbacks.add(in.getJSONObject("feedback").getString("content"));
                return json(201, new JSONObject().put("info", "Thank you for your feedback"));
            case "GET artists":
                JSONArray found = new JSONArray();
                for (JSONObject artist : artists.values()) {
                    if (artist.getString("name").toLowerCase(Locale.ROOT).contains(
                            query.containsKey("name") ? query.get("name").toLowerCase(Locale.ROOT) : "")) {
                        found.put(artist);
                    }
                }
                return json(200, found);
            case "POST temporary_playlists":
                return json(200, songsFor(user, in.getJSONObject("playlist")));
            case "GET playlists":
                return json(200, new JSONArray(user.playlists.values()));
            case "POST playlists":
                JSONObject playlist = new JSONObject("{\"genre_ids\":[],\"artist_ids\":[],\"language_codes\":[],\"years\":[],"
                        + "\"range_of_tempos\":false,\"is_manual_tempo\":false,\"bpm\":[]}");
                if (in.getJSONObject("playlist").optString("name").trim().isEmpty()) {
                    return json(422, error("Name can't be blank"));
                }
                user.playlists.put(nextPlaylistId, copy(in.getJSONObject("playlist"), playlist.put("id", nextPlaylistId)));
                return json(201, user.playlists.get(nextPlaylistId++));
            case "PUT playlists":
                if (!user.playlists.containsKey(id)) {
                    return json(404, error("Playlist not found"));
                }
                copy(in.getJSONObject("playlist"), user.playlists.get(id));
                return json(200, new JSONObject().put("info", "Playlist updated"));
            case "DELETE playlists":
                if (user.playlists.remove(id) == null) {
                    return json(404, error("Playlist not found"));
                }
                return json(200, new JSONObject().put("info", "Playlist deleted"));
            case "GET run_playlist":
                JSONObject saved = user.playlists.get(Integer.valueOf(query.get("playlist_id")));
                if (saved == null) {
                    return json(404, error("Playlist not found"));
                }
                // a tempo measured for this run replaces the saved one
                JSONObject criteria = copy(saved, new JSONObject());
                if (query.containsKey("bpm[]")) {
                    criteria.put("bpm", new JSONArray("[" + query.get("bpm[]") + "]"));
                }
                return json(200, songsFor(user, criteria));
            case "POST liked_songs":
            case "POST rejected_songs":
                int songId = in.getJSONObject(p[2].equals("liked_songs") ? "liked_song" : "rejected_song").getInt("song_id");
                if (!songs.containsKey(songId)) {
                    return json(404, error("Song not found"));
                }
                (p[2].equals("liked_songs") ? user.likes : user.bans).add(songId);
                return json(201, new JSONObject().put("song_id", songId));
            case "DELETE liked_songs":
                user.likes.remove(id);
                return json(200, new JSONObject().put("info", "Song unliked"));
            case "GET songs":
                if (!songs.containsKey(id)) {
                    return json(404, error("Song not found"));
                }
                return json(200, new JSONObject().put("url", baseUrl + "audio/" + id + ".wav"));
            case "POST subscriptions":
                if (!BillingService.isPaidToken(in.getJSONObject("receipt").optString("purchase_token"))) {
                    return json(422, error("Receipt not valid"));
                }
                user.premium = true;
                user.expiresAt = System.currentTimeMillis() + 365 * DAY;
                return json(200, profile(user));
            case "GET mixes":
                JSONArray mixes = new JSONArray();
                for (JSONObject mix : list(catalogue.getJSONArray("mixes"))) {
                    if (p.length > 3 && mix.getString("category").equals(p[3])) {
                        mixes.put(mix(user, mix));
                    }
                }
                return json(200, mixes);
            case "GET mix":
                for (JSONObject mix : list(catalogue.getJSONArray("mixes"))) {
                    if (mix.getInt("id") == id) {
                        JSONArray mixSongs = new JSONArray();
                        for (JSONObject song : mixSongs(user, mix)) {
                            mixSongs.put(song(user, song));
                        }
                        return json(200, mixSongs);
                    }
                }
                return json(404, error("Mix not found"));
        }
        return json(404, error("Not found"));
    }

    /**
     * Registration (a "user" body), Facebook login (the stand-in takes the token as the identity it
     * vouches for) or e-mail login; each answers a new token, with 201 when it made the account.
     */
    private Reply logIn(Headers headers, String body, String ip) throws JSONException {
        String email = headers.getFirst("X-User-Email");
        String facebookToken = headers.getFirst("X-Facebook-Token");
        JSONObject registration = body.isEmpty() ? null : new JSONObject(body).optJSONObject("user");
        User user;
        int status = 200;
        if (facebookToken != null) {
            user = users.get("facebook:" + facebookToken);
            if (user == null) {
                users.put("facebook:" + facebookToken, user = newUser(null, null));
                status = 201;
            }
        } else if (registration != null) {
            if (users.containsKey(registration.optString("email"))) {
                return json(422, error("Email has already been taken"));
            }
            users.put(registration.optString("email"),
                    user = newUser(registration.optString("email"), registration.optString("password")));
            status = 201;
        } else if (email == null) {
            return json(400, error("param is missing or the value is empty: user"));
        } else {
            user = users.get(email);
            if (user == null || user.password == null || !user.password.equals(headers.getFirst("X-User-Password"))) {
                return json(401, error("Invalid login"));
            }
        }
        user.ip = ip;
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return json(status, new JSONObject().put("token", token));
    }

    private User newUser(String email, String password) throws JSONException {
        User user = new User();
        user.email = email;
        user.password = password;
        user.createdAt = System.currentTimeMillis();
        user.expiresAt = user.createdAt + catalogue.getInt("trial_days") * DAY;
        return user;
    }

    private JSONObject updateProfile(User user, JSONObject in) throws JSONException {
        if (!in.isNull("age")) user.age = in.getInt("age");
        if (!in.isNull("gender")) user.gender = in.getString("gender");
        if (!in.isNull("explicit_lyrics")) user.explicitLyrics = in.getBoolean("explicit_lyrics");
        if (!in.isNull("password")) user.password = in.getString("password");
        if (!in.isNull("country_name")) user.country = in.getString("country_name");
        if (!in.isNull("favorite_genre_ids")) user.favoriteGenreIds = in.getJSONArray("favorite_genre_ids");
        if (!in.isNull("favorite_artist_ids")) user.favoriteArtistIds = in.getJSONArray("favorite_artist_ids");
        if (!in.isNull("favorite_years")) user.favoriteYears = in.getJSONArray("favorite_years");
        if (!in.isNull("favorite_language_codes")) user.favoriteLanguageCodes = in.getJSONArray("favorite_language_codes");
        user.newUser = false;
        return profile(user);
    }

    private JSONObject profile(User user) throws JSONException {
        JSONArray favoriteGenres = new JSONArray(), favoriteArtists = new JSONArray(), favoriteLanguages = new JSONArray();
        for (int i = 0; i < user.favoriteGenreIds.length(); i++) {
            favoriteGenres.put(genres.get(user.favoriteGenreIds.getInt(i)));
        }
        for (int i = 0; i < user.favoriteArtistIds.length(); i++) {
            favoriteArtists.put(artists.get(user.favoriteArtistIds.getInt(i)));
        }
        for (JSONObject language : list(catalogue.getJSONArray("languages"))) {
            if (contains(user.favoriteLanguageCodes, language.getString("code"))) {
                favoriteLanguages.put(language);
            }
        }
        return new JSONObject()
                .put("email", orNull(user.email))
                .put("age", orNull(user.age))
                .put("gender", orNull(user.gender))
                .put("country", orNull(user.country))
                .put("explicit_lyrics", user.explicitLyrics)
                .put("current_sign_in_ip", user.ip)
                .put("premium", user.premium)
                .put("expires_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(user.expiresAt)))
                .put("new_user", user.newUser)
                .put("favorite_genres", favoriteGenres)
                .put("favorite_artists", favoriteArtists)
                .put("favorite_years", user.favoriteYears)
                .put("favorite_languages", favoriteLanguages);
    }

    /**
     * The songs for a playlist's criteria: chosen genres (a parent takes its children) or artists,
     * languages, year ranges, and a tempo within 3 bpm of one asked for (10 with a range of tempos).
     * When none fit, it leaves out the years, then the languages, then the genres and artists, then
     * widens the tempo, and says so in extended_search.
     */
    private JSONObject songsFor(User user, JSONObject criteria) throws JSONException {
        Set<Integer> chosen = genresWithChildren(criteria.optJSONArray("genre_ids"));
        JSONArray artistIds = criteria.optJSONArray("artist_ids");
        JSONArray tempos = criteria.optJSONArray("bpm");
        int window = criteria.optBoolean("range_of_tempos") ? 10 : 3;
        List<JSONObject> found = new ArrayList<JSONObject>();
        int step = 0;
        for (; found.isEmpty() && step < 6; step++) {
            for (JSONObject song : songs.values()) {
                boolean byChoice = chosen.isEmpty() && (artistIds == null || artistIds.length() == 0)
                        || chosen.contains(song.getInt("genre_id")) || contains(artistIds, song.getInt("artist_id"));
                if (!user.bans.contains(song.getInt("id")) && (step >= 3 || byChoice)
                        && fits(song, null, step >= 2 ? null : criteria.optJSONArray("language_codes"),
                                step >= 1 ? null : criteria.optJSONArray("years"))
                        && tempoDistance(song, tempos) <= (step < 4 ? window : step == 4 ? window + 20 : Integer.MAX_VALUE)) {
                    found.add(song);
                }
            }
        }
        // nearest tempo first
        Collections.sort(found, (a, b) -> tempoDistance(a, tempos) != tempoDistance(b, tempos)
                ? tempoDistance(a, tempos) - tempoDistance(b, tempos) : a.optInt("id") - b.optInt("id"));
        JSONArray answer = new JSONArray();
        for (JSONObject song : found.subList(0, Math.min(20, found.size()))) {
            answer.put(song(user, song));
        }
        return new JSONObject().put("extended_search", step > 1).put("songs", answer);
    }

    private JSONObject mix(User user, JSONObject mix) throws JSONException {
        Set<String> slugs = new LinkedHashSet<String>();
        int slowest = Integer.MAX_VALUE, fastest = 0;
        for (JSONObject song : mixSongs(user, mix)) {
            for (JSONObject parent : list(catalogue.getJSONArray("genres"))) {
                if (genresWithChildren(new JSONArray().put(parent.getInt("id"))).contains(song.getInt("genre_id"))) {
                    slugs.add(parent.getString("slug"));
                }
            }
            slowest = Math.min(slowest, song.getInt("bpm"));
            fastest = Math.max(fastest, song.getInt("bpm"));
        }
        StringBuilder genreNames = new StringBuilder();
        for (String slug : slugs) {
            genreNames.append(genreNames.length() > 0 ? ", " : "").append(slug);
        }
        return new JSONObject()
                .put("id", mix.getInt("id"))
                .put("title", mix.getString("title"))
                .put("mix_image_cover_url", baseUrl + "covers/mix" + mix.getInt("id") + ".png")
                .put("genres", genreNames.toString())
                .put("tempo", slugs.isEmpty() ? "" : slowest + "-" + fastest + " bpm")
                .put("description", mix.getString("description"))
                .put("outdoor_only", mix.getBoolean("outdoor_only"));
    }

    private List<JSONObject> mixSongs(User user, JSONObject mix) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray range = mix.optJSONArray("bpm_range");
        for (JSONObject song : songs.values()) {
            if (!user.bans.contains(song.getInt("id"))
                    && fits(song, mix.has("genre_ids") ? genresWithChildren(mix.getJSONArray("genre_ids")) : null,
                            mix.optJSONArray("language_codes"), mix.optJSONArray("years"))
                    && (range == null || range.getInt(0) <= song.getInt("bpm") && song.getInt("bpm") <= range.getInt(1))) {
                found.add(song);
            }
        }
        return found;
    }

    /** Whether the song is in the genres, languages and year ranges ([[from, to], ...]); null or empty takes any. */
    private static boolean fits(JSONObject song, Set<Integer> genreIds, JSONArray languageCodes, JSONArray years)
            throws JSONException {
        boolean inYears = years == null || years.length() == 0;
        for (int i = 0; years != null && i < years.length(); i++) {
            JSONArray range = years.getJSONArray(i);
            inYears |= range.getInt(0) <= song.getInt("year") && song.getInt("year") <= range.getInt(range.length() - 1);
        }
        return inYears && (genreIds == null || genreIds.contains(song.getInt("genre_id")))
                && (languageCodes == null || languageCodes.length() == 0 || contains(languageCodes, song.getString("language")));
    }

    private static int tempoDistance(JSONObject song, JSONArray tempos) {
        int distance = tempos == null || tempos.length() == 0 ? 0 : Integer.MAX_VALUE;
        for (int i = 0; tempos != null && i < tempos.length(); i++) {
            distance = Math.min(distance, Math.abs(song.optInt("bpm") - tempos.optInt(i)));
        }
        return distance;
    }

    private Set<Integer> genresWithChildren(JSONArray ids) throws JSONException {
        Set<Integer> all = new HashSet<Integer>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            all.add(ids.getInt(i));
            JSONArray children = genres.get(ids.getInt(i)).getJSONArray("children");
            for (int j = 0; j < children.length(); j++) {
                all.add(children.getJSONObject(j).getInt("id"));
            }
        }
        return all;
    }

    private JSONObject song(User user, JSONObject song) throws JSONException {
        return new JSONObject()
                .put("id", song.getInt("id"))
                .put("title", song.getString("title"))
                .put("artist_name", artists.get(song.getInt("artist_id")).getString("name"))
                .put("album_name", song.getString("album"))
                .put("album_cover_url", baseUrl + "covers/" + song.getInt("id") + ".png")
                .put("is_liked", user.likes.contains(song.getInt("id")));
    }

    private static byte[] runPage(Map<String, String> run) {
        String title = escape(run.get("share_data[title]"));
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + run.get("share_data[description]") + "<p><img src=\""
                + escape(run.get("share_data[imageurl]")) + "\"></p><p><a href=\"" + escape(run.get("share_data[mapurl]"))
                + "\">Map of the run</a></p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /** A mono 16-bit PCM WAV at 8000 Hz, 2.5 s long: a short 1000 Hz click on every beat. */
    private static byte[] clickTrack(int bpm) {
        int rate = 8000, samples = rate * 5 / 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        double beat = rate * 60.0 / bpm;
        for (int i = 0; i < samples; i++) {
            double sinceBeat = i % beat;
            wav.putShort((short) (sinceBeat < 240 ? 16000 * Math.sin(2 * Math.PI * 1000 * sinceBeat / rate)
                    * Math.exp(-sinceBeat / 60) : 0));
        }
        return wav.array();
    }

    /** A 16 x 16 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        int size = 16;
        byte[] rows = new byte[size * (1 + size * 3)];
        for (int i = 0; i < rows.length; i++) {
            int inRow = i % (1 + size * 3);
            rows[i] = inRow == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((inRow - 1) % 3)));
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        deflater.write(rows);
        deflater.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static Reply json(int status, Object json) {
        return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("errors", new JSONArray().put(message));
    }

    /** Puts every key of from into to. */
    private static JSONObject copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext();) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
        return to;
    }

    /** Form or query fields, decoded; a repeated name keeps its values joined by commas. */
    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String name = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8");
            String value = pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "";
            fields.put(name, fields.containsKey(name) && name.endsWith("[]") ? fields.get(name) + "," + value : value);
        }
        return fields;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> objects = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static boolean contains(JSONArray array, Object value) throws JSONException {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.get(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
