/*
 * Parses a certificate from its text form and checks its validity period. parseCertificate turns
 * the string into a stream and hands it to the platform certificate factory; it returns null
 * instead of throwing. checkCertificateValidity is meant to run on the result afterwards, and it
 * throws when the certificate is outside its validity window.
 */
package com.elvavo.utils;

import com.elvavo.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class ElvavoCertUtil {

    public static X509Certificate parseCertificate(String caValue) {
        InputStream caInput = null;
        X509Certificate ca = null;
        try {
            caInput = new ByteArrayInputStream(caValue.getBytes(Charset.forName("UTF-8")));
            // The factory is asked for type "X509", and its result is cast to X509Certificate. A
            // null caValue makes getBytes throw NullPointerException; that is caught here too, so
            // null input is logged and yields null.
            ca = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(caInput);
        } catch (CertificateException | NullPointerException e1) {
            Log.error("Failed to read Cert from Value!", e1);
        } finally {
            if (caInput != null) {
                try {
                    caInput.close();
                } catch (IOException e) {
                    Log.warn("Error on close CA input stream " + e.getMessage());
                }
            }
        }

        return ca;
    }

    /**
     * checkValidity compares the certificate's notBefore and notAfter against the current time. It
     * throws CertificateExpiredException or CertificateNotYetValidException, so the debug line
     * only appears when the check passes.
     */
    public static void checkCertificateValidity(X509Certificate ca) throws CertificateException {
        ca.checkValidity();
        Log.debug("Passed certificate valid time check");
    }
}
