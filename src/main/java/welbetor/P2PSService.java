/*
 * Runs a bound Android service that owns one P2PSManager for its whole lifetime and at most one
 * P2PSClient playback session at a time, and hands both to clients through a single IP2PSRemote
 * stub. Each stub method forwards to a service method that locks the service instance, so binder
 * threads, the connectivity receiver and the main-thread handler all share the same monitor. Cache
 * roots, download limits and download permission are stored in the SharedPreferences file named by
 * TAG and passed to the manager when it is opened in onCreate. While at least one client is bound,
 * the handler drains the manager's event queue every 500 ms and forwards the events to the
 * registered remote listeners. Playback calls need beginPlay first; endPlay or an unbind tears the
 * session down.
 */
package welbetor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import zensaren.P2PSClient;
import zensaren.P2PSManager;

import welbetor.aidl.OnBufferingUpdateListener;
import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpResponse;
import welbetor.aidl.OnVideoSizeChangedListener;

public class P2PSService extends Service {
	/**
	 * Created and opened in onCreate and set to null in onDestroy; every manager-backed method
	 * checks for null and returns a neutral default such as false, 0 or null.
	 */
	private P2PSManager _mgr;
	/**
	 * Non-null only between a successful beginPlay and endPlay or onDestroy; beginPlay refuses to
	 * start a second session while this is set.
	 */
	private P2PSClient _client;

	public class P2PSBinder extends Binder {
		public P2PSService getService() {
			return P2PSService.this;
		}
	}

	/**
	 * The stub returned by every onBind, so all bound clients share it and the service state
	 * behind it.
	 */
	private IP2PSRemote.Stub _intfPlay;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so network changes are handled only
	 * while the service exists.
	 */
	private BroadcastReceiver _networkChangedReceiver;

	// Ethernet and Wi-Fi are treated as cheap; any other active network is expensive
	@SuppressLint("NewApi")
	private boolean isExpensiveNetwork() {
		// No active network gives false (cheap), and so does any exception from the connectivity
		// lookup; for example a mobile-data connection gives true.
		ConnectivityManager cmgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		try {
			NetworkInfo ninfo = cmgr.getActiveNetworkInfo();
			if (ninfo == null)
				return false;
			int type = ninfo.getType();
			if (type == ConnectivityManager.TYPE_ETHERNET
					|| type == ConnectivityManager.TYPE_WIFI)
				return false;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the stored set, adds or removes the root, and writes the whole set back; a duplicate
	 * add or the removal of an absent root leaves the contents unchanged. commit writes
	 * synchronously, so the root is on disk when this returns.
	 */
	private void saveCacheRoot(String root, boolean add) {
		SharedPreferences prop = getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		Set<String> savedRoots = prop.getStringSet("cache_root", null);

		// copy, the set returned by the preferences must not be modified
		Set<String> cacheRoots = new TreeSet<String>();
		if (savedRoots != null)
			cacheRoots.addAll(savedRoots);
		if (add)
			cacheRoots.add(root);
		else
			cacheRoots.remove(root);

		SharedPreferences.Editor edtor = prop.edit();
		edtor.putStringSet("cache_root", cacheRoots);
		edtor.commit();
	}

	/**
	 * Also used as the SharedPreferences file name, so renaming it detaches all stored settings.
	 */
	static final String TAG = "P2PSService";

	@Override
	public void onCreate() {
		super.onCreate();

		// The no-argument Handler binds to the looper of the thread running onCreate, so event
		// pulling and player notifications run on that thread, one at a time.
		_handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_PULL_EVENT) {
					_pullEvents();
				} else if (msg.what == MSG_COMMAND_VIDEO_SIZE) {
					_handleVideoSize();
				} else if (msg.what == MSG_COMMAND_BUFFER_UPDATE) {
					_handleBufferUpdate();
				}
			}

		};

		// Both steps run under the service lock so they cannot interleave with binder calls that
		// read or change the same state.
		_networkChangedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					synchronized (P2PSService.this) {
						updateAllowDownload();
						// Re-derives the P2P flag from the network type, which replaces any value
						// a client set earlier through setAllowP2P.
						if (_mgr != null)
							_mgr.setAllowP2P(!isExpensiveNetwork());
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(_networkChangedReceiver, filter);

		SharedPreferences prop = getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		// Read before the manager exists so that the persisted roots can go into the options given
		// to open.
		Set<String> cacheRoots = prop.getStringSet("cache_root", null);

		Log.v(TAG, "Service creating");

		// start p2p manager
		_mgr = new P2PSManager();

		JSONObject opts = new JSONObject();
		// Joins the roots with a pipe in the set's iteration order, for example {"/a", "/b"}
		// becomes "/a|/b"; an empty or missing set leaves cache_root out of the options.
		if (cacheRoots != null && cacheRoots.size() != 0) {
			String roots = null;
			for (Iterator<String> i = cacheRoots.iterator(); i.hasNext();) {
				if (roots == null)
					roots = i.next();
				else
					roots = roots + "|" + i.next();
			}

			try {
				opts.put("cache_root", roots);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Uses 256 pull requests and 32 files when the preferences do not hold these keys.
		try {
			opts.put("max_p2p_pull_requests",
					prop.getInt("max_p2p_pull_requests", 256));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			opts.put("max_p2p_files", prop.getInt("max_p2p_files", 32));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			opts.put("allow_p2p", !isExpensiveNetwork());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The options string looks like
		// {"cache_root":"/a|/b","max_p2p_pull_requests":256,"max_p2p_files":32,"allow_p2p":true}.
		_mgr.open(opts.toString());

		// Most methods forward to the protected service methods, which take the lock themselves;
		// the listener setters and the pull controls lock here because they touch fields directly.
		_intfPlay = new IP2PSRemote.Stub() {

			@Override
			public boolean beginPlay(String type) throws RemoteException {
				return P2PSService.this.beginPlay(type);
			}

			@Override
			public boolean addFile(String urls, String streamers, String opts,
					int start, int duration, int index, int format)
					throws RemoteException {
				return P2PSService.this.addFile(urls, streamers, opts, start,
						duration, index, format);
			}

			@Override
			public boolean stopped() throws RemoteException {
				return P2PSService.this.stopped();
			}

			@Override
			public String getStatus() throws RemoteException {
				return P2PSService.this.getStatus();
			}

			@Override
			public boolean seek(int t) throws RemoteException {
				return P2PSService.this.seek(t);
			}

			@Override
			public boolean isLive() throws RemoteException {
				return P2PSService.this.isLive();
			}

			@Override
			public void pause() throws RemoteException {
				P2PSService.this.pause();
			}

			@Override
			public void play() throws RemoteException {
				P2PSService.this.play();
			}

			@Override
			public int duration() throws RemoteException {
				return P2PSService.this.duration();
			}

			@Override
			public boolean ready() throws RemoteException {
				return P2PSService.this.ready();
			}

			@Override
			public boolean error() throws RemoteException {
				return P2PSService.this.error();
			}

			@Override
			public int port() throws RemoteException {
				return P2PSService.this.port();
			}

			@Override
			public boolean noSignal() throws RemoteException {
				return P2PSService.this.noSignal();
			}

			@Override
			public double getOutSidePlayerTimeCode(int outsideTime)
					throws RemoteException {
				return P2PSService.this.getOutSidePlayerTimeCode(outsideTime);
			}

			@Override
			public int getOutSidePlayerStreamTime(int outsideTime)
					throws RemoteException {
				return P2PSService.this.getOutSidePlayerStreamTime(outsideTime);
			}

			@Override
			public int inTimeShiftMode() throws RemoteException {
				return P2PSService.this.inTimeShiftMode();
			}

			@Override
			public boolean removeFile(int index) throws RemoteException {
				return P2PSService.this.removeFile(index);
			}

			@Override
			public void clear() throws RemoteException {
				P2PSService.this.clear();
			}

			@Override
			public int fileCount() throws RemoteException {
				return P2PSService.this.fileCount();
			}

			@Override
			public boolean fileReady(int index) throws RemoteException {
				return P2PSService.this.fileReady(index);
			}

			@Override
			public void endPlay() throws RemoteException {
				P2PSService.this.endPlay();
			}

			@Override
			public boolean bufferring() throws RemoteException {
				return P2PSService.this.bufferring();
			}

			@Override
			public boolean usingRaw() throws RemoteException {
				return P2PSService.this.usingRaw();
			}

			@Override
			public void setSurface(Surface surface) throws RemoteException {
				P2PSService.this.setSurface(surface);
			}

			@Override
			public boolean isEof() throws RemoteException {
				return P2PSService.this.isEof();
			}

			@Override
			public int getRawTime() throws RemoteException {
				return P2PSService.this.getRawTime();
			}

			@Override
			public boolean rawBufferring() throws RemoteException {
				return P2PSService.this.rawBufferring();
			}

			@Override
			public long getRawBufferLength() throws RemoteException {
				return P2PSService.this.getRawBufferLength();
			}

			@SuppressLint("NewApi")
			@Override
			public String getSupportedVideoCodecList() throws RemoteException {
				return P2PSService.this.getSupportedVideoCodecList();
			}

			@Override
			public void setMaxDownload(int maxDownloads) throws RemoteException {
				P2PSService.this.setMaxDownload(maxDownloads);
			}

			@Override
			public boolean setDownloadType(String vsid, int type,
					boolean downloadImd) throws RemoteException {
				return P2PSService.this.setDownloadType(vsid, type,
						downloadImd);
			}

			@Override
			public void setAllowP2P(boolean allow) throws RemoteException {
				P2PSService.this.setAllowP2P(allow);
			}

			@Override
			public boolean removeFileByID(String vsid) throws RemoteException {
				return P2PSService.this.removeFileByID(vsid);
			}

			@Override
			public boolean removeCacheRoot(String root, boolean removeVideo)
					throws RemoteException {
				return P2PSService.this.removeCacheRoot(root, removeVideo);
			}

			@Override
			public int getMaxDownloads() throws RemoteException {
				return P2PSService.this.getMaxDownloads();
			}

			@Override
			public String getFiles() throws RemoteException {
				return P2PSService.this.getFiles();
			}

			@Override
			public String getFileInfo(String vsid) throws RemoteException {
				return P2PSService.this.getFileInfo(vsid);
			}

			@Override
			public String getCacheRoots() throws RemoteException {
				return P2PSService.this.getCacheRoots();
			}

			@Override
			public boolean existsFile(String vsid) throws RemoteException {
				return P2PSService.this.existsFile(vsid);
			}

			@Override
			public boolean createDownload(String urls, String streamers,
					String opts, int type, int format,
					OnFileDownloadCreatedListener onCreate,
					OnFileDownloadFailedListener onFailed)
					throws RemoteException {
				return P2PSService.this.createDownload(urls, streamers, opts,
						type, format, onCreate, onFailed);
			}

			@Override
			public boolean cacheSpaceTooSmall() throws RemoteException {
				return P2PSService.this.cacheSpaceTooSmall();
			}

			@Override
			public void allowDownload(int allow, boolean background)
					throws RemoteException {
				P2PSService.this.allowDownload(allow, background);
			}

			@Override
			public boolean addCacheRoot(String root, boolean resetP2P)
					throws RemoteException {
				return P2PSService.this.addCacheRoot(root, resetP2P);
			}

			@Override
			public boolean enableLocalStorage(boolean enable)
					throws RemoteException {
				return P2PSService.this.enableLocalStorage(enable);
			}

			@Override
			public int getAllowDownload() throws RemoteException {
				return P2PSService.this.getAllowDownload();
			}

			@Override
			public boolean getAllowDownloadBackground() throws RemoteException {
				return P2PSService.this.getAllowDownloadBackground();
			}

			@Override
			public void setBackground(boolean back) throws RemoteException {
				P2PSService.this.setBackground(back);
			}

			// Each listener stays in place until it is replaced or until onUnbind clears it.
			@Override
			public void setOnVideoSizeChangedListener(
					OnVideoSizeChangedListener l) throws RemoteException {
				synchronized (P2PSService.this) {
					_onVideoSizeChanged = l;
				}
			}

			@Override
			public void setOnFileListChangedListener(
					OnFileListChangedListener l) throws RemoteException {
				synchronized (P2PSService.this) {
					_onFileListChangedListener = l;
				}
			}

			@Override
			public void setOnFileDownloadProgressListener(
					OnFileDownloadProgressListener l) throws RemoteException {
				synchronized (P2PSService.this) {
					_onFileDownloadProgressListener = l;
				}
			}

			// Uses the same idempotent start as onBind, so calling it while pulling is already
			// running does nothing.
			@Override
			public void startPullEvents() throws RemoteException {
				synchronized (P2PSService.this) {
					_startPullEvents();
				}
			}

			@Override
			public void stopPullEvents() throws RemoteException {
				synchronized (P2PSService.this) {
					_stopPullEvents();
				}
			}

			@Override
			public void setOnBufferingUpdateListener(
					OnBufferingUpdateListener l) throws RemoteException {
				synchronized (P2PSService.this) {
					_onBufferUpdate = l;
				}
			}

			@Override
			public void setOnFileDownloadFinishedListener(
					OnFileDownloadFinishedListener l) throws RemoteException {
				synchronized (P2PSService.this) {
					_onDownloadFinished = l;
				}
			}

			@Override
			public String getCurrentPlayVsid() throws RemoteException {
				synchronized (P2PSService.this) {
					if (_client == null)
						return null;
					return _client.getCurrentPlayVsid();
				}
			}

			// Read without the lock; it returns the value last computed by updateAllowDownload.
			@Override
			public boolean isCurrentAllowDownload() throws RemoteException {
				return _currentAllowDownload;
			}

			@Override
			public void readHttpRtmfpFile(String httpUrls, String rtmfpUrls,
					String filePath, final OnHttpResponse cb)
					throws RemoteException {
				// With no manager, the callback is called synchronously with error set and no
				// data.
				synchronized (P2PSService.this) {
					if (_mgr == null) {
						cb.onData(true, false, null);
						return;
					}
					// Wraps the remote callback in a local one; a RemoteException from a client
					// that has gone away is logged and dropped.
					_mgr.readHttpRtmfpFile(httpUrls, rtmfpUrls, filePath,
							new Interfaces.OnHttpResponse() {

								@Override
								public void onData(boolean error,
										boolean rtmfpget, byte[] data) {
									try {
										cb.onData(error, rtmfpget, data);
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}

							});
				}
			}

		};

		// Runs after the manager is opened so the first result reaches it; _appRefCount is still 0
		// here, so the result is false whenever background downloading is disallowed.
		updateAllowDownload();

		Log.v(TAG, "Service creation is done");
	}

	/**
	 * Starts true and is set back to true when the last client unbinds, so with background
	 * downloads disallowed a client must call setBackground(false) before downloads are permitted.
	 */
	private boolean _isBackground = true;
	private boolean _currentAllowDownload = false;

	/**
	 * Recomputes the permission at once so the manager sees the new state.
	 */
	protected void setBackground(boolean back) {
		synchronized (this) {
			_isBackground = back;
			updateAllowDownload();
		}
	}

	/**
	 * Defaults to true when the key has never been written.
	 */
	protected boolean getAllowDownloadBackground() {
		synchronized (this) {
			SharedPreferences prop = getSharedPreferences(TAG, MODE_PRIVATE);
			return prop.getBoolean("allow_download_background", true);
		}
	}

	/**
	 * Defaults to P2PSMgr.ALLOW_DOWNLOAD_ALL when the key has never been written.
	 */
	protected int getAllowDownload() {
		synchronized (this) {
			SharedPreferences prop = getSharedPreferences(TAG, MODE_PRIVATE);
			return prop.getInt("allow_download", P2PSMgr.ALLOW_DOWNLOAD_ALL);
		}
	}

	/**
	 * Only persists the values; allowDownload follows it with updateAllowDownload so they take
	 * effect.
	 */
	protected void saveAllowDownload(int allow, boolean background) {
		synchronized (this) {
			SharedPreferences prop = getSharedPreferences(TAG, MODE_PRIVATE);
			SharedPreferences.Editor edtor = prop.edit();
			edtor.putInt("allow_download", allow);
			edtor.putBoolean("allow_download_background", background);
			edtor.commit();
		}
	}

	/**
	 * Starts at true, and each rule can only clear it: DENY clears it; when background downloads
	 * are disallowed, having no bound app or being in the background clears it; WIFI mode on an
	 * expensive network clears it. For example, WIFI mode with one foreground client on mobile
	 * data gives false.
	 */
	protected void updateAllowDownload() {
		synchronized (this) {
			int allow = getAllowDownload();
			boolean background = getAllowDownloadBackground();

			boolean result = true;
			if (allow == P2PSMgr.ALLOW_DOWNLOAD_DENY)
				result = false;

			if (!background) {
				if (_appRefCount == 0 || _isBackground)
					result = false;
			}

			if (allow == P2PSMgr.ALLOW_DOWNLOAD_WIFI) {
				if (isExpensiveNetwork()) {
					result = false;
				}
			}

			_currentAllowDownload = result;
			if (_mgr != null)
				_mgr.allowDownload(result);
		}
	}

	/**
	 * Returns "<external storage>/<package name>/download" when external storage is mounted, and
	 * null when it is not mounted or on any error.
	 */
	private String getInnerCachePath() {
		File sdDir = null;
		try {
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (sdCardExist) {
				sdDir = Environment.getExternalStorageDirectory();
			} else
				return null;

			return sdDir.toString() + "/" + getAppName() + "/download";
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Makes a single read call, so the result holds at most 65536 bytes and only what that one
	 * call returned; an empty file or an IOException gives an empty string.
	 */
	private static String readFileAsString(String fileName) {
		String content = "";

		File file = new File(fileName);
		FileInputStream in = null;

		try {
			try {
				in = new FileInputStream(file);

				byte[] buffer = new byte[65536];
				int r = in.read(buffer);
				if (r <= 0)
					return content;

				content = new String(buffer, 0, r, "UTF-8");

				return content;
			} catch (IOException e) {
				return content;
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Treats each line of /proc/mounts as space-separated fields and keeps the mount point of each
	 * vfat entry; for example "/dev/x /mnt/ext vfat rw 0 0" gives "/mnt/ext/<package
	 * name>/download". It returns null rather than an empty list when nothing matches or on error.
	 */
	private List<String> getExtCachePath() {
		try {
			String r = readFileAsString("/proc/mounts");
			if (r == null || r.equals(""))
				return null;

			String[] lines = r.split("\\n");
			if (lines == null || lines.length == 0)
				return null;

			List<String> res = null;
			for (int i = 0; i < lines.length; i++) {
				if (lines[i] == null)
					continue;

				String line = lines[i].trim();
				if (line.equals(""))
					continue;

				// A single space is the only separator, so lines with fewer than three fields are
				// skipped.
				String[] parts = line.split(" ");
				if (parts == null || parts.length < 3)
					continue;

				if (parts[2].equals("vfat")) {
					if (res == null)
						res = new LinkedList<String>();
					res.add(parts[1] + "/" + getAppName() + "/download");
				}
			}

			return res;
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getAppName() {
		return getApplication().getPackageName();
	}

	/**
	 * Applies the same add or remove to every vfat root and then to the external-storage path,
	 * saving each root the manager accepts; it returns true if at least one root succeeded. A
	 * failure on one root is logged and does not stop the others.
	 */
	protected boolean enableLocalStorage(boolean enable) {
		synchronized (this) {
			if (_mgr == null)
				return false;

			boolean everOK = false;

			List<String> extRoots = getExtCachePath();

			if (extRoots != null) {
				for (int i = 0; i < extRoots.size(); i++) {
					String extRoot = extRoots.get(i);

					Log.v(TAG, "Using SD card root: " + extRoot);
					try {
						File f = new File(extRoot);
						// The directory is created even when disabling, because this happens
						// before the enable branch.
						if (!f.exists()) {
							f.mkdirs();
							f = new File(extRoot);
						}
						if (f.isDirectory()) {
							if (enable) { // add
								if (_mgr.addCacheRoot(extRoot, true)) {
									saveCacheRoot(extRoot, true);
									everOK = true;
								}
							} else { // remove
								// Passes false for removeVideo, unlike the binder's
								// removeCacheRoot, where the caller chooses it.
								if (_mgr.removeCacheRoot(extRoot, false)) {
									saveCacheRoot(extRoot, false);
									everOK = true;
								}
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}

			String userRoot = getInnerCachePath();
			if (userRoot != null) {
				Log.v(TAG, "Using user cache root: " + userRoot);

				try {
					File f = new File(userRoot);
					if (!f.exists()) {
						f.mkdirs();
						f = new File(userRoot);
					}

					if (f.isDirectory()) {
						if (enable) // add
						{
							if (_mgr.addCacheRoot(userRoot, true)) {
								saveCacheRoot(userRoot, true);
								everOK = true;
							}
						} else { // remove
							if (_mgr.removeCacheRoot(userRoot, false)) {
								saveCacheRoot(userRoot, false);
								everOK = true;
							}
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			return everOK;

		}
	}

	/**
	 * Persists the settings first so that updateAllowDownload, which reads them back from the
	 * preferences, sees the new values.
	 */
	protected void allowDownload(int allow, boolean background) {
		synchronized (this) {
			saveAllowDownload(allow, background);
			updateAllowDownload();
		}
	}

	/**
	 * Holds the two remote callbacks of one pending download until the manager reports its
	 * outcome.
	 */
	static class DownloadItem {
		OnFileDownloadCreatedListener onCreate;
		OnFileDownloadFailedListener onFailed;
	}

	/**
	 * Keyed by the event_id from the download options; guarded by the service lock, and its
	 * entries are removed when their event arrives or all at once on unbind.
	 */
	Map<String, DownloadItem> _downloadCallbacks = new HashMap<String, DownloadItem>();

	/**
	 * Failures are reported by posting onFailed("") to the handler, so the callback runs after
	 * this method returns. On success the callbacks are stored only when opts is JSON with a
	 * non-empty event_id; otherwise they are never called, even though true is returned.
	 */
	protected boolean createDownload(String urls, String streamers,
			String opts, int type, int format,
			final OnFileDownloadCreatedListener onCreate,
			final OnFileDownloadFailedListener onFailed) {
		synchronized (this) {
			if (_mgr == null) {
				if (onFailed != null) {
					_handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								onFailed.onFailed("");
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}});
				}
				return false;
			}

			if (!_mgr.createDownload(urls, streamers, opts, type, format)) {
				if (onFailed != null) {
					_handler.post(new Runnable() {

						@Override
						public void run() {
							try {
								onFailed.onFailed("");
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}});
				}
				return false;
			}

			if (opts == null || opts.equals(""))
				return true;
			try {
				JSONObject cfg = new JSONObject(opts);
				// getString throws when the key is missing, and the catch below logs that, so such
				// a download still returns true without callbacks.
				String event_id = cfg.getString("event_id");
				if (event_id == null || event_id.equals(""))
					return true;

				DownloadItem it = new DownloadItem();
				it.onCreate = onCreate;
				it.onFailed = onFailed;

				// A repeated event_id replaces the earlier entry, whose callbacks are then never
				// called.
				_downloadCallbacks.put(event_id, it);

			} catch (Throwable e) {
				e.printStackTrace();
			}

			return true;
		}
	}

	protected String getFileInfo(String vsid) {
		synchronized (this) {
			if (_mgr == null)
				return null;
			return _mgr.getFileInfo(vsid);
		}
	}

	protected int getMaxDownloads() {
		synchronized (this) {
			if (_mgr == null)
				return 0;
			return _mgr.getMaxDownloads();
		}
	}

	protected boolean setDownloadType(String vsid, int type,
			boolean downloadImd) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			// Always passes an empty string as the fourth argument.
			return _mgr.setDownloadType(vsid, type, downloadImd, "");
		}
	}

	protected void setMaxDownload(int maxDownloads) {
		synchronized (this) {
			if (_mgr == null)
				return;
			_mgr.setMaxDownload(maxDownloads);
		}
	}

	@SuppressLint("NewApi")
	protected String getSupportedVideoCodecList() {
		// Any Exception or Error from the codec query gives an empty list string rather than
		// reaching the remote caller.
		try {
			return P2PSMediaPlayer.getSupportedVideoCodecList(true);
		} catch (Exception | Error e) {
			return "";
		}
	}

	/**
	 * The raw-player methods return neutral defaults when there is no session or when the session
	 * uses tsserver and so has no player.
	 */
	protected long getRawBufferLength() {
		synchronized (this) {
			if (_client == null)
				return 0;

			if (_player == null)
				return 0;

			return _player.getBufferLength();
		}
	}

	protected boolean rawBufferring() {
		synchronized (this) {
			if (_client == null)
				return false;

			if (_player == null)
				return false;

			return _player.bufferring();
		}
	}

	protected int getRawTime() {
		synchronized (this) {
			if (_client == null)
				return -1;
			// Divides by 1000 and truncates, so a player time of 12345 reports 12; -1 means there
			// is no session or no player.
			if (_player != null)
				return (int) (_player.getTime() / 1000);
			return -1;
		}
	}

	/**
	 * With a raw player, end of stream comes from the player; otherwise it comes from the client's
	 * stopped state. No session counts as ended.
	 */
	protected boolean isEof() {
		synchronized (this) {
			if (_client == null)
				return true;
			if (_player != null)
				return _player.eof();
			return _client.stopped();
		}
	}

	/**
	 * The surface is kept even without a player, so a raw player created later in beginPlay
	 * receives it.
	 */
	protected void setSurface(Surface surface) {
		synchronized (this) {
			_surface = surface;
			if (_player != null)
				_player.setSurface(_surface);
		}
	}

	protected boolean usingRaw() {
		synchronized (this) {
			return _player != null;
		}
	}

	private P2PSMediaPlayer _player;
	private Surface _surface;

	protected boolean bufferring() {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "bufferring no _client");
				return false;
			}
			return _client.bufferring();
		}
	}

	protected boolean cacheSpaceTooSmall() {
		synchronized (this) {
			if (_mgr == null)
				return false;

			return _mgr.cacheSpaceTooSmall();
		}
	}

	protected boolean addCacheRoot(String root, boolean resetP2P) {
		synchronized (this) {
			if (_mgr == null)
				return false;

			if (_mgr.addCacheRoot(root, resetP2P)) {
				saveCacheRoot(root, true);
				return true;
			}

			return false;
		}
	}

	protected boolean removeCacheRoot(String root, boolean removeVideo) {
		synchronized (this) {
			if (_mgr == null)
				return false;

			if (_mgr.removeCacheRoot(root, removeVideo)) {
				saveCacheRoot(root, false);
				return true;
			}

			return false;
		}
	}

	protected String getCacheRoots() {
		synchronized (this) {
			if (_mgr == null)
				return null;

			return _mgr.getCacheRoots();
		}
	}

	protected String getFiles() {
		synchronized (this) {
			if (_mgr == null)
				return null;
			return _mgr.getFiles();
		}
	}

	protected boolean removeFileByID(String vsid) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			return _mgr.removeFile(vsid);
		}
	}

	protected boolean existsFile(String vsid) {
		synchronized (this) {
			if (_mgr == null)
				return false;
			return _mgr.existsFile(vsid);
		}
	}

	protected void setAllowP2P(boolean allow) {
		synchronized (this) {
			if (_mgr == null)
				return;
			_mgr.setAllowP2P(allow);
		}
	}

	/**
	 * Normalizes the type: "raw" is kept only on API 16 or later, "tsserver" is always kept, and
	 * anything else becomes null. A null or empty type then becomes "raw" on API 16+ and
	 * "tsserver" below, so "hls" on API 21 ends up as "raw" and "raw" on API 15 as "tsserver".
	 */
	protected boolean beginPlay(String type) {
		synchronized (this) {
			if (_client != null) {
				Log.d(TAG, "_client is there");
				return false;
			}

			if (_mgr == null) {
				Log.d(TAG, "_mgr is not created");
				return false;
			}

			_client = new P2PSClient();

			if (type != null) {
				if (type.equals("raw")) {
					@SuppressWarnings("deprecation")
					int api = android.os.Build.VERSION.SDK_INT;
					if (api < 16)
						type = null;
				} else if (!type.equals("tsserver"))
					type = null;
			}

			if (type == null || type.equals("")) {
				if (Build.VERSION.SDK_INT >= 16)
					type = "raw";
				else
					type = "tsserver";
			}

			// A failed open closes and drops the client, so a later beginPlay can try again.
			if (!_client.open(this, _mgr, type)) {
				Log.d(TAG, "_client.open failed");
				_client.close();
				_client = null;
				return false;
			}

			// Stops any player left from an earlier session before a new one can be created.
			if (_player != null) {
				_player.stop();
				_player = null;
			}

			// Only raw sessions get a player; it receives the stored surface and the handler that
			// processes MSG_COMMAND_VIDEO_SIZE and MSG_COMMAND_BUFFER_UPDATE.
			if (type.equals("raw")) {
				_player = new P2PSMediaPlayer(getApplicationContext(), _client,
						_surface, _handler);
			}

			Log.d(TAG, "beginPlay ok");
			return true;
		}
	}

	/**
	 * Stops the player before closing the client it reads from, then frees the client's data items
	 * once it is closed.
	 */
	protected void endPlay() {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "endPlay no _client");
				return;
			}

			if (_player != null) {
				_player.stop();
				_player = null;
			}

			_client.close();
			_client.freeAllDataItems();
			_client = null;
			Log.d(TAG, "endPlay OK");
		}
	}

	protected int getOutSidePlayerStreamTime(int outsideTime) {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.getOutSidePlayerStreamTime(outsideTime);
		}
	}

	protected double getOutSidePlayerTimeCode(int outsideTime) {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.getOutSidePlayerTimeCode(outsideTime);
		}
	}

	protected int port() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.port();
		}
	}

	protected boolean ready() {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.ready();
		}
	}

	protected String getStatus() {
		synchronized (this) {
			if (_client == null)
				return null;
			return _client.getStatus();
		}
	}

	/**
	 * Uses the same rule as isEof: the player's end of stream in raw mode, otherwise the client's
	 * stopped state.
	 */
	protected boolean stopped() {
		synchronized (this) {
			if (_client == null)
				return true;
			if (_player != null)
				return _player.eof();
			return _client.stopped();
		}
	}

	protected boolean addFile(String urls, String streamers, String opts,
			int start, int duration, int index, int format) {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "addFile no _client");
				return false;
			}

			Log.d(TAG, "addFile: " + urls);

			return _client.addFile(urls, streamers, opts, start, duration,
					index, format);
		}
	}

	protected boolean fileReady(int index) {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.fileReady(index);
		}
	}

	protected int fileCount() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.fileCount();
		}
	}

	protected void clear() {
		synchronized (this) {
			if (_client == null) {
				Log.d(TAG, "clear no _client");
				return;
			}

			_client.clear();

			Log.d(TAG, "clear OK");
		}
	}

	protected boolean removeFile(int index) {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.removeFile(index);
		}
	}

	protected int inTimeShiftMode() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.inTimeShiftMode();
		}
	}

	protected boolean noSignal() {
		synchronized (this) {
			if (_client == null)
				return true;
			return _client.noSignal();
		}
	}

	protected boolean error() {
		synchronized (this) {
			if (_client == null)
				return false;

			return _client.error();
		}
	}

	protected int duration() {
		synchronized (this) {
			if (_client == null)
				return 0;
			return _client.duration();
		}
	}

	/**
	 * Play and pause go to the client and, in raw mode, also to the player, so both stay in the
	 * same state.
	 */
	protected void play() {
		synchronized (this) {
			if (_client == null)
				return;

			_client.play();
			if (_player != null)
				_player.resume();
		}
	}

	protected void pause() {
		synchronized (this) {
			if (_client == null)
				return;

			_client.pause();
			if (_player != null)
				_player.pause();
		}
	}

	protected boolean isLive() {
		synchronized (this) {
			if (_client == null)
				return false;
			return _client.isLive();
		}
	}

	protected boolean seek(int t) {
		synchronized (this) {
			if (_client == null)
				return false;

			// The player is restarted only when the client accepted the seek.
			boolean r = _client.seek(t);
			if (r && _player != null)
				_player.start();

			return r;

		}
	}

	/**
	 * Incremented on each onBind and decremented on each onUnbind; zero means no app is bound,
	 * which blocks downloads when background downloading is disallowed.
	 */
	private int _appRefCount = 0;
	private Handler _handler;

	/**
	 * Stops event pulling before closing the manager, because _stopPullEvents calls into it; the
	 * player is stopped before the client is closed, and the client before the manager.
	 */
	@Override
	public void onDestroy() {
		Log.v(TAG, "Service is destroying");

		synchronized (this) {
			_stopPullEvents();

			if (_player != null) {
				_player.stop();
			}
			_player = null;

			if (_client != null) {
				_client.close();
			}
			_client = null;

			if (_mgr != null) {
				_mgr.close();
			}
			_mgr = null;
		}

		unregisterReceiver(_networkChangedReceiver);

		Log.v(TAG, "Service destroy");

		super.onDestroy();
	}

	/**
	 * Each bind raises the count and starts pulling if it is not already running; every client
	 * gets the same stub.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		Log.v(TAG, "Service bind");
		synchronized (this) {
			++_appRefCount;
			_startPullEvents();
		}
		return _intfPlay;
	}

	/**
	 * Listeners and pending download callbacks are cleared on every unbind, even when other
	 * clients stay bound, and playback is ended as well. endPlay runs after the lock is released
	 * because it takes the lock itself. The default onUnbind returns false, so onRebind is not
	 * requested.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(TAG, "Service unbind");
		synchronized (this) {
			--_appRefCount;
			if (_appRefCount == 0) {
				_isBackground = true;
				_stopPullEvents();
			}
			updateAllowDownload();

			_onVideoSizeChanged = null;
			_onFileListChangedListener = null;
			_onFileDownloadProgressListener = null;
			_onBufferUpdate = null;
			_onDownloadFinished = null;
			_downloadCallbacks.clear();
		}
		endPlay();
		return super.onUnbind(intent);
	}

	/**
	 * Checked by _pullEvents before it reschedules, so clearing it ends the polling loop even if a
	 * pull message is already running.
	 */
	private boolean _eventPullerStarted = false;
	/**
	 * Message codes for the handler; 0 is the periodic event pull, while the other two trigger
	 * player notifications.
	 */
	protected final static int MSG_PULL_EVENT = 0;
	protected final static int MSG_COMMAND_VIDEO_SIZE = 100;
	protected final static int MSG_COMMAND_BUFFER_UPDATE = 101;

	private OnFileListChangedListener _onFileListChangedListener;

	/**
	 * Callers hold the service lock. Pending pulls are removed before an immediate one is sent, so
	 * at most one pull message is queued, and the manager's event queue is switched on.
	 */
	private void _startPullEvents() {
		if (_eventPullerStarted)
			return;

		_eventPullerStarted = true;
		_handler.removeMessages(MSG_PULL_EVENT);
		_handler.sendEmptyMessage(MSG_PULL_EVENT);

		_mgr.enableEventsQueue(true);
	}

	/**
	 * Clears the flag, drops the queued pull and tells the manager to stop queuing events.
	 */
	private void _stopPullEvents() {
		_eventPullerStarted = false;
		_handler.removeMessages(MSG_PULL_EVENT);

		_mgr.enableEventsQueue(false);
	}

	/**
	 * Drains every queued event, reusing one info object for each, then schedules the next pull
	 * 500 ms later only while pulling is still enabled.
	 */
	protected void _pullEvents() {
		synchronized (P2PSService.this) {
			P2PSManager.P2PSMgrEventInfo info = new P2PSManager.P2PSMgrEventInfo();
			while (_mgr.pullEvent(info)) {
				_handleEvents(info);
			}

			if (_eventPullerStarted)
				_handler.sendEmptyMessageDelayed(MSG_PULL_EVENT, 500);
		}
	}

	/**
	 * Events with no registered listener are dropped, not kept for later.
	 */
	private void _handleEvents(P2PSManager.P2PSMgrEventInfo info) {
		switch (info.eventCode) {
		case P2PSManager.evFileCreateDownloadOK:
			_handleDownloadEvents(info);
			break;
		case P2PSManager.evFileCreateDownloadFailed:
			_handleDownloadEvents(info);
			break;
		case P2PSManager.evFileListChanged:
			if (_onFileListChangedListener == null)
				break;
			try {
				_onFileListChangedListener.onChanged(info.vsid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case P2PSManager.evFileDownloadProgress:
			if (_onFileDownloadProgressListener == null)
				break;
			// The percentage comes from the file-info JSON, so {"percent":42} reports 42; empty
			// info is skipped, and unparseable info or a missing key is logged.
			String fileInfo = _mgr.getFileInfo(info.vsid);
			if (fileInfo == null || fileInfo.equals(""))
				break;
			try {
				JSONObject cfg = new JSONObject(fileInfo);
				_onFileDownloadProgressListener.onProgress(info.vsid,
						cfg.getInt("percent"));
			} catch (Throwable e) {
				e.printStackTrace();
			}
			break;
		case P2PSManager.evFileDownloadFinished:
			if (_onDownloadFinished == null)
				break;
			try {
				_onDownloadFinished.onDownloadFinished(info.vsid);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	// event code 6: download created, 7: download failed
	private void _handleDownloadEvents(P2PSManager.P2PSMgrEventInfo info) {
		// Removes the entry before calling out, so each callback pair fires at most once; an event
		// with no matching event_id is ignored, and only the callback that matches the event code
		// runs.
		if (info.eventId == null || info.eventId.equals(""))
			return;

		DownloadItem it = _downloadCallbacks.get(info.eventId);
		if (it == null)
			return;
		_downloadCallbacks.remove(info.eventId);

		try {
			if (it.onCreate != null
					&& info.eventCode == P2PSManager.evFileCreateDownloadOK)
				it.onCreate.onCreated(info.vsid);
			if (it.onFailed != null
					&& info.eventCode == P2PSManager.evFileCreateDownloadFailed)
				it.onFailed.onFailed(info.vsid);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports the raw player's current width and height to the remote listener; nothing happens
	 * without a player or a listener.
	 */
	private void _handleVideoSize() {
		synchronized (P2PSService.this) {
			if (_player == null)
				return;

			if (_onVideoSizeChanged == null)
				return;

			try {
				_onVideoSizeChanged.onVideoSizeChanged(_player.getWidth(),
						_player.getHeight());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private void _handleBufferUpdate() {
		synchronized (P2PSService.this) {
			if (_player == null)
				return;

			if (_onBufferUpdate == null)
				return;

			try {
				// Divides the buffer length by 10000 and caps the result at 100, and reports 100
				// whenever the player is not buffering; 450000 gives 45 and 1500000 gives 150,
				// which is capped to 100.
				int percent = (int) (_player.getBufferLength() / 10000);
				if (percent > 100 || !_player.bufferring())
					percent = 100;
				_onBufferUpdate.onBufferingUpdate(percent);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set through the stub, cleared on unbind and read on the handler thread, all under the
	 * service lock.
	 */
	protected OnVideoSizeChangedListener _onVideoSizeChanged;
	protected OnFileDownloadProgressListener _onFileDownloadProgressListener;
	protected OnBufferingUpdateListener _onBufferUpdate;
	protected OnFileDownloadFinishedListener _onDownloadFinished;
}
