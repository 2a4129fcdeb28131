/*
 * An abstract FlutterFragment base that holds no services itself: every service getter forwards to
 * the hosting activity, which must be a YonBaseActivity. Engine setup follows the activity
 * variant's path: plugins are registered, the channel is opened through the host's Flutter
 * service, and then the engine is stored for callChannelMethod. The nested
 * FlutterLifecycleCallbacks registers plugins on a FlutterFragment's engine when that fragment is
 * attached, provided the engine already exists.
 */
package com.melleria.and.common;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melleria.and.helpers.YonAlertManager;
import com.melleria.and.models.YonAlert;
import com.melleria.and.services.ActionService;
import com.melleria.and.services.BillingService;
import com.melleria.and.services.ChallengeService;
import com.melleria.and.services.DeeplinkService;
import com.melleria.and.services.FlutterService;
import com.melleria.and.services.UserService;

import io.flutter.Log;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public abstract class YonFlutterFragment extends FlutterFragment implements YonServiceProvider, YonAlertManager.Listener {
	private static final String TAG = "YonFlutterFragment";

	/**
	 * Null until configureFlutterEngine stores it.
	 */
	private FlutterEngine mFlutterEngine;


	/**
	 * Returns false until an engine is stored; once one is, the call goes through the host
	 * activity's Flutter service.
	 */
	public boolean callChannelMethod(String method, Object arguments) {
		if (mFlutterEngine != null) {
			return getFlutterService().callChannel(mFlutterEngine, method, arguments);
		}
		return false;
	}

	@Override
	public void configureFlutterEngine(FlutterEngine flutterEngine) {
		super.configureFlutterEngine(flutterEngine);
		try {
			GeneratedPluginRegistrant.registerWith(flutterEngine);
		} catch (Exception e) {
			Log.w(TAG, "Error registering flutter plugins : " + e.getMessage(), e);
		}
		// getFlutterService resolves the host activity, so this throws IllegalStateException if
		// the fragment is not hosted by a YonBaseActivity, and in that case the engine is never
		// stored.
		getFlutterService().launchChannel(flutterEngine);
		mFlutterEngine = flutterEngine;
	}

	@Override
	public ActionService getActionService() {
		// Each getter looks up the host activity again on every call, so all of them throw while
		// the fragment is detached and getActivity() returns null.
		return getYonBaseActivity().getActionService();
	}

	@Override
	public BillingService getBillingService() {
		return getYonBaseActivity().getBillingService();
	}

	@Override
	public DeeplinkService getDeeplinkService() {
		return getYonBaseActivity().getDeeplinkService();
	}

	@Override
	public FlutterService getFlutterService() {
		return getYonBaseActivity().getFlutterService();
	}

	@Override
	public ChallengeService getChallengeService() {
		return getYonBaseActivity().getChallengeService();
	}

	@Override
	public UserService getUserService() {
		return getYonBaseActivity().getUserService();
	}

	protected YonBaseActivity getYonBaseActivity() {
		// A null activity fails the instanceof test, and the message then begins with "null"; for
		// a host of another type it begins with that activity's simple class name.
		if (!(getActivity() instanceof YonBaseActivity)) {
			String name = getActivity() != null ? getActivity().getClass().getSimpleName() : "null";
			throw new IllegalStateException(name + " should be FragmentActivity");
		}
		return (YonBaseActivity) getActivity();
	}

	@Override
	public boolean canProcessOverlayAlert(YonAlert alert) {
		// Overlay alerts pass only for a null or empty name; bubble and popup alerts always pass.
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

	/**
	 * Once registered with a FragmentManager, this acts on each attached fragment: a
	 * FlutterFragment that already has an engine gets its plugins registered, while other
	 * fragments, or one with no engine yet, are passed over. Failures are logged with the outer
	 * class's TAG and not rethrown.
	 */
	public static class FlutterLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks {
		@Override
		public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
			super.onFragmentAttached(fm, f, context);
			if (f instanceof FlutterFragment) {
				FlutterEngine engine = ((FlutterFragment) f).getFlutterEngine();
				if (engine != null) {
					try {
						GeneratedPluginRegistrant.registerWith(engine);
					} catch (Exception e) {
						Log.w(TAG, "Error registering flutter plugins : " + e.getMessage(), e);
					}
				}
			}
		}
	}
}
