package fi.fenrotec.mobile.android.tempo.listener;

import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;

import java.io.IOException;

/**
 * Callbacks for the outcome of one HTTP request. Each one receives the TempoRequestResult built
 * from the response, so handlers can read its model objects or errors. Only onRequestSucceed
 * declares IOException, so callers of that method must handle it.
 */
public interface TempoRequestListener {

	/**
	 * Called for when http request is succeed with results
	 * 
	 * @param result
	 *            object that maps the json object to model objects
	 * @throws IOException
	 */
	public void onRequestSucceed(TempoRequestResult result) throws IOException;

	/**
	 * Called if client update is needed
	 * 
	 * @param result
	 *            object that maps the json object to model objects
	 */
	public void onClientUpdateNeeded(TempoRequestResult result);

	/**
	 * Called if authentication is needed
	 * 
	 * @param result
	 *            object that maps the json object to model objects
	 */
	public void onAuthenticationNeeded(TempoRequestResult result);

	/**
	 * Called if response status code is 422
	 * 
	 * @param result
	 *            object that maps the json object to model objects
	 */
	public void onClientErrorCode422(TempoRequestResult result);

	/**
	 * Called if response status code is 500, server error
	 * 
	 * @param result
	 *            object that maps the json object to model objects
	 */
	public void onBackendErrorCode500(TempoRequestResult result);

	/**
	 * For notifing that request timeout happend
	 */
	public void onConnectionTimeout(TempoRequestResult result);

	/**
	 * For notifing there is no internet or location available In principle it
	 * tells the user that gps and internet is needed for app to work properly
	 */
	public void onNoInternetOrLocation(TempoRequestResult result);

	/**
	 * Called for when general error happens
	 * @param requestResult request result containing errors
	 */
	public void onGeneralFailure(TempoRequestResult requestResult);
	
	/**
	 * Called for when creation request sent by the user was succeeded
	 * @param requestResult request result
	 */
	public void onCreationRequestSucceed(TempoRequestResult requestResult);
}
