/*
 * One address component: a long and a short name plus a list of type strings, none of them null by
 * default.
 */
package com.live.weather.forecast.chanel.radar.models.address;

import java.util.ArrayList;

public class Components {

    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();


}
