/*
 * Supplies an in-memory "AndroidKeyStore" provider for tests. The generator and the store share
 * one static map from alias to AES key: generating a key under a KeyGenParameterSpec stores it by
 * the spec's alias, and the KeyStore side reads, lists and deletes from that same map. install has
 * to run before code asks for the provider.
 */
package com.quavaren.registration;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test support: the "AndroidKeyStore" JCA provider that Robolectric lacks, holding AES keys in memory, enough for
 * Tink's AndroidKeystoreKmsClient (behind EncryptedSharedPreferences): a KeyStore and an AES KeyGenerator that
 * takes a KeyGenParameterSpec. The keys are plain AES keys used by the JDK's own Cipher.
 */
public final class TestAndroidKeyStore extends Provider {
    /**
     * Shared by AesGenerator and Store, and concurrent so that several threads can read and write
     * entries.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private TestAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "test AndroidKeyStore");
        // The JCA finds the service classes by these "Type.Algorithm" keys and builds them by
        // reflection, so both classes are public and static.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Registers the provider (again: each Robolectric sandbox has its own classes). */
    public static void install() {
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so the old one is removed first.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new TestAndroidKeyStore());
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec _spec;

        @Override
        protected void engineInit(SecureRandom random) {
            // Only the spec form of init is supported, because the key's alias comes from the
            // spec.
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other parameter spec fails here with a ClassCastException, and engineGenerateKey
            // needs this field set first.
            _spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // The spec's size is in bits: 128 gives 16 bytes. A size that is not positive falls
            // back to 256 bits, which is 32 bytes.
            byte[] bytes = new byte[(_spec.getKeySize() > 0 ? _spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // Generating again under the same alias replaces the earlier key.
            KEYS.put(_spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored, and an unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The date is the time of the query, not of key generation.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only secret keys fit the map, so any other key type fails the cast.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            // Enumerates the live key set, so it may reflect later changes.
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry is a secret key, so being present means being a key entry.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Nothing is persisted or loaded; keys live only in the static map.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
