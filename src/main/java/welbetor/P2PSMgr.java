package welbetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbetor.aidl.OnFileDownloadCreatedListener;
import welbetor.aidl.OnFileDownloadFailedListener;
import welbetor.aidl.OnFileDownloadFinishedListener;
import welbetor.aidl.OnFileDownloadProgressListener;
import welbetor.aidl.OnFileListChangedListener;
import welbetor.aidl.OnHttpResponse;

/**
 * Easy to use P2PService's P2P download manager to support Android service of download
 *
 */
public class P2PSMgr {

	/**
	 * Passed unchanged to the service as downloadType by createDownload and setDownloadType.
	 */
	public static final int DOWNLOAD_TYPE_NONE = 0;
	public static final int DOWNLOAD_TYPE_PAUSE = 1;
	public static final int DOWNLOAD_TYPE_NORMAL = 2;
	public static final int DOWNLOAD_TYPE_ASAP = 3;
	
	/**
	 * Values for allowDownload; getAllowDownload returns 0, the same as ALLOW_DOWNLOAD_DENY, when
	 * the service is unbound or the call fails.
	 */
	public static final int ALLOW_DOWNLOAD_DENY = 0;
	public static final int ALLOW_DOWNLOAD_WIFI = 1;
	public static final int ALLOW_DOWNLOAD_ALL = 2;
	public static class P2PFileSubStreamInfo {
		public String vsid;				// vsid of the stream
		public String definition;		// definition
		public String lang;				// language
		public String format;			// format
		public String videoCodec;		// video codec, empty for audio only stream
		public String audioCodec;		// audio codec, empty for video only stream
		public String externalLink;		// external caption link
		public int width;				// 0 for audio only stream
		public int height;				// 0 for audio only stream
		public int dataRate;			// data rate
		public int fps;					// 0 for audio only stream
		
		/**
		 * Lists only some fields and always ends with a trailing comma.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("vsid=" + vsid + ",");
			sb.append("definition=" + definition + ",");
			sb.append("lang=" + lang + ",");
			sb.append("width=" + width + ",");
			sb.append("height=" + height + ",");
			sb.append("dataRate=" + dataRate + ",");
			return sb.toString();
		}
	}
	
	/**
	 * Store one P2P file information
	 */
	public static class P2PSFileInfo {
		public String vsid;	// vsid for unique describe for each file
		public String vid;	// vid for unique video meta describe, could be duplicated for different p2p files
		/**
		 * The extra information saved for related watching user.
		 */
		public String extra;
		
		// live stream, no caching
		public boolean live;
		public boolean forPlay;
		
		/**
		 * The download policy of the file
		 */
		public int downloadPolicy;
		public long useTime;		// last use time of the file
		public long onDiskSize;	// on disk size of accumulation download/upload
		/**
		 * download percent
		 */
		public int percent;		
		public String root;		// root path of the file

		public boolean forDownload;
	
		public long   totalFileSize;	// if exists, the full size of the media file
		public int  duration;			// if exists, the total duration of the media file
		public int  pformat;
		public int format;
		public String urls;
		public String streamers;
		public String name;
		public String tags;
		public String description;
		public String page;
		public String fromType;
		public String thumbnail;
		public String captions;
		public int movieLevel;
		public String movieLevelName;
		public int rate;
		public int rateCount;
		public P2PFileSubStreamInfo[] streams;
	}
	
	/**
	 * When created download, callback of created or failed.
	 */
	static class OnCreateDownload {
		Interfaces.OnFileDownloadCreatedListener onCreate;
		Interfaces.OnFileDownloadFailedListener onFailed;
	}
	
	/**
	 * Reference count of a registered read callback.
	 */
	static class ReferenceCount {
		int count;
		
		ReferenceCount(int c) {
			count = c;
		}
		
		void inc() {
			count += 1;
		}
		int dec() {
			count -= 1;
			return count;
		}
	}
	
	/**
	 * Keyed by the event_id that createDownload generates; guarded by synchronized(this) because
	 * Binder callbacks arrive on binder threads.
	 */
	private Map<String, OnCreateDownload> _downloadCallbacks = new HashMap<String, OnCreateDownload>();
	/**
	 * Keyed by the listener object itself, so concurrent reads with the same listener share one
	 * count.
	 */
	private Map<Interfaces.OnHttpResponse, ReferenceCount> _readFileCB = new HashMap<Interfaces.OnHttpResponse, ReferenceCount>();
	
	private Context _appCtx;
	private Handler _handler;
	private IP2PSRemote _intf;
	private ServiceConnection _svcConn;
	private Interfaces.OnFileListChangedListener _onFileListChanged;
	private Interfaces.OnFileDownloadProgressListener _onFileDownloadProgress;
	private Interfaces.OnFileDownloadFinishedListener _onFileDownloadFinished;
	private Interfaces.OnServiceReadyListener _onServiceReady;
	private boolean _enableLocalStorage;
	
	/**
	 * Constructor of P2PSMgr
	 * @param appCtx the application context
	 */
	public P2PSMgr(Context appCtx) {
		_appCtx = appCtx;
		// Handler() binds to the constructing thread's Looper, so all posted callbacks run on that
		// thread; a thread without a Looper throws here.
		_handler = new Handler();
		_enableLocalStorage = true;
		init();
	}

	/**
	 * Constructor of P2PSMgr
	 * @param appCtx the application context
	 * @param enableLocalStorage whether the service may use local storage
	 */
	public P2PSMgr(Context appCtx, boolean enableLocalStorage) {
		_appCtx = appCtx;
		_handler = new Handler();
		_enableLocalStorage = enableLocalStorage;
		init();
	}
	
	/**
	 * Initiate the P2PSService and connection
	 */
	private void init() {
		if (_intf != null) {
			Log.e("P2PSService", "Service is already there");
			return;
		}
		Log.v("P2PSService", "Initializing P2PService for download");
		Intent startIntent = new Intent(_appCtx, P2PSService.class);
        // Started before binding so the service keeps running after unbindService in close(); a
        // bound-only service would stop when its last client unbinds.
        _appCtx.startService(startIntent);

        _svcConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				// If the binder cannot be wrapped, tear down and retry init() after 5000 ms.
				try {
					_intf = IP2PSRemote.Stub.asInterface(service);
				} catch (Throwable e) {
					e.printStackTrace();
					Log.e("P2PSService", "Failed to bind to service interface, restart in 5s");
					close();
					_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							init();
						}
					}, 5000);
					return;
				}
				
				// Each setup call has its own try so one RemoteException does not skip the
				// remaining registrations.
				try {
					_intf.enableLocalStorage(_enableLocalStorage);
				} catch (RemoteException e3) {
					e3.printStackTrace();
				}
				
				try {
					_intf.setBackground(false);
				} catch (RemoteException e2) {
					e2.printStackTrace();
				}
				
				try {
					_intf.setOnFileListChangedListener(new OnFileListChangedListener.Stub() {
						@Override
						public void onChanged(final String vsid)
								throws RemoteException {
							// Moves the event from the binder thread to the handler thread; the
							// listener field is read when the Runnable runs, so a listener set or
							// cleared later still applies.
							_handler.post(new Runnable() {
								@Override
								public void run() {
									if (_onFileListChanged != null)
										_onFileListChanged.onChanged(vsid);
								}
							});
						}
					});
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				
				try {
					_intf.setOnFileDownloadProgressListener(new OnFileDownloadProgressListener.Stub() {
						@Override
						public void onProgress(final String vsid, final int percent)
								throws RemoteException {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									if (_onFileDownloadProgress != null)
										_onFileDownloadProgress.onProgress(vsid, percent);
								}
							});
						}
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				try {
					_intf.setOnFileDownloadFinishedListener(new OnFileDownloadFinishedListener.Stub() {
						@Override
						public void onDownloadFinished(final String vsid)
								throws RemoteException {
							_handler.post(new Runnable() {
								@Override
								public void run() {
									if (_onFileDownloadFinished != null)
										_onFileDownloadFinished.onDownloadFinished(vsid);
								}
							});
						} 
					});
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
				try {
					// Called after the listeners above are installed, so events pulled from now on
					// have receivers.
					_intf.startPullEvents();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Runs on the main thread; a listener set after this point is not called for the
				// current connection, so callers should also check ready().
				if (_onServiceReady != null)
					_onServiceReady.onServiceReady();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The lost connection is unbound here, so the retry below is the only binding;
				// clearing _svcConn makes a later close() skip unbindService for it.
				_appCtx.unbindService(this);
				_intf = null;
				_svcConn = null;
				
				// Pending create and read callbacks fail right away on this thread, with vsid ""
				// and null data, before the retry is scheduled.
				cancelAllCreateDownloadCallback();
				cancelAllReadFileCB();
				
				Log.e("P2PSService", "Service crash, restart in 5s");
				// Restart connection
				_handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						init();
					}
				}, 5000);
			}
			
		};
		
		try {
			Intent it = new Intent(_appCtx, P2PSService.class);
			// A false result is only logged; no retry is scheduled in that case.
			boolean r = _appCtx.bindService(it, _svcConn, Context.BIND_AUTO_CREATE);
			if (!r)
				Log.e("P2PSService", "Bind to manager failed");
		} catch (Exception e) {
	        e.printStackTrace();
	    }		
	}
	
	/**
	 * Keys read with get* are required and throw JSONException if missing, which aborts the whole
	 * parse; opt* keys default to 0 or "". streams stays null when the key is absent.
	 */
	private static void fillFileInfo(JSONObject f, P2PSFileInfo info) throws JSONException {
		info.vsid = f.getString("vsid");
		info.vid = f.getString("vid");
		info.downloadPolicy = f.getInt("downloadPolicy");
		info.extra = f.getString("extra");
		info.forDownload = f.getBoolean("forDownload");
		info.forPlay = f.getBoolean("forPlay");
		info.live = f.getBoolean("live");
		info.onDiskSize = f.getLong("onDiskSize");
		info.percent = f.getInt("percent");
		info.root = f.getString("root");
		info.useTime = f.getLong("useTime");
     
		info.totalFileSize = f.optLong("totalFileSize", 0);
		info.duration = f.optInt("duration", 0);
		info.pformat = f.optInt("pformat", 0);
		info.format = f.optInt("format", 0);
		
		info.urls = f.optString("urls", "");
		info.streamers = f.optString("streamers", "");
		info.name = f.optString("name", "");
		info.tags = f.optString("tags", "");
		info.description = f.optString("description", "");
		info.page = f.optString("page", "");
		info.fromType = f.optString("fromType", "");
		info.thumbnail = f.optString("thumbnail", "");
		info.captions = f.optString("captions", "");
		info.movieLevelName = f.optString("movieLevelName", "");
		
		info.movieLevel = f.optInt("movieLevel", 0);
		info.rate = f.optInt("rate", 0);
		info.rateCount = f.optInt("rateCount", 0);
	
		JSONArray streams = f.optJSONArray("streams");
		if (streams != null) {
			int n = streams.length();
			info.streams = new P2PFileSubStreamInfo[n];
			for (int i = 0; i < n; ++i) {
				P2PFileSubStreamInfo sub = new P2PFileSubStreamInfo();
				// Throws JSONException if an element is not an object.
				JSONObject js = streams.getJSONObject(i);
				sub.vsid = js.optString("vsid", "");
				sub.definition = js.optString("definition", "");
				sub.lang = js.optString("lang", "");
				sub.format = js.optString("format", "");
				sub.videoCodec = js.optString("videoCodec", "");
				sub.audioCodec = js.optString("audioCodec", "");
				sub.externalLink = js.optString("externalLink", "");
				sub.width = js.optInt("width", 0);
				sub.height = js.optInt("height", 0);
				sub.dataRate = js.optInt("dataRate", 0);
				sub.fps = js.optInt("fps", 0);
				
				info.streams[i] = sub;
			}
		}
	}
	
	/**
	 * A random UUID ties a createDownload request to its entry in _downloadCallbacks.
	 */
	private static String createEventId() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	/**
	 * Check if the P2PSService is ready
	 * @return true if the Service is ready to provide local files, false otherwise
	 */
	public boolean ready() {
		if (_intf != null)
			return true;
		return false;
	}
	
	/**
	 * Register a callback to be invoked when the P2PSService is ready
	 * @param l the callback that will be run
	 */
	public void setOnServiceReadyListener(Interfaces.OnServiceReadyListener l) {
		_onServiceReady = l;
	}
	
	/**
	 * Access local p2p files cache information
	 * @param files the list of p2p files' information
	 * @return true if okay, false otherwise
	 */
	public boolean getFiles(List<P2PSFileInfo> files) {
		// The list is cleared even when false is returned; after a JSON error, entries added
		// before the failing element stay in it.
		files.clear();
		
		if (_intf == null)
			return false;

		String r; 
		try {
			r = _intf.getFiles();
		} catch (RemoteException e1) {
			e1.printStackTrace();
			return false;
		}
		
	    // An empty or null reply is reported as failure, not as an empty list.
	    if (r == null || r.equals(""))
	    	return false;

	    try {
	    	JSONObject j = new JSONObject(r);
	    	JSONArray arr = j.getJSONArray("files");
	    	for(int i = 0; i < arr.length(); i++) {
	    		JSONObject f = arr.getJSONObject(i);
	    		P2PSFileInfo info = new P2PSFileInfo();
	    		
	    		fillFileInfo(f, info);
	  
	    		files.add(info);
	    	}
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    	return false;
	    }
	    
		return true;
	}

	/**
	 * Access local p2p file information
	 * @param vsid the virtual stream id of the p2p file
	 * @return the file's information, 'null' if the P2P file cannot be found locally
	 */
	public P2PSFileInfo getFileInfo(String vsid) {
		if (_intf == null)
			return null;
		
		String r; 
		try {
			r = _intf.getFileInfo(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		
	    if (r == null || r.equals(""))
	    	return null;
	    
	    try {
	    	JSONObject f = new JSONObject(r);
	    	P2PSFileInfo info = new P2PSFileInfo();
	    	fillFileInfo(f, info);
	    	return info;
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    	return null;
	    }
	}
	
	/**
	 * Access local p2p file information
	 * @param intf the service interface
	 * @param vsid the virtual stream id of the p2p file
	 * @return the file's information, 'null' if the P2P file cannot be found locally
	 */
	public static P2PSFileInfo getFileInfo(IP2PSRemote intf, String vsid) {
		if (intf == null)
			return null;
		
		String r; 
		try {
			r = intf.getFileInfo(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		
	    if (r == null || r.equals(""))
	    	return null;
	    
	    try {
	    	JSONObject f = new JSONObject(r);
	    	P2PSFileInfo info = new P2PSFileInfo();
	    	fillFileInfo(f, info);
	    	return info;
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    	return null;
	    }
	}

	/**
	 * Register a callback to be invoked when the p2p file root path has been updated.
	 * @param l the callback that will be run
	 */
	public void setOnFileListChangedListener(Interfaces.OnFileListChangedListener l) {
		_onFileListChanged = l;
	}
	
	/**
	 * Register a callback to be invoked when a p2p file's download progress has been updated.
	 * @param l the callback that will be run
	 */
	public void setOnFileDownloadProgressListener(Interfaces.OnFileDownloadProgressListener l) {
		_onFileDownloadProgress = l;
	}
	
	/**
	 * Register a callback to be invoked when a p2p file has finished downloading.
	 * @param l the callback that will be run
	 */
	public void setOnFileDownloadFinishedListener(Interfaces.OnFileDownloadFinishedListener l) {
		_onFileDownloadFinished = l;
	}
	
	/**
	 * Existing check if the p2p file cache is available
	 * @param vsid the virtual stream id of the p2p file
	 * @return true if the P2P file local cache is complete and available, or false otherwise
	 */
	public boolean existsFile(String vsid) {
		if (_intf == null)
			return false;

		try {
			return _intf.existsFile(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Remove the p2p file local cache
	 * @param vsid the virtual stream id of the p2p file
	 * @return true if the local cache is successfully removed, or false otherwise
	 */
	public boolean removeFileByID(String vsid) {
		if (_intf == null)
			return false;

		try {
			return _intf.removeFileByID(vsid);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Check if the local cache space size is less than policy
	 * @return true if the cache space size is less than policy, or false otherwise
	 */
	public boolean cacheSpaceTooSmall() {
		if (_intf == null)
			return false;

		try {
			return _intf.cacheSpaceTooSmall();
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setMaxDownload(int maxDownloads) {
		if (_intf == null)
			return;

		try {
			_intf.setMaxDownload(maxDownloads);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public int getMaxDownloads() {
		if (_intf == null)
			return 0;

		try {
			return _intf.getMaxDownloads();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// 0 also means the service is unbound or the call failed.
		return 0; 
	}
	
	/**
	 * Set whether downloads are allowed
	 * @param allow one of ALLOW_DOWNLOAD_DENY, ALLOW_DOWNLOAD_WIFI, ALLOW_DOWNLOAD_ALL
	 * @param background whether downloads are allowed in background
	 */
	public void allowDownload(int allow, boolean background) {
		if (_intf == null)
			return;

		try {
			_intf.allowDownload(allow, background);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public int getAllowDownload() {
		if (_intf == null)
			return ALLOW_DOWNLOAD_DENY;

		try {
			return _intf.getAllowDownload(); 
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return ALLOW_DOWNLOAD_DENY;
	}

	
	public boolean getAllowDownloadBackground() {
		if (_intf == null)
			return false;

		try {
			return _intf.getAllowDownloadBackground(); 
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean isCurrentAllowDownload() {
		if (_intf == null)
			return false;
		
		try {
			return _intf.isCurrentAllowDownload();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Start new download for the P2P file
	 * @param urls			urls of the media
	 * @param streamers		streamers of the media
	 * @param opts			options in JSON, an event id is added
	 * @param downloadType	type of download preference
	 * @param format		format of the media
	 * @param onCreate		callback when download is created
	 * @param onFailed		callback when download is failed to create in P2PService
	 * @return result of the service call, false if the service is unavailable
	 */
	public boolean createDownload(String urls,
			String streamers,
			String opts,
			int downloadType,
			int format,
			final Interfaces.OnFileDownloadCreatedListener onCreate,
			final Interfaces.OnFileDownloadFailedListener onFailed) {
		// Always produces valid JSON carrying a fresh event_id: any event_id the caller passed is
		// overwritten, and opts that are not valid JSON are dropped, leaving only {"event_id":
		// ...}.
		JSONObject optj = null;
		if (opts == null || opts.equals("")) {
			optj = new JSONObject();
			try {
				optj.put("event_id", createEventId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				optj = new JSONObject(opts);
			} catch (Exception e) {
			}
			if (optj == null)
				optj = new JSONObject();
			try {
				optj.put("event_id", createEventId());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		final String eventId = optj.optString("event_id", "");
		opts = optj.toString();
		
		// Failure is still reported asynchronously with vsid "", so callers see the same path as a
		// service-side failure.
		if (_intf == null) {
			Log.e("P2PSService", "Service is not init");
			if (onFailed != null) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						onFailed.onFailed("");
					}
				});
			}
			return false;
		}
		
		try {
			// Registered before the remote call so a disconnect while it runs still reaches
			// onFailed through cancelAllCreateDownloadCallback.
			if (onCreate != null || onFailed != null) {
				synchronized (this) {
					OnCreateDownload dl = new OnCreateDownload();
					dl.onCreate = onCreate;
					dl.onFailed = onFailed;
					_downloadCallbacks.put(eventId, dl);
				}
			}
			return _intf.createDownload(urls, streamers, opts, downloadType, format,
					new OnFileDownloadCreatedListener.Stub() {
						@Override
						public void onCreated(final String vsid) throws RemoteException {
							Log.v("P2PSService", "Download was created: " + vsid);
							// Removed before posting so a later disconnect does not report the
							// same request a second time as failed.
							removeCreateDownloadCallback(eventId);
							if (onCreate == null)
								return;
							
							_handler.post(new Runnable() {
								@Override
								public void run() {
									onCreate.onCreated(vsid);
								}
							});
						}
					},
					new OnFileDownloadFailedListener.Stub() {
						@Override
						public void onFailed(final String vsid)
								throws RemoteException {
							Log.e("P2PSService", "Download was failed: " + vsid);
							removeCreateDownloadCallback(eventId);
							if (onFailed == null)
								return;
							_handler.post(new Runnable() {
								@Override
								public void run() {
									onFailed.onFailed(vsid);
								}
							});
						}
					}
			);
		} catch (RemoteException e) {
			e.printStackTrace();
			// The request never reached the service; drop the entry and report failure with vsid
			// "".
			removeCreateDownloadCallback(eventId);
			
			Log.e("P2PSService", "Service exception: " + e.getMessage());
			
			if (onFailed != null) {
				_handler.post(new Runnable() {
					@Override
					public void run() {
						onFailed.onFailed("");
					}
				});
			}
			return false;
		}
	}
	
	public boolean setDownloadType(String vsid, int downloadType, boolean bExistingType) {
		if (_intf == null)
			return false;
		
		try {
			return _intf.setDownloadType(vsid, downloadType, bExistingType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Removes the entry under the lock and invokes the listener outside it, on the calling thread.
	 */
	private void sendCreateDownloadCallback(String eventId, String vsid, boolean success) {
		if (eventId == null)
			return;
		final OnCreateDownload dl;

		synchronized (this) {
			dl = _downloadCallbacks.get(eventId);
			if (dl == null)
				return;
			_downloadCallbacks.remove(eventId);
		}
		
		if (success) {
			if (dl.onCreate != null)
				dl.onCreate.onCreated(vsid);
		} else {
			if (dl.onFailed != null)
				dl.onFailed.onFailed(vsid);
		}
	}
	
	private void removeCreateDownloadCallback(String eventId) {
		if (eventId == null)
			return;

		synchronized (this) {
			_downloadCallbacks.remove(eventId);
		}
	}
	
	/**
	 * Swaps in a new map under the lock, then calls onFailed("") outside it and without posting,
	 * so it runs on the caller's thread.
	 */
	private void cancelAllCreateDownloadCallback() {
		Map<String, OnCreateDownload> downloadCallbacks;
		synchronized (this) {
			// Trigger all callback
			downloadCallbacks = _downloadCallbacks;
			_downloadCallbacks = new HashMap<String, OnCreateDownload>();
		}
		
		if (downloadCallbacks == null)
			return;
		
		for (OnCreateDownload value : downloadCallbacks.values()) {
			if (value.onFailed != null)
				value.onFailed.onFailed("");
		}
	}
	
	/**
	 * Calls onData(true, false, null) once per distinct listener, regardless of its reference
	 * count.
	 */
	private void cancelAllReadFileCB() {
		Map<Interfaces.OnHttpResponse, ReferenceCount> readFileCB;
		synchronized (this) {
			// Trigger all callback
			readFileCB = _readFileCB;
			_readFileCB = new HashMap<Interfaces.OnHttpResponse, ReferenceCount>();
		}
		
		if (readFileCB == null)
			return;
		
		for (Interfaces.OnHttpResponse value : readFileCB.keySet()) {
			value.onData(true, false, null);
		}
	}
	
	/**
	 * The entry is removed only when its count drops to 0. False when cb has no entry, because a
	 * lost service has already reported it failed.
	 */
	private boolean _removeReadFileCB(Interfaces.OnHttpResponse cb) {
		synchronized (this) {
			final ReferenceCount v = _readFileCB.get(cb);
			if (v == null)
				return false;
			if (v.dec() == 0) {
				_readFileCB.remove(cb);
			}
			return true;
		}
	}
	
	/**
	 * Read a specified file via http or rtmfp protocol
	 * @param httpUrls
	 * @param rtmfpUrls
	 * @param filePath
	 * @param callbackOnMainThread
	 * @param cb
	 */
	public void readHttpRtmfpFile(String httpUrls,
			String rtmfpUrls,
			String filePath,
			final boolean callbackOnMainThread,
			final Interfaces.OnHttpResponse cb) {
		
		// The listener is not registered here, so no count needs releasing; the error is still
		// delivered asynchronously.
		if (_intf == null) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					cb.onData(true, false, null);
				}
			});
			return;
		}
		// A listener already in flight gets its count raised instead of a second entry.
		synchronized (this) {
			if (_readFileCB.containsKey(cb)) {
				final ReferenceCount v = _readFileCB.get(cb);
				v.inc();
			} else {
				_readFileCB.put(cb, new ReferenceCount(1));
			}
		}
		try {
			_intf.readHttpRtmfpFile(httpUrls, rtmfpUrls, filePath, new OnHttpResponse.Stub() {
				@Override
				public void onData(final boolean error, final boolean rtmfpget, final byte[] filename)
						throws RemoteException {
					// With callbackOnMainThread false, onData runs directly on the binder thread.
					if (!callbackOnMainThread) {
						if (_removeReadFileCB(cb))
							cb.onData(error, rtmfpget, filename);
					} else {
						_handler.post(new Runnable() {
							@Override
							public void run() {
								// The count is released on the handler thread just before the
								// listener runs.
								if (_removeReadFileCB(cb))
									cb.onData(error, rtmfpget, filename);
							}
						});
					}		
				}
			});
		} catch (RemoteException e) {
			e.printStackTrace();
			_handler.post(new Runnable() {
				@Override
				public void run() {
					if (_removeReadFileCB(cb))
						cb.onData(true, false, null);
				}
			});
		}
	}
		
	/**
	 * Unintialize the P2PService
	 */
	public void close() {
		Log.v("P2PSService", "Closing P2PSMgr");
		if (_intf != null) {
			try {
				_intf.setBackground(true);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			try {
				_intf.setOnFileListChangedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.setOnFileDownloadProgressListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.setOnFileDownloadFinishedListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			try {
				_intf.stopPullEvents();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		if (_svcConn != null) {
			try {
				_appCtx.unbindService(_svcConn);
			} catch (Exception e) {
				e.printStackTrace();
			}
			_svcConn = null;
		}
		// After this, ready() is false and every call returns its default without contacting the
		// service.
		_intf = null;
		
		cancelAllCreateDownloadCallback();
	}
}
