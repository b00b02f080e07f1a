/*
 * Defines an alarm feature that reads its colors and an optional list of extra audio entries from
 * its JSON settings, and shows an alarm screen. Both onSelected and fragmentForContainer go
 * through prepareFragment. That method collects every stream of each audio player feature known to
 * the feature support and passes them, together with this feature, to the alarm fragment.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

public class Alarm extends Feature {
    /**
     * Field initializers run after the superclass constructor returns, so the settings are already
     * in place when these are read. The second argument to getSettingColor is the fallback: opaque
     * black here, or opaque white for the background.
     */
    protected int _highlightColor = getSettingColor("highlight_color", 0xff000000);
    protected int _headerColor = getSettingColor("section_header", 0xff000000);
    protected int _foregroundColor = getSettingColor("section_text", 0xff000000);
    protected int _backgroundColor = getSettingColor("section_color", 0xffffffff);
    /**
     * Never null after construction; it is an empty list when the settings have no
     * additional_audio array.
     */
    protected ArrayList<AlarmAudio> _additionalAudio;

    public Alarm(int id, String defaultName, DisplayType displayType, String title, List<String> categories, String sub,
                 int loadOrder, DetailDisplayType detailDisplayType, int detailLoadOrder, JsonObject settings) {
        super(id, defaultName, FeatureType.ALARM, displayType, title, categories, sub, loadOrder, detailDisplayType,
              detailLoadOrder, settings);
        JsonArray audioArray = getSettingArray("additional_audio");
        if (audioArray != null) {
            _additionalAudio = new ArrayList<>(audioArray.size());
            // Each array element must be a JSON object. Gson's getAsJsonObject throws
            // IllegalStateException for any other element, and that aborts construction.
            for (JsonElement elem : audioArray) {
                _additionalAudio.add(new AlarmAudio(elem.getAsJsonObject()));
            }
        } else {
            _additionalAudio = new ArrayList<>(0);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // With an external detail display nothing is shown and an error is only logged.
        // fragmentForContainer does not make this check.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
        } else {
            Log.e(Alarm.class.getSimpleName(), "Alarm Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean isTabChange) {
        return prepareFragment(featureSupport);
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public ArrayList<AlarmAudio> getAdditionalAudio() {
        return _additionalAudio;
    }

    /**
     * Builds a new list on every call, so the fragment always gets the audio player streams as
     * they stand at that moment. Features of the audio player type that are not AudioPlayer
     * instances are skipped.
     */
    private AlarmFragment prepareFragment(FeatureSupportInterface featureSupport) {
        ArrayList<AlarmAudio> audio = new ArrayList<>();
        for(Feature feature : featureSupport.getFeaturesOfType(FeatureType.AUDIO_PLAYER)) {
            if (feature instanceof AudioPlayer) {
                for (Stream stream: ((AudioPlayer) feature).getStreams()) {
                    // Prefers the AAC URL. A stream whose AAC URL is null or has zero length falls
                    // back to its general URL.
                    String streamUrl = stream.getAacUrl();
                    if (streamUrl == null || streamUrl.length() == 0)
                        streamUrl = stream.getUrl();
                    audio.add(new AlarmAudio(stream.getId(), stream.getName(), streamUrl, true));
                }
            }
        }
        return AlarmFragment.newInstance(this, audio);
    }
}
