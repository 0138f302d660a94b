// Stands in for the Godot engine's Android library, which can't run on these machines: only the
// members that GodotApp calls, which always overrides the window settings. It draws no boot
// splash and applies its window settings to the activity's window.
package org.godotengine.godot;

import android.app.Activity;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class Godot {
	public enum RunStatus { INITIALIZING, STARTED }

	private final Activity activity;
	RunStatus runStatus = RunStatus.INITIALIZING;
	// A fullscreen game, set edge-to-edge by its activity
	private boolean immersive = true;
	private boolean edgeToEdge = true;

	Godot(Activity activity) {
		this.activity = activity;
	}

	public RunStatus getRunStatus() {
		return runStatus;
	}

	public boolean getDisableGodotSplash() {
		return true;
	}

	public boolean isInImmersiveMode() {
		return immersive;
	}

	public boolean isInEdgeToEdgeMode() {
		return edgeToEdge;
	}

	private WindowInsetsControllerCompat controller() {
		return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
	}

	public void enableImmersiveMode(boolean enabled, boolean override) {
		immersive = enabled;
		WindowInsetsControllerCompat controller = controller();
		if (enabled) {
			controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			controller.hide(WindowInsetsCompat.Type.systemBars());
		} else {
			controller.show(WindowInsetsCompat.Type.systemBars());
		}
	}

	public void enableEdgeToEdge(boolean enabled, boolean override) {
		edgeToEdge = enabled;
		WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), !enabled);
	}

	public void setSystemBarsAppearance() {
		// Light icons on the game's dark bars
		WindowInsetsControllerCompat controller = controller();
		controller.setAppearanceLightStatusBars(false);
		controller.setAppearanceLightNavigationBars(false);
	}
}
