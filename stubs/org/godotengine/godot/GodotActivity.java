// Stands in for the Godot engine's Android activity, which can't run on these machines: only the
// members that GodotApp calls, with no engine behind them.
package org.godotengine.godot;

import android.app.PictureInPictureParams;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.ComponentActivity;

public abstract class GodotActivity extends ComponentActivity {
	private Godot godot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		godot = new Godot(this);
		// The engine reports its start on the UI thread once the activity is up.
		new Handler(Looper.getMainLooper()).post(() -> {
			godot.runStatus = Godot.RunStatus.STARTED;
			onGodotMainLoopStarted();
		});
	}

	public Godot getGodot() {
		return godot;
	}

	public void onGodotMainLoopStarted() {}

	public void onGodotForceQuit(Godot instance) {
		finish();
	}

	protected boolean isPiPEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (isPiPEnabled()) {
			enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
		}
	}
}
