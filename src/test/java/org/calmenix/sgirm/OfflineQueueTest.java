/*
 * Drives the SGIRMNativeQueue bridge by name, as page scripts do, and checks the offline write
 * queue and the per-account caches it keeps. The queue's state is read back through pending, a
 * JSON array of records. The one exception is a direct look at the stored preference, to check
 * that it does not hold the records as plain text.
 */
package org.calmenix.sgirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
  /**
   * Each test appends the action, so signals and decisions give distinct URLs and so distinct
   * cache keys.
   */
  private static final String API = "https://www.portal.example/veille-sanitaire/api.php?action=";

  private Activity activity;
  private Object queue;

  @Before
  public void setUp() throws Exception {
    Host.install();
    activity = Host.launch().get();
    queue = Host.bridge(activity, "SGIRMNativeQueue");
  }

  private JSONArray pending() throws Exception {
    return new JSONArray((String) Host.call(queue, "pending"));
  }

  @Test
  public void queueKeepsEncryptedWritesUntilAcknowledgedAndRefusesWhenFull() throws Exception {
    String first = (String) Host.call(queue, "enqueue", "{\"url\":\"" + API + "signal\",\"account\":\"7\"}");
    String second = (String) Host.call(queue, "enqueue", "{\"url\":\"" + API + "decision\",\"account\":\"7\"}");
    JSONArray records = pending();
    assertEquals(2, records.length());
    // Records come back in enqueue order, each under the id that enqueue returned and in state
    // pending.
    assertEquals(first, records.getJSONObject(0).getString("id"));
    assertEquals("pending", records.getJSONObject(1).getString("state"));

    Host.call(queue, "markAttempt", first);
    assertEquals(1, pending().getJSONObject(0).getInt("attempts"));
    // markFailed with status 422 takes the record out of pending, so the second record becomes the
    // first.
    Host.call(queue, "markFailed", first, 422, "Donnée invalide");
    assertEquals(second, pending().getJSONObject(0).getString("id"));
    assertEquals(1, pending().length());
    Host.call(queue, "acknowledge", second);
    assertEquals(0, pending().length());

    String stored = activity.getSharedPreferences("sgirm_offline_sync", Context.MODE_PRIVATE)
        .getString("queue_ciphertext", "");
    assertFalse(stored.isEmpty());
    // Neither a URL fragment nor the word failed appears in the stored value.
    assertFalse(stored.contains("signal") || stored.contains("failed"));

    // The failed record still counts towards the limit of 100.
    for (int count = 1; count < 100; count++) Host.call(queue, "enqueue", "{}");
    try {
      Host.call(queue, "enqueue", "{}");
      fail("a full queue takes no more");
    } catch (InvocationTargetException refused) {
      // The bridge's exception arrives as the cause of the InvocationTargetException that
      // reflection throws.
      assertTrue(refused.getCause().getMessage().startsWith("La file hors connexion est pleine."));
    }
    assertEquals(99, pending().length());
  }

  @Test
  public void accountSessionAndCachesAreKeptPerAccountAndUrl() throws Exception {
    Host.call(queue, "setActiveAccount", "7");
    assertEquals("7", Host.call(queue, "getActiveAccount"));
    Host.call(queue, "cacheSession", "{\"user\":{\"id\":7}}");
    assertEquals("{\"user\":{\"id\":7}}", Host.call(queue, "cachedSession"));
    Host.call(queue, "cacheReference", "{\"ok\":true}");
    assertEquals("{\"ok\":true}", Host.call(queue, "cachedReference"));

    Host.call(queue, "cacheResponse", "7", API + "signals", "{\"rows\":[1]}");
    assertEquals("{\"rows\":[1]}", Host.call(queue, "cachedResponse", "7", API + "signals"));
    // Responses are cached per account and URL; another account or another URL gives an empty
    // string, not null.
    assertEquals("", Host.call(queue, "cachedResponse", "8", API + "signals"));
    assertEquals("", Host.call(queue, "cachedResponse", "7", API + "decisions"));

    // Clearing the account empties its id and session, but the reference cache survives.
    Host.call(queue, "clearActiveAccount");
    assertEquals("", Host.call(queue, "getActiveAccount"));
    assertEquals("", Host.call(queue, "cachedSession"));
    assertEquals("{\"ok\":true}", Host.call(queue, "cachedReference"));
  }
}
