package com.ralsalor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.bridge2.NativeBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's resource request as WLResourceRequestPlugin builds it, up to where it stops: the
 * shared client (SecureHttpClient) is not built without the SDK's settings (README, "The SDK start").
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    @Test
    public void queryParametersAreKeptAndSetOnesReplacedUntilTheSharedClientIsNeeded() throws Exception {
        HttpRequest request = new HttpRequest(new URI("http://127.0.0.1:8080/r?a=1&a=2&b=old"), "GET");
        // Before the request is sent, getUrl gives no query string.
        assertEquals("http://127.0.0.1:8080/r", request.getUrl().toString());
        request.setQueryParameter("b", "new");
        // get applies the query parameters before it reaches the shared client, which then throws.
        try {
            request.get(null);
            fail("the shared client exists");
        } catch (IllegalStateException stop) {
            // SecureHttpClient.get(): the client was never initialised
        }
        String url = request.getUrl().toString();
        // The repeated a keeps both of its values in order, and the value set for b replaces the
        // old one.
        assertTrue(url.contains("a=1&a=2") && url.contains("b=new") && !url.contains("old"));
    }

    /** A gzip body cut short is not taken for a whole response with the server's status. */
    @Test
    public void aResponseWhoseBodyIsCutShortFails() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("{\"a\":1}".getBytes(StandardCharsets.UTF_8));
        }
        // Keeps half the gzip bytes, so the stream loses its end and trailer and inflating runs
        // out of input.
        byte[] cut = Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2);
        Response response = new Response.Builder()
                .request(new Request.Builder().url("http://127.0.0.1:8080/r").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .header(NativeBridge.getString(490), NativeBridge.getString(492))
                .body(ResponseBody.create(MediaType.get("application/json"), cut)).build();
        // The constructor reads the body, so the cut stream fails here rather than later.
        assertThrows(IOException.class, () -> new HttpResponse(response));
    }
}
