package com.melleria.and;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.FirebaseException;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.melleria.and.helpers.SettingsHelper;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.SessionManager;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import standin.server.YonServer;

/**
 * The host's part, as the device and the system would do it: starts the stand-in server, runs the
 * main looper while the app's background work answers, starts the activities the app asks for and
 * tells what a screen shows. Used by the tests and by the start runner (StartApp).
 */
public final class AppHost {

    private AppHost() {
    }

    /** The stand-in server on the port of the app's yon_api_base_url setting, emptied. */
    public static void startServer() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        int port = android.net.Uri.parse(context.getString(R.string.yon_api_base_url)).getPort();
        YonServer.start(port, context.getString(R.string.project_id), context.getString(R.string.language_code));
        YonServer.reset();
        FirebaseAuth.reset();
        forgetFileProviderRoots();
        newProcess();
        // The Firebase service syncs the server settings as the app's first screens make it do.
        ApiManager.getYonFirebaseService();
        waitFor(() -> !SettingsHelper.getInstance().getColors().isEmpty());
    }

    /**
     * Each test is a new start of the app: its process-wide singletons (REST client, Firebase
     * service, session, settings) are dropped, as a new process would not have them.
     */
    private static void newProcess() {
        try {
            for (Class<?> type : new Class<?>[]{ApiManager.class, SessionManager.class, SettingsHelper.class}) {
                for (Field field : type.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * FileProvider keeps, for the whole process, the directories it resolved first, while each test
     * gets new app directories: forgotten so that the provider resolves this test's ones.
     */
    private static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds back the app's io work (requests on their way) until the returned release runs, so a
     * test can act on a screen while a request waits.
     */
    public static Runnable holdBackgroundWork() {
        CountDownLatch held = new CountDownLatch(1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> Uninterruptibles.awaitUninterruptibly(held));
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.from(executor));
        return () -> {
            RxJavaHooks.reset();
            held.countDown();
        };
    }

    /** Runs the main looper until the condition holds; false after the time-out. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 10_000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Lets background work settle for a while, running the main looper. */
    public static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    /** Signs in with the phone number through the sign-in service, as the code screen does. */
    public static String signIn(String phoneNumber) {
        String[] verification = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException exception) {
                    }

                    @Override
                    public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                        verification[0] = verificationId;
                    }
                });
        waitFor(() -> verification[0] != null);
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verification[0], smsCode(phoneNumber)));
        idle();
        return FirebaseAuth.getInstance().getUid();
    }

    /** A signed-in user whose account exists on the server, as after a past sign-up. */
    public static String signUp(String phoneNumber, String name) {
        signIn(phoneNumber);
        String uid = YonServer.registerUser(phoneNumber, name);
        idle();
        return uid;
    }

    /** Posts a challenge (its JSON body) as uid, as that user's app does, and returns its id. */
    public static String postChallenge(String uid, String body) {
        return JsonParser.parseString(YonServer.call(uid, "POST", "/app/challenges", body)).getAsJsonObject().get("id").getAsString();
    }

    /** Loads the signed-in user into the session, as the launcher does before the app's screens open. */
    public static void loadUser() {
        com.melleria.and.io.SessionManager session = com.melleria.and.io.SessionManager.getInstance();
        session.ensureUserReceived().subscribe();
        waitFor(() -> FirebaseAuth.getInstance().getUid().equals(session.getUserId()));
    }

    /** The last verification code "sent" to the number, read from the log as the SMS would bring it. */
    public static String smsCode(String phoneNumber) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            String prefix = "Code for " + phoneNumber + ": ";
            if (item.msg.startsWith(prefix)) {
                code = item.msg.substring(prefix.length(), prefix.length() + 6);
            }
        }
        return code;
    }

    /** Starts the app as the launcher does, and follows the activities it starts. */
    public static Activity launch(Intent intent) {
        installProviders();
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return follow(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /**
     * Runs a screen's own start method from a plain calling activity, as another screen would call
     * it, and follows the activities the app starts; returns the last one.
     */
    public static Activity startFrom(java.util.function.Consumer<Activity> start) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        start.accept(caller);
        return follow(caller);
    }

    /** Answers the activity's last permission request as a user granting it in the system dialog. */
    public static void grantRequestedPermissions(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /**
     * Creates the content providers the manifest declares, as the system does when the app's
     * process starts (Robolectric leaves them out; Picasso takes its context from its provider).
     */
    private static void installProviders() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        try {
            for (ProviderInfo provider : context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts each activity the app asks for, as the system would, until none is asked for; returns
     * the last one started (or the given one).
     */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity current) {
        while (true) {
            Intent[] next = new Intent[1];
            waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 3_000);
            if (next[0] == null) {
                return current;
            }
            if (next[0].getComponent() == null) {
                // An intent for another app (a share, a browser): nothing of this app to start.
                return current;
            }
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
                current = Robolectric.buildActivity(type, next[0]).setup().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            settle(300);
        }
    }

    /** The activity's name and the texts shown on its screen, one line. */
    public static String describe(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + ": " + String.join(" | ", texts);
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown in the view and its children. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
