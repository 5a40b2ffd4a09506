/*
 * Collects geolocated events from several public feeds and turns them into OsintEvent lists, and
 * also carries Android platform helpers that the feed code does not use. Each fetch method reads
 * bytes through the ResponseCache with a maximum age and parses JSON or CSV. It maps each record
 * to coordinates, a type string, a 1–5 confidence and an optional UTC start time, skips malformed
 * records one at a time, and caps the list size. Date strings go through two shared parsers that
 * build UTC Calendar values. The class also checks package signing certificates, sends a binder
 * request to an app set service, reports fixed reward and adapter status values, and chooses
 * between local and remote module versions according to the kind set at construction.
 */
package app.solrotix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Parcel;
import android.util.Log;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.appset.zza;
import com.google.android.gms.internal.ads.ai1;
import com.google.android.gms.internal.ads.v_2;

import app.support.ResponseCache;
import events.EventComparator;
import events.OsintEvent;
import callbacks.ConfigHolder;
import callbacks.ResultCallback;
import async.PendingTask;
import adapter.AdapterFactory;
import adapter.AdapterInstance;
import impl.AdapterImpl;
import remote.ModuleUpdater;
import modules.ModuleLoader;
import modules.ModuleVersions;
import appset.AppSetClient;
import appset.AppSetConfig;
import appset.AppSetService;
import appset.ClientKey;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches SOLROTIX event data from multiple sources.
 */
public final class SolrotixDataService implements RewardItem, AdapterStatus, AdapterFactory, ModuleLoader, ModuleUpdater {
    /**
     * Log tag used by the error and warning messages of the fetch methods.
     */
    private static final String TAG = "SolrotixDataService";

    /**
     * Conflict list endpoint. It is POSTed with an empty body, and the parser expects a JSON array
     * whose entries carry shortName.
     */
    private static final String GEOCONFIRMED_CONFLICTS_URL = "https://geoconfirmed.org/api/Conflict";
    /**
     * Placemark base path. fetchGeoConfirmedConflicts appends the conflict shortName and /0/500 to
     * it before POSTing.
     */
    private static final String GEOCONFIRMED_PLACEMARKS_URL = "https://geoconfirmed.org/api/Placemark/v2/";
    /**
     * GeoJSON feature collection read with a plain GET. Its point coordinates are in longitude,
     * latitude order.
     */
    private static final String GITHUB_INCIDENTS_URL = "https://raw.githubusercontent.com/sample-author/Iran-Israel-War-2026-SOLROTIX-Data/main/exports/latest/incidents_targets.geojson";

    public static SolrotixDataService shared;
    /**
     * Selects the branch in selectModule. 11 prefers the remote version; every other value,
     * including the 14 set by the AppSetConfig constructor, compares both versions.
     */
    public final int kind;

    public SolrotixDataService(int kind) {
        this.kind = kind;
    }

    /**
     * The config argument is not read; this constructor only fixes kind at 14.
     */
    public SolrotixDataService(AppSetConfig config) {
        kind = 14;
    }

    /**
     * Fetch conflict events from GeoConfirmed + GitHub incidents.
     */
    public static ArrayList<OsintEvent> fetchConflicts(ResponseCache cache, long cacheMaxAge) {
        ArrayList<OsintEvent> conflicts = new ArrayList<OsintEvent>();

        // 1. GeoConfirmed conflict placemarks
        try {
            // Each source runs in its own try, so a failure in one still lets the other add its
            // events. Events are appended to the shared list as they are parsed, so a source that
            // fails partway keeps what it had already added.
            fetchGeoConfirmedConflicts(cache, cacheMaxAge, conflicts);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching GeoConfirmed conflicts", e);
        }

        // 2. GitHub SOLROTIX incidents
        try {
            fetchGitHubConflicts(cache, cacheMaxAge, conflicts);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching GitHub conflicts", e);
        }

        // Sort, limit to 500 total
        Collections.sort(conflicts, new EventComparator());
        // Truncation comes after sorting, so the 500 kept are the first ones in EventComparator
        // order. A list of 500 or fewer is returned unchanged.
        if (conflicts.size() > 500) {
            conflicts = new ArrayList<OsintEvent>(conflicts.subList(0, 500));
        }

        return conflicts;
    }

    /**
     * Fetch disaster events from GDACS GeoJSON feed.
     */
    public static ArrayList<OsintEvent> fetchDisasters(ResponseCache cache, long cacheMaxAge) {
        ArrayList<OsintEvent> disasters = new ArrayList<OsintEvent>();
        try {
            // The query asks GDACS for green, orange and red alerts with no country or date filter
            // and at most 200 events; the local cap of 200 below repeats that limit.
            String url = "https://www.gdacs.org/gdacsapi/api/events/geteventlist/" +
                    "SEARCH?alertlevel=green;orange;red&eventlist=&country=&fromDate=&toDate=&limit=200";
            byte[] response = cache.fetchBytesMaxAge(url, cacheMaxAge);
            // A null response yields an empty list rather than an error.
            if (response == null) return disasters;

            String json = new String(response, "UTF-8");
            JSONObject root = new JSONObject(json);
            JSONArray features = root.optJSONArray("features");
            if (features == null) return disasters;

            // Each feature is parsed in its own try, so a bad coordinate or property skips only
            // that feature.
            for (int i = 0; i < features.length(); i++) {
                try {
                    JSONObject feature = features.getJSONObject(i);
                    JSONObject geometry = feature.optJSONObject("geometry");
                    if (geometry == null) continue;

                    JSONArray coords = geometry.optJSONArray("coordinates");
                    if (coords == null || coords.length() < 2) continue;

                    JSONObject props = feature.optJSONObject("properties");
                    if (props == null) continue;

                    OsintEvent evt = new OsintEvent();
                    // Index 0 is read as longitude and index 1 as latitude, following GeoJSON
                    // point order.
                    evt.longitude = (float) coords.getDouble(0);
                    evt.latitude = (float) coords.getDouble(1);
                    evt.type = "disaster";

                    // Map alert score to confidence (1-5)
                    double alertScore = props.optDouble("alertscore", 0);
                    // For example, alertscore 1.5 gives 1.5 / 0.8 = 1.875, truncated to 1, plus 1
                    // = 2. A missing score gives 1, and any score of 3.2 or more clamps to 5.
                    evt.confidence = Math.min(5, Math.max(1, (int)(alertScore / 0.8) + 1));

                    // Alert level
                    String alertLevel = props.optString("alertlevel", "green");
                    evt.iconResId = alertLevel; // store alert level in iconResId field

                    String dateStr = props.optString("fromdate", null);
                    if (dateStr != null && !dateStr.isEmpty()) {
                        try {
                            // A parse failure sets the start time to 0. A missing or empty
                            // fromdate leaves the field as the new OsintEvent set it.
                            evt.disruptionStartMillis = parseIsoDateMillis(dateStr);
                        } catch (Exception e) {
                            evt.disruptionStartMillis = 0;
                        }
                    }

                    disasters.add(evt);
                } catch (Exception e) {
                    Log.w(TAG, "Error parsing disaster feature", e);
                }
            }

            if (disasters.size() > 200) {
                disasters = new ArrayList<OsintEvent>(disasters.subList(0, 200));
            }
        } catch (Exception e) {
            // Download, decoding and top-level JSON errors are logged here. They occur before the
            // loop, so the list comes back empty.
            Log.e(TAG, "Error fetching disasters", e);
        }
        return disasters;
    }

    /**
     * Fetch fire events from NASA FIRMS CSV (MODIS 24h global data).
     */
    public static ArrayList<OsintEvent> fetchFires(ResponseCache cache, long cacheMaxAge) {
        ArrayList<OsintEvent> fires = new ArrayList<OsintEvent>();
        try {
            // MODIS global active fires, last 24 hours
            String url = "https://firms.modaps.eosdis.nasa.gov/data/active_fire/" +
                    "modis-c6.1/csv/MODIS_C6_1_Global_24h.csv";
            byte[] response = cache.fetchBytesMaxAge(url, cacheMaxAge);
            if (response == null) return fires;

            String csv = new String(response, "UTF-8");
            // The header row is read first so that columns can be found by name instead of by
            // fixed position.
            BufferedReader reader = new BufferedReader(new StringReader(csv));
            String headerLine = reader.readLine();
            if (headerLine == null) return fires;

            // Parse header to find column indices
            String[] headers = headerLine.split(",");
            // -1 marks a column the header lacks. Each later use of an optional column checks its
            // index against both -1 and the row length.
            int latIdx = -1, lonIdx = -1, dateIdx = -1, confIdx = -1, frpIdx = -1, timeIdx = -1;
            for (int i = 0; i < headers.length; i++) {
                String h = headers[i].trim().toLowerCase();
                if (h.equals("latitude")) latIdx = i;
                else if (h.equals("longitude")) lonIdx = i;
                else if (h.equals("brightness")) { /* skip, use frp */ }
                else if (h.equals("confidence")) confIdx = i;
                else if (h.equals("frp")) frpIdx = i;
                else if (h.equals("acq_date")) dateIdx = i;
                else if (h.equals("acq_time")) timeIdx = i;
            }

            // Rows cannot be placed without both coordinates, so a header missing either one
            // returns an empty list.
            if (latIdx < 0 || lonIdx < 0) return fires;

            // Aggregate within 0.1° grid cells
            HashMap<String, OsintEvent> grid = new HashMap<String, OsintEvent>();

            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    String[] parts = line.split(",");
                    // Rows too short to hold both coordinate columns are skipped before any
                    // parsing.
                    if (parts.length <= Math.max(latIdx, lonIdx)) continue;

                    // Filter low confidence (numeric or named levels)
                    if (confIdx >= 0 && confIdx < parts.length) {
                        String conf = parts[confIdx].trim();
                        // Skip if numeric <= 50, or named and neither "nominal" nor "high"
                        try {
                            // For example, "50" is dropped and "51" is kept. A non-numeric value
                            // such as "low" is dropped, while "nominal" or "HIGH" is kept. An
                            // empty field fails parseInt and is then dropped as an unknown name.
                            int confVal = Integer.parseInt(conf);
                            if (confVal <= 50) continue;
                        } catch (NumberFormatException e) {
                            String confLower = conf.toLowerCase();
                            if (!confLower.equals("nominal") && !confLower.equals("high")) continue;
                        }
                    }

                    float lat = Float.parseFloat(parts[latIdx].trim());
                    float lon = Float.parseFloat(parts[lonIdx].trim());

                    float frp = 0;
                    if (frpIdx >= 0 && frpIdx < parts.length) {
                        // An absent or unparsable FRP stays 0, which still produces an event, with
                        // confidence 1.
                        try { frp = Float.parseFloat(parts[frpIdx].trim()); } catch (NumberFormatException e) {}
                    }

                    // Grid key: 0.1° cells
                    int gridLat = (int)Math.floor(lat * 10);
                    int gridLon = (int)Math.floor(lon * 10);
                    String key = gridLat + "," + gridLon;

                    OsintEvent existing = grid.get(key);
                    // Only the strongest fire per cell is kept. A later row replaces the stored
                    // event only when its FRP is strictly greater, so ties keep the first row
                    // seen.
                    if (existing != null && existing.fireIntensity >= frp) continue;

                    OsintEvent evt = new OsintEvent();
                    evt.latitude = lat;
                    evt.longitude = lon;
                    evt.type = "fire";
                    // Confidence, set just below, is frp / 20 + 1 clamped to 1–5. An FRP of 45
                    // gives 2 + 1 = 3, and any FRP of 80 or more gives 5.
                    evt.fireIntensity = frp;
                    // Map FRP (fire radiative power) to confidence 1-5
                    evt.confidence = Math.min(5, Math.max(1, (int)(frp / 20) + 1));

                    if (dateIdx >= 0 && dateIdx < parts.length) {
                        try {
                            String acqDate = parts[dateIdx].trim(); // YYYY-MM-DD
                            // A missing time column falls back to "0000", which means midnight UTC
                            // on the acquisition date.
                            String acqTime = (timeIdx >= 0 && timeIdx < parts.length)
                                    ? parts[timeIdx].trim() : "0000";
                            evt.disruptionStartMillis = parseFireDateMillis(acqDate, acqTime);
                        } catch (Exception e) {
                            evt.disruptionStartMillis = 0;
                        }
                    }

                    grid.put(key, evt);
                } catch (Exception e) {
                    // Skip malformed line
                }
            }

            // The list holds one event per occupied cell. Because it comes from a HashMap, the
            // 1000-event cap below keeps the first 1000 in the map's iteration order.
            fires.addAll(grid.values());

            if (fires.size() > 1000) {
                fires = new ArrayList<OsintEvent>(fires.subList(0, 1000));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error fetching fires", e);
        }
        return fires;
    }

    /**
     * Parse FIRMS date (YYYY-MM-DD) + time (HHMM) to epoch millis (UTC).
     */
    public static long parseFireDateMillis(String dateStr, String timeStr) {
        // Expects three dash-separated numbers. Fewer parts return 0, and non-numeric parts throw
        // NumberFormatException, which fetchFires catches, setting the time to 0.
        String[] parts = dateStr.split("-");
        if (parts.length < 3) return 0;
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);

        int hour = 0, minute = 0;
        // Four or more characters give hour and minute, so "0930" is 09:30. Two or three
        // characters give only the hour from the first two, so "130" reads as hour 13. Shorter or
        // null strings mean midnight.
        if (timeStr != null && timeStr.length() >= 4) {
            hour = Integer.parseInt(timeStr.substring(0, 2));
            minute = Integer.parseInt(timeStr.substring(2, 4));
        } else if (timeStr != null && timeStr.length() >= 2) {
            hour = Integer.parseInt(timeStr.substring(0, 2));
        }

        // Calendar months are zero-based, hence month - 1. Milliseconds are cleared because
        // getInstance starts from the current instant and would otherwise keep its millisecond
        // value.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(year, month - 1, day, hour, minute, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Makes one request for the conflict list, then one request per conflict, each through the
     * cache with the same max age and as a POST with an empty body. Errors reading the list itself
     * propagate to fetchConflicts. Errors for one conflict or one placemark are logged and
     * skipped.
     */
    public static void fetchGeoConfirmedConflicts(ResponseCache cache, long cacheMaxAge,
            ArrayList<OsintEvent> out) throws UnsupportedEncodingException, JSONException {
        // Step 1: Get conflict list
        byte[] response = cache.postBytes(GEOCONFIRMED_CONFLICTS_URL, new byte[0], cacheMaxAge);
        if (response == null) return;

        JSONArray conflicts = new JSONArray(new String(response, "UTF-8"));
        // One timestamp is taken before the loop so that every placemark's age is measured from
        // the same instant.
        long nowMillis = System.currentTimeMillis();

        // Step 2: Fetch placemarks for each conflict
        for (int i = 0; i < conflicts.length(); i++) {
            JSONObject conflict = conflicts.getJSONObject(i);
            String shortName = conflict.optString("shortName", null);
            // A conflict without a shortName cannot form a placemark URL and is skipped.
            if (shortName == null || shortName.isEmpty()) continue;

            try {
                String placemarkUrl = GEOCONFIRMED_PLACEMARKS_URL + shortName + "/0/500";
                byte[] pmResponse = cache.postBytes(placemarkUrl, new byte[0], cacheMaxAge);
                if (pmResponse == null) continue;

                JSONArray placemarks = new JSONArray(new String(pmResponse, "UTF-8"));
                for (int j = 0; j < placemarks.length(); j++) {
                    try {
                        JSONObject pm = placemarks.getJSONObject(j);
                        JSONArray coords = pm.optJSONArray("coordinates");
                        if (coords == null || coords.length() < 2) continue;

                        OsintEvent evt = new OsintEvent();
                        evt.latitude = (float) coords.getDouble(0);
                        evt.longitude = (float) coords.getDouble(1);
                        evt.type = "conflict";

                        String dateStr = pm.optString("date", null);
                        if (dateStr != null && !dateStr.isEmpty()) {
                            try {
                                evt.disruptionStartMillis = parseIsoDateMillis(dateStr);
                            } catch (Exception e) {
                                evt.disruptionStartMillis = 0;
                            }
                        }

                        // Confidence falls with age: under one day gives 5, under seven days 4,
                        // under thirty days 3, and older 2. A placemark dated three days ago gets
                        // 4, and a future date gives a negative age and so 5. A missing date, or
                        // one parsed to 0, gives 2.
                        if (evt.disruptionStartMillis > 0) {
                            long ageMillis = nowMillis - evt.disruptionStartMillis;
                            long oneDay = 86400000L;
                            if (ageMillis < oneDay) evt.confidence = 5;
                            else if (ageMillis < 7 * oneDay) evt.confidence = 4;
                            else if (ageMillis < 30 * oneDay) evt.confidence = 3;
                            else evt.confidence = 2;
                        } else {
                            evt.confidence = 2;
                        }

                        out.add(evt);
                    } catch (Exception e) {
                        Log.w(TAG, "Error parsing placemark", e);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Error fetching placemarks for " + shortName, e);
            }
        }
    }

    /**
     * Every incident here gets a fixed confidence of 4 whatever its age. A feature without
     * properties is still kept, only without a start time. Errors reading or parsing the top-level
     * document propagate to fetchConflicts.
     */
    public static void fetchGitHubConflicts(ResponseCache cache, long cacheMaxAge,
            ArrayList<OsintEvent> out) throws UnsupportedEncodingException, JSONException {
        byte[] response = cache.fetchBytesMaxAge(GITHUB_INCIDENTS_URL, cacheMaxAge);
        if (response == null) return;

        JSONObject geojson = new JSONObject(new String(response, "UTF-8"));
        JSONArray features = geojson.optJSONArray("features");
        if (features == null) return;

        for (int i = 0; i < features.length(); i++) {
            try {
                JSONObject feature = features.getJSONObject(i);

                // GeoJSON uses [lng, lat] order!
                JSONObject geometry = feature.optJSONObject("geometry");
                if (geometry == null) continue;
                JSONArray coords = geometry.optJSONArray("coordinates");
                if (coords == null || coords.length() < 2) continue;

                OsintEvent evt = new OsintEvent();
                evt.longitude = (float) coords.getDouble(0); // index 0 = lng
                evt.latitude = (float) coords.getDouble(1);  // index 1 = lat
                evt.type = "conflict";
                evt.confidence = 4;

                JSONObject props = feature.optJSONObject("properties");
                if (props != null) {
                    String dateStr = props.optString("date", null);
                    if (dateStr != null && !dateStr.isEmpty()) {
                        try {
                            evt.disruptionStartMillis = parseIsoDateMillis(dateStr);
                        } catch (Exception e) {
                            evt.disruptionStartMillis = 0;
                        }
                    }
                }

                out.add(evt);
            } catch (Exception e) {
                Log.w(TAG, "Error parsing GitHub feature", e);
            }
        }
    }

    /**
     * Normalizes the string before splitting: a trailing Z is dropped and every T becomes a space.
     * "yyyy-MM-ddTHH:mm:ssZ" and "yyyy-MM-dd HH:mm:ss" therefore both split into a date part and a
     * time part, and the result is read as UTC.
     */
    public static long parseIsoDateMillis(String dateStr) {
        // Handle both "yyyy-MM-ddTHH:mm:ssZ" and "yyyy-MM-dd HH:mm:ss" formats
        dateStr = dateStr.trim();
        if (dateStr.endsWith("Z")) {
            dateStr = dateStr.substring(0, dateStr.length() - 1);
        }
        dateStr = dateStr.replace('T', ' ');
        String[] parts = dateStr.split(" ");
        String datePart = parts[0];
        String timePart = parts.length > 1 ? parts[1] : "";

        String[] dp = datePart.split("-");
        // A date part without three dash-separated fields returns 0, which callers treat like a
        // missing date.
        if (dp.length < 3) return 0;
        int year = Integer.parseInt(dp[0]);
        int month = Integer.parseInt(dp[1]);
        int day = Integer.parseInt(dp[2]);

        int hour = 0, minute = 0, second = 0;
        // Missing time fields default to zero, so a date-only string means midnight UTC.
        // Fractional seconds are cut at the dot, so "12:05:09.750" gives 12:05:09.
        if (!timePart.isEmpty()) {
            String[] tp = timePart.split(":");
            if (tp.length >= 1) hour = Integer.parseInt(tp[0]);
            if (tp.length >= 2) minute = Integer.parseInt(tp[1]);
            if (tp.length >= 3) second = Integer.parseInt(tp[2].split("\\.")[0]);
        }

        // As in parseFireDateMillis, the month is shifted to zero-based and milliseconds are
        // cleared, so equal inputs give equal values.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(year, month - 1, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the candidate equal to the package's single signature, or null.
     */
    public static final CertData findMatchingSignature(PackageInfo info, CertData... candidates) {
        Signature[] signatures = info.signatures;
        if (signatures != null) {
            // A package signed with several certificates never matches, even when one of them is a
            // candidate. A null signature array also returns null.
            if (signatures.length != 1) {
                Log.w("GoogleSignatureVerifier", "Package has more than one signature.");
                return null;
            }
            // The single signature's raw bytes are wrapped, and each candidate is compared with
            // equals in array order, so the first equal candidate is returned.
            CertBytes actual = new CertBytes(info.signatures[0].toByteArray());
            for (int i = 0; i < candidates.length; i++) {
                if (candidates[i].equals(actual)) {
                    return candidates[i];
                }
            }
        }
        return null;
    }

    /**
     * Returns false for a null PackageInfo or one without signatures. For the two packages named
     * below, the install flags decide how many certificates are accepted; any other package is
     * compared against the whole TrustedCerts.VALUES list.
     */
    public static final boolean isGoogleSigned(PackageInfo info) {
        boolean checkAll = true;
        if (info != null
                && ("com.android.vending".equals(info.packageName) || "com.google.android.gms".equals(info.packageName))) {
            // If either of these packages has a null ApplicationInfo, the check falls back to the
            // first certificate only.
            ApplicationInfo applicationInfo = info.applicationInfo;
            // Only system or updated system installs are checked against every known certificate
            checkAll = applicationInfo != null && (applicationInfo.flags & 0x81) != 0;
        }
        // 0x81 combines ApplicationInfo.FLAG_SYSTEM (0x1) and FLAG_UPDATED_SYSTEM_APP (0x80), so
        // either flag is enough. When checkAll is false, only TrustedCerts.VALUES[0] is accepted,
        // so a non-system install of either package must match that entry alone.
        return info != null && info.signatures != null
                && (checkAll
                        ? findMatchingSignature(info, TrustedCerts.VALUES)
                        : findMatchingSignature(info, TrustedCerts.VALUES[0])) != null;
    }

    /**
     * Builds the adapter from four fields of the config, cast to the types AdapterImpl takes. A
     * field holding another type fails with ClassCastException.
     */
    @Override
    public AdapterInstance create(ai1 config) {
        return new AdapterImpl((Context) config.n, (String) config.o, (ConfigHolder) config.p, config.m);
    }

    /**
     * Sends one binder call to the app set service. The request and a callback wrapping the
     * pending task are written to a parcel and transacted with code 1. The callback binder is what
     * the service is given to answer with. The reply parcel is read only for an exception.
     */
    @Override
    public void accept(Object client, Object completion) {
        try {
            com.google.android.gms.common.internal.f_2 baseClient = (AppSetClient) client;
            PendingTask task = (PendingTask) completion;
            AppSetService service = (AppSetService) baseClient.getService();
            zza request = new zza(null, null);
            ResultCallback callback = new ResultCallback(task);
            Parcel data = Parcel.obtain();
            // The interface token must be written first, because the receiving binder stub checks
            // it before reading arguments.
            data.writeInterfaceToken("com.google.android.gms.appset.internal.IAppSetService");
            int key = ClientKey.value;
            // The 1 before the request marks a non-null parcelable, the usual AIDL layout the
            // service reads back before the request fields.
            data.writeInt(1);
            request.writeToParcel(data, 0);
            data.writeStrongBinder(callback);
            Parcel reply = Parcel.obtain();
            try {
                // Flag 0 makes this a blocking two-way call. readException turns an exception
                // written by the service into one thrown here.
                service.remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                // Both parcels come from the pool via obtain. They are returned in finally even
                // when transact or readException throws.
                data.recycle();
                reply.recycle();
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown unchanged through sneakyThrow
            // rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both version lookups delegate to ModuleVersions. This lets the object serve as the loader
     * passed to selectModule.
     */
    @Override
    public int getLocalVersion(Context context, String moduleId) {
        return ModuleVersions.getLocalVersion(context, moduleId);
    }

    @Override
    public int getRemoteVersion(Context context, String moduleId, boolean forceStaging) {
        return ModuleVersions.getRemoteVersion(context, moduleId, forceStaging);
    }

    /**
     * The RewardItem and AdapterStatus methods return constants whatever kind holds: amount 1,
     * state READY, latency 0 and an empty type.
     */
    @Override
    public int getAmount() {
        return 1;
    }

    @Override
    public String getDescription() {
        return "Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.";
    }

    @Override
    public AdapterStatus.State getInitializationState() {
        return AdapterStatus.State.READY;
    }

    @Override
    public int getLatency() {
        return 0;
    }

    @Override
    public String getType() {
        return "";
    }

    /**
     * Chooses between the local (-1) and remote (1) module version, or none (0).
     */
    public v_2 selectModule(Context context, String moduleId, ModuleLoader loader) {
        switch (kind) {
            // Kind 11 asks for the remote version first and queries the local one only when remote
            // is 0; result.a keeps its default when remote wins. If both are 0, c keeps the value
            // new v_2 gave it.
            case 11: {
                v_2 result = new v_2();
                if ((result.b = loader.getRemoteVersion(context, moduleId, true)) != 0) {
                    result.c = 1;
                } else if ((result.a = loader.getLocalVersion(context, moduleId)) != 0) {
                    result.c = -1;
                }
                return result;
            }
            default: {
                // Both versions are queried here. For example, local 3 and remote 5 select 1;
                // local 5 and remote 5 select -1, because ties favour local; local 0 and remote 2
                // select 1.
                v_2 result = new v_2();
                result.a = loader.getLocalVersion(context, moduleId);
                int selection = 1;
                int remote = loader.getRemoteVersion(context, moduleId, true);
                result.b = remote;
                int local = result.a;
                // Zero from both lookups means no module is available, so c is set to 0.
                if (local == 0 && remote == 0) {
                    result.c = 0;
                    return result;
                }
                if (local >= remote) {
                    selection = -1;
                }
                result.c = selection;
                return result;
            }
        }
    }

    /**
     * The cast to T is unchecked and erased at runtime, so the original Throwable is thrown as it
     * is, while Java's checked-exception rules treat the method as throwing RuntimeException. The
     * return type only lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
