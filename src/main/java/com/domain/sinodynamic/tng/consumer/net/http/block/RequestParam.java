package com.domain.sinodynamic.tng.consumer.net.http.block;

import java.net.URL;

/**
 * Wraps a URL; the private constructor blocks creation from outside the class.
 */
public class RequestParam {
    URL url;

    private RequestParam() {

    }

}
