/*
 * Methods RadarPresenter calls on the radar screen, plus the inherited overlay selection callback;
 * RadarActivity implements all of them.
 */
package com.live.weather.forecast.chanel.radar.activities.radar;

import com.live.weather.forecast.chanel.radar.base.MvpView;
import com.live.weather.forecast.chanel.radar.models.AppSettings;

public interface RadarView extends RadarTypeListener, MvpView {

    void showAddress(String address);

    void onSettingsLoaded(AppSettings settings);
}
