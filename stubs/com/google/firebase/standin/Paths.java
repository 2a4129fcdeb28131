/*
 * Stand-in helper (no Firebase counterpart) shared by the database and firestore stand-ins:
 * slash-separated paths, as both SDKs take them.
 */
package com.google.firebase.standin;

import java.util.ArrayList;
import java.util.List;

public final class Paths {

    private Paths() {
    }

    public static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    public static String join(String path, String child) {
        List<String> segments = segments(path);
        segments.addAll(segments(child));
        return String.join("/", segments);
    }
}
