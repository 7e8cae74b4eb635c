/*
 * Hosts a single fragment, chosen by class name at run time, as the whole content of the activity.
 * createIntent packs the class name and an argument bundle into the intent. On first creation
 * only, onCreate copies those arguments, adds the in-container flag, builds the class through the
 * fragment manager's factory and places it over android.R.id.content.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.quavaren.volley.VolleyActivity;

/**
 * Shows one fragment full screen: the fragment class named in the intent, with the intent's
 * arguments plus "com.quavaren.wallaby.fragmentInContainer" set to true.
 */
public class FullscreenFragmentContainerActivity extends VolleyActivity {
    private static final String EXTRA_FRAGMENT = "com.quavaren.wallaby.fragmentClassName";
    private static final String EXTRA_ARGUMENTS = "com.quavaren.wallaby.fragmentArguments";

    public static Intent createIntent(Context context, String fragmentClassName, Bundle args) {
        return new Intent(context, FullscreenFragmentContainerActivity.class)
                .putExtra(EXTRA_FRAGMENT, fragmentClassName)
                .putExtra(EXTRA_ARGUMENTS, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Bundle given = getIntent().getBundleExtra(EXTRA_ARGUMENTS);
            // Copying leaves the bundle stored in the intent unchanged. Without given arguments, a
            // new bundle of capacity 1 holds just the flag.
            Bundle args = given != null ? new Bundle(given) : new Bundle(1);
            args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
