// Stand-in for the Google Maps SDK's OnMapReadyCallback: told when the map of a SupportMapFragment is usable.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
