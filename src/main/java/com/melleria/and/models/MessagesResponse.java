/*
 * Holds the activities list parsed from a JSON response under the activities key.
 */
package com.melleria.and.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessagesResponse {

    @SerializedName("activities")
    List<YonAlert> activities;

    public MessagesResponse() {
    }

    public List<YonAlert> getActivities() {
        return activities;
    }

}
