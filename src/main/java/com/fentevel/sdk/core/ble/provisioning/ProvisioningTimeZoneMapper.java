/*
 * Reduces any time zone ID, normally the JVM default, to an ID from a fixed list, with Etc/UTC as
 * the fallback. normalize tries an exact hit in the supported set, then a hand-written alias
 * table, then a per-ID cache. Only when all three miss does it resolve the zone, pick the
 * supported zone whose offsets match best at eight sample instants, and cache that answer. The
 * list, the alias map and the sample instants are built once at class load; only the cache grows
 * afterwards.
 */
package com.fentevel.sdk.core.ble.provisioning;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps arbitrary Android default TimeZone IDs to the stable IDs accepted by
 * BLE provisioning firmware.
 */
public final class ProvisioningTimeZoneMapper {
    /**
     * Result for blank input and for IDs the runtime cannot resolve, and the default when no
     * candidate can be scored.
     */
    private static final String FALLBACK_ID = "Etc/UTC";

    /**
     * Order matters: findNearestSupportedId walks this array and keeps the first candidate with
     * the lowest score, so earlier entries win ties.
     */
    private static final String[] SUPPORTED_IDS = {
            "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Taipei", "Asia/Macau", "Asia/Manila",
            "Asia/Brunei", "Asia/Makassar", "Asia/Singapore", "Asia/Kuala_Lumpur",
            "Asia/Tokyo", "Asia/Seoul", "Asia/Pyongyang", "Pacific/Palau",
            "Asia/Bangkok", "Asia/Ho_Chi_Minh", "Asia/Phnom_Penh", "Asia/Vientiane",
            "Asia/Jakarta", "Asia/Yangon", "Asia/Dhaka", "Asia/Almaty", "Asia/Tashkent",
            "Asia/Karachi", "Asia/Kolkata", "Asia/Colombo", "Asia/Kathmandu",
            "Asia/Dubai", "Asia/Muscat", "Asia/Qatar", "Asia/Riyadh", "Asia/Kuwait",
            "Asia/Bahrain", "Asia/Jerusalem", "Asia/Baghdad", "Asia/Tehran", "Asia/Amman",
            "Asia/Beirut", "Asia/Damascus", "Europe/Istanbul", "Europe/Moscow",
            "Europe/London", "Europe/Dublin", "Europe/Lisbon", "Europe/Berlin",
            "Europe/Paris", "Europe/Brussels", "Europe/Amsterdam", "Europe/Luxembourg",
            "Europe/Madrid", "Europe/Barcelona", "Europe/Rome", "Europe/Milan",
            "Europe/Vatican", "Europe/Zurich", "Europe/Geneva", "Europe/Vienna",
            "Europe/Prague", "Europe/Budapest", "Europe/Warsaw", "Europe/Copenhagen",
            "Europe/Stockholm", "Europe/Oslo", "Europe/Helsinki", "Europe/Athens",
            "Europe/Bucharest", "Europe/Sofia", "Europe/Kiev", "Europe/Riga",
            "Europe/Vilnius", "Europe/Tallinn", "Europe/Amsterdam_North", "Africa/Cairo",
            "Africa/Johannesburg", "Africa/Cape_Town", "Africa/Lagos", "Africa/Nairobi",
            "Africa/Addis_Ababa", "Africa/Casablanca", "Africa/Algiers", "Africa/Tunis",
            "Africa/Accra", "America/New_York", "America/Detroit", "America/Toronto",
            "America/Montreal", "America/Chicago", "America/Denver", "America/Phoenix",
            "America/Los_Angeles", "America/Anchorage", "America/Vancouver",
            "America/Edmonton", "America/Winnipeg", "America/Halifax", "America/St_Johns",
            "America/Mexico_City", "America/Monterrey", "America/Tijuana",
            "America/Guatemala", "America/Panama", "America/Bogota", "America/Lima",
            "America/Havana", "America/Sao_Paulo", "America/Rio_de_Janeiro",
            "America/Brasilia", "America/Buenos_Aires", "America/Montevideo",
            "America/Santiago", "America/Caracas", "America/La_Paz", "America/Quito",
            "America/Asuncion", "Australia/Sydney", "Australia/Melbourne",
            "Australia/Hobart", "Australia/Brisbane", "Australia/Perth",
            "Australia/Adelaide", "Australia/Darwin", "Pacific/Auckland", "Pacific/Fiji",
            "Pacific/Guam", "Pacific/Honolulu", "Pacific/Tahiti", "UTC", FALLBACK_ID
    };

    /**
     * Set view of SUPPORTED_IDS for constant-time membership checks; a repeated entry would count
     * once.
     */
    private static final Set<String> SUPPORTED_SET =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList(SUPPORTED_IDS)));

    /**
     * Maps alternative or legacy IDs straight to an answer, skipping the offset search; every
     * value is an entry of SUPPORTED_IDS.
     */
    private static final Map<String, String> ALIASES;

    static {
        Map<String, String> aliases = new HashMap<>();
        aliases.put("PRC", "Asia/Shanghai");
        aliases.put("Asia/Chongqing", "Asia/Shanghai");
        aliases.put("Asia/Chungking", "Asia/Shanghai");
        aliases.put("Asia/Harbin", "Asia/Shanghai");
        aliases.put("Hongkong", "Asia/Hong_Kong");
        aliases.put("ROC", "Asia/Taipei");
        aliases.put("Japan", "Asia/Tokyo");
        aliases.put("ROK", "Asia/Seoul");
        aliases.put("Singapore", "Asia/Singapore");
        aliases.put("Asia/Calcutta", "Asia/Kolkata");
        aliases.put("Asia/Katmandu", "Asia/Kathmandu");
        aliases.put("Asia/Rangoon", "Asia/Yangon");
        aliases.put("Asia/Saigon", "Asia/Ho_Chi_Minh");
        aliases.put("Asia/Tel_Aviv", "Asia/Jerusalem");
        aliases.put("Israel", "Asia/Jerusalem");
        aliases.put("Turkey", "Europe/Istanbul");
        // The direction is deliberate for the list: the spelling Europe/Kyiv maps to Europe/Kiev,
        // which is the form SUPPORTED_IDS holds.
        aliases.put("Europe/Kyiv", "Europe/Kiev");
        aliases.put("GB", "Europe/London");
        aliases.put("GB-Eire", "Europe/London");
        aliases.put("Eire", "Europe/Dublin");
        aliases.put("Portugal", "Europe/Lisbon");
        aliases.put("US/Eastern", "America/New_York");
        aliases.put("US/Central", "America/Chicago");
        aliases.put("US/Mountain", "America/Denver");
        aliases.put("US/Arizona", "America/Phoenix");
        aliases.put("US/Pacific", "America/Los_Angeles");
        aliases.put("US/Alaska", "America/Anchorage");
        aliases.put("US/Hawaii", "Pacific/Honolulu");
        aliases.put("Canada/Eastern", "America/Toronto");
        aliases.put("Canada/Central", "America/Winnipeg");
        aliases.put("Canada/Mountain", "America/Edmonton");
        aliases.put("Canada/Pacific", "America/Vancouver");
        aliases.put("Canada/Atlantic", "America/Halifax");
        aliases.put("Canada/Newfoundland", "America/St_Johns");
        aliases.put("Mexico/General", "America/Mexico_City");
        aliases.put("Mexico/BajaNorte", "America/Tijuana");
        aliases.put("Brazil/East", "America/Sao_Paulo");
        aliases.put("America/Argentina/Buenos_Aires", "America/Buenos_Aires");
        aliases.put("Chile/Continental", "America/Santiago");
        aliases.put("Australia/ACT", "Australia/Sydney");
        aliases.put("Australia/NSW", "Australia/Sydney");
        aliases.put("Australia/Canberra", "Australia/Sydney");
        aliases.put("Australia/Victoria", "Australia/Melbourne");
        aliases.put("Australia/Tasmania", "Australia/Hobart");
        aliases.put("Australia/Queensland", "Australia/Brisbane");
        aliases.put("Australia/West", "Australia/Perth");
        aliases.put("Australia/South", "Australia/Adelaide");
        aliases.put("Australia/North", "Australia/Darwin");
        aliases.put("NZ", "Pacific/Auckland");
        aliases.put("Pacific/Saipan", "Pacific/Guam");
        // GMT-style and Zulu names collapse to Etc/UTC rather than to the separate UTC entry.
        aliases.put("GMT", FALLBACK_ID);
        aliases.put("GMT0", FALLBACK_ID);
        aliases.put("Etc/GMT", FALLBACK_ID);
        aliases.put("Etc/UCT", FALLBACK_ID);
        aliases.put("UCT", FALLBACK_ID);
        aliases.put("Universal", FALLBACK_ID);
        aliases.put("Zulu", FALLBACK_ID);
        // Wrapped read-only once filled, so the table cannot change after class initialization.
        ALIASES = Collections.unmodifiableMap(aliases);
    }

    /**
     * Thread-safe and never evicted, so each distinct unlisted input resolved here stays cached
     * for the life of the class.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    /**
     * Computed once at class load, so the sampled years follow the load year, not the year of each
     * call.
     */
    private static final long[] SAMPLE_TIMES = buildSampleTimes();

    private ProvisioningTimeZoneMapper() {
    }

    public static String systemDefaultId() {
        // Reads the current JVM default on every call, so the result follows later changes to the
        // default zone.
        return normalize(TimeZone.getDefault().getID());
    }

    public static String normalize(String timeZoneId) {
        // Null, empty or whitespace-only input gives the fallback; otherwise surrounding
        // whitespace is dropped before every lookup, so " UTC " matches UTC.
        if (timeZoneId == null || timeZoneId.trim().isEmpty()) {
            return FALLBACK_ID;
        }
        String id = timeZoneId.trim();
        if (SUPPORTED_SET.contains(id)) {
            return id;
        }
        String alias = ALIASES.get(id);
        if (alias != null) {
            return alias;
        }
        String cached = CACHE.get(id);
        if (cached != null) {
            return cached;
        }

        // TimeZone.getTimeZone returns the GMT zone for IDs it cannot parse, so a plain GMT result
        // marks the input unknown and pins it to the fallback; custom IDs such as GMT+08:00 keep
        // their own ID and go on to the search.
        TimeZone source = TimeZone.getTimeZone(id);
        if ("GMT".equals(source.getID())) {
            CACHE.put(id, FALLBACK_ID);
            return FALLBACK_ID;
        }

        // Example: GMT+08:00 matches Asia/Shanghai at every sample with score 0, and since
        // Shanghai comes first in the list it wins any tie.
        String nearest = findNearestSupportedId(source);
        CACHE.put(id, nearest);
        return nearest;
    }

    /**
     * Exact, case-sensitive check with no trimming or aliasing; every value normalize returns
     * passes it.
     */
    public static boolean isSupported(String timeZoneId) {
        return SUPPORTED_SET.contains(timeZoneId);
    }

    /**
     * Counts distinct IDs in the set, not array entries.
     */
    static int supportedIdCount() {
        return SUPPORTED_SET.size();
    }

    /**
     * Score is the absolute raw-offset gap plus the absolute gap in effective offset, daylight
     * saving included, at each sample instant, in milliseconds. A zone one hour off at all nine
     * points scores 9 × 3,600,000 = 32,400,000. If no candidate is recognized, Etc/UTC is
     * returned.
     */
    private static String findNearestSupportedId(TimeZone source) {
        long bestScore = Long.MAX_VALUE;
        String bestId = FALLBACK_ID;
        for (String candidateId : SUPPORTED_IDS) {
            TimeZone candidate = TimeZone.getTimeZone(candidateId);
            if (!isRecognized(candidateId, candidate)) {
                continue;
            }
            // The cast makes the subtraction and the running sum of nine terms use long
            // arithmetic.
            long score = Math.abs((long) source.getRawOffset() - candidate.getRawOffset());
            for (long sampleTime : SAMPLE_TIMES) {
                score += Math.abs((long) source.getOffset(sampleTime) - candidate.getOffset(sampleTime));
            }
            // Strict less-than keeps the earlier candidate on equal scores.
            if (score < bestScore) {
                bestScore = score;
                bestId = candidateId;
            }
        }
        return bestId;
    }

    /**
     * A candidate counts only if the runtime resolves its ID to itself, since unknown IDs come
     * back as GMT; UTC and Etc/UTC are accepted whatever ID the runtime reports for them.
     */
    private static boolean isRecognized(String requestedId, TimeZone zone) {
        return requestedId.equals(zone.getID()) || "UTC".equals(requestedId) || FALLBACK_ID.equals(requestedId);
    }

    /**
     * Noon UTC on the 15th of January, April, July and October of the load year and the next,
     * eight instants in all; spreading them over seasons separates zones with equal raw offsets
     * but different daylight-saving rules, such as opposite hemispheres.
     */
    private static long[] buildSampleTimes() {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = now.get(Calendar.YEAR);
        long[] samples = new long[8];
        int index = 0;
        for (int sampleYear = year; sampleYear <= year + 1; sampleYear++) {
            for (int month : new int[]{Calendar.JANUARY, Calendar.APRIL, Calendar.JULY, Calendar.OCTOBER}) {
                Calendar sample = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // clear() drops the current time's minutes, seconds and milliseconds, which set()
                // below would otherwise partly keep.
                sample.clear();
                sample.set(sampleYear, month, 15, 12, 0, 0);
                samples[index++] = sample.getTimeInMillis();
            }
        }
        return samples;
    }
}
