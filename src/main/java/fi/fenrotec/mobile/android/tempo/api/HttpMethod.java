/*
 * Lists the four verbs TempoApiAsyncCall switches on to choose a request.
 */
package fi.fenrotec.mobile.android.tempo.api;

public enum HttpMethod {
	POST, GET, DELETE, PUT
}
