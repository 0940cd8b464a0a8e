/*
 * Manual check that prints the platform file name for the Https native library and loads that
 * library from a fixed build path. It then prints the classpath elements found by
 * FastClasspathScanner, calls forceCheckVersionTask, and prints the result.
 */
package com.data.ellanix.tng.consumer.script;

import com.data.ellanix.tng.consumer.entity.APIResult;
import com.data.ellanix.tng.consumer.net.api.APIImpl;
import com.domain.sinodynamic.tng.consumer.util.FastClasspathScanner;

public class TestNDK {
    public void callForceCheckVersion() {
        String libraryMap = System.mapLibraryName("Https");
        System.out.printf("libraryMap %s%n", libraryMap);

        // System.load needs an absolute path, and a missing or unloadable file throws
        // UnsatisfiedLinkError.
        System.load("/Users/developer/Documents/src/member-app-android/data/build/intermediates/ndkBuild/debug/obj/local/x86/libHttps.so");

        FastClasspathScanner fcs = new FastClasspathScanner();
        fcs.parseSystemClasspath();
        System.out.println(fcs.getUniqueClasspathElements());

        APIResult result = APIImpl.forceCheckVersionTask("3.0", "ANDROID");
        System.out.println(result);
    }
}
