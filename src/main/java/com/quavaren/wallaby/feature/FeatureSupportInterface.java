/*
 * Declares the services a feature relies on from its host. These cover navigation between home,
 * menu and feature screens, showing feature fragments and dialogs, and menu change listeners. They
 * also cover lookup of other features by parent or type, the registration client and APIs, push
 * messaging settings and the content area height.
 */
package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.ApiType;

import java.util.ArrayList;

public interface FeatureSupportInterface {
    String getAdvertisingId(boolean limitTracking);

    void showHome();
    void showMenu();
    void quit();
    /**
     * FacebookPosts.onSelected calls this to open its post list as the feature's main fragment.
     */
    void showFeatureFragment(Feature feature, Fragment fragment);
    /**
     * This overload also names the container fragment, which the next overload leaves out.
     */
    void showFeatureContentFragment(Fragment containerFragment, Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment);
    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment);

    void registerMenuChangeListener(MenuChangeListener listener);
    void unregisterMenuChangeListener(MenuChangeListener listener);

    ArrayList<Feature> getFeaturesWithParent(int parentId);

    ArrayList<Feature> getFeaturesOfType(Feature.FeatureType type);

    RegistrationClient getRegistrationClient();

    Api getApiOfType(ApiType type);

    boolean isDefaultWeatherUnitCelcius();

    boolean hasPushMessaging();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);

    boolean isSplashAdComplete(Runnable listener);

    void showActionsDialog();

    /**
     * Same signature as FeatureContainerFragment.getContentAreaHeight.
     */
    int getContentAreaHeight();

    void showFeatureDialogFragment(Feature feature, DialogFragment fragment);
}
