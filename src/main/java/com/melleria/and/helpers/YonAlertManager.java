/*
 * Queues and displays in-app alerts of three kinds for one FragmentActivity: showcase overlays,
 * popup dialogs and short-lived bubble views. One manager exists per activity, held in a static
 * map. Alert lists from the Firebase alert stream pass through a BehaviorSubject into
 * processAlerts. That method routes each alert by type to showcaseAlert, popupAlert or
 * bubbleAlert, which prepare any UI object and queue the alert once. show() then picks the next
 * alert, taking overlays and popups before bubbles. The show methods consult the listeners,
 * display the alert, mark it finished remotely and call show() again. The popupShown and
 * bubbleShown flags allow one overlay-or-popup and one bubble on screen at the same time.
 */
package com.melleria.and.helpers;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.melleria.and.R;
import com.melleria.and.common.YonServiceProvider;
import com.melleria.and.common.fragments.PopupDialogFragment;
import com.melleria.and.io.ApiManager;
import com.melleria.and.io.RetrofitRx;
import com.melleria.and.models.YonAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import rx.Subscription;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class YonAlertManager {

    private static final String TAG = "YonAlertManager";

    /**
     * A static registry keyed by activity instance. An entry is removed in removeActivityListener
     * once the last listener goes.
     */
    private static final HashMap<FragmentActivity, YonAlertManager> managers = new HashMap<>();
    /**
     * How long a bubble stays on screen, in milliseconds, before it starts fading out.
     */
    private static final long BUBBLE_DELAY = 2000;

    private final FragmentActivity mBaseActivity;
    private final YonServiceProvider mProvider;

    /**
     * Prepared showcase builders and popup fragments, keyed by alert. The show methods remove an
     * entry when they display it, so each prepared object is used at most once.
     */
    private final HashMap<YonAlert, MaterialShowcaseView.Builder> mShowcaseBuilders = new HashMap<>();
    private final HashMap<YonAlert, PopupDialogFragment> mPopupFragments = new HashMap<>();
    /**
     * The pending queue. The contains checks in the queueing methods keep duplicates out, and
     * show() removes each alert it picks.
     */
    private final List<YonAlert> mYonAlerts = new ArrayList<>();
    private final List<Listener> mListeners = new ArrayList<>();
    /**
     * popupShown covers both overlays and popups, so only one of those shows at a time, alongside
     * at most one bubble.
     */
    private boolean popupShown = false;
    private boolean bubbleShown = false;
    /**
     * Set by stopAfterThisOne. The next show() that finds pending alerts clears it and returns
     * without displaying anything, which pauses the queue until something calls show() again.
     */
    private boolean stopNow = false;
    /**
     * A one-shot delay. show() reposts itself after this many milliseconds and resets the value to
     * 0.
     */
    private int delayNextOne = 0;

    private Subscription mAlertsSubjectSubscription;
    private Subscription mAlertsSubscription;
    /**
     * Starts with an empty list, so getValue() is never null before the first emission. It keeps
     * the latest list so that processAlerts() without arguments can replay it.
     */
    private final BehaviorSubject<List<YonAlert>> mAlertsSubject = BehaviorSubject.create(Collections.emptyList());

    /**
     * A Handler built without a looper binds to the looper of the thread that calls from(), so
     * that thread needs one, such as the main thread.
     */
    private final Handler mHandler = new Handler();

    // Factory

    public static YonAlertManager from(FragmentActivity baseActivity, YonServiceProvider provider) {
        // Later calls for the same activity return the existing manager and ignore the provider
        // they pass.
        if (!managers.containsKey(baseActivity)) {
            managers.put(baseActivity, new YonAlertManager(baseActivity, provider));
        }
        return managers.get(baseActivity);
    }

    private YonAlertManager(FragmentActivity baseActivity, YonServiceProvider provider) {
        mBaseActivity = baseActivity;
        mProvider = provider;
        // If the activity itself implements Listener, it becomes the first listener.
        if (mBaseActivity instanceof YonAlertManager.Listener) {
            mListeners.add((YonAlertManager.Listener) mBaseActivity);
        }
        // Subscribing replays the subject's empty initial list at once, so processAlerts runs
        // during construction and posts a show() call.
        initAlerts();
    }

    // Activity

    public void addActivityListener(YonAlertManager.Listener listener) {
        // A new listener triggers a replay of the latest alert list and a show attempt. Alerts
        // dropped earlier because a listener refused them are queued again. show() discards any
        // alert whose viewed flag is already true.
        mListeners.add(listener);
        processAlerts();
    }

    public void removeActivityListener(YonAlertManager.Listener listener) {
        mListeners.remove(listener);
        // Once the last listener is removed, the subscriptions are released, any bubble is taken
        // down and the manager is unregistered. A later from() for the same activity builds a
        // fresh manager.
        if (mListeners.isEmpty()) {
            disposeAlerts();
            removeBubble();
            managers.remove(mBaseActivity);
        }
    }

    // Usage

    public synchronized void stopAfterThisOne() {
        this.stopNow = true;
    }

    public synchronized void delayNextOneBy(int milliseconds) {
        this.delayNextOne = milliseconds;
    }

    public YonAlertManager showcaseAlert(YonAlert alert) {
        return showcaseAlert(alert, builder -> builder);
    }

    public synchronized YonAlertManager showcaseAlert(YonAlert alert, Func1<MaterialShowcaseView.Builder, MaterialShowcaseView.Builder> customizer) {
        // An alert that is already queued is ignored, and so is its customizer. The default
        // overlay has no target and no shape, shows the alert message as its content and uses the
        // platform "OK" string as the dismiss text.
        if (mYonAlerts.contains(alert)) {
            return this;
        } else {
            MaterialShowcaseView.Builder builder = new MaterialShowcaseView.Builder(mBaseActivity)
                    .setMaskColour(ContextCompat.getColor(mBaseActivity, R.color.overlay_background))
                    .setTarget(null)
                    .withoutShape()
                    .setDismissText(mBaseActivity.getResources().getString(android.R.string.ok))
                    .setContentText(alert.message)
                    .setSequence(true)
                    .setDismissOnTargetTouch(true);

            mYonAlerts.add(alert);

            // Customize
            builder = customizer.call(builder);

            mShowcaseBuilders.put(alert, builder);
            return this;
        }
    }

    /**
     * Returns null if the alert was never queued as an overlay, or once showOverlay has taken its
     * builder.
     */
    public synchronized MaterialShowcaseView.Builder getOverlayBuilder(YonAlert alert) {
        return mShowcaseBuilders.get(alert);
    }

    public synchronized YonAlertManager popupAlert(YonAlert alert) {
        if (mYonAlerts.contains(alert)) {
            return this;
        } else {
            PopupDialogFragment.Builder builder = new PopupDialogFragment.Builder(alert);
            // A popup without buttons gets a default green button. This changes the alert's own
            // button list.
            if (alert.button.size() < 1) {
                alert.button.add(new YonAlert.Button(mBaseActivity.getString(R.string.popup_default_button_title), "green"));
            }

            PopupDialogFragment fragment = builder.build();

            mYonAlerts.add(alert);
            mPopupFragments.put(alert, fragment);
            return this;
        }
    }

    /**
     * A bubble needs no prepared object; showBubble builds its view at display time.
     */
    public synchronized YonAlertManager bubbleAlert(YonAlert alert) {
        if (mYonAlerts.contains(alert)) {
            return this;
        } else {
            mYonAlerts.add(alert);
            return this;
        }
    }

    public synchronized void show() {
        // Does nothing unless the activity is resumed. The queue stays intact for a later call,
        // such as one from addActivityListener or from a dismissal.
        if (!mBaseActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        // Both slots are busy. The dismiss handlers call show() again when a slot frees.
        if (popupShown && bubbleShown) {
            return;
        }

        // An empty queue resets the stop and delay flags, so they do not carry over to the next
        // batch of alerts.
        if (mYonAlerts.isEmpty()) {
            stopNow = false;
            delayNextOne = 0;
        } else {
            Log.d(TAG, "show delayNextOne " + delayNextOne + "ms, stopNow " + stopNow + ", popupShown " + popupShown + ", bubbleShown " + bubbleShown + ", alerts " + mYonAlerts.size() + ", listeners " + mListeners.size());

            if (stopNow) {
                Log.i(TAG, "stopping now");
                stopNow = false;
                return;
            }

            if (delayNextOne > 0) {
                Log.i(TAG, "show next one after " + delayNextOne + " ms");
                mHandler.postDelayed(this::show, delayNextOne);
                delayNextOne = 0;
                return;
            }

            // size() acts as the "none found" marker. For example, with the queue [BUBBLE, POPUP]
            // and no popup showing, index 1 (the popup) is chosen. If a popup is showing, the
            // first loop is skipped and the bubble at index 0 is chosen, provided no bubble is
            // showing.
            int nextAlertIndex = mYonAlerts.size();
            if (!popupShown) { // [0 ... n)
                for (int i = 0; i < mYonAlerts.size(); i++) {
                    if ("OVERLAY".equals(mYonAlerts.get(i).type) || "POPUP".equals(mYonAlerts.get(i).type)) {
                        nextAlertIndex = i;
                        break;
                    }
                }
            }

            if (!bubbleShown && nextAlertIndex == mYonAlerts.size()) { // [0 ... n)
                for (int i = 0; i < mYonAlerts.size(); i++) {
                    if ("BUBBLE".equals(mYonAlerts.get(i).type)) {
                        nextAlertIndex = i;
                        break;
                    }
                }
            }

            // The chosen alert leaves the queue before any further checks. An alert that is
            // refused or skipped comes back only when processAlerts replays the list.
            YonAlert nextAlert = nextAlertIndex < mYonAlerts.size() ? mYonAlerts.remove(nextAlertIndex) : null;

            Log.d(TAG, "next alert is " + (nextAlert != null ? nextAlert.id : null) + " " + (nextAlert != null ? nextAlert.viewed : ""));
            // No eligible alert, for example only popups are queued while the popup slot is busy.
            // The manager waits for a dismissal to call show() again.
            if (nextAlert == null) {
                if (nextAlertIndex < mYonAlerts.size()) {
                    mBaseActivity.runOnUiThread(this::show);
                }
                return;
            }
            // An already viewed alert is dropped and the next one is tried.
            if (nextAlert.viewed) {
                mBaseActivity.runOnUiThread(this::show);
                return;
            }
            Log.v(TAG, "show alert " + nextAlert.id + " of type " + nextAlert.type);
            switch (nextAlert.type) {
                case "OVERLAY":
                    showOverlay(nextAlert);
                    break;
                case "POPUP":
                    showPopup(nextAlert);
                    break;
                case "BUBBLE":
                    showBubble(nextAlert);
                    break;
                default:
                    Log.w(TAG, "Wrong alert type: " + nextAlert.type);
                    break;
            }
        }
    }

    // Show Alerts

    private synchronized void showOverlay(YonAlert alert) {
        // The first listener that accepts the overlay gets it. If that alert's builder is missing,
        // the search stops. If no listener accepts, the alert is dropped and the queue moves on.
        for (Listener listener : mListeners) {
            if (listener.canProcessOverlayAlert(alert)) {
                // Show it!
                MaterialShowcaseView.Builder builder = mShowcaseBuilders.remove(alert);
                if (builder != null) {
                    Log.d(TAG, "showOverlay " + alert.id);
                    ShowcaseConfig config = new ShowcaseConfig();
                    // A delay of 0 makes the overlay appear immediately.
                    config.setDelay(0);

                    MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(mBaseActivity);
                    sequence.setConfig(config);
                    sequence.addSequenceItem(builder.build());
                    // On dismissal, an alert with a link first calls stopAfterThisOne, so the
                    // show() that follows returns without displaying the next alert, and then the
                    // link is handled. The popup slot is then freed.
                    sequence.setOnItemDismissedListener((itemView, position) -> {
                        Log.d(TAG, "showOverlay item dismissed");
                        if (!TextUtils.isEmpty(alert.link)) {
                            stopAfterThisOne();
                            mProvider.getDeeplinkService().handle(alert.link, "overlay");
                        }
                        popupShown = false;
                        mBaseActivity.runOnUiThread(this::show);
                    });
                    // The slot is marked busy before the sequence starts. The immediate show()
                    // below can then display only a bubble next to the overlay.
                    popupShown = true;
                    alert.viewed = true;
                    markAlertFinished(alert);
                    sequence.start();
                    mBaseActivity.runOnUiThread(this::show);
                    return;
                }
                break;
            }
        }
        mBaseActivity.runOnUiThread(this::show);
    }

    private synchronized void showPopup(YonAlert alert) {
        // Unlike overlays, a popup needs every listener to accept it. One refusal returns without
        // calling show(), which stalls the queue until another trigger, and the alert waits for a
        // replay.
        for (Listener listener : mListeners) {
            if (!listener.canProcessPopupAlert(alert)) {
                Log.w(TAG, listener.getClass().getSimpleName() + " can't show popup " + alert.name);
                return;
            }
        }
        // Show it!
        PopupDialogFragment fragment = mPopupFragments.remove(alert);
        if (fragment != null) {
            Log.d(TAG, "showPopup " + alert.id);
            fragment.setDismissListener(dialog -> {
                Log.d(TAG, "showPopup item dismissed");
                popupShown = false;
                mBaseActivity.runOnUiThread(this::show);
            });
            popupShown = true;
            alert.viewed = true;
            markAlertFinished(alert);
            // The dismiss listener set above frees the slot and resumes the queue.
            fragment.show(mBaseActivity.getSupportFragmentManager(), "popup");
        }
        mBaseActivity.runOnUiThread(this::show);
    }

    private synchronized void showBubble(YonAlert alert) {
        // As with popups, every listener must accept the bubble, and one refusal returns without
        // resuming the queue.
        for (Listener listener : mListeners) {
            if (!listener.canProcessBubbleAlert(alert)) {
                Log.w(TAG, listener.getClass().getSimpleName() + " can't show bubble " + alert.name);
                return;
            }
        }
        // Show it!
        if (!TextUtils.isEmpty(alert.title)) {
            Log.d(TAG, "showBubble " + alert.id);
            bubbleShown = true;
            alert.viewed = true;
            markAlertFinished(alert);
            View view = View.inflate(mBaseActivity, R.layout.view_bubble, null);
            view.setOnClickListener(clickedView -> {
                removeBubble();
                if (!TextUtils.isEmpty(alert.link)) {
                    mProvider.getDeeplinkService().handle(alert.link);
                }
            });
            final TextView textView = view.findViewById(R.id.bubble_text);
            textView.setText(alert.title);

            // The bubble is added on top of the activity's content frame. removeBubble finds it by
            // the id bubble_layout, so the view_bubble layout must carry that id.
            final FrameLayout rootLayout = mBaseActivity.findViewById(android.R.id.content);
            rootLayout.addView(view);
            // Set Initial Alpha = 0
            view.setAlpha(0);
            // Show View
            view.animate().alpha(1).start();
            // Hide in BUBBLE_DELAY ms
            mHandler.postDelayed(() -> view.animate().alpha(0).withEndAction(this::removeBubble), BUBBLE_DELAY);
        }
        mBaseActivity.runOnUiThread(this::show);
    }

    /**
     * Guarded by bubbleShown, so a second call, such as the fade end after a click, does nothing.
     */
    private void removeBubble() {
        if (bubbleShown) {
            Log.d(TAG, "showBubble item dismissed");
            bubbleShown = false;
            final FrameLayout rootLayout = mBaseActivity.findViewById(android.R.id.content);
            final View bubble = rootLayout.findViewById(R.id.bubble_layout);
            if (bubble != null) {
                rootLayout.removeView(bubble);
            }
            mBaseActivity.runOnUiThread(this::show);
        }
    }

    // Services

    private void initAlerts() {
        // Each list the subject emits runs processAlerts(List). The Firebase stream is subscribed
        // on the io scheduler, so that method can run off the UI thread; it is synchronized and
        // posts show() to the UI thread.
        mAlertsSubjectSubscription = mAlertsSubject.subscribe(this::processAlerts, e -> Log.w(TAG, YonAlertManager.this.getClass().getSimpleName() + " " + e.toString()));
        mAlertsSubscription = ApiManager.getYonFirebaseService()
                .observeUserAlertsActivities()
                .subscribeOn(Schedulers.io())
                .subscribe(mAlertsSubject::onNext, e -> Log.w(TAG, YonAlertManager.this.getClass().getSimpleName() + " " + e.toString()));
    }

    private void disposeAlerts() {
        // Releases both subscriptions; the subject itself and its last value remain.
        RetrofitRx.releaseSubscription(mAlertsSubjectSubscription);
        RetrofitRx.releaseSubscription(mAlertsSubscription);
    }

    /**
     * Replays the subject's latest list without new input.
     */
    public final synchronized void processAlerts() {
        Log.v(TAG, "processAlerts: " + mAlertsSubject.getValue().size() + " alerts");
        for (YonAlert alert : mAlertsSubject.getValue()) {
            if (alert != null) {
                processAlert(alert);
            }
        }
        mBaseActivity.runOnUiThread(this::show);
    }

    /**
     * Processes the given list and then the subject's latest list. Alerts that appear in both are
     * queued once, because the queueing methods check contains.
     */
    public final synchronized void processAlerts(List<YonAlert> alerts) {
        Log.v(TAG, "processAlerts: " + alerts.size() + " + " + mAlertsSubject.getValue().size() + " alerts");
        for (YonAlert alert : alerts) {
            if (alert != null) {
                processAlert(alert);
            }
        }

        for (YonAlert alert : mAlertsSubject.getValue()) {
            if (alert != null) {
                processAlert(alert);
            }
        }
        mBaseActivity.runOnUiThread(this::show);
    }

    /**
     * Unknown types are ignored here, so they never enter the queue through this path.
     */
    private synchronized void processAlert(YonAlert alert) {
        switch (alert.type) {
            case "OVERLAY":
                showcaseAlert(alert);
                break;
            case "POPUP":
                popupAlert(alert);
                break;
            case "BUBBLE":
                bubbleAlert(alert);
                break;
            default:
                break;
        }
    }

    /**
     * An alert without an id is still shown but is not removed remotely.
     */
    private void markAlertFinished(YonAlert alert) {
        if (!TextUtils.isEmpty(alert.id)) {
            Log.i(TAG, getClass().getSimpleName() + " markAlertFinished " + alert.id);
            ApiManager.getYonFirebaseService().removeAlertActivity(alert.id);
        }
    }

    /**
     * For overlays, listeners are asked until the first one returns true. Popups and bubbles need
     * true from every listener.
     */
    public interface Listener {

        boolean canProcessOverlayAlert(YonAlert alert);

        boolean canProcessPopupAlert(YonAlert alert);

        boolean canProcessBubbleAlert(YonAlert alert);

    }
}
