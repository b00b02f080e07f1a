/*
 * Checks two rules of the registration client base: which features each user level shows in each
 * login state, and how anonymous stream plays count down through the configured prompts to a
 * refusal. The client is an anonymous subclass that takes its login state from the test's own
 * field.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RegistrationClientTest {
    /**
     * The stub client's isLoggedIn reads this on every call, so assigning it mid-test changes the
     * state at once.
     */
    private boolean _loggedIn;

    @Test
    public void featuresWithAUserLevelShowOnlyInTheirLoginState() {
        RegistrationClient client = client(null);
        List<Feature> features = new ArrayList<>();
        // Each level makes one otherwise identical feature, so the results below line up with this
        // order.
        for (String level : new String[] {"", "loggedin", "loggedout", "LOGGEDIN", "members"}) {
            features.add(new Feature.FeatureDeserializer().deserialize(JsonParser.parseString("{\"feature_id\":1,\"name\":\"F\","
                    + "\"feature_type\":7,\"display_type\":2,\"display_order\":1,\"detail_display_type\":1,\"user_level\":\""
                    + level + "\",\"settings\":{\"url\":\"http://localhost/\"}}"), Feature.class, null));
        }
        // While logged out, the empty level and "loggedout" show. "LOGGEDIN" in capitals and
        // "members" show in neither state.
        assertEquals("[true, false, true, false, false]", available(client, features));
        _loggedIn = true;
        assertEquals("[true, true, false, false, false]", available(client, features));
    }

    @Test
    public void anonymousStreamPlaysCountDownThroughThePromptsAndArePromptedToSignUpPastTheLimit() {
        // Two free plays; the texts hold a [LEFT] placeholder for the plays remaining.
        Registration feature = (Registration) new Feature.FeatureDeserializer().deserialize(JsonParser.parseString("{\"feature_id\":9,"
                + "\"name\":\"My account\",\"feature_type\":25,\"display_type\":2,\"display_order\":1,\"detail_display_type\":1,"
                + "\"settings\":{\"limit_stream\":true,\"stream_settings\":{\"max_count\":2,\"first_text\":\"[LEFT] free plays left\","
                + "\"first_sign_up\":\"Sign up\",\"first_skip\":\"Later\",\"middle_text\":\"[LEFT] plays left\",\"middle_sign_up\":\"Join\","
                + "\"middle_skip\":\"Skip\",\"last_text\":\"No plays left\",\"last_sign_up\":\"Sign up now\",\"last_no\":\"No thanks\"}}}"),
                Feature.class, null);
        RegistrationClient client = client(feature);
        // The first play leaves 2 - 1 = 1, which takes the place of [LEFT] in the first set of
        // texts.
        assertEquals("PlayLimitPrompt(message=1 free plays left, signUpButton=Sign up, skipButton=Later, isPlayAllowed=true)",
                String.valueOf(client.checkAndIncrementPlay(false)));
        // The second play leaves 0 and uses the middle texts, still allowing the play.
        assertEquals("PlayLimitPrompt(message=0 plays left, signUpButton=Join, skipButton=Skip, isPlayAllowed=true)",
                String.valueOf(client.checkAndIncrementPlay(false)));
        // Past the limit, every call gives the last texts and refuses the play.
        for (int i = 0; i < 2; i++) {
            assertEquals("PlayLimitPrompt(message=No plays left, signUpButton=Sign up now, skipButton=No thanks, isPlayAllowed=false)",
                    String.valueOf(client.checkAndIncrementPlay(false)));
        }
        // After the extra calls the remaining count stays at 0 rather than going negative.
        assertEquals(0, client.getRemainingStreamPlays());
        // With the argument true, no prompt comes back even past the limit.
        assertEquals(null, client.checkAndIncrementPlay(true));
        _loggedIn = true;
        // A logged-in user gets no prompt.
        assertEquals(null, client.checkAndIncrementPlay(false));
    }

    /** A client whose login state is the test's _loggedIn. */
    private RegistrationClient client(Registration feature) {
        return new RegistrationClient(Robolectric.buildActivity(FragmentActivity.class).get(), null, feature) {
            @Override public void startSession(int welcomeContent) { }
            @Override public void showWelcome(int welcomeContent) { }
            @Override public void endSession() { }
            @Override public boolean isLoggedIn() { return _loggedIn; }
            @Override public Fragment getLoyaltyFragment() { return null; }
            @Override public boolean onBackPressed() { return false; }
        };
    }

    /**
     * Collects isFeatureAvailable for each feature in order, as a list string such as "[true,
     * false]".
     */
    private static String available(RegistrationClient client, List<Feature> features) {
        List<Boolean> shown = new ArrayList<>();
        for (Feature feature : features) {
            shown.add(client.isFeatureAvailable(feature));
        }
        return shown.toString();
    }
}
