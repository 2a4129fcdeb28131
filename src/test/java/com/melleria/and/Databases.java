package com.melleria.and;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The Realtime Database stand-ins as a test reads them (what the server kept there), and the chats
 * another user's device writes into a thread, as the app writes its own (sendMessageToThread).
 */
public final class Databases {

    private Databases() {
    }

    /** The value at a path of the default database (null when absent). */
    public static Object read(String path) {
        return read(FirebaseDatabase.getInstance(), path);
    }

    /** The value at a path of the messaging database. */
    public static Object readMessaging(String path) {
        return read(messaging(), path);
    }

    /** A chat of that user in the thread, as their app sends it; returns its key. */
    public static String writeChat(String threadId, String userId, String message) {
        Map<String, Object> chat = new HashMap<>();
        chat.put("created", Collections.singletonMap(".sv", "timestamp"));
        chat.put("message", message);
        chat.put("userId", userId);
        com.google.firebase.database.DatabaseReference reference =
                messaging().getReference().child("thread").child(threadId).child("chats").push();
        reference.setValue(chat);
        AppHost.idle();
        return reference.getKey();
    }

    private static FirebaseDatabase messaging() {
        return FirebaseDatabase.getInstance("https://" + RuntimeEnvironment.getApplication().getString(R.string.project_id)
                + "-messaging.firebaseio.com");
    }

    private static Object read(FirebaseDatabase database, String path) {
        Object[] value = {null};
        boolean[] done = {false};
        database.getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        AppHost.waitFor(() -> done[0]);
        return value[0];
    }
}
