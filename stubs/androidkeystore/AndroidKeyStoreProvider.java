/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a security provider named
 * AndroidKeyStore with only what OfflineQueueStore calls. Its AES KeyGenerator takes the
 * KeyGenParameterSpec, makes a real AES key with the JVM's own generator and keeps it, in memory,
 * under the spec's alias; its KeyStore finds that key again. As on a device, the key's bytes are
 * not exported, so only the AES/GCM cipher here takes it; that cipher does the work with the
 * JVM's own and, for a key that requires randomized encryption, refuses an IV given to encrypt and
 * draws its own. As the platform does on a device, the host installs it; the app's code does not.
 */
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map, for as long as the class is loaded; a device's keystore
     * keeps them across process restarts.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the device's Android keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Security is one for the whole JVM while Robolectric loads classes per sandbox, so a provider
     * that an earlier sandbox installed is removed first. As on a device, the cipher comes first,
     * so that no other provider is handed a key whose bytes it cannot read.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.removeProvider(CipherProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.insertProviderAt(new CipherProvider(), 1);
    }

    /** The provider of the cipher for kept keys. */
    public static final class CipherProvider extends Provider {
        static final String NAME = "AndroidKeyStoreCipher";

        public CipherProvider() {
            super(NAME, "1.0", "Stand-in for the device's cipher for Android keystore keys");
            put("Cipher.AES/GCM/NoPadding", AesGcm.class.getName());
        }
    }

    /** Makes a real AES key for the spec's alias and keeps it there. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // Only the key size and the randomized-encryption flag are taken from the spec.
                // Purposes, block modes, paddings and user-authentication settings are ignored
                // here, whereas a device's keystore enforces them whenever the key is used.
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
                generator.init(size, random);
                SecretKey key = new StoredKey(generator.generateKey(), spec.isRandomizedEncryptionRequired());
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (java.security.NoSuchAlgorithmException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** A kept key: its bytes stay inside the provider, as a device's keystore keeps them. */
    public static final class StoredKey implements SecretKey {
        private final SecretKey material;
        private final boolean randomizedEncryptionRequired;

        StoredKey(SecretKey material, boolean randomizedEncryptionRequired) {
            this.material = material;
            this.randomizedEncryptionRequired = randomizedEncryptionRequired;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    /** AES/GCM with a kept key, done by the JVM's own cipher. */
    public static final class AesGcm extends CipherSpi {
        private Cipher cipher;

        private void start(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            if (!(key instanceof StoredKey)) throw new InvalidKeyException("Not an AndroidKeyStore key");
            StoredKey stored = (StoredKey) key;
            if (mode == Cipher.ENCRYPT_MODE && params != null && stored.randomizedEncryptionRequired) {
                throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            try {
                cipher = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
            } catch (GeneralSecurityException exception) {
                throw new IllegalStateException(exception);
            }
            if (params == null) cipher.init(mode, stored.material, random);
            else cipher.init(mode, stored.material, params, random);
        }

        @Override
        protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                start(mode, key, null, random);
            } catch (InvalidAlgorithmParameterException exception) {
                throw new InvalidKeyException(exception);
            }
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            start(mode, key, params, random);
        }

        @Override
        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) {
            // GCM parameters passed as AlgorithmParameters are refused here, while a device's
            // keystore cipher accepts them.
            throw new UnsupportedOperationException("Give an AlgorithmParameterSpec");
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher == null ? null : cipher.getIV();
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length);
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return 16;
        }

        @Override
        protected int engineGetOutputSize(int length) {
            return cipher.getOutputSize(length);
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            // Returns null, where a device's keystore cipher returns GCM parameters holding the IV
            // in use.
            return null;
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            // Only one-shot doFinal works; update, which a device's keystore cipher supports,
            // throws here.
            throw new UnsupportedOperationException("Only doFinal");
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException("Only doFinal");
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset) {
            throw new UnsupportedOperationException("Only doFinal into a new array");
        }
    }

    /** The key store over the kept keys; it takes no input stream, as on a device. */
    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key throws here, so only generated keys exist; a device's keystore
            // accepts imported secret keys.
            throw new UnsupportedOperationException("Keys come from the AES KeyGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys come from the AES KeyGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("No certificates");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Nothing to store");
        }
    }
}
