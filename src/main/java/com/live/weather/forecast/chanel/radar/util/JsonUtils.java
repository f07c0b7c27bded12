/*
 * Parses a JSON string into an instance of the given class with Gson. Null input or malformed JSON
 * gives null.
 */
package com.live.weather.forecast.chanel.radar.util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The json utils, support method to parse single object type.
 *
 */

public class JsonUtils {
    public static <T> T fromJson(String json, Class<T> classOfT) {
        if (json == null) return null;
        try {
            // The class is passed to Gson as a ParameterizedType whose raw type and only type
            // argument are both classOfT.
            return new Gson().fromJson(json, new SingleTypeParameterized<>(classOfT));
        } catch (JsonSyntaxException je) {
            je.printStackTrace();
            return null;
        }
    }

    public static class SingleTypeParameterized<T> implements ParameterizedType {
        private Class<T> rawClass;

        public SingleTypeParameterized(Class<T> rawClass) {
            this.rawClass = rawClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[] { rawClass };
        }

        /**
         * Null marks the type as having no enclosing owner type.
         */
        @Override
        public Type getOwnerType() {
            return null;
        }

        @SuppressWarnings("all")
        @Override
        public Type getRawType() {
            return rawClass;
        }
    }
}
