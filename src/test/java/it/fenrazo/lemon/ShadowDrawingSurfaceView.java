/*
 * A Robolectric shadow that gives SurfaceView a working holder, so the app's drawing code runs on
 * the host. Each lockCanvas draws into a fresh bitmap the size of the view. unlockCanvasAndPost
 * publishes that bitmap as frame, which tests and Start read or reset.
 */
package it.fenrazo.lemon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host part (Robolectric), not the app's: as on a device, the holder gives a Surface, valid once
 * the view is laid out, and a Canvas over a Bitmap of the view's size; the last frame posted is kept.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView {
	/**
	 * Public so tests can set it to null and then wait for the next posted frame.
	 */
	public Bitmap frame;
	private Bitmap locked;

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				// Valid only after layout. Before that the app is expected to skip drawing, which
				// is why no frame appears.
				return realView.getWidth() > 0 && realView.getHeight() > 0;
			}
		};

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Canvas lockCanvas() {
			// A new bitmap on every lock, sized to the view. Bitmap.createBitmap throws if the
			// width or height is 0.
			locked = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(locked);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			// The canvas argument is ignored. Whatever was last locked becomes the frame, and only
			// posting makes it visible to tests.
			frame = locked;
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}
}
