/*
 * Holds a page of users plus a searchAfter string; data starts empty, not null.
 */
package com.melleria.and.models;

import java.util.ArrayList;
import java.util.List;

public class RankingList {
    public List<User> data = new ArrayList<>();
    public String searchAfter;

    public RankingList() {
    }

}
