/*
 * Shows the terms of use in a WebView inside the home activity and lets the user accept or refuse
 * them. onAttach keeps the host activity, onCreateView inflates the layout, and onActivityCreated
 * calls initViews, which sizes the header, wires the back, accept and refuse controls and starts
 * loading the page. Accepting notifies inscriptionFragment and goes back; refusing opens a dialog
 * whose button finishes the activity.
 */
package fr.valvitia.fragments.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.valvitia.R;
import fr.valvitia.activities.SFHomeActivity;
import fr.valvitia.utils.SFFonts;
import fr.valvitia.utils.SFUtils;

public class SFConditionsFragment extends Fragment {

    /**
     * Set in onAttach by casting the context, so a host that is not an SFHomeActivity fails there
     * with a ClassCastException.
     */
    private SFHomeActivity activity;

    private ProgressBar waitProgressBar;

    /**
     * Assigned from outside this class; if it is still null when the accept button is tapped, the
     * click throws a NullPointerException.
     */
    public SFInscriptionFragment inscriptionFragment;

    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (SFHomeActivity) context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_conditions, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView has returned the inflated layout, so the getView calls in
        // initViews find the views.
        initViews();
    }

    public void initViews() {

        waitProgressBar = (ProgressBar) getView().findViewById(R.id.waitProgressBar);

        ImageView topImageView = (ImageView) getView().findViewById(R.id.titleImageView);
        // The header height keeps a 557:1242 ratio to the screen width, with integer division; a
        // width of 1080 gives 1080 * 557 / 1242 = 484.
        RelativeLayout.LayoutParams topImageViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SFUtils.getScreenWidth(activity) * 557 / 1242);
        topImageView.setLayoutParams(topImageViewLayoutParams);

        ImageView btnBackImageView = (ImageView) getView().findViewById(R.id.btnBackImageView);
        RelativeLayout.LayoutParams btnBackImageViewLayoutParams = new RelativeLayout.LayoutParams(SFUtils.getValueInDP(activity, 30), SFUtils.getValueInDP(activity, 30));
        // The top margin places the back button relative to the header height: 484 / 1.6 = 302.5,
        // cast to 302, then halved to 151 pixels.
        btnBackImageViewLayoutParams.setMargins(SFUtils.getValueInDP(activity, 20), (int) (SFUtils.getScreenWidth(activity) * 557 / 1242 / 1.6f) / 2, 0, 0);
        btnBackImageView.setLayoutParams(btnBackImageViewLayoutParams);
        btnBackImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                activity.back(true);
            }
        });

        final WebView contentWebView = (WebView) getView().findViewById(R.id.contentWebView);
        contentWebView.setFocusable(false);
        contentWebView.setHorizontalScrollBarEnabled(false);
        contentWebView.getSettings().setSupportZoom(false);
        contentWebView.getSettings().setBuiltInZoomControls(false);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        contentWebView.loadUrl("https://app-terms.example/cgu-mobile/");

        final TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The registration fragment is told first, then back(false) leaves this screen.
                inscriptionFragment.acceptConditions();

                activity.back(false);
            }
        });

        final TextView refusTextView = (TextView) getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(SFFonts.getMYRIADPROREGULAR(activity));
        refusTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                new AlertDialog.Builder(activity)
                        .setPositiveButton(getString(R.string.Quitter).replace("@appname", getString(R.string.app_name)), new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Finishing the activity is the only action the dialog offers;
                                // dismissing it leaves this screen unchanged.
                                activity.finish();
                            }
                        })
                        .setMessage(getString(R.string.Pour_utiliser_nos_services))
                        .create()
                        .show();
            }
        });

        // Conditions and buttons are only shown once the page has loaded
        contentWebView.setWebViewClient(new WebViewClient() {
            // The client is attached after loadUrl, which only starts the load, so this callback
            // still runs once the page finishes.
            public void onPageFinished(WebView view, String url) {

                waitProgressBar.setVisibility(View.GONE);
                contentWebView.setVisibility(View.VISIBLE);
                validerTextView.setVisibility(View.VISIBLE);
                refusTextView.setVisibility(View.VISIBLE);
            }
        });
    }
}
