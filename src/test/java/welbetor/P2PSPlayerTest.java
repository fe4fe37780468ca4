/*
 * Tests P2PSPlayer, a view set as an activity's content, with its P2PSService hosted through
 * Hosts.hostService and listener calls recorded in _calls for polling with Hosts.waitFor. Items
 * are added by URL with a length in milliseconds. In raw mode the service itself reports usingRaw.
 * In traditional mode the test registers media info with ShadowMediaPlayer for the engine's local
 * m3u8 URL and calls the SurfaceView holder's callbacks by hand to create or remove the surface.
 * Some tests end the service and bring up a new one to check that the player binds again and keeps
 * its position. Others cover playlist bounds, the debug-key sequence, aspect-ratio layout,
 * video-info JSON and the device and network policy helpers.
 */
package welbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import testhost.HostSurfaceView;
import testhost.Hosts;

@RunWith(RobolectricTestRunner.class)
public class P2PSPlayerTest {
	private final Application _app = RuntimeEnvironment.getApplication();
	private ServiceController<P2PSService> _service;
	private Activity _activity;
	private P2PSPlayer _player;
	/**
	 * Listener calls in order: "prepared", "seekComplete", "completion".
	 */
	private final List<String> _calls = new ArrayList<>();

	@Before
	public void setUp() {
		_service = Hosts.hostService();
		// setup() takes the activity through create, start and resume.
		_activity = Robolectric.buildActivity(Activity.class).setup().get();
		_player = new P2PSPlayer(_activity);
		// As the content view the player is laid out and its surface view gets a holder.
		_activity.setContentView(_player);
		_player.setOnPreparedListener(() -> _calls.add("prepared"));
		_player.setOnSeekCompleteListener(() -> _calls.add("seekComplete"));
		_player.setOnCompletionListener(() -> _calls.add("completion"));
	}

	@After
	public void tearDown() {
		// The player is stopped before the service it is bound to is destroyed.
		_player.stop();
		_service.destroy();
	}

	/**
	 * Two items of 500 ms and 700 ms, played from the start.
	 */
	private void playTwoItems() {
		_player.setupPlayPolicy(false);
		// The index -1 is accepted and the items are appended, as the file count of 2 shows; 500
		// is the item's length in ms.
		assertTrue(_player.addFile("http://127.0.0.1/a.mp4", "", "", 0, 500, -1, 0));
		assertTrue(_player.addFile("http://127.0.0.1/b.mp4", "", "", 0, 700, -1, 0));
		_player.resume();
		assertTrue(Hosts.waitFor(() -> _calls.contains("prepared"), 2000));
	}

	/**
	 * Concatenates the text of every TextView child in child order, so the time display and the
	 * debug text both count.
	 */
	private String statusText() {
		String s = "";
		for (int i = 0; i < _player.getChildCount(); i++)
			if (_player.getChildAt(i) instanceof TextView)
				s += ((TextView) _player.getChildAt(i)).getText();
		return s;
	}

	@Test
	public void playsSeeksPausesAndCompletes() throws Exception {
		View pausing = new View(_activity);
		_player.setPausingView(pausing, 0, 0);
		playTwoItems();
		IP2PSRemote service = _player.getService();
		assertTrue(service.usingRaw());
		assertEquals(2, service.fileCount());
		// 500 + 700 = 1200 ms.
		assertEquals(1200, _player.duration());
		assertTrue(_player.getStatus(), _player.getStatus().startsWith("raw"));
		// The 1200 ms total shows as 00:00:01.
		assertTrue(statusText(), statusText().contains("00:00:00 / 00:00:01"));

		_player.seek(300);
		assertTrue(Hosts.waitFor(() -> _calls.contains("seekComplete"), 2000));
		_player.pause();
		// Pausing shows the view given to setPausingView.
		assertEquals(View.VISIBLE, pausing.getVisibility());
		assertTrue(_player.pausing());
		_player.resume();
		// the debug text's first line is the last error: empty after a good resume
		_player.enableDebugText(true);
		// The debug TextView is the player's child at index 1.
		TextView debug = (TextView) _player.getChildAt(1);
		assertTrue(Hosts.waitFor(() -> debug.getText().length() > 0, 1000));
		// The -1 limit keeps empty strings, so a text of just "\n" still has an element 0, the
		// empty error line.
		assertEquals("", debug.getText().toString().split("\n", -1)[0]);
		assertTrue(Hosts.waitFor(() -> _calls.contains("completion"), 3000));
		assertTrue(_player.ended());

		_player.stop();
		assertNull(_player.getService());
		// Stopping unbinds the one connection and clears the service.
		assertEquals(1, shadowOf(_app).getUnboundServiceConnections().size());
	}

	/**
	 * The window's part: it creates the player's surface, or takes it away.
	 */
	private static void surfaceCreated(ShadowSurfaceView.FakeSurfaceHolder holder) {
		// Iterates over a copy, so a callback that adds or removes callbacks does not disturb the
		// loop.
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
			cb.surfaceCreated(holder);
	}

	private static void surfaceDestroyed(ShadowSurfaceView.FakeSurfaceHolder holder) {
		for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
			cb.surfaceDestroyed(holder);
	}

	/**
	 * Plays two items of the given length in traditional mode, where the engine serves them to a
	 * MediaPlayer, until prepared; the players made are added to the list.
	 */
	private ShadowSurfaceView.FakeSurfaceHolder playTraditional(int duration, List<MediaPlayer> players) throws Exception {
		// Records every MediaPlayer made, including one created after the surface is created
		// again.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
		// Set before the items are added, so the service is started without raw mode.
		_player.traditionalMode = true;
		assertTrue(_player.addFile("http://127.0.0.1/a.ts", "", "", 0, duration, -1, 0));
		assertTrue(_player.addFile("http://127.0.0.1/b.ts", "", "", 0, duration, -1, 0));
		_player.resume();
		assertTrue(Hosts.waitFor(() -> _player.getService() != null, 2000));
		assertFalse(_player.getService().usingRaw());
		// the host's part: its media framework knows the engine's local stream, and the window
		// creates the player's surface
		String url = "http://127.0.0.1:" + _player.getService().port() + "/live.m3u8";
		// The stream's duration is both items together, 2·duration, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2 * duration, 0));
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(_player.getSurfaceView()).getFakeSurfaceHolder();
		surfaceCreated(holder);
		assertTrue(Hosts.waitFor(() -> _calls.contains("prepared"), 2000));
		return holder;
	}

	@Test
	public void traditionalModeResumesTheMediaPlayerAfterPause() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		ShadowSurfaceView.FakeSurfaceHolder holder = playTraditional(60000, players);
		assertTrue(_player.getStatus(), _player.getStatus().startsWith("tsserver playing"));
		// The most recent MediaPlayer is the one playing.
		MediaPlayer mp = players.get(players.size() - 1);
		assertTrue(mp.isPlaying());

		_player.pause();
		assertFalse(mp.isPlaying());
		assertTrue(_player.getStatus(), _player.getStatus().startsWith("tsserver paused"));
		_player.resume();
		assertTrue(mp.isPlaying());
		assertTrue(_player.getStatus(), _player.getStatus().startsWith("tsserver playing"));

		// the window takes the surface away and gives it back: playback goes on from the last
		// timer tick's position, not from the start
		assertTrue(Hosts.waitFor(() -> _player.currentPosition() >= 800, 3000));
		surfaceDestroyed(holder);
		surfaceCreated(holder);
		// Recreating the surface makes a second MediaPlayer, which must be playing.
		assertTrue(Hosts.waitFor(() -> players.size() == 2 && players.get(1).isPlaying(), 2000));
		// The threshold of 600 ms is below the 800 ms reached, leaving room for the tick recorded
		// before that mark.
		assertTrue(String.valueOf(_player.currentPosition()), _player.currentPosition() >= 600);
	}

	private static boolean stopped(IP2PSRemote service) {
		try {
			// A RemoteException counts as not stopped, so the poll keeps trying.
			return service.stopped();
		} catch (android.os.RemoteException e) {
			return false;
		}
	}

	@Test
	public void traditionalModeEndsOnceTheEngineHasStoppedAndNoPlayerIsLeft() throws Exception {
		ShadowSurfaceView.FakeSurfaceHolder holder = playTraditional(300, new ArrayList<>());
		// With 300 ms items the engine stops while the MediaPlayer still holds the surface.
		assertTrue(Hosts.waitFor(() -> stopped(_player.getService()), 2000));
		// the window takes the surface away, which closes the MediaPlayer
		surfaceDestroyed(holder);
		// Completion comes only after the MediaPlayer is gone as well as the engine stopped.
		assertTrue(Hosts.waitFor(() -> _calls.contains("completion"), 6000));
		assertTrue(_player.ended());
	}

	/**
	 * The service's process ends; the host brings up a new one, which the player binds.
	 */
	private void loseService() {
		// The last bound connection is the player's.
		List<ServiceConnection> bound = shadowOf(_app).getBoundServiceConnections();
		ServiceConnection conn = bound.get(bound.size() - 1);
		_service.destroy();
		_service = Hosts.hostService();
		// Delivered by hand; the player must then bind the new service.
		conn.onServiceDisconnected(new ComponentName(_app, P2PSService.class));
		assertTrue(Hosts.waitFor(() -> _player.getService() != null, 2000));
	}

	@Test
	public void lostServiceIsBoundAgainAndGetsTheItems() throws Exception {
		playTwoItems();
		loseService();
		// The new service gets both items again.
		assertEquals(2, _player.getService().fileCount());
		assertTrue(_player.getService().ready());
	}

	@Test
	@Config(shadows = HostSurfaceView.class)
	public void lostServiceInRawModeResumesFromThePositionBeforeTheLoss() throws Exception {
		_player.setupPlayPolicy(false);
		assertTrue(_player.addFile("http://127.0.0.1/a.mp4", "", "", 0, 3000, -1, 0));
		assertTrue(_player.addFile("http://127.0.0.1/b.mp4", "", "", 0, 3000, -1, 0));
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(_player.getSurfaceView()).getFakeSurfaceHolder();
		// The surface exists before playback starts.
		surfaceCreated(holder);
		_player.resume();
		assertTrue(Hosts.waitFor(() -> _player.currentPosition() >= 1000, 3000));
		// Position in ms at least a second into the first item.
		int before = _player.currentPosition();
		// the player's timer records the position
		Hosts.waitFor(() -> false, 200);
		loseService();
		// a tick runs with the new service before the fresh surface is there
		Hosts.waitFor(() -> false, 600);
		// Giving the surface back after the loss makes the player start again from where it had
		// been.
		surfaceDestroyed(holder);
		surfaceCreated(holder);
		// Playback must not restart earlier than the position read before the loss.
		assertTrue(_player.currentPosition() + " < " + before, _player.currentPosition() >= before);
	}

	@Test
	public void playlistIndexesOutOfRangeAreRefused() {
		// On an empty list index 1 is refused and index 0 is accepted.
		assertFalse(_player.addFile("http://127.0.0.1/a.mp4", "", "", 0, 500, 1, 0));
		assertTrue(_player.addFile("http://127.0.0.1/a.mp4", "", "", 0, 500, 0, 0));
		// Only index 0 exists, so index 1 is refused here, as is -1 for fileReady.
		assertFalse(_player.removeFile(1));
		assertFalse(_player.fileReady(1));
		assertFalse(_player.fileReady(-1));
		assertTrue(_player.removeFile(0));
		assertEquals(0, _player.fileCount());
	}

	@Test
	public void elevenAlternatingVolumeKeysToggleTheDebugText() {
		View debug = _player.getChildAt(1);
		_player.enableDebugKey(true);
		// The second UP repeats the first, so the count restarts. The loop's first UP repeats it
		// again, so ten alternating presses are counted, and the eleventh, an UP after a DOWN,
		// shows the debug text.
		press(KeyEvent.KEYCODE_VOLUME_UP);
		// a repeated key starts the count again
		press(KeyEvent.KEYCODE_VOLUME_UP);
		for (int i = 0; i < 10; i++)
			press(i % 2 == 0 ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(View.INVISIBLE, debug.getVisibility());
		press(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(View.VISIBLE, debug.getVisibility());
	}

	private void press(int key) {
		// The key goes straight to onKeyDown without passing through the activity.
		_player.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}

	@Test
	public void aspectRatioLetterboxesTheSurface() {
		_player.layout(0, 0, 1920, 1080);
		// At a height of 1080 a 4:3 picture is 1440 wide, centred with a margin of (1920 − 1440) /
		// 2 = 240.
		_player.setDisplayAspectRatio(4.0 / 3.0);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) _player.getSurfaceView().getLayoutParams();
		assertEquals("1440x1080 at 240,0", lp.width + "x" + lp.height + " at " + lp.leftMargin + "," + lp.topMargin);
		// A ratio of 0 puts the surface back to filling the player.
		_player.setDisplayAspectRatio(0);
		assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, _player.getSurfaceView().getLayoutParams().width);
	}

	@Test
	public void videoInfoIsReadFromItsJson() throws Exception {
		HttpServer server = Hosts.server();
		String json = "{\"vid\":\"v1\",\"name\":\"Movie\",\"duration\":5400,\"substreams\":[{\"id\":\"s1\",\"width\":1280,"
				+ "\"height\":720,\"datarate\":1500,\"def\":\"HD\",\"fps\":25}]}";
		String url = Hosts.serve(server, "/info.json", json.getBytes("UTF-8"));
		// getVideoInfo fetches the JSON through this manager, which must be ready first.
		P2PSMgr mgr = new P2PSMgr(_app);
		assertTrue(Hosts.waitFor(() -> mgr.ready(), 2000));
		final List<P2PSMgr.P2PSFileInfo> infos = new ArrayList<>();
		_player.getVideoInfo(url, "", mgr, info -> infos.add(info));
		assertTrue(Hosts.waitFor(() -> infos.size() == 1, 5000));
		// An unreachable URL still calls back, with null.
		_player.getVideoInfo(Hosts.deadUrl("/info.json"), "", mgr, info -> infos.add(info));
		assertTrue(Hosts.waitFor(() -> infos.size() == 2, 5000));
		mgr.close();
		server.stop(0);

		assertNull(infos.get(1));
		P2PSMgr.P2PSFileInfo info = infos.get(0);
		assertEquals("v1", info.vid);
		assertEquals("Movie", info.name);
		assertEquals(5400, info.duration);
		assertEquals(1, info.streams.length);
		P2PSMgr.P2PFileSubStreamInfo s = info.streams[0];
		assertEquals("s1 HD 1280x720 1500 25", s.vsid + " " + s.definition + " " + s.width + "x" + s.height + " " + s.dataRate + " " + s.fps);
	}

	@Test
	public void unknownBoxGetsTheDefaultPolicyAndDeviceFacts() throws Exception {
		// The expected box type is the Hardware line of /proc/cpuinfo, or "" when there is none.
		String cpuInfo = new String(Files.readAllBytes(Paths.get("/proc/cpuinfo")), "UTF-8");
		Matcher m = Pattern.compile("Hardware\t: (.*)\n").matcher(cpuInfo);
		String box = P2PSPlayer.getBoxType();
		assertEquals(m.find() ? m.group(1) : "", box);
		// None of these prefixes match, so setupPlayPolicy should apply its default branch.
		assertFalse(box.startsWith("godbox") || box.startsWith("Amlogic") || box.startsWith("bigfish"));

		_player.useTS = true;
		_player.traditionalMode = true;
		// With true the flags take the defaults, overriding the useTS and traditionalMode values
		// set just above.
		_player.setupPlayPolicy(true);
		assertFalse(_player.useTS);
		assertTrue(_player.usePadding);
		assertFalse(_player.bufferEmptyToEnd);
		assertFalse(_player.traditionalMode);

		ConnectivityManager cm = (ConnectivityManager) _app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// A mobile network counts as expensive and Ethernet does not.
		assertTrue(_player.isExpensiveNetwork());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(_player.isExpensiveNetwork());

		UiModeManager ui = (UiModeManager) _app.getSystemService(Context.UI_MODE_SERVICE);
		// Television UI mode makes isTVBox true.
		shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertTrue(P2PSPlayer.isTVBox(_app));
	}
}
