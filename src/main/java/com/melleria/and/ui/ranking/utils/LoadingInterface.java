/*
 * Lets a list report whether it is fetching earlier or later rows.
 */
package com.melleria.and.ui.ranking.utils;

public interface LoadingInterface {
    boolean isLoadingPreviousData();

    boolean isLoadingNextData();
}
