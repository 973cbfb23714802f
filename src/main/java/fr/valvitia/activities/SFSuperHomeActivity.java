package fr.valvitia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fr.valvitia.R;

import java.util.ArrayList;

/**
 * Base activity that keeps its own back stack of fragments in historyFragments; the last element
 * is treated as the visible fragment and index 0 as the root.
 */
public class SFSuperHomeActivity extends FragmentActivity {

    public ArrayList<Fragment> historyFragments;  //list of history fragment

    /**
     * Called on creating the activity.
     * @param savedInstanceState saved state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyFragments = new ArrayList<Fragment>();

        //image loader
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();


        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        builder.defaultDisplayImageOptions(options);
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Remove the given fragment, optionally after a delay.
     * @param fragment fragment
     * @param animation true to remove it after a delay.
     */
    public void removeFragment(final Fragment fragment, boolean animation){
        if(animation){
            new Handler().postDelayed(new Runnable() {
                public void run(){
                    removeFragment(fragment);
                }
            }, 1000);

        }else{
            removeFragment(fragment);
        }
    }

    /**
     * Remove the given fragment.
     * @param fragment fragment
     */
    public void removeFragment(Fragment fragment){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        historyFragments.remove(fragment);
        // Allows state loss: the delayed removals call this after the activity may have saved its
        // state.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Called on back button clicked.
     */
    @Override
    public void onBackPressed() {
        back(true);
    }

    /**
     * Hide current fragment and push the new fragment attached to this activity.
     * @param fragment added fragment.
     * @param animation true to active animation.
     */
    public void pushFragment(Fragment fragment, boolean animation){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(animation){
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // Throws IndexOutOfBoundsException when the history is empty, so a first fragment must be
        // added with setFragment before any push.
        fragmentTransaction.hide(historyFragments.get(historyFragments.size()-1));
        fragmentTransaction.add(R.id.frame_container, fragment);
        fragmentTransaction.commit();

        // The list is updated right away, although the transaction committed above only runs later
        // on the main thread.
        historyFragments.add(fragment);
    }

    /**
     * Push modal fragment.
     * @param fragment added fragment.
     * @param animation true to active animation.
     */
    public void pushModalFragment(Fragment fragment, boolean animation){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(animation){
            fragmentTransaction.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
        }
        fragmentTransaction.hide(historyFragments.get(historyFragments.size()-1));
        fragmentTransaction.add(R.id.frame_container, fragment);
        fragmentTransaction.commit();

        historyFragments.add(fragment);
    }

    /**
     * Push the new fragment attached to this activity and remove the previous one after a delay.
     * @param fragment added fragment.
     * @param animation true to active animation.
     */
    public void replaceFragment(Fragment fragment, boolean animation){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if(animation){
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        fragmentTransaction.add(R.id.frame_container, fragment);

        fragmentTransaction.commit();
        historyFragments.add(fragment);

        // The null test can never fail here because add was already called above; the size check
        // skips the delayed removal when the new fragment is the only one.
        if(historyFragments != null && historyFragments.size()>1) {
            // The fragment just covered is taken now, not when the runnable fires after 700 ms; it
            // is then removed only if a later entry still covers it, as a back within that delay
            // may have shown it again.
            final Fragment beforeLastFragment = historyFragments.get(historyFragments.size()-2);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    int index = historyFragments.indexOf(beforeLastFragment);
                    if(index >= 0 && index < historyFragments.size()-1) {
                        removeFragment(beforeLastFragment);
                    }
                }
            }, 700);
        }
    }

    /**
     * Back to the first fragment.
     * @param animation true to active animation.
     */
    public void backToFirst(boolean animation){
        // Only an SFHomeActivity instance unwinds the stack; other subclasses just refresh the top
        // fragment through backNavbar.
        if(this instanceof SFHomeActivity) {
            if (historyFragments.size() > 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                if (animation) {
                    fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
                }

                //remove all fragment
                for (int i = historyFragments.size() - 1; i > 0; i--) {
                    fragmentTransaction.remove(historyFragments.get(i));
                }

                Fragment fragment = historyFragments.get(0);
                fragmentTransaction.show(fragment);

                historyFragments.clear();
                historyFragments.add(fragment);

                fragmentTransaction.commit();

                // Always true after the clear and add above, so the root gets onResume here and
                // again from backNavbar.
                if (historyFragments.size() > 0) {
                    historyFragments.get(historyFragments.size() - 1).onResume();
                }
            }
        }
        backNavbar();
    }

    /**
     * Push the new fragment attached to this activity and remove than previous.
     * @param fragment added fragment.
     * @param animation true to active animation.
     */
    public void pushFragmentAndRemoveOther(Fragment fragment, boolean animation){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(animation){
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        fragmentTransaction.add(R.id.frame_container, fragment);

        fragmentTransaction.commit();
        historyFragments.add(fragment);

        Handler handler = new Handler();
        if(historyFragments.size() > 1){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both kept fragments are read after the 700 ms delay, so a change to the
                    // history in between decides what stays; after a back that left one entry they
                    // are the same fragment, kept once.
                    Fragment fragmentToStay = historyFragments.get(0);
                    Fragment fragmentToStay2 = historyFragments.get(historyFragments.size()-1);

                    // Each middle entry is removed in its own transaction; the first and last
                    // entries are skipped.
                    for(int i=1; i<=historyFragments.size()-1; i++){
                        if(i != historyFragments.size()-1) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(historyFragments.get(i));
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }

                    //keep only the first and the last fragment
                    historyFragments.clear();
                    historyFragments.add(fragmentToStay);
                    if(fragmentToStay2 != fragmentToStay) {
                        historyFragments.add(fragmentToStay2);
                    }
                }
            }, 700);
        }
    }

    /**
     * Replace current fragment.
     * @param fragment new fragment.
     * @param animation true to active animation.
     */
    public void setFragment(Fragment fragment, boolean animation){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(animation){
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // Replace drops every fragment in the container, so the history is reset to hold only the
        // new fragment.
        fragmentTransaction.replace(R.id.frame_container, fragment);

        fragmentTransaction.commit();
        historyFragments.clear();
        historyFragments.add(fragment);
    }

    /**
     * Back to last fragment, or ask to quit when there is none.
     * @param animation true to active animation.
     */
    public void back(boolean animation){
        FrameLayout frame_container = (FrameLayout) findViewById(R.id.frame_container);
        // With two or more entries the top is popped and the one below shown; with one or none the
        // user is asked to confirm quitting.
        if(historyFragments != null && historyFragments.size() > 1){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(animation){
                fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            fragmentTransaction.show(historyFragments.get(historyFragments.size()-2));
            fragmentTransaction.remove(historyFragments.get(historyFragments.size()-1));
            // Removing by index pops the top entry even when the same fragment also appears lower
            // in the list.
            historyFragments.remove(historyFragments.size()-1);

            fragmentTransaction.commit();

            backNavbar();
        }else{
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(R.mipmap.ic_launcher);
            // The @appname placeholder in both strings is replaced by the app_name resource.
            alert.setTitle(getString(R.string.Quitter).replace("@appname", getString(R.string.app_name)));
            alert.setMessage(getString(R.string.Etes_vous_sur_de_vouloir_quitter_l_application).replace("@appname", getString(R.string.app_name)));
            alert.setNegativeButton(android.R.string.cancel, null);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int pWhich) {
                    finish();
                }
            });
            alert.show();
        }
    }

    /**
     * Refresh the fragment on top of the history.
     */
    public void backNavbar(){
        if(historyFragments.size() > 0){
            // onResume is called directly rather than through the lifecycle, as a way to let the
            // top fragment refresh its view.
            historyFragments.get(historyFragments.size()-1).onResume();
        }
    }

    /**
     * Returns null when the history is empty.
     */
    public Fragment getCurrentFragment() {
        if(historyFragments.size() > 0) {
            return historyFragments.get(historyFragments.size() - 1);
        }else{
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public ArrayList<Fragment> getHistoryFragments() {
        return historyFragments;
    }

    /**
     * Swaps the list the navigation methods use; null makes them throw, except replaceFragment and
     * back, which check for it.
     */
    public void setHistoryFragments(ArrayList<Fragment> historyFragments) {
        this.historyFragments = historyFragments;
    }
}
