/*
 * The constructor accepts bytes and a key but keeps neither.
 */
package com.syvotia.android.client.ui.places;

public class PlaceCluster {
    public PlaceCluster(byte[] data, String largerKey) {
    }

}
