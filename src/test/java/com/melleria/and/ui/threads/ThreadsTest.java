/*
 * Robolectric tests of the chat threads list and the chat thread screen. start() seeds what every
 * test needs: it starts the server, registers bob, signs up alice and posts her challenge. It then
 * writes bob's message into that challenge's thread and launches the app. The fields it sets are
 * then shared by the tests and helpers. Tests drive the screens with clicks, menu actions and
 * popup buttons. They check results both on screen and in Databases, polling with AppHost.waitFor
 * because updates arrive asynchronously. Helpers find the chat list among nested fragments, find
 * popups by their popup tag, list visible menu items and count a view's layout-change listeners by
 * reflection.
 */
package com.melleria.and.ui.threads;

import static com.melleria.and.AppHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.melleria.and.AppHost;
import com.melleria.and.Databases;
import com.melleria.and.R;
import com.melleria.and.ui.home.HomeActivity;
import com.melleria.and.ui.home.fragments.YonMessageListFragment;
import com.melleria.and.ui.threads.fragments.ThreadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.YonServer;

/** J26 threads list and J27 chat thread (live list, send, blank not sent, report, quit / block, menu). */
@RunWith(RobolectricTestRunner.class)
public class ThreadsTest {

    private String bob;
    private String alice;
    /**
     * Thread id formed as challenge; plus the challenge id. The same id keys the thread's chats
     * and members and alice's activity entry.
     */
    private String challengeThread;

    /** alice's challenge, whose thread bob wrote in; alice is signed in and the app runs. */
    private Activity start() {
        AppHost.startServer();
        bob = YonServer.registerUser("+33622230001", "bob");
        alice = AppHost.signUp("+33611130001", "alice");
        String challenge = AppHost.postChallenge(alice,
                "{\"title\":\"Rain tomorrow?\",\"hashtag\":\"weather\"}");
        challengeThread = "challenge;" + challenge;
        // Written before launch, so the app opens with one unread thread, which the first test
        // sees as an indicator of 1.
        Databases.writeChat(challengeThread, bob, "hi alice");
        return AppHost.launch(new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void threadsListShowsTheChatsAndOpensOne() {
        FragmentActivity home = (FragmentActivity) start();
        assertTrue(AppHost.waitFor(() -> "1".equals(((TextView) home.findViewById(R.id.threads_indicator)).getText().toString())));

        home.findViewById(R.id.threads_button).performClick();
        // list() is null until the message-list fragment has a view, so it is checked before the
        // child count.
        assertTrue(AppHost.waitFor(() -> list(home) != null && list(home).getChildCount() == 1));
        View row = list(home).getChildAt(0);
        assertTrue(texts(row).contains("Rain tomorrow?"));
        // The preview is the last message followed by a separator and more text, so only the
        // prefix is matched.
        assertTrue(texts(row).stream().anyMatch(text -> text.startsWith("hi alice - ")));
        // The pastille is visible because alice has not yet opened the thread.
        assertEquals(View.VISIBLE, row.findViewById(R.id.pastille).getVisibility());

        row.performClick();
        Activity thread = AppHost.follow(home);
        assertTrue(thread instanceof ThreadActivity);
        assertTrue(AppHost.waitFor(() -> texts(thread.getWindow().getDecorView()).contains("hi alice")));
        // Opening the thread marks it read on the server.
        assertTrue(AppHost.waitFor(() -> Boolean.TRUE.equals(Databases.read("users/" + alice + "/activities/items/chats/" + challengeThread + "/read"))));

        // Back from the threads: their list goes with them.
        home.onBackPressed();
        AppHost.idle();
        // Once the fragments are gone, list() finds no message-list fragment with a view and
        // returns null.
        assertNull(list(home));
    }

    @Test
    public void aThreadKeepsItsDraftWhenTheScreenIsRecreated() {
        Activity home = start();
        // Robolectric only records this intent. Building the activity from it with setup() gives a
        // controller whose recreate() can rebuild the screen.
        ThreadActivity.Companion.start(home, challengeThread, "Rain tomorrow?", null);
        ActivityController<ThreadActivity> thread = Robolectric.buildActivity(ThreadActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        messageField(thread.get()).setText("see you");
        // The screen turns: it is made again from its saved state.
        thread.recreate();
        AppHost.idle();
        // recreate() replaces the instance, so thread.get() is read again. The draft can only have
        // come through saved state.
        assertEquals("see you", messageField(thread.get()).getText().toString());
    }

    @Test
    public void chatThreadShowsNewMessagesSendsNonBlankOnesAndReports() {
        Activity home = start();
        ThreadActivity.Companion.start(home, challengeThread, "Rain tomorrow?", "blue");
        Activity thread = AppHost.follow(home);
        RecyclerView messages = thread.findViewById(R.id.recycler_view);
        // One row: bob's message from start().
        assertTrue(AppHost.waitFor(() -> messages.getChildCount() == 1));

        // A message written meanwhile shows at once.
        String live = Databases.writeChat(challengeThread, bob, "are you there?");
        assertTrue(AppHost.waitFor(() -> texts(messages).contains("are you there?")));

        EditText field = messageField(thread);
        field.setText("hello bob");
        thread.findViewById(R.id.send_button).performClick();
        assertTrue(AppHost.waitFor(() -> texts(messages).contains("hello bob")));
        // Sending empties the field.
        assertEquals("", field.getText().toString());
        // The stored chat must hold the text and alice as userId. chats() gives an empty map while
        // the node is missing.
        assertTrue(AppHost.waitFor(() -> chats().values().stream().anyMatch(chat -> "hello bob".equals(chat.get("message")) && alice.equals(chat.get("userId")))));

        // Blank text is not sent, by the button or by the keyboard's done key.
        field.setText("   ");
        thread.findViewById(R.id.send_button).performClick();
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives a wrongly sent blank message time to land before the counts are taken.
        AppHost.settle(300);
        // Three chats: the one from start(), bob's live one and hello bob. Neither the button nor
        // the done key added a fourth.
        assertEquals(3, chats().size());
        assertEquals(3, messages.getChildCount());

        // A long press on bob's message offers to report it; reporting stores it and drops the row.
        View bobsRow = row(messages, "are you there?");
        bobsRow.performLongClick();
        View popup = popup(thread);
        assertTrue(texts(popup).contains("Report this message?"));
        popup.findViewById(R.id.button_1).performClick();
        // The report is stored under the chat key returned by writeChat, then alice's id.
        assertTrue(AppHost.waitFor(() -> Databases.readMessaging("thread/" + challengeThread + "/chats/" + live + "/report/" + alice) != null));
        assertTrue(AppHost.waitFor(() -> !texts(messages).contains("are you there?")));
    }

    @Test
    public void menuQuitsAChallengeThreadAndBlocksAUser() {
        Activity home = start();
        ThreadActivity.Companion.start(home, challengeThread, "Rain tomorrow?", null);
        Activity thread = AppHost.follow(home);
        // A challenge thread shows these two items; visibleItems skips hidden ones.
        assertEquals(List.of("View challenge", "Leave the conversation"), visibleItems(thread));
        ((Toolbar) thread.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.quit_thread, 0);
        View popup = popup(thread);
        assertTrue(texts(popup).contains("Leave this conversation?"));
        // Confirming the leave must finish the screen, drop alice from the thread's userIds and
        // delete her activity entry for the thread.
        popup.findViewById(R.id.button_1).performClick();
        assertTrue(AppHost.waitFor(thread::isFinishing));
        assertNull(Databases.readMessaging("thread/" + challengeThread + "/userIds/" + alice));
        assertNull(Databases.read("users/" + alice + "/activities/items/chats/" + challengeThread));

        // bob's record, fetched as alice, gives the id of their one-to-one thread.
        String userThread = JsonParser.parseString(YonServer.call(alice, "GET", "/app/users/user/" + bob, null))
                .getAsJsonObject().getAsJsonObject("messaging").get("threadId").getAsString();
        ThreadActivity.Companion.start(home, userThread, "bob", null);
        Activity chat = AppHost.follow(home);
        // A user thread shows profile and block items instead.
        assertEquals(List.of("View profile", "Block"), visibleItems(chat));
        ((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.block_user, 0);
        popup = popup(chat);
        assertTrue(texts(popup).contains("Block this user?"));
        popup.findViewById(R.id.button_1).performClick();
        assertTrue(AppHost.waitFor(chat::isFinishing));
        // Blocking removes only alice from the thread's members; bob's entry stays.
        assertNull(Databases.readMessaging("thread/" + userThread + "/userIds/" + alice));
        assertNotNull(Databases.readMessaging("thread/" + userThread + "/userIds/" + bob));
    }

    @Test
    public void threadInHomeKeepsOneLayoutListenerAcrossResumes() throws Exception {
        Activity running = start();
        // A deep link to the thread makes home show it as a ThreadFragment inside the home
        // activity.
        HomeActivity.start(running, "yesorno://messaging/threads/" + challengeThread + "?title=Rain");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        HomeActivity home = controller.get();
        assertTrue(AppHost.waitFor(() -> threadFragment(home) != null));
        View list = threadFragment(home).requireView().findViewById(R.id.recycler_view);
        // The screen goes to the background and back twice (as when another app shows over it).
        controller.pause().resume();
        controller.pause().resume();
        AppHost.idle();
        assertEquals(1, layoutChangeListeners(list));
    }

    // ---------------------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Map<String, Map<String, Object>> chats() {
        // Chats keyed by chat id. A missing node gives an empty map, so counts read 0.
        Object chats = Databases.readMessaging("thread/" + challengeThread + "/chats");
        return chats == null ? Map.of() : (Map<String, Map<String, Object>>) chats;
    }

    /** The shown list of chats, in the activity or in one of its fragments. */
    private static RecyclerView list(FragmentActivity home) {
        // Walks the fragment tree breadth-first: each fragment's children are appended while the
        // loop runs, so nested fragments are searched without recursion. The index loop avoids the
        // ConcurrentModificationException a for-each loop would throw. The first
        // YonMessageListFragment with a view wins.
        List<Fragment> fragments = new ArrayList<>(home.getSupportFragmentManager().getFragments());
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof YonMessageListFragment && fragment.getView() != null) {
                // This list's id is recycler, while the thread screen uses recycler_view.
                return fragment.getView().findViewById(R.id.recycler);
            }
            fragments.addAll(fragment.getChildFragmentManager().getFragments());
        }
        return null;
    }

    private static Fragment threadFragment(FragmentActivity home) {
        // Searches only home's top-level fragments.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ThreadFragment && fragment.getView() != null) {
                return fragment;
            }
        }
        return null;
    }

    /** The message field (the rows' texts share its id). */
    private static EditText messageField(Activity thread) {
        // Searching from the send button's parent keeps the lookup inside the input bar.
        return ((View) thread.findViewById(R.id.send_button).getParent()).findViewById(R.id.message);
    }

    private static View row(RecyclerView messages, String text) {
        for (int i = 0; i < messages.getChildCount(); i++) {
            if (texts(messages.getChildAt(i)).contains(text)) {
                return messages.getChildAt(i);
            }
        }
        // Only laid-out children are searched. A text not on screen fails the test with its value.
        throw new AssertionError("no row " + text);
    }

    /** The popup shown on the screen, once it shows. */
    private static View popup(Activity activity) {
        // A one-element array lets the lambda keep the fragment it found, since a local variable
        // cannot be assigned inside a lambda.
        Fragment[] popup = {null};
        // Waits for a DialogFragment that already has its view, so requireView cannot throw.
        assertTrue(AppHost.waitFor(() -> (popup[0] = ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("popup")) instanceof DialogFragment && popup[0].getView() != null));
        return popup[0].requireView();
    }

    private static List<String> visibleItems(Activity thread) {
        Menu menu = ((Toolbar) thread.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static int layoutChangeListeners(View view) throws Exception {
        // Reads View's hidden mListenerInfo by reflection. It stays null until some listener is
        // set, which counts as zero.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listenerInfo = info.get(view);
        if (listenerInfo == null) {
            return 0;
        }
        // getClass() is used because the holder's class is hidden. Its layout-change list may also
        // be null.
        Field listeners = listenerInfo.getClass().getDeclaredField("mOnLayoutChangeListeners");
        listeners.setAccessible(true);
        List<?> list = (List<?>) listeners.get(listenerInfo);
        return list == null ? 0 : list.size();
    }

}
