/*
 * Sends single GET requests through the application's shared Volley queue and reports the body or
 * the failure to a caller-supplied RequestCallback or WeatherListener. Each of the four methods
 * builds its own StringRequest. Its parseNetworkResponse decodes the body as UTF-8, caching is
 * switched off, queued requests with the same TAG can be cancelled first, and the request is then
 * enqueued under that TAG. The methods differ in what reaches the caller: whether the body passes
 * through WeatherUtils.processResponse, whether an error arrives as the VolleyError, its string
 * form or a numeric code, and whether a one-attempt five-second retry policy replaces Volley's
 * default. Results arrive asynchronously after the method has returned.
 */
package com.live.weather.forecast.chanel.radar.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.live.weather.forecast.chanel.radar.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Helper class for making GET requests with various response handling strategies.
 */
public class WeatherRequestHelper {

    /**
     * On success the callback gets true and the processed body, with null turned into an empty
     * string, so a successful call never delivers null. On failure it gets false and the
     * VolleyError object itself rather than a message.
     */
    public void requestStringWithCallback(String url, final String TAG, boolean isCancel, final RequestCallback callback) {
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String responseString = WeatherUtils.processResponse(response);
                DebugLog.logd("response: " + responseString);
                if (callback != null) {
                    callback.onResponse(true, responseString == null ? "" : responseString);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss")
                        + "\n" + error);
                if (callback != null) {
                    callback.onResponse(false, error);
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is forced to UTF-8 whatever charset the Content-Type header names;
                    // a plain StringRequest would use the header's charset and fall back to
                    // ISO-8859-1 when none is given, which garbles non-Latin text from such
                    // servers.
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // A 5000 ms timeout, zero retries and a backoff multiplier of 0.0 give exactly one
        // attempt: a server that stays silent for five seconds produces a TimeoutError instead of
        // a resend.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0f));
        // With caching off, every call goes to the network and no earlier cached body is delivered
        // in its place.
        stringRequest.setShouldCache(false);
        // Cancelling by TAG first drops any still-pending request of the same group, so only the
        // newest one reports back. Any exception from the application instance or the queue is
        // swallowed; the request then goes unsent and the callback never fires.
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Success hands the processed body to onRequestSuccess with an empty tag. Failures go to
     * onError with a numeric code chosen by the error's class.
     */
    public void requestWithListener(String url, final String TAG, boolean isCancel, final WeatherListener listener, final RequestType requestType) {
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String responseString = WeatherUtils.processResponse(response);
                DebugLog.logd("response: " + responseString);
                if (listener != null) {
                    listener.onRequestSuccess(requestType, responseString, "");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                if (listener != null) {
                    // The order of tests matters: in Volley, NoConnectionError is a subclass of
                    // NetworkError, so it must be tested first to get 201 rather than 102.
                    // TimeoutError maps to 408, AuthFailureError to 401, ServerError to 100 and
                    // ParseError to 103. A VolleyError of any other class reaches no listener
                    // method.
                    if (volleyError instanceof TimeoutError) {
                        listener.onError(requestType, 408, "TIMEOUTERROR Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        listener.onError(requestType, 201, "NOCONNECTIONERROR Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        listener.onError(requestType, 401, "AUTHFAILUREERROR Error");
                    } else if (volleyError instanceof ServerError) {
                        listener.onError(requestType, 100, "SERVERERROR Error");
                    } else if (volleyError instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (volleyError instanceof ParseError) {
                        listener.onError(requestType, 103, "PARSEERROR Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,"UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // Same single five-second attempt as in requestStringWithCallback.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0f));
        stringRequest.setShouldCache(false);
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }

    /**
     * Like requestWithListener, but the caller's tag is passed to onRequestSuccess. TAG is still the key
     * for queue cancellation; the two strings are independent.
     */
    public void requestWithListenerAndTag(String url, final String TAG, boolean isCancel, final WeatherListener listener, final RequestType requestType, final String tag) {
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                DebugLog.logd("response: " + WeatherUtils.processResponse(response));
                if (listener != null) {
                    listener.onRequestSuccess(requestType, WeatherUtils.processResponse(response), tag);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e("VolleyError", volleyError.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + volleyError);
                if (listener != null) {
                    // Same class-to-code mapping as requestWithListener, with NoConnectionError
                    // tested before its superclass NetworkError.
                    if (volleyError instanceof TimeoutError) {
                        listener.onError(requestType, 408, "TIMEOUTERROR Error");
                    } else if (volleyError instanceof NoConnectionError) {
                        listener.onError(requestType, 201, "NOCONNECTIONERROR Error");
                    } else if (volleyError instanceof AuthFailureError) {
                        listener.onError(requestType, 401, "AUTHFAILUREERROR Error");
                    } else if (volleyError instanceof ServerError) {
                        listener.onError(requestType, 100, "SERVERERROR Error");
                    } else if (volleyError instanceof NetworkError) {
                        listener.onError(requestType, 102, "Network Error");
                    } else if (volleyError instanceof ParseError) {
                        listener.onError(requestType, 103, "PARSEERROR Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data, "UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                0.0f));
        stringRequest.setShouldCache(false);
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
            // Logged only when enqueueing did not throw, since it sits inside the try.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Unlike the other methods, this one passes the body on unprocessed and turns an error into
     * its string form through String.valueOf. It sets no retry policy, so Volley's default timeout
     * and retry count apply.
     */
    public void requestWithContextCallback(Context context, String url, final String TAG, boolean isCancel, final RequestCallback callback) {
        StringRequest stringRequest;
        stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (callback != null) {
                    callback.onResponse(true, response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (callback != null) {
                    callback.onResponse(false, String.valueOf(volleyError));
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String(response.data,"UTF-8");
                    return Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        stringRequest.setShouldCache(false);
        try {
            if (isCancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(TAG);
            BaseApplication.getInstance().addToRequestQueue(stringRequest, TAG);
        } catch (Exception ignored) {
        }
    }
}
