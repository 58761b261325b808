/*
 * Keeps a capped queue of JSON records plus session, reference and per-request response caches in
 * private shared preferences. Every encrypted value is AES-GCM under one keystore key, saved as
 * Base64 of the IV followed by the ciphertext. Each queue operation reads and decrypts the whole
 * array, changes it in memory and writes it back re-encrypted. The public methods are synchronized
 * so these read-modify-write cycles do not interleave within one store object. Records enter as
 * pending, gain attempt counts, and then are either deleted by acknowledge or kept as failed,
 * which drops them from pending.
 */
package org.calmenix.sgirm;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted offline queue and caches, keyed by an Android keystore AES key. */
public final class OfflineQueueStore {
    private static final String PREFS_NAME = "sgirm_offline_sync";
    private static final String QUEUE_CIPHERTEXT_KEY = "queue_ciphertext";
    private static final String REFERENCE_CACHE_KEY = "reference_cache";
    private static final String ACTIVE_ACCOUNT_KEY = "active_account";
    private static final String SESSION_CACHE_KEY = "session_cache";
    private static final String RESPONSE_CACHE_PREFIX = "response_cache_";
    private static final String KEY_ALIAS = "sgirm_offline_queue_key_v1";
    /**
     * Readers take exactly this many leading bytes as the IV, so it must match the length that
     * cipher.getIV() returns when putEncrypted writes.
     */
    private static final int IV_BYTES = 12;
    /**
     * With a 128-bit tag, doFinal throws instead of returning text when the stored bytes were
     * altered or were encrypted under another key.
     */
    private static final int GCM_TAG_BITS = 128;
    /**
     * The cap is checked against the full queue length, not the pending count, so failed items
     * keep using slots until they are acknowledged.
     */
    private static final int MAX_QUEUE_ITEMS = 100;

    private final SharedPreferences preferences;

    public OfflineQueueStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The record is parsed first, so invalid JSON throws before anything is read or written. A
     * full queue throws before the new fields are added, and the returned id is the generated one.
     */
    public synchronized String enqueue(String deviceRecordJson) throws Exception {
        JSONObject item = new JSONObject(deviceRecordJson);
        JSONArray queue = readQueue();
        if (queue.length() >= MAX_QUEUE_ITEMS) {
            throw new IllegalStateException(
                    "La file hors connexion est pleine. Synchronisez avant de saisir davantage de données.");
        }
        // Any id, created_at, state or attempts field the caller supplied is overwritten, so these
        // four fields are always set by the store.
        item.put("id", UUID.randomUUID().toString());
        item.put("created_at", System.currentTimeMillis());
        item.put("state", "pending");
        item.put("attempts", 0);
        queue.put(item);
        writeQueue(queue);
        return item.getString("id");
    }

    public synchronized String pending() throws Exception {
        JSONArray queue = readQueue();
        JSONArray pending = new JSONArray();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            // An item with no state counts as pending. Items marked failed are skipped, and
            // acknowledged items are never present because acknowledge deletes them.
            if (item != null && "pending".equals(item.optString("state", "pending"))) pending.put(item);
        }
        return pending.toString();
    }

    /**
     * Passing remove as true makes updateState drop the item, so the "acknowledged" state is never
     * stored. An unknown id rewrites the queue unchanged.
     */
    public synchronized void acknowledge(String id) throws Exception {
        updateState(id, "acknowledged", null, null, true);
    }

    /**
     * The status is always stored. A null or blank error leaves any earlier last_error in place,
     * and the item stays in the queue but leaves pending().
     */
    public synchronized void markFailed(String id, int status, String error) throws Exception {
        updateState(id, "failed", status, error, false);
    }

    /**
     * Only the first item with the id is counted. A missing attempts field counts as 0, so 2
     * becomes 3 and a new item becomes 1. The queue is rewritten even when no id matches.
     */
    public synchronized void markAttempt(String id) throws Exception {
        JSONArray queue = readQueue();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) {
                item.put("attempts", item.optInt("attempts", 0) + 1);
                break;
            }
        }
        writeQueue(queue);
    }

    public synchronized int pendingCount() throws Exception {
        // Calling the synchronized pending() from here is allowed because Java monitors are
        // reentrant.
        return new JSONArray(pending()).length();
    }

    public synchronized String activeAccount() {
        return preferences.getString(ACTIVE_ACCOUNT_KEY, "");
    }

    public synchronized void setActiveAccount(String account) {
        // Null is saved as empty, so activeAccount returns "" both for a null account and when no
        // account has ever been set.
        preferences.edit().putString(ACTIVE_ACCOUNT_KEY, account == null ? "" : account).commit();
    }

    public synchronized void clearActiveAccount() {
        // Only the account and the session go; reference and response caches stay.
        preferences.edit().remove(ACTIVE_ACCOUNT_KEY).remove(SESSION_CACHE_KEY).commit();
    }

    public synchronized void cacheSession(String sessionJson) throws Exception {
        putEncrypted(SESSION_CACHE_KEY, sessionJson);
    }

    public synchronized String cachedSession() throws Exception {
        return getEncrypted(SESSION_CACHE_KEY);
    }

    public synchronized void cacheReference(String referenceJson) throws Exception {
        putEncrypted(REFERENCE_CACHE_KEY, referenceJson);
    }

    public synchronized String cachedReference() throws Exception {
        return getEncrypted(REFERENCE_CACHE_KEY);
    }

    public synchronized void cacheResponse(String account, String url, String responseJson) throws Exception {
        // Hashing gives a fixed 64-character key for any account and URL. The pair is also stored
        // in the envelope and compared on read.
        String key = RESPONSE_CACHE_PREFIX + sha256(account + "\n" + url);
        JSONObject envelope = new JSONObject();
        envelope.put("account", account == null ? "" : account);
        envelope.put("url", url);
        envelope.put("cached_at", System.currentTimeMillis());
        // responseJson must be a JSON object. An array or invalid text throws before anything is
        // written.
        envelope.put("response", new JSONObject(responseJson));
        putEncrypted(key, envelope.toString());
    }

    public synchronized String cachedResponse(String account, String url) throws Exception {
        String key = RESPONSE_CACHE_PREFIX + sha256(account + "\n" + url);
        String encrypted = getEncrypted(key);
        if (encrypted.isBlank()) return "";
        JSONObject envelope = new JSONObject(encrypted);
        // A stored envelope for a different account or URL is treated as a cache miss.
        if (!(account == null ? "" : account).equals(envelope.optString("account"))
                || !url.equals(envelope.optString("url"))) {
            return "";
        }
        // The response is re-serialized, so its text layout may differ from the string passed to
        // cacheResponse.
        return envelope.getJSONObject("response").toString();
    }

    /**
     * The array is rebuilt rather than edited, and every entry matching the id is handled. For ids
     * [a, b, a], acknowledge(a) leaves [b], while markFailed(a) marks both a entries.
     */
    private void updateState(String id, String state, Integer status, String error, boolean remove) throws Exception {
        JSONArray queue = readQueue();
        JSONArray updated = new JSONArray();
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index);
            if (item == null || !id.equals(item.optString("id"))) {
                updated.put(item);
                continue;
            }
            if (!remove) {
                item.put("state", state);
                if (status != null) item.put("last_status", status);
                if (error != null && !error.isBlank()) item.put("last_error", error);
                updated.put(item);
            }
        }
        writeQueue(updated);
    }

    /**
     * Same layout as getEncrypted, but a missing value yields an empty queue and the text is
     * parsed as an array.
     */
    private JSONArray readQueue() throws Exception {
        String encoded = preferences.getString(QUEUE_CIPHERTEXT_KEY, "");
        if (encoded.isBlank()) return new JSONArray();
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        // Rejects payloads that have no bytes after the IV.
        if (payload.length <= IV_BYTES) throw new IllegalStateException("File hors connexion invalide.");
        byte[] iv = new byte[IV_BYTES];
        byte[] ciphertext = new byte[payload.length - IV_BYTES];
        System.arraycopy(payload, 0, iv, 0, IV_BYTES);
        System.arraycopy(payload, IV_BYTES, ciphertext, 0, ciphertext.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // If the stored bytes do not authenticate under the current key, doFinal throws, and so
        // does every public queue method, because each one reads first.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new JSONArray(new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8));
    }

    private void writeQueue(JSONArray queue) throws Exception {
        putEncrypted(QUEUE_CIPHERTEXT_KEY, queue.toString());
    }

    private void putEncrypted(String storageKey, String plaintext) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        // The keystore draws a new IV for every write; it is saved in front of the ciphertext for
        // the reader.
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, payload, 0, iv.length);
        System.arraycopy(ciphertext, 0, payload, iv.length, ciphertext.length);
        // commit() writes synchronously and returns false on failure. Throwing here means enqueue
        // never returns an id for a record that was not saved.
        if (!preferences.edit()
                .putString(storageKey, Base64.encodeToString(payload, Base64.NO_WRAP))
                .commit()) {
            throw new IllegalStateException("Impossible d’enregistrer les données hors connexion.");
        }
    }

    private String getEncrypted(String storageKey) throws Exception {
        String encoded = preferences.getString(storageKey, "");
        if (encoded.isBlank()) return "";
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        // Any other stored value starts with a 12-byte IV, so a shorter payload cannot be valid.
        if (payload.length <= IV_BYTES) throw new IllegalStateException("Cache hors connexion invalide.");
        byte[] iv = new byte[IV_BYTES];
        byte[] ciphertext = new byte[payload.length - IV_BYTES];
        System.arraycopy(payload, 0, iv, 0, IV_BYTES);
        System.arraycopy(payload, IV_BYTES, ciphertext, 0, ciphertext.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    /**
     * Produces 64 lowercase hex characters from 32 digest bytes. The mask maps each signed byte to
     * 0..255, for example -1 to 255 to "ff", so each byte gives exactly two digits.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(digest.length * 2);
        for (byte item : digest) result.append(String.format("%02x", item & 0xff));
        return result.toString();
    }

    /**
     * The keystore is loaded on every call. The first call creates and persists the key under the
     * alias, and later calls return that same key, so all stored values depend on it.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, so encryption must let the cipher choose the IV. That
        // is why putEncrypted reads getIV() instead of passing one.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
