/*
 * Serves as the home screen. Two buttons open the mix-category and start-run screens, and each
 * resume re-fetches the user's profile from the backend, loads ads for non-premium accounts and
 * checks that a location provider is on. Backend calls pass the activity itself as the listener,
 * and mLastRequest records which request was sent last so onRequestSucceed knows how to read the
 * reply. A profile reply stores the premium and new-user flags in preferences, then decides which
 * welcome or expiry reminder dialogs to show; each one is suppressed once the user has
 * acknowledged it. Dialogs are kept in fields so onStop can dismiss them, and the ad view is kept
 * so pause and destroy reach it.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.kobakei.ratethisapp.RateThisApp;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Profile;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;

public class QuickStartActivity extends BaseActivity implements TempoRequestListener {

    public static final String TAG = QuickStartActivity.class.getSimpleName();
    /**
     * Stays null until loadAds runs, which happens only for non-premium accounts; the lifecycle
     * methods check for null before forwarding to it.
     */
    private AdView adView;

    private Button btnPlayMixes, btnCreateOwnPlaylist;
    /**
     * Set just before each backend call, because the shared listener callbacks read it to tell a
     * profile reply from a logout reply; only the type of the most recently started request is
     * remembered.
     */
    private RequestType mLastRequest;
    /**
     * Held so onStop can dismiss whichever dialog is still open; dialogReminder is shared by the
     * before-expire and after-expire dialogs.
     */
    private AlertDialog dialogReminder, dialogWelcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_start);

        TempoApplication.instance.warmUpGps();

        initActionButton();
        // The data-usage warning appears only if the user hasn't opted out, Utils.showBubbles
        // returns false and the active network is mobile; on Wi-Fi or with no network it is
        // skipped.
        if (Utils.isShowDatawarn(this) && !Utils.showBubbles(getApplicationContext()) && isUsingMobileData()) {
            createDataWarningDialog();
        }

    }

    /**
     * Each button only starts its screen on top of this one, without finishing this activity.
     */
    private void initActionButton() {

        btnPlayMixes = (Button) findViewById(R.id.btn_play_mixes);
        btnPlayMixes.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickStartActivity.this, ChooseMixCategory.class);
                startActivity(intent);
            }
        });

        btnCreateOwnPlaylist = (Button) findViewById(R.id.btn_create_own_playlist);
        btnCreateOwnPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(QuickStartActivity.this, StartRunActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("TAG", "yomp  11");
        // If the music service is already running, the user is sent straight to the player every
        // time this screen starts, and this activity stays on the back stack beneath it.
        if (Utils.isMusicServiceRunning(this)) {
            startActivity(new Intent(this, PlayerActivity.class));
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The rating prompt decides for itself whether to appear. The calls after it run on every
        // resume, so returning here sends a fresh profile request, reloads ads for non-premium
        // users and repeats the location check.
        RateThisApp.showRateDialogIfNeeded(this, R.style.Theme_AppCompat_Dialog);
        // Preload profile
        initProfileLoad();
        modifyUIForAccountType();
        checkingLocationService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the welcome and reminder dialogs from staying attached to a
        // stopped activity; the null checks cover sessions where no profile reply opened them.
        if (dialogReminder != null) {
            dialogReminder.dismiss();
        }

        if (dialogWelcome != null) {
            dialogWelcome.dismiss();
        }

    }

    @Override
    public void onPause() {
        // The ad view is paused before super.onPause and destroyed before super.onDestroy; both
        // steps are skipped for premium users, whose adView stays null.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // An auth token of "n/a" marks a signed-out user; only a signed-in user sees the logout,
        // profile and feedback items.
        String token = Utils.getAuthenticationToken(this);
        if (!"n/a".equals(token)) {
            menu.findItem(R.id.menu_button_logout).setVisible(true);
            menu.findItem(R.id.menu_button_profile).setVisible(true);
            menu.findItem(R.id.menu_button_feedback).setVisible(true);
        } else {
            menu.findItem(R.id.menu_button_logout).setVisible(false);
            menu.findItem(R.id.menu_button_profile).setVisible(false);
            menu.findItem(R.id.menu_button_feedback).setVisible(false);
        }
        // The info item is always hidden, so its case in onOptionsItemSelected is reached only if
        // this line changes.
        menu.findItem(R.id.menu_button_info).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_button_info:
                Utils.showInfoFragment(this, this.getString(R.string.textview_main_menu_info),
                        null);
                break;
            case R.id.menu_button_help:
                Intent intentHelp = new Intent(this, InstructionsActivity.class);
                startActivity(intentHelp);
                break;
            case R.id.menu_button_feedback:
                FragmentManager fm = getFragmentManager();
                FeedbackDialogFragment dialogFrag = new FeedbackDialogFragment();
                dialogFrag.show(fm, "dialog");
                break;
            case R.id.menu_button_logout:
                // The pending request is marked as logout before it is sent, so a reply reaching
                // onRequestSucceed takes the empty LOGOUT branch. The local token is then deleted
                // without waiting for the server, and the login screen replaces the whole task so
                // Back cannot return here.
                mLastRequest = RequestType.LOGOUT;
                TempoRequest.logoutFromTempo(this, this);
                Utils.deleteAuthenticationToken(this);
                Intent intentLogin = new Intent(this, TempoLoginRegisterActivity.class);
                intentLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentLogin);
                break;
            case R.id.menu_button_privacy:
                Intent intentPrivacy = new Intent(this, WebViewActivity.class);
                // Privacy and terms both open WebViewActivity with a page address under the same
                // extra key; only the address differs.
                intentPrivacy.putExtra("URL_PRIVACY_TREMS", "http://app.example/en/privacy-policy");
                startActivity(intentPrivacy);
                break;
            case R.id.menu_button_terms:
                Intent intentTerms = new Intent(this, WebViewActivity.class);
                intentTerms.putExtra("URL_PRIVACY_TREMS", "http://app.example/en/terms-of-services");
                startActivity(intentTerms);
                break;
            case R.id.menu_button_profile:
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void modifyUIForAccountType() {

        // Both branches enable the two buttons, so the account type only decides whether ads are
        // loaded.
        if (Utils.isPremium(this)) {
            btnPlayMixes.setEnabled(true);
            btnCreateOwnPlaylist.setEnabled(true);
        } else {
            btnPlayMixes.setEnabled(true);
            btnCreateOwnPlaylist.setEnabled(true);
            loadAds();
        }
    }
    private void loadAds() {
            // Reveals the hidden ad container and keeps the AdView in the field so onPause and
            // onDestroy can reach it; every call builds and loads a new ad request.
            findViewById(R.id.ads_placeholder).setVisibility(View.VISIBLE);
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
    }

    public boolean isUsingMobileData() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // With no active network the result is false, and only a network of type TYPE_MOBILE gives
        // true; Wi-Fi and every other type give false.
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetInfo == null) {
            return false;
        } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return true;
        } else {
            return false;
        }
    }
    private void createDataWarningDialog() {
        // Custom Dialog

        final Dialog dialog = new Dialog(new ContextThemeWrapper(this, R.style.CustomDialogTheme));
        // The dialog is themed through a ContextThemeWrapper and filled from the shared
        // OK-plus-remember layout, so its title, message and checkbox label are all set here in
        // code.
        dialog.setContentView(R.layout.dialog_ok_remember);
        dialog.setTitle(getResources().getString(R.string.dialog_title_data_warning));

        TextView textMessage = (TextView) dialog.findViewById(R.id.dialog_message);
        textMessage.setText(getResources().getString(R.string.dialog_text_data_warning));

        // Checkbox
        final CheckBox rememberCheckbox = (CheckBox) dialog
                .findViewById(R.id.dialog_checkbox_remember);
        TextView textDontShowAgain = (TextView) dialog.findViewById
                (R.id.dialog_text_remember);
        textDontShowAgain.setText(getResources()
                .getString(R.string.dialog_text_remember));

        Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button_ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a ticked box stores the opt-out; pressing OK without ticking it closes the
                // dialog, and the warning can appear again on a later onCreate.
                if (rememberCheckbox.isChecked()) {
                    Utils.doNotShowDatawarn(QuickStartActivity.this);
                }
                fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "ok");
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    private void initProfileLoad() {

        // Recorded before the call so that, when the reply arrives through onRequestSucceed, it is
        // parsed as a profile.
        mLastRequest = RequestType.CHECK_PROFILE;
        TempoRequest.getProfile(this, this);
        String authToken = Utils.getAuthenticationToken(this);
        fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "tar");
        Utils.saveAuthenticationToken(this, authToken);

    }

    @Override
    public void onRequestSucceed(TempoRequestResult result) throws IOException {
        // The branch is chosen by mLastRequest and not by anything in result, so a reply is
        // treated as belonging to whichever request was started last.
        switch (mLastRequest) {
            case CHECK_PROFILE:
                fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "Quick start result check profile : " + result.getData());
                Profile profile = TempoJSONParser.parseProfile(result.getData());

                // Both flags must be stored first, because the checks below call Utils.isPremium
                // and Utils.isNewUser, which read the values just saved rather than the profile
                // object.
                Utils.saveIsPremium(this, profile.isPremiumAccount());
                Utils.saveIsNewUser(this, profile.isNewUser());

                // Example: a new, non-premium user who hasn't dismissed the welcome sees it; once
                // its button sets the flag, later replies skip it. A premium or returning user
                // never sees it here.
                if (!Utils.getNotShowWelcomeDialog(this)) {
                    if (profile.isNewUser() && !profile.isPremiumAccount()) {
                        showWelcomeDialog();
                    }
                }

                // The after-expire reminder needs an expiry date already passed, no earlier
                // acknowledgement and a non-premium account. Both of its buttons store the
                // acknowledgement, so it keeps reappearing on later resumes until one of them is
                // pressed.
                if (Utils.isExpiredAlready(profile.getExpiresAt()) && !Utils
                        .getReminderExpired(this) && !Utils.isPremium(this)) {
                    showAfterExpireDialog();
                }

                // This uses Utils.isExpiredAccount, a separate check from isExpiredAlready above.
                // Because each condition is checked on its own, this branch runs whether or not
                // the after-expire dialog was just shown.
                if (!Utils.isExpiredAccount(profile.getExpiresAt())) {
                    fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "not expires yet.");
                } else {
                    if (!Utils.getReminderAccount(this) && Utils.isNewUser(this)) {
                        showBeforeExpireDialog();
                    }
                }

                break;
            case LOGOUT:
                break;
            default:
                fi.fenrotec.mobile.android.tempo.util.Log.d(TAG, "Quick start result default : " + result.getData());
        }
    }

    @Override
    public void onAuthenticationNeeded(TempoRequestResult result) {

    }

    @Override
    public void onConnectionTimeout(TempoRequestResult result) {
        // A null result gets a fixed message; otherwise the error text is extracted from the
        // response body. onNoInternetOrLocation follows the same rule.
        if (result == null) {
            Toast.makeText(this, "Check internet", Toast.LENGTH_LONG).show();
        } else {
            String errorMsg = TempoJSONParser.checkErrorLogin(this, result.getData());
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onNoInternetOrLocation(TempoRequestResult result) {
        if (result == null) {
            Toast.makeText(this, "Check internet", Toast.LENGTH_LONG).show();
        } else {
            String errorMsg = TempoJSONParser.checkErrorLogin(this, result.getData());
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClientUpdateNeeded(TempoRequestResult result) {
        // Unlike the two callbacks above, this handler and the remaining error handlers read
        // result.getData() without a null check, so they expect a response to be present.
        String errorMsg = TempoJSONParser.checkErrorLogin(this, result.getData());
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onGeneralFailure(TempoRequestResult result) {
        String errorMsg = TempoJSONParser.checkErrorLogin(this, result.getData());
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreationRequestSucceed(TempoRequestResult result) {

    }

    @Override
    public void onClientErrorCode422(TempoRequestResult result) {
        String errorMsg = TempoJSONParser.checkErrorLogin(this, result.getData());
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBackendErrorCode500(TempoRequestResult result) {
        String errorMsg = TempoJSONParser.checkErrorLogin(this, result.getData());
        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Tags the request in flight that the listener callbacks must tell apart.
     */
    public enum RequestType {

        CHECK_PROFILE, LOGOUT;
    }
    private void showWelcomeDialog() {
        View mDialogView = getLayoutInflater().inflate(R.layout.dialog_welcome, null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(mDialogView);
        // The dialog is built from a custom layout, so its OK button is looked up in that view and
        // wired by hand rather than through the builder's button methods.
        dialogWelcome = mBuilder.create();

        Button btnOk = (Button) mDialogView.findViewById(R.id.button_ok_dialog);
        btnOk.setText(getString(R.string.welcome_dialog_button_text));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogWelcome.dismiss();
                // The dialog is dismissed first, then the never-again flag is stored; the profile
                // reply checks that flag before showing the welcome again.
                Utils.setNotShowWelcomeDialog(QuickStartActivity.this);
            }
        });

        dialogWelcome.show();
    }
    private void showBeforeExpireDialog() {
        View mDialogView = getLayoutInflater().inflate(R.layout.dialog_remider, null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(mDialogView);
        dialogReminder = mBuilder.create();
        // Neither Back nor an outside tap closes it, so the only way out is the OK button, which
        // stores the acknowledgement; onStop can still dismiss it without storing anything.
        dialogReminder.setCancelable(false);
        dialogReminder.setCanceledOnTouchOutside(false);

        Button btnOk = (Button) mDialogView.findViewById(R.id.button_ok_dialog);
        btnOk.setText(getString(R.string.btn_ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogReminder.dismiss();
                Utils.setReminderAccount(QuickStartActivity.this, true);
            }
        });

        dialogReminder.show();
    }

    private void showAfterExpireDialog() {
        View mDialogView = getLayoutInflater().inflate(R.layout.dialog_remider_after_expired, null);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setView(mDialogView);
        // Reuses dialogReminder. If the before-expire dialog opens in the same profile reply, it
        // replaces this reference, leaving onStop holding only the later dialog.
        dialogReminder = mBuilder.create();
        dialogReminder.setCancelable(false);
        dialogReminder.setCanceledOnTouchOutside(false);

        Button btnOk = (Button) mDialogView.findViewById(R.id.button_ok_dialog);
        btnOk.setText(getString(R.string.btn_ok));
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogReminder.dismiss();
                Utils.setReminderExpired(QuickStartActivity.this, true);
            }
        });
        Button btnSubscribe = (Button) mDialogView.findViewById(R.id.button_subscribe_dialog);
        // Subscribe closes the dialog, opens the profile screen and marks the reminder
        // acknowledged, so it won't return on later resumes.
        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialogReminder.dismiss();
                Intent intent = new Intent(QuickStartActivity.this, ProfileActivity.class);
                QuickStartActivity.this.startActivity(intent);
                Utils.setReminderExpired(QuickStartActivity.this, true);
            }
        });

        dialogReminder.show();
    }
    private void checkingLocationService() {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Each provider is queried in its own try block, so a failure on one leaves only that flag
        // false and the other check still runs.
        try {
            if (lm != null) {
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Exception ex) {
        }

        try {
            if (lm != null) {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
        }

        // The prompt appears only when both GPS and network location are off; either one being on
        // is enough to skip it. Since this runs on every resume, returning from the settings
        // screen repeats the check.
        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.gps_network_not_enabled));
            dialog.setPositiveButton(getResources().getString(R.string.open_location_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    QuickStartActivity.this.startActivity(myIntent);
                }
            });
            // The cancel listener adds nothing beyond the dialog's default close.
            dialog.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }
    }
}
