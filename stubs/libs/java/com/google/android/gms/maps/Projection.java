// Stand-in for the Google Maps SDK's Projection: turns map view pixels into coordinates with Web
// Mercator (256 px tiles scaled by the display density) around the camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition camera;
    private final int width, height;
    private final double worldSize;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        worldSize = 256 * density * Math.pow(2, camera.zoom);
    }

    public LatLng fromScreenLocation(Point point) {
        return fromCentreOffset(point.x - width / 2.0, point.y - height / 2.0);
    }

    LatLng fromCentreOffset(double dx, double dy) {
        double longitude = camera.target.longitude + dx * 360 / worldSize;
        if (dy == 0) {
            return new LatLng(camera.target.latitude, longitude);
        }
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI) + dy / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), longitude);
    }
}
