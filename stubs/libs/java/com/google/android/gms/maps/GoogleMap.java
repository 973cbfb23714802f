// Stand-in for the Google Maps SDK's GoogleMap: keeps the camera of a SupportMapFragment, which cannot
// draw tiles; its view shows the camera target, and dragging it pans the camera.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class GoogleMap {

    private CameraPosition camera = new CameraPosition.Builder().build();
    private View view;
    private TextView label;
    private float lastX, lastY;

    GoogleMap() {}

    void attach(View view, TextView label) {
        this.view = view;
        this.label = label;
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                LatLng target = getProjection().fromCentreOffset(lastX - event.getX(), lastY - event.getY());
                setCamera(new CameraPosition.Builder().target(target).zoom(camera.zoom).build());
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        });
        setCamera(camera);
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        if (label != null) {
            label.setText(String.format(Locale.US, "%.5f, %.5f", position.target.latitude, position.target.longitude));
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No location dot can be drawn without the real renderer.
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps to the position at once, unlike the Maps SDK, which moves the camera there
        // gradually.
        setCamera(update.position);
    }

    public Projection getProjection() {
        if (view == null) {
            return new Projection(camera, 0, 0, Resources.getSystem().getDisplayMetrics().density);
        }
        return new Projection(camera, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }
}
