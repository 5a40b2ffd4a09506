/*
 * Tests ResponseCache against a local HTTP server that is started before each test and stopped
 * after it. The server's handler counts requests, records the If-None-Match header, and answers
 * "body N" followed by the request body with ETag "v1" and the current status, or 304 when the
 * client sends that ETag back. Network state comes from Robolectric's ConnectivityManager shadow
 * through setNetwork, starting on Wi-Fi, so tests can switch to cellular or to no network. The
 * request counter shows which calls reached the server and which were answered from the stored
 * copy.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class ResponseCacheTest {

  private static final long HOUR = 3600000L;

  private final Context context = RuntimeEnvironment.getApplication();
  private final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
  private final AtomicInteger requests = new AtomicInteger();
  private volatile int status = 200;
  private volatile String ifNoneMatch;
  private HttpServer server;
  private String url;
  private ResponseCache cache;

  /** Answers "body N" (N counting requests, then the request body) with ETag "v1", or 304 for it. */
  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port, which is read back from getAddress when the url is
    // built.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The count goes up before the reply is built, so the first request is answered with "body
      // 1".
      int n = requests.incrementAndGet();
      ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
      // A GET has an empty body, so its reply is just "body N"; a first POST of {"q":1} gets body
      // 1{"q":1}.
      byte[] body = ("body " + n + new String(ResponseCache.readAll(exchange.getRequestBody()),
          StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      if ("\"v1\"".equals(ifNoneMatch)) {
        // Length -1 sends the 304 with no body.
        exchange.sendResponseHeaders(304, -1);
      } else {
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        // status is volatile because a test changes it on its own thread while the server thread
        // reads it; a 500 still carries the body and the ETag.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/data.json";
    setNetwork(NetworkCapabilities.TRANSPORT_WIFI);
    cache = new ResponseCache(context);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  /** An internet network on the given transport, or none at all for null. */
  private void setNetwork(Integer transport) {
    // For null the default network is marked inactive and no capabilities are attached.
    shadowOf(connectivity).setDefaultNetworkActive(transport != null);
    if (transport == null) return;
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(caps).addTransportType(transport);
    // The capabilities are attached to the network getActiveNetwork reports.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
  }

  private static String text(byte[] bytes) {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  @Test
  public void getIsStoredServedFromDiskAndRevalidatedWithItsETag() {
    assertEquals("body 1", text(cache.fetchBytesMaxAge(url, HOUR)));
    // A second call within the hour gets the same body with no new request.
    assertEquals("body 1", text(cache.fetchBytesMaxAge(url, HOUR)));
    assertEquals(1, requests.get());

    // A max age of 0 makes the stored copy stale.
    assertEquals("body 1", text(cache.fetchBytesMaxAge(url, 0)));
    // The stale copy is revalidated: the server sees the stored ETag, answers 304, and the cache
    // still returns "body 1" rather than a new "body 2".
    assertEquals(2, requests.get());
    assertEquals("\"v1\"", ifNoneMatch);
  }

  @Test
  public void postIsStoredUnderUrlAndBody() {
    byte[] query = "{\"q\":1}".getBytes(StandardCharsets.UTF_8);
    assertEquals("body 1{\"q\":1}", text(cache.postBytes(url, query, HOUR)));
    // The same URL and body within the hour is a hit, so the count stays at 1.
    assertEquals("body 1{\"q\":1}", text(cache.postBytes(url, query, HOUR)));
    assertEquals(1, requests.get());

    byte[] other = "{\"q\":2}".getBytes(StandardCharsets.UTF_8);
    // A different body misses the stored entry, so the server is asked again and its count of 2
    // shows up in the reply.
    assertEquals("body 2{\"q\":2}", text(cache.postBytes(url, other, HOUR)));
  }

  @Test
  public void offlineServesTheStoredCopyWhateverItsAge() {
    byte[] stored = cache.fetchBytesMaxAge(url, HOUR);

    setNetwork(null);
    // With no network even a max age of 0 is served from disk, and a URL that was never fetched
    // gives null.
    assertArrayEquals(stored, cache.fetchBytesMaxAge(url, 0));
    assertNull(cache.fetchBytesMaxAge(url + "?other", HOUR));

    setNetwork(NetworkCapabilities.TRANSPORT_CELLULAR);
    // With wifiOnly set, cellular is handled like no network: the stale GET comes from disk and a
    // POST that has no stored copy gives null.
    cache.wifiOnly = true;
    assertArrayEquals(stored, cache.fetchBytesMaxAge(url, 0));
    assertNull(cache.postBytes(url, new byte[0], HOUR));
    assertEquals(1, requests.get());
  }

  @Test
  public void serverErrorFallsBackToTheStoredCopy() {
    byte[] stored = cache.postBytes(url, new byte[0], HOUR);
    status = 500;
    // The 500 reply still counts as a request, yet the caller gets the earlier stored body.
    assertArrayEquals(stored, cache.postBytes(url, new byte[0], 0));
    assertEquals(2, requests.get());
  }

  @Test
  public void nextRefreshIsTheNextSixHourSlot() {
    Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // The wait is expected in whole minutes from 1 to 360, ending on a multiple of six hours UTC;
    // at 07:30 (minute 450) a wait of 270 gives 720, and 720 % 360 = 0.
    long wait = ResponseCache.timeUntilNextRefresh();
    int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
    long waitMinutes = wait / 60000L;
    assertEquals(0, wait % 60000L);
    assertTrue(waitMinutes >= 1 && waitMinutes <= 360);
    // A minute that turns between the two readings shortens the wait by one.
    long slot = (minutes + waitMinutes) % 360;
    assertTrue("wait " + waitMinutes + " at minute " + minutes, slot == 0 || slot == 359);
  }
}
