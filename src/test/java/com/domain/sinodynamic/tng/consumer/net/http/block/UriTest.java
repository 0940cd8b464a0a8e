package com.domain.sinodynamic.tng.consumer.net.http.block;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class UriTest {

    @Test
    public void parseDecodesPartsAndQueryValues() {
        Uri uri = Uri.parse("http://127.0.0.1:8088/tng/a%20b?x=1&y=a+b%26c#top");
        assertEquals("http", uri.getScheme());
        assertEquals("127.0.0.1:8088", uri.getEncodedAuthority());
        assertEquals("/tng/a%20b", uri.getEncodedPath());
        assertEquals(Arrays.asList("tng", "a b"), uri.getPathSegments());
        assertEquals("[x, y]", uri.getQueryParameterNames().toString());
        assertEquals("a b&c", uri.getQueryParameter("y"));
        assertNull(uri.getQueryParameter("z"));
        assertEquals("top", uri.getFragment());
    }

    @Test
    public void builderEncodesAppendedSegmentsAndParameters() {
        RequestUrl url = RequestUrl.getBuilder().parse("http://127.0.0.1:8088/tng?x=1")
                .appendPath("check version").appendQueryParameter("pin", "p&w=d").build();
        assertEquals("http://127.0.0.1:8088/tng/check%20version?x=1&pin=p%26w%3Dd", url.toString());
        assertEquals("x=1&pin=p%26w%3Dd", url.getParameterString());
        assertEquals("p&w=d", url.getParametersMap().get("pin"));
    }
}
