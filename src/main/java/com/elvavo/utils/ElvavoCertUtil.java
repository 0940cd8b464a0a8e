/*
 * Turns certificate text into an X509Certificate and checks that a certificate lies within its
 * validity period.
 */
package com.elvavo.utils;

import com.elvavo.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ElvavoCertUtil {
    private static final String CERT_TYPE = "X509";

    @Nullable
    public static X509Certificate getCertFromString(@Nonnull String certString) {

        ByteArrayInputStream certStream = null;
        try {
            // The text reaches the factory as UTF-8 bytes, so the certificate is expected in text
            // form, such as a PEM block with its BEGIN and END lines.
            certStream = new ByteArrayInputStream(certString.getBytes(Charset.forName("UTF-8")));

            CertificateFactory mCertificateFactory = CertificateFactory.getInstance(CERT_TYPE);

            return (X509Certificate) mCertificateFactory.generateCertificate(certStream);

        } catch (CertificateException | NullPointerException e) {
            Log.e("Failed to read Cert from Value!", e);
            return null;

        } finally {
            if (certStream != null) {
                try {
                    certStream.close();
                } catch (IOException ex) {
                    Log.w("Error on close CA input stream " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Only the notBefore/notAfter window is compared with the current time; signature and chain
     * are not checked here. An expired or not-yet-valid certificate throws a CertificateException
     * subclass and skips the log line.
     */
    public static void checkCertSelfValidation(X509Certificate cert) throws CertificateException {
        cert.checkValidity();
        Log.d("Passed certificate valid time check");
    }
}
