/*
 * Map screen for picking a place: the user pans the map under a fixed target image and confirms to
 * send that point back to the fragment that opened it. initViews wires up the header and starts
 * loading the map asynchronously. Once the map is ready, it turns on the my-location layer when
 * fine location is granted, then centres at zoom 17 on the preset location, or else on the
 * activity's last known position. validerAction turns the target's screen position into a LatLng,
 * writes it to the first non-null caller reference, calls its refreshLocation and goes back.
 */
package fr.valvitia.fragments.evenements;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import fr.valvitia.R;
import fr.valvitia.activities.SFMainActivity;
import fr.valvitia.fragments.notifications.SFMurNotifsFragment;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;

public class SFChoixLieuFragment extends Fragment {

    private SFMainActivity activity;
    /**
     * Assigned only in onMapReady, so it stays null until the map has loaded.
     */
    private GoogleMap googleMap;
    /**
     * Its on-screen position is turned into map coordinates in validerAction.
     */
    private ImageView cibleImageView;

    /**
     * Initial centre set by the caller; this fragment never updates it, and the chosen point is
     * written to the caller instead.
     */
    public LatLng location;

    /**
     * Back-references to the opener; validerAction checks them in the order add, edit, defi, so
     * only the first non-null one gets the point.
     */
    public SFAddEvenementFragment addEvenementFragment;
    public SFEditEvenementFragment editEvenementFragment;
    public SFDefiFragment defiFragment;

    public SFChoixLieuFragment() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (SFMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choix_lieu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(SFFonts.getHEEBOREGULAR(activity));

        final ImageView btnNotifImageView = (ImageView) getView().findViewById(R.id.btnNotifImageView);
        btnNotifImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFMurNotifsFragment fragment = new SFMurNotifsFragment();
                activity.pushFragment(fragment, true);
            }
        });

        if (activity.showNotif) {
            btnNotifImageView.setImageResource(R.drawable.btn_notif_on);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 50));
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            lp.setMargins(0,0,SFUtils.getValueInDP(activity, 20), 0);
            btnNotifImageView.setLayoutParams(lp);
        }

        ImageView loupeImageView = (ImageView) getView().findViewById(R.id.loupeImageView);
        loupeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.rechercheJoueurAction();
            }
        });

        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validerAction();
            }
        });

        cibleImageView = (ImageView) getView().findViewById(R.id.cibleImageView);

        // The map lives as a child fragment in this layout, so it is found through the child
        // fragment manager. getMapAsync delivers the map on the main thread once it is ready.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {


            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // The my-location layer is turned on only when fine location is already granted;
                // without it the map still works, just without the blue dot.
                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(true);
                } else {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        googleMap.setMyLocationEnabled(true);
                    }
                }

                // The camera target is chosen in order: the caller's location, then
                // activity.myLocation. If both are null, the camera stays at the map's default
                // view.
                if (location != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(location)
                            .zoom(17)
                            .build();
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    if (activity.myLocation != null) {
                        CameraPosition cameraPosition = new CameraPosition.Builder()
                                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                                .zoom(17)
                                .build();

                        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    }
                }

            }
        });
    }

    /**
     * Does nothing before onMapReady has set googleMap, as there is no projection yet.
     */
    private void validerAction() {
        if (googleMap == null) {
            return;
        }
        // Map position under the target marker
        Point pt = new Point((int)cibleImageView.getX() + SFUtils.getValueInDP(activity, 15), (int)cibleImageView.getY() + SFUtils.getValueInDP(activity,15));
        LatLng latLng = googleMap.getProjection().fromScreenLocation(pt);

        // If no reference is set, the point is simply dropped and the screen still closes.
        if (addEvenementFragment != null) {
            addEvenementFragment.location = latLng;
            addEvenementFragment.refreshLocation();
        } else if (editEvenementFragment != null) {
            editEvenementFragment.location = latLng;
            editEvenementFragment.refreshLocation();
        } else if (defiFragment != null) {
            defiFragment.location = latLng;
            defiFragment.refreshLocation();
        }

        // Closes the picker whether or not a receiver was set.
        activity.back(true);
    }
}
