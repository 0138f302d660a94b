package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does Android's part and no more. Run as the README says, with -Dlaunch.intents
 * (intent URIs; none gives the launcher's intent) and -Dlaunch.pending (a sign-in state that the
 * game waits for). Not named *Test, so the test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		File files = RuntimeEnvironment.getApplication().getFilesDir();
		String pending = System.getProperty("launch.pending");
		if (pending != null) {
			TalgoHandoff.writePrivate(files, TalgoHandoff.AUTH_PENDING_FILE, "pending\n" + pending + "\n");
		}
		String[] uris = System.getProperty("launch.intents", "").trim().split("\\s+");
		Intent first = uris[0].isEmpty()
				? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: Intent.parseUri(uris[0], 0);
		ActivityController<GodotApp> controller = Robolectric.buildActivity(GodotApp.class, first).setup();
		for (int index = 1; index < uris.length; index += 1) {
			controller.newIntent(Intent.parseUri(uris[index], 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		GodotApp app = controller.get();
		System.out.println("run status: " + app.getGodot().getRunStatus());
		System.out.println("intent: " + app.getIntent().toUri(0));
		String[] names = files.list();
		Arrays.sort(names);
		for (String name : names) {
			System.out.println(name + ": " + TalgoHandoff.readSmall(new File(files, name)).replace("\n", "\\n"));
		}
	}
}
