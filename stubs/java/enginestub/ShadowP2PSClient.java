package enginestub;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import zensaren.P2PSClient;
import zensaren.P2PSManager;

/**
 * Stand-in for the native engine libp2psclient's play session (P2PSClient's natives). It keeps
 * the playlist and a session clock that runs in real time while playing; it demuxes no media and
 * serves none, so getRaw hands over nothing and port() is 0.
 */
@Implements(P2PSClient.class)
public class ShadowP2PSClient {
	static class Item {
		String vsid;
		int duration;
	}

	private final List<Item> _items = new ArrayList<>();
	private String _type;
	private boolean _playing;
	private long _position;
	private long _anchorNanos;

	@Implementation
	protected synchronized boolean open(Object context, P2PSManager manager, String url) {
		if (manager == null || !((ShadowP2PSManager) Shadow.extract(manager)).isOpen())
			return false;
		if (!"raw".equals(url) && !"tsserver".equals(url))
			return false;
		_type = url;
		return true;
	}

	/**
	 * urls, streamers, opts, start, duration, index and format, as P2PSService passes them.
	 */
	@Implementation
	protected synchronized boolean addFile(String urls, String streamers, String opts, int start, int duration, int index, int format) {
		if ((index != -1 && index < 0) || index > _items.size())
			return false;
		Item it = new Item();
		it.vsid = ShadowP2PSManager.vsidOf(urls == null ? "" : urls, ShadowP2PSManager.parseOpts(opts));
		it.duration = Math.max(duration, 0);
		_items.add(index == -1 ? _items.size() : index, it);
		return true;
	}

	@Implementation
	protected synchronized boolean removeFile(int index) {
		if (index < 0 || index >= _items.size())
			return false;
		_items.remove(index);
		return true;
	}

	@Implementation
	protected synchronized void clear() {
		_items.clear();
		_position = 0;
		_anchorNanos = System.nanoTime();
	}

	@Implementation
	protected synchronized int fileCount() {
		return _items.size();
	}

	@Implementation
	protected synchronized boolean fileReady(int index) {
		return index >= 0 && index < _items.size();
	}

	@Implementation
	protected synchronized void play() {
		if (_playing)
			return;
		_anchorNanos = System.nanoTime();
		_playing = true;
	}

	@Implementation
	protected synchronized void pause() {
		_position = _position();
		_playing = false;
	}

	@Implementation
	protected synchronized boolean seek(int seekTime) {
		if (_items.isEmpty() || seekTime < 0 || seekTime > duration())
			return false;
		_position = seekTime;
		_anchorNanos = System.nanoTime();
		return true;
	}

	/**
	 * The session has media to hand out, whatever its play state.
	 */
	@Implementation
	protected synchronized boolean ready() {
		return !_items.isEmpty();
	}

	@Implementation
	protected synchronized int duration() {
		int d = 0;
		for (Item it : _items)
			d += it.duration;
		return d;
	}

	@Implementation
	protected synchronized boolean isLive() {
		return duration() == 0;
	}

	@Implementation
	protected synchronized boolean stopped() {
		return !isLive() && _position() >= duration();
	}

	/**
	 * Session position in milliseconds; it stops at the end of the items unless live.
	 */
	private long _position() {
		long p = _position;
		if (_playing)
			p += (System.nanoTime() - _anchorNanos) / 1000000;
		if (!isLive())
			p = Math.min(p, duration());
		return p;
	}

	@Implementation
	protected synchronized int getOutSidePlayerStreamTime(int streamIndex) {
		return (int) _position();
	}

	/**
	 * Live sessions have the wall-clock time as their time code; files have none.
	 */
	@Implementation
	protected synchronized double getOutSidePlayerTimeCode(int streamIndex) {
		return isLive() && !_items.isEmpty() ? (double) System.currentTimeMillis() : 0;
	}

	@Implementation
	protected synchronized String getStatus() {
		return _type + " " + (_playing ? "playing" : "paused") + " " + _position() + "/" + duration() + " ms, "
				+ _items.size() + " items";
	}

	@Implementation
	protected synchronized String getCurrentPlayVsid() {
		long p = _position();
		for (Item it : _items) {
			if (p < it.duration || it.duration == 0)
				return it.vsid;
			p -= it.duration;
		}
		return _items.isEmpty() ? "" : _items.get(_items.size() - 1).vsid;
	}

	@Implementation
	protected int inTimeShiftMode() {
		return 0;
	}

	@Implementation
	protected synchronized boolean noSignal() {
		return _items.isEmpty();
	}

	@Implementation
	protected boolean error() {
		return false;
	}

	@Implementation
	protected boolean bufferring() {
		return false;
	}

	@Implementation
	protected int getRaw(List<P2PSClient.DataItem> data, int maxCount) {
		return 0;
	}

	@Implementation
	protected int port() {
		return 0;
	}

	@Implementation
	protected synchronized void close() {
		_playing = false;
	}
}
