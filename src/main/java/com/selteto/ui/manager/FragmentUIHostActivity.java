/*
 * Runs a single fragment inside its own activity. start stores the fragment in a static map under
 * a fresh key and sends only the key and the orientation in the Intent. onCreate takes the
 * fragment out of the map on a first creation and shows or adds it. A lifecycle callback finishes
 * the activity once the last fragment detaches. The map is the only state shared between the
 * caller and the new activity, so start must run before the matching onCreate.
 */
package com.selteto.ui.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import log.Logger;

/**
 * Hosts one SDK fragment for games whose activity is not a FragmentActivity (or when
 * FragmentUiManager forces a host). The fragment instance is parked in a static map under a
 * random key, because an instance cannot go into the Intent. A DialogFragment is shown as a
 * dialog; any other fragment is added over the content view. The activity finishes when the
 * fragment closes. After recreation the FragmentManager restores the fragment itself.
 */
public class FragmentUIHostActivity extends FragmentActivity {
    private static final String TAG = "FragmentUIHostActivity";
    private static final String EXTRA_FRAGMENT_KEY = "fragment_key";
    private static final String EXTRA_ORIENTATION = "requested_orientation";

    /**
     * Fragments waiting for their host to be created; each key is taken once.
     */
    private static final ConcurrentHashMap<String, Fragment> pendingFragments = new ConcurrentHashMap<>();

    /**
     * Starts a host for fragment from activity. requestedOrientation is an
     * ActivityInfo.SCREEN_ORIENTATION_* value; UNSPECIFIED leaves the orientation alone.
     */
    public static void start(Activity activity, Fragment fragment, int requestedOrientation) {
        // A random UUID per call keeps two hosts started close together from taking each other's
        // fragment.
        String key = UUID.randomUUID().toString();
        pendingFragments.put(key, fragment);
        Intent intent = new Intent(activity, FragmentUIHostActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_KEY, key);
        intent.putExtra(EXTRA_ORIENTATION, requestedOrientation);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            // The host never starts, so nothing would take the fragment out of the map.
            pendingFragments.remove(key);
            // The failure is rethrown after the cleanup, so the caller still sees why the start
            // failed.
            throw e;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra reads as UNSPECIFIED, and the activity's orientation is then left
        // unchanged.
        int orientation = getIntent().getIntExtra(EXTRA_ORIENTATION,
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(orientation);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Registered before any fragment is added so the first detach is seen; false limits it to
        // this manager's own fragments, not their child fragments.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // The page closed itself (dismiss or remove). A detach caused by recreation keeps
                // the host.
                if (fm.getFragments().isEmpty() && !isChangingConfigurations() && !isFinishing()) {
                    finish();
                }
            }
        }, false);

        // A recreated activity already has its fragment back from the FragmentManager.
        if (savedInstanceState != null) {
            // On recreation the key in the Intent was already taken by the first creation, so
            // looking it up again would only find nothing.
            return;
        }
        String key = getIntent().getStringExtra(EXTRA_FRAGMENT_KEY);
        // remove both reads and deletes the entry, so each fragment can be taken only once; a null
        // key or an already-taken key gives null.
        Fragment fragment = key == null ? null : pendingFragments.remove(key);
        if (fragment == null) {
            Logger.warn(TAG, "onCreate: no fragment to host, key=" + key);
            finish();
            return;
        }
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).show(fragmentManager, fragment.getClass().getSimpleName());
        } else {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment)
                    .commit();
        }
    }
}
