/*
 * Builds request URLs as strings. buildIpFindUrl goes straight to the IP-location address with the
 * key as its auth value; every other builder assembles an inner query of a version, a type number,
 * an app id and a full target request, runs that whole string through WeatherUtils.encodeParam,
 * and sends it as the single param value of the proxy address. Both base addresses come from
 * system properties read on each call, so changing a property affects the next URL built.
 */
package com.live.weather.forecast.chanel.radar.network;

import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.utility.DebugLog;

public class UrlBuilder {

    /** Proxy address, read at each call from the system property "weather.proxy.url". */
    private static String proxyUrl() {
        return System.getProperty("weather.proxy.url", "https://api.weather-proxy.example/api.php");
    }

    /** IP-location address, read at each call from the system property "weather.ipfind.url". */
    private static String ipFindUrl() {
        return System.getProperty("weather.ipfind.url", "https://ipfind.co/me");
    }

    public static String buildIpFindUrl(String apiKey) {
        // The key is appended without encoding, so it must already be fit for a URL; an empty key
        // leaves "auth=" with no value.
        return ipFindUrl() + "?auth=" + apiKey;
    }

    public static String buildIpLookupUrl() {
        StringBuilder param = new StringBuilder();
        param.append("version=1&");
        param.append("type=1");
        param.append("&app_id=");
        param.append("YOUR_APP_ID");
        // The target request, with its own ? and = characters, travels inside the param value and
        // is encoded together with the rest.
        param.append("&request=https://ipfind.co/me?auth=TOH_KEY");

        String encodedParam = WeatherUtils.encodeParam(param.toString());
        // Logs the inner string before encoding, so log lines show the readable target request.
        DebugLog.loge("URL: " + param.toString());
        return (proxyUrl() + "?param=" + encodedParam).trim();
    }

    public static String buildGeocodeUrl(double latitude, double longitude) {
        StringBuilder param = new StringBuilder();
        param.append("version=1&");
        param.append("type=4");
        param.append("&app_id=");
        param.append("YOUR_APP_ID");
        param.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        param.append("latlng=");
        // Doubles are appended through Double.toString, so 10.5 and 106.7 give latlng=10.5,106.7,
        // while 0.0001 would appear as 1.0E-4.
        param.append(latitude);
        param.append(",");
        param.append(longitude);
        param.append("&key=TOH_KEY");

        String encodedParam = WeatherUtils.encodeParam(param.toString());
        DebugLog.loge("URL: " + param.toString());
        return (proxyUrl() + "?param=" + encodedParam).trim();
    }

    public static String buildAddressGeocodeUrl(String address) {
        StringBuilder param = new StringBuilder();
        param.append("version=1&");
        param.append("type=4");
        param.append("&app_id=");
        param.append("YOUR_APP_ID");
        param.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        param.append("address=");
        // The address goes through WeatherUtils.urlEncode on its own, then again as part of the
        // whole param through encodeParam.
        param.append(WeatherUtils.urlEncode(address));
        param.append("&key=TOH_KEY");

        String encodedParam = WeatherUtils.encodeParam(param.toString());
        DebugLog.loge("URL: " + param.toString());
        return (proxyUrl() + "?param=" + encodedParam).trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        StringBuilder param = new StringBuilder();
        param.append("version=1&");
        param.append("type=2");
        param.append("&app_id=");
        param.append("YOUR_APP_ID");
        param.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        // The coordinates form the path after the key, joined by a comma, for example 51.5,-0.12.
        param.append(latitude);
        param.append(",");
        param.append(longitude);

        String encodedParam = WeatherUtils.encodeParam(param.toString());
        DebugLog.loge("URL: " + param.toString());
        return (proxyUrl() + "?param=" + encodedParam).trim();
    }

    public static String buildHistoricalForecastUrl(double latitude, double longitude, long updatedTime) {
        StringBuilder param = new StringBuilder();
        param.append("version=1&");
        param.append("type=5");
        param.append("&app_id=");
        param.append("YOUR_APP_ID");
        param.append("&request=https://api.forecast.io/forecast/TOH_KEY/");
        param.append(latitude);
        param.append(",");
        param.append(longitude);
        param.append(",");
        // updatedTime is appended as a third comma-separated part, giving for example
        // 51.5,-0.12,1000; its units are whatever the caller passes.
        param.append(updatedTime);

        String encodedParam = WeatherUtils.encodeParam(param.toString());
        DebugLog.loge("URL: " + param.toString());
        return (proxyUrl() + "?param=" + encodedParam).trim();
    }
}
