/*
 * Shows the favorites-editing screen. It loads genre and language settings and then the user's
 * profile from the backend, marks the saved favorite genres, artists, decades and languages, lets
 * the user edit them through a two-page pager and dialogs, and saves them back. Every backend call
 * reports to this activity's one set of TempoRequestListener callbacks, so mLastRequest, set just
 * before each call, decides how a success is handled. The calls are chained: onResume asks for
 * settings, the settings success asks for the profile, the profile success builds the pager, and a
 * favorites save then puts the profile and opens the quick-start screen.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseFragmentActivity;
import fi.fenrotec.mobile.android.tempo.fragment.ArtistSearchFragment;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.fragment.GenreSearchFragment;
import fi.fenrotec.mobile.android.tempo.fragment.LanguagesDialogFragment;
import fi.fenrotec.mobile.android.tempo.fragment.YearsDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.SearchCriteriaListener;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Artist;
import fi.fenrotec.mobile.android.tempo.model.Decade;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.model.Language;
import fi.fenrotec.mobile.android.tempo.model.Profile;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;
import fi.fenrotec.mobile.android.tempo.util.adapter.TabsFragmentPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as both request listener and search-criteria listener, so dialogs and search fragments
 * write their results into this activity's fields and saveFavorites reads them from there.
 */
public class FavoritesActivity extends BaseFragmentActivity implements TempoRequestListener, SearchCriteriaListener {

    public static final String TAG = "FavoritesActivity";

    /**
     * Holds year favorites as consecutive start/end pairs when separate decades are chosen;
     * saveFavorites sends this list as it is whenever mIsRangeSelected is false.
     */
    private List<Integer> mYearSequences;// save back to backend
    /**
     * Two-element start/end range, used when mIsRangeSelected is true; readDecades creates it as
     * zeros on each resume.
     */
    private int[] mYearsRange;
    private boolean mIsRangeSelected;

    private List<Genre> mGenres;

    private List<Integer> mGenreIds;
    private List<Decade> mDecades;
    private List<Language> mLanguages;
    private List<Artist> mArtistSelectedList;
    private Profile mProfile;
    /**
     * Shared by the decades and languages buttons, so a tap on either button within 1000 ms of the
     * last accepted tap on either one is ignored.
     */
    private long mLastClickTime = 0;

    private Button mBtnDecades, mBtnLanguages;
    private TextView mSelectedArtistsTextView;
    private ScrollView mScrollViewArtists;
    private ImageButton mBtnShowMoreArtists;

    /**
     * The constants are ordered to match the pager pages: GENRE has ordinal 0 and is the first
     * page, ARTIST has ordinal 1 and is the second.
     */
    public enum FragmentChoice {
        GENRE, ARTIST
    }

    private FragmentChoice mCurrentFragment;
    public static FragmentChoice[] fragmentChoices = FragmentChoice.values();

    public enum RequestType {
        SETTINGS, LOGOUT, SAVE_FAVORITES, LOAD_PROFILE, SAVE_PROFILE
    }

    /**
     * Tells onRequestSucceed which call the current success belongs to; it has to be set before
     * the matching TempoRequest call is made, or the response is handled as the wrong kind.
     */
    private RequestType mLastRequest = RequestType.SETTINGS;

    private TabsFragmentPagerAdapter mTabsAdapter;
    private ViewPager mTabsPager;

    /**
     * Raw profile response kept from the LOAD_PROFILE success and read again by
     * readCurrentFavorites.
     */
    private String profileData;

    private ProgressDialog progressDialog;

    private TextView suggestedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        // The genre page is the starting page, which matches the setCurrentItem call in
        // initFragmentPager.
        mCurrentFragment = FragmentChoice.GENRE;

        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new dialog is made on each resume; the SETTINGS and LOAD_PROFILE successes, the
        // timeout and no-internet callbacks, and onGeneralFailure dismiss it.
        progressDialog = new ProgressDialog(this);
        Utils.showLoadingDialog(progressDialog);
        // Starts the settings-then-profile chain; the language and artist lists are then reset to
        // empty, so no selection from an earlier visit carries over while the responses are
        // pending.
        readData();
        mLanguages = new ArrayList<>();
        mArtistSelectedList = new ArrayList<>();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means leaving the screen drops unsaved edits, and coming back creates
        // a new instance that loads everything again.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A stored token of "n/a" is treated as logged out, and then the logout, profile and
        // feedback items are hidden.
        if (!Utils.getAuthenticationToken(this).equals("n/a")) {// means currently logged in
            menu.findItem(R.id.menu_button_logout).setVisible(true);
            menu.findItem(R.id.menu_button_profile).setVisible(true);
            menu.findItem(R.id.menu_button_feedback).setVisible(true);
        } else {
            menu.findItem(R.id.menu_button_logout).setVisible(false);
            menu.findItem(R.id.menu_button_profile).setVisible(false);
            menu.findItem(R.id.menu_button_feedback).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_button_terms:
                final Intent termsIntent = new Intent(this, WebViewActivity.class);
                // WebViewActivity receives the page address under this extra key; the terms and
                // privacy items use the same key.
                termsIntent.putExtra("URL_PRIVACY_TREMS", "http://app.example/en/terms-of-services");
                startActivity(termsIntent);
                break;
            case R.id.menu_button_privacy:
                final Intent privacyIntent = new Intent(this, WebViewActivity.class);
                privacyIntent.putExtra("URL_PRIVACY_TREMS", "http://app.example/en/privacy-policy");
                startActivity(privacyIntent);
                break;
            case R.id.menu_button_help:
                startActivity(new Intent(this, InstructionsActivity.class));
                break;
            case R.id.menu_button_logout:
                // The token is deleted and the login screen started at once, without waiting for
                // the logout response. NEW_TASK together with CLEAR_TASK clears this task, so Back
                // cannot return here. onRequestSucceed has no LOGOUT case, so a success is
                // ignored.
                mLastRequest = RequestType.LOGOUT;
                TempoRequest.logoutFromTempo(this, this);
                Utils.deleteAuthenticationToken(this);
                Intent logoutIntent = new Intent(this, TempoLoginRegisterActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(logoutIntent);
                break;
            case R.id.menu_button_feedback:
                FragmentManager fm = getFragmentManager();
                FeedbackDialogFragment feedbackFragment = new FeedbackDialogFragment();
                feedbackFragment.show(fm, "dialog");
                break;

            case R.id.menu_button_profile:
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_button_info:
                // The help text depends on the visible tab; only the genre text is shown together
                // with a document link.
                if (mCurrentFragment == FragmentChoice.ARTIST) {
                    Utils.showInfoFragment(this, getString(R.string.info_fragment_favorites_artists), null);
                } else {
                    Utils.showInfoFragment(this, getString(R.string.info_fragment_favorites_genres), "http://app.example/system/resources/W1siZiIsIjIwMTQvMTEvMDMvN2hjOTBocGxlY19HZW5yZXNfZXhwbGFpbmVkX2Zvcl93ZWJzaXRlLnBkZiJdXQ/Genres%20explained%20for%20website.pdf");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI() {
        suggestedText = (TextView) findViewById(R.id.fav_suggested_textview);
        // The tabs may be tapped before initFragmentPager gives the pager its adapter.
        mTabsPager = (ViewPager) findViewById(R.id.fragment_pager);

        Button btnShowHideGenres, btnShowHideArtists;
        // show genres
        btnShowHideGenres = (Button) findViewById(R.id.tab_genre_button);
        // The tab buttons only move the pager; onPageSelected, set up in initFragmentPager, then
        // updates mCurrentFragment, the artist header and the suggestion text.
        btnShowHideGenres.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabsPager.setCurrentItem(FragmentChoice.GENRE.ordinal());
            }
        });

        // show artists
        btnShowHideArtists = (Button) findViewById(R.id.tab_artist_button);
        btnShowHideArtists.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabsPager.setCurrentItem(FragmentChoice.ARTIST.ordinal());
            }
        });

        mBtnDecades = (Button) findViewById(R.id.btn_choose_decades);
        mBtnDecades.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Debounce example: if the last accepted tap was at 5000 ms, a tap at 5800 ms
                // returns here and a tap at 6000 ms opens the dialog.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                FragmentManager fm = getFragmentManager();
                // readDecades has already created mYearsRange, so both indexes exist even before
                // the profile arrives; they read 0-0 until a range is loaded.
                Log.d(TAG, "DATA: isRangeSelected: " + mIsRangeSelected + "|| mYearsRange: " + mYearsRange[0] + "-" + mYearsRange[1]);
                YearsDialogFragment yearsFragment = new YearsDialogFragment();
                // The dialog gets the current Decade objects, the range flag and the range; its
                // choices come back through updateYearsList.
                yearsFragment.setData(mDecades, mIsRangeSelected, mYearsRange);
                yearsFragment.setListener(FavoritesActivity.this);
                yearsFragment.show(fm.beginTransaction(), "decadedialog");

            }
        });

        mSelectedArtistsTextView = (TextView) findViewById(R.id.selected_artists_text_view);
        mSelectedArtistsTextView.setLinkTextColor(getResources().getColor(R.color.tempo_cyan_main));
        mBtnShowMoreArtists = (ImageButton) findViewById(R.id.button_show_more_artists);
        // The artist header starts hidden because the genre page is shown first.
        mBtnShowMoreArtists.setVisibility(View.INVISIBLE);
        mBtnShowMoreArtists.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's selected state records whether the list is open; openArtistsList
                // and closeArtistsList each flip it.
                if (mBtnShowMoreArtists.isSelected()) {
                    closeArtistsList();
                } else {
                    openArtistsList();
                }
            }
        });
        mScrollViewArtists = (ScrollView) findViewById(R.id.scrollview_selected_artists);
        mScrollViewArtists.setVisibility(View.INVISIBLE);

        mBtnLanguages = (Button) findViewById(R.id.btn_choose_languages);
        mBtnLanguages.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                FragmentManager fm = getFragmentManager();
                LanguagesDialogFragment langFragment = new LanguagesDialogFragment();
                // Both branches pass the same list, so the dialog's content does not depend on the
                // tab; the edited list comes back through updateLanguageList.
                if (mCurrentFragment == FragmentChoice.GENRE) {
                    langFragment.setLanguageList(mLanguages);
                } else {
                    langFragment.setLanguageList(mLanguages);
                }
                langFragment.setListener(FavoritesActivity.this);
                langFragment.show(fm, "languagedialog");
            }
        });
        Button btnSaveFavorites = (Button) findViewById(R.id.btn_save);
        btnSaveFavorites.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveFavorites();
            }
        });
    }

    /**
     * Rebuilds the expanded list from scratch on each opening, one row per selected artist in list
     * order. As a result, a row's position in the LinearLayout equals its artist's index in
     * mArtistSelectedList.
     */
    private void openArtistsList() {
        mBtnShowMoreArtists.setSelected(!mBtnShowMoreArtists.isSelected());
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(lp);

        fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "open artist list");
        mScrollViewArtists.setVisibility(View.VISIBLE);
        // A ScrollView takes only one direct child, so the LinearLayout from the previous opening
        // must be removed before the new one is added.
        mScrollViewArtists.removeAllViews();

        for (int i = 0; i < mArtistSelectedList.size(); i++) {
            fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "add artists");
            RelativeLayout rown = (RelativeLayout) inflater.inflate(R.layout.row_artist, null);
            TextView txt = (TextView) rown.findViewById(R.id.row_artist_text_name);
            txt.setText(mArtistSelectedList.get(i).getName());
            ImageButton delete = (ImageButton) rown.findViewById(R.id.row_artist_button_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove from list
                    View parent = (View) v.getParent();
                    // The delete button's parent is the row and its grandparent is the
                    // LinearLayout, so the row's position gives the list index. Removing at that
                    // same index from both the list and the layout keeps them aligned for later
                    // deletes. For example, deleting the second of three rows removes index 1, and
                    // the former third row becomes index 1 in both.
                    ViewGroup grandparent = (ViewGroup) parent.getParent();
                    int index = grandparent.indexOfChild(parent);
                    fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "index: " + index);
                    mArtistSelectedList.remove(index);
                    // remove from view
                    grandparent.removeViewAt(index);
                    // update text
                    updateSelectedArtists(mArtistSelectedList);
                }
            });

            linearLayout.addView(rown, i);
        }
        mScrollViewArtists.addView(linearLayout);
    }

    private void closeArtistsList() {
        // toggle button
        mBtnShowMoreArtists.setSelected(!mBtnShowMoreArtists.isSelected());
        // close scrollview
        mScrollViewArtists.setVisibility(View.GONE);
        // GONE is used here instead of INVISIBLE, so the closed list takes no layout space.
        fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "close artist list");
    }

    private void hideSelectedArtistViews() {
        mSelectedArtistsTextView.setVisibility(View.INVISIBLE);
        mBtnShowMoreArtists.setVisibility(View.INVISIBLE);
        mScrollViewArtists.setVisibility(View.INVISIBLE);
    }

    /**
     * Used on the artist tab. The list reappears only if it was open when hidden, because the
     * button's selected state survives tab switches.
     */
    private void showSelectedArtistViews() {
        mSelectedArtistsTextView.setVisibility(View.VISIBLE);
        mBtnShowMoreArtists.setVisibility(View.VISIBLE);
        if (mBtnShowMoreArtists.isSelected()) {// if open
            mScrollViewArtists.setVisibility(View.VISIBLE);
        }
    }

    /**
     * contact Back-end to retrieve settings
     */
    private void readData() {
        // readDecades runs first so that mDecades and mYearsRange exist before the profile
        // response fills them in.
        readDecades();
        mLastRequest = RequestType.SETTINGS;
        TempoRequest.getSettings(this, this);
    }

    private void readDecades() {
        mYearsRange = new int[2];
        mDecades = new ArrayList<>();
        // Makes one Decade for each value in the decades array resource; none are marked selected
        // in this step.
        int[] decades = getResources().getIntArray(R.array.decades);
        for (int i = 0; i < decades.length; i++) {
            Decade d = new Decade(decades[i]);
            mDecades.add(d);
        }
    }

    /**
     * Called from the LOAD_PROFILE success, after the settings response set mGenres and
     * readCurrentFavorites marked it. The adapter therefore starts with the user's saved genre
     * selections.
     */
    private void initFragmentPager() {
        mTabsAdapter = new TabsFragmentPagerAdapter(getSupportFragmentManager(), this, mGenres);
        mTabsPager.setAdapter(mTabsAdapter);
        mTabsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Any page other than the genre ordinal is treated as the artist tab.
                if (position == FragmentChoice.GENRE.ordinal()) {
                    // REMOVE ARTIST HEADER
                    hideSelectedArtistViews();
                    mCurrentFragment = FragmentChoice.GENRE;
                    suggestedText.setText(getResources().getString(R.string.pick_by_genre_suggested));
                } else {
                    showSelectedArtistViews();
                    mCurrentFragment = FragmentChoice.ARTIST;
                    suggestedText.setText(getResources().getString(R.string.pick_by_artist_suggested));
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        mTabsPager.setCurrentItem(FragmentChoice.GENRE.ordinal());
        // now when both have been re-created, update them
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Each GenreSearchFragment found in the manager gets the current genre list, and every
        // fragment gets this activity as its listener. Any fragment that is not a genre fragment
        // is cast to ArtistSearchFragment.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof GenreSearchFragment) {
                    GenreSearchFragment gFragment = ((GenreSearchFragment) fragment);
                    gFragment.setGenres(mGenres);
                    gFragment.setSCListener(this);
                } else {
                    ((ArtistSearchFragment) fragment).setSCListener(this);
                }
            }
        }
    }

    /**
     * LOAD PROFILE
     */
    private void readCurrentFavorites(String data) {
        // A null response leaves every current selection as it is.
        if (data == null) {
            return;
        }

        // Each parser reads its own part of the same profile JSON, and the setters below apply the
        // results to the lists loaded from settings.
        List<Genre> currentFavoriteGenres = TempoJSONParser.parseFavGenres(data);
        List<Artist> currentFavoriteArtists = TempoJSONParser.parseFavArtists(data);
        List<Integer> currentFavoriteYears = TempoJSONParser.parseFavYears(data);
        List<Language> currentFavoriteLanguages = TempoJSONParser.parseFavLanguages(data);

        setCurrentFavoriteGenres(currentFavoriteGenres);
        updateSelectedArtists(currentFavoriteArtists);
        setCurrentFavoriteYears(currentFavoriteYears);
        setCurrentFavoriteLanguages(currentFavoriteLanguages);
    }

    /**
     * Only turns selections on: a genre that is already selected stays selected even if it is
     * absent from the favorites. Matching goes through List.contains, so it depends on Genre
     * equality. Sub-genres are checked whether or not their parent matched.
     */
    private void setCurrentFavoriteGenres(List<Genre> currentFavGenres) {
        for (Genre genre : mGenres) {
            if (currentFavGenres.contains(genre)) {
                genre.setSelected(true);
            }
            List<Genre> subGenres = genre.getSubGenres();
            for (Genre subGenre : subGenres) {
                if (currentFavGenres.contains(subGenre)) {
                    subGenre.setSelected(true);
                }
            }
        }
    }

    private void setCurrentFavoriteYears(List<Integer> currentFavoriteYears) {
        for (Decade d: mDecades) {
            d.setIsSelected(false);
        }
        // More than two values are read as start/end pairs. A decade is selected if its start year
        // equals a pair's start or lies strictly between the pair's values. Example with decades
        // 1960, 1970, 1980 and 1990 and the values 1960, 1979, 1990, 1999: the pair 1960-1979
        // selects 1960 and 1970, and the pair 1990-1999 selects 1990.
        if (currentFavoriteYears.size() > 2) {// start/end pairs of decades
            for (int i = 0; i < currentFavoriteYears.size(); i += 2) {
                for (Decade d: mDecades) {
                    if (d.getStartYear() == currentFavoriteYears.get(i)) {
                        d.setIsSelected(true);
                    } else if (d.getStartYear() > currentFavoriteYears.get(i) && d.getStartYear() < currentFavoriteYears.get(i + 1)) {
                        d.setIsSelected(true);
                    }
                }
            }
            mYearSequences = currentFavoriteYears;
            mIsRangeSelected = false;
        } else if(currentFavoriteYears.size() > 0 && currentFavoriteYears.size() < 3) {// range
            Log.d(TAG, "years size < 2");
            // One or two values are read as a single start/end range for the years dialog; a single
            // value is both start and end.
            mIsRangeSelected = true;
            mYearsRange[0] = (currentFavoriteYears.get(0) != null) ? currentFavoriteYears.get(0) : 0;
            mYearsRange[1] = (currentFavoriteYears.get(currentFavoriteYears.size() - 1) != null) ? currentFavoriteYears.get(currentFavoriteYears.size() - 1) : 1;
        } else{// neither
            Log.d(TAG, "years size == 0");
            mIsRangeSelected = false;
        }
    }

    /**
     * Only clears the flag of languages that are not among the favorites; it never turns a
     * language on, so favorites keep whatever selected state the settings parse gave them.
     * Matching depends on Language equality via List.contains.
     */
    private void setCurrentFavoriteLanguages(List<Language> currentFavLanguages) {
        for (Language language: mLanguages) {
            if (!currentFavLanguages.contains(language)) {
                language.setSelected(false);
            }
        }
    }

    /**
     * SAVE PROFILE
     */
    private void saveFavorites() {
        // get info:
        List<Integer> artistIds = new ArrayList<>();
        List<Integer> genreIds = new ArrayList<>();
        List<Integer> yearsIds = new ArrayList<>();
        List<String> languagesShortCodes = new ArrayList<>();
        // get genreID
        for (int i = 0; i < mGenres.size(); i++) {
            // A selected top-level genre's id is always added. A selected sub-genre's id is
            // skipped if that id is already in the list, so an id shared by a parent and a
            // sub-genre is sent once.
            if (mGenres.get(i).isSelected()) {
                Log.d(TAG, "adding genre: " + mGenres.get(i).getName() + " || id: " + mGenres.get(i).getGenreId());
                genreIds.add(mGenres.get(i).getGenreId());
            }
            for (int j = 0; j < mGenres.get(i).getSubGenres().size(); j++) {
                if (mGenres.get(i).getSubGenres().get(j).isSelected()) {
                    if (!genreIds.contains(mGenres.get(i).getSubGenres().get(j).getGenreId())) {
                        Log.d(TAG, "adding genre: " + mGenres.get(i).getSubGenres().get(j).getName() + " || id: " + mGenres.get(i).getSubGenres().get(j).getGenreId());
                        genreIds.add(mGenres.get(i).getSubGenres().get(j).getGenreId());
                    }
                }
            }
        }
        // get artistID
        for (Artist artist : mArtistSelectedList) {
            // Every artist in the selected list is sent, in display order.
            artistIds.add(artist.getId());
        }
        // get languages
        for (Language language: mLanguages) {
            if (language.isSelected()) {
                languagesShortCodes.add(language.getCode());
            }
        }
        // Range mode sends exactly two values, start then end; otherwise the pair list from the
        // years dialog or the profile is sent unchanged.
        if (mIsRangeSelected == true) {
            yearsIds.add(mYearsRange[0]);
            yearsIds.add(mYearsRange[1]);
        } else {
            yearsIds = mYearSequences;
        }
         // Set before the request so that onRequestSucceed handles the response as a favorites
         // save.
         mLastRequest = RequestType.SAVE_FAVORITES;
        // send request
        TempoRequest.putFavoritesToProfile(this, genreIds, artistIds, yearsIds, languagesShortCodes, this);
    }

    /**
     * Keeps the given list itself as mArtistSelectedList, so later adds and deletes change that
     * same list. The text is rebuilt with each name as a link-styled span, using the colour set in
     * initUI, followed by ", ". For example, artists A and B give "A, B, ".
     */
    private void updateSelectedArtists(List<Artist> artistSelectedList) {
        mSelectedArtistsTextView.setText("");
        mArtistSelectedList = artistSelectedList;
        for (Artist artist: artistSelectedList) {
            SpannableString ss = new SpannableString(artist.getName());
            // The empty click handler means the span exists only for the link styling.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // DO NOTHING
                }
            };
            ss.setSpan(clickableSpan, 0, artist.getName().length(), 0);
            mSelectedArtistsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mSelectedArtistsTextView.append(ss);
            mSelectedArtistsTextView.append(", ");
        }
    }

    /**
     * for language dialog listener
     */
    @Override
    public void updateLanguageList(List<Language> languages) {
        // The dialog's list becomes the language list, and saveFavorites reads the selection flags
        // from it.
        mLanguages = languages;
    }

    /**
     * for year dialog listener
     */
    @Override
    public void updateYearsList(List<Decade> decades, boolean isRangeSelected, int[] yearsRange, List<Integer> yearIdsList) {
        // Stores all of the years dialog's results; mIsRangeSelected decides whether saveFavorites
        // sends the range or the sequences.
        mDecades = decades;
        mIsRangeSelected = isRangeSelected;
        mYearsRange = yearsRange;
        mYearSequences = yearIdsList;
    }

    /**
     * for SearchCriteriaListener
     */
    @Override
    public void addArtist(String name, List<Artist> allArtist) {
        // Matches by name. A candidate is added only if no selected artist has that name. Once
        // isAdd is false it stays false for the rest of the call, and after an add, any later
        // candidate with the same name finds the added one. So a call adds at most one artist.
        // Example: two entries named X in allArtist and none selected adds only the first.
        boolean isAdd = true;
        for (Artist artist : allArtist) {
            if (name.equals(artist.getName())) {
                for (Artist artistSelected : mArtistSelectedList) {
                    if (name.equals(artistSelected.getName())) {
                        isAdd = false;
                        break;
                    }
                }
                if (isAdd == true) {
                    mArtistSelectedList.add(artist);
                    updateSelectedArtists(mArtistSelectedList);
                }
            }
        }
    }

    /**
     * for SearchCriteriaListener
     */
    @Override
    public void updateGenreList(List<Genre> genres) {
        // Takes the genre list from the genre fragment; saveFavorites reads the selection flags
        // from it.
        mGenres = genres;
    }

    /**
     * HTTP RESPONSE
     */
    @Override
    public void onRequestSucceed(TempoRequestResult result) throws IOException {
        Log.d(TAG, "request succeeded");

        switch (mLastRequest) {
            case LOAD_PROFILE:
                profileData = result.getData();

                // read profile:
                mProfile = TempoJSONParser.parseProfile(profileData);
                // The premium flag is stored through Utils before any favorites are applied.
                Utils.saveIsPremium(this, mProfile.isPremiumAccount());
                // set country
                mProfile.setCountry(findUserCountry());

                fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "LOAD PROFILE");

                readCurrentFavorites(profileData);

                // The pager is built only here, after the profile has been parsed and applied, so
                // the tabs have no adapter until the whole chain succeeds.
                initFragmentPager();

                fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "is explicit lyrics: " + mProfile.isExcplicit_lyrics());

                progressDialog.dismiss();

                break;

            case SAVE_PROFILE:
                break;

            case SETTINGS:

                // Top-level genres get an icon by exact name match; other names keep whatever
                // drawable the parse gave them. Sub-genres alternate by index, even orange and odd
                // blue, so indexes 0, 1 and 2 become orange, blue, orange.
                mGenres = TempoJSONParser.parseGenres(result.getData());

                for (int i = 0; i < mGenres.size(); i++) {
                    if (mGenres.get(i).getName().equals("others"))
                        mGenres.get(i).setDrawableId(R.drawable.genre_others);
                    if (mGenres.get(i).getName().equals("rock"))
                        mGenres.get(i).setDrawableId(R.drawable.genre_rock);
                    if (mGenres.get(i).getName().equals("pop"))
                        mGenres.get(i).setDrawableId(R.drawable.genre_pop);
                    if (mGenres.get(i).getName().equals("hiphop"))
                        mGenres.get(i).setDrawableId(R.drawable.genre_hiphop);
                    if (mGenres.get(i).getName().equals("electronic"))
                        mGenres.get(i).setDrawableId(R.drawable.genre_electronic);
                    if (mGenres.get(i).getName().equals("chart"))
                        mGenres.get(i).setDrawableId(R.drawable.genre_chart);
                    for (int j = 0; j < mGenres.get(i).getSubGenres().size(); j++) {

                        // The language list is parsed from the same settings data inside the
                        // sub-genre loop.
                        mLanguages = TempoJSONParser.parseLanguages(result.getData());

                        if (j % 2 == 0)
                            mGenres.get(i).getSubGenres().get(j).setDrawableId(R.drawable.circle_orange);
                        else
                            mGenres.get(i).getSubGenres().get(j).setDrawableId(R.drawable.circle_blue);
                    }
                }

                // The language and decade buttons are enabled here, once the settings data they
                // depend on is present.
                mBtnLanguages.setEnabled(true);
                mBtnDecades.setEnabled(true);

                // Chains to the profile request; its success lands in the LOAD_PROFILE case.
                mLastRequest = RequestType.LOAD_PROFILE;

                TempoRequest.getProfile(this, this);

                // The dialog is dismissed here while the profile request is still pending; the
                // LOAD_PROFILE branch dismisses it again.
                progressDialog.dismiss();

                break;
            case SAVE_FAVORITES:

                // After the favorites save, the profile is put with its explicit-lyrics flag and
                // country. The SAVE_PROFILE success does nothing, and the quick-start screen opens
                // without waiting for it.
                Toast.makeText(getBaseContext(), getResources().getString(R.string.favouritesactivity_toast_saved), Toast.LENGTH_SHORT).show();

                mLastRequest = RequestType.SAVE_PROFILE;

                TempoRequest.putProfile(this, mProfile, this);
                Switch sw = (Switch) findViewById(R.id.switch_start_tour);
                // If the tour switch is on, the guide is reset so that it shows again.
                if (sw.isChecked()) {
                    Utils.resetShowGuide(getApplicationContext());
                }
                Intent goToQuickStart = new Intent(this, QuickStartActivity.class);
                // With CLEAR_TOP, if a quick-start instance is already in the task, the activities
                // above it are cleared.
                goToQuickStart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(goToQuickStart);
                break;
        }
    }

    @Override
    public void onClientErrorCode422(TempoRequestResult result) {
        // The 422, 500 and authentication callbacks all share the dismiss-and-toast path of
        // onGeneralFailure.
        onGeneralFailure(result);
    }

    @Override
    public void onBackendErrorCode500(TempoRequestResult result) {
        onGeneralFailure(result);
    }

    @Override
    public void onConnectionTimeout(TempoRequestResult result) {
        // A timeout only closes the dialog, with no message and no retry.
        progressDialog.dismiss();
    }

    // TempoApiAsyncCall has shown toast_no_internet already.
    @Override
    public void onNoInternetOrLocation(TempoRequestResult result) {
        progressDialog.dismiss();
    }

    @Override
    public void onAuthenticationNeeded(TempoRequestResult result) {
        onGeneralFailure(result);
    }

    @Override
    public void onGeneralFailure(TempoRequestResult result) {
        progressDialog.dismiss();
        // checkErrorLogin chooses the message text from the response data.
        Toast.makeText(this, TempoJSONParser.checkErrorLogin(this, result.getData()), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreationRequestSucceed(TempoRequestResult result) {

    }

    @Override
    public void onClientUpdateNeeded(TempoRequestResult result) {

    }

    /**
     * Reads the explicit-lyrics switch and copies its state into the profile. It does nothing
     * before the profile loads, and the value is sent only by the putProfile that follows a
     * favorites save.
     */
    public void onExplLyricsChanged(View view) {
        boolean on = ((Switch) view).isChecked();
        if (mProfile != null) {
            mProfile.setExcplicit_lyrics(on);
        }
    }

    /**
     * Returns the country name of the geocoder's first result for the last known network location,
     * in the device's default locale. It returns an empty string when there is no location, no
     * result, or an IOException.
     */
    private String findUserCountry() {
        final LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the cached location is read; no new fix is requested, so a device without one
        // yields an empty country.
        Location location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        String countryName = "";
        if (location != null) {
            fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "Location: " + location);
            fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "Location: " + location.getLatitude() + ", " + location.getLongitude());

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    countryName = addresses.get(0).getCountryName();
                }
                fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "country: " + countryName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return countryName;
    }
}
