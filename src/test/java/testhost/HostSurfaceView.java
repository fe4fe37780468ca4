package testhost;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window's part of a SurfaceView: its holder hands out a surface, which Robolectric's holder
 * does not.
 */
@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
	private final Surface _surface = new Surface(new SurfaceTexture(0));
	private final FakeSurfaceHolder _holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return _surface;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return _holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return _holder;
	}
}
