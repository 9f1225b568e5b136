/*
 * Shows the in-app help page in a WebView and offers the shared options menu, whose items depend
 * on whether an authentication token is stored. Most menu choices just open another screen or the
 * feedback dialog; logout is the only one that makes a network request. For logout, the request
 * kind is stored in mLastRequest before TempoRequest is called, and onRequestSucceed switches on
 * that field to clear the token and restart at the login screen.
 */
package fi.fenrotec.mobile.android.tempo;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.fragment.FeedbackDialogFragment;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;

public class InstructionsActivity extends BaseActivity implements TempoRequestListener {

    /**
     * Kind of request in flight, so the shared success callback knows what a result means; logout
     * is the only kind.
     */
    public enum RequestType {
        LOGOUT;
    }

    RequestType mLastRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);
        WebView webview = (WebView) this.findViewById(R.id.webview_instructions);
        // A plain WebViewClient keeps links clicked inside the help page loading in this WebView
        // instead of handing them to an external browser.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl("http://mixapp.example/mobile-help");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Handles options for menu items, reflecting the state if user is logged in.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The token value "n/a" counts as logged out and every other value as logged in; logout,
        // profile and feedback are shown only when logged in.
        boolean isUserLoggedIn = !"n/a".equals(Utils.getAuthenticationToken(this));

        if (isUserLoggedIn) {
            menu.findItem(R.id.menu_button_logout).setVisible(true);
            menu.findItem(R.id.menu_button_profile).setVisible(true);
            menu.findItem(R.id.menu_button_feedback).setVisible(true);

        } else {
            menu.findItem(R.id.menu_button_logout).setVisible(false);
            menu.findItem(R.id.menu_button_profile).setVisible(false);
            menu.findItem(R.id.menu_button_feedback).setVisible(false);
        }

        // The info item is hidden on this screen whether or not the user is logged in.
        menu.findItem(R.id.menu_button_info).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options for menu items selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm;

        switch (item.getItemId()) {
            case R.id.menu_button_profile:
                startActivity(new Intent(this, ProfileActivity.class));
                break;
            // Help opens a new InstructionsActivity on top of this one, even though this screen
            // already shows the help page.
            case R.id.menu_button_help:
                Intent intent = new Intent(this, InstructionsActivity.class);
                startActivity(intent);
                break;
            case R.id.menu_button_logout:
                // Set before the request is sent, because onRequestSucceed reads it to decide what
                // a success means.
                mLastRequest = RequestType.LOGOUT;
                TempoRequest.logoutFromTempo(this, this);
                break;
            case R.id.menu_button_feedback:
                fm = getFragmentManager();
                FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
                feedbackDialogFragment.show(fm, "dialog");
                break;
            // Terms and privacy both open WebViewActivity and differ only in the page passed under
            // the "URL_PRIVACY_TREMS" extra key, which has to match the key the receiving screen
            // reads.
            case R.id.menu_button_terms:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("URL_PRIVACY_TREMS", "http://mixapp.example/en/terms-of-services");
                startActivity(intent);
                break;
            case R.id.menu_button_privacy:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("URL_PRIVACY_TREMS", "http://mixapp.example/en/privacy-policy");
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestSucceed(TempoRequestResult result) throws IOException {

        // Expects mLastRequest to be set first, because switching on a null enum throws
        // NullPointerException. A successful logout deletes the token and opens the login screen.
        switch (mLastRequest) {
            case LOGOUT:
                Utils.deleteAuthenticationToken(this);
                Intent logout = new Intent(this, TempoLoginRegisterActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the current task, so Back from the
                // login screen cannot return to screens of the logged-in session.
                logout.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(logout);
                break;
            default:
        }

    }

    /**
     * This and the following failure callbacks are empty, so a logout that fails for any reason
     * shows nothing to the user and keeps the stored token.
     */
    @Override
    public void onNoInternetOrLocation(TempoRequestResult result) {

    }

    @Override
    public void onCreationRequestSucceed(TempoRequestResult result) {

    }

    @Override
    public void onClientErrorCode422(TempoRequestResult result) {

    }

    @Override
    public void onBackendErrorCode500(TempoRequestResult result) {

    }

    @Override
    public void onConnectionTimeout(TempoRequestResult result) {

    }

    @Override
    public void onAuthenticationNeeded(TempoRequestResult result) {

    }

    @Override
    public void onGeneralFailure(TempoRequestResult result) {

    }

    @Override
    public void onClientUpdateNeeded(TempoRequestResult result) {

    }
}
