/*
 * Downloads are kept in insertion order by vsid; createDownload puts each in the first cache root,
 * stops any entry it replaces and, while downloads are allowed and the manager is open, starts one
 * fetch thread for it. A fetch goes on only while _current holds, checked before keeping the
 * connection, after each read and before marking completion, so close, allowDownload(false),
 * removal or a replacing entry with the same vsid end it. Entry fields that getFiles reports are
 * written by the fetch threads under this instance's lock. Events are queued only while
 * enableEventsQueue(true) is set, and pullEvent copies out the oldest.
 */
package enginestub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import welbetor.Interfaces;
import zensaren.P2PSManager;

/**
 * Stand-in for the native engine libp2psclient's download manager (P2PSManager's natives). It is
 * not the engine: it joins no peer network and fetches each download over plain HTTP from its
 * first http(s) URL into the first cache root, reporting the engine's events through the queue
 * that P2PSService pulls.
 */
@Implements(P2PSManager.class)
public class ShadowP2PSManager {
	static class FileEntry {
		String vsid;
		String vid;
		String extra;
		String urls;
		String root;
		int format;
		int downloadPolicy;
		String eventId;
		long onDiskSize;
		long totalFileSize;
		int percent;
		long useTime;
		boolean complete;
		boolean fetching;
		HttpURLConnection conn;

		JSONObject toJson() throws JSONException {
			JSONObject f = new JSONObject();
			f.put("vsid", vsid);
			f.put("vid", vid);
			f.put("downloadPolicy", downloadPolicy);
			f.put("extra", extra);
			f.put("forDownload", true);
			f.put("forPlay", false);
			f.put("live", false);
			f.put("onDiskSize", onDiskSize);
			f.put("percent", percent);
			f.put("root", root);
			f.put("useTime", useTime);
			f.put("totalFileSize", totalFileSize);
			f.put("urls", urls);
			f.put("format", format);
			return f;
		}

		File file() {
			return new File(root, vsid);
		}
	}

	private boolean _open;
	private boolean _allowP2P;
	private boolean _allowDownload = true;
	private int _maxDownloads = 3;
	private final List<String> _roots = new ArrayList<>();
	private final Map<String, FileEntry> _files = new LinkedHashMap<>();
	private boolean _eventsEnabled;
	private final LinkedList<P2PSManager.P2PSMgrEventInfo> _events = new LinkedList<>();

	@Implementation
	protected synchronized boolean open(String p2pConfig) {
		try {
			JSONObject cfg = new JSONObject(p2pConfig);
			for (String root : cfg.optString("cache_root", "").split("\\|"))
				if (!root.isEmpty() && !_roots.contains(root))
					_roots.add(root);
			_allowP2P = cfg.optBoolean("allow_p2p", false);
		} catch (JSONException e) {
			return false;
		}
		_open = true;
		return true;
	}

	synchronized boolean isOpen() {
		return _open;
	}

	@Implementation
	protected synchronized void close() {
		_open = false;
		for (FileEntry f : _files.values())
			_stopFetch(f);
	}

	@Implementation
	protected synchronized void setAllowP2P(boolean allow) {
		_allowP2P = allow;
	}

	@Implementation
	protected synchronized void allowDownload(boolean allow) {
		_allowDownload = allow;
		for (FileEntry f : _files.values()) {
			if (!allow)
				_stopFetch(f);
			else if (!f.complete)
				_startFetch(f);
		}
	}

	@Implementation
	protected synchronized void setMaxDownload(int max) {
		_maxDownloads = max;
	}

	@Implementation
	protected synchronized int getMaxDownloads() {
		return _maxDownloads;
	}

	@Implementation
	protected synchronized boolean addCacheRoot(String root, boolean tailer) {
		if (root == null || root.isEmpty())
			return false;
		if (!_roots.contains(root)) {
			if (tailer)
				_roots.add(root);
			else
				_roots.add(0, root);
		}
		return true;
	}

	@Implementation
	protected synchronized boolean removeCacheRoot(String root, boolean immidiate) {
		if (!_roots.remove(root))
			return false;
		if (immidiate) {
			for (FileEntry f : new ArrayList<>(_files.values()))
				if (f.root.equals(root))
					_forget(f);
		}
		return true;
	}

	@Implementation
	protected synchronized String getCacheRoots() {
		return String.join("|", _roots);
	}

	@Implementation
	protected synchronized boolean cacheSpaceTooSmall() {
		return _roots.isEmpty();
	}

	/**
	 * urls, streamers, opts, download type and format, as P2PSService passes them.
	 */
	@Implementation
	protected synchronized boolean createDownload(String urls, String streamers, String opts, int type, int format) {
		if (urls == null || urls.isEmpty() || _roots.isEmpty())
			return false;
		JSONObject o = parseOpts(opts);
		FileEntry f = new FileEntry();
		f.vsid = vsidOf(urls, o);
		f.vid = o.optString("vid", f.vsid);
		f.extra = o.optString("extra", "");
		f.urls = urls;
		f.root = _roots.get(0);
		f.format = format;
		f.downloadPolicy = type;
		f.eventId = o.optString("event_id", "");
		f.useTime = System.currentTimeMillis();
		FileEntry old = _files.put(f.vsid, f);
		if (old != null)
			_stopFetch(old);
		if (_allowDownload)
			_startFetch(f);
		return true;
	}

	@Implementation
	protected synchronized String getFiles() {
		JSONArray arr = new JSONArray();
		try {
			for (FileEntry f : _files.values())
				arr.put(f.toJson());
			return new JSONObject().put("files", arr).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Implementation
	protected synchronized String getFileInfo(String vsid) {
		FileEntry f = _files.get(vsid);
		try {
			return f == null ? "" : f.toJson().toString();
		} catch (JSONException e) {
			return "";
		}
	}

	@Implementation
	protected synchronized boolean existsFile(String vsid) {
		FileEntry f = _files.get(vsid);
		return f != null && f.complete;
	}

	@Implementation
	protected synchronized boolean removeFile(String vsid) {
		FileEntry f = _files.get(vsid);
		if (f == null)
			return false;
		_forget(f);
		return true;
	}

	@Implementation
	protected synchronized boolean setDownloadType(String vsid, int newPriority, boolean newFlags, String newToken) {
		FileEntry f = _files.get(vsid);
		if (f == null)
			return false;
		f.downloadPolicy = newPriority;
		return true;
	}

	@Implementation
	protected synchronized void enableEventsQueue(boolean enable) {
		_eventsEnabled = enable;
	}

	@Implementation
	protected synchronized boolean pullEvent(P2PSManager.P2PSMgrEventInfo event) {
		P2PSManager.P2PSMgrEventInfo e = _events.poll();
		if (e == null)
			return false;
		event.eventCode = e.eventCode;
		event.vsid = e.vsid;
		event.eventId = e.eventId;
		return true;
	}

	@Implementation
	protected void readHttpRtmfpFile(String httpUrls, String rtmfpUrls, String path, final Interfaces.OnHttpResponse cb) {
		final String url = firstHttpUrl(httpUrls);
		new Thread("readHttpRtmfpFile") {
			public void run() {
				byte[] body = null;
				try {
					HttpURLConnection conn = connect(url);
					try (InputStream in = conn.getInputStream()) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						in.transferTo(out);
						body = out.toByteArray();
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
				}
				if (body == null)
					cb.onData(true, false, null);
				else
					cb.onData(false, false, body);
			}
		}.start();
	}

	private synchronized void _event(int code, String vsid, String eventId) {
		if (!_eventsEnabled)
			return;
		P2PSManager.P2PSMgrEventInfo e = new P2PSManager.P2PSMgrEventInfo();
		e.eventCode = code;
		e.vsid = vsid;
		e.eventId = eventId;
		_events.add(e);
	}

	private void _forget(FileEntry f) {
		_stopFetch(f);
		_files.remove(f.vsid);
		f.file().delete();
		_event(P2PSManager.evFileListChanged, f.vsid, "");
	}

	private void _stopFetch(FileEntry f) {
		f.fetching = false;
		if (f.conn != null)
			f.conn.disconnect();
	}

	private synchronized boolean _current(FileEntry f) {
		return f.fetching && _open && _files.get(f.vsid) == f;
	}

	private void _startFetch(final FileEntry f) {
		if (f.fetching || !_open)
			return;
		f.fetching = true;
		new Thread("download " + f.vsid) {
			public void run() {
				_fetch(f);
			}
		}.start();
	}

	/**
	 * Created once the server answers, then progress as data arrives and finished at the end;
	 * failed when the fetch ends before any data.
	 */
	private void _fetch(FileEntry f) {
		boolean created = false;
		try {
			HttpURLConnection conn = connect(firstHttpUrl(f.urls));
			synchronized (this) {
				if (!_current(f))
					return;
				f.conn = conn;
			}
			try (InputStream in = conn.getInputStream()) {
				f.file().getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f.file())) {
					synchronized (this) {
						f.totalFileSize = Math.max(conn.getContentLengthLong(), 0);
						f.onDiskSize = 0;
						f.percent = 0;
					}
					created = true;
					_event(P2PSManager.evFileCreateDownloadOK, f.vsid, f.eventId);
					_event(P2PSManager.evFileListChanged, f.vsid, "");
					byte[] buf = new byte[16384];
					int n;
					long reported = System.nanoTime();
					while ((n = in.read(buf)) != -1 && _current(f)) {
						out.write(buf, 0, n);
						synchronized (this) {
							f.onDiskSize += n;
							if (f.totalFileSize > 0)
								f.percent = (int) (f.onDiskSize * 100 / f.totalFileSize);
						}
						// progress at most twice a second
						if (System.nanoTime() - reported >= 500000000L) {
							reported = System.nanoTime();
							_event(P2PSManager.evFileDownloadProgress, f.vsid, "");
						}
					}
				}
			}
			synchronized (this) {
				if (!_current(f))
					return;
				f.complete = true;
				f.fetching = false;
				f.percent = 100;
				f.totalFileSize = f.onDiskSize;
			}
			_event(P2PSManager.evFileDownloadProgress, f.vsid, "");
			_event(P2PSManager.evFileDownloadFinished, f.vsid, "");
		} catch (IOException e) {
			synchronized (this) {
				boolean stopped = !_current(f);
				f.fetching = false;
				if (stopped || created)
					return;
				_files.remove(f.vsid);
			}
			_event(P2PSManager.evFileCreateDownloadFailed, f.vsid, f.eventId);
		}
	}

	static HttpURLConnection connect(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		return conn;
	}

	static JSONObject parseOpts(String opts) {
		try {
			return new JSONObject(opts);
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * The "vsid" of opts when given, else the last path segment of the first URL.
	 */
	static String vsidOf(String urls, JSONObject opts) {
		String vsid = opts.optString("vsid", "");
		if (!vsid.isEmpty())
			return vsid;
		String first = urls.split("\\|")[0];
		int q = first.indexOf('?');
		if (q != -1)
			first = first.substring(0, q);
		return first.substring(first.lastIndexOf('/') + 1);
	}

	static String firstHttpUrl(String urls) {
		if (urls != null)
			for (String u : urls.split("\\|"))
				if (u.startsWith("http://") || u.startsWith("https://"))
					return u;
		return "";
	}
}
