/*
 * Callback interface with one no-argument method signalling a refresh.
 */
package com.melleria.and.ui.home.utils;

public interface RefreshListener {
    void onRefresh();
}
