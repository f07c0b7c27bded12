/*
 * Holds five static final boolean switches, each parsed once from a literal string; flagFour is
 * true and the other four are false.
 */
package com.live.weather.forecast.chanel.radar;

public final class FeatureFlags {

    public final static boolean flagOne = Boolean.parseBoolean("false");
    public final static boolean flagTwo = Boolean.parseBoolean("false");
    public final static boolean flagThree = Boolean.parseBoolean("false");
    public final static boolean flagFour = Boolean.parseBoolean("true");
    public final static boolean flagFive = Boolean.parseBoolean("false");


}
