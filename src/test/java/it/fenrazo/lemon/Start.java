/*
 * Runs the app's launcher activity on the host and makes a picture of it. It gets the launch
 * intent from the package manager and starts that activity through its full lifecycle, then draws
 * the decor view into a bitmap. show walks the view tree to print visible texts and lay surface
 * frames on top, because a SurfaceView's own draw leaves out what was posted to its surface. The
 * result is written as a PNG.
 */
package it.fenrazo.lemon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

/**
 * The app's start on its host: launches the manifest's launcher activity, prints the texts on the
 * screen and saves a PNG of it as target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Null if the manifest declares no launcher activity, in which case the next line throws.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The unchecked cast assumes the launcher component is an Activity class on the test
		// classpath.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		System.out.println("=== " + launcher.getSimpleName() + " ===");
		// setup() has laid out the window; a width or height of 0 would make createBitmap throw.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		root.draw(canvas);
		// Called after root.draw so the surface frames end up on top of the drawn views.
		show(root, canvas);
		// The target folder must exist relative to the working directory, or this throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		// PNG is lossless, so the quality value of 100 has no effect.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== saved target/screen.png ===");
	}

	/** Prints the visible texts and lays each surface's last frame over its view. */
	private void show(View v, Canvas canvas) {
		// An invisible or gone view is skipped together with all its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof SurfaceView) {
			// The cast works only while ShadowDrawingSurfaceView shadows SurfaceView. A surface
			// that never posted leaves its area as root.draw left it.
			Bitmap frame = ((ShadowDrawingSurfaceView) Shadow.extract(v)).frame;
			int[] at = new int[2];
			// Window coordinates match the decor view's canvas, whose origin is the window's
			// top-left corner.
			v.getLocationInWindow(at);
			if (frame != null)
				canvas.drawBitmap(frame, at[0], at[1], null);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				show(((ViewGroup) v).getChildAt(i), canvas);
	}
}
