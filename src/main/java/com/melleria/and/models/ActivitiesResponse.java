/*
 * Gson-mapped wrapper for an "activities" array of YonAlert; until set it returns an unmodifiable
 * empty list.
 */
package com.melleria.and.models;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class ActivitiesResponse {
    @SerializedName("activities")
    private final List<YonAlert> activities = Collections.emptyList();

    public List<YonAlert> getActivities() {
        return this.activities;
    }
}
