/*
 * Turns JSON response bodies from the server into model objects, strings and flags. Each static
 * method takes the body text, for example the string from getData, parses it with org.json and
 * reads fixed keys. No state is shared between calls, so the methods can be called in any order.
 * The parsers catch JSONException and return what they have built so far: an empty or partial
 * list, null, "" or a default flag. Callers therefore get partial results instead of an exception.
 * The two song parsers go further and read each song field in its own try block.
 */
package fi.fenrotec.mobile.android.tempo.util;

import android.content.Context;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.model.Artist;
import fi.fenrotec.mobile.android.tempo.model.Decade;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.model.Language;
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.model.Profile;
import fi.fenrotec.mobile.android.tempo.model.Song;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TempoJSONParser {
    /**
     * Prefix for the log lines written here; parseGenres and parseFavGenres append "JSON
     * EXCEPTION" to it.
     */
    public static final String TAG = "TempoJSONParser";

    /**
     * Reads the numeric code, such as 200, from the response's status line; the body is not
     * touched.
     */
    public static int parseStatus(HttpResponse response){
        return response.getStatusLine().getStatusCode();
    }

    /**
     * EntityUtils reads the entity stream to its end, so call this once per response and keep the
     * returned string for the parsers below.
     */
    public static String getData(HttpResponse response) throws IOException {
        return EntityUtils.toString(response.getEntity());
    }

    /**
     * Yields null when the body is not a JSON object or has no "token" key; the exception is
     * printed, not thrown.
     */
    public static String getToken(String response){
        String token = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            token = jsonObject.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Keeps only the first entry of "errors". It yields null when the body is not an object, the
     * key is missing or the array is empty, because getString(0) throws on an empty array.
     */
    public static String getError(String data){
        Log.d(TAG, "error getError");
        String errorsString = null;
        JSONObject jsonObject;
        JSONArray jsonArray;
        try {
            jsonObject = new JSONObject(data);
            jsonArray = jsonObject.getJSONArray("errors");
            errorsString = jsonArray.getString(0);

            Log.d(TAG, "errors string: " + errorsString);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, "errors string: " + e);
        }

        return errorsString;
    }

    /**
     * The returned Profile is never null. The body is read in order, and explicit_lyrics,
     * current_sign_in_ip, premium and expires_at are required. If one of them is missing, parsing
     * stops there and the fields set before it remain. For example, with no "premium" key, email,
     * age, gender and ip are set but expiresAt and newUser are not. A body that is not JSON gives
     * an empty Profile.
     */
    public static Profile parseProfile(String data){
        JSONObject jsonObject;
        Profile profile = new Profile();
        try{
            jsonObject = new JSONObject(data);
            profile = new Profile();
            profile.setExcplicit_lyrics(jsonObject.getBoolean("explicit_lyrics"));
            // isNull is true both for an absent key and for an explicit JSON null, so email, age
            // and gender are left unset in either case instead of failing.
            if(!jsonObject.isNull("email")){
                profile.setEmail(jsonObject.getString("email"));
            }
            if(!jsonObject.isNull("age")){
                profile.setAge(jsonObject.getInt("age"));
            }
            if(!jsonObject.isNull("gender")){
                profile.setGender(jsonObject.getString("gender"));
            }
            profile.setExcplicit_lyrics(jsonObject.getBoolean("explicit_lyrics"));
            profile.setIp(jsonObject.getString("current_sign_in_ip"));
            profile.setIsPremiumAccount(jsonObject.getBoolean("premium"));
            profile.setExpiresAt(jsonObject.getString("expires_at"));
            if(!jsonObject.isNull("new_user")){
                profile.setNewUser(jsonObject.getBoolean("new_user"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage());
        }
        return profile;
    }

    /**
     * Reads a two-level tree: each entry of "genres" becomes a Genre that holds its "children" as
     * Genres. The 0 passed to every constructor is fixed and never read from JSON. A bad entry
     * throws, which ends the loop, so the list keeps only the genres completed before it.
     */
    public static List<Genre> parseGenres(String data){
        List<Genre> genres = new ArrayList<Genre>();
        try{
            JSONObject mainObject = new JSONObject(data);
            JSONArray mainArray = mainObject.getJSONArray("genres");

            for(int i = 0; i < mainArray.length(); i++){
                JSONObject object = mainArray.getJSONObject(i);
                JSONArray childArray = object.getJSONArray("children");
                List<Genre> children = new ArrayList<Genre>();
                for(int j = 0; j < childArray.length(); j++){
                    JSONObject childObject = childArray.getJSONObject(j);
                    children.add(new Genre(childObject.getString("slug"),0,childObject.getInt("id")));
                }
                // The top-level id goes through toString and Integer.valueOf, so a numeric string
                // such as "12" also gives 12. A non-numeric id throws NumberFormatException, which
                // this catch does not handle.
                genres.add(new Genre(object.get("slug").toString(), 0 ,Integer.valueOf(object.get("id").toString()), children));
            }
        } catch (JSONException e) {
            Log.d(TAG + "JSON EXCEPTION", e.getMessage());
        }
        return genres;
    }

    /**
     * Same shape as parseGenres but reads "favorite_genres". Child slugs have underscores turned
     * into spaces, so "hard_rock" becomes "hard rock"; top-level slugs are kept as sent.
     */
    public static List<Genre> parseFavGenres(String data){
        List<Genre> genres = new ArrayList<Genre>();
        try{
            JSONObject mainObject = new JSONObject(data);
            JSONArray mainArray = mainObject.getJSONArray("favorite_genres");

            for(int i = 0; i < mainArray.length(); i++){
                JSONObject object = mainArray.getJSONObject(i);
                JSONArray childArray = object.getJSONArray("children");
                List<Genre> children = new ArrayList<Genre>();
                for(int j = 0; j < childArray.length(); j++){
                    JSONObject childObject = childArray.getJSONObject(j);
                    children.add(new Genre(childObject.getString("slug").replace("_", " "),0,childObject.getInt("id")));
                }
                genres.add(new Genre(object.get("slug").toString(), 0 ,Integer.valueOf(object.get("id").toString()), children));
            }
        } catch (JSONException e) {
            Log.d(TAG + "JSON EXCEPTION", e.getMessage());
        }
        return genres;
    }

    /**
     * Only id and name are read from each favorite artist. An entry missing either ends the loop,
     * and the artists before it are kept.
     */
    public static List<Artist> parseFavArtists(String data){

        List<Artist> artists = new ArrayList<Artist>();
        JSONObject mainObject;
        try{
            mainObject = new JSONObject(data);
            JSONArray mainArray = mainObject.getJSONArray("favorite_artists");
            for(int i = 0; i < mainArray.length(); i++){
                JSONObject jObject = mainArray.getJSONObject(i);
                Artist artist = new Artist();
                artist.setId(jObject.getInt("id"));
                artist.setName(jObject.getString("name"));
                artists.add(artist);
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return artists;
    }

    /**
     * "favorite_years" is an array of arrays, flattened in order. For example,
     * [[1980,1989],[2000]] gives [1980, 1989, 2000], so the grouping is lost.
     */
    public static List<Integer> parseFavYears(String data){
        List<Integer> years = new ArrayList<Integer>();
        JSONObject mainObject;
        try{
            mainObject = new JSONObject(data);
            JSONArray mainArray = mainObject.getJSONArray("favorite_years");

            for(int i = 0; i < mainArray.length(); i++){
                JSONArray array = mainArray.getJSONArray(i);
                for(int j = 0; j < array.length();j++){
                    years.add(array.getInt(j));
                }
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }

        return years;
    }

    /**
     * Only each favorite language's "code" is kept; the other Language fields stay unset.
     */
    public static List<Language> parseFavLanguages(String data){
        List<Language> languages = new ArrayList<Language>();
        JSONObject mainObject;
        try{
            mainObject = new JSONObject(data);

            JSONArray mainArray = mainObject.getJSONArray("favorite_languages");

            for(int i = 0; i < mainArray.length(); i++){
                JSONObject jObject = mainArray.getJSONObject(i);
                Language language = new Language();
                language.setCode(jObject.getString("code"));
                languages.add(language);
            }
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return languages;
    }


    /**
     * May show a toast, so this must run on a thread with a Looper, such as the UI thread.
     * Returns null when the body is not JSON or has no "songs" array.
     */
    public static List<Song> parsePlaylist(String data, Context context) {

        List<Song> results = new ArrayList<Song>(); //Creates a new list
        JSONObject jsonObject = null; //JSON parsed object
        JSONArray jsonArray = null; //JSON parsed array
        try {
            jsonObject = new JSONObject(data); //Creates a json object based on the data parameter
        } catch (JSONException e) {
            e.printStackTrace();                        //Prints the exception
            return null;
        }

        // The flag is optional: a missing or non-boolean value leaves it false and parsing goes
        // on.
        boolean extendedSearch = false;
        try {
            extendedSearch = jsonObject.getBoolean("extended_search");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "extended_search:"+extendedSearch);
        if(extendedSearch) {
            Toast.makeText(context, context.getString(R.string.toast_extended_search), Toast.LENGTH_SHORT).show();
        }

        // Unlike the flag above, a missing "songs" array returns null instead of an empty list, so
        // callers must tell null apart from zero songs.
        try {
            jsonArray = jsonObject.getJSONArray("songs");  //Returns the JSON array songs
        } catch (JSONException e) {
            e.printStackTrace();                        //Prints the exception
            return null;
        }

        // Songs keep the server's order here; only parseMixPlaylist reorders them.
        for (int i = 0; i < jsonArray.length(); i++) {    //Iterates through the songs array

            JSONObject jsonSong = null;
            //Creates an JSONObject containing all the information of the song
            try {
                jsonSong = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();                        //Prints the exception
            }

            // For example, a song with no "album_cover_url" is still added, with that field at the
            // Song's default.
            Song song = new Song();
            //Each field is read separately so a missing one does not drop the song
            try {
                song.setId(jsonSong.getLong("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setTitle(jsonSong.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setArtistName(jsonSong.getString("artist_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setAlbumName(jsonSong.getString("album_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setAlbumCoverUrl(jsonSong.getString("album_cover_url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setLiked(jsonSong.getBoolean("is_liked"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            results.add(song); //Add the song into the result list
        }
        return results;
    }

    /**
     * Expects a top-level JSON array of saved playlists. Every key read below is required. A
     * missing or mistyped one throws and ends the whole loop, so the result holds only the
     * playlists finished before the failing one.
     */
    public static List<Playlist> parsePlaylists(String data){

        Log.d(TAG,"parsePlaylists");

        List<Playlist> results = new ArrayList<Playlist>(); //Creates a new list
        JSONArray mainArray = null; //JSON parsed array
        try {
            mainArray = new JSONArray(data);

            for(int i = 0; i < mainArray.length(); i++){
                JSONObject jsonObject = mainArray.getJSONObject(i);
                String name = mainArray.getJSONObject(i).getString("name");
                long id = mainArray.getJSONObject(i).getLong("id");
                List<Integer> genreIds = new ArrayList<Integer>();
                JSONArray jsonGenreIds = jsonObject.getJSONArray("genre_ids");
                for(int j = 0; j < jsonGenreIds.length(); j++){
                    genreIds.add(jsonGenreIds.getInt(j));
                }
                List<Integer> artistIds = new ArrayList<Integer>();
                JSONArray jsonArtistIds = jsonObject.getJSONArray("artist_ids");
                for(int j = 0; j < jsonArtistIds.length(); j++){
                    artistIds.add(jsonArtistIds.getInt(j));
                }
                List<String> languageCodes = new ArrayList<String>();
                JSONArray jsonLanguageCodes = jsonObject.getJSONArray("language_codes");
                for(int j = 0; j < jsonLanguageCodes.length();j++){
                    languageCodes.add(jsonLanguageCodes.getString(j));
                }
                List<Integer> decades = new ArrayList<Integer>();
                // "years" holds arrays of years, flattened as in parseFavYears, and is stored as
                // the playlist's decades.
                JSONArray jsonDecades = jsonObject.getJSONArray("years");
                for(int j = 0; j < jsonDecades.length(); j++){
                    JSONArray array = jsonDecades.getJSONArray(j);
                    for(int k = 0; k < array.length();k++){
                        decades.add(array.getInt(k));
                    }
                }

                // Both flags are stored as sent. The bpm values are copied in order, and their
                // count is not compared with range_of_tempos.
                boolean isRangeTempo = jsonObject.getBoolean("range_of_tempos");
                List<Integer> tempos = new ArrayList<Integer>();
                boolean isManual = jsonObject.getBoolean("is_manual_tempo");
                JSONArray tempoArray = jsonObject.getJSONArray("bpm");
                for(int j = 0; j < tempoArray.length(); j++){
                    tempos.add(tempoArray.getInt(j));
                }
                Log.d(TAG, "tempos size: "+tempos.size());


                // The Playlist is created only after every read above succeeds, so a partly read
                // entry is never added.
                Playlist playlist = new Playlist();
                playlist.setName(name);
                playlist.setId(id);
                playlist.setIsRangeTempos(isRangeTempo);
                playlist.setIsManualTempo(isManual);
                playlist.setTempos(tempos);
                playlist.setGenreIds(genreIds);
                playlist.setArtistIds(artistIds);
                playlist.setLanguageCodes(languageCodes);
                playlist.setDecades(decades);
                results.add(playlist);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return results;
    }

    /**
     * Yields null when the body is not an object or has no "url" key.
     */
    public static String parseSongUrl(String data){
        JSONObject jsonObject = null;
        String url = null;
        try{
            jsonObject = new JSONObject(data);
            url = jsonObject.getString("url");
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return url;
    }

    /**
     * Expects a top-level array of artists with nested genres and language codes. "genres" and
     * "language_codes" are fetched before the Artist is built, so an artist missing either ends
     * parsing before it is added. Earlier artists are kept.
     */
    public static List<Artist> parseArtistList(String data){
        List<Artist> artists = new ArrayList<Artist>();
        JSONArray mainArray = null;
        try{
            mainArray = new JSONArray(data);
            for(int i = 0; i< mainArray.length(); i++){
                JSONObject jObject = mainArray.getJSONObject(i);
                JSONArray genres = jObject.getJSONArray("genres");
                JSONArray languageCodes = jObject.getJSONArray("language_codes");

                Artist artist = new Artist();
                List<Genre> genreList = new ArrayList<Genre>();
                for(int j = 0; j < genres.length(); j++){
                    JSONObject genreObj = genres.getJSONObject(j);
                    // Uses the two-argument Genre constructor and turns underscores in the slug
                    // into spaces, as parseFavGenres does for children.
                    Genre genre = new Genre(genreObj.getString("slug").replace("_", " "), genreObj.getInt("id"));
                    Log.d(TAG, "Genre name: " + genre.getName());
                    genreList.add(genre);
                }
                artist.setId(jObject.getInt("id"));
                artist.setName(jObject.getString("name"));
                artist.setGenres(genreList);
                List<Language> languages = new ArrayList<Language>();
                for(int j = 0; j < languageCodes.length(); j++){
                    Language language = new Language();
                    // Each code goes through toString, so a non-string element such as 7 becomes
                    // "7" instead of throwing.
                    language.setCode(languageCodes.get(j).toString());
                    languages.add(language);
                    Log.d(TAG, "language: "+languageCodes.get(j).toString());
                }
                artist.setLanguages(languages);
                artists.add(artist);
            }

        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return artists;
    }

    /**
     * Each Language takes id, english_name and code from the same entry. A failed entry ends the
     * loop, and earlier languages are kept.
     */
    public static List<Language> parseLanguages(String data){
        List<Language> languages = new ArrayList<Language>();
        try{
            JSONObject mainObject = new JSONObject(data);

            JSONArray mainArray = mainObject.getJSONArray("languages");

            for(int i = 0; i < mainArray.length(); i++){
                languages.add(new Language(mainArray.getJSONObject(i).getInt("id"),mainArray.getJSONObject(i).getString("english_name"), mainArray.getJSONObject(i).getString("code")));
            }
        }catch (JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        return languages;
    }

    @Deprecated
    public static List<Decade> parseDecade(String data){
        List<Decade> decades = new ArrayList<Decade>();
        try{
            JSONObject mainObject = new JSONObject(data);
            JSONArray mainArray = mainObject.getJSONArray("decades");

            for(int i = 0; i < mainArray.length(); i++){
                decades.add(new Decade(mainArray.getJSONObject(i).getInt("id"),mainArray.getJSONObject(i).getInt("start_year")));
            }
        }catch (JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        return decades;
    }

    /**
     * Reports the basic info as missing only when age is 0 and gender is absent or null. For
     * example, age 0 with gender "f" counts as filled. When the body is not an object or age is
     * missing or null, the exception path returns true, so unreadable data also counts as filled.
     */
    public static boolean isBasicInfoFilled(String data){
        try{
            JSONObject jObject = new JSONObject(data);
            if(jObject.getInt("age") == 0 && jObject.isNull("gender"))
                return false;
            else
                return true;
        }catch(JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        return true;
    }

    /**
     * True only when "info" equals "Logged out" exactly, case included. Any other value, a missing
     * key or a non-JSON body gives false.
     */
    public static boolean isLogout(String data){
        try{
            JSONObject jObject = new JSONObject(data);
            if (jObject.getString("info").equals("Logged out"))
                return true;
        }catch(JSONException ex){
            Log.d(TAG, ex.getMessage());
        }
        return false;
    }

    /**
     * True when any entry of "errors" exactly matches one of the three fixed messages below.
     * Matches only ever set the result to true, so the order of errors does not matter. A body
     * with no errors array, or one that is not JSON, gives false without logging.
     */
    public static boolean checkIfLoginActivity(String data){
        boolean isError = false;
        try{
            JSONObject jObject = new JSONObject(data);
            JSONArray jArray = jObject.getJSONArray("errors");

            for(int i = 0; i < jArray.length(); i++){
                String errorMsg = jArray.getString(i);
                if("Account not yet confirmed (link sent by email)".equals(errorMsg))
                    isError = true;
                if("Invalid login".equals(errorMsg))
                    isError = true;
                if("param is missing or the value is empty: user".equals(errorMsg))
                    isError = true;
            }

        }catch(JSONException ex){
        }
        return isError;
    }

    /**
     * Joins every error string with no separator, so ["a","b"] gives "ab". It yields "" when there
     * is no errors array. If an element fails, the text joined so far is returned.
     */
    public static String checkErrorLogin(Context context, String data){
        String errorMsg = "";
        try{
            JSONObject jObject = new JSONObject(data);
            JSONArray jArray = jObject.getJSONArray("errors");
            for(int i = 0; i < jArray.length(); i++){
                errorMsg += jArray.getString(i);
            }
        }catch(JSONException ex){
        }
        return errorMsg;
    }

    /**
     * Narrower than checkIfLoginActivity: true only for the unconfirmed-account message.
     */
    public static boolean checkIfLoginValidationError(String data){
        boolean isError = false;
        try{
            JSONObject jObject = new JSONObject(data);
            JSONArray jArray = jObject.getJSONArray("errors");

            for(int i = 0; i < jArray.length(); i++){

                String errorMsg = jArray.getString(i);
                if("Account not yet confirmed (link sent by email)".equals(errorMsg))
                    isError = true;
            }

        }catch(JSONException ex){
        }
        return isError;
    }


    /**
     * Like getError it takes the first error, but it falls back to "" instead of null and turns
     * the element into text with toString.
     */
    public static String parseError(String data){
        JSONObject jObject;
        String error = "";
        try{
            jObject = new JSONObject(data);
            JSONArray jArray = jObject.getJSONArray("errors");
            error = jArray.get(0).toString();
        }catch(JSONException ex){
            ex.printStackTrace();
        }
        return error;
    }

    /**
     * Expects a top-level JSON array of songs. The list is shuffled before it is returned, so its
     * order does not follow the server's. Returns null when the body is not a JSON array.
     */
    public static List<Song> parseMixPlaylist(String data){

        // Songs are read field by field as in parsePlaylist, so a missing field leaves that field
        // unset but keeps the song.
        List<Song> songs = new ArrayList<Song>();
        JSONArray jArray = null;
        try{
            jArray = new JSONArray(data);
        }catch(JSONException ex){
            ex.printStackTrace();
            return null;
        }

        for(int i = 0; i < jArray.length(); i++){
            JSONObject jSong = null;
            try{
                jSong = jArray.getJSONObject(i);
            }catch(JSONException ex){
                ex.printStackTrace();
            }
            Song song = new Song();
            try {
                song.setId(jSong.getLong("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setTitle(jSong.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setArtistName(jSong.getString("artist_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setAlbumName(jSong.getString("album_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setAlbumCoverUrl(jSong.getString("album_cover_url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                song.setLiked(jSong.getBoolean("is_liked"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            songs.add(song);
        }

        // Fisher-Yates shuffle of the parsed songs
        for(int i = 0; i < songs.size();i++){
            // At step i the song at i is swapped with one picked from positions i to the end. With
            // 3 songs, i=0 picks from 0..2, i=1 from 1..2 and i=2 only from 2. The bound
            // songs.size()-i is at least 1 inside the loop, so nextInt never gets 0, and an empty
            // list skips the loop.
            Collections.swap(songs, i, (i+ new Random().nextInt(songs.size()-i)));

        }
        return songs;
    }

}
