/*
 * Caches HTTP GET and JSON POST responses on disk, storing one body file and one metadata file per
 * request, both named by a SHA-1 hex key. A cached body is served while it is younger than the
 * caller's max age, judged by the body file's modification time. It is also served at any age when
 * isNetworkAvailable reports offline. Otherwise the network is tried, and a 200 response rewrites
 * both files. Non-200 replies and exceptions fall back to any stale copy, and a null result means
 * nothing could be served.
 */
package app.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;

public final class ResponseCache {
   public final Context context;
   public final File cacheDir;
   /**
    * Defaults to six hours (21,600,000 ms). It is volatile, so a change made on another thread is
    * seen by the next fetchBytes call, which uses it as a lower bound on the max age.
    */
   public volatile long maxAgeMillis;
   /**
    * When true, isNetworkAvailable treats any non-Wi-Fi connection as offline, so fetches serve
    * cached copies of any age and never reach the network on mobile data.
    */
   public volatile boolean wifiOnly;

   public ResponseCache(Context context) {
      this.context = context;
      this.wifiOnly = false;
      this.maxAgeMillis = 21600000L;
      File legacyDir = new File(context.getCacheDir(), "gfs_cache");
      File newDir = new File(context.getCacheDir(), "data_cache");
      // The old directory is renamed only when data_cache does not yet exist, so existing
      // data_cache contents are never replaced; if both exist, the old one is left where it is.
      if (legacyDir.exists() && !newDir.exists()) {
         legacyDir.renameTo(newDir);
      }
      this.cacheDir = newDir;
      if (!this.cacheDir.exists()) {
         this.cacheDir.mkdirs();
      }
      // Deletes every file, whether body, meta or leftover .tmp, last modified more than 24 hours
      // (86,400,000 ms) ago. Cache hits do not touch mtime, so a body survives only if it was
      // rewritten or revalidated by a 304 within the last day.
      File[] staleFiles = this.cacheDir.listFiles();
      if (staleFiles != null) {
         long staleThreshold = System.currentTimeMillis() - 86400000L;
         for (File f : staleFiles) {
            if (f.lastModified() < staleThreshold) f.delete();
         }
      }
   }

   /** Compute ms until the next refresh slot (06:00/12:00/18:00/24:00 UTC). */
   public static long timeUntilNextRefresh() {
      Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
      
      int[] slots = {360, 720, 1080, 1440};
      // At 13:30 UTC nowMinutes is 810 and the first slot above it is 1080 (18:00), so the wait is
      // 270 minutes, or 16,200,000 ms. At 23:59 nowMinutes is 1439 and the 1440 slot gives one
      // minute.
      int waitMinutes = 1440 - nowMinutes;
      for (int i = 0; i < slots.length; i++) {
         if (slots[i] > nowMinutes) {
            waitMinutes = slots[i] - nowMinutes;
            break;
         }
      }
      return waitMinutes * 60000L;
   }

   /** Guess MIME type from file extension when the server omits Content-Type. */
   public static String guessContentType(String url) {
      // Only the end of the URL is checked, so a query string such as ?v=2 after the extension
      // makes the URL fall through to application/octet-stream.
      String lower = url.toLowerCase();
      if (lower.endsWith(".json")) return "application/json";
      if (lower.endsWith(".geojson")) return "application/geo+json";
      if (lower.endsWith(".csv")) return "text/csv";
      if (lower.endsWith(".png")) return "image/png";
      if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
      if (lower.endsWith(".avif")) return "image/avif";
      return "application/octet-stream";
   }

   /**
    * Buffers the whole stream in memory with no size limit and does not close it; callers own the
    * stream.
    */
   public static byte[] readAll(InputStream in) throws IOException {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      while ((n = in.read(chunk)) != -1) bos.write(chunk, 0, n);
      return bos.toByteArray();
   }

   public static byte[] readFile(File f) throws IOException {
      FileInputStream fis = new FileInputStream(f);
      try { return readAll(fis); } finally { fis.close(); }
   }

   public static String hashKey(String url) {
      try {
         // Returns 40 lowercase hex characters of the SHA-1 of the UTF-8 URL, used as the file
         // name stem. If the digest or encoding is unavailable, it falls back to the decimal
         // String.hashCode, which may start with a minus sign.
         byte[] sha = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
         StringBuilder hex = new StringBuilder(40);
         for (byte b : sha) hex.append(String.format("%02x", b));
         return hex.toString();
      } catch (Exception e) {
         return String.valueOf(url.hashCode());
      }
   }

   /** Write atomically via temp file + rename to prevent corruption on crash. */
   public static void writeFileAtomic(File f, byte[] data) throws IOException {
      // The temp file sits beside the target, so the rename stays within the same directory.
      File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
      FileOutputStream fos = new FileOutputStream(tmp);
      try { 
         fos.write(data); 
         fos.getFD().sync(); // Ensure data is physically written before rename
      } finally { 
         fos.close(); 
      }
      tmp.renameTo(f);
   }

   /**
    * Meta file format (4 lines):
    *   line 0: content-type
    *   line 1: always empty (the refresh gate is mtime-only)
    *   line 2: ETag (optional)
    *   line 3: Last-Modified (optional)
    */
   public static void writeMeta(File metaFile, String contentType, String etag, String lastModified) throws IOException {
      StringBuilder sb = new StringBuilder();
      // Nulls become empty lines, and the last line has no trailing newline. Because String.split
      // drops trailing empty strings, a reader can get fewer than four lines, which
      // fetchBytesMaxAge guards against with length checks.
      sb.append(contentType != null ? contentType : "").append("\n");
      sb.append("\n");  // line 1: empty
      sb.append(etag != null ? etag : "").append("\n");
      sb.append(lastModified != null ? lastModified : "");
      writeFileAtomic(metaFile, sb.toString().getBytes("UTF-8"));
   }

   // ── Fetch ────────────────────────────────────────────────────────────────

   public final byte[] fetchBytes(String url) {
      // At 13:30 UTC the next slot is 4.5 hours away, so refreshInterval is 16,200,000 ms; with
      // the default six-hour maxAgeMillis, the max age passed on is 21,600,000 ms. At 23:55 the
      // five-minute wait is first raised to the 10-minute floor.
      long refreshInterval = Math.max(timeUntilNextRefresh(), 600000L);  // 10 min floor — never hammer the server
      // Use at least the refresh interval, but respect maxAgeMillis if it is higher
      return fetchBytesMaxAge(url, Math.max(refreshInterval, maxAgeMillis));
   }

   public final byte[] fetchBytesMaxAge(String url, long maxAge) {
      InputStream is;
      String contentType;
      byte[] bytes;
      String key = hashKey(url);
      File cachedFile = new File(this.cacheDir, key + ".body");
      File metaFile = new File(this.cacheDir, key + ".meta");
      // Offline state is sampled once, so the cache check and the network branch agree even if
      // connectivity changes during the call.
      boolean offline = !isNetworkAvailable();
      boolean exists = cachedFile.exists();

      // Serve from disk cache if fresh, or if offline
      if (exists) {
         long age = System.currentTimeMillis() - cachedFile.lastModified();
         boolean isFresh = age < maxAge;
         // A failed read falls through to the network. When offline, that block is skipped and the
         // call ends in null.
         if (isFresh || offline) {
            try {
               String reason = isFresh ? "Cache hit: " : "Offline fallback: ";
               Log.d("CachingProxy", reason + url);
               return readFile(cachedFile);
            } catch (IOException e) {
               Log.w("CachingProxy", "Cache read failed: " + e.getMessage());
            }
         }
      }

      // Network fetch
      if (!offline) {
         try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
               conn.setConnectTimeout(15000);
               conn.setReadTimeout(30000);
               conn.setInstanceFollowRedirects(true);

               // Send conditional headers to avoid re-downloading unchanged content
               if (exists && metaFile.exists()) {
                  String etag = "";
                  String lastMod = "";
                  try {
                     String meta = new String(readFile(metaFile), "UTF-8");
                     String[] lines = meta.split("\n");
                     if (lines.length > 2) etag = lines[2].trim();
                     if (lines.length > 3) lastMod = lines[3].trim();
                  } catch (Exception e) {}
                  
                  if (!etag.isEmpty()) conn.setRequestProperty("If-None-Match", etag);
                  if (!lastMod.isEmpty()) conn.setRequestProperty("If-Modified-Since", lastMod);
               }

               int code = conn.getResponseCode();
               // A 304 with no cached body falls through to the final return of null, since there
               // is nothing to serve.
               if (code == 304 && exists) {
                  // Not Modified — update mtime to extend cache window
                  cachedFile.setLastModified(System.currentTimeMillis());
                  Log.d("CachingProxy", "304 Not Modified: " + url);
                  try {
                     return readFile(cachedFile);
                  } catch (IOException e) {
                     return null;
                  }
               }

               if (code == 200) {
                  String rawContentType = conn.getContentType();
                  if (rawContentType != null && !rawContentType.isEmpty()) {
                     // Parameters are dropped, so "application/json; charset=utf-8" is stored as
                     // application/json.
                     contentType = rawContentType.split(";")[0].trim();
                  } else {
                     contentType = guessContentType(url);
                  }

                  String etag = conn.getHeaderField("ETag");
                  String lastMod = conn.getHeaderField("Last-Modified");

                  is = conn.getInputStream();
                  try {
                     bytes = readAll(is);
                     is.close();

                     try {
                        // The body is written before the meta file. A failure in either is only
                        // logged, so the downloaded bytes are still returned, and the body's new
                        // mtime restarts its age.
                        writeFileAtomic(cachedFile, bytes);
                        writeMeta(metaFile, contentType, etag, lastMod);
                     } catch (IOException e) {
                        Log.w("CachingProxy", "cache write failed: " + e.getMessage());
                     }
                     Log.d("CachingProxy", "Fetched: " + url + " (" + bytes.length + " bytes)");
                     return bytes;
                  } finally {
                     is.close();
                  }
               }

               // Any other response: fall back to the cached copy, if there is one
               if (exists) {
                  try {
                     return readFile(cachedFile);
                  } catch (IOException e) {
                     return null;
                  }
               }
            } finally {
               conn.disconnect();
            }

         } catch (Exception e) {
            Log.w("CachingProxy", "fetchBytes failed for " + url + ": " + e.getMessage());
            // If network fails, return whatever is on disk as last resort
            if (exists) {
               try {
                  return readFile(cachedFile);
               } catch (IOException fe) {}
            }
         }
      }
      // Reached when offline with no readable copy, or online with no cached body after a non-200
      // response or an exception.
      return null;
   }

   /**
    * POST the given JSON body and return the response body, disk-cached under
    * a key made from the URL and a hash of the body. Mirrors {@link #fetchBytes}:
    * serves a fresh-or-offline copy straight from disk and only hits the
    * network when the cached copy is older than maxAge.
    */
   public final byte[] postBytes(String url, byte[] requestBody, long maxAge) {
      InputStream input;
      byte[] payload;
      String contentType;
      String bodyHash = "";
      // An empty body leaves bodyHash empty, so every empty POST to a URL shares one key.
      // requestBody must be non-null because its length is read.
      if (requestBody.length > 0) {
         try {
            byte[] sha = MessageDigest.getInstance("SHA-1").digest(requestBody);
            StringBuilder hex = new StringBuilder(40);
            for (byte b : sha) hex.append(String.format("%02x", b));
            bodyHash = hex.toString();
         } catch (Exception e) {
            // Without SHA-1 the key part is the body length alone, for example "17" for a 17-byte
            // body.
            bodyHash = String.valueOf(requestBody.length);
         }
      }
      // The |POST| marker and body hash keep POST entries apart from GET entries for the same URL,
      // which hash the URL alone.
      String key = hashKey(url + "|POST|" + bodyHash);
      File cachedFile = new File(this.cacheDir, key + ".body");
      File metaFile = new File(this.cacheDir, key + ".meta");
      boolean offline = !isNetworkAvailable();
      boolean exists = cachedFile.exists();

      if (exists) {
         long age = System.currentTimeMillis() - cachedFile.lastModified();
         boolean isFresh = age < maxAge;
         if (isFresh || offline) {
            try {
               String reason = isFresh ? "POST cache hit: " : "POST offline fallback: ";
               Log.d("CachingProxy", reason + url);
               return readFile(cachedFile);
            } catch (IOException e) {
               Log.w("CachingProxy", "POST cache read failed: " + e.getMessage());
            }
         }
      }

      if (!offline) {
         try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
               conn.setConnectTimeout(15000);
               conn.setReadTimeout(30000);
               conn.setInstanceFollowRedirects(true);
               conn.setRequestMethod("POST");
               conn.setDoOutput(true);
               conn.setRequestProperty("Content-Type", "application/json");
               // No conditional headers are sent here, so every stale POST entry is downloaded
               // again in full.
               if (requestBody.length > 0) {
                  OutputStream os = conn.getOutputStream();
                  try {
                     os.write(requestBody);
                  } finally {
                     os.close();
                  }
               }

               int code = conn.getResponseCode();
               if (code == 200) {
                  String rawContentType = conn.getContentType();
                  // Defaults to application/json when the server sends no type, whereas
                  // fetchBytesMaxAge guesses the type from the URL.
                  contentType = (rawContentType == null || rawContentType.isEmpty())
                     ? "application/json"
                     : rawContentType.split(";")[0].trim();

                  input = conn.getInputStream();
                  try {
                     payload = readAll(input);
                     input.close();

                     try {
                        writeFileAtomic(cachedFile, payload);
                        // No validators are stored, so this meta file holds only the content type.
                        writeMeta(metaFile, contentType, null, null);
                     } catch (IOException e) {
                        Log.w("CachingProxy", "POST cache write failed: " + e.getMessage());
                     }
                     Log.d("CachingProxy", "POST fetched: " + url + " (" + payload.length + " bytes)");
                     return payload;
                  } finally {
                     input.close();
                  }
               }

               // Any other response: fall back to the cached copy, if there is one
               if (exists) {
                  try {
                     return readFile(cachedFile);
                  } catch (IOException e) {
                     return null;
                  }
               }
            } finally {
               conn.disconnect();
            }

         } catch (Exception e) {
            Log.w("CachingProxy", "fetchBytesPost failed for " + url + ": " + e.getMessage());
            if (exists) {
               try {
                  return readFile(cachedFile);
               } catch (IOException fe) {}
            }
         }
      }
      return null;
   }

   public final boolean isNetworkAvailable() {
      ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
      // A missing manager, active network or capability set each counts as offline, which makes
      // fetches serve cached copies of any age.
      if (cm == null) return false;
      Network network = cm.getActiveNetwork();
      if (network == null) return false;
      NetworkCapabilities caps = cm.getNetworkCapabilities(network);
      if (caps == null) return false;
      // With wifiOnly set, non-Wi-Fi networks count as offline.
      if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
         return !this.wifiOnly || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
      }
      return false;
   }
}
