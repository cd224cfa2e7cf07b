/*
 * Runs as a test but acts as a launcher. It starts from the package's launch intent, and before
 * each step it lets 2 s of looper time pass, so delayed switches fire. Each step follows the next
 * screen the current one started on its own. NATIVE graphics mode makes Robolectric draw real
 * pixels, so the saved PNG has content.
 */
package com.talravio.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches the manifest's launcher activity with the stand-in server running,
 * follows the screens it opens by itself, then prints the screen it reached (its activity and
 * visible texts) and saves a screenshot to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Activity screen = launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg));
		// Following at most ten screens stops the loop if screens keep opening each other.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = nextStarted(screen);
			// System screens (the write-settings page) have no component of the app's.
			while (next != null && next.getComponent() == null) next = nextStarted(screen);
			// No further screen was started, so the current one is the resting screen.
			if (next == null) break;
			screen = launch(next);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("Screen: " + screen.getClass().getName());
		printTexts(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		// The size comes from the laid-out decor view; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist.
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// Skips invisible and gone views together with everything under them.
		if (view.getVisibility() != View.VISIBLE) return;
		// Only non-empty texts are printed, each indented by two spaces.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
