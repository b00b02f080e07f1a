package com.quavaren.registration;

import android.util.Log;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A Triton Loyalty API call: sends the request (with an optional XML body) and SAX-parses the
 * response into the given handler, which is then delivered to the listener.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {
    private static final String TAG = TritonXmlRequest.class.getSimpleName();
    private final Response.Listener<DefaultHandler> _listener;
    private final DefaultHandler _handler;
    private final String _body;

    public TritonXmlRequest(
            int method,
            String url,
            @Nullable String body,
            DefaultHandler handler,
            Response.Listener<DefaultHandler> listener,
            Response.ErrorListener errorListener
    ) {
        super(method, url, errorListener);
        _listener = listener;
        _handler = handler;
        _body = body;
        // Each call is signed with its own token and answers for the moment: never serve it from the cache
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        return "text/xml; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return _body != null ? _body.getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // The handlers match elements on their local names
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // Do not resolve external entities from downloaded documents
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(_handler);
            InputSource is = new InputSource(new ByteArrayInputStream(response.data));
            is.setEncoding(HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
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

        return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(DefaultHandler response) {
        _listener.onResponse(response);
    }
}
