package com.quavaren.registration;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationClientTest {
    private boolean _loggedIn;

    @Test
    public void featuresWithAUserLevelShowOnlyInTheirLoginState() {
        RegistrationClient client = new RegistrationClient(Robolectric.buildActivity(FragmentActivity.class).get(), null, null) {
            @Override public void startSession(int welcomeContent) { }
            @Override public void showWelcome(int welcomeContent) { }
            @Override public void endSession() { }
            @Override public boolean isLoggedIn() { return _loggedIn; }
            @Override public Fragment getLoyaltyFragment() { return null; }
            @Override public boolean onBackPressed() { return false; }
        };
        List<Feature> features = new ArrayList<>();
        for (String level : new String[] {"", "loggedin", "loggedout", "LOGGEDIN", "members"}) {
            features.add(new Feature.FeatureDeserializer().deserialize(JsonParser.parseString("{\"feature_id\":1,\"name\":\"F\","
                    + "\"feature_type\":7,\"display_type\":2,\"display_order\":1,\"detail_display_type\":1,\"user_level\":\""
                    + level + "\",\"settings\":{\"url\":\"http://localhost/\"}}"), Feature.class, null));
        }
        assertEquals("[true, false, true, false, false]", available(client, features));
        _loggedIn = true;
        assertEquals("[true, true, false, false, false]", available(client, features));
    }

    private static String available(RegistrationClient client, List<Feature> features) {
        List<Boolean> shown = new ArrayList<>();
        for (Feature feature : features) {
            shown.add(client.isFeatureAvailable(feature));
        }
        return shown.toString();
    }
}
