/*
 * Checks how the Aptivada client rewrites web links. Links within its listed domains gain a user
 * parameter and others pass unchanged. A member id comes from the payload of a stored access
 * token.
 */
package com.quavaren.registration;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AptivadaClientTest {

    @Test
    public void linksToTheClubsDomainsNameTheMemberFromTheTokenOrTheListenersRemainingPlays() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).get();
        // A registration feature that limits anonymous streams to three plays.
        Registration feature = (Registration) new Feature.FeatureDeserializer().deserialize(JsonParser.parseString("{\"feature_id\":9,"
                + "\"name\":\"My account\",\"feature_type\":25,\"display_type\":2,\"display_order\":1,\"detail_display_type\":1,"
                + "\"settings\":{\"limit_stream\":true,\"stream_settings\":{\"max_count\":3}}}"), Feature.class, null);
        // One play is already counted in the shared registration preferences, and it is written
        // before the client is built.
        activity.getSharedPreferences("RegistrationClientBasePrefs", Context.MODE_PRIVATE).edit().putInt("stream_plays", 1).commit();
        AptivadaClient listener = new AptivadaClient(activity, null, feature, "key", "4321", null, null,
                Arrays.asList("ktuz.com", "aptivada.com"), false);
        // ktuz.com is in the domain list, so its subdomain's link gains app_user_type=c, while
        // example.com is not and stays as it is.
        assertEquals("https://contests.ktuz.com/win?id=5&app_user_type=c", listener.processWebLink("https://contests.ktuz.com/win?id=5"));
        assertEquals("https://example.com/win", listener.processWebLink("https://example.com/win"));

        // a stored access token without the member id: the id is read from the token's payload
        String payload = Base64.encodeToString("{\"user\":{\"id\":\"70001\"}}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        // The token has three dot-separated parts, and the middle one is the URL-safe, unwrapped
        // Base64 JSON payload holding user.id.
        activity.getSharedPreferences("AptivadaPrefs", Context.MODE_PRIVATE).edit().putString("at", "e30." + payload + ".sig").commit();
        AptivadaClient member = new AptivadaClient(activity, null, feature, "key", "4321", null, null, Arrays.asList("aptivada.com"), false);
        // The member id from the payload, 70001, is appended as aptivada_user_id.
        assertEquals("https://www.aptivada.com/app?aptivada_user_id=70001", member.processWebLink("https://www.aptivada.com/app"));
    }
}
