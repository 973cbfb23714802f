package fr.valvitia.activities;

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
 * Same fragment history stack as SFSuperHomeActivity, but back with one entry or none closes the
 * activity without asking, and some commits allow state loss.
 */
public class SFSuperMainActivity extends FragmentActivity {

    public ArrayList<Fragment> historyFragments;  //list of history fragment

    /**
     * Called on creating the activity.
     * @param savedInstanceState saved state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //image loader

        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();

        // Create global configuration and initialize ImageLoader with this config
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(getApplicationContext());
        builder.defaultDisplayImageOptions(options);
        ImageLoaderConfiguration config = builder.build();
        // Both base activities call init on the shared ImageLoader singleton, so opening either
        // one runs this configuration again.
        ImageLoader.getInstance().init(config);

        // The list is created after the image loader setup; until this line the navigation methods
        // would hit a null history.
        this.historyFragments = new ArrayList<Fragment>();
    }


    /**
     * With animation, removal waits one second so the exit animation can finish, and both the
     * transaction and the history change happen only then.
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
        // Back here always runs without the back animation.
        back(false);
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
        // Needs at least one entry in the history, otherwise the index is -1.
        fragmentTransaction.hide(historyFragments.get(historyFragments.size()-1));
        fragmentTransaction.add(R.id.frame_container, fragment);
        // Unlike the other pushes, this commit does not throw when state is already saved, but the
        // change may be lost if the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();

        historyFragments.add(fragment);

    }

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


        // Skipped when the new fragment is the only one, so there is nothing below it to remove.
        if(historyFragments != null && historyFragments.size()>1) {
            // The fragment just covered is taken now; when the timer fires it is removed only if a
            // later entry still covers it, as a back within the delay may have shown it again.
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
        // Only an SFMainActivity instance unwinds to the root; otherwise only the top fragment is
        // refreshed.
        if(this instanceof SFMainActivity) {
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
                    Fragment fragmentToStay = historyFragments.get(0);
                    Fragment fragmentToStay2 = historyFragments.get(historyFragments.size()-1);

                    // For a history of 4, i runs 1 to 3 and removes entries 1 and 2, keeping 0 and
                    // 3.
                    for(int i=1; i<=historyFragments.size()-1; i++){
                        if(i != historyFragments.size()-1) {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.remove(historyFragments.get(i));
                            fragmentTransaction.commitAllowingStateLoss();
                        }
                    }

                    //keep only the first and the last fragment, once when a back left only one
                    historyFragments.clear();
                    historyFragments.add(fragmentToStay);
                    if(fragmentToStay2 != fragmentToStay) {
                        historyFragments.add(fragmentToStay2);
                    }
                }
            }, 700);
        }
    }

    public void setFragment(Fragment fragment, boolean animation){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if(animation){
            fragmentTransaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        fragmentTransaction.replace(R.id.frame_container, fragment);

        // Allows the replace after onSaveInstanceState; the history reset below happens whether or
        // not the view change survives a restore.
        fragmentTransaction.commitAllowingStateLoss();
        historyFragments.clear();
        historyFragments.add(fragment);
    }

    /**
     * Back to last fragment, or finish when there is none.
     * @param animation true to active animation.
     */
    public void back(boolean animation){
        FrameLayout frame_container = (FrameLayout) findViewById(R.id.frame_container);
        if(historyFragments != null && historyFragments.size() > 1){
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            if(animation){
                fragmentTransaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }

            fragmentTransaction.show(historyFragments.get(historyFragments.size()-2));
            fragmentTransaction.remove(historyFragments.get(historyFragments.size()-1));
            historyFragments.remove(historyFragments.size()-1);

            fragmentTransaction.commit();

            backNavbar();
        }else{
            // Finishes with no confirmation, unlike the home variant's dialog.
            finish();
        }
    }

    /**
     * Refresh the fragment on top of the history.
     */
    public void backNavbar(){
        if(historyFragments.size() > 0){
            historyFragments.get(historyFragments.size()-1).onResume();
        }
    }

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

    public void setHistoryFragments(ArrayList<Fragment> historyFragments) {
        this.historyFragments = historyFragments;
    }


}
