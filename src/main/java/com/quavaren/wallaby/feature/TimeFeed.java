/*
 * Builds a schedule screen from a configurable XML feed. The constructor reads the feed URL,
 * display options and one tag setting per field from the JSON settings. The screen is a fragment
 * that shows either the single current item or a list. The fragment gets its items through
 * getFeedRequest, whose Volley request parses the feed with a handler built from the configured
 * tags. Each entry becomes a TimeItem with a start time and an optional stop time, and daily and
 * weekly schedules have their times moved onto the current day or week. Entries without a usable
 * start are dropped, and the rest are sorted.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.XmlRequest;
import com.quavaren.wallaby.TimeFeedCurrentFragment;
import com.quavaren.wallaby.TimeFeedListFragment;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.ValueIdentifier;
import com.quavaren.xml.XmlItemHandler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A schedule (e.g. the station's shows) from an XML feed: items with a start time and optionally
 * a stop time and a day. A daily or weekly schedule gives times (and days) only; they are placed
 * in the current day or week.
 */
@SuppressLint("ParcelCreator")
public class TimeFeed extends Feature {

    /** Show only the item on now. */
    private static final int SCHEDULE_DISPLAY_CURRENT = 1;
    /**
     * These are the values of the schedule_type setting; any other value means the parsed times
     * are full dates and are used as they stand.
     */
    private static final int SCHEDULE_TYPE_DAILY = 1;
    private static final int SCHEDULE_TYPE_WEEKLY = 2;

    /**
     * Each request made by getFeedRequest fetches this URL with GET.
     */
    private final String _feed;
    /**
     * This is the element name the XML handler uses to split the feed into items.
     */
    private final String _itemTagName;
    /**
     * It is compared with SCHEDULE_DISPLAY_CURRENT to choose between the current-item fragment and
     * the list fragment.
     */
    private final int _scheduleDisplayType;
    private final int _scheduleType;
    private final boolean _showDays;
    private final DetailDisplayType _contentDisplayType;
    private final boolean _hasShare;
    private final boolean _hasFavorite;
    private final int _imageType;
    /**
     * These two fields are not final because they are assigned only when image_options is present;
     * otherwise both stay false.
     */
    private boolean _isImageSquare;
    private boolean _isImageScaleFill;
    private final String _defaultImage;

    /**
     * Each of these is null when its setting object is absent, and a null tag makes that field
     * null in every item.
     */
    private final XmlTagSettings _idTag;
    private final XmlTagSettings _titleTag;
    private final XmlTagSettings _subtitleTag;
    private final XmlTagSettings _contentTag;
    private final XmlTagSettings _imageTag;
    private final XmlTagSettings _linkTag;
    private final XmlTagSettings _startTag;
    private final XmlTagSettings _stopTag;
    private final XmlTagSettings _dayTag;

    public TimeFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
                    int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.TIME_FEED, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _feed = getSettingString("feed");
        _itemTagName = getSettingString("item_name");
        _scheduleDisplayType = getSettingInt("schedule_display_type");
        _scheduleType = getSettingInt("schedule_type");
        _showDays = getSettingBoolean("show_days");
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _hasShare = getSettingBoolean("share");
        _hasFavorite = getSettingBoolean("favorite");
        _imageType = getSettingInt("image_type");
        JsonObject imageOptions = getSettingObject("image_options");
        if (imageOptions != null) {
            _isImageSquare = "square".equals(getSettingString("ratio", imageOptions));
            _isImageScaleFill = "fill".equals(getSettingString("scale", imageOptions));
        }
        _defaultImage = getSettingString("default_image");

        _idTag = tagSettings("id");
        _titleTag = tagSettings("title");
        _subtitleTag = tagSettings("subtitle");
        _contentTag = tagSettings("content");
        _imageTag = tagSettings("image");
        _linkTag = tagSettings("link");
        _startTag = tagSettings("start");
        _stopTag = tagSettings("stop");
        _dayTag = tagSettings("day");
    }

    @Override
    public void onSelected(@NonNull Context context, @NonNull FeatureSupportInterface featureSupport) {
        // The content is always an in-app fragment, so the EXTERNAL detail type is refused: an
        // error is logged and nothing is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, createContentFragment(false));
        } else {
            Log.e(TimeFeed.class.getSimpleName(), "Time Feed Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
        // The choice between the current-item and list fragments is the same as in onSelected;
        // only the isInScroller flag is passed through.
        return createContentFragment(isInScroller);
    }

    public int getScheduleDisplayType() {
        return _scheduleDisplayType;
    }

    public boolean isDaily() {
        return _scheduleType == SCHEDULE_TYPE_DAILY;
    }

    public boolean isWeekly() {
        return _scheduleType == SCHEDULE_TYPE_WEEKLY;
    }

    public boolean showDays() {
        return _showDays;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public int getImageType() {
        return _imageType;
    }

    public boolean isImageSquare() {
        return _isImageSquare;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getDefaultImage() {
        return _defaultImage;
    }

    public XmlTagSettings getTitleTag() {
        return _titleTag;
    }

    public XmlTagSettings getSubtitleTag() {
        return _subtitleTag;
    }

    public XmlTagSettings getImageTag() {
        return _imageTag;
    }

    public XmlTagSettings getStartTag() {
        return _startTag;
    }

    public XmlTagSettings getStopTag() {
        return _stopTag;
    }

    public XmlTagSettings getDayTag() {
        return _dayTag;
    }

    /**
     * Each call builds a new request, so a reload needs another call.
     */
    public Request<?> getFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
        return new TimeFeedRequest(listener, errorListener);
    }

    private Fragment createContentFragment(boolean isInScroller) {
        // Only the value 1 gives the single current-item view; every other value gives the list.
        if (_scheduleDisplayType == SCHEDULE_DISPLAY_CURRENT) {
            return TimeFeedCurrentFragment.newInstance(this, isInScroller);
        } else {
            return TimeFeedListFragment.newInstance(this, isInScroller);
        }
    }

    /**
     * This returns null when the settings have no object of this name, which marks the field as
     * not configured.
     */
    private XmlTagSettings tagSettings(String name) {
        JsonObject tag = getSettingObject(name);
        return tag != null ? new XmlTagSettings(tag) : null;
    }

    /**
     * Collects the distinct identifiers of the configured tags and skips null tags, so two fields
     * that point at the same XML value register it only once.
     */
    private XmlItemHandler createXmlItemHandler() {
        List<ValueIdentifier> identifiers = new ArrayList<>(9);
        for (XmlTagSettings tag : new XmlTagSettings[] {_idTag, _titleTag, _subtitleTag, _contentTag, _imageTag, _linkTag, _startTag, _stopTag, _dayTag}) {
            if (tag != null && !identifiers.contains(tag.identifier)) {
                identifiers.add(tag.identifier);
            }
        }
        return new GenericXmlItemHandler(_itemTagName, identifiers);
    }

    /**
     * A null tag gives null for every item without querying the handler.
     */
    private static String valueOf(XmlItemHandler handler, int index, XmlTagSettings tag) {
        return tag != null ? handler.getValueForIndex(index, tag.identifier) : null;
    }

    /**
     * Parse a time with the tag's input format. In a daily or weekly schedule it is moved to today,
     * or to the given day of the current week.
     */
    private Date parseTime(String value, XmlTagSettings tag, int dayOfWeek) {
        // The empty check comes first: an unconfigured tag yields a null value here, so tag is
        // never dereferenced for it. A tag without an input format never produces a time.
        if (TextUtils.isEmpty(value) || tag.inputFormat == null) {
            return null;
        }
        Date date;
        try {
            // A new formatter is made on each call with Locale.US, so month and day names in the
            // feed parse the same way on any device locale. A parse failure drops the value with a
            // warning.
            date = new SimpleDateFormat(tag.inputFormat, Locale.US).parse(value.trim());
        } catch (ParseException e) {
            Log.w(TimeFeed.class.getSimpleName(), "Unparseable time \"" + value + "\" for format " + tag.inputFormat);
            return null;
        }
        // Non-repeating schedules keep the full parsed date and ignore dayOfWeek.
        if (!isDaily() && !isWeekly()) {
            return date;
        }

        // Only the time of day is kept from the parsed value, and it is put on today's date. For
        // example, "19:30" parsed with "HH:mm" becomes 19:30:00 today.
        Calendar parsed = Calendar.getInstance();
        parsed.setTime(date);
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
        time.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
        time.set(Calendar.SECOND, parsed.get(Calendar.SECOND));
        // Milliseconds are zeroed so that two items listed at the same time get equal Dates.
        time.set(Calendar.MILLISECOND, 0);
        // Only weekly schedules move the time to the item's weekday; a daily schedule, or a day of
        // 0, stays on today.
        if (isWeekly() && dayOfWeek != 0) {
            time.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        }
        return time.getTime();
    }

    /**
     * @return The day of the week (Calendar.SUNDAY...) of the item's day tag, or 0.
     */
    private int parseDayOfWeek(String value) {
        // A result of 0 means no day, and parseTime then keeps today. This method is called only
        // when _dayTag is set, because _dayTag is dereferenced here.
        if (TextUtils.isEmpty(value) || _dayTag.inputFormat == null) {
            return 0;
        }
        try {
            Calendar day = Calendar.getInstance();
            // The weekday is read from the parsed date, so the result is one of Calendar.SUNDAY to
            // Calendar.SATURDAY.
            day.setTime(new SimpleDateFormat(_dayTag.inputFormat, Locale.US).parse(value.trim()));
            return day.get(Calendar.DAY_OF_WEEK);
        } catch (ParseException e) {
            Log.w(TimeFeed.class.getSimpleName(), "Unparseable day \"" + value + "\" for format " + _dayTag.inputFormat);
            return 0;
        }
    }

    /**
     * It is an inner class so it can read the feed's tag fields and parsing helpers while it
     * converts the handler's items.
     */
    private class TimeFeedRequest extends XmlRequest<List<TimeItem>> {

        TimeFeedRequest(Response.Listener<List<TimeItem>> listener, Response.ErrorListener errorListener) {
            // A new handler is built for each request from the tags set at construction.
            super(Method.GET, _feed, createXmlItemHandler(), listener, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected List<TimeItem> createFromXmlHandler(XmlItemHandler handler) {
            // Each item is read by index from the handler and turned into a TimeItem.
            int count = handler.size();
            List<TimeItem> items = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String startValue = valueOf(handler, i, _startTag);
                String dayValue = valueOf(handler, i, _dayTag);
                // The day is parsed before the times because both the start and the stop are
                // placed on it.
                int dayOfWeek = _dayTag != null ? parseDayOfWeek(dayValue) : 0;
                Date startTime = parseTime(startValue, _startTag, dayOfWeek);
                // Items whose start is missing or cannot be parsed are left out.
                if (startTime == null) {
                    continue;
                }
                // stopTime stays null only when no stop tag is configured.
                Date stopTime = null;
                if (_stopTag != null) {
                    stopTime = parseTime(valueOf(handler, i, _stopTag), _stopTag, dayOfWeek);
                    // A missing or unparseable stop falls back to the start, which gives a
                    // zero-length item. In a repeating schedule a stop earlier than the start is
                    // moved one day later: a start of 22:00 and a stop of 02:00 become 22:00 today
                    // and 02:00 tomorrow.
                    if (stopTime == null) {
                        stopTime = startTime;
                    } else if (stopTime.before(startTime) && (isDaily() || isWeekly())) {
                        // A show running past midnight
                        stopTime = new Date(stopTime.getTime() + 24L * 60 * 60 * 1000);
                    }
                }

                String title = valueOf(handler, i, _titleTag);
                String id = valueOf(handler, i, _idTag);
                // For example, title News, day Mon and start 08:00 give the id News|Mon|08:00. A
                // missing value appears as the text null in the id.
                if (TextUtils.isEmpty(id)) {
                    // Stable across the reloads of a repeating schedule (favorites are kept by id)
                    id = title + '|' + dayValue + '|' + startValue;
                }

                items.add(new TimeItem(
                        id,
                        title,
                        valueOf(handler, i, _subtitleTag),
                        valueOf(handler, i, _contentTag),
                        valueOf(handler, i, _imageTag),
                        valueOf(handler, i, _linkTag),
                        startTime,
                        stopTime));
            }
            // The items are sorted by TimeItem's own ordering once all of them are built.
            Collections.sort(items);
            return items;
        }
    }
}
