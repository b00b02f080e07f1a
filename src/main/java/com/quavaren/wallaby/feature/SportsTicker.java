/*
 * Turns a configured XML scores feed into a list of SportsScore entries for SportsTickerFragment
 * to display. The constructor reads the feed URL, colours, status strings, a sport-name map and
 * one optional tag setting per score field. getFeedRequest builds a SportsTickerRequest, which
 * gets an item handler built from only the configured tags. Once the response is parsed,
 * createFromXmlHandler reads each item by index and normalises its values into a SportsScore.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.SportsTickerFragment;
import com.quavaren.wallaby.data.SportsScore;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

@SuppressLint("ParcelCreator")
public class SportsTicker extends Feature {

    private final String _feed;
    private final int _sportColor;
    private final int _winnerColor;
    private final String _statusFinal;
    private final String _statusPregame;
    private final boolean _useRandomNumber;
    private final JsonObject _sportNameMap;
    private final String _itemTagName;
    private final XmlTagSettings _sportTag;
    private final XmlTagSettings _homeNameTag;
    private final XmlTagSettings _homeAliasTag;
    private final XmlTagSettings _homeScoreTag;
    private final XmlTagSettings _awayNameTag;
    private final XmlTagSettings _awayAliasTag;
    private final XmlTagSettings _awayScoreTag;
    private final XmlTagSettings _statusTag;
    private final XmlTagSettings _timeTag;
    private final XmlTagSettings _dateTag;
    /**
     * Used only to append a number to the feed URL, so successive requests usually have different
     * URLs.
     */
    private Random _random;

    public SportsTicker(int id, String name, DisplayType displayType, String title, List<String> tags, String subtitle, int sortOrder, Feature.DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, Feature.FeatureType.SPORTS_TICKER, displayType, title, tags, subtitle, sortOrder, detailDisplayType, parentId, settings);

        _random = new Random();
        _feed = getSettingString("feed");
        _useRandomNumber = getSettingBoolean("random_number");

        // The theme foreground colour is the fallback for both the sport and winner colours when
        // their settings are absent.
        int color = getColors().getForeground();
        _sportColor = getSettingColor("sport_color", color);
        _winnerColor = getSettingColor("winner_color", color);

        _statusFinal = getSettingString("status_match_final");
        _statusPregame = getSettingString("status_match_pregame");
        _sportNameMap = getSettingObject("sport_name_map");

        _itemTagName = getSettingString("item_name");
        // Each field tag is optional. A missing setting leaves the field null, so
        // createXmlItemHandler doesn't request it and valueFor returns null for it on every item.
        JsonObject settingsObject = getSettingObject("sport");
        _sportTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("home_name");
        _homeNameTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("home_alias");
        _homeAliasTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("home_score");
        _homeScoreTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("away_name");
        _awayNameTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("away_alias");
        _awayAliasTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("away_score");
        _awayScoreTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("game_status");
        _statusTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("game_time");
        _timeTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
        settingsObject = getSettingObject("game_date");
        _dateTag = settingsObject != null ? new XmlTagSettings(settingsObject) : null;
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        // The ticker always shows its own fragment, so the external detail type is not supported:
        // an error is logged and nothing is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            SportsTickerFragment fragment = SportsTickerFragment.newInstance(this);
            featureSupport.showFeatureFragment(this, fragment);
        } else {
            Log.e(SportsTicker.class.getSimpleName(), "Sports Ticker Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean emptyContainer) {
        return SportsTickerFragment.newInstance(this);
    }

    public int getSportColor() {
        return _sportColor;
    }

    public int getWinnerColor() {
        return _winnerColor;
    }

    public Request<?> getFeedRequest(Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
        if (_useRandomNumber) {
            // nextInt(10000) gives 0 to 9999, added as the whole query string; a feed of
            // "scores.xml" becomes, say, "scores.xml?4821".
            return new SportsTickerRequest(_feed + "?" + _random.nextInt(10000), listener, errorListener);
        } else {
            return new SportsTickerRequest(_feed, listener, errorListener);
        }
    }

    /**
     * Callers pass the sport name after upper-casing it, so map keys must be upper-case to match.
     * With a map of {"NFL": "FOOTBALL"}, "nfl" from the feed becomes "NFL" and then "FOOTBALL".
     * Names not in the map, or a missing map, pass through unchanged.
     */
    private String mapSportName(String sportName) {
        if (sportName != null && _sportNameMap != null && _sportNameMap.has(sportName)) {
            sportName = _sportNameMap.get(sportName).getAsString();
        }
        return sportName;
    }

    private XmlItemHandler createXmlItemHandler() {
        // Only configured tags become identifiers, so list positions shift with the settings.
        // Values are later looked up by identifier, never by position.
        List<ValueIdentifier> identifiers = new ArrayList<>(10);
        if (_sportTag != null) identifiers.add(_sportTag.identifier);
        if (_homeNameTag != null) identifiers.add(_homeNameTag.identifier);
        if (_homeAliasTag != null) identifiers.add(_homeAliasTag.identifier);
        if (_homeScoreTag != null) identifiers.add(_homeScoreTag.identifier);
        if (_awayNameTag != null) identifiers.add(_awayNameTag.identifier);
        if (_awayAliasTag != null) identifiers.add(_awayAliasTag.identifier);
        if (_awayScoreTag != null) identifiers.add(_awayScoreTag.identifier);
        if (_statusTag != null) identifiers.add(_statusTag.identifier);
        if (_timeTag != null) identifiers.add(_timeTag.identifier);
        if (_dateTag != null) identifiers.add(_dateTag.identifier);

        // Items are the elements named by the item_name setting, and each identifier pulls one
        // value out of each item.
        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    private static String upperCase(String arg) {
        // A fixed locale keeps the result the same on every device, for example under a Turkish
        // locale where "i" would otherwise upper-case differently.
        return arg != null ? arg.toUpperCase(Locale.US) : null;
    }

    private static String valueFor(XmlItemHandler handler, int index, XmlTagSettings tag) {
        // This is the one place that handles an unconfigured tag, giving null instead of calling
        // the handler with a null identifier.
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    private class SportsTickerRequest extends XmlRequest<List<SportsScore>> {

        public SportsTickerRequest(String url, Response.Listener<List<SportsScore>> listener, Response.ErrorListener errorListener) {
            // A new handler is built for each request, so parsed items from one request never mix
            // with another's.
            super(Method.GET, url, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<SportsScore> createFromXmlHandler(XmlItemHandler itemsHandler) {

            // Both formats come from the same date tag, so date conversion happens only when that
            // tag is configured. Otherwise the raw date string, if any, is passed on as is.
            DateFormat inputFormat = _dateTag != null ? new SimpleDateFormat(_dateTag.inputFormat, Locale.getDefault()) : null;
            DateFormat outputFormat = _dateTag != null ? new SimpleDateFormat(_dateTag.outputFormat, Locale.getDefault()) : null;

            // The list is presized to the item count because every item yields exactly one score,
            // even when all its fields are null.
            int count = itemsHandler.size();
            List<SportsScore> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {

                String date = valueFor(itemsHandler, i, _dateTag);
                String status = valueFor(itemsHandler, i, _statusTag);

                try {
                    if (inputFormat != null && date != null) {
                        // The parsed date is formatted again in the output pattern, in the
                        // device's default locale for both parsing and formatting.
                        date = outputFormat.format(inputFormat.parse(date));
                    }
                } catch (ParseException ignored) {
                }

                // Names, aliases and sport are upper-cased; scores, time and status are not. A
                // game counts as final when its status starts with the final prefix, so "FINAL/OT"
                // matches a setting of "FINAL". Pregame needs an exact match. If a status setting
                // is unset, its flag is always false.
                SportsScore score = new SportsScore(
                        mapSportName(upperCase(valueFor(itemsHandler, i, _sportTag))),
                        upperCase(valueFor(itemsHandler, i, _homeNameTag)),
                        upperCase(valueFor(itemsHandler, i, _homeAliasTag)),
                        valueFor(itemsHandler, i, _homeScoreTag),
                        upperCase(valueFor(itemsHandler, i, _awayNameTag)),
                        upperCase(valueFor(itemsHandler, i, _awayAliasTag)),
                        valueFor(itemsHandler, i, _awayScoreTag),
                        (_statusFinal != null) && (status != null) && status.startsWith(_statusFinal),
                        (_statusPregame != null) && _statusPregame.equals(status),
                        valueFor(itemsHandler, i, _timeTag),
                        date
                );
                list.add(score);
            }
            return list;
        }
    }
}
