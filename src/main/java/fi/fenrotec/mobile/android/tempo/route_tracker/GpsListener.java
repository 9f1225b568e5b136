/*
 * Declares a class with no fields or methods.
 */
package fi.fenrotec.mobile.android.tempo.route_tracker;

public class GpsListener{

}
