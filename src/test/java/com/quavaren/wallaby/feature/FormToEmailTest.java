/*
 * Checks that a feature of type 33, built by the deserializer, survives a Parcel round trip. It is
 * written with writeParcelable and read back through Feature's class loader, and its class, type
 * and email setting must all come back.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormToEmailTest {

    @Test
    public void aFormComesBackFromTheParcelOfSavedStateAsAForm() {
        // deserialize is called directly with a null context; the single-quoted keys parse because
        // JsonParser.parseString reads leniently.
        Feature form = new Feature.FeatureDeserializer().deserialize(JsonParser.parseString(
                "{'feature_id':33,'name':'Contest entry','feature_type':33,'display_type':2,'display_order':22,"
                        + "'detail_display_type':1,'settings':{'email':'contest@radio.example'}}"), Feature.class, null);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(form, 0);
        // Without rewinding, the read would start after the written data.
        parcel.setDataPosition(0);
        Feature restored = parcel.readParcelable(Feature.class.getClassLoader());

        assertTrue(restored instanceof FormToEmail);
        assertEquals(Feature.FeatureType.FORM_TO_EMAIL, restored.getType());
        assertEquals("contest@radio.example", restored.getSettingString("email"));
    }
}
