/*
 * Starts the main screen under Robolectric with native graphics on a fixed 360 by 640 dp xhdpi
 * screen. It waits for the intro to go and the first chord to be set, then for a possible update
 * answer. It then prints what the screen shows and saves a PNG of the whole window. Unlike the
 * AppTestBase tests, it leaves AsyncTasks on their own executor and lastCheckTime as stored.
 */
package com.zalnetra.ukulele;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as the manifest declares it, waits for the intro to go, prints
 * what the main screen shows and writes target/screenshot.png. Run it with
 * mvn test -Dtest=Launch (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
	@Test
	public void start() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		controller.windowFocusChanged(true);

		View intro = activity.findViewById(R.id.intro);
		// Stops once the intro has left the view tree and the first chord button holds its
		// fingering tag, or after 200 rounds, which is 100 s of looper time.
		for (int i = 0; i < 200 && (intro.getParent() != null || activity.findViewById(R.id.btnChord1).getTag() == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			// The real sleep gives work off the main thread time to finish, which idling the
			// looper alone does not.
			Thread.sleep(50);
		}
		// the update check's answer, if a server is set
		for (int i = 0; i < 40; i++) {
			// Forty rounds give 20 s of looper time and 2 s of real time for that answer to arrive
			// and be shown.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(50);
		}

		StringBuilder labels = new StringBuilder();
		for (int id : new int[] { R.id.btnRow1, R.id.btnRow2 }) {
			android.view.ViewGroup row = activity.findViewById(id);
			for (int i = 0; i < row.getChildCount(); i++) {
				labels.append('[').append(((Button) row.getChildAt(i)).getText()).append("] ");
			}
			labels.append('\n');
		}
		System.out.println("Chord buttons:\n" + labels);
		System.out.println("Intro shown: " + (intro.getParent() != null));
		System.out.println("Selected kind: " + (activity.findViewById(R.id.ukulele_c).isSelected() ? "concert" : "other"));
		System.out.println("Menu: " + ((TextView) activity.findViewById(R.id.menuHandle)).getText());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
		}

		View root = activity.getWindow().getDecorView();
		// The bitmap is sized to the decor view; the qualifiers give a 720 by 1280 px screen at
		// density 2.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		// The path is relative to the working directory.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
