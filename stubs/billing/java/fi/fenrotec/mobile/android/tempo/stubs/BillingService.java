/*
 * A stand-in for Google Play's billing service, not the real service: it sells the one premium
 * subscription. It answers unpaid; only test code may set it to paid, and then each purchase gets a
 * token that it knows as paid.
 */
package fi.fenrotec.mobile.android.tempo.stubs;

import android.content.Context;

import fi.fenrotec.mobile.android.tempo.inappbilling.IabException;
import fi.fenrotec.mobile.android.tempo.inappbilling.Purchase;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class BillingService {

	/** Google Play's response code for an error during the purchase. */
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final String SUBSCRIPTION_SKU = "premium_subscription";

	private static volatile boolean paid = false;

	private static final Set<String> paidTokens = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * For test code only.
	 */
	public static void setPaid(boolean isPaid)
	{
		paid = isPaid;
	}

	/**
	 * Buys the subscription: throws an IabException while unpaid, otherwise returns a purchase
	 * with a new token known as paid.
	 */
	public static Purchase purchaseSubscription(Context context) throws IabException
	{
		if (!paid) {
			throw new IabException(BILLING_RESPONSE_RESULT_ERROR, "Payment declined");
		}
		String token = UUID.randomUUID().toString();
		paidTokens.add(token);
		return new Purchase(context.getPackageName(), SUBSCRIPTION_SKU, "", token);
	}

	/**
	 * Whether the token belongs to a purchase this service was paid for.
	 */
	public static boolean isPaidToken(String token)
	{
		return paidTokens.contains(token);
	}
}
