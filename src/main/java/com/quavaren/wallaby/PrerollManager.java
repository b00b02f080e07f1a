/*
 * Decides whether a preroll ad may play now and, if so, routes it by type to a PrerollListener
 * callback, either at once or after a Volley request returns. VAST and Abacast entries are fetched
 * as XML and parsed by the nested SAX handler PrerollInfo into media, companion and impression
 * links. XML-feed entries load a list of prerolls once per feed id, cache it in static fields and
 * pick unplayed entries at random. Static per-id play times throttle repeat plays, and every
 * request is tagged with one shared object so cancelAll can drop them together.
 */
package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.volley.DefaultHandlerXmlRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.Preroll;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("WeakerAccess")
public class PrerollManager {

	private final static String TAG = "PrerollManager";
	/**
	 * Shared tag on every request this class queues, so cancelAll removes only these requests from
	 * the queue.
	 */
	private final static Object REQUEST_TAG = new Object();

	public static void doPreroll(final Preroll preroll, RequestQueue requestQueue,
		final PrerollListener listener) {

		Log.d(TAG, "doPreroll");

		// limit 0 always plays, -1 plays once per process (no recorded time yet), a positive value
		// is a minimum gap in minutes, and any other negative value never plays; e.g. limit 5
		// needs more than 300000 ms since the last recorded play.
		int limit = preroll.getLimit();
		long lastPlayed = 0;
		Long lastPlayedTime = __lastPlayed.get(preroll.getId());
		if (lastPlayedTime != null) {
			lastPlayed = lastPlayedTime;
		}

		if (limit == 0 || (limit == -1 && lastPlayed == 0) || (limit > 0 &&
			System.currentTimeMillis() - lastPlayed > (limit * 60000L))) {

			// The play time is stored before dispatch, so a preroll whose fetch later fails still
			// counts against its limit.
			__lastPlayed.put(preroll.getId(), System.currentTimeMillis());

			if (preroll.isQuavaren()) {
				doQuavarenPreroll(preroll, listener);
			}
			else if (preroll.isVast()) {
				doVastStylePreroll(false, preroll, requestQueue, listener);
			}
			else if (preroll.isAbacast()) {
				doVastStylePreroll(true, preroll, requestQueue, listener);
			}
			else if (preroll.isXapp()) {
				doXappStylePreroll(preroll, listener);
			}
			else if (preroll.isDfp()) {
				doDfpStylePreroll(preroll, listener);
			}
			else if (preroll.isQuavarenXml()) {
				doQuavarenXmlPreroll(preroll, requestQueue, listener);
			}
            else if (preroll.isTriton()) {
                listener.playTritonInterstitial();
            }
            else if (preroll.isPelrorio()) {
                listener.playPelrorio();
            }
			else {
				listener.playNoPreroll();
			}
		}
		else {
			listener.playNoPreroll();
		}
	}

	/**
	 * Fire-and-forget GET of an impression link; the body is ignored, failures are only logged,
	 * and an empty or null link sends nothing.
	 */
	public static void confirm(final String confirmationLink, RequestQueue queue) {

		if (!TextUtils.isEmpty(confirmationLink)) {
			StringRequest request = new StringRequest(confirmationLink,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "Error loading confirmation link: " + error, error);
				}
			});
			request.setTag(REQUEST_TAG);
			queue.add(request);
		}
	}

	public static void cancelAll(RequestQueue requestQueue) {

		requestQueue.cancelAll(REQUEST_TAG);
	}

	/**
	 * Works in two passes: without a cached feed for this id it queues the feed request, and the
	 * response handler stores the list and calls back in with a null queue so the second pass
	 * picks an entry.
	 */
	private static void doQuavarenXmlPreroll(final Preroll preroll, final RequestQueue queue,
		final PrerollListener listener) {

		// A different feed id or no list yet forces a fetch; with a null queue no fetch is
		// possible, so nothing plays.
		if (__xmlPrerollId != preroll.getId() || __xmlPrerollList == null) {
			if (queue != null) {
				// Played flags index the old list, so they are cleared before a new feed replaces
				// it.
				if (__xmlPrerollPlayed != null) {
					__xmlPrerollPlayed.clear();
				}
				final Response.Listener<List<Preroll>> responseListener =
					new Response.Listener<List<Preroll>>() {
						@Override
						public void onResponse(List<Preroll> response) {

							__xmlPrerollId = preroll.getId();
							// A null response is stored as an empty list so later calls see a
							// loaded feed and play nothing instead of fetching again.
							__xmlPrerollList = response != null ? response : Collections.<Preroll>emptyList();
							doQuavarenXmlPreroll(preroll, null, listener);
						}
					};
				Request<List<Preroll>> xmlRequest = preroll.getXmlFeed().getRequest(preroll, responseListener,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A cached response attached to the error is used as if it had arrived
							// normally; if it is not a list, the underlying cause is what gets
							// logged.
							if (error instanceof VolleyErrorWithCachedResponse) {
								VolleyErrorWithCachedResponse ce = (VolleyErrorWithCachedResponse) error;
								try {
									//noinspection unchecked
									List<Preroll> response = (List<Preroll>) ce.response;
									responseListener.onResponse(response);
									return;
								} catch (ClassCastException e) {
									Log.e(TAG, "Wrong type in cached repsonse.", e);
									error = (VolleyError) ce.getCause();
								}
							}
							Log.e(TAG, "Error getting XML Preroll Feed: " + error.getMessage(), error);
							listener.playNoPreroll();
						}
					});
				xmlRequest.setTag(REQUEST_TAG);
				queue.add(xmlRequest);
			}
			else {
				listener.playNoPreroll();
			}
		}
		else {
			if (__xmlPrerollList.isEmpty()) {
				listener.playNoPreroll();
			}
			else {
				// Reset preroll played flags
				final int listSize = __xmlPrerollList.size();
				// Once as many indices are flagged as the list holds, every entry has played and
				// the cycle restarts.
				if (__xmlPrerollPlayed == null) {
					__xmlPrerollPlayed = new SparseBooleanArray(listSize);
				}
				else if (__xmlPrerollPlayed.size() >= listSize) {
					__xmlPrerollPlayed.clear();
				}

				// Get unplayed preroll from the list
				Preroll oneToPlay = null;
				int cnt = 0;
				// Random draws repeat until an unflagged index comes up; the counter only advances
				// on already-flagged draws, so the 21st such draw is accepted anyway.
				while (oneToPlay == null) {
					final int listn = (int) (Math.random() * listSize);

					// Prevent infinite loop in case of any bug
					if (!__xmlPrerollPlayed.get(listn) || cnt++ >= 20) {
						oneToPlay = __xmlPrerollList.get(listn);
						__xmlPrerollPlayed.put(listn, true);
					}
				}

				if (oneToPlay.isQuavaren()) {
					doQuavarenPreroll(oneToPlay, listener);
				}
				else if (oneToPlay.isVast()) {
					doVastStylePreroll(false, oneToPlay, queue, listener);
				}
				else if (oneToPlay.isAbacast()) {
					doVastStylePreroll(true, oneToPlay, queue, listener);
				}
				else if (oneToPlay.isXapp()) {
					doXappStylePreroll(oneToPlay, listener);
				}
				else if (oneToPlay.isDfp()) {
					doDfpStylePreroll(oneToPlay, listener);
				}
				else if (oneToPlay.isQuavarenXml()) {
					doQuavarenXmlPreroll(oneToPlay, queue, listener);
				}
				else {
					listener.playNoPreroll();
				}
			}
		}
	}

	/**
	 * A non-empty video link wins; the web-link variant is chosen only when link text is present,
	 * otherwise the audio and companion links are played with no confirmation link.
	 */
	private static void doQuavarenPreroll(Preroll preroll, PrerollListener listener) {

		String videoLink = preroll.getVideoLink();
		if (!TextUtils.isEmpty(videoLink)) {
			if (!TextUtils.isEmpty(preroll.getWebLinkText())) {
				listener.playVideoWithLinkPreroll(videoLink, preroll.getWebLink(), preroll.getWebLinkText(),
					preroll.isWebLinkExternal());
			}
			else {
				listener.playVideoPreroll(videoLink, null);
			}
		}
		else {
			listener.playAudioPreroll(preroll.getAudioLink(), preroll.getCompanionLink(),
				null, preroll.isCompanionImage());
		}
	}

	private static void doXappStylePreroll(Preroll preroll, PrerollListener listener) {

		listener.playXappPreroll(preroll.getXappSettings().dfpAdUnit);
	}

	/**
	 * The same XML request serves both formats; the boolean only switches which element names
	 * PrerollInfo captures.
	 */
	private static void doVastStylePreroll(final boolean abacast, Preroll preroll, RequestQueue queue,
		final PrerollListener listener) {

		final Response.Listener<DefaultHandler> responseListener = new Response.Listener<DefaultHandler>() {
			@Override
			public void onResponse(DefaultHandler response) {
				PrerollInfo pi = response instanceof PrerollInfo ? (PrerollInfo) response : null;
				String link = pi != null ? pi.getMediaFileLink() : null;
				if (!TextUtils.isEmpty(link)) {
					Log.d(TAG, "Vast Style Preroll Media Link: " + link);
					// The extension is lowercased with Locale.US, so ".MP3" also plays as audio,
					// ".flv" is refused, and every other link plays as video.
					if (link.toLowerCase(Locale.US).endsWith(".mp3")) {
						listener.playAudioPreroll(link, pi.getCompanionLink(),
							pi.getImpressionConfirmationLink(), false);
					}
					else if (link.toLowerCase(Locale.US).endsWith(".flv")) {
						listener.playNoPreroll();
					}
					else {
						listener.playVideoPreroll(link, pi.getImpressionConfirmationLink());
					}
				}
				else {
					Log.d(TAG, "Vast Style Preroll No Media");
					listener.playNoPreroll();
				}
			}
		};
		Request<DefaultHandler> request = new DefaultHandlerXmlRequest(preroll.getVastLink(), new PrerollInfo(abacast),
			responseListener, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A cached handler carried by the error is replayed through the normal
					// listener; other errors are logged and play nothing.
					if (error instanceof VolleyErrorWithCachedResponse) {
						VolleyErrorWithCachedResponse ce = (VolleyErrorWithCachedResponse) error;
						try {
							DefaultHandler response = (DefaultHandler) ce.response;
							responseListener.onResponse(response);
							return;
						} catch (ClassCastException e) {
							Log.e(TAG, "Wrong type in cached response.", e);
						}
					}
					else {
						Log.e(TAG, "Error getting vast style data: " + error.getMessage(), error);
					}
					listener.playNoPreroll();
				}
			}
		);
		request.setTag(REQUEST_TAG);
		queue.add(request);
	}

	private static void doDfpStylePreroll(Preroll preroll, PrerollListener listener) {
		listener.playDfpVideoPreroll(preroll.getDfpLink());
	}

	/**
	 * SAX handler that records one text value per wanted element, tracking the element being
	 * captured in _currentTag and collecting its text in _value.
	 */
	private static class PrerollInfo extends DefaultHandler {

		private enum Tag {
			NONE,
			IMPRESSION,
			MEDIAFILE,
			COMPANION,
			COMPANIONCONTENT,
		}

		private final boolean _isAbacastFormat;
		private Tag _currentTag = Tag.NONE;
		private StringBuilder _value = new StringBuilder();
		private String _impressionConfirmationLink;
		private String _mediaFileLink;
		private String _companionLink;

		PrerollInfo(boolean abacastFormat) {

			_isAbacastFormat = abacastFormat;
		}

		String getImpressionConfirmationLink() {

			return TextUtils.isEmpty(_impressionConfirmationLink) ? null :
				_impressionConfirmationLink;
		}

		String getMediaFileLink() {

			return TextUtils.isEmpty(_mediaFileLink) ? null : _mediaFileLink;
		}

		String getCompanionLink() {

			return TextUtils.isEmpty(_companionLink) ? null : _companionLink;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {

			// In Abacast mode only mediaUrl and bannerHref start a capture, and other start tags
			// leave the current state as it is.
			if (_isAbacastFormat) {
				if ("mediaUrl".equals(localName)) {
					_currentTag = Tag.MEDIAFILE;
					_value.setLength(0);
				}
				else if ("bannerHref".equals(localName)) {
					_currentTag = Tag.COMPANIONCONTENT;
					_value.setLength(0);
				}
			}
			else if ("Impression".equals(localName) && "ImpressionConfirmationURL".equals(
				attributes.getValue("id"))) {
				_currentTag = Tag.IMPRESSION;
				_value.setLength(0);
			}
			else if ("MediaFile".equals(localName) && "64".equals(attributes.getValue(
				"bitrate"))) {
				_currentTag = Tag.MEDIAFILE;
				_value.setLength(0);
			}
			else if ("Companion".equals(localName) && "300".equals(attributes.getValue(
				"width")) && "250".equals(attributes.getValue("height"))) {
				_currentTag = Tag.COMPANION;
			}
			else if (_currentTag == Tag.COMPANION && "IFrameResource".equals(localName)) {
				_currentTag = Tag.COMPANIONCONTENT;
				_value.setLength(0);
			}
			else {
				// Any other start tag drops the capture state, including elements nested in a
				// Companion before its IFrameResource.
				_currentTag = Tag.NONE;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			// Each captured value is trimmed on the next end tag, whatever element closes, and
			// stored in its field.
			switch (_currentTag) {
				case COMPANION:
					_currentTag = Tag.NONE;
					break;
				case COMPANIONCONTENT:
					_companionLink = _value.toString().trim();
					// VAST companions return to COMPANION state so a further IFrameResource in the
					// same Companion can replace the link.
					_currentTag = _isAbacastFormat ? Tag.NONE : Tag.COMPANION;
					break;
				case IMPRESSION:
					_impressionConfirmationLink = _value.toString().trim();
					_currentTag = Tag.NONE;
					break;
				case MEDIAFILE:
					_mediaFileLink = _value.toString().trim();
					_currentTag = Tag.NONE;
					break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {

			// Text is always appended; resetting _value at each capture start discards text from
			// earlier elements.
			_value.append(ch, start, length);
		}
	}

	/**
	 * Receives the outcome of doPreroll, sometimes at once and sometimes from a Volley callback on
	 * a later request.
	 */
	public interface PrerollListener {

		void playAudioPreroll(final String mediaLink, final String imageLink, final String confirmationLink, final boolean isImage);

		void playVideoPreroll(String videoLink, final String confirmationLink);

		void playVideoWithLinkPreroll(final String videoLink, final String webLink, final String webLinkText, final boolean isWebLinkExternal);

		void playDfpVideoPreroll(String dfpLink);

		void playXappPreroll(final String dfpAdUnit);

        void playTritonInterstitial();

        void playPelrorio();

		void playNoPreroll();
	}

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private PrerollManager() {}

	/**
	 * Cached XML feed: the id it was loaded for, its entries, and which indices have played in the
	 * current cycle.
	 */
	private static int __xmlPrerollId;
	private static List<Preroll> __xmlPrerollList;
	private static SparseBooleanArray __xmlPrerollPlayed;

	/**
	 * Last play time in milliseconds per preroll id, kept for the life of the process.
	 */
	private static SparseArray<Long> __lastPlayed = new SparseArray<>();
}
