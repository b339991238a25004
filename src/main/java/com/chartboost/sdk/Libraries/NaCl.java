/*
 * Thin wrapper over jnacl's curve25519-xsalsa20-poly1305 box. It makes fresh key pairs, draws
 * random bytes from one shared SecureRandom and encrypts a message under a nonce and both parties'
 * keys.
 */
package com.chartboost.sdk.Libraries;

import com.neilalexander.jnacl.crypto.curve25519xsalsa20poly1305;

import java.security.SecureRandom;

public class NaCl {
    private static final SecureRandom random = new SecureRandom();

    public static NaClKeyPair keypair() {
        NaClKeyPair keyPair = new NaClKeyPair();
        keyPair.publicKey = new byte[curve25519xsalsa20poly1305.crypto_secretbox_PUBLICKEYBYTES];
        keyPair.privateKey = new byte[curve25519xsalsa20poly1305.crypto_secretbox_SECRETKEYBYTES];
        curve25519xsalsa20poly1305.crypto_box_keypair(keyPair.publicKey, keyPair.privateKey);
        return keyPair;
    }

    /**
     * A negative count throws NegativeArraySizeException; zero gives an empty array.
     */
    public static byte[] randombytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    // crypto_box of the message; null when the keys or the nonce are unusable
    public static byte[] encrypt(byte[] message, byte[] nonce, byte[] publicKey, byte[] privateKey) {
        try {
            // jnacl takes the private key first and the peer's public key second, the reverse of
            // this method's parameter order.
            return new com.neilalexander.jnacl.NaCl(privateKey, publicKey).encrypt(message, nonce);
        } catch (Exception e) {
            return null;
        }
    }
}
