/*
 * Holds the status code and body text read from an HTTP response, plus the request URL that
 * TempoApiAsyncCall sets afterwards.
 */
package fi.fenrotec.mobile.android.tempo.api;

import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class TempoRequestResult {
	public static final String TAG = TempoRequestResult.class.getSimpleName();
	private int mStatus;
	private String mData;
	String url;
	public TempoRequestResult(HttpResponse httpResponse) {
		// If reading the status throws, the exception is printed and mStatus stays 0, which
		// TempoApiAsyncCall routes to onGeneralFailure.
		try {
			if(httpResponse !=null){
			mStatus = TempoJSONParser.parseStatus(httpResponse);
			mData = TempoJSONParser.getData(httpResponse);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getStatus() {
		return mStatus;
	}
	
	public void setUrl(String requestUrl) {
		url=requestUrl;
	}
	public String getUrl() {
		return url;
	}

	public String getData() {
		return mData;
	}
}
