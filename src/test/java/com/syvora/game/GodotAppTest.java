/*
 * Drives GodotApp through Robolectric the way Android would start it, then checks the private
 * files it leaves in the app's files directory and what remains on its intent. assertNoFiles
 * relies on each test getting a fresh application files directory, so any file found came from the
 * run under test. The stub engine posts its main-loop start to the main looper, so tests idle the
 * looper when the engine has to count as started.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsetsController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's jobs, through GodotApp as Android starts it, read from the files the game reads. */
@RunWith(RobolectricTestRunner.class)
public class GodotAppTest {
	/**
	 * The launch code here is what the handoff file should echo back, as "launch\ntlc_abc\n".
	 */
	private static Intent launchExtra() {
		return new Intent(Intent.ACTION_VIEW).putExtra(TalgoHandoff.EXTRA_LAUNCH_CODE, "tlc_abc");
	}

	/**
	 * Runs the whole start-up through setup(), so the activity has handled its intent by the time
	 * this returns.
	 */
	private static ActivityController<GodotApp> start(Intent intent) {
		return Robolectric.buildActivity(GodotApp.class, intent).setup();
	}

	private static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/**
	 * Passes only when nothing at all was written, neither a handoff nor an auth file.
	 */
	private static void assertNoFiles() {
		assertEquals(0, RuntimeEnvironment.getApplication().getFilesDir().list().length);
	}

	private static String read(String name) {
		return TalgoHandoff.readSmall(file(name));
	}

	@Test
	public void launcherStartHoldsTheSplashUntilTheEngineStarts() {
		// Only built, not created, so the next line sees the splash theme the activity starts
		// with.
		ActivityController<GodotApp> controller = Robolectric.buildActivity(GodotApp.class, new Intent(Intent.ACTION_MAIN));
		assertEquals(R.style.GodotAppSplashTheme, controller.get().getThemeResId());
		GodotApp app = controller.create().get();
		assertEquals(R.style.GodotAppMainTheme, app.getThemeResId());
		ViewTreeObserver observer = app.findViewById(android.R.id.content).getViewTreeObserver();
		// dispatchOnPreDraw returns true when a listener cancels the draw, so the splash is still
		// held here because the stub engine's posted start has not run.
		assertTrue(observer.dispatchOnPreDraw());
		// Runs the stub engine's posted start, which marks it STARTED and calls
		// onGodotMainLoopStarted.
		shadowOf(Looper.getMainLooper()).idle();
		// Once the engine has started, the listener lets drawing go ahead.
		assertFalse(observer.dispatchOnPreDraw());
	}

	@Test
	public void launchCodeExtraIsHandedOnPrivately() throws Exception {
		GodotApp app = start(launchExtra()).get();
		assertEquals("launch\ntlc_abc\n", read(TalgoHandoff.HANDOFF_FILE));
		// Owner read and write only, with no group or other access.
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file(TalgoHandoff.HANDOFF_FILE).toPath())));
		// The code is stripped once handed on, so getIntent() no longer carries it.
		assertFalse(app.getIntent().hasExtra(TalgoHandoff.EXTRA_LAUNCH_CODE));
	}

	@Test
	public void launchCodeInOwnSchemeIsHandedOn() {
		// The same handoff is reached through the app's own scheme, with host launch and a code
		// query parameter, and the data URI is then cleared.
		GodotApp app = start(new Intent(Intent.ACTION_VIEW, Uri.parse("bluewealth://launch?code=tlc_abc"))).get();
		assertEquals("launch\ntlc_abc\n", read(TalgoHandoff.HANDOFF_FILE));
		assertNull(app.getIntent().getData());
	}

	@Test
	public void signInRedirectAnswersThePendingRequest() {
		String[][] cases = {
			{"code=c0de&state=s1", "auth\ns1\nc0de\n"},
			{"error=access_denied&state=s1", "auth_error\ns1\naccess_denied\n"},
		};
		for (String[] redirect : cases) {
			// Rewritten on every pass because an accepted redirect deletes the pending file, as
			// checked below.
			TalgoHandoff.writePrivate(RuntimeEnvironment.getApplication().getFilesDir(), TalgoHandoff.AUTH_PENDING_FILE, "pending\ns1\n");
			start(new Intent(Intent.ACTION_VIEW, Uri.parse("bluewealth://auth?" + redirect[0]))
					.addCategory(Intent.CATEGORY_BROWSABLE));
			// The callback holds a kind line, the state, then the code or error, each ending in a
			// newline.
			assertEquals(redirect[1], read(TalgoHandoff.AUTH_CALLBACK_FILE));
			assertFalse(file(TalgoHandoff.AUTH_PENDING_FILE).exists());
			// An auth redirect writes no launch handoff.
			assertFalse(file(TalgoHandoff.HANDOFF_FILE).exists());
		}
	}

	@Test
	public void newIntentToTheRunningGameIsHandedOn() {
		ActivityController<GodotApp> controller = start(new Intent(Intent.ACTION_MAIN));
		Intent intent = launchExtra();
		// newIntent delivers to the already running activity, and the extra is removed from this
		// very Intent object.
		controller.newIntent(intent);
		assertEquals("launch\ntlc_abc\n", read(TalgoHandoff.HANDOFF_FILE));
		assertFalse(intent.hasExtra(TalgoHandoff.EXTRA_LAUNCH_CODE));
	}

	@Test
	public void staleIntentsAreStrippedButNotActedOn() {
		// A launch replayed from recents carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY.
		GodotApp fromHistory = start(launchExtra().addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).get();
		// Passing a saved-state Bundle to setup gives a recreated activity whose intent was
		// already handled once.
		GodotApp recreated = Robolectric.buildActivity(GodotApp.class, launchExtra()).setup(new Bundle()).get();
		assertFalse(fromHistory.getIntent().hasExtra(TalgoHandoff.EXTRA_LAUNCH_CODE));
		assertFalse(recreated.getIntent().hasExtra(TalgoHandoff.EXTRA_LAUNCH_CODE));
		// Both lose the code, yet neither writes a handoff.
		assertNoFiles();
	}

	@Test
	public void malformedOwnSchemeIntentLosesAllItsData() {
		// An opaque URI with no host or query, plus an unrelated extra, so the whole intent must
		// be emptied, not just the code.
		Intent intent = launchExtra().setData(Uri.parse("bluewealth:launch")).putExtra("other", 1);
		GodotApp app = start(intent).get();
		assertNull(app.getIntent().getExtras());
		assertNull(app.getIntent().getData());
		assertNoFiles();
	}

	/**
	 * Sets each window setting to the opposite of what GodotApp applies, so a reapply shows up in
	 * the checks.
	 */
	private static void disturbWindow(Window window) {
		window.setDecorFitsSystemWindows(true);
		window.getInsetsController().setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
		window.getInsetsController().setSystemBarsAppearance(
				WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
	}

	/**
	 * Edge-to-edge, bars shown transiently by swipe, and no light-bar appearance flags.
	 */
	private static void assertWindowApplied(Window window) {
		assertFalse(window.decorFitsSystemWindows());
		assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, window.getInsetsController().getSystemBarsBehavior());
		assertEquals(0, window.getInsetsController().getSystemBarsAppearance());
	}

	@Test
	public void windowSettingsAreReappliedOnMainLoopStartAndResume() {
		// The engine's posted start is still queued here, so idling the looper below runs
		// onGodotMainLoopStarted after the window was disturbed.
		ActivityController<GodotApp> controller = Robolectric.buildActivity(GodotApp.class, new Intent(Intent.ACTION_MAIN))
				.create().start().postCreate(null).resume();
		Window window = controller.get().getWindow();
		disturbWindow(window);
		shadowOf(Looper.getMainLooper()).idle();
		assertWindowApplied(window);
		disturbWindow(window);
		// Second path: a pause and resume alone must reapply the settings.
		controller.pause().resume();
		assertWindowApplied(window);
	}

	@Test
	public void engineForceQuitFinishesTheActivity() {
		GodotApp app = start(new Intent(Intent.ACTION_MAIN)).get();
		// The same call the engine makes on a forced quit.
		app.onGodotForceQuit(app.getGodot());
		assertTrue(app.isFinishing());
	}

	@Test
	public void leavingTheAppNeverEntersPictureInPicture() {
		ActivityController<GodotApp> controller = start(new Intent(Intent.ACTION_MAIN));
		// userLeaving fires onUserLeaveHint, which in the stub base enters picture-in-picture
		// whenever isPiPEnabled returns true.
		controller.userLeaving();
		assertFalse(controller.get().isInPictureInPictureMode());
	}
}
