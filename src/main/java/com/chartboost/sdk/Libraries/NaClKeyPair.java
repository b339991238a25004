/*
 * Plain mutable holder for one key pair's bytes, filled by NaCl.keypair or by HttpClient from
 * stored preferences.
 */
package com.chartboost.sdk.Libraries;

public class NaClKeyPair {
    public byte[] publicKey;
    public byte[] privateKey;
}
