/*
 * Base class for Volley requests whose response bodies are AES/CBC/PKCS5Padding ciphertext. The
 * constructor looks up the cipher once and decodes a URL-safe Base64 string into key material.
 * Subclasses call getCipherInputStream while parsing a response, and it decrypts the raw response
 * bytes lazily as they are read.
 */
package com.syvotia.android.client;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptedRequest<T> extends Request<T> {

    protected Cipher cipher;
    /**
     * Decoded bytes from which getCipherInputStream slices both the IV and the key.
     */
    protected final byte[] dentDigest;

    public EncryptedRequest(final int method, final String url, final Response.ErrorListener listener, final String digest) {
        super(method, url, listener);
        try {
            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        this.dentDigest = Base64.decode(digest, Base64.URL_SAFE);
    }

    protected CipherInputStream getCipherInputStream(NetworkResponse networkResponse) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The 32 bytes at offsets 32 to 63 form a 256-bit AES key, and the 16 bytes at offsets 16
        // to 31 form the CBC IV, which is one AES block.
        SecretKeySpec key = new SecretKeySpec(Arrays.copyOfRange(dentDigest, 32, 64), "AES");
        // Re-initialising on every call resets the shared cipher, so each response is decrypted
        // from a fresh CBC state.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOfRange(dentDigest, 16, 32)));
        return new CipherInputStream(new ByteArrayInputStream(networkResponse.data), cipher);
    }

}
