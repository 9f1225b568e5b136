/*
 * Runs one Tempo API request off the UI thread and routes the outcome to a TempoRequestListener on
 * the UI thread. doInBackground picks the request object that matches the param's HTTP method and
 * executes it through a fresh MyHttpClient with a 10 second connect timeout. It wraps any response
 * in a TempoRequestResult, and failures leave the result null. onPostExecute treats null as no
 * connection and drops results for destroyed activities. Otherwise it maps the HTTP status to one
 * listener callback or a toast.
 */
package fi.fenrotec.mobile.android.tempo.api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseFragmentActivity;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.HttpConnectionParams;

public class TempoApiAsyncCall extends AsyncTask<TempoRequestParam, Void, TempoRequestResult> {

	public static final String TAG = TempoApiAsyncCall.class.getSimpleName();
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs them in that order, so
	 * the URL is set before it is copied into the result.
	 */
	String url;
	
	private TempoRequestListener mRequestListener;
	private Context mContext;
	
	public TempoApiAsyncCall(TempoRequestListener requestListener, Context context) {
		this.mRequestListener = requestListener;
		this.mContext = context;
	}

	@Override
	protected TempoRequestResult doInBackground(TempoRequestParam... params) {
		// Only the first param is used; any further params are ignored.
		TempoRequestParam tempoRequestParam = params[0];
		MyHttpClient httpClient = new MyHttpClient(mContext);
		// Sets only the connection timeout, in milliseconds; a timeout is caught below and leaves
		// httpResponse null.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
		HttpResponse httpResponse = null;

		switch (tempoRequestParam.getHttpMethod()) {
		case POST:
			HttpPost httpPost = tempoRequestParam.getHttpPost();
			url = httpPost.getURI().toString();
			try {
				httpResponse = httpClient.execute(httpPost);
			} catch (ConnectTimeoutException connectionTimeOut) {
				Log.d(TAG, "connectionTimeOut: " + connectionTimeOut);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "IOExecption: " + e);
			}
			break;
		case GET:
			HttpGet httpGet = tempoRequestParam.getHttpGet();
			url = httpGet.getURI().toString();
			try {
				httpResponse = httpClient.execute(httpGet);
			} catch (ConnectTimeoutException connectionTimeOut) {
				Log.d(TAG, "connectionTimeOut: " + connectionTimeOut);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "IOExecption: " + e);
			}
			break;
		case DELETE:
			HttpDelete httpDelete = tempoRequestParam.getHttpDelete();
			url = httpDelete.getURI().toString();
			try {
				httpResponse = httpClient.execute(httpDelete);
			} catch (ConnectTimeoutException connectionTimeOut) {
				Log.d(TAG, "connectionTimeOut: " + connectionTimeOut);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "IOExecption: " + e);
			}
			break;
		case PUT:
			HttpPut httpPut = tempoRequestParam.getHttpPut();
			url = httpPut.getURI().toString();
			try {
				httpResponse = httpClient.execute(httpPut);
			} catch (ConnectTimeoutException connectionTimeOut) {
				Log.d(TAG, "connection time out");
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}

		// TempoRequestResult reads status and body in its constructor, so it must be built before
		// the connection manager is shut down below.
		TempoRequestResult result = null;
		if (httpResponse != null) {
			result = new TempoRequestResult(httpResponse);
		}
		httpClient.getConnectionManager().shutdown();
		return result;
	}

	@Override
	protected void onPostExecute(TempoRequestResult result) {
		// Any failed request arrives here as null: a toast is shown and onNoInternetOrLocation
		// receives null, even before the destroyed-activity check.
		if (result == null) {
			Toast.makeText(mContext, mContext.getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
			mRequestListener.onNoInternetOrLocation(result);
			return;
		}
		result.setUrl(url);
		Log.d("TAG", "multi "+result.getStatus()+" from "+url);
		// Listeners that are neither BaseActivity nor BaseFragmentActivity always get their
		// callback.
		if (mRequestListener instanceof BaseActivity) {
			BaseActivity ba = (BaseActivity) mRequestListener;
			if (ba.isDestroyed()) {
				Log.d(TAG, "Activity is destroyed - return");
				return;
			}
			
		} else if (mRequestListener instanceof BaseFragmentActivity) {
			BaseFragmentActivity ba = (BaseFragmentActivity) mRequestListener;
			if (ba.isDestroyed()) {
				Log.d(TAG, "Activity is destroyed - return");
				return;
			}

		}

		try {
			Log.d(TAG, "result status code: " + result.getStatus() + " || " + "result: " + result.getData());
			System.out.println("  result status code: " + result.getStatus() + " || " + "result: " + result.getData());
			// For example, 201 goes to onCreationRequestSucceed, 402 only shows a toast with no
			// callback, and an unlisted code such as 409 goes to onGeneralFailure; a status of 0,
			// left when TempoRequestResult could not read the status, also ends in
			// onGeneralFailure.
			switch (result.getStatus()) {
			case 200:
				mRequestListener.onRequestSucceed(result);
				break;
			case 201:
				mRequestListener.onCreationRequestSucceed(result);
				break;
			case 422:
				mRequestListener.onClientErrorCode422(result);
				break;
			case 401:
				Log.d(TAG,"Failure: " + result.getData().toString());
				// Both branches call onAuthenticationNeeded; only when the body is not judged a
				// login response is the stored token replaced with "n/a", which WelcomeActivity's
				// menu treats as logged out.
				if (TempoJSONParser.checkIfLoginActivity(result.getData()))
					mRequestListener.onAuthenticationNeeded(result);
				else {
					mRequestListener.onAuthenticationNeeded(result);
					Utils.saveAuthenticationToken(mContext, "n/a");
				};
				break;
			case 400:
				Log.d(TAG,"Failure: " + result.getData().toString());
				// A 400 counts as an authentication problem only when the body passes the same
				// login check; otherwise it is a general failure.
				if (TempoJSONParser.checkIfLoginActivity(result.getData())) 
					mRequestListener.onAuthenticationNeeded(result);
				else mRequestListener.onGeneralFailure(result);
				break;
			case 402: // premium needed
				Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_premium_needed), Toast.LENGTH_SHORT).show();
				break;
			case 403:
				mRequestListener.onGeneralFailure(result);
				break;
			case 404:
				mRequestListener.onGeneralFailure(result);
				break;
			case 500:
				mRequestListener.onBackendErrorCode500(result);
				break;
			default:
				mRequestListener.onGeneralFailure(result);
				break;
			}

			super.onPostExecute(result);
		} catch (IOException e) {
			// An IOException from the listener is only printed, and no other callback follows.
			e.printStackTrace();
		}
	}

}
