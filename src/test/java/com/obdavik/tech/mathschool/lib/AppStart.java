/*
 * Launches the app from its launcher entry, lets the splash hand over to the next activity, and
 * draws that activity's window into an ARGB bitmap. The bitmap is then written as a PNG file.
 * Native graphics mode makes the draw call produce real pixels.
 */
package com.obdavik.tech.mathschool.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as Android would and saves the screen then shown to
 * target/screen.png (or the file named by -Dscreen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = AppHost.DISPLAY)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void start() throws Exception
	{
		Activity splash = AppHost.launchApp();
		// Three seconds of looper time let the splash start its successor; if it starts nothing,
		// launchStarted returns null and the next call fails.
		AppHost.run(3000);
		Activity shown = AppHost.launchStarted(splash);
		AppHost.run(3000);
		View screen = shown.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, which setup has already measured
		// because it makes the window visible.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The screen.png system property overrides the default path, which is relative to the
		// working directory.
		File file = new File(System.getProperty("screen.png", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + shown.getClass().getSimpleName() + " saved to " + file.getAbsolutePath());
	}
}
