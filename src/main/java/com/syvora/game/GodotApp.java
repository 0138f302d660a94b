/*
 * Hosts the Godot engine in an Android activity and, whenever an intent arrives, pulls launch and
 * sign-in data out of it, scrubs that data from the intent, and passes it to the game by writing
 * private files through TalgoHandoff. onCreate and onNewIntent both run takeHandoff before calling
 * the base class. When Godot's own splash is disabled, the system splash stays up until the engine
 * reports STARTED. Window appearance is reapplied on resume and again once the main loop starts.
 */
package com.syvora.game;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.EdgeToEdge;
import androidx.core.splashscreen.SplashScreen;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotActivity;

public class GodotApp extends GodotActivity {
	static {
		if ("standard".equals("mono")) {
			try {
				Log.v("GODOT", "Loading System.Security.Cryptography.Native.Android library");
				System.loadLibrary("System.Security.Cryptography.Native.Android");
			} catch (UnsatisfiedLinkError e) {
				Log.e("GODOT", "Unable to load System.Security.Cryptography.Native.Android library");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This runs before super.onCreate, so the base activity gets an intent that is already
		// stripped. A non-null savedInstanceState means the activity is being recreated, so its
		// intent is not written out a second time.
		takeHandoff(getIntent(), savedInstanceState == null);
		SplashScreen godotSplash = SplashScreen.installSplashScreen(this);
		EdgeToEdge.enable(this);

		super.onCreate(savedInstanceState);

		Godot godotInstance = getGodot();
		if (godotInstance != null && godotInstance.getDisableGodotSplash()) {
			// Keep the system splash visible until Godot is running
			godotSplash.setKeepOnScreenCondition(() ->
				godotInstance.getRunStatus() != Godot.RunStatus.STARTED);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// An intent delivered to a running activity always counts as fresh.
		takeHandoff(intent, true);
		super.onNewIntent(intent);
	}

	// Reapplies the immersive, edge-to-edge and system bar settings
	private final Runnable updateWindowAppearance = () -> {
		Godot godot = getGodot();
		if (godot != null) {
			godot.enableImmersiveMode(godot.isInImmersiveMode(), true);
			godot.enableEdgeToEdge(godot.isInEdgeToEdgeMode(), true);
			godot.setSystemBarsAppearance();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		updateWindowAppearance.run();
	}

	@Override
	public void onGodotMainLoopStarted() {
		super.onGodotMainLoopStarted();

		// The window settings are changed on the UI thread, so the runnable is posted there.
		runOnUiThread(updateWindowAppearance);
	}

	@Override
	public void onGodotForceQuit(Godot instance) {
		if ("standard".equals("instrumented")) { // Don't kill the process when running Godot in an instrumented test
			return;
		}
		super.onGodotForceQuit(instance);
	}

	/**
	 * Strips launch and sign-in data from the intent and, for a fresh intent, hands it to the game
	 * through private files.
	 */
	private void takeHandoff(Intent intent, boolean fresh) {
		if (intent == null) {
			return;
		}
		boolean actionView;
		String code;
		boolean isAuth;
		boolean singleValues;
		String state;
		String oauthError;
		String handoff;
		try {
			Uri data = intent.getData();
			// The intent is read and scrubbed only when the URI uses the app's own scheme; a URI
			// with any other scheme keeps its data.
			boolean ownScheme = data != null && TalgoHandoff.SCHEME.equals(data.getScheme());
			actionView = Intent.ACTION_VIEW.equals(intent.getAction());
			code = ownScheme ? data.getQueryParameter("code") : null;
			isAuth = ownScheme && TalgoHandoff.AUTH_HOST.equals(data.getHost());
			if (isAuth) {
				state = data.getQueryParameter("state");
				oauthError = data.getQueryParameter("error");
				// Any repeated parameter rejects the redirect. For example, ?code=a&code=b gives a
				// size of 2, so singleValues is false and acceptAuth refuses it.
				singleValues = data.getQueryParameters("code").size() <= 1
						&& data.getQueryParameters("state").size() <= 1
						&& data.getQueryParameters("error").size() <= 1;
			} else {
				state = null;
				oauthError = null;
				singleValues = false;
			}
			// mayLaunch requires ACTION_VIEW without CATEGORY_BROWSABLE, so a link opened from a
			// browser never yields a launch handoff.
			handoff = TalgoHandoff.parseLaunch(
					TalgoHandoff.mayLaunch(actionView, intent.hasCategory(Intent.CATEGORY_BROWSABLE)),
					intent.getStringExtra(TalgoHandoff.EXTRA_LAUNCH_CODE),
					ownScheme ? data.getScheme() : null,
					ownScheme ? data.getHost() : null,
					code);
			// The extra and the data are removed even when the intent is not fresh, so reusing
			// this intent later cannot replay them.
			intent.removeExtra(TalgoHandoff.EXTRA_LAUNCH_CODE);
			if (ownScheme) {
				intent.setData(null);
			}
		} catch (RuntimeException exception) {
			Log.w("GODOT", "Ignoring a malformed sign-in intent");
			intent.replaceExtras((Bundle) null);
			intent.setData(null);
			return;
		}
		// An intent relaunched from recents is stale and must not be acted on.
		if (fresh && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			// A sign-in redirect is handled only through acceptAuth, so in that case any launch
			// handoff is dropped.
			if (isAuth) {
				if (!TalgoHandoff.acceptAuth(getFilesDir(), actionView, TalgoHandoff.SCHEME, TalgoHandoff.AUTH_HOST,
						singleValues, code, state, oauthError)) {
					Log.w("GODOT", "Ignoring a sign-in redirect the game is not waiting for");
				}
			} else if (handoff != null && !TalgoHandoff.writePrivate(getFilesDir(), TalgoHandoff.HANDOFF_FILE, handoff)) {
				Log.w("GODOT", "Could not save the sign-in for the game");
			}
		}
	}

	@Override
	protected boolean isPiPEnabled() {
		return false;
	}
}
