/*
 * Fifteen country names in alphabetical order, held as a shared constant array; the one multi-word
 * name uses an underscore.
 */
package com.live.weather.forecast.chanel.radar.util;

public interface CountryList {
    String[] countries = {"Brazil", "China", "France", "Germany", "Indonesia", "Korea_South",
                        "Malaysia", "Mexico", "Portugal",
                        "Russia", "Spain", "Sweden", "Thailand", "Turkey", "Vietnam"};
}
