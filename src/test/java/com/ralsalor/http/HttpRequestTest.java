package com.ralsalor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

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
        assertEquals("http://127.0.0.1:8080/r", request.getUrl().toString());
        request.setHeader("b", "new");
        try {
            request.get(null);
            fail("the shared client exists");
        } catch (IllegalStateException stop) {
            // SecureHttpClient.get(): the client was never initialised
        }
        String url = request.getUrl().toString();
        assertTrue(url.contains("a=1&a=2") && url.contains("b=new") && !url.contains("old"));
    }
}
