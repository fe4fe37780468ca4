/*
 * Tests P2PSMgr against a P2PSService hosted in Robolectric and a loopback HTTP server. setUp
 * serves a 100000-byte patterned file at /movie.mp4 and a four-byte file at /counted.mp4, which
 * counts its requests, then binds the service, records each listener call as a string in _calls
 * and waits until the manager is ready. Tests start downloads and reads through the manager and
 * check the allow-download policy, the service's cache roots, and what happens when the service is
 * lost and brought up again. Some go past the manager to the service's own AIDL stub through
 * _mgr_service. tearDown closes the manager before it destroys the service and stops the server.
 */
package welbetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import testhost.Hosts;

@RunWith(RobolectricTestRunner.class)
public class P2PSMgrTest {
	private final Context _app = RuntimeEnvironment.getApplication();
	private HttpServer _server;
	private ServiceController<P2PSService> _service;
	private P2PSMgr _mgr;
	/**
	 * Listener calls in order, such as "ready", then "created movie.mp4" and "finished movie.mp4".
	 */
	private final List<String> _calls = new ArrayList<>();
	/**
	 * Byte i holds (byte) i, so a wrong offset or a truncated read shows up in the array
	 * comparison.
	 */
	private final byte[] _video = new byte[100000];
	/**
	 * Atomic because the server's handler threads increment it while the test thread reads it.
	 */
	private final AtomicInteger _requests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < _video.length; i++)
			_video[i] = (byte) i;
		_server = Hosts.server();
		Hosts.serve(_server, "/movie.mp4", _video);
		// Each request is counted before it is answered, so the deny test can prove that no fetch
		// was made.
		_server.createContext("/counted.mp4", ex -> {
			_requests.incrementAndGet();
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("data".getBytes());
			ex.close();
		});
		_service = Hosts.hostService();
		_mgr = new P2PSMgr(_app);
		// The listeners are set before the wait for ready, so "ready" is recorded first, at index
		// 0.
		_mgr.setOnServiceReadyListener(() -> _calls.add("ready"));
		_mgr.setOnFileDownloadProgressListener((vsid, percent) -> _calls.add("progress " + vsid));
		_mgr.setOnFileDownloadFinishedListener(vsid -> _calls.add("finished " + vsid));
		assertTrue(Hosts.waitFor(() -> _mgr.ready(), 2000));
	}

	@After
	public void tearDown() {
		// The manager is closed before its service is destroyed and before the server stops.
		_mgr.close();
		_service.destroy();
		_server.stop(0);
	}

	private boolean download(String url) {
		// The created and failed callbacks get the vsid, which for these URLs is the last path
		// segment, for example movie.mp4.
		return _mgr.createDownload(url, "", "", P2PSMgr.DOWNLOAD_TYPE_NORMAL, 0,
				vsid -> _calls.add("created " + vsid), vsid -> _calls.add("failed " + vsid));
	}

	@Test
	public void downloadIsCreatedProgressesFinishesAndIsRemoved() {
		assertTrue(_calls.contains("ready"));
		assertFalse(_mgr.cacheSpaceTooSmall());
		// True means the download was accepted; completion is seen only through the finished
		// callback.
		assertTrue(download(Hosts.url(_server, "/movie.mp4")));
		assertTrue(Hosts.waitFor(() -> _calls.contains("finished movie.mp4"), 5000));
		// Index 1, because setUp recorded "ready" at index 0.
		assertEquals("created movie.mp4", _calls.get(1));
		assertTrue(_calls.contains("progress movie.mp4"));

		List<P2PSMgr.P2PSFileInfo> files = new ArrayList<>();
		assertTrue(_mgr.getFiles(files));
		assertEquals(1, files.size());
		P2PSMgr.P2PSFileInfo info = _mgr.getFileInfo("movie.mp4");
		assertEquals(100, info.percent);
		// The whole 100000-byte body is on disk.
		assertEquals(_video.length, info.onDiskSize);
		assertTrue(_mgr.existsFile("movie.mp4"));
		_mgr.setMaxDownload(5);
		assertEquals(5, _mgr.getMaxDownloads());
		assertTrue(_mgr.setDownloadType("movie.mp4", P2PSMgr.DOWNLOAD_TYPE_ASAP, false));
		assertEquals(P2PSMgr.DOWNLOAD_TYPE_ASAP, _mgr.getFileInfo("movie.mp4").downloadPolicy);

		assertTrue(_mgr.removeFileByID("movie.mp4"));
		assertFalse(_mgr.existsFile("movie.mp4"));
		assertNull(_mgr.getFileInfo("movie.mp4"));
		// A second removal of the same id fails because nothing is left to remove.
		assertFalse(_mgr.removeFileByID("movie.mp4"));
	}

	@Test
	public void unreachableUrlFails() throws Exception {
		assertTrue(download(Hosts.deadUrl("/gone.mp4")));
		assertTrue(Hosts.waitFor(() -> _calls.contains("failed gone.mp4"), 5000));
		assertFalse(_mgr.existsFile("gone.mp4"));
	}

	@Test
	public void deniedDownloadFetchesNothingUntilAllowed() {
		_mgr.allowDownload(P2PSMgr.ALLOW_DOWNLOAD_DENY, true);
		assertFalse(_mgr.isCurrentAllowDownload());
		assertEquals(P2PSMgr.ALLOW_DOWNLOAD_DENY, _mgr.getAllowDownload());
		assertTrue(download(Hosts.url(_server, "/counted.mp4")));
		// 600 ms of looper time under DENY must pass without one request to the server.
		Hosts.waitFor(() -> false, 600);
		assertEquals(0, _requests.get());

		_mgr.allowDownload(P2PSMgr.ALLOW_DOWNLOAD_ALL, true);
		assertTrue(_mgr.isCurrentAllowDownload());
		assertTrue(Hosts.waitFor(() -> _calls.contains("finished counted.mp4"), 5000));
		// Exactly one request: the held-back download runs once after the policy allows it.
		assertEquals(1, _requests.get());
	}

	@Test
	public void wifiOnlyPolicyFollowsTheNetwork() {
		ConnectivityManager cm = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A mobile network under the WIFI policy must not allow downloads.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		_mgr.allowDownload(P2PSMgr.ALLOW_DOWNLOAD_WIFI, true);
		assertFalse(_mgr.isCurrentAllowDownload());

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The connectivity broadcast makes the manager check again; 50 ms of looper time delivers
		// it.
		_app.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Hosts.waitFor(() -> false, 50);
		assertTrue(_mgr.isCurrentAllowDownload());
	}

	@Test
	public void localStorageRootsArePassedToTheNextService() throws Exception {
		String roots = _mgr_service().getCacheRoots();
		assertTrue(roots, roots.endsWith("/welbetor.p2ps/download"));
		_mgr.close();
		_service.destroy();

		_service = Hosts.hostService();
		// A service created after the old one was destroyed reports the same roots.
		assertEquals(roots, _mgr_service().getCacheRoots());
	}

	@Test
	public void backgroundDownloadsNeedAForegroundClientAndThePolicyIsKept() throws Exception {
		_mgr.allowDownload(P2PSMgr.ALLOW_DOWNLOAD_ALL, false);
		assertTrue(_mgr.isCurrentAllowDownload());
		// The stub is taken before close, so the service can still be queried after the manager
		// has left.
		IP2PSRemote service = _mgr_service();
		_mgr.close();
		// With the second argument false, closing the manager leaves the service not allowing
		// downloads.
		assertFalse(service.isCurrentAllowDownload());

		_service.destroy();
		_service = Hosts.hostService();
		// The new service still has ALL as its policy and false for background downloads.
		assertEquals(P2PSMgr.ALLOW_DOWNLOAD_ALL, _mgr_service().getAllowDownload());
		assertFalse(_mgr_service().getAllowDownloadBackground());
	}

	@Test
	public void lostServiceFailsPendingDownloadsAndReconnects() {
		// a read answered on the binder thread is over before the service is lost
		List<Boolean> reads = new java.util.concurrent.CopyOnWriteArrayList<>();
		_mgr.readHttpRtmfpFile(Hosts.url(_server, "/counted.mp4"), "", "", false, (err, rtmfpget, data) -> reads.add(err));
		assertTrue(Hosts.waitFor(() -> reads.size() == 1, 5000));
		_mgr.allowDownload(P2PSMgr.ALLOW_DOWNLOAD_DENY, true);
		// Under DENY this download is still pending when the service goes away.
		assertTrue(download(Hosts.url(_server, "/movie.mp4")));
		// The last bound connection is the manager's.
		List<ServiceConnection> bound = shadowOf((Application) _app).getBoundServiceConnections();
		// the service's process ends; the host brings up a new one
		_service.destroy();
		_service = Hosts.hostService();
		// Delivered by hand, as Robolectric does not report the destroyed service to the
		// connection.
		bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(_app, P2PSService.class));
		// The pending download fails with an empty vsid, so the recorded string is "failed ".
		assertTrue(_calls.contains("failed "));
		assertFalse(_mgr.ready());
		// The read that had already finished stays a success and is not reported again as failed.
		assertEquals("[false]", reads.toString());

		// Five seconds of main-looper time pass before the wait; the manager must then be ready
		// again and fire its ready listener a second time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(Hosts.waitFor(() -> _mgr.ready(), 2000));
		assertEquals(2, Collections.frequency(_calls, "ready"));
	}

	private IP2PSRemote _mgr_service() throws Exception {
		// Binds with a null intent and wraps the binder as the AIDL interface, so tests reach the
		// current service directly.
		return IP2PSRemote.Stub.asInterface(_service.get().onBind(null));
	}

	@Test
	public void readHttpRtmfpFileDeliversTheBodyOrAnError() throws Exception {
		final List<byte[]> bodies = new ArrayList<>();
		final List<Boolean> errors = new ArrayList<>();
		Interfaces.OnHttpResponse cb = (err, rtmfpget, data) -> {
			errors.add(err);
			bodies.add(data);
		};
		_mgr.readHttpRtmfpFile(Hosts.url(_server, "/movie.mp4"), "", "", true, cb);
		assertTrue(Hosts.waitFor(() -> bodies.size() == 1, 5000));
		assertFalse(errors.get(0));
		// The body arrives whole and byte for byte equal to the served file.
		assertArrayEquals(_video, bodies.get(0));

		_mgr.readHttpRtmfpFile(Hosts.deadUrl("/none"), "", "", true, cb);
		assertTrue(Hosts.waitFor(() -> bodies.size() == 2, 5000));
		// An unreachable port gives err true and null data.
		assertTrue(errors.get(1));
		assertNull(bodies.get(1));
	}
}
