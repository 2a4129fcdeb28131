/*
 * An abstract Flutter host activity that creates one instance each of the billing, deeplink, user,
 * challenge, Flutter and action services and hands them out through the YonServiceProvider
 * getters. When the engine is configured, plugins are registered, the Flutter service opens its
 * channel on that engine, and the engine is stored so callChannelMethod can forward calls through
 * it. Resume and pause are relayed to the billing, deeplink and user services, and each resume
 * also calls NotificationService.cancelMissYou and runs pending alerts through the alert manager,
 * with this activity as the listener that decides which alert kinds may show.
 */
package com.melleria.and.common;

import android.text.TextUtils;

import com.melleria.and.R;
import com.melleria.and.helpers.YonAlertManager;
import com.melleria.and.models.YonAlert;
import com.melleria.and.services.ActionService;
import com.melleria.and.services.BillingService;
import com.melleria.and.services.ChallengeService;
import com.melleria.and.services.DeeplinkService;
import com.melleria.and.services.FlutterService;
import com.melleria.and.services.UserService;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Collections;
import java.util.List;

public abstract class YonFlutterActivity extends FlutterFragmentActivity implements YonServiceProvider, YonAlertManager.Listener {
	private static final String TAG = "YonFlutterActivity";
	/**
	 * These are built when the activity object is constructed, before any lifecycle callback runs,
	 * and live as long as this instance.
	 */
	private final BillingService	billingService		= new BillingService(this);
	private final DeeplinkService	deeplinkService		= new DeeplinkService(this, this);
	private final UserService		userService			= new UserService(this, this);
	private final ChallengeService	challengeService	= new ChallengeService(this, this);
	private final FlutterService	flutterService		= new FlutterService(this, this);

	private final ActionService		actionService	= new ActionService(this);

	/**
	 * Set only in configureFlutterEngine and null until then.
	 */
	private FlutterEngine mFlutterEngine;

	/**
	 * Returns false without calling anything while no engine has been configured; otherwise the
	 * result is whatever FlutterService.callChannel reports.
	 */
	public boolean callChannelMethod(String method, Object arguments) {
		if (mFlutterEngine != null) {
			return flutterService.callChannel(mFlutterEngine, method, arguments);
		}
		return false;
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		// A registration failure is logged as a warning and swallowed, so the channel launch and
		// engine capture below still run.
		try {
			GeneratedPluginRegistrant.registerWith(flutterEngine);
		} catch (Exception e) {
			Log.w(TAG, "Error registering flutter plugins : " + e.getMessage(), e);
		}
		// The engine is stored only after launchChannel returns, so callChannelMethod keeps
		// returning false until the channel exists.
		getFlutterService().launchChannel(flutterEngine);
		mFlutterEngine = flutterEngine;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Services resume in the order billing, deeplink, user and pause in the reverse order.
		billingService.onResume();
		deeplinkService.onResume();
		userService.onResume();
		NotificationService.cancelMissYou(this);
		// Runs after the services have resumed, so alert handling sees them in their resumed
		// state.
		processAlerts();
	}

	@Override
	protected void onPause() {
		super.onPause();
		userService.onPause();
		deeplinkService.onPause();
		billingService.onPause();
	}

	@Override
	public void finish() {
		// The fade transition is set both before and after super.finish().
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public ActionService getActionService() {
		return actionService;
	}

	@Override
	public BillingService getBillingService() {
		return billingService;
	}

	@Override
	public DeeplinkService getDeeplinkService() {
		return deeplinkService;
	}

	@Override
	public FlutterService getFlutterService() {
		return flutterService;
	}

	@Override
	public ChallengeService getChallengeService() {
		return challengeService;
	}

	@Override
	public UserService getUserService() {
		return userService;
	}

	public YonAlertManager getAlertManager() {
		// A manager is obtained through from(this, this) on every call, with this activity passed
		// as both arguments; nothing is cached here.
		return YonAlertManager.from(this, this);
	}

	protected final void processAlerts() {
		getAlertManager().processAlerts();
	}

	protected final void processAlerts(List<YonAlert> alerts) {
		// A null list becomes an empty list, so the manager never receives null.
		getAlertManager().processAlerts(alerts != null ? alerts : Collections.emptyList());
	}

	@Override
	public boolean canProcessOverlayAlert(YonAlert alert) {
		// Overlay alerts are accepted only when the alert's name is null or empty, for example ""
		// passes and "x" is refused; bubble and popup alerts are always accepted.
		return TextUtils.isEmpty(alert.name);
	}

	@Override
	public boolean canProcessBubbleAlert(YonAlert alert) {
		return true;
	}

	@Override
	public boolean canProcessPopupAlert(YonAlert alert) {
		return true;
	}
}
