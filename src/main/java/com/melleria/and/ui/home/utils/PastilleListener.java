/*
 * Callback interface delivering one updated pastille count as an int.
 */
package com.melleria.and.ui.home.utils;

public interface PastilleListener {
    void onPastilleUpdated(int pastille);
}
