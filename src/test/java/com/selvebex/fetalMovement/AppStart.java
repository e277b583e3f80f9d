/*
 * Launches MainActivity under Robolectric with native graphics and lets queued main-looper work
 * run. It then lays out the window's decor view at a fixed 480x800 size, draws it into a bitmap
 * saved as a PNG, and walks the view tree to print every visible non-empty text. run drives the
 * whole sequence and printTexts is its recursive helper. Measure and layout must come before draw
 * so that the tree has its 480x800 size when it is painted.
 */
package com.selvebex.fetalMovement;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host as a device would (FetalMovementApplication, then MainActivity),
 * writes a screenshot to target/screenshot.png and prints the texts on the screen. Not part of
 * the test suite: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Twenty rounds of idling the main looper with 50 ms pauses give about a second for posted
		// and background work to land before the screen is captured.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// The bitmap has the same 480x800 size the tree was laid out to, so the whole window fits
		// the image without clipping or empty margins.
		root.draw(new Canvas(bitmap));
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/screenshot.png");
		printTexts(root);
	}

	/**
	 * Depth-first walk: a view that is not VISIBLE returns at once with all its children, so text
	 * under an INVISIBLE or GONE parent is never printed.
	 */
	private void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

}
