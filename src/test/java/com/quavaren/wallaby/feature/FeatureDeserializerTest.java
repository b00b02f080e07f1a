/*
 * Runs Feature.FeatureDeserializer inside a Gson instance to check three things: feature_type
 * selects the Feature subclass, an entry without a name is rejected, and hex button colours become
 * a colour state list. The deserializer is registered for the type it reports, so Gson hands it
 * each element while parsing the list.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quavaren.wallaby.volley.BenNamingStrategy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeatureDeserializerTest {

    private static List<Feature> parse(String json) {
        Feature.FeatureDeserializer deserializer = new Feature.FeatureDeserializer();
        Gson gson = new GsonBuilder().setFieldNamingStrategy(new BenNamingStrategy())
                .registerTypeAdapter(deserializer.getType(), deserializer).create();
        return gson.fromJson(json, new TypeToken<List<Feature>>() {}.getType());
    }

    @Test
    public void featureTypesBuildTheirSubclasses() {
        // The three entries cover a known type with a url setting, a type with a parent_id, and
        // type 999, which must still parse.
        List<Feature> features = parse("["
                + "{\"feature_id\":7,\"name\":\"Website\",\"feature_type\":7,\"display_type\":2,\"display_order\":4,"
                + "\"detail_display_type\":3,\"settings\":{\"url\":\"http://localhost/\"}},"
                + "{\"feature_id\":15,\"name\":\"Call\",\"feature_type\":15,\"display_type\":2,\"display_order\":1,"
                + "\"detail_display_type\":0,\"parent_id\":2,\"settings\":{\"number\":\"5551234567\"}},"
                + "{\"feature_id\":99,\"name\":\"Future\",\"feature_type\":999,\"display_type\":2,\"display_order\":9,"
                + "\"detail_display_type\":1}]");

        assertTrue(features.get(0) instanceof WebLink);
        // detail_display_type 3 is expected to come back as EXTERNAL.
        assertEquals(Feature.DetailDisplayType.EXTERNAL, features.get(0).getDetailDisplayType());
        assertTrue(features.get(1) instanceof CallPhoneNumber);
        // parent_id from the JSON is what getParent returns.
        assertEquals(2, features.get(1).getParent());
        // An unrecognised feature_type becomes UnknownFeature instead of failing the whole list.
        assertTrue(features.get(2) instanceof UnknownFeature);
    }

    @Test
    public void aFeatureWithoutItsNameIsRefused() {
        // This is the valid Website entry minus its name; assertThrows also accepts a subclass of
        // JsonParseException.
        assertThrows(JsonParseException.class, () -> parse("[{\"feature_id\":7,\"feature_type\":7,\"display_type\":2,"
                + "\"display_order\":4,\"detail_display_type\":1}]"));
    }

    @Test
    public void aHalfTransparentBlackButtonColourIsKeptForItsState() {
        Feature feature = parse("[{\"feature_id\":7,\"name\":\"Website\",\"feature_type\":7,\"display_type\":2,"
                + "\"display_order\":4,\"detail_display_type\":3,\"settings\":{\"url\":\"http://localhost/\","
                + "\"button_text_normal\":\"FFFFFF\",\"button_text_pressed\":\"80000000\"}}]").get(0);

        // Eight hex digits keep their alpha byte, so "80000000" stays 0x80000000 for the pressed
        // state and is not made opaque.
        assertEquals(0x80000000, feature.getColors().getButtonText().getColorForState(new int[] {android.R.attr.state_pressed}, 0));
        // Six digits gain full alpha, so "FFFFFF" becomes 0xFFFFFFFF as the default colour.
        assertEquals(0xFFFFFFFF, feature.getColors().getButtonText().getDefaultColor());
    }
}
