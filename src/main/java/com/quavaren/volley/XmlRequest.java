package com.quavaren.volley;

import android.util.Log;

import androidx.annotation.Nullable;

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
import com.quavaren.xml.XmlItemHandler;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * A request for an XML document that is SAX-parsed with an {@link XmlItemHandler}; subclasses make
 * their result of the handler's items. Without a connection, the error brings the result parsed
 * from the cache in a {@link VolleyErrorWithCachedResponse}.
 *
 * @param <T> the type of the result
 */
public abstract class XmlRequest<T> extends Request<T> {
    private static final String TAG = XmlRequest.class.getSimpleName();
    private final Response.Listener<T> _listener;
    private final XmlItemHandler _handler;

    private RequestQueue _requestQueue;

    public XmlRequest(int method, String url, XmlItemHandler handler,
                      Response.Listener<T> listener, @Nullable Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _listener = listener;
        _handler = handler;
    }

    /**
     * Makes the result of the parsed items. Called on a worker thread.
     *
     * @param handler the handler that parsed the response
     * @return the result
     */
    protected abstract T createFromXmlHandler(XmlItemHandler handler);

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String encoding = _handler.getCustomEncoding();
        ParseError error = parse(response.data, encoding != null ? encoding :
                HttpHeaderParser.parseCharset(response.headers, _handler.getDefaultCharset()), _handler);
        if (error != null) {
            return Response.error(error);
        }
        return Response.success(createFromXmlHandler(_handler), HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * SAX-parses a downloaded document into the handler, which matches elements on their local names.
     *
     * @return null when the document parsed, else the error
     */
    public static ParseError parse(byte[] data, String encoding, ContentHandler handler) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // Do not resolve external entities from downloaded documents
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(handler);
            InputSource is = new InputSource(new ByteArrayInputStream(data));
            is.setEncoding(encoding);
            reader.parse(is);
            return null;
        } catch (SAXException | ParserConfigurationException | IOException e) {
            Log.e(TAG, e.getClass().getSimpleName() + " parsing data: " + e.getMessage());
            return new ParseError(e);
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        if (volleyError instanceof NoConnectionError ||
                volleyError instanceof TimeoutError) {
            // If there's no connection, see if a result is cached.
            // If so, send the cached error with the response.
            final Cache.Entry entry = _requestQueue.getCache().get(getCacheKey());
            if (entry != null && entry.data != null) {
                Response<T> cachedResponse = parseNetworkResponse(new NetworkResponse(
                        HttpURLConnection.HTTP_OK,  // Assume success
                        entry.data,
                        false,  // notModified
                        0,      // networkTimeMs
                        entry.allResponseHeaders
                ));

                if (cachedResponse.result != null) {
                    return new VolleyErrorWithCachedResponse(volleyError, cachedResponse.result);
                }
            }
        }
        return volleyError;
    }

    @Override
    protected void deliverResponse(T response) {
        _listener.onResponse(response);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        // Save the request queue so that cached data can be returned if needed
        _requestQueue = requestQueue;
        return super.setRequestQueue(requestQueue);
    }
}
