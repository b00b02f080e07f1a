/*
 * Holds one timed entry with an id, optional text fields, an image link, a link, and start and
 * stop dates. It is built either directly or from a compact JSON object keyed by short names.
 * toJson writes the same keys back, so the two forms round-trip. Items sort by start time, then by
 * title. As a Shareable it offers the link and the title as the message, and no subject.
 */
package com.quavaren.wallaby.data;

import com.quavaren.wallaby.ext.JSONObjectKt;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeItem implements Comparable<TimeItem>, Shareable {
	private final String _id;
	private final String _title;
	private final String _subtitle;
	private final String _content;
	private final String _imageLink;
	private final String _link;
	private final Date _startTime;
	private Date _stopTime;

	public TimeItem(String id, String title, String subtitle, String content,
					String imageLink, String link, Date startTime, Date stopTime) {
		_id = id;
		_title = title;
		_subtitle = subtitle;
		_content = content;
		_imageLink = imageLink;
		_link = link;
		_startTime = startTime;
		_stopTime = stopTime;
	}

	/**
	 * Only "id" must be present: getString throws JSONException when it is missing. The dates are
	 * read as epoch milliseconds, and a date whose key is absent stays null.
	 */
	public TimeItem(JSONObject json) throws JSONException {
		_id = json.getString("id");
		_title = JSONObjectKt.optStringNull(json, "t");
		_subtitle = JSONObjectKt.optStringNull(json, "s");
		_content = JSONObjectKt.optStringNull(json, "c");
		_imageLink = JSONObjectKt.optStringNull(json, "i");
		_link = JSONObjectKt.optStringNull(json, "l");
		_startTime = json.has("dt") ? new Date(json.getLong("dt")) : null;
		_stopTime = json.has("dp") ? new Date(json.getLong("dp")) : null;
	}

	/**
	 * Uses the same keys as the JSON constructor. putOpt skips null values, so null fields leave
	 * their keys out. If any put fails, the whole result is null.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", _id);
			json.putOpt("t", _title);
			json.putOpt("s", _subtitle);
			json.putOpt("c", _content);
			json.putOpt("i", _imageLink);
			json.putOpt("l", _link);
			if (_startTime != null) {
				json.put("dt", _startTime.getTime());
			}
			if (_stopTime != null) {
				json.put("dp", _stopTime.getTime());
			}
		} catch (JSONException ex) {
			return null;
		}
		return json;
	}

	@Override
	public int compareTo(TimeItem other) {
		int compare;
		// A null start time sorts before any non-null one, and two null start times compare equal.
		if (_startTime == null || other._startTime == null) {
			compare = _startTime == null ? (other._startTime == null ? 0 : -1) : 1;
		} else {
			compare = _startTime.compareTo(other._startTime);
		}
		// When start times tie, titles break the tie only if the shared start is non-null and not
		// epoch zero and both titles exist. For example, two items at 1000 ms titled "b" and "a"
		// give a positive result, while two items at 0 ms stay 0.
		if (compare == 0 && _startTime != null && _startTime.getTime() != 0
				&& _title != null && other._title != null) {
			compare = _title.compareTo(other._title);
		}
		return compare;
	}

	public String getId() {
		return _id;
	}

	public String getTitle() {
		return _title;
	}

	public String getSubtitle() {
		return _subtitle;
	}

	public String getImageLink() {
		return _imageLink;
	}

	@Override
	public String getLink() {
		return _link;
	}

	public Date getStartTime() {
		return _startTime;
	}

	public Date getStopTime() {
		return _stopTime;
	}

	@Override
	public String getSubject() {
		return null;
	}

	@Override
	public String getFullMessage() {
		return _title;
	}
}
