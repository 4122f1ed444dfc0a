// Stand-in for the device's display surface, not part of the app. Robolectric's SurfaceView holder
// hands out no canvas and never calls surfaceChanged; this shadow's holder draws into a Bitmap of
// the view's size, keeps the last frame posted, and tells the callbacks of the surface when the
// view is shown at a size, as a device does.
package com.talvotia.edfviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {

	@RealObject SurfaceView view;
	/**
	 * The current drawing target, null while the view is hidden or has no size; lockCanvas returns
	 * null in that case.
	 */
	Bitmap surface;
	/**
	 * A copy taken on each post, so later drawing does not change what Host.screen returns.
	 */
	Bitmap frame;
	final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return surface == null ? null : new Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frame = surface.copy(Bitmap.Config.ARGB_8888, false);
		}
	};

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	// SurfaceView calls this when its frame, visibility or window visibility changes.
	@Implementation
	protected void updateSurface() {
		int width = view.getWidth(), height = view.getHeight();
		// When the view is hidden or zero-sized, callbacks hear surfaceDestroyed only if a surface
		// existed, so repeated hides report it once.
		if (!view.isShown() || view.getWindowVisibility() != View.VISIBLE || width == 0 || height == 0) {
			if (surface != null)
				for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
			surface = null;
			return;
		}
		// If the size is the same as before, the bitmap is kept and no callback is made.
		if (surface != null && surface.getWidth() == width && surface.getHeight() == height) return;
		// A surface created from null gets surfaceCreated and then surfaceChanged; a resize gets
		// only surfaceChanged with the new size, and the old drawing is dropped.
		boolean created = surface == null;
		surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}
}
