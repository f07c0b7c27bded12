/*
 * Stands in for the weather proxy and the IP-location service, which can't be had here. The app sends
 * /api.php?param=<"version=1&type=N&app_id=...&request=<inner URL>", URL-encoded> to "weather.proxy.url"
 * and /me?auth=KEY to "weather.ipfind.url". Forecasts are computed; places come from Famous_Cities.
 */
package weatherproxy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.live.weather.forecast.chanel.radar.models.FamousCity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class WeatherProxyServer {
    public static final String DEFAULT_CITIES = "src/main/assets/Famous_Cities";
    private static final double YEAR = 365.2425;
    private static final Map<String, String> CONTINENTS = Map.of("AF", "Africa", "AN", "Antarctica",
            "AS", "Asia", "EU", "Europe", "NA", "North America", "OC", "Oceania", "SA", "South America");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final AtomicLong keys = new AtomicLong();
    private final List<FamousCity> cities;
    private final FamousCity place;
    private final HttpServer server;

    private WeatherProxyServer(int port, String citiesPath, String place) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(citiesPath == null ? DEFAULT_CITIES : citiesPath))) {
            cities = Arrays.asList(new Gson().fromJson(in, FamousCity[].class));
        }
        this.place = cities.stream().filter(c -> place == null || c.city_name.equalsIgnoreCase(place.trim()))
                .findFirst().or(() -> matching(cities, place).stream().findFirst())
                .orElseThrow(() -> new IllegalArgumentException("no city for the IP location: " + place));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api.php", this::proxy);
        server.createContext("/me", this::ipFind);
        server.start();
    }

    /**
     * Starts on 127.0.0.1:port (0 = any) with the cities at citiesPath (null = DEFAULT_CITIES); place, the
     * IP-location answer, is one of their names (null = the first).
     */
    public static WeatherProxyServer start(int port, String citiesPath, String place) throws IOException {
        return new WeatherProxyServer(port, citiesPath, place);
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The values for "weather.proxy.url" and "weather.ipfind.url". */
    public String proxyUrl() {
        return "http://127.0.0.1:" + port() + "/api.php";
    }

    public String ipFindUrl() {
        return "http://127.0.0.1:" + port() + "/me";
    }

    /** Args: [port (0 = any)] [IP-location place] [Famous_Cities path]. */
    public static void main(String[] args) throws IOException {
        WeatherProxyServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 2 ? args[2] : DEFAULT_CITIES, args.length > 1 ? args[1] : null);
        System.out.println("Weather proxy stand-in for " + stub.place.city_name + ": -Dweather.proxy.url="
                + stub.proxyUrl() + " -Dweather.ipfind.url=" + stub.ipFindUrl());
    }

    private void proxy(HttpExchange ex) throws IOException {
        try {
            String param = queryValue(ex.getRequestURI().getRawQuery(), "param");
            if (param == null) throw new IllegalArgumentException("missing param");
            int at = param.indexOf("request=");
            String head = at < 0 ? param : param.substring(0, at);
            String request = at < 0 ? "" : param.substring(at + "request=".length());
            String type = String.valueOf(queryValue(head, "type"));
            if (type.equals("1")) { // a fresh key per request, from the app id and a counter
                send(ex, 200, UUID.nameUUIDFromBytes((queryValue(head, "app_id") + ":" + keys.incrementAndGet())
                        .getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));
            } else if (type.equals("2") || type.equals("5")) {
                // Only the last path segment of the inner URL is read, as lat,lng[,time]: for
                // example ".../forecast/KEY/21.03,105.85,1500000000?units=si" gives ["21.03",
                // "105.85", "1500000000"]. Its query (forecast.io's exclude, units, lang) is
                // dropped, so the reply is always in US units with every block.
                String[] latLngTime = request.replaceAll("\\?.*", "").replaceAll(".*/", "").split(",");
                // The time must be a whole number. forecast.io also takes an ISO 8601 date-time
                // there. Such a value fails Long.parseLong, and since NumberFormatException is an
                // IllegalArgumentException, it ends in a 400.
                long time = latLngTime.length > 2 ? Long.parseLong(latLngTime[2].trim())
                        : System.currentTimeMillis() / 1000;
                if (time > 100_000_000_000L) time /= 1000; // milliseconds
                send(ex, 200, forecast(Double.parseDouble(latLngTime[0]), Double.parseDouble(latLngTime[1]), time,
                        latLngTime.length > 2));
            } else if (type.equals("4")) {
                send(ex, 200, geocode(request.contains("?") ? request.substring(request.indexOf('?') + 1) : ""));
            } else {
                send(ex, 400, "unknown type: " + type);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            send(ex, 400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private void ipFind(HttpExchange ex) throws IOException {
        String auth = queryValue(ex.getRequestURI().getRawQuery(), "auth");
        if (auth == null || auth.trim().isEmpty()) {
            send(ex, 401, Map.of("error", "Missing or invalid auth key"));
            return;
        }
        String code = countryCode(place.country_name);
        String continent = continentCode(place.latitude, place.longitude);
        Currency currency = code.length() == 2 ? Currency.getInstance(new Locale("", code)) : null;
        // The asset knows no county or region.
        send(ex, 200, obj("ip_address", ex.getRemoteAddress().getAddress().getHostAddress(),
                "country", place.country_name, "country_code", code, "continent", CONTINENTS.get(continent),
                "continent_code", continent, "city", place.city_name, "county", "", "region", "", "region_code", "",
                "timezone", zoneFor(place.longitude), "latitude", place.latitude,
                "longitude", place.longitude, "currency", currency == null ? "" : currency.getCurrencyCode(),
                "languages", Arrays.stream(Locale.getAvailableLocales()).filter(l -> l.getCountry().equals(code)
                        && l.getScript().isEmpty() && l.getVariant().isEmpty()).map(Locale::toLanguageTag)
                        .distinct().sorted().collect(Collectors.toList())));
    }

    private static String queryValue(String query, String name) {
        return query == null ? null : Arrays.stream(query.split("&")).filter(pair -> pair.startsWith(name + "="))
                .map(pair -> URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8))
                .findFirst().orElse(null);
    }

    /** A String body goes as plain text, any other as JSON. */
    private void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : gson.toJson(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (body instanceof String ? "text/plain" : "application/json")
                + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private Map<String, Object> geocode(String query) {
        List<Map<String, Object>> results = new ArrayList<>();
        String latlng = queryValue(query, "latlng");
        String address = queryValue(query, "address");
        if (latlng != null && !cities.isEmpty()) {
            String[] ll = latlng.split(",");
            double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
            // Only the one asset city nearest by great-circle angle is returned, however far away
            // it is; Google's reverse geocoding answers with several results, from the most to the
            // least specific.
            results.add(result(Collections.min(cities, Comparator.comparingDouble(
                    c -> distance(lat, lng, c.latitude, c.longitude)))));
        } else if (address != null) {
            for (FamousCity c : matching(cities, address)) results.add(result(c));
        }
        return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** Cities whose name (or search name) contains the text or is named in it; an empty text matches none. */
    private static List<FamousCity> matching(List<FamousCity> cities, String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        return cities.stream().filter(c -> !q.isEmpty() && Arrays.asList(c.city_name, c.search_name).stream()
                .map(n -> n.toLowerCase(Locale.ROOT)).anyMatch(n -> !n.isEmpty() && (n.contains(q) || q.contains(n))))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> result(FamousCity c) {
        String code = countryCode(c.country_name);
        // The asset has no region level: the city stands for its first-level area too.
        return obj("address_components", List.of(
                        obj("long_name", c.city_name, "short_name", c.city_name,
                                "types", List.of("locality", "political")),
                        obj("long_name", c.city_name, "short_name", c.city_name,
                                "types", List.of("administrative_area_level_1", "political")),
                        obj("long_name", c.country_name, "short_name", code, "types", List.of("country", "political"))),
                "formatted_address", c.address_name.isEmpty() ? c.city_name + ", " + c.country_name : c.address_name,
                "geometry", obj("location", obj("lat", c.latitude, "lng", c.longitude)),
                "place_id", UUID.nameUUIDFromBytes((c.city_name + "|" + c.country_name)
                        .getBytes(StandardCharsets.UTF_8)).toString(),
                "types", List.of("locality", "political"));
    }

    /** ISO code of a country name ("_" for spaces); the name itself if none. */
    private static String countryCode(String name) {
        return Arrays.stream(Locale.getISOCountries()).filter(iso -> new Locale("", iso)
                .getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name.replace('_', ' '))).findFirst().orElse(name);
    }

    private static String continentCode(double lat, double lng) {
        if (lat < -60) return "AN";
        if (lng < -25) return lat > 13 ? "NA" : "SA";
        if (lng < 60) return lat >= 36 && lng < 45 ? "EU" : lng >= 35 && lat >= 12 ? "AS" : "AF";
        return lat < -10 || (lat < 0 && lng > 130) ? "OC" : "AS";
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(lng2 - lng1));
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /** The zone of the longitude's whole-hour offset ("Etc/GMT-7" is UTC+7). */
    private static String zoneFor(double lng) {
        long n = Math.round(lng / 15);
        return n == 0 ? "Etc/GMT" : "Etc/GMT" + (n > 0 ? "-" : "+") + Math.abs(n);
    }

    /**
     * A forecast.io reply (°F, mph, in/h, hPa, miles) for a place at a time in seconds; for a time the
     * request names, its hours are that local day's, midnight to midnight, as the time machine answers.
     */
    private static Map<String, Object> forecast(double lat, double lng, long now, boolean timed) {
        // The offset is the longitude's whole-hour band, not the place's own zone. For example,
        // lng 105.85 gives 105.85 / 15 = 7.06, rounded to 7, so 25200 s. forecast.io names the
        // IANA zone and gives its current offset, summer time included.
        long offset = Math.round(lng / 15) * 3600, today = Math.floorDiv(now + offset, 86400);
        long hour = timed ? today * 86400 - offset : now - Math.floorMod(now + offset, 3600);
        List<Map<String, Object>> hours = IntStream.range(0, timed ? 24 : 48)
                .mapToObj(i -> point(lat, lng, hour + i * 3600L)).collect(Collectors.toList());
        // Eight days even for a timed request; forecast.io's time machine answers with only the
        // requested day.
        List<Map<String, Object>> days = IntStream.range(0, 8)
                .mapToObj(i -> day(lat, lng, today + i, offset)).collect(Collectors.toList());
        // The reply holds only currently, hourly and daily. forecast.io also sends a flags block,
        // plus minutely and alerts where it has them, and none of these appear here.
        return obj("latitude", lat, "longitude", lng, "timezone", zoneFor(lng),
                "offset", offset / 3600.0, "currently", point(lat, lng, now),
                "hourly", block(hours, "over the next two days."), "daily", block(days, "throughout the week."));
    }

    /** The weather at one instant: latitude sets the climate, day of year the season, sun the day. */
    private static Map<String, Object> point(double lat, double lng, long t) {
        double sinLat = Math.sin(Math.toRadians(lat));
        double season = Math.cos(2 * Math.PI * (t / 86400.0 % YEAR - 200) / YEAR) * (lat < 0 ? -1 : 1);
        double cloud = clamp(0.45 + 0.15 * Math.cos(Math.toRadians(Math.abs(lat) * 6))
                + 0.8 * (smooth(lat, lng, t, 6 * 3600, 1) - 0.5) + 0.5 * (smooth(lat, lng, t, 2 * 86400, 2) - 0.5),
                0, 1);
        double diurnal = 6 * (1 - 0.6 * cloud) * Math.cos(2 * Math.PI * (solarHour(lng, t) - 15) / 24);
        double tempC = 28 - 30 * sinLat * sinLat - 25 * Math.max(0, Math.abs(lat) - 60) / 30
                + (1 + 10 * Math.abs(sinLat)) * season + diurnal + 6 * (smooth(lat, lng, t, 86400, 3) - 0.5);
        double humidity = clamp(0.4 + 0.55 * cloud - 0.03 * diurnal + 0.2 * (smooth(lat, lng, t, 86400, 4) - 0.5),
                0.1, 1);
        double probability = round(clamp((cloud - 0.6) / 0.35, 0, 1), 2);
        double intensity = probability * (0.01 + 0.15 * smooth(lat, lng, t, 3600, 5));
        double wind = 3 + 12 * smooth(lat, lng, t, 12 * 3600, 6) + 6 * Math.abs(sinLat) + 10 * Math.max(0, cloud - 0.6);
        double tempF = tempC * 9 / 5 + 32;
        // Steadman's apparent temperature from vapour pressure (hPa) and wind (m/s).
        double vapour = humidity * 6.105 * Math.exp(17.27 * tempC / (237.7 + tempC));
        double apparentF = (tempC + 0.33 * vapour - 0.7 * wind * 0.44704 - 4) * 9 / 5 + 32;
        double gamma = Math.log(humidity) + 17.62 * tempC / (243.12 + tempC);
        double dewF = 243.12 * gamma / (17.62 - gamma) * 9 / 5 + 32;
        double sun = sunSin(lat, lng, t);
        boolean fog = humidity >= 0.88 && wind < 9 && probability == 0;
        String icon = icon(cloud, probability, tempF, wind, fog, sun > Math.sin(Math.toRadians(-0.833)));
        Map<String, Object> p = obj("time", t, "summary", summary(icon, intensity, cloud), "icon", icon,
                "precipIntensity", round(intensity, 4), "precipProbability", probability);
        if (probability > 0) p.put("precipType", tempF <= 32 ? "snow" : "rain");
        p.putAll(obj("temperature", round(tempF, 2), "apparentTemperature", round(apparentF, 2),
                "dewPoint", round(dewF, 2), "humidity", round(humidity, 2),
                "pressure", round(1013 + 16 * (0.45 - cloud) + 4 * (smooth(lat, lng, t, 86400, 7) - 0.5), 1),
                "windSpeed", round(wind, 2), "windBearing", (int) (360 * smooth(lat, lng, t, 86400, 8)) % 360,
                "cloudCover", round(cloud, 2), "uvIndex", sun > 0 ? (int) Math.round(12 * sun * (1 - 0.7 * cloud)) : 0,
                "visibility", round(fog ? 0.6 : 10 - 6 * probability, 2)));
        return p;
    }

    /** One local day (epoch day number, UTC offset in seconds) from its midnight, summed up from its hours. */
    private static Map<String, Object> day(double lat, double lng, long epochDay, long offset) {
        long start = epochDay * 86400 - offset;
        List<Map<String, Object>> hours = IntStream.range(0, 24)
                .mapToObj(i -> point(lat, lng, start + i * 3600L)).collect(Collectors.toList());
        Map<String, Object> wettest = Collections.max(hours,
                Comparator.comparingDouble(h -> num(h, "precipProbability")));
        double probability = num(wettest, "precipProbability"), cloud = stats(hours, "cloudCover").getAverage();
        double maxIntensity = stats(hours, "precipIntensity").getMax();
        String icon = icon(cloud, probability, num(wettest, "temperature"), stats(hours, "windSpeed").getAverage(),
                stats(hours, "visibility").getAverage() < 3, true);
        double doy = (epochDay + 0.5) % YEAR;
        double noon = epochDay * 86400 + (12 - lng / 15 - eotMinutes(doy) / 60) * 3600;
        double phi = Math.toRadians(lat), decl = declination(doy);
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        // cosW is clamped. In polar night, cosW above 1 gives a half day of 0, so sunrise and
        // sunset both fall at solar noon. In polar day, cosW below -1 gives 12 h, so they fall 12
        // hours either side of noon. forecast.io leaves both fields out when the sun does not rise
        // or set.
        double halfDay = Math.toDegrees(Math.acos(clamp(cosW, -1, 1))) / 15 * 3600;
        // moonPhase counts lunations from the new moon of 2000-01-06 18:14 UTC.
        Map<String, Object> d = obj("time", start, "summary", sentence(summary(icon, maxIntensity, cloud))
                        + " throughout the day.", "icon", icon, "sunriseTime", Math.round(noon - halfDay),
                "sunsetTime", Math.round(noon + halfDay),
                "moonPhase", round(((noon - 947182440) / 86400.0 / 29.530588853 % 1 + 1) % 1, 2),
                "precipIntensity", round(stats(hours, "precipIntensity").getAverage(), 4),
                "precipIntensityMax", round(maxIntensity, 4), "precipProbability", probability);
        if (probability > 0) d.put("precipType", wettest.get("precipType"));
        // Only the bare extremes appear. forecast.io's daily points also carry their matching
        // ...Time fields and temperatureHigh/Low with their times.
        d.putAll(obj("temperatureMin", stats(hours, "temperature").getMin(),
                "temperatureMax", stats(hours, "temperature").getMax(),
                "apparentTemperatureMin", stats(hours, "apparentTemperature").getMin(),
                "apparentTemperatureMax", stats(hours, "apparentTemperature").getMax()));
        for (String k : new String[]{"dewPoint", "humidity", "pressure", "windSpeed"}) {
            d.put(k, round(stats(hours, k).getAverage(), 2));
        }
        d.putAll(obj("windBearing", hours.get(hours.size() / 2).get("windBearing"), "cloudCover", round(cloud, 2),
                "uvIndex", (int) stats(hours, "uvIndex").getMax(),
                "visibility", round(stats(hours, "visibility").getAverage(), 2)));
        return d;
    }

    /** A data block: the most frequent icon and its summary over the entries. */
    private static Map<String, Object> block(List<Map<String, Object>> data, String when) {
        String icon = Collections.max(data.stream().collect(Collectors.groupingBy(e -> (String) e.get("icon"),
                Collectors.counting())).entrySet(), Map.Entry.comparingByValue()).getKey();
        Map<String, Object> first = data.stream().filter(e -> icon.equals(e.get("icon"))).findFirst().orElseThrow();
        String summary = ((String) first.get("summary")).replace(" throughout the day.", "");
        return obj("summary", sentence(summary) + " " + when, "icon", icon, "data", data);
    }

    private static String icon(double cloud, double probability, double tempF, double wind, boolean fog, boolean day) {
        if (probability >= 0.5) return tempF <= 32 ? "snow" : tempF <= 35 ? "sleet" : "rain";
        if (fog) return "fog";
        if (wind >= 20) return "wind";
        if (cloud >= 0.75) return "cloudy";
        if (cloud >= 0.3) return day ? "partly-cloudy-day" : "partly-cloudy-night";
        return day ? "clear-day" : "clear-night";
    }

    private static String summary(String icon, double intensity, double cloud) {
        if (icon.equals("rain")) return intensity < 0.04 ? "Light Rain" : "Rain";
        if (icon.equals("snow")) return intensity < 0.04 ? "Light Snow" : "Snow";
        if (icon.startsWith("partly")) return cloud >= 0.55 ? "Mostly Cloudy" : "Partly Cloudy";
        return Map.of("sleet", "Sleet", "fog", "Foggy", "wind", "Windy", "cloudy", "Overcast")
                .getOrDefault(icon, "Clear");
    }

    private static String sentence(String summary) {
        return summary.charAt(0) + summary.substring(1).toLowerCase(Locale.ROOT);
    }

    private static double declination(double doy) {
        return Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (doy + 10) / YEAR));
    }

    private static double eotMinutes(double doy) {
        double b = 2 * Math.PI * (doy - 81) / 364;
        return 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
    }

    private static double solarHour(double lng, long t) {
        return ((t / 3600.0 + lng / 15 + eotMinutes(t / 86400.0 % YEAR) / 60) % 24 + 24) % 24;
    }

    /** Sine of the sun's elevation. */
    private static double sunSin(double lat, double lng, long t) {
        double phi = Math.toRadians(lat), decl = declination(t / 86400.0 % YEAR);
        double hourAngle = Math.toRadians((solarHour(lng, t) - 12) * 15);
        return Math.sin(phi) * Math.sin(decl) + Math.cos(phi) * Math.cos(decl) * Math.cos(hourAngle);
    }

    /** A value in [0,1) that drifts smoothly between deterministic draws every period seconds. */
    private static double smooth(double lat, double lng, long t, long period, int salt) {
        long k = Math.floorDiv(t, period);
        double f = (t - k * period) / (double) period;
        f = f * f * (3 - 2 * f);
        return hash(lat, lng, k, salt) * (1 - f) + hash(lat, lng, k + 1, salt) * f;
    }

    private static double hash(double lat, double lng, long k, int salt) {
        return new SplittableRandom(Objects.hash(Math.round(lat * 100), Math.round(lng * 100), k, salt)).nextDouble();
    }

    private static double num(Map<String, Object> m, String key) {
        return ((Number) m.get(key)).doubleValue();
    }

    private static DoubleSummaryStatistics stats(List<Map<String, Object>> l, String key) {
        return l.stream().mapToDouble(m -> num(m, key)).summaryStatistics();
    }

    /** A JSON object from key, value pairs, in that order. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static double round(double v, int places) {
        double s = Math.pow(10, places);
        return Math.round(v * s) / s;
    }
}
