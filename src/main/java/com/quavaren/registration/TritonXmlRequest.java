package com.quavaren.registration;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.XmlRequest;

import java.nio.charset.StandardCharsets;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A Triton Loyalty API call: sends the request (with an optional XML body) and SAX-parses the
 * response into the given handler, which is then delivered to the listener.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {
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
        ParseError error = XmlRequest.parse(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"), _handler);
        if (error != null) {
            return Response.error(error);
        }
        return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(DefaultHandler response) {
        _listener.onResponse(response);
    }
}
