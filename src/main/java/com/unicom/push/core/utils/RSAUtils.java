/*
 * Encrypts strings for the report server with a fixed RSA public key. The key is parsed once into
 * a lazily created singleton, and each call returns the ciphertext as Base64 with no line breaks.
 */
package com.unicom.push.core.utils;

import android.content.Context;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtils {

    // 上报服务器的公钥
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArYjmEpZQhflwL39/491R9vAd2nBc+lO3JFKQwLRX+GeMyD3l4Ui+/m009UvtRs85j+Nx0cVR2rn0CrlVPqykQCZmkos/ze+HHpe8gQF0I0jsSGdHoGoJexB2Wbu7pXw1SXcrfWf+PFT646c8oezgFAmj0TrzH/CoF7PpgyDm1BfhawyuIYonjtHlTmacuJq5/6GW/j3zTt8JTSE43RBERX04bSdru5JpxyVi2lFN+j1QzGS341pbMcROnxQLzurFjFUmqpqVJoBtQzhNVfr65fm7RexhMV2GJ6won496D2zvQ1qtNjgw3+OvvP08cFap1ca3vFLu9SOHKQxO6rM0qQIDAQAB";

    private static RSAUtils sInstance;
    /**
     * Parsed once per process in the constructor from the Base64 X.509 text above.
     */
    private final PublicKey mPublicKey;

    private RSAUtils() throws Exception {
        mPublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. If the key fails to
     * parse, the call throws and sInstance stays null, so later calls try again.
     */
    public static synchronized RSAUtils getInstance(Context context) throws Exception {
        if (sInstance == null) {
            sInstance = new RSAUtils();
        }
        return sInstance;
    }

    public String encrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
        // With PKCS#1 padding the input must fit in a single block, so overly long data makes
        // doFinal throw.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
