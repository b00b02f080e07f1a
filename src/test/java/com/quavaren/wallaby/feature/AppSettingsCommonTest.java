/*
 * Checks how AppSettingsCommon reads a setting-change broadcast: the action must match, the MIME
 * subtype after vnd.quavaren.wbsetting/ names the SettingType, and the wbsetting: URI carries the
 * value.
 */
package com.quavaren.wallaby.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import com.quavaren.wallaby.feature.AppSettingsCommon.SettingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsCommonTest {

    /**
     * Packs both parts into one intent: "off" becomes the URI wbsetting:off and "weather_unit"
     * becomes the MIME type's subtype.
     */
    private static Intent change(String action, String type, String value) {
        return new Intent(action).setDataAndType(Uri.parse("wbsetting:" + value), "vnd.quavaren.wbsetting/" + type);
    }

    @Test
    public void aSettingBroadcastNamesItsTypeAndValueAndOnlyMatchesItsOwnType() {
        Intent weather = change("com.quavaren.wallaby.SETTING_CHANGE", "weather_unit", "off");
        assertEquals(SettingType.WEATHER_UNIT, AppSettingsCommon.getSettingTypeFromBroadcast(weather));
        assertEquals(Boolean.FALSE, AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER_UNIT, weather));
        // Asking for a boolean under a type other than the one the broadcast names gives null
        // rather than its value.
        assertNull(AppSettingsCommon.getBooleanBroadcastValueForSetting(SettingType.WEATHER, weather));
        assertEquals("LOW", AppSettingsCommon.getStringValueFromBroadcast(
                change("com.quavaren.wallaby.SETTING_CHANGE", "playback_quality", "LOW")));
        // A foreign action yields null even though the type name is valid.
        assertNull(AppSettingsCommon.getSettingTypeFromBroadcast(change("other", "weather", "on")));
        // A type name with no SettingType also yields null rather than throwing.
        assertNull(AppSettingsCommon.getSettingTypeFromBroadcast(
                change("com.quavaren.wallaby.SETTING_CHANGE", "no_such_setting", "on")));
    }
}
