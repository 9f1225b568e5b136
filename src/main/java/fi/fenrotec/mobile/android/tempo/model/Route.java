package fi.fenrotec.mobile.android.tempo.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Holds the coordinates of a RunTracker route.
 */
public class Route {
	/**
	 * Coordinates are kept in insertion order. addCoord appends every point without filtering or
	 * removing duplicates.
	 */
	ArrayList<LatLng> coordinates;
	
	public Route(){
		coordinates = new ArrayList<LatLng>();
	}
	
	public void addCoord(LatLng coord){
		coordinates.add(coord);
	}
	
	/**
	 * Meant to serve a filtered list of route coordinates.
	 * Not implemented, always returns null.
	 * @return null
	 */
	public ArrayList<LatLng> getFiltered(double accuracy){
		ArrayList<LatLng> result = new ArrayList<LatLng>();
		
		
		return null;
	}
	
	/**
	 * Route length, not implemented
	 * @return always -1
	 */
	public double getLength(){
		return -1;
	}
	
	
	
}
