/*
 * Shows video inside a FrameLayout by binding to a local background service through IP2PSRemote
 * (started as P2PSService), copying its playlist to that service and then playing. Playback runs
 * in one of two ways: either an Android MediaPlayer reads a loopback HTTP URL that the service
 * serves, or, when the service reports raw mode, the service draws straight into the view's
 * surface. A self-repeating 100 ms handler timer polls position, fires the prepared and
 * seek-complete callbacks once, and detects end of stream and service errors. Surface callbacks,
 * the service connection and the timer all meet in createPlayer and closePlayer, and
 * _needSeekToOldPos with _oldPos carries the resume point across each new player. resume() binds
 * the service when none is bound, and stop() tears the whole chain down.
 */
package welbetor;

import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnVideoSizeChangedListener;

public class P2PSPlayer extends FrameLayout {
	/**
	 * Playback tuning flags, normally set by setupPlayPolicy. useTS and usePadding pick the
	 * loopback path in createPlayer, bufferEmptyToEnd changes end detection in checkEOF,
	 * traditionalMode changes the beginPlay argument, and handleKey lets key events reach
	 * pause/resume and the controller.
	 */
	public boolean useTS = false;
	public boolean usePadding = false;
	public boolean bufferEmptyToEnd = false;
	public boolean traditionalMode = false;
	public boolean handleKey = false;

	/**
	 * Null until onServiceConnected and again after closeService, so every public query returns a
	 * neutral default such as false, 0 or "" while it is null.
	 */
	private IP2PSRemote _dataProvider;
	private SurfaceView _sf;
	private SurfaceHolder _holder;
	/**
	 * Pending resume point. createPlayer seeks the service to _oldPos and clears the flag, and
	 * surfaceDestroyed, onTimer, the MediaPlayer error and completion listeners, and a service
	 * disconnect all set it.
	 */
	private boolean _needSeekToOldPos = false;
	private int _currentPos = 0;
	private int _oldPos = 0;
	/**
	 * State for the stall check in checkEOF. -2 means no check is running, and _samePosCount
	 * counts consecutive ticks on which a stopped service left the position unchanged.
	 */
	private int _lastCheckPos = -2;
	private int _samePosCount = 0;
	private MediaPlayer _player;
	private boolean _playing = false;
	private boolean _ended = false;
	private boolean _everReady = false;
	/**
	 * Read from the service right after beginPlay. When it is true, no MediaPlayer is ever
	 * created, and the surface, position, pause and buffering state all go through the service.
	 */
	private boolean _usingRaw = false;
	/**
	 * MediaPlayers created but not yet released. It goes up in createPlayer and down in
	 * closePlayer and in the listeners that release replaced players, and it is only used in log
	 * output.
	 */
	private int _activePlayerCount = 0;

	private GestureDetector _gesture;
	private Handler _handler;
	private Interfaces.OnCompletionListener _onComplete;
	private Interfaces.OnPreparedListener _onPrepared;
	/**
	 * Makes sure onPrepared reaches the listener once per play session, whether from the
	 * MediaPlayer prepare callback or from a ready timer tick. stop() resets it.
	 */
	private boolean _onPreparedCalled = false;
	private Interfaces.OnSeekCompleteListener _onSeekComplete;
	/**
	 * innerSeek clears this flag and the next ready timer tick fires onSeekComplete. It starts out
	 * true so that nothing fires before any seek.
	 */
	private boolean _onSeekCompleteCalled = true;
	private Interfaces.OnVideoSizeChangedListener _onVideoSizeChanged;
	private Interfaces.OnBufferingUpdateListener _onBufferingUpdate;

	/**
	 * Message codes handled by _handler in init. msgTimer re-posts itself and so forms the polling
	 * loop.
	 */
	static final int msgRestart = 1000;
	static final int msgHideStatus = 1001;
	static final int msgTimer = 1002;
	static final int msgInvalidateDebugKey = 1003;

	private TextView _debugText;
	private TextView _statusText;
	private boolean _enableDebugMsg = false;
	private boolean _enableDebugKey = false;
	private int _debugKeyCount = 0;
	private boolean _debugKeyStateDown = false;
	private boolean _pausing = false;
	private boolean _seeking = false;
	private boolean _preparing = false;
	private boolean _showingStatus = false;
	private boolean _timeShift = false;
	private boolean _recoverFromCrash = false;

	/**
	 * Last exception message from pause, resume or seek. The debug overlay shows it, and each of
	 * those calls clears it first.
	 */
	private String _lastErrMsg = "";
	private SimpleDateFormat _sdf = new SimpleDateFormat("HH:mm:ss");
	private double _aspectRatio;
	private int _videoWidth;
	private int _videoHeight;
	private boolean _surfaceOK = false; 
	private Interfaces.OnErrorListener _onPlayError = null;

	/**
	 * Local copy of each addFile call, kept so the whole list can be sent again, in order, to a
	 * service that has just been bound.
	 */
	class PlayItem {
		public String url;
		public int start;
		public int duration;
		public int type;
		public String streamer;
		public String opts;
		public PlayItem(String url, String streamer, String opts, int start, int duration, int type) {
			this.url = url;
			this.start = start;
			this.duration = duration;
			this.type = type;
			this.streamer = streamer;
			this.opts = opts;
		}
	}

	private List<PlayItem> _items = new ArrayList<PlayItem>();
	
	/**
	 * index -1 appends, and any other index must lie in 0..size, inclusive of size. With 3 items,
	 * index 3 inserts at the end and index 4 or -2 returns false. The service gets the call only
	 * if it is bound; otherwise afterDataPrividerCreated sends the list later.
	 */
	public boolean addFile(String urls, String streamers, String opts, int start, int duration, int index, int type) {
		if ((index != -1 && index < 0) || index > _items.size())
			return false;
		PlayItem it = new PlayItem(urls, streamers, opts, start, duration, type);
		if (index == -1) {
			_items.add(it);
		} else {
			_items.add(index, it);
		}
		if (_dataProvider != null) {
			try {
				_dataProvider.addFile(urls, streamers, opts, start, duration, index, type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView != null)
			((IController)_controllerView).playSourceChanged();
		return true;
	}

	public P2PSPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public P2PSPlayer(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Used as the body of the debug overlay. Any failure, including a remote one, gives an empty
	 * string.
	 */
	public String getStatus() {
		try {
			if (_dataProvider == null)
				return "";
			return _dataProvider.getStatus();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	public boolean noSignal() {
		try {
			if (_dataProvider == null)
				return false;
			return _dataProvider.noSignal();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

    /**
     * Counts the local list, which can hold items that an unbound service has not yet received.
     */
    public int fileCount() {
    	return _items.size();
    }

	/**
	 * Empties both the local list and the bound service so that a later bind sends nothing stale.
	 */
	public void clear() {
		_items.clear();
		if (_dataProvider != null) {
			try {
				_dataProvider.clear();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView != null)
			((IController)_controllerView).playSourceChanged();
	}

	/**
	 * Removes by position from the local list and from the service, so both must stay in the same
	 * order for the same index to mean the same item.
	 */
	public boolean removeFile(int index) {
		if (index < 0 || index >= _items.size())
			return false;
		_items.remove(index);
		if (_dataProvider != null) {
			try {
				_dataProvider.removeFile(index);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_controllerView != null)
			((IController)_controllerView).playSourceChanged();
		return true;
	}

	/**
	 * Readiness comes only from the service. The local bounds check just rejects indexes the
	 * service could not know about.
	 */
	public boolean fileReady(int index) {
		if (index < 0 || index >= _items.size())
			return false;
		if (_dataProvider != null) {
			try {
				return _dataProvider.fileReady(index);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

    public boolean dataProviderCreated() {
    	if (_dataProvider != null)
    		return true;
    	return false;
    }
    
    public IP2PSRemote getService() {
    	return _dataProvider;
    }
	
	public void setOnPlayError(Interfaces.OnErrorListener cb) {
		_onPlayError = cb;
	}
	
	public void setOnPreparedListener(Interfaces.OnPreparedListener l)
	{
		_onPrepared = l;
	}
	
	public void setOnCompletionListener(Interfaces.OnCompletionListener l)
	{
		_onComplete = l;
	}
	
	public void setOnSeekCompleteListener(Interfaces.OnSeekCompleteListener l) {
		_onSeekComplete = l;
	}
	
	public void setOnVideoSizeChangedListener(Interfaces.OnVideoSizeChangedListener l) {
		_onVideoSizeChanged = l;
	}
	
	public void setOnBufferingUpdateListener(Interfaces.OnBufferingUpdateListener l) {
		_onBufferingUpdate = l;
	}
	
	public boolean isLive() {
		if (!dataProviderCreated())
			return false;
		try {
			return _dataProvider.isLive();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The service reports an int here. inTimeShiftMode is true only for 1, while hasTimeShiftMode
	 * below is true for any nonzero value, so a value of 2 counts as having time shift but not
	 * being in it.
	 */
	public boolean inTimeShiftMode() {
		if (!dataProviderCreated())
			return false;
		try {
			if (_dataProvider.inTimeShiftMode() == 1)
				return true;
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean hasTimeShiftMode() {
		if (!dataProviderCreated())
			return false;
		try {
			if (_dataProvider.inTimeShiftMode() != 0)
				return true;
			return false;
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The flags and overlays change before any player check. A pause that arrives while a player
	 * is still preparing therefore takes effect later, because onPrepared sees _pausing and calls
	 * pause() again.
	 */
	public void pause() {
		_lastErrMsg = "";
		_playing = false;
		_pausing = true;
		showStatusText();
		if (_controllerView != null)
			((IController)_controllerView).statusChanged();
		if (_pausingView != null) {
			_pausingView.setVisibility(VISIBLE);
			_pausingView.requestLayout();
		}
		if (_usingRaw) {
			if (_dataProvider != null) {
				try {
					_dataProvider.pause();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		if (_player == null) {
			return;
		}
		if (_preparing) {
			return;
		}
		try {
			_player.pause();
			try {
				_dataProvider.pause();
			} catch (RemoteException e) {
				e.printStackTrace();
				_lastErrMsg = e.getMessage();
			}
		} catch (IllegalStateException e) {
			_lastErrMsg = e.getMessage();
		}
	}

	/**
	 * With no service bound this only starts the bind. Because _playing is already true,
	 * afterDataPrividerCreated later calls play and creates the player.
	 */
	public void resume() {
		_lastErrMsg = "";
		_playing = true;
		_pausing = false;
		showStatusText();
		if (_controllerView != null)
			((IController)_controllerView).statusChanged();
		if (_dataProvider == null) {
			recreateDataProvider();
			return;
		}
		if (_usingRaw) {
			if (_dataProvider != null) {
				try {
					_dataProvider.play();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// While preparing, or while no player exists, nothing more is needed: onPrepared starts
		// the player, or the timer's next createPlayer call builds one once the service is ready.
		if (_preparing) {
			return;
		}
		if (_player == null) {
			return;
		}
		try {
			if (!_dataProvider.ready())
				return;
			_player.start();
			_dataProvider.play();
		} catch (Exception e) {
			_lastErrMsg = e.getMessage();
			e.printStackTrace();
			return;
		}
	}
	
	/**
	 * True only when there is a player or raw mode is on, the service is bound and ready, and no
	 * MediaPlayer is still preparing.
	 */
	public boolean ready() {
		if (_player == null && !_usingRaw)
			return false;
		if (_dataProvider == null)
			return false;
		try {
			if (!_dataProvider.ready())
				return false;
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
		if (_preparing)
			return false;
		return true;
	}

	/**
	 * Clears pausing before the shared seek so that an explicit seek always resumes playback.
	 */
	public void seek(int t) {
		_pausing = false;
		innerSeek(t);
	}
	
	/**
	 * Releases any MediaPlayer, asks the service to seek, then builds a new player.
	 * _needSeekToOldPos is cleared because the service seek already sets the position. If the
	 * service refuses the seek, this returns with the player closed.
	 */
	private void innerSeek(int t) {
		Log.v("P2PSPlayer", "seek: " + t);
		_lastErrMsg = "";
		if (!dataProviderCreated())
			return;
		if (!_usingRaw)
			closePlayer();
		_ended = false;
		_playing = true;
		_pausing = false;
		_needSeekToOldPos = false;
		_oldPos = t;
		// The next ready timer tick sees this flag and fires onSeekComplete.
		_onSeekCompleteCalled = false;
		if (_controllerView != null)
			((IController)_controllerView).statusChanged();
		if (_pausingView != null) {
			_pausingView.setVisibility(INVISIBLE);
		}
		try {
			if (!_dataProvider.seek(t))
				return;
			if (!_usingRaw)
				_dataProvider.play();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			if (!_usingRaw) {
				closePlayer();
				createPlayer();
			}
			showStatusText();
		} catch (Exception e) {
			_lastErrMsg = e.getMessage();
			e.printStackTrace();
		}
	}
	
	/**
	 * Duration comes from the service in the same units as currentPosition, which setTimeText
	 * treats as milliseconds.
	 */
	public int duration() {
		if (!dataProviderCreated())
			return 0;
		try {
			return _dataProvider.duration();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The service turns a player-side time into a time code: the service's raw time in raw mode,
	 * or the MediaPlayer position otherwise. setTimeText formats the result as epoch milliseconds,
	 * and a raw time of -1 or any failure gives 0.
	 */
	public double getTimeCode() {
		if (!dataProviderCreated())
			return 0;
		if (_usingRaw) {
			try {
				int ct = _dataProvider.getRawTime();
				if (ct == -1)
					return 0;
				return _dataProvider.getOutSidePlayerTimeCode(ct);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return 0;
		}
		if (_player == null || _preparing) {
			return 0;
		}
		int ct = _player.getCurrentPosition();
		try {
			return _dataProvider.getOutSidePlayerTimeCode(ct);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns -1 for "unknown", as distinct from position 0, so that onTimer can keep the last
	 * known _currentPos. A negative player time is clamped to 0 before the service maps it to
	 * stream time.
	 */
	private int currentPositionInner() {
		if (!dataProviderCreated())
			return -1;
		if (_usingRaw) {
			try {
				int r = _dataProvider.getRawTime();
				if (r == -1)
					return -1;
				if (r < 0)
					r = 0;
				return _dataProvider.getOutSidePlayerStreamTime(r);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return -1;
		}

		if (_player == null || _preparing) {
			return -1;
		}
		try {
			int r = _player.getCurrentPosition();
			if (r < 0)
				r = 0;
			return _dataProvider.getOutSidePlayerStreamTime(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Public form of the position that turns the unknown marker -1 into 0.
	 */
	public int currentPosition() {
		int r = currentPositionInner();
		if (r == -1)
			return 0;
		return r;
	}
	
	/**
	 * In raw mode, playing also means not buffering, so the status label switches to loading while
	 * the service fills its buffer.
	 */
	public boolean playing() {
		if(_dataProvider == null)
			return false;
		if (_player == null && !_usingRaw)
			return false;
		if (!_playing) {
			return false;
		}
		if (_usingRaw) {
			try {
				return !_dataProvider.rawBufferring();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return _playing;
	}
	
	public boolean pausing() {
		return _pausing;
	}

	/**
	 * Only controls visibility. The text itself stays empty unless showStatusText armed the 3 s
	 * display window.
	 */
	public void enableStatusText(boolean v) {
		if (v)
			_statusText.setVisibility(VISIBLE);
		else
			_statusText.setVisibility(INVISIBLE);
		updateStatusText();
	}

	/**
	 * Turning the overlay on resets its layout params, which undoes any vertical offset added by
	 * dragging or by the volume keys.
	 */
	public void enableDebugText(boolean v) {
		if (v != _enableDebugMsg)
		{
			if (v)
			{
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				_debugText.setLayoutParams(lp);
			}
		}
		_enableDebugMsg = v;
		if (v)
			_debugText.setVisibility(VISIBLE);
		else
			_debugText.setVisibility(INVISIBLE);
	}

	public void enableDebugKey(boolean v) {
		_enableDebugKey = v;
	}

	/**
	 * closeService releases the player and unbinds. removeCallbacksAndMessages(null) also ends the
	 * msgTimer loop, which restarts only after the next bind. _errorFired is left set here and
	 * cleared in afterDataPrividerCreated.
	 */
	public void stop()
	{
		if (_player != null)
			Log.v("P2PSPlayer", "Stop current player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);
		else
			Log.v("P2PSPlayer", "Stop no player");
		closeService();
		_playing = false;
		_preparing = false;
		_seeking = false;
		_pausing = false;
		_needSeekToOldPos = false;
		_currentPos = 0;
		_oldPos = 0;
		_videoWidth = 0;
		_videoHeight = 0;
		_everReady = false;
		_onPreparedCalled = false;
		_onSeekCompleteCalled = true;
		_handler.removeCallbacksAndMessages(null);
		if (_controllerView != null)
			((IController)_controllerView).statusChanged();
		if (_pausingView != null) {
			_pausingView.setVisibility(INVISIBLE);
		}
		if (_loadingView != null) {
			_loadingView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Looks up file info by the service's current play id. Any failure, including one inside
	 * P2PSMgr, returns null.
	 */
	public P2PSMgr.P2PSFileInfo getCurrentFileInfo() {
		if(_dataProvider == null) {
			Log.e("P2PSService", "Service is not init");
			return null;
		}
		try {
			return P2PSMgr.getFileInfo(_dataProvider, _dataProvider.getCurrentPlayVsid());
		}
		catch (Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	public boolean ended() {
		return _ended;
	}

	/**
	 * Same as stop(). The view stays usable, and a later resume() binds the service again.
	 */
	public void release() {
		stop();
	}
	
	/**
	 * The controller view passed to setControllerView must implement this interface; any other
	 * view is dropped.
	 */
	public static interface IController {
		void attachPlayer(P2PSPlayer player);
		void detachPlayer();
		void showController();
		void hideController();
		void statusChanged();
		void updatePosition(int cp, int duration);
		void playSourceChanged();
	}

	protected View _loadingView;
	protected View _pausingView;
	protected View _errorView;
	protected View _controllerView;

	/**
	 * Passing the same view again does nothing, and passing null just removes the old one. A width
	 * or height of 0 means WRAP_CONTENT, and the view is centred above the surface.
	 */
	public void setLoadingView(View v, int width, int height) {
		if (v == _loadingView)
			return;
		if (_loadingView != null) {
			this.removeView(_loadingView);
		}
		_loadingView = v;
		if (v == null)
			return;
		if (width == 0)
			width = LayoutParams.WRAP_CONTENT;
		if (height == 0)
			height = LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, height);
		l.gravity = Gravity.CENTER;
		this.addView(v);
		v.setLayoutParams(l);
		v.requestLayout();
	}

	/**
	 * Like setLoadingView, but the new view's visibility at once follows the current pausing
	 * state.
	 */
	public void setPausingView(View v, int width, int height) {
		if (v == _pausingView)
			return;
		if (_pausingView != null) {
			this.removeView(_pausingView);
		}
		_pausingView = v;
		if (v == null)
			return;
		if (width == 0)
			width = LayoutParams.WRAP_CONTENT;
		if (height == 0)
			height = LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, height);
		l.gravity = Gravity.CENTER;
		this.addView(v);
		v.setLayoutParams(l);
		v.requestLayout();
		if (_pausing)
			_pausingView.setVisibility(VISIBLE);
		else
			_pausingView.setVisibility(INVISIBLE);
	}
	
	/**
	 * Like setLoadingView, but the new view is visible only if checkError has already fired for
	 * this bind.
	 */
	public void setErrorView(View v, int width, int height) {
		if (v == _errorView)
			return;
		if (_errorView != null) {
			this.removeView(_errorView);
		}
		_errorView = v;
		if (v == null)
			return;
		if (width == 0)
			width = LayoutParams.WRAP_CONTENT;
		if (height == 0)
			height = LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, height);
		l.gravity = Gravity.CENTER;
		this.addView(v);
		v.setLayoutParams(l);
		v.requestLayout();
		if (_errorFired)
			_errorView.setVisibility(VISIBLE);
		else
			_errorView.setVisibility(INVISIBLE);
	}

	private boolean _errorFired;

	/**
	 * Showing the error view hides the other overlays. Hiding it makes the loading, pausing and
	 * controller views visible whatever the playback state.
	 */
	public void showErrorView(boolean visible) {
		if (_errorView == null)
			return;
		if (visible) {
			_errorView.setVisibility(VISIBLE);
			if (_loadingView != null)
				_loadingView.setVisibility(INVISIBLE);
			if (_pausingView != null)
				_pausingView.setVisibility(INVISIBLE);
			if (_controllerView != null)
				_controllerView.setVisibility(INVISIBLE);
		} else {
			_errorView.setVisibility(INVISIBLE);
			if (_loadingView != null)
				_loadingView.setVisibility(VISIBLE);
			if (_pausingView != null)
				_pausingView.setVisibility(VISIBLE);
			if (_controllerView != null)
				_controllerView.setVisibility(VISIBLE);
		}
	}

	public static interface NetworkAsyncCallBack  {
		void onVideInfoCallBack(P2PSMgr.P2PSFileInfo fileInfo) ;
	}
	/**
	 * Fetches file metadata through P2PSMgr and hands the callback either the parsed info or null,
	 * whether the request failed or the body would not parse.
	 */
	public void getVideoInfo(String httpUrls, String rtmfpUrls, P2PSMgr p2psMgr, final NetworkAsyncCallBack datacb) {
		p2psMgr.readHttpRtmfpFile(httpUrls, rtmfpUrls, httpUrls, true, new Interfaces.OnHttpResponse() {
			@Override
			public void onData(boolean error, boolean rtmfpget, byte[] data) {
				P2PSMgr.P2PSFileInfo info = null;
				if(error) {
					datacb.onVideInfoCallBack(info);
					return;
				}
				try {
					String str = new String(data, "UTF-8");
					info = jsonToP2PFile(str);
					datacb.onVideInfoCallBack(info);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("P2PSPlayer","Convert http response failed");
					datacb.onVideInfoCallBack(info);
				}
			}

		});
	}

	/**
	 * Expects an object like
	 * {"vid","name","duration","substreams":[{"id","width","height","datarate","def","fps"}]}. Any
	 * missing key, including a missing substreams array, throws JSONException and the whole result
	 * becomes null. An empty array leaves streams unset.
	 */
	private P2PSMgr.P2PSFileInfo jsonToP2PFile(String json) {

		P2PSMgr.P2PSFileInfo info = new P2PSMgr.P2PSFileInfo();
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(json);
			info.vid = jobj.getString("vid");
			info.name = jobj.getString("name");
			info.duration = jobj.getInt("duration");
			JSONArray pld = jobj.getJSONArray("substreams");

			if (pld != null && pld.length() > 0) {
				P2PSMgr.P2PFileSubStreamInfo[] sublist = new P2PSMgr.P2PFileSubStreamInfo[pld.length()];
				P2PSMgr.P2PFileSubStreamInfo subinfo = null;
				for (int i = 0; i < pld.length(); i++) {
					JSONObject subObj = pld.getJSONObject(i);
					subinfo = new P2PSMgr.P2PFileSubStreamInfo();
					subinfo.vsid = subObj.getString("id");
					subinfo.width = subObj.getInt("width");
					subinfo.height = subObj.getInt("height");
					subinfo.dataRate = subObj.getInt("datarate");
					subinfo.definition = subObj.getString("def");
					subinfo.fps = subObj.getInt("fps");
					sublist[i] = subinfo;
				}
				info.streams = sublist;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.v("P2PSPlayer","jsonToP2PFile failed json String invalid!");
			return null;

		}
		return info;
	}


	/**
	 * The old controller is detached and removed even when the new view is rejected, so a view
	 * that does not implement IController leaves no controller. bottom picks the bottom or top
	 * edge, and margin is applied to that edge.
	 */
	public void setControllerView(View v, int width, int height, int margin, boolean bottom) {
		if (v == _controllerView)
			return;
		if (_controllerView != null) {
			((IController)_controllerView).detachPlayer();
			this.removeView(_controllerView);
			_controllerView = null;
		}
		if (!(v instanceof IController))
			return;
		_controllerView = v;
		if (width == 0)
			width = LayoutParams.WRAP_CONTENT;
		if (height == 0)
			height = LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(width, height);
		if (bottom) {
			l.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			l.bottomMargin = margin;
		} else {
			l.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			l.topMargin = margin;
		}
		this.addView(v);
		v.setLayoutParams(l);
		v.setVisibility(VISIBLE);
		v.requestLayout();
		((IController)v).attachPlayer(this);
	}

	public void showPauseView(boolean v) {
		if (_pausingView == null)
			return;
		if (v)
			_pausingView.setVisibility(VISIBLE);
		else
			_pausingView.setVisibility(INVISIBLE);
	}

	/**
	 * Shows or hides the pause overlay together with the controller, which is what the enter key
	 * path in onKeyDown relies on.
	 */
	public void showController(boolean v) {
		if (_controllerView != null) {
			IController c = (IController)_controllerView;
			if (v) {
				c.showController();
				if (_pausingView != null) {
					_pausingView.setVisibility(VISIBLE);
				}
			} else {
				c.hideController();
				if (_pausingView != null) {
					_pausingView.setVisibility(INVISIBLE);
				}
			}
		}
	}

	public SurfaceView getSurfaceView() {
		return _sf;
	}

	/**
	 * A negative ratio means the video's own width/height, and 0 means stretch to fill. A change
	 * re-runs the layout at the current view size.
	 */
	public void setDisplayAspectRatio(double aspectRatio) {
		if (_aspectRatio != aspectRatio) {
			_aspectRatio = aspectRatio;
			_updateAspect(-1, -1);
		}
	}
	
	public double getDisplayAspectRatio() {
		return _aspectRatio;
	}
	
	public int getVideoWidth() {
		return _videoWidth;
	}
	
	public int getVideoHeight() {
		return _videoHeight;
	}
	
	/**
	 * Fits the surface inside w x h at ratio r and centres it with equal margins; -1 means use the
	 * current view size. For a 1920x1080 view with r = 4/3, 1920 > 1440, so the surface is
	 * 1440x1080 with marginX 240. With r = 2.35 it is 1920x817 with marginY 131.
	 */
	private void _updateAspect(int w, int h) {
		if (_sf == null)
			return;
		if (w == -1) {
			w = this.getWidth();
			h = this.getHeight();
		}
		double r = _aspectRatio;
		// A zero-sized view, or a negative ratio before any video size is known, falls back to
		// MATCH_PARENT.
		if (w == 0 || h == 0)
			r = 0;
		if (r < 0) {
			if (_videoWidth != 0 && _videoHeight != 0) {
				r = (double)_videoWidth / (double)_videoHeight;
			} else {
				r = 0;
			}
		}
		if (r == 0) {
			FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			_sf.setLayoutParams(l);
			return;
		}
		int vw = w, vh = h;
		if (w > r * h) {
			vh = h;
			vw = (int)(h * r);
		} else {
			vw = w;
			vh = (int)(w / r);
		}
		FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(vw, vh);
		int marginY = (h - vh) / 2;
		if (marginY < 0)
			marginY = 0;
		int marginX = (w - vw) / 2;
		if (marginX < 0)
			marginX = 0;
		l.setMargins(marginX, marginY, marginX, marginY);
		_sf.setLayoutParams(l);
	}
	
	/**
	 * Keeps the letterboxing in step with the view's size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_updateAspect(w, h);
	}

	/**
	 * The surface is added first so that the text views and any overlays added later draw above
	 * it. Its onMeasure takes the size given by the measure spec, so the params from _updateAspect
	 * decide its size. The service is only started here; binding waits for the first resume().
	 */
	private void init() {
		FrameLayout v = this;
		SurfaceView sf = new SurfaceView(v.getContext()) {
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				int width = getDefaultSize(0, widthMeasureSpec);
				int height = getDefaultSize(0, heightMeasureSpec);
				setMeasuredDimension(width, height);
			}
		};

		FrameLayout.LayoutParams l1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		v.addView(sf);
		sf.setLayoutParams(l1);
		
		_debugText = new TextView(v.getContext());
		_debugText.setVisibility(INVISIBLE);
		v.addView(_debugText);
		FrameLayout.LayoutParams l2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		_debugText.setLayoutParams(l2);
		_debugText.setTextColor(0xFF00FF00);
		_debugText.setGravity(Gravity.LEFT);
		_debugText.setTextSize(20);
		// Dragging the debug overlay moves it vertically by changing its top margin.
		_gesture = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if (_debugText.getVisibility() == VISIBLE) {
					FrameLayout.LayoutParams lp = (LayoutParams) _debugText.getLayoutParams();
					lp.topMargin += distanceY;
					_debugText.setLayoutParams(lp);
				}
				return true;
			}
		});
		// Returns false so that the touch still reaches the text view's own handling after the
		// gesture detector sees it.
		_debugText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (_gesture != null)
					_gesture.onTouchEvent(event);
				return false;
			}
		});
				
		_statusText = new TextView(v.getContext());
		_statusText.setLayoutParams(l2);
		_statusText.setGravity(Gravity.LEFT);
		_statusText.setTextColor(0xFF00FF00);
		_statusText.setTextSize(32);
		_statusText.setFocusable(false);
		v.addView(_statusText);
		
		_sf = sf;
		_sf.setFocusable(false);
		_holder = _sf.getHolder();
		// The surface callbacks tie the MediaPlayer to the surface: _surfaceOK gates createPlayer.
		_holder.addCallback(new SurfaceHolder.Callback() {
			@SuppressWarnings("deprecation")
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				_surfaceOK = true;
				createPlayer();
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// The position is saved only if no resume point is already pending, so an earlier
				// saved point is not overwritten by the position of a player that never started.
				_surfaceOK = false;
				if (!_needSeekToOldPos) {
					_needSeekToOldPos = true;
					_oldPos = _currentPos;
				}
				closePlayer();
			}
		});
		// PUSH_BUFFERS is the surface type older Android versions require for MediaPlayer video
		// output.
		_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	
		_player = null;
		_handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case msgHideStatus:
					_showingStatus = false;
					updateStatusText();
					break;

				// Reschedules itself every 100 ms until stop() clears the handler queue.
				case msgTimer:
					onTimer();
					_handler.sendEmptyMessageDelayed(msgTimer, 100);
					break;

				// Posted by the MediaPlayer error and completion listeners to build a fresh player
				// outside those callbacks.
				case msgRestart:
					closePlayer();
					resume();
					break;
				
				// Posted 2 s after each debug volume key, so a pause in the key sequence starts it
				// over.
				case msgInvalidateDebugKey:
					_debugKeyCount = 0;
					_debugKeyStateDown = false;
					break;
				}
			}
		};

		try {
			Intent startIntent = new Intent(getContext(), P2PSService.class);
			getContext().startService(startIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * One polling step: refresh the debug text, and if ready update the position, the resume point
	 * and the one-shot callbacks. It then retries player creation, checks for the end and for
	 * errors, and redraws the status.
	 */
	private void onTimer() {
		if (_enableDebugMsg) {
			String t = _lastErrMsg + "\n";
			if (_usingRaw) {
				t += "RawBufferLength: ";
				if (_dataProvider != null) {
					try {
						t += _dataProvider.getRawBufferLength() / 1000;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else
					t += "0";
				t += "\n";
			}
			t += getStatus();
			_debugText.setText(t);
		}
		if (ready()) {
			// The unknown marker -1 keeps the last good position, so a player being rebuilt does
			// not make the controller jump to 0.
			int cp = currentPositionInner();
			if (cp != -1)
				_currentPos = cp;

			if (_controllerView != null && !_pausing) {
				((IController)_controllerView).updatePosition(_currentPos, duration());
			}

			if (_dataProvider != null) {
				try {
					// This runs on every ready tick. For seekable content, any later player
					// recreation therefore seeks back to the position of the last tick that had a
					// surface, while plain live content never does.
					if (_dataProvider.isLive() && _dataProvider.inTimeShiftMode() != 1)
						_needSeekToOldPos = false;
					else {
						_needSeekToOldPos = true;
						if (_surfaceOK)
							_oldPos = _currentPos;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			
			// Covers raw mode, where no MediaPlayer prepare callback exists, and so reports
			// readiness from the timer instead.
			if (!_onPreparedCalled) {
				_onPreparedCalled = true;
				if (_onPrepared != null) {
					_onPrepared.onPrepared();
				}
			}
			if (!_onSeekCompleteCalled) {
				_onSeekCompleteCalled = true;
				if (_onSeekComplete != null) {
					_onSeekComplete.onSeekComplete();
				}
			}
		}

		// Called on every tick so that a player gets built as soon as the surface exists, _playing
		// is set and the service turns ready. createPlayer returns at once when a player already
		// exists.
		if (!_usingRaw)
			createPlayer();

		try {
			checkEOF();
		} catch (Exception e) {
			e.printStackTrace();
		}
		checkError();
		updateStatusText();
	}

	/**
	 * Reports a service error once per bind. closeService unbinds, so later ticks skip the check,
	 * and _errorFired is cleared only when afterDataPrividerCreated runs for a new bind. The
	 * listener gets a bare Exception and a null message.
	 */
	private void checkError() {
		if (_dataProvider != null && !_errorFired)
		{
			try {
				if (_dataProvider.error()) {
					_errorFired = true;
					closeService();
					callError(new Exception(), null);
					if (_controllerView != null)
						((IController)_controllerView).statusChanged();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
	}
	
	/**
	 * In raw mode, the end comes straight from the service. Otherwise, once the service says it
	 * stopped, the player position is compared tick by tick, and more than 30 unchanged ticks
	 * after the first reading (about 3 s at the 100 ms period) mark the end.
	 */
	private void checkEOF() {
		if (_dataProvider == null)
			return;
		if (!_playing)
			return;
		if (_pausing || _preparing)
			return;
		if (_usingRaw) {
			try {
				if (_dataProvider.isEof()) {
					_playing = false;
					_ended = true;
					if (_onComplete != null) {
						_onComplete.onCompletion();
					}
					if (_controllerView != null)
						((IController)_controllerView).statusChanged();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		try {
			if (_dataProvider.stopped()) {
				Log.v("P2PSPlayer", "data provider stop");
				// A player that has been closed, as after its completion, no longer moves.
				int pos = _player == null ? _lastCheckPos : _player.getCurrentPosition();
				if (pos == _lastCheckPos) {
					_samePosCount++;
					Log.v("P2PSPlayer", "data provider was stopped, same pos check: " + _samePosCount);
					if (_samePosCount > 30) {
						_playing = false;
						_ended = true;
						try {
							_player.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (_onComplete != null) {
							_onComplete.onCompletion();
						}
						if (_controllerView != null)
							((IController)_controllerView).statusChanged();
					}
				} else {
					_lastCheckPos = pos;
					_samePosCount = 0;
					// With bufferEmptyToEnd set, the first tick that sees a moving position while
					// the stopped service reports buffering ends playback at once, without waiting
					// for the stall count.
					if (bufferEmptyToEnd && _dataProvider.bufferring()) {
						// real end!
						_playing = false;
						_ended = true;
						try {
							_player.stop();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (_onComplete != null) {
							_onComplete.onCompletion();
						}
						if (_controllerView != null)
							((IController)_controllerView).statusChanged();
					}
					Log.v("P2PSPlayer", "data provider was stopped, pos: " + _lastCheckPos);
				}
			} else {
				// Any tick on which the service is not stopped resets the stall check.
				_lastCheckPos = -2;
				_samePosCount = 0;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on each new bind. It restarts the timer, registers the size listener, calls beginPlay,
	 * reads raw mode, sends the local playlist, then starts playback. Size and buffering callbacks
	 * come in over the binder and are posted to _handler so that view code runs on the handler's
	 * thread.
	 */
	private void afterDataPrividerCreated() {
		_handler.removeMessages(msgTimer);
		_handler.sendEmptyMessage(msgTimer);

		_usingRaw = false;
		try {
			_dataProvider.setOnVideoSizeChangedListener(new
					OnVideoSizeChangedListener.Stub() {
						@Override
						public void onVideoSizeChanged(final int width, final int height) throws RemoteException {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									_videoWidth = width;
									_videoHeight = height;
									_updateAspect(-1, -1);
									if (_onVideoSizeChanged != null) {
										_onVideoSizeChanged.onVideoSizeChanged(width, height);
									}
								}
							});
						}
					});
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		
		try {
			_dataProvider.beginPlay(traditionalMode ? "tsserver" : null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			// Raw mode is read only after beginPlay, and the choice of branches below depends on
			// it.
			_usingRaw = _dataProvider.usingRaw();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if (_usingRaw) {
			try {
				_dataProvider.setOnBufferingUpdateListener(new OnBufferingUpdateListener.Stub() {
					@Override
					public void onBufferingUpdate(final int percent) throws RemoteException {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								if (_onBufferingUpdate != null) {
									_onBufferingUpdate.onBufferingUpdate(percent);
								}
							}
						});
					}
				});
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}

		// Every item is appended with index -1 in local order, which rebuilds the same order that
		// the local index arguments referred to.
		for (int i = 0; i < _items.size(); ++i) {
			PlayItem it = _items.get(i);
			try {
				_dataProvider.addFile(it.url, it.streamer, it.opts, it.start, it.duration, -1, it.type);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		// In raw mode the surface is handed over before play; otherwise play comes first and
		// createPlayer then waits for the service to be ready.
		if (_usingRaw) {
			_errorFired = false;
			createPlayer();
		}

		if (_playing) {
			try {
				_dataProvider.play();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (!_usingRaw) {
			_errorFired = false;
			createPlayer();
		}
	}
	
	private void callError(Exception e, String msg) {
		if (_onPlayError != null) {
			_onPlayError.onError(e, msg);
		}
	}
	
	/**
	 * Releases the player and detaches the size listener before endPlay, then clears the fields
	 * before unbinding so that a repeated call neither unbinds twice nor uses a dead binder.
	 */
	private void closeService() {
		closePlayer();
		if (_dataProvider != null) {
			try {
				_dataProvider.setOnVideoSizeChangedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_dataProvider.endPlay();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		ServiceConnection c = _svcConn;
		_svcConn = null;
		_dataProvider = null;
		if (c != null) {
			try {
				getContext().unbindService(c);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private ServiceConnection _svcConn;
	
	/**
	 * Starts the service so it outlives the binding, then binds. If the service process
	 * disconnects, the position is saved, crash recovery is flagged for raw mode, and the bind is
	 * repeated. It returns true even when bindService reports failure; only an exception gives
	 * false.
	 */
	private boolean recreateDataProvider() {
		closeService();
		Intent startIntent = new Intent(getContext(), P2PSService.class);
		getContext().startService(startIntent);
		_svcConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				_dataProvider = IP2PSRemote.Stub.asInterface(service);
				afterDataPrividerCreated();
			}

			public void onServiceDisconnected(ComponentName name) {
				// Saving the position here lets the next createPlayer seek back to it, since
				// onTimer keeps _needSeekToOldPos set for seekable content.
				_oldPos = _currentPos;
				_recoverFromCrash = true;
				closeService();
				recreateDataProvider();
			}
		};
		try {
			Intent it = new Intent(getContext(), P2PSService.class);
			boolean r = getContext().bindService(it, _svcConn,
					Context.BIND_AUTO_CREATE);
			if (!r) {
				Log.e("P2PSService", "Bind to play failed");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * A player still preparing is not released here. The field is only dropped, and that player's
	 * onPrepared or onError sees it has been replaced and releases it then. stop() is called only
	 * on a player that once became ready.
	 */
	private void closePlayer() {
		if (_usingRaw && dataProviderCreated()) {
			try {
				_dataProvider.setSurface(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_player != null && !_preparing) {
			if (_everReady) {
				try {
					_player.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			try {
				_player.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
			_activePlayerCount--;
		}
		_ended = false;
		_player = null;
		_preparing = false;
		setKeepScreenOn(false);
	}

	/**
	 * In raw mode this hands the surface to the service and applies any pending seek. Otherwise it
	 * builds a MediaPlayer only when the surface exists, _playing is set, nothing is preparing and
	 * the service is ready. The pending seek is sent to the service before the player opens the
	 * stream.
	 */
	private void createPlayer() {
		if (!_surfaceOK)
			return;
		if (!dataProviderCreated())
			return;
		if (_usingRaw) {
			// After a service crash the surface view is detached and re-attached at index 0, which
			// destroys and recreates its surface. surfaceCreated then calls createPlayer again
			// with a fresh surface for the new service instance.
			if (_recoverFromCrash) {
				_surfaceOK = false;
				_recoverFromCrash = false;
		        FrameLayout.LayoutParams l1 = (LayoutParams) _sf.getLayoutParams();
				this.removeView(_sf);
				this.addView(_sf, 0);
				_sf.setLayoutParams(l1);
				return;
			}
			try {
				Surface surface = _sf.getHolder().getSurface();
				if (!surface.isValid())
					Log.v("P2PSService", "Surface for player is not valid");
				_dataProvider.setSurface(surface);
				setKeepScreenOn(true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				if (_needSeekToOldPos) {
					Log.v("P2PSPlayer", "Seek to old pos: " + _oldPos);
					_dataProvider.seek(_oldPos);
					_needSeekToOldPos = false;
				} else {
					Log.v("P2PSPlayer", "No need to seek to old pos: " + _oldPos);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return;
		}
		if (_player != null)
			return;
		showStatusText();
		if (!_playing)
			return;
		if (_preparing) {
			return;
		}
		try {
			if (!_dataProvider.ready())
				return;
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			if (_needSeekToOldPos) {
				Log.v("P2PSPlayer", "Seek to old pos: " + _oldPos);
				_dataProvider.seek(_oldPos);
				_needSeekToOldPos = false;
			} else {
				Log.v("P2PSPlayer", "No need to seek to old pos: " + _oldPos);
			}
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return;
		}
		// _preparing stays true until onPrepared or a failure. While it is set, pause, resume and
		// closePlayer leave this player alone.
		_preparing = true;
		_activePlayerCount++;
		_player = new MediaPlayer();
		_player.setLooping(true);
		_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		_player.setDisplay(_holder);
		Log.v("P2PSPlayer", "create player: " + _player.hashCode() + ", playercount=" + _activePlayerCount);

		_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			// Callbacks can come from a player that a later createPlayer already replaced, so each
			// one first compares mp against the current _player.
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != _player) {
					// a player that has already been replaced
					Log.v("P2PSPlayer", "onPrepared close old player: " + mp.hashCode());
					try {
						mp.stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					_activePlayerCount--;
					return;
				}
				Log.v("P2PSPlayer", "onPrepared start current player: " + mp.hashCode());
				_player.start();
				_preparing = false;
				_seeking = false;
				_everReady = true;

				if (!_onPreparedCalled) {
					_onPreparedCalled = true;
					if (_onPrepared != null) {
						_onPrepared.onPrepared();
					}
				}
				// A pause that arrived while preparing takes effect right after start.
				if (_pausing)
					pause();
				try {
					_timeShift = _dataProvider.inTimeShiftMode() == 1;
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				updateStatusText();
				if (_controllerView != null)
					((IController)_controllerView).statusChanged();
			}
		});
		_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// On an error with the current player, the resume point is saved for seekable content,
			// the player is closed and a restart is posted, so playback rebuilds itself rather
			// than stopping.
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mp != _player) {
					// a player that has already been replaced
					Log.v("P2PSPlayer", "onError release old player: "
							+ mp.hashCode() + ", playercount="
							+ _activePlayerCount);
					try {
						mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					_activePlayerCount--;
					return false;
				}
				if (_dataProvider != null) {
					try {
						// Plain live content restarts at the live edge, so no seek back is queued.
						if (_dataProvider.isLive() && _dataProvider.inTimeShiftMode() != 1)
							_needSeekToOldPos = false;
						else {
							_needSeekToOldPos = true;
							_oldPos = _currentPos;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				_preparing = false;
				_everReady = false;
				Log.v("P2PSPlayer", "onError " + what + "," + extra
						+ " close current player: " + _player.hashCode()
						+ ", playercount=" + _activePlayerCount);
				
				closePlayer();
				_handler.sendEmptyMessage(msgRestart);
				if (_controllerView != null)
					((IController)_controllerView).statusChanged();
				return false;
			}
		});
		_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			// When the service has stopped, the player stays closed and checkEOF detects the end.
			// Otherwise the stream ran dry early, so a restart is posted that resumes from the
			// saved point on seekable content.
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != _player) {
					mp.release();
					return;
				}
				_preparing = false;
				closePlayer();
				if (_dataProvider != null) {
					try {
						if (_dataProvider.stopped())
							return;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try {
						if (!_dataProvider.isLive() || _dataProvider.inTimeShiftMode() == 1)
							_needSeekToOldPos = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				_handler.sendEmptyMessage(msgRestart);
			}
		});
		_player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				_videoWidth = width;
				_videoHeight = height;
				_updateAspect(-1, -1);
				if (_onVideoSizeChanged != null) {
					_onVideoSizeChanged.onVideoSizeChanged(width, height);
				}
			}
		});
		_player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (_onBufferingUpdate != null) {
					_onBufferingUpdate.onBufferingUpdate(percent);
				}
			}
		});

		// Older Android versions need an explicit layout pass after the display is attached.
		if (Build.VERSION.SDK_INT < 14) {
			_sf.requestLayout();
		}
		try {
			// The service serves the stream on a local port. useTS and usePadding pick the TS
			// path, and otherwise an HLS playlist path is used.
			String url = "http://127.0.0.1:";
			url += Integer.toString(_dataProvider.port());
			if (useTS) {
				if (usePadding)
					url += "/livep.ts";
				else
					url += "/live.ts";
			} else
				url += "/live.m3u8";
			_dataProvider.play();
			Log.v("P2PSPlayer", "Using url: " + url);
			_player.setDataSource(url);
			_player.prepareAsync();
		} catch (Exception e) {
			// On any setup failure _preparing is cleared first so that closePlayer actually
			// releases the half-built player.
			_preparing = false;
			closePlayer();
			e.printStackTrace();
			return;
		}
		setKeepScreenOn(true);
	}

	/**
	 * Left-pads with zeros to width n: ToTextN(7, 2) gives "07", and longer numbers are left as
	 * they are.
	 */
	private static String ToTextN(int l, int n) {
		String r = Integer.toString(l);
		while (r.length() < n)
			r = "0" + r;
		return r;
	}

	/**
	 * Each call restarts a 3 s window during which updateStatusText fills the text view.
	 */
	private void showStatusText() {
		_showingStatus = true;
		updateStatusText();
		_handler.removeMessages(msgHideStatus);
		_handler.sendEmptyMessageDelayed(msgHideStatus, 3000);
	}
	
	/**
	 * Picks a status label from the seeking, playing, live, time-shift, ended and paused state,
	 * and drives the loading view. The loading view is updated even when the text is hidden.
	 */
	private void updateStatusText() {
		String s = "";
		boolean loading = false;
		if (_seeking) {
			s = "定位";
			loading = true;
		} else {
			if (playing()) {
				if (isLive()) {
					if (_timeShift)
						s = "回看";
					else
						s = "直播";
				} else {
					if (_ended)
						s = "结束";
					else
						s = "点播";
				}
			} else {
				if (_pausing)
					s = "暂停";
				else if (_ended)
					s = "结束";
				else if (_playing) {
					loading = true;
					s = "加载";
				}
			}
		}
		// In raw mode, the service's buffering state overrides the loading choice made above.
		if (_usingRaw && _dataProvider != null) {
			try {
				loading = _dataProvider.rawBufferring();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if (_loadingView != null) {
			if (loading)
				_loadingView.setVisibility(VISIBLE);
			else
				_loadingView.setVisibility(INVISIBLE);
		}
		if (!_showingStatus) {
			_statusText.setText("");
			return;
		}
		setTimeText(s);
	}

	/**
	 * The position/duration line is left out for live content, and the clock line is left out when
	 * there is no time code.
	 */
	private void setTimeText(String s) {
		String lineEnd = "    \n";
		s += lineEnd;
		if (!isLive()) {
			s += ToHHMMSS(currentPosition()) + " / " + ToHHMMSS(duration());
			s += lineEnd;
		}
		double tc = getTimeCode();
		if (tc != 0) {
			Date d = new Date();
			d.setTime((long)tc);
			s += "时间: ";
			s += _sdf.format(d);
			s += lineEnd;
		}
		_statusText.setText(s);
	}
	
	/**
	 * Takes milliseconds; 3,725,000 becomes 3725 s, which gives "01:02:05". Hours do not wrap, so
	 * 100 hours gives "100".
	 */
	private static String ToHHMMSS(int t) {
		int s = t / 1000;
		int hh = s / 3600;
		int mm = (s / 60) % 60;
		int ss = s % 60;
		return ToTextN(hh, 2) + ":" + ToTextN(mm, 2) + ":" + ToTextN(ss, 2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The volume keys form a debug gesture: each up then down pair adds 2 to the count, and a
		// repeated key resets it. The up key of the sixth pair takes the count to 11 and toggles
		// the debug overlay, provided no gap between presses exceeds 2 s. While the overlay is
		// shown, the keys also move it by 50 px.
		if (_enableDebugKey &&  (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				if (_enableDebugMsg) {
					FrameLayout.LayoutParams lp = (LayoutParams) _debugText.getLayoutParams();
					lp.topMargin -= 50;
					_debugText.setLayoutParams(lp);
				}
				if (_debugKeyStateDown)
				{
					_debugKeyCount = 0;
					_debugKeyStateDown = false;
				}
				else
				{
					_debugKeyStateDown = true;
					_debugKeyCount++;
				}
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				if (_enableDebugMsg) {
					FrameLayout.LayoutParams lp = (LayoutParams) _debugText.getLayoutParams();
					lp.topMargin += 50;
					_debugText.setLayoutParams(lp);
				}
				if (_debugKeyStateDown)
				{
					_debugKeyCount++;
					_debugKeyStateDown = false;
				}
				else
				{
					_debugKeyStateDown = false;
					_debugKeyCount = 0;
				}
			}
			if (_debugKeyCount > 10)
			{
				_debugKeyStateDown = false;
				_debugKeyCount = 0;
				if (_enableDebugMsg)
					enableDebugText(false);
				else
					enableDebugText(true);
			}
			_handler.removeMessages(msgInvalidateDebugKey);
			_handler.sendEmptyMessageDelayed(msgInvalidateDebugKey, 2000);
		}
		// With handleKey off, the base class still sees the key, but false is returned so that
		// other handlers get the event.
		if (!handleKey) {
			super.onKeyDown(keyCode, event);
			return false;
		}
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Center or Enter toggles pause, and pausing also shows the controller.
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					if (!pausing()) {
						pause();
						showController(true);
					} else
						resume();
				}
			}
		}
		if (_controllerView != null) {
			return _controllerView.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Same forwarding rules as onKeyDown, without the debug or pause handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!handleKey) {
			super.onKeyUp(keyCode, event);
			return false;
		}
		if (_controllerView != null) {
			return _controllerView.onKeyUp(keyCode, event);
		}
		return super.onKeyUp(keyCode, event);
	}
	
    /**
     * Per-hardware overrides for the playback flags, matched by prefix against getBoxType().
     */
    private static class AndroidBoxPolicy {
    	public String name;
    	public boolean vodUseTS;
    	public boolean liveUseTS;
    	public boolean padding;
    	public boolean bufferEmptyToEnd;
    	public boolean traditionalMode;
    	public AndroidBoxPolicy(String aName, boolean aVodUseTS, boolean aLiveUseTS, boolean aPadding, boolean aBufferEmptyToEnd, boolean atraditionalMode) {
    		name = aName;
    		vodUseTS = aVodUseTS;
    		liveUseTS = aLiveUseTS;
    		padding = aPadding;
    		bufferEmptyToEnd = aBufferEmptyToEnd;
    		traditionalMode = atraditionalMode;
    	}
    };
    
    /**
     * Searched in order, and the first entry whose name prefixes the hardware string wins.
     */
    private static AndroidBoxPolicy[] gAndroidBoxPolicy = new AndroidBoxPolicy[] {
    	new  AndroidBoxPolicy("godbox",
    			/*vod=*/true, 
    			/*live=*/false, 
    			/*padding=*/true,
    			/*bufferEmptyToEnd=*/false,
    			/*traditionalMode=*/false),
    	new  AndroidBoxPolicy("Amlogic",
    			/*vod=*/true, 
    			/*live=*/true, 
    			/*padding=*/false,
    			/*bufferEmptyToEnd=*/true,
    			/*traditionalMode=*/false),
    	new  AndroidBoxPolicy("bigfish",
    			/*vod=*/true, 
    			/*live=*/true, 
    			/*padding=*/false,
    			/*bufferEmptyToEnd=*/true,
    			/*traditionalMode=*/true),
    };

	/**
	 * Without a match, the defaults apply: the HLS playlist path, padding on, normal end detection
	 * and no traditional mode. On a match, the live or VOD column picks useTS.
	 */
	public void setupPlayPolicy(boolean live) {
		useTS = false;
		usePadding = true;
		bufferEmptyToEnd = false;
		traditionalMode = false;
		String boxType = getBoxType();
		for (int i = 0; i < gAndroidBoxPolicy.length; ++i) {
			if (boxType.startsWith(gAndroidBoxPolicy[i].name)) {
    			usePadding = gAndroidBoxPolicy[i].padding;
    			bufferEmptyToEnd = gAndroidBoxPolicy[i].bufferEmptyToEnd;
    			traditionalMode = gAndroidBoxPolicy[i].traditionalMode;
				if (live) {
					if (gAndroidBoxPolicy[i].liveUseTS)
						useTS = true;
					else
						useTS = false;
				} else {
					if (gAndroidBoxPolicy[i].vodUseTS)
						useTS = true;
					else
						useTS = false;
				}
				return;
			}
		}
	}
	
	 /**
	   * 获取Android终端的硬件平台信息
	   * 即 /proc/cpuinfo 中的 Hardware 项, 如:
	   * Hardware	: MStar Athena
	   */
	public static String getBoxType() {
		// Reads the hardware value after the "Hardware\t: " marker, which is 11 characters long,
		// up to the next newline. It returns "" when the marker is absent or no newline follows
		// it.
		String cpuInfo = readFileAsString("/proc/cpuinfo");
		int pos = cpuInfo.indexOf("Hardware\t: ");
		if (pos == -1)
			return "";
		int pos2 = cpuInfo.indexOf("\n", pos);
		if (pos2 == -1)
			return "";
		return (String)cpuInfo.subSequence(pos + 11, pos2);
	}
	
	 /**
	   * 判断是否为电视(TV)
	   */
	public static boolean isTVBox(Context ctx) {
		// The UI mode check comes first. If it fails or throws, the presence of an eth0 network
		// interface is used as a fallback test.
		try
		{
			UiModeManager uiModeManager = (UiModeManager) ctx.getSystemService(android.content.Context.UI_MODE_SERVICE);
			if(uiModeManager.getCurrentModeType()== Configuration.UI_MODE_TYPE_TELEVISION){
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		try {
			File f = new File("/sys/class/net/eth0");
			
			if(f.exists()) {
				return true;
			}

			return false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

    public boolean isExpensiveNetwork(){
		// Treats any active network other than ethernet or Wi-Fi as costly. No active network, or
		// any failure, counts as not costly.
		ConnectivityManager cmgr = (ConnectivityManager)this.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		try {
			NetworkInfo ninfo = cmgr.getActiveNetworkInfo();

			if(ninfo == null) {
				return false;
			}

			int type = ninfo.getType();

			if(type == ConnectivityManager.TYPE_ETHERNET || type == ConnectivityManager.TYPE_WIFI) {
				return false;
			}

			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 
	 * 从文件流中读取字符
	 */
	private static String readFileAsString(String fileName) {
		String content = "";
		File file = new File(fileName);
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[65536];
			// A single read of at most 64 KB. Content past what this first read returns is not
			// included, and an IOException leaves the result empty.
			int r = in.read(buffer);
			if (r <= 0)
				return content;
			content = new String(buffer, 0, r, "UTF-8");
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}
}
