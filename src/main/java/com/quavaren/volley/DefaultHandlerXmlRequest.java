/*
 * GET request that streams the response through a caller-supplied SAX DefaultHandler and delivers
 * that same handler, holding whatever it collected, to the listener. Cache headers from the
 * response drive Volley's caching. On no connection or a timeout, the cached bytes for the URL are
 * parsed into the handler again and returned inside a VolleyErrorWithCachedResponse. The queue
 * needed for that lookup is saved in setRequestQueue.
 */
package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultHandlerXmlRequest extends Request<DefaultHandler> {
    private static final String TAG = DefaultHandlerXmlRequest.class.getSimpleName();
    private final Response.Listener<DefaultHandler> _listener;
    private final DefaultHandler _handler;

    private RequestQueue _requestQueue;

    public DefaultHandlerXmlRequest(
            String url,
            DefaultHandler handler,
            Response.Listener<DefaultHandler> listener,
            Response.ErrorListener errorListener
    ) {
        super(Method.GET, url, errorListener);
        _listener = listener;
        _handler = handler;
    }

    @Override
    protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {

        try {
            // A new factory, parser and reader are made for every parse, so the entity settings
            // below always apply.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Do not resolve external entities from downloaded documents
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(_handler);
            InputSource is = new InputSource(new ByteArrayInputStream(response.data));
            // The charset comes from the response's Content-Type, falling back to Volley's default
            // when the header names none.
            is.setEncoding(HttpHeaderParser.parseCharset(response.headers));
            reader.parse(is);
        } catch (SAXException se) {
            Log.e(TAG, "SAXException parsing data: " + se.getMessage());
            return Response.error(new ParseError(se));
        } catch (ParserConfigurationException pce) {
            Log.e(TAG, "ParserConfigurationException parsing data: " + pce.getMessage());
            return Response.error(new ParseError(pce));
        } catch (IOException ie) {
            Log.e(TAG, "IOException parsing data: " + ie.getMessage());
            return Response.error(new ParseError(ie));
        }

        // The result is the handler itself, carrying the parsed data.
        return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError) {
            // If there's no connection, see if a result is cached.
            // If so, send the cached error with the response.
            final Cache.Entry entry = _requestQueue.getCache().get(getUrl());
            if (entry != null && entry.data != null) {
                // The cached copy is parsed through the same handler and path as a live response.
                Response<DefaultHandler> cachedResponse = parseNetworkResponse(
                        new NetworkResponse(
                                HttpURLConnection.HTTP_OK,  // Assume success
                                entry.data,
                                false,  // notModified
                                0,      // networkTimeMs
                                entry.allResponseHeaders
                ));

                // A failed cached parse leaves the result null, so the original error is returned.
                if (cachedResponse.result != null) {
                    return new VolleyErrorWithCachedResponse(volleyError, cachedResponse.result);
                }
            }
        }
        return volleyError;
    }

    @Override
    protected void deliverResponse(DefaultHandler response) {
        _listener.onResponse(response);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Save the request queue so that cached data can be returned if needed
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }
}
