package com.melleria.and.common;

import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.melleria.and.R;
import com.melleria.and.helpers.YonAlertManager;
import com.melleria.and.models.YonAlert;
import com.melleria.and.services.ActionService;
import com.melleria.and.services.BillingService;
import com.melleria.and.services.ChallengeService;
import com.melleria.and.services.DeeplinkService;
import com.melleria.and.services.FlutterService;
import com.melleria.and.services.UserService;

import java.util.Collections;
import java.util.List;

/**
 * Native twin of YonFlutterActivity: owns one instance of each service for the life of this
 * activity, hands them out through YonServiceProvider and acts as its own alert listener. It can
 * also watch the soft keyboard.
 */
public abstract class YonBaseActivity extends BaseAppCompatActivity implements YonServiceProvider, YonAlertManager.Listener {
	private final BillingService	billingService		= new BillingService(this);
	private final DeeplinkService	deeplinkService		= new DeeplinkService(this, this);
	private final UserService		userService			= new UserService(this, this);
	private final ChallengeService	challengeService	= new ChallengeService(this, this);
	private final FlutterService	flutterService		= new FlutterService(this, this);

	private final ActionService		actionService	= new ActionService(this);

	private boolean mKeyboardShown = false;

	/**
	 * The keyboard counts as shown while it hides more than a quarter of the window. Subclasses
	 * are told only when that state changes.
	 */
	private final ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener = () -> {
		View root = getWindow().getDecorView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		int keyboardHeight = root.getHeight() - visible.bottom;
		if (keyboardHeight > root.getHeight() / 4) {
			if (!mKeyboardShown) {
				mKeyboardShown = true;
				onShowKeyboard(keyboardHeight);
			}
		} else if (mKeyboardShown) {
			mKeyboardShown = false;
			onHideKeyboard();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		billingService.onResume();
		deeplinkService.onResume();
		userService.onResume();
		// Alerts are reprocessed on every resume, not only on first start.
		NotificationService.cancelMissYou(this);
		processAlerts();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Services are paused in the reverse of the order they were resumed.
		userService.onPause();
		deeplinkService.onPause();
		billingService.onPause();
	}

	@Override
	public void finish() {
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * The screens fragments start for a result through this activity (SharingActivity.Builder
	 * starts them on the activity) answer here: each fragment is handed the result and picks its
	 * own request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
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
		return YonAlertManager.from(this, this);
	}

	protected final void processAlerts() {
		getAlertManager().processAlerts();
	}

	protected final void processAlerts(List<YonAlert> alerts) {
		// A null list is treated as an empty one.
		getAlertManager().processAlerts(alerts != null ? alerts : Collections.emptyList());
	}

	@Override
	public boolean canProcessOverlayAlert(YonAlert alert) {
		// Overlay alerts are accepted only when their name is null or empty.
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

	// Keyboard

	protected void attachKeyboardListeners() {
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener);
	}

	protected void detachKeyboardListeners() {
		getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
	}

	protected boolean isKeyboardShown() {
		return mKeyboardShown;
	}

	protected void onShowKeyboard(int height) {
	}

	protected void onHideKeyboard() {
	}
}
