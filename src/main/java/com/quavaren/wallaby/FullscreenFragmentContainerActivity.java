/*
 * Shows one fragment, named by class in the intent extras from createIntent, filling the whole
 * window with no toolbar, and hands it the application's shared Volley queue and image loader. On
 * a fresh start onCreate instantiates the fragment and adds it; after recreation the fragment
 * manager restores it.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.FeatureWithNav;

public class FullscreenFragmentContainerActivity extends FragmentActivity implements VolleyProvider {

    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;

    public static Intent createIntent(Context context, String className, Bundle args) {
        Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
        intent.putExtra("com.quavaren.wallaby.fragmentClass", className);
        intent.putExtra("com.quavaren.wallaby.fragmentArgs", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeVolley();

        // A saved state means the fragment manager has already restored the fragment, so adding
        // another here would show two.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            final String className = intent.getStringExtra("com.quavaren.wallaby.fragmentClass");

            if (className == null) {
                throw new RuntimeException("Missing fragment class name.");
            }

            try {
                Class<?> fragmentClass = Class.forName(className);
                // The named class must be a Fragment subclass with a public no-argument
                // constructor. A class that is not a Fragment makes asSubclass throw
                // ClassCastException, which is not caught here.
                Fragment fragment = fragmentClass.asSubclass(Fragment.class).newInstance();

                if (intent.hasExtra("com.quavaren.wallaby.fragmentArgs")) {
                    Bundle args = intent.getParcelableExtra("com.quavaren.wallaby.fragmentArgs");
                    if (args != null) {
                        // Flags the arguments as hosted in a container. Without an argument
                        // bundle, the fragment gets no arguments and no flag.
                        args.putBoolean("com.quavaren.wallaby.fragmentInContainer", true);
                        fragment.setArguments(args);
                    }
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // The window's content view serves as the container, so the fragment takes the
                // full screen.
                fragmentTransaction.add(android.R.id.content, fragment);

                if (fragment instanceof FeatureWithNav) {
                    fragmentTransaction.setPrimaryNavigationFragment(fragment);
                }

                fragmentTransaction.commit();
            } catch (InstantiationException e) {
                throw new RuntimeException("Failed to instantiate fragment", e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Default constructor not public", e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("Could not find fragment class: " +
                        intent.getStringExtra("com.quavaren.wallaby.fragmentClass"), e);
            }
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    private void initializeVolley() {
        if (_requestQueue == null) {
            // Assumes the application implements VolleyProvider. Fields are filled only while
            // null, so repeated calls return the same objects.
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }
}
