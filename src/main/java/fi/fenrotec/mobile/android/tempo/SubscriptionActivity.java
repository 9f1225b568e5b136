/*
 * Buys the premium subscription and confirms it with the backend through two requests in a row.
 * subscribe() gets a Purchase from BillingService and sends it. Both requests answer through the
 * same onRequestSucceed, so mLastRequest records which one is outstanding: SUBSCRIPTION first,
 * then LOAD_PROFILE. The premium flag from the profile answer is saved through Utils before the
 * screen closes. A failed purchase or a refused receipt shows its message in tvStatus, and the
 * other failure callbacks do nothing.
 */
package fi.fenrotec.mobile.android.tempo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.inappbilling.IabException;
import fi.fenrotec.mobile.android.tempo.inappbilling.Purchase;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.stubs.BillingService;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;

/**
 * Subscription screen. It buys the premium subscription through the billing service, sends the
 * purchase to the backend and then reloads the profile, whose premium flag is stored.
 */
public class SubscriptionActivity
	extends BaseActivity
	implements TempoRequestListener
{
	public static final String TAG = "SubscriptionActivity";

	private TextView tvStatus;

	/**
	 * Tells onRequestSucceed which answer has arrived, and it stays null until the first purchase
	 * succeeds.
	 */
	private RequestType mLastRequest;

	public enum RequestType {
		SUBSCRIPTION,
		LOAD_PROFILE
	}

	@Override
	protected void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subscription);
		tvStatus = (TextView) findViewById(R.id.tv_subscription_status);
	}

	/**
	 * Called from the subscribe button. If the purchase throws IabException, nothing reaches the
	 * backend and the result message fills the failure text instead.
	 */
	public void subscribe(
		View view)
	{
		try {
			Purchase purchase = BillingService.purchaseSubscription(this);

			// This is set before the send, so the success callback knows it must load the profile
			// next.
			mLastRequest = RequestType.SUBSCRIPTION;
			TempoRequest.sendSubscriptionInfo(this, purchase, this);
		} catch (IabException e) {
			Log.d(TAG, "purchase failed: " + e.getResult().getMessage());
			tvStatus.setText(getString(R.string.subscriptionactivity_text_failed, e.getResult().getMessage()));
		}
	}

	@Override
	public void onRequestSucceed(
		TempoRequestResult result)
		throws IOException
	{
		// A successful receipt leads to the profile load, and a successful profile load closes the
		// screen.
		switch (mLastRequest)
		{
			case SUBSCRIPTION:
				mLastRequest = RequestType.LOAD_PROFILE;
				TempoRequest.getProfile(this, this);
				break;

			case LOAD_PROFILE:
				// The flag comes from the profile the server returns after the receipt, not from
				// the purchase itself.
				Utils.saveIsPremium(this, TempoJSONParser.parseProfile(result.getData()).isPremiumAccount());
				Toast.makeText(this, getString(R.string.subscriptionactivity_toast_premium), Toast.LENGTH_LONG).show();
				finish();
				break;
		}
	}

	@Override
	public void onCreationRequestSucceed(
		TempoRequestResult result)
	{
	}

	@Override
	public void onAuthenticationNeeded(
		TempoRequestResult result)
	{
	}

	@Override
	public void onClientUpdateNeeded(
		TempoRequestResult result)
	{
	}

	@Override
	public void onNoInternetOrLocation(
		TempoRequestResult result)
	{
	}

	@Override
	public void onConnectionTimeout(
		TempoRequestResult result)
	{
	}

	@Override
	public void onGeneralFailure(
		TempoRequestResult result)
	{
	}

	@Override
	public void onBackendErrorCode500(
		TempoRequestResult result)
	{
	}

	// The server refused the receipt
	@Override
	public void onClientErrorCode422(
		TempoRequestResult result)
	{
		// The server's error text from the answer body fills the same failure string that a failed
		// purchase uses.
		tvStatus.setText(getString(R.string.subscriptionactivity_text_failed, TempoJSONParser.getError(result.getData())));
	}
}
