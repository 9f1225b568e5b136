/*
 * Lets the user assemble playlist criteria and sends them as a playlist request, opening
 * PlayerActivity on success. The criteria are genres or artists, languages, decades or a year
 * range, and a manual tempo or one obtained from SensorBridge. onCreate reads the decade list from
 * resources and requests the settings. The SETTINGS success branch then parses the genres and
 * genre languages, restores the last playlist's choices from TempoApplication, builds the
 * genre/artist pager and may start the guide bubbles. Dialogs and search fragments report choices
 * back through the SearchCriteriaListener methods, which update the shared fields and save
 * languages and years through Utils. Server replies arrive through the TempoRequestListener
 * callbacks, and mLastRequest, set just before each request, tells onRequestSucceed which reply it
 * is handling.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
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
import fi.fenrotec.mobile.android.tempo.model.Playlist;
import fi.fenrotec.mobile.android.tempo.sensor.BpmCallback;
import fi.fenrotec.mobile.android.tempo.sensor.SensorBridge;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;
import fi.fenrotec.mobile.android.tempo.util.adapter.GenreGridViewAdapter;
import fi.fenrotec.mobile.android.tempo.util.adapter.TabsFragmentPagerAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Receives server replies as a TempoRequestListener and user choices as a SearchCriteriaListener.
 * The years and languages dialogs and the genre and artist fragments get this activity as their
 * listener, so their results land in updateYearsList, updateLanguageList, addArtist and
 * updateGenreList.
 */
public class NewPlaylistActivity extends BaseFragmentActivity implements
        TempoRequestListener, SearchCriteriaListener {
    public static final String TAG = "NewPlaylistActivity";
    /**
     * Caches FragmentChoice.values() in declaration order, so index 0 is GENRE and index 1 is
     * ARTIST, the same numbers used as ViewPager page positions.
     */
    public static FragmentChoice[] fragmentChoices = FragmentChoice.values();
    Button btnRun;
    private Button btnByArtist;
    private Button btnByGenre;
    private List<Decade> mDecades;// list of decades
    /**
     * Allocated as a two-element array in readDecades, with the first year at index 0 and the last
     * at index 1. initUI fills it from a saved range, and updateYearsList replaces it with the
     * dialog's array.
     */
    private int[] mYearsRange; // start and end year of the selected range
    private List<Genre> mGenres; // parent genres containing subgenres
    /**
     * Rebuilt from the selected artists by updateSelectedLanguagesList, or replaced by the
     * dialog's list in updateLanguageList while the artist tab is current. createPlaylist sends
     * its selected codes only when the artist tab is current.
     */
    private List<Language> mArtistLanguages;
    /**
     * Parsed from the settings response in the SETTINGS branch and selected from preferences by
     * loadGenreLanguages. It feeds the language dialog and the request while the genre tab is
     * current.
     */
    private List<Language> mGenreLanguages;

    /**
     * Replaced by whatever list is passed to updateSelectedArtists. addArtist and the row delete
     * buttons modify it in place, which keeps row positions in openArtistsList equal to list
     * indexes.
     */
    private List<Artist> mArtistSelectedList; // selected artists

    private TabsFragmentPagerAdapter mTabsAdapter; // this adapter creates the tabs
    private ViewPager mTabsPager;
    private TextView mSelectedArtistsTextView;
    private ScrollView mScrollViewArtists;
    private Switch mSwitchRangeOfTempo; // range on/off
    private Switch mSwitchManualTempo;

    private SeekBar mSeekBar;
    private ImageButton mBtnShowMoreArtists;
    private Button mBtnDecades;
    private Button mBtnLanguages;
    private TextView mTextSwitchManual;
    /**
     * Sent as the years of the playlist. When a range is selected, createPlaylist clears it and
     * stores only the two range ends, e.g. [1975, 1990].
     */
    private List<Integer> mYearSequences; // selected year sequences
    private boolean mIsYearRangeSelected;
    private TextView suggestedText;

    private ProgressDialog progressDialog;
    private ImageView turtleImage;
    private ImageView rabbitImage;
    /**
     * Shared by the decades and languages buttons, so a click on either one blocks both for the
     * next 1000 ms.
     */
    private long mLastClickTime = 0;
    /**
     * Set immediately before each request, and onRequestSucceed switches on it. Only the most
     * recent request's type therefore decides how any later success reply is handled.
     */
    private RequestType mLastRequest = RequestType.PLAY;

    /**
     * Kept in step with the pager by onPageSelected. It decides which language list the dialog,
     * the info menu item and createPlaylist use.
     */
    private FragmentChoice mCurrentFragment = FragmentChoice.GENRE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Entries of the static genre view list are set to null rather than removed, so the list
        // keeps its size. checkBubbleFlow then finds null at position 0 and keeps polling until a
        // new view is stored there.
        if (GenreGridViewAdapter.views != null) {
            for (int i = 0; i < GenreGridViewAdapter.views.size(); i++) {
                GenreGridViewAdapter.views.set(i, null);
            }
        }
        super.onCreate(savedInstanceState);
        // shows the status bar on Android below 4.1
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // for android >= 4.1
            View decorView = getWindow().getDecorView();
            // SYSTEM_UI_FLAG_VISIBLE has the value 0, so this clears any fullscreen or
            // hide-navigation flags on the decor view.
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(uiOptions);
        }
        setContentView(R.layout.activity_new_playlist);

        // show the up button on the actionbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // readData must run before initUI, because readDecades creates mDecades and mYearsRange
        // and initUI's restoring of saved years writes into them. The settings request also starts
        // here, and its SETTINGS success branch uses views that initUI looks up, such as
        // mBtnLanguages and mSeekBar.
        readData();
        initUI();
    }

    @Override
    protected void onStart() {

        super.onStart();

        Log.d("TAG", "new playlist activity");

        /* If the music service is already running,
         * go to the player activity */
        if (Utils.isMusicServiceRunning(NewPlaylistActivity.this)) {
            // This activity is not finished, so it stays beneath PlayerActivity. The check repeats
            // on every onStart, including a return from another screen.
            Intent tempo = new Intent(NewPlaylistActivity.this, PlayerActivity.class);
            startActivity(tempo);
        }
    }

    /**
     * Set to false after the first resume, so the loading dialog is created and shown only once.
     * The SETTINGS and PLAY handlers and the failure handlers dismiss it, and createPlaylist shows
     * the same instance again.
     */
    boolean firstStart = true;

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog created here covers the settings request started in onCreate. Later resumes
        // skip this block, so returning to the screen shows no dialog.
        if (firstStart) {
            progressDialog = new ProgressDialog(this);
            Utils.showLoadingDialog(progressDialog);
        }
        firstStart = false;

        // Hide list of selected artists
        hideSelectedArtistViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // A saved token equal to "n/a" marks a user who is not logged in. For that user the
        // logout, profile and feedback items are hidden; otherwise they are shown.
        if (Utils.getAuthenticationToken(this).equals("n/a")) {
            menu.findItem(R.id.menu_button_logout).setVisible(false);
            menu.findItem(R.id.menu_button_profile).setVisible(false);
            menu.findItem(R.id.menu_button_feedback).setVisible(false);
        } else {
            menu.findItem(R.id.menu_button_logout).setVisible(true);
            menu.findItem(R.id.menu_button_profile).setVisible(true);
            menu.findItem(R.id.menu_button_feedback).setVisible(true);
        }

        // The info item is hidden in both cases.
        menu.findItem(R.id.menu_button_info).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.menu_button_help:
                Intent help = new Intent(NewPlaylistActivity.this, InstructionsActivity.class);
                startActivity(help);
                break;
            case R.id.menu_button_info:
                // The info text follows the current tab: the artist text for ARTIST, and the genre
                // text for any other value.
                if (mCurrentFragment == FragmentChoice.ARTIST) {
                    Utils.showInfoFragment(this, getString(R.string.info_fragment_search_artist), null);

                } else {
                    Utils.showGenreInfoFragment(this, getString(R.string.info_fragment_search_genre), null);
                }
                break;
            case R.id.menu_button_privacy:
                Intent intentPrivacy = new Intent(this,
                        WebViewActivity.class);
                intentPrivacy
                        .putExtra("URL_PRIVACY_TREMS",
                                "http://music-app.example/en/privacy-policy");
                startActivity(intentPrivacy);
                break;
            case R.id.menu_button_terms:
                Intent intentTerms = new Intent(this, WebViewActivity.class);
                intentTerms.putExtra("URL_PRIVACY_TREMS",
                        "http://music-app.example/en/terms-of-services");
                startActivity(intentTerms);
                break;

            // When logging out, clear the saved authentication token and bring up the
            // login page.
            case R.id.menu_button_logout:
                // The type is set before the logout call, so a success reply takes the LOGOUT
                // branch. The token is deleted and the login screen opened right away, without
                // waiting for that reply. CLEAR_TASK together with NEW_TASK removes this task's
                // activities, so Back cannot return here.
                mLastRequest = RequestType.LOGOUT;
                TempoRequest.logoutFromTempo(this, this);
                Utils.deleteAuthenticationToken(this);
                Intent logout = new Intent(this, TempoLoginRegisterActivity.class);
                logout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logout);
                break;

            case R.id.menu_button_profile:
                Intent profile = new Intent(NewPlaylistActivity.this, ProfileActivity.class);
                startActivity(profile);
                break;
            case R.id.menu_button_feedback:
                // Uses the platform FragmentManager from android.app, like the decades and
                // languages dialogs, while the pager uses the support manager.
                FragmentManager fm = getFragmentManager();
                FeedbackDialogFragment fdf = new FeedbackDialogFragment();
                fdf.show(fm, "dialog");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void createInfoDialog() {

        // Returns without a dialog once the user has pressed the second button, whose handler
        // saves the flag read here. The OK button only dismisses, so the dialog comes back the
        // next time this activity is created.
        if (Utils.getDoNotShowNplDialog(getApplicationContext())) {
            return;
        }

        // The dialog is built on a context wrapped with CustomDialogTheme, so its views take that
        // theme instead of the activity's.
        Context themedContext = new ContextThemeWrapper(this, R.style.CustomDialogTheme);

        final Dialog dialog = new Dialog(themedContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_newplaylist_welcome);
        dialog.setTitle(null);

        final Button btnOK = (Button) dialog.findViewById(R.id.button_ok_dialog);
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final Button btnDoNotShowAgain = (Button) dialog.findViewById(R.id.button_subscribe_dialog);
        btnDoNotShowAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Utils.saveDonotShowNPlDialog(getApplicationContext());
            }
        });

        dialog.show();

    }

    private void initUI() {

        createInfoDialog();

        // The saved string comes from updateYearsList in one of two forms: decade start years,
        // each followed by a comma, such as "1980,1990,", or range values followed by "range",
        // such as "1975,1990,range". With nothing saved the length is 0 and no decade is changed
        // here.
        String savedYears = Utils.getChosenYears(this);
        Log.d("tag", "savedYears " + savedYears);

        if (savedYears.length() > 0) {
            if (savedYears.contains("range")) {
                Log.d("tag", "savedYears has range");
                mIsYearRangeSelected = true;


                mYearSequences = new ArrayList<Integer>();

                // Removing "range" from "1975,1990,range" and splitting gives ["1975", "1990"],
                // because split drops trailing empty strings. The first two values become the
                // range ends, so at least two saved values are needed, and mYearSequences stays
                // empty until createPlaylist fills it from the range.
                String rangeYears[] = savedYears.replace("range", "").split(",");

                Log.d("tag", "savedYears seqs " + rangeYears.length);

                mYearsRange[0] = Integer.parseInt(rangeYears[0]);
                mYearsRange[1] = Integer.parseInt(rangeYears[1]);


            } else {
                mIsYearRangeSelected = false;

                Log.d("tag", "savedYears has no range");


                mYearSequences = new ArrayList<Integer>();

                // "1980,1990," splits into ["1980", "1990"]. Every decade is first deselected,
                // then each decade whose start year equals a parsed value is selected, so values
                // with no matching decade are ignored.
                String decadeYears[] = savedYears.split(",");

                Log.d("tag", "savedYears seqs " + decadeYears.length);

                //cleaning the old decades


                for (int i = 0; i < mDecades.size(); i++) {
                    Decade decade = mDecades.get(i);


                    decade.setIsSelected(false);

                }

                for (String yearText : decadeYears) {
                    Integer startYear = Integer.parseInt(yearText);
                    Log.d("tag", " seqs \"" + yearText + "\"  " + startYear);
                    for (int i = 0; i < mDecades.size(); i++) {
                        Decade decade = mDecades.get(i);

                        if (decade.getStartYear() == startYear) {
                            Log.d("tag", "found decade " + startYear);

                            decade.setIsSelected(true);

                            Log.d("tag", "found decade. setselecte");
                        }
                    }


                }

            }
        }

        // mGenreLanguages is not created here; the SETTINGS branch assigns it from the response.
        mArtistLanguages = new ArrayList<Language>();
        mArtistSelectedList = new ArrayList<Artist>();

        suggestedText = (TextView) findViewById(R.id.new_playlist_suggested_textview);

        mTextSwitchManual = (TextView) findViewById(R.id.switch_text_manual);
        turtleImage = (ImageView) findViewById(R.id.image_tortoise);
        rabbitImage = (ImageView) findViewById(R.id.image_rabbit);

        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        // createPlaylist adds 50 to the bar position, so max 140 covers tempos 50 to 190 and
        // progress 70 starts at 120. setProgress runs before setMax, but 70 already fits the
        // default maximum of 100, so it is not clamped.
        mSeekBar.setProgress(70);
        mSeekBar.setVisibility(View.GONE);

        mSeekBar.setMax(140);
        // The change listener's handlers are empty; the progress is read only when createPlaylist
        // runs.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });

        mSwitchRangeOfTempo = (Switch) findViewById(R.id.switch_range);

        // Both switch listeners pass the current state of both switches, and
        // showDesiredComponentOnSeekBar only logs the range flag. mSwitchManualTempo is assigned
        // by the next statements, before any toggle can fire this listener.
        mSwitchRangeOfTempo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDesiredComponentOnSeekBar(mSwitchManualTempo.isChecked(), mSwitchRangeOfTempo.isChecked());
            }
        });
        mSwitchManualTempo = (Switch) findViewById(R.id.switch_manual);

        mSwitchManualTempo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showDesiredComponentOnSeekBar(mSwitchManualTempo.isChecked(), mSwitchRangeOfTempo.isChecked());
            }
        });

        // performClick toggles the manual switch and fires its listener, so the seek bar, hint
        // text and images match the new state. setSelectedCriterias may set the switch again later
        // from the saved playlist.
        mSwitchManualTempo.performClick();

        btnByGenre = (Button) findViewById(R.id.tab_genre_button);
        btnByGenre.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Page positions equal FragmentChoice ordinals: GENRE is 0 and ARTIST is 1.
                // mTabsPager is assigned only in initFragmentPager, which runs from the SETTINGS
                // success branch.
                mTabsPager.setCurrentItem(FragmentChoice.GENRE.ordinal());
            }
        });
        btnByArtist = (Button) findViewById(R.id.tab_artist_button);
        btnByArtist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mTabsPager.setCurrentItem(FragmentChoice.ARTIST.ordinal());
            }
        });

        mBtnDecades = (Button) findViewById(R.id.btn_choose_decades);
        mBtnDecades.setOnClickListener(new View.OnClickListener() {

            // prevent user to press the button too quickly/in double click
            @Override
            public void onClick(View v) {
                // Preventing double, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                FragmentManager fm = getFragmentManager();

                // range details
                Log.d(TAG, "DATA: isRangeSelected: " + mIsYearRangeSelected + "|| mYearsRange: " + mYearsRange[0] + "-" + mYearsRange[1]);

                // pass list of decades and range data as arguments to the dialog fragment
                YearsDialogFragment newFragment = new YearsDialogFragment();
                // The dialog gets the decade list, the range flag and the range array. Its result
                // comes back through updateYearsList because this activity is set as its listener.
                newFragment.setData(mDecades, mIsYearRangeSelected, mYearsRange);
                newFragment.setListener(NewPlaylistActivity.this);

                FragmentTransaction ft = fm.beginTransaction();

                newFragment.show(ft, "decadedialog");
            }
        });

        mSelectedArtistsTextView = (TextView) findViewById(R.id.selected_artists_text_view);
        mSelectedArtistsTextView.setLinkTextColor(getResources().getColor(R.color.tempo_cyan_main));
        // The artist views start hidden and are shown on the artist page by
        // showSelectedArtistViews.
        mSelectedArtistsTextView.setVisibility(View.INVISIBLE);

        mBtnShowMoreArtists = (ImageButton) findViewById(R.id.button_show_more_artists);
        mBtnShowMoreArtists.setVisibility(View.INVISIBLE);
        mBtnShowMoreArtists.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's selected state records whether the list is open, so each click
                // alternates between the two methods.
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
                // Preventing double, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                FragmentManager fm = getFragmentManager();

                LanguagesDialogFragment newLanguageFragment = new LanguagesDialogFragment();
                // The list handed to the dialog depends on the tab current at click time.
                // updateLanguageList stores the result into the list of the tab current when the
                // dialog returns.
                if (mCurrentFragment == FragmentChoice.GENRE) {
                    newLanguageFragment.setLanguageList(mGenreLanguages);
                    Log.d(TAG, "FRAGMENTCHOICE-GENRE");
                    for (Language l : mGenreLanguages) {
                        Log.d(TAG, "genre lang: " + l.getCode());
                    }
                    for (Language l : mArtistLanguages) {
                        Log.d(TAG, "artist lang: " + l.getCode());
                    }
                } else {
                    newLanguageFragment.setLanguageList(mArtistLanguages);
                    for (Language l : mArtistLanguages) {
                        Log.d(TAG, "artist lang: " + l.getCode());
                    }
                    for (Language l : mGenreLanguages) {
                        Log.d(TAG, "genre lang: " + l.getCode());
                    }
                    Log.d(TAG, "FRAGMENTCHOICE-ARTIST");
                }
                newLanguageFragment.setListener(NewPlaylistActivity.this);

                Log.d("tag", "language dialog");

                newLanguageFragment.show(fm, "languagedialog");
            }
        });

        btnRun = (Button) findViewById(R.id.btn_start);
        btnRun.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                createPlaylist();
            }
        });
    }// end of initUI

    private void openArtistsList() {
        // The button's selected state doubles as the open/closed flag for the artist list.
        // closeArtistsList clears it.
        mBtnShowMoreArtists.setSelected(!mBtnShowMoreArtists.isSelected());

        // Rebuilds the open list from scratch each time: the scroll view is emptied, and one row
        // per selected artist is inflated into a fresh vertical layout, with row i matching list
        // index i.
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        Log.d(TAG, "open artist list");
        mScrollViewArtists.setVisibility(View.VISIBLE);
        mScrollViewArtists.removeAllViews();


        for (int i = 0; i < mArtistSelectedList.size(); i++) {
            Log.d(TAG, "add artists");
            // Inflating with a null parent means the row root's XML layout parameters are not
            // applied; addView gives the row the vertical layout's default wrap-content
            // parameters.
            RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.row_artist, null);
            TextView artistName = (TextView) row.findViewById(R.id.row_artist_text_name);
            artistName.setText(mArtistSelectedList.get(i).getName());
            ImageButton buttonDelete = (ImageButton) row.findViewById(R.id.row_artist_button_delete);

            // removes the artist of this row from the selection
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's position among its siblings serves as the list index. This holds
                    // because rows were added in list order and each delete removes the same
                    // position from both. Example: with artists [A, B, C], B's row is at 1;
                    // deleting it leaves [A, C] in both, and updateSelectedArtists then redraws
                    // the text and closes the list if it is empty.
                    View vParent = (View) v.getParent();
                    ViewGroup vParentParent = (ViewGroup) vParent.getParent();
                    int index = vParentParent.indexOfChild(vParent);
                    Log.d(TAG, "index: " + index);
                    mArtistSelectedList.remove(index);
                    vParentParent.removeViewAt(index);
                    updateSelectedArtists(mArtistSelectedList);

                }
            });
            layout.addView(row, i);
        }
        mScrollViewArtists.addView(layout);
    }

    private void closeArtistsList() {
        // Clears the flag that openArtistsList set, so showSelectedArtistViews will not reopen the
        // list. GONE, unlike the INVISIBLE of hideSelectedArtistViews, also frees the list's space
        // in the layout.
        mBtnShowMoreArtists.setSelected(false);
        mScrollViewArtists.setVisibility(View.GONE);
        Log.d(TAG, "close artist list");
    }

    /**
     * Only isManualTempo decides the result. Manual shows the seek bar and both images and hides
     * the hint text; otherwise the reverse. isRangeOfTempos is only logged.
     */
    private void showDesiredComponentOnSeekBar(boolean isManualTempo, boolean isRangeOfTempos) {

        Log.d("tag", "manual tempo boolean: " + isManualTempo);
        Log.d("tag", "manual isRangeOfTempos:" + "manual tempo boolean: " + isRangeOfTempos);

        if (isManualTempo == true) {
            mSeekBar.setVisibility(View.VISIBLE);
            mTextSwitchManual.setVisibility(View.GONE);
            rabbitImage.setVisibility(View.VISIBLE);
            turtleImage.setVisibility(View.VISIBLE);
        } else {
            mTextSwitchManual.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.GONE);
            rabbitImage.setVisibility(View.GONE);
            turtleImage.setVisibility(View.GONE);
        }
    }

    /**
     * Using 2 tabs - one tab for genres (this will be set as default tab) -
     * second tab for artists
     */
    private void initFragmentPager() {

        // The adapter receives mGenres, so this must run after the SETTINGS branch has parsed them
        // and assigned their drawables.
        mTabsAdapter = new TabsFragmentPagerAdapter(getSupportFragmentManager(),
                this, mGenres);
        mTabsPager = (ViewPager) findViewById(R.id.fragment_pager);
        mTabsPager.setAdapter(mTabsAdapter);
        mTabsPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int pageCurrent) {

                // Page 0 is the genre page; any other page counts as the artist page, which also
                // reveals the selected-artist views. Each case sets its own suggestion text.
                if (pageCurrent == FragmentChoice.GENRE.ordinal()) {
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

        // The first page shown is the artist page only when the stored playlist has at least one
        // artist. A missing playlist, a null list or an empty list opens the genre page.
        if (TempoApplication.getPlaylist() == null
                || TempoApplication.getPlaylist().getArtists() == null
                || TempoApplication.getPlaylist().getArtists().size() == 0) {
            mTabsPager.setCurrentItem(FragmentChoice.GENRE.ordinal());
        } else {
            mTabsPager.setCurrentItem(FragmentChoice.ARTIST.ordinal());
        }

        // Pass the genre data and the listener to the existing fragments
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f instanceof GenreSearchFragment) {
                    GenreSearchFragment gsf = (GenreSearchFragment) f;
                    gsf.setGenres(mGenres);
                    gsf.setSCListener(this);
                } else {
                    ArtistSearchFragment asf = (ArtistSearchFragment) f;
                    asf.setSCListener(this);
                }
            }
        }
    }

    /**
     * Reads the decades and requests the settings (genres and languages)
     */
    private void readData() {

        // Read list of decades with predefined data.
        Log.d("TAG", "read decades()");
        System.out.println("read decades");
        readDecades();

        // Request the settings with the list of genres
        mLastRequest = RequestType.SETTINGS;
        System.out.println("   TempoRequest.getSettings(this, NewPlaylistActivity.this);s");
        TempoRequest.getSettings(this, NewPlaylistActivity.this);
    }

    private void hideSelectedArtistViews() {
        // INVISIBLE keeps the views' space in the layout while they are hidden.
        mSelectedArtistsTextView.setVisibility(View.INVISIBLE);
        mBtnShowMoreArtists.setVisibility(View.INVISIBLE);
        mScrollViewArtists.setVisibility(View.INVISIBLE);
    }

    private void showSelectedArtistViews() {
        mSelectedArtistsTextView.setVisibility(View.VISIBLE);
        mBtnShowMoreArtists.setVisibility(View.VISIBLE);
        // show the list of artists only if it was opened
        if (mBtnShowMoreArtists.isSelected())
            mScrollViewArtists.setVisibility(View.VISIBLE);
    }

    private void readDecades() {
        // init years range
        mYearsRange = new int[2];
        // read data from resource
        mDecades = new ArrayList<Decade>();
        // Each integer of the decades array resource becomes one Decade, in resource order. initUI
        // and updateYearsList later match and save these through getStartYear.
        int[] decadesAsArray = getResources().getIntArray(R.array.decades);
        for (int i = 0; i < decadesAsArray.length; i++) {
            mDecades.add(new Decade(decadesAsArray[i])); // model class called Decade
            Log.d("tag", " mdecades " + decadesAsArray[i]);

        }
        System.out.println("decades read");
    }

    private void setSelectedCriterias() {
        // Restores the controls from the playlist stored in TempoApplication by the last
        // createPlaylist; without one, every control keeps its current state.
        Playlist playlist = TempoApplication.getPlaylist();

        if (playlist == null)
            return;

        boolean isManualTempo = playlist.isManualTempo();
        boolean isRangeOfTempos = playlist.isRangeOfTempos();
        List<Integer> sequencesFromPlaylist = new ArrayList<Integer>();

        // adjust manual tempo
        if (isManualTempo == true) {
            // Inverse of the +50 in createPlaylist: a stored tempo of 120 becomes progress 70.
            // Only the first tempo is read, so a manual playlist must hold at least one.
            mSeekBar.setProgress(playlist.getTempos().get(0) - 50);
        }

        // While the guide bubbles are due, the manual switch is turned off whatever the playlist
        // says. A change of state fires the switch listener, which updates the seek bar views.
        if (Utils.showBubbles(getApplicationContext())) {
            mSwitchManualTempo.setChecked(false);
        } else {

            mSwitchManualTempo.setChecked(isManualTempo);
        }

        mSwitchRangeOfTempo.setChecked(isRangeOfTempos);

        // Order matters here. updateSelectedArtists rebuilds mArtistLanguages from the artists,
        // and only after that can setCurrentArtistLanguages mark the saved codes on the rebuilt
        // list.
        setCurrentGenres(playlist.getGenres());
        updateSelectedArtists(playlist.getArtists());
        setCurrentYears(playlist.getDecades());
        // Saved language codes go to the artist list when the playlist has artists, otherwise to
        // the genre list. loadGenreLanguages runs afterwards in the SETTINGS branch and resets the
        // genre selection from preferences.
        if (playlist.getArtists() != null && playlist.getArtists().size() != 0) {
            setCurrentArtistLanguages(playlist.getLanguageCodes());
        } else {

            setCurrentGenreLanguages(playlist.getLanguageCodes());
        }
    }

    private void updateSelectedArtists(List<Artist> artistSelectedList) {
        // A null list changes nothing. Otherwise the text is rebuilt from empty: each name becomes
        // a clickable span with an empty handler followed by ", ", so [A, B] shows as "A, B, ".
        // The artist languages are then recomputed, and the open list is closed when no artist
        // remains.
        if (artistSelectedList == null)
            return;
        mSelectedArtistsTextView.setText("");
        mArtistSelectedList = artistSelectedList;
        for (final Artist artist : artistSelectedList) {
            final SpannableString ss = new SpannableString(artist.getName());
            final ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }
            };
            ss.setSpan(clickableSpan, 0, artist.getName().length(), 0);
            // LinkMovementMethod lets the spans react to touches; setting it once per artist has
            // the same effect as setting it once.
            mSelectedArtistsTextView.setMovementMethod(LinkMovementMethod.getInstance());
            mSelectedArtistsTextView.append(ss);
            mSelectedArtistsTextView.append(", ");
        }
        updateSelectedLanguagesList();
        if (mArtistSelectedList.size() == 0) {
            closeArtistsList();
        }
    }

    private void setCurrentGenres(List<Genre> currentGenres) {
        Log.d("tag", "setCurrentGenres");

        if (currentGenres == null)
            return;

        // Marks a parent genre or subgenre selected when the given list contains it, using Genre's
        // equals. Nothing is deselected here, and a null list returns early.
        for (Genre g : mGenres) {
            if (currentGenres.contains(g)) {
                g.setSelected(true);
            }

            for (Genre sub : g.getSubGenres()) {
                if (currentGenres.contains(sub)) {
                    sub.setSelected(true);
                }
            }
        }
    }

    private void setCurrentYears(List<Integer> currentDecades) {
        Log.d("tag", "setCurrentYears " + currentDecades);
        mYearSequences = new ArrayList<Integer>();
        if (currentDecades == null)
            return;
    }

    private void setCurrentGenreLanguages(List<String> currentLanguages) {
        if (currentLanguages == null)
            return;
        // An empty code list leaves the current selection as it is. A non-empty one deselects
        // every genre language and then selects each one whose code appears; e.g. codes ["en"]
        // over en, fi and sv select only en.
        if (currentLanguages.size() == 0) {
            Log.d("tag", "language, all sizes 0");
            for (Language l : mGenreLanguages) {
            }
        } else {
            // only select those languages, otherwise deselect if not included
            for (Language l : mGenreLanguages) {
                l.setSelected(false);
            }
            for (Language l : mGenreLanguages) {
                for (String s : currentLanguages) {
                    if (s.equals(l.getCode())) {
                        l.setSelected(true);
                    }
                }
            }
        }
    }

    private void setCurrentArtistLanguages(List<String> currentLanguages) {
        if (currentLanguages == null)
            return;
        // Same rule as for the genre languages, applied to mArtistLanguages.
        if (currentLanguages.size() == 0) {
            for (Language l : mArtistLanguages) {
            }
        } else {
            for (Language l : mArtistLanguages) {
                l.setSelected(false);
            }
            for (Language l : mArtistLanguages) {
                for (String s : currentLanguages) {
                    if (s.equals(l.getCode())) {
                        l.setSelected(true);
                    }
                }
            }
        }
    }

    private void updateSelectedLanguagesList() {
        // Rebuilds the artist languages as the union of every selected artist's languages, keyed
        // by code, keeping the first Language object seen for each code. Example: A with en and fi
        // plus B with en and sv gives en, fi, sv, with en taken from A. The list is cleared in
        // place, so selection flags survive only on Language objects that are reused.
        mArtistLanguages.clear();
        for (Artist artist : mArtistSelectedList) {
            Log.d("UPDATE LANGUAGES", "artist: " + artist.getName());
            for (Language l : artist.getLanguages()) {
                Log.d("UPDATE LANGUAGES", artist.getName() + " has language: " + l.getName() + "||" + l.getId() + "||" + l.getCode());
                boolean addToList = true;
                for (Language addedLanguage : mArtistLanguages) {
                    Log.d(TAG, "Already selected languages has: " + addedLanguage);
                    if (l.getCode().equals(addedLanguage.getCode()))
                        addToList = false;
                }
                if (addToList)
                    mArtistLanguages.add(l);
            }
        }
    }

    private void createPlaylist() {

        mLastRequest = RequestType.PLAY;
        // Parents and subgenres are flattened into one list: a selected parent and each selected
        // subgenre are added separately, so a parent with two selected subgenres adds three
        // entries.
        List<Genre> chosenGenres = new ArrayList<Genre>();
        List<String> chosenLanguages = new ArrayList<String>();
        for (Genre g : mGenres) {
            if (g.isSelected())
                chosenGenres.add(g);
            for (Genre sub : g.getSubGenres()) {
                if (sub.isSelected()) {
                    chosenGenres.add(sub);
                }
            }
        }

        // Language codes come from the list belonging to the current tab; the other tab's
        // selection is not sent.
        if (mCurrentFragment != FragmentChoice.GENRE) {
            for (Language l : mArtistLanguages) {
                if (l.isSelected()) {
                    chosenLanguages.add(l.getCode());
                }
            }
        } else {
            for (Language l : mGenreLanguages) {
                if (l.isSelected()) {
                    chosenLanguages.add(l.getCode());
                }
            }
        }

        // With a range selected, the sequences are replaced by the two range ends. Without one,
        // whatever updateYearsList last stored is sent, or the empty list from initUI or
        // setCurrentYears.
        if (mIsYearRangeSelected) {
            mYearSequences.clear();
            mYearSequences.add(mYearsRange[0]);
            mYearSequences.add(mYearsRange[1]);
        }
        // This reuses the dialog created in the first onResume. The PLAY branch of
        // onRequestSucceed, or a failure handler, dismisses it.
        Utils.showLoadingDialog(progressDialog);

        // Final so the auto-tempo callback can add the measured value to this same list.
        final List<Integer> tempos = new ArrayList<Integer>();

        if (mSwitchManualTempo.isChecked()) {

            // Manual tempo is the bar position plus 50, so progress 70 gives 120.
            tempos.add(mSeekBar.getProgress() + 50);

            Playlist pl = null;
            if (mCurrentFragment == FragmentChoice.GENRE) {

                // The Playlist gets the same arguments on both tabs; the tab has already chosen
                // the language list above.
                pl = new Playlist("", mSwitchManualTempo.isChecked(), false,
                        mSwitchRangeOfTempo.isChecked(), tempos, chosenGenres,
                        mArtistSelectedList, chosenLanguages, mYearSequences);

                TempoRequest.tmpPlayList(NewPlaylistActivity.this,
                        NewPlaylistActivity.this, false, pl);

            } else {


                pl = new Playlist("", mSwitchManualTempo.isChecked(), false,
                        mSwitchRangeOfTempo.isChecked(), tempos, chosenGenres,
                        mArtistSelectedList, chosenLanguages, mYearSequences);

                TempoRequest.tmpPlayList(NewPlaylistActivity.this,
                        NewPlaylistActivity.this, false, pl);
            }
            // Stored after the request is sent, so setSelectedCriterias can restore these choices
            // on the next visit. The return skips the auto-tempo path.
            TempoApplication.setPlaylist(pl);
            return;
        } else {
            // Autotempo
            final Dialog d = new Dialog(NewPlaylistActivity.this);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            d.setContentView(R.layout.dialog_tempo);
            ((TextView) d.findViewById(R.id.tempo_text_header)).setText(getResources().getString(R.string.dialog_auto_tempo_detection_header));
            ((TextView) d.findViewById(R.id.tempo_text_info)).setText(getResources().getString(R.string.dialog_auto_tempo_detection));

            Button btnDialog = (Button) d.findViewById(R.id.tempo_dialog_start_btn);
            btnDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    d.dismiss();
                    // A separate progress dialog covers the measurement and is dismissed as soon
                    // as the callback arrives.
                    final ProgressDialog pd = ProgressDialog.show(NewPlaylistActivity.this, "", getResources().getString(R.string.dialog_start_running));
                    SensorBridge.giveBPM(new BpmCallback() {
                        @Override
                        public void newBpm(final int algTempo, final String songname) {


                            pd.dismiss();
                            // Building and sending the playlist is posted to the UI thread.
                            // chosenGenres and chosenLanguages were fixed when createPlaylist ran,
                            // while the switches, the artists and the years are read at callback
                            // time.
                            NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // The measured tempo becomes the only entry of the tempo list.
                                    tempos.add(algTempo);
                                    Playlist pl = null;
                                    if (mCurrentFragment == FragmentChoice.GENRE) {


                                        pl = new Playlist("", mSwitchManualTempo.isChecked(), false,
                                                mSwitchRangeOfTempo.isChecked(), tempos, chosenGenres,
                                                mArtistSelectedList, chosenLanguages, mYearSequences);

                                        TempoRequest.tmpPlayList(NewPlaylistActivity.this,
                                                NewPlaylistActivity.this, false, pl);
                                    } else {

                                        pl = new Playlist("", mSwitchManualTempo.isChecked(), false,
                                                mSwitchRangeOfTempo.isChecked(), tempos, chosenGenres,
                                                mArtistSelectedList, chosenLanguages, mYearSequences);

                                        TempoRequest.tmpPlayList(NewPlaylistActivity.this,
                                                NewPlaylistActivity.this, false, pl);
                                    }
                                    TempoApplication.setPlaylist(pl);

                                }


                            });


                        }
                    }, getApplicationContext());
                }
            });
            d.show();
        }

    }

    @Override
    public void updateLanguageList(List<Language> languagesChosen) {
        Log.d("tag", "lang updatelanguagelist");

        // The dialog's list replaces the list for the current tab, and the selected codes are
        // saved as a comma-terminated string. For example, en and fi give "en,fi,", which
        // loadGenreLanguages splits again for the genre languages.
        if (mCurrentFragment == FragmentChoice.ARTIST) {
            mArtistLanguages = languagesChosen;
            String artistLanguages = "";
            for (Language l : mArtistLanguages) {

                if (l.isSelected()) {
                    artistLanguages += l.getCode() + ",";

                }
            }
            Utils.saveChosenArtistLanguages(artistLanguages, this);
        } else {

            String genreLanguages = "";
            mGenreLanguages = languagesChosen;
            for (Language l : mGenreLanguages) {

                if (l.isSelected()) {
                    genreLanguages += l.getCode() + ",";

                }
            }

            Utils.saveChosenGenreLanguages(genreLanguages, this);

            Log.d("tag", "saved languages saving " + genreLanguages);

        }
    }

    /**
     * Called by the years dialog with the chosen decades or range of years
     */
    @Override
    public void updateYearsList(List<Decade> decades, boolean isRangeSelected,
                                int[] yearsRange, List<Integer> sequences) {

        Log.d("tag", "updateYearsList " + isRangeSelected);

        mDecades = decades;

        Log.d("tag", "updateYearsList decdasize " + decades.size());

        // Builds the saved string from the selected decades' start years; 1980 and 1990 give
        // "1980,1990,". A selected range discards that and saves the sequences followed by "range"
        // instead, the form initUI parses back.
        String savedYears = "";

        for (int i = 0; i < decades.size(); i++) {
            Decade d = decades.get(i);
            Log.d("tag", "updateYearsList  " + i + "  decade " + d.getId());
            Log.d("tag", "updateYearsList  " + i + "  decade " + d.getStartYear());

            if (d.isSelected()) {


                savedYears += d.getStartYear() + ",";


            }
        }

        for (int i : yearsRange) {
            Log.d("tag", "updateYearsList rang " + i);
        }

        // a selected range replaces the decades with the range sequences
        if (isRangeSelected) {
            Log.d("tag", "updateYearsList range");
            savedYears = "";
            for (Integer i : sequences) {
                Log.d("tag", "updateYearsList range seq " + i);
                savedYears += i + ",";
            }

            if (isRangeSelected)
                savedYears += "range";

        }

        Utils.saveChosenYears(savedYears, this);

        Log.d("tag", "updateYearsList saveString " + savedYears);
        Log.d("tag", "updateYearsList saveString loading " + Utils.getChosenYears(this));


        // The fields are replaced only after saving. The range array and sequence list from the
        // dialog are kept by reference.
        mIsYearRangeSelected = isRangeSelected;
        Log.d(TAG, "isRangeSelected: " + isRangeSelected);
        // range data
        mYearsRange = yearsRange;
        Log.d(TAG, "yearsRange: " + yearsRange[0] + "-" + mYearsRange[1]);
        // from decades
        mYearSequences = sequences;
        Log.d(TAG, "sequences: " + sequences);

    }

    /**
     * After choosing an artist from ARTISTFRAGMENT this method will be called
     * to update the layout of selected artists list
     */
    @Override
    public void addArtist(String nameOfChosenArtist, List<Artist> sameNamedArtists) {
        // Adds each candidate whose name equals the chosen name, unless an artist of that name is
        // already selected. Because the check is by name, only the first matching candidate is
        // added; later ones with the same name are skipped. Each addition redraws the
        // selected-artist text and languages.
        for (Artist a : sameNamedArtists) {
            if (nameOfChosenArtist.equals(a.getName())) {
                boolean addToList = true;
                // test if artist has already been added
                for (Artist selectedArtist : mArtistSelectedList) {
                    if (nameOfChosenArtist.equals(selectedArtist.getName()))
                        addToList = false;
                }
                // if artist doesn't exist in list, add to list
                if (addToList) {
                    mArtistSelectedList.add(a);
                    updateSelectedArtists(mArtistSelectedList);
                }
            }
        }
    }

    /**
     * Called from the GenreSearchFragment with the current genres
     */
    @Override
    public void updateGenreList(List<Genre> genres) {
        // The fragment's list replaces mGenres, whose selection flags createPlaylist reads.
        mGenres = genres;
    }


    public void loadGenreLanguages() {
        String savedLanguages = Utils.getChosenGenreLanguages(this);
        Log.d("tag", "saved languages " + savedLanguages);

        // Splitting "en,fi," gives ["en", "fi"]. Each genre language is deselected and then
        // selected if its code is among them, so the saved string decides the whole genre
        // selection. compareTo returning 0 means the two strings are equal.
        String language[] = savedLanguages.split(",");
        for (Language l : mGenreLanguages) {
            l.setSelected(false);
            for (String s : language) {
                if (l.getCode().compareTo(s) == 0) {
                    Log.d("tag", "found saved language " + s + " " + l.getCode());
                    l.setSelected(true);
                }
            }
        }
    }

    @Override
    public void onRequestSucceed(TempoRequestResult requestResult) throws IOException {

        Log.d(TAG, "request succeeded");

        // One listener serves the settings, play and logout requests, so mLastRequest identifies
        // which reply this is.
        switch (mLastRequest) {
            case PLAY:
                // PLAY: the response data goes to PlayerActivity as the "data" extra and the
                // playlist is marked as not saved. The loading dialog is dismissed after the
                // activity is started.
                Utils.setPlayingFromMix(this, false);
                Intent player = new Intent(NewPlaylistActivity.this, PlayerActivity.class);
                player.putExtra("data", requestResult.getData());
                TempoApplication.setIsSavedPlaylist(false);
                startActivity(player);
                progressDialog.dismiss();
                break;

            case LOGOUT:
                // LOGOUT: the menu handler has already deleted the token and opened the login
                // screen; this branch repeats both steps.
                Utils.deleteAuthenticationToken(this);
                Intent logout = new Intent(this, TempoLoginRegisterActivity.class);
                logout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logout);
                break;

            case SETTINGS:
                // SETTINGS: one response supplies both the genres and the genre languages. Parent
                // genres get an icon by exact name, and a name with no match keeps its drawable
                // unchanged.
                mGenres = TempoJSONParser.parseGenres(requestResult.getData());


                for (int i = 0; i < mGenres.size(); i++) {

                    if (mGenres.get(i).getName().equals("others")) {
                        mGenres.get(i).setDrawableId(R.drawable.genre_others);
                    }
                    if (mGenres.get(i).getName().equals("rock")) {
                        mGenres.get(i).setDrawableId(R.drawable.genre_rock);
                    }
                    if (mGenres.get(i).getName().equals("pop")) {
                        mGenres.get(i).setDrawableId(R.drawable.genre_pop);
                    }
                    if (mGenres.get(i).getName().equals("hiphop")) {
                        mGenres.get(i).setDrawableId(R.drawable.genre_hiphop);
                    }
                    if (mGenres.get(i).getName().equals("electronic")) {
                        mGenres.get(i).setDrawableId(R.drawable.genre_electronic);
                    }
                    if (mGenres.get(i).getName().equals("chart")) {
                        mGenres.get(i).setDrawableId(R.drawable.genre_chart);
                    }
                    // Subgenres alternate colours by index: 0, 2 and 4 get orange, while 1 and 3
                    // get blue. The genre language list is also assigned from the response inside
                    // this loop.
                    for (int o = 0; o < mGenres.get(i).getSubGenres().size(); o++) {
                        mGenreLanguages = TempoJSONParser.parseLanguages(requestResult.getData());

                        if (o % 2 == 0) {
                            mGenres.get(i).getSubGenres().get(o).setDrawableId(R.drawable.circle_orange);
                        } else {
                            mGenres.get(i).getSubGenres().get(o).setDrawableId(R.drawable.circle_blue);
                        }
                    }
                }
                // The order matters. Criteria are restored onto mGenres before the pager hands
                // mGenres to the fragments, and the language and decade buttons are enabled only
                // once their data exists. loadGenreLanguages runs after setSelectedCriterias, so
                // saved genre languages override the playlist's codes.
                setSelectedCriterias();
                initFragmentPager();
                mBtnLanguages.setEnabled(true);
                mBtnDecades.setEnabled(true);
                checkBubbleFlow();
                loadGenreLanguages();

                progressDialog.dismiss();
                break;
        }
    }

    /**
     * Set when the first guide bubble is shown, so later calls of checkBubbleFlow return at once
     * and the guide starts at most once per activity instance.
     */
    boolean alreadyInFlow = false;
/**
 * Keeps the polling thread of the decades step running; it is cleared on the UI thread once
 * YearsDialogFragment.targ has a non-zero x position.
 */
boolean hackRunning=false;
    /**
     * Runs the guide bubbles step by step, retrying until the first genre view is laid out
     */
    void checkBubbleFlow() {
        if (alreadyInFlow)
            return;
        // Runs only when Utils.showBubbles allows it, and needs the first genre view to be both
        // stored and laid out. A null entry or a position of (0, 0) schedules another call 300 ms
        // later on the UI thread, with no limit on retries.
        if (Utils.showBubbles(getApplicationContext())) {

            final View targetGenre = GenreGridViewAdapter.views.elementAt(0);
            if (targetGenre == null) {
                // The sleep runs on a background thread, leaving the UI thread free to lay out the
                // grid; the retry itself is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                            public void run() {


                                checkBubbleFlow();
                            }
                        });
                    }
                }).start();
                return;
            }
            if (targetGenre != null) {
                int[] position = new int[2];
                targetGenre.getLocationOnScreen(position);
                Log.d("TAG", "genretarget position " + position[0] + " " + position[1]);
                if (position[0] == 0 && position[1] == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                public void run() {


                                    checkBubbleFlow();
                                }
                            });
                        }
                    }).start();
                    return;
                }
            }

            // Each bubble's click handler performs that step's actions and shows the next bubble.
            // The chain walks through the genre grid, the artist search, the decades dialog and
            // the languages dialog before pressing the start button.
            alreadyInFlow = true;
            Utils.showInfoBubbleAtPointUnder(getResources().getString(R.string.createplaylistbygenresguide), "", targetGenre, 1, this, new Utils.BubbleClick() {

                @Override
                public void clicked() {
                    final View targetGenre = GenreGridViewAdapter.secondView;
                    int[] position = new int[2];
                    // The next bubble is placed 30 dp below the second genre view's top.
                    // convertDpToPixel scales by screen density, so 30 dp is 60 px at density 2.
                    targetGenre.getLocationOnScreen(position);
                    Log.d("TAG", "bub targ pos " + position[0] + " " + position[1]);

                    targetGenre.performLongClick();

                    // highlight(1) is posted to the UI thread about 100 ms after the long click
                    // was performed.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                public void run() {


                                    GenreGridViewAdapter.highlight(1);
                                }


                            });
                        }
                    }).start();
                    Utils.showInfoBubbleAt(getResources().getString(R.string.clickandholdguide), "", -1, position[1] + (int) Utils.convertDpToPixel(30, getApplicationContext()), NewPlaylistActivity.this, new Utils.BubbleClick() {

                        @Override
                        public void clicked() {

                            // Moves the highlight from the second genre to the third, whose view
                            // anchors the next bubble.
                            GenreGridViewAdapter.removehighlights();
                            GenreGridViewAdapter.highlight(2);
                            final View thirdGenreView = GenreGridViewAdapter.views.elementAt(2);


                            Utils.showInfoBubbleAtPointUnder(getResources().getString(R.string.pressoncegenreguide), "", GenreGridViewAdapter.views.elementAt(2), 3000, NewPlaylistActivity.this, new Utils.BubbleClick() {

                                @Override
                                public void clicked() {
                                    GenreSearchFragment.performClickOnRock();
                                    GenreSearchFragment.performClickOnSecond();
                                    // The thread only posts the next step, so that step runs in a
                                    // later UI message, after the two genre clicks above.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                                public void run() {

                                                    final View secondView = GenreGridViewAdapter.secondView;


                                                    int[] position = new int[2];
                                                    secondView.getLocationOnScreen(position);
                                                    Log.d("TAG", "bub targ pos " + position[0] + " " + position[1]);
                                                    Utils.showInfoBubbleAt(getResources().getString(R.string.nowpickasmanyguide), "", -1, -1, NewPlaylistActivity.this, new Utils.BubbleClick() {

                                                        @Override
                                                        public void clicked() {
                                                            // Confirms the genre choice and switches to the
                                                            // artist tab. The artist field is read from
                                                            // ArtistSearchFragment, which must already have
                                                            // created it.
                                                            GenreSearchFragment.performGenreOK();
                                                            btnByArtist.performClick();
                                                            final EditText artistText = (EditText) ArtistSearchFragment.getArtistText();
                                                            int[] position = new int[2];
                                                            artistText.getLocationOnScreen(position);
                                                            Log.d("TAG", "ArtistSearchFragment  " + position[0] + "  " + position[1]);
                                                            Utils.showInfoBubbleAtPointUnder60dp(getResources().getText(R.string.starttypingguide), "", ArtistSearchFragment.getArtistText(), 1, NewPlaylistActivity.this, new Utils.BubbleClick() {

                                                                @Override
                                                                public void clicked() {
                                                                    EditText artistText = (EditText) ArtistSearchFragment.getArtistText();
                                                                    // Sample text is typed into the artist search so
                                                                    // results can appear under the field. The next
                                                                    // bubble sits 100 dp to the right of and below the
                                                                    // field's position.
                                                                    artistText.setText("emi");
                                                                    int[] position = new int[2];
                                                                    artistText.getLocationOnScreen(position);
                                                                    Utils.showInfoBubbleAt(getResources().getString(R.string.theyappearguide), "", position[0] + (int) Utils.convertDpToPixel(100, getApplicationContext()), position[1] + (int) Utils.convertDpToPixel(100, getApplicationContext()), NewPlaylistActivity.this, new Utils.BubbleClick() {

                                                                        @Override
                                                                        public void clicked() {
                                                                            // targ is cleared before opening the decades dialog,
                                                                            // so the polling below waits for the new dialog's
                                                                            // target. performClick is subject to the same 1000
                                                                            // ms guard as a real press.
                                                                            YearsDialogFragment.targ = null;
                                                                            mBtnDecades.performClick();
                                                                            // waits until the decade target of the years dialog is on screen
                                                                            new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    // The semaphore starts with one permit, which is
                                                                                    // taken at once. The second acquire therefore blocks
                                                                                    // this background thread until the poller sees the
                                                                                    // target on screen and releases it.
                                                                                    final Semaphore targetExists = new Semaphore(1);
                                                                                    try {
                                                                                        targetExists.acquire();
                                                                                    } catch (InterruptedException e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                    new Thread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            hackRunning=true;
                                                                                            // Every 100 ms a check is posted to the UI thread.
                                                                                            // When targ exists with a non-zero x, the check
                                                                                            // releases the permit and clears hackRunning, and
                                                                                            // the loop ends after its current pass.
                                                                                            while (hackRunning) {
                                                                                                try {
                                                                                                    Thread.sleep(100);
                                                                                                } catch (InterruptedException e) {
                                                                                                    e.printStackTrace();
                                                                                                }

                                                                                                NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                                                                                    public void run() {
                                                                                                        if (YearsDialogFragment.targ != null) {
                                                                                                            int[] position = new int[2];
                                                                                                            YearsDialogFragment.targ.getLocationOnScreen(position);
                                                                                                            Log.d("TAG", "decade bub targ pos " + position[0] + " " + position[1]);
                                                                                                            if (position[0] != 0) {

                                                                                                                targetExists.release();



                                                                                                                hackRunning=false;
                                                                                                            }
                                                                                                        }
                                                                                                    }


                                                                                                });
                                                                                            }
                                                                                        }
                                                                                    }).start();
                                                                                    try {
                                                                                        targetExists.acquire();
                                                                                    } catch (InterruptedException e) {
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                    NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                                                                        public void run() {

                                                                                            // Back on the UI thread with the target laid out,
                                                                                            // some decades are selected for the demonstration
                                                                                            // and a bubble explains them. The second bubble is
                                                                                            // placed at the target's screen position.
                                                                                            YearsDialogFragment.selectSomeDecadesForGuide();
                                                                                            Utils.showInfoBubbleAt(getResources().getString(R.string.favoritedecadesguide1), "", -1, 2, NewPlaylistActivity.this, new Utils.BubbleClick() {
                                                                                                @Override
                                                                                                public void clicked() {
                                                                                                    int[] position = new int[2];
                                                                                                    YearsDialogFragment.targ.getLocationOnScreen(position);
                                                                                                    Log.d("TAG", "bub targ pos " + position[0] + " " + position[1]);
                                                                                                    Utils.showInfoBubbleAt(getResources().getString(R.string.favoritedecadesguide2), "", position[0], position[1], NewPlaylistActivity.this, new Utils.BubbleClick() {
                                                                                                        @Override
                                                                                                        public void clicked() {


                                                                                                            // Confirms the decades dialog, returns to the genre
                                                                                                            // tab and opens the languages dialog, which then
                                                                                                            // shows the genre languages.
                                                                                                            YearsDialogFragment.performOK();


                                                                                                            btnByGenre.performClick();


                                                                                                            mBtnLanguages.performClick();
                                                                                                            // The languages bubble is posted after a 1 ms sleep,
                                                                                                            // so it is shown in a later UI message than the
                                                                                                            // dialog's opening.
                                                                                                            new Thread(new Runnable() {
                                                                                                                @Override
                                                                                                                public void run() {
                                                                                                                    try {
                                                                                                                        Thread.sleep(1);
                                                                                                                    } catch (InterruptedException e) {
                                                                                                                        e.printStackTrace();
                                                                                                                    }
                                                                                                                    NewPlaylistActivity.this.runOnUiThread(new Runnable() {
                                                                                                                        public void run() {
                                                                                                                            Utils.showInfoBubbleAt(getResources().getString(R.string.favoritelanguages), "", -1, 3000, NewPlaylistActivity.this, new Utils.BubbleClick() {
                                                                                                                                @Override
                                                                                                                                public void clicked() {
                                                                                                                                    // Last step: confirms the languages, toggles the
                                                                                                                                    // manual tempo switch and presses start.
                                                                                                                                    // createPlaylist then picks the manual or automatic
                                                                                                                                    // path from the switch state after this toggle.
                                                                                                                                    LanguagesDialogFragment.pressOK();

                                                                                                                                    mSwitchManualTempo.performClick();
                                                                                                                                    btnRun.performClick();

                                                                                                                                }
                                                                                                                            });
                                                                                                                        }


                                                                                                                    });
                                                                                                                }
                                                                                                            }).start();


                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                            });

                                                                                        }

                                                                                    });

                                                                                }
                                                                            }).start();

                                                                        }
                                                                    });
                                                                }
                                                            });

                                                        }

                                                    });

                                                }


                                            });
                                        }
                                    }).start();


                                }
                            });


                        }
                    });


                }
            });

        }

    }


    @Override
    public void onCreationRequestSucceed(TempoRequestResult requestResult) {

    }

    @Override
    public void onAuthenticationNeeded(TempoRequestResult requestResult) {
        // Handled like a general failure: the loading dialog is dismissed and an error toast is
        // shown.
        onGeneralFailure(requestResult);
    }

    @Override
    public void onConnectionTimeout(TempoRequestResult requestResult) {
        // A timeout only dismisses the loading dialog; no message is shown here.
        progressDialog.dismiss();
    }

    // TempoApiAsyncCall has shown toast_no_internet already.
    @Override
    public void onNoInternetOrLocation(TempoRequestResult requestResult) {
        progressDialog.dismiss();
    }

    @Override
    public void onBackendErrorCode500(TempoRequestResult requestResult) {
        // Server errors with status 500 and client errors with status 422 both fall back to
        // onGeneralFailure.
        onGeneralFailure(requestResult);
    }

    @Override
    public void onClientErrorCode422(TempoRequestResult requestResult) {
        onGeneralFailure(requestResult);
    }

    @Override
    public void onClientUpdateNeeded(TempoRequestResult requestResult) {

    }

    @Override
    public void onGeneralFailure(TempoRequestResult requestResult) {
        progressDialog.dismiss();
        // The toast text comes from TempoJSONParser.checkErrorLogin, built from the response data.
        Toast.makeText(this, TempoJSONParser.checkErrorLogin(this, requestResult.getData()), Toast.LENGTH_LONG).show();
    }

    /**
     * One value for each kind of request this activity sends; Java allows the trailing comma.
     */
    public enum RequestType {
        PLAY, SETTINGS, LOGOUT,
    }

    /**
     * Ordinals double as pager positions: GENRE is page 0 and ARTIST is page 1.
     */
    public enum FragmentChoice {
        GENRE, ARTIST
    };
}
