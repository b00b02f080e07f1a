package com.quavaren.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.DefaultHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TritonClientTest {

    @Test
    public void callsAreSignedWithTheUppercaseHexMd5OfTheirFieldsFollowedByTheSecret() throws Exception {
        Method getToken = TritonClient.class.getDeclaredMethod("getToken", String.class, String.class);
        getToken.setAccessible(true);
        // MD5("abc"): the data "ab" then the secret "c"
        assertEquals("900150983CD24FB0D6963F7D28E17F72", getToken.invoke(null, "c", "ab"));
        assertEquals("D41D8CD98F00B204E9800998ECF8427E", getToken.invoke(null, "", ""));
    }

    @Test
    public void responsesYieldTheExpectedTagsByLocalNameAndSynchErrorsWithTheirMessage() throws Exception {
        DefaultHandler ok = parse("<VerifyMemberCredentialsResponse xmlns=\"http://tempuri.org/\"><a:memberID xmlns:a=\"urn:x\">"
                + "M-42</a:memberID><other>x</other></VerifyMemberCredentialsResponse>");
        assertEquals(false, invoke(ok, "isError"));
        assertEquals("M-42", invoke(ok, "getValue", "memberID"));
        assertEquals(null, invoke(ok, "getValue", "other"));

        DefaultHandler error = parse("<SynchError xmlns=\"http://tempuri.org/\"><messageText>Invalid password</messageText></SynchError>");
        assertEquals(true, invoke(error, "isError"));
        assertEquals("Invalid password", invoke(error, "getErrorMessage"));

        assertFalse(request(handler()).parseNetworkResponseForTest("<unclosed>").isSuccess());
    }

    /** TritonXmlHandler is private to TritonClient: its methods are reached by name. */
    private static Object invoke(DefaultHandler handler, String name, Object... args) throws Exception {
        for (Method method : handler.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(handler, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static DefaultHandler parse(String xml) throws Exception {
        Response<DefaultHandler> response = request(handler()).parseNetworkResponseForTest(xml);
        assertTrue(response.isSuccess());
        return response.result;
    }

    private static DefaultHandler handler() throws Exception {
        Constructor<?> constructor = Class.forName(TritonClient.class.getName() + "$TritonXmlHandler").getDeclaredConstructor(String[].class);
        constructor.setAccessible(true);
        return (DefaultHandler) constructor.newInstance((Object) new String[] {"memberID"});
    }

    private static Req request(DefaultHandler handler) {
        return new Req(handler);
    }

    private static final class Req extends TritonXmlRequest {
        Req(DefaultHandler handler) {
            super(Request.Method.GET, "http://localhost/", null, handler, r -> { }, e -> { });
        }

        Response<DefaultHandler> parseNetworkResponseForTest(String xml) {
            return parseNetworkResponse(new NetworkResponse(xml.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
