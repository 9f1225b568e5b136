/*
 * Signs the user in with e-mail and password, registers a new account, or signs in with Facebook,
 * and then stores the token that comes back. Facebook login goes through LoginManager. Its
 * activity result is passed to the shared CallbackManager, and on success the access token is
 * handed to the backend login. All three requests report to this listener. A success leads to
 * QuickStartActivity, while a created account leads to ProfileActivity with the extra CAME_FROM
 * set to login. Authentication, 422 and general failures show the parsed error as a toast, and the
 * remaining failures show nothing here.
 */
package fi.fenrotec.mobile.android.tempo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;
import java.util.Arrays;

/**
 * Login and registration with e-mail and password, or login with Facebook. The server answers a
 * login with 200 and an account it has just created with 201; both carry the token. A new account
 * goes on to the profile, everyone else to the home screen.
 */
public class TempoLoginRegisterActivity extends BaseActivity implements TempoRequestListener {

	private EditText etEmail, etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before LoginManager is first used.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.activity_login_register);
		etEmail = (EditText) findViewById(R.id.et_login_email);
		etPassword = (EditText) findViewById(R.id.et_login_password);

		// This is the application-wide CallbackManager, the same one onActivityResult forwards to,
		// so Facebook's result reaches this callback.
		LoginManager.getInstance().registerCallback(TempoApplication.getFbCallback(), new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Only the access token string is sent to the backend. Its answer comes back
				// through this activity's listener methods, just as an e-mail login does.
				TempoRequest.loginWithFacebook(TempoLoginRegisterActivity.this,
						loginResult.getAccessToken().getToken(), TempoLoginRegisterActivity.this);
			}

			// A cancelled Facebook login leaves the user on this screen without a message.
			@Override
			public void onCancel() {}

			@Override
			public void onError(FacebookException error) {
				// The Facebook SDK's own error message is shown unchanged.
				Toast.makeText(TempoLoginRegisterActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook's login activity reports back through the callback manager.
		TempoApplication.getFbCallback().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called from the login button. Nothing is sent when either field is empty.
	 */
	public void login(View view) {
		if (areFieldsFilled()) {
			TempoRequest.loginWithEmail(this, etEmail.getText().toString(), etPassword.getText().toString(), this);
		}
	}

	/**
	 * Sends the same two fields as login to the registration request. A created account comes back
	 * through onCreationRequestSucceed.
	 */
	public void register(View view) {
		if (areFieldsFilled()) {
			TempoRequest.registerWithEmail(this, etEmail.getText().toString(), etPassword.getText().toString(), this);
		}
	}

	public void loginWithFacebook(View view) {
		// Only the email read permission is requested. The outcome arrives in onActivityResult and
		// then in the registered callback.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
	}

	private boolean areFieldsFilled() {
		// Only emptiness is checked. Spaces or a malformed address still go to the server, which
		// answers through the error callbacks.
		if (etEmail.getText().length() == 0 || etPassword.getText().length() == 0) {
			Toast.makeText(this, R.string.loginregisteractivity_toast_fill_fields, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * Stores the token of the answer and leaves this screen for the given one.
	 */
	private void loggedIn(TempoRequestResult result, Intent intent) {
		// The token is parsed from the answer body and stored before moving on.
		Utils.saveAuthenticationToken(this, TempoJSONParser.getToken(result.getData()));
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from the next screen does not
		// return to login.
		finish();
	}

	private void showError(TempoRequestResult result) {
		// checkErrorLogin turns the answer body into the text shown to the user.
		Toast.makeText(this, TempoJSONParser.checkErrorLogin(this, result.getData()), Toast.LENGTH_LONG).show();
	}

	//******************* TempoRequestListener ******************

	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {
		loggedIn(result, new Intent(this, QuickStartActivity.class));
	}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {
		// A new account goes to the profile screen rather than the home screen.
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("CAME_FROM", "login");
		loggedIn(result, intent);
	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {
		// Refused credentials end here and get the same parsed toast as 422 and general failures.
		showError(result);
	}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {
		showError(result);
	}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {
		showError(result);
	}

	// TempoApiAsyncCall has shown toast_no_internet already.
	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {}

	/**
	 * A server error, a timeout or a required client update shows nothing from this screen.
	 */
	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {}
}
