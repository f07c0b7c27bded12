package com.live.weather.forecast.chanel.radar.base;

/**
 * The base presenter class for all presenter
 * in the layer
 *
 */

public abstract class MvpPresenter<V extends MvpView> {

    /**
     * Null before attachView and after detachView, so callers of getView must check for null.
     */
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    public V getView() {
        return view;
    }
}
