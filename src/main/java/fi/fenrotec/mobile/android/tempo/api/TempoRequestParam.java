/*
 * Carries the HTTP method and the one prepared request object that TempoApiAsyncCall should
 * execute. Each two-argument constructor sets one request object and leaves the other three null.
 * TempoApiAsyncCall reads only the getter that matches getHttpMethod, so the method passed in must
 * match the request type given.
 */
package fi.fenrotec.mobile.android.tempo.api;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * 
 * @INFO POST: all body data needed for the specific API Call GET: all params
 *       needed are part of the URL DELETE: HttpDelete is needed only for
 *       DELETE-Method
 *      
 */
public class TempoRequestParam {

	private HttpMethod mHttpMethod;
	private HttpPost mHttpPost;
	private HttpGet mHttpGet;
	private HttpDelete mHttpDelete;
	private HttpPut mHttpPut;


	/**
	 * Sets no request object, so every request getter returns null.
	 */
	public TempoRequestParam(HttpMethod httpMethod) {
		mHttpMethod = httpMethod;
	}
	
	public TempoRequestParam(HttpMethod httpMethod, HttpPost httpPost) {
		mHttpMethod = httpMethod;
		mHttpPost = httpPost;
	}

	public TempoRequestParam(HttpMethod httpMethod, HttpGet httpGet) {
		mHttpMethod = httpMethod;
		mHttpGet = httpGet;
	}

	public TempoRequestParam(HttpMethod httpMethod, HttpDelete httpDelete) {
		mHttpMethod = httpMethod;
		mHttpDelete = httpDelete;
	}

	public TempoRequestParam(HttpMethod httpMethod, HttpPut httpPut) {
		mHttpMethod = httpMethod;
		mHttpPut = httpPut;
	}

	/**
	 * Decides which request getter TempoApiAsyncCall calls.
	 */
	public HttpMethod getHttpMethod() {
		return mHttpMethod;
	}

	public HttpPost getHttpPost() {
		return mHttpPost;
	}

	public HttpGet getHttpGet() {
		return mHttpGet;
	}

	public HttpDelete getHttpDelete() {
		return mHttpDelete;
	}

	public HttpPut getHttpPut() {
		return mHttpPut;
	}

}
