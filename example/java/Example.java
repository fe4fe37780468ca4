import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import welbetor.P2PSMgr;
import welbetor.P2PSPlayer;
import welbetor.P2PSService;

/**
 * The library in use, as an app and its Android host use it, under Robolectric with the engine's
 * stand-in from stubs/. Inputs: -Dplay=URL1|URL2 (each item lasts -Dduration ms, 2000 by default)
 * and -Ddownload=URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * The app's screen: a player view.
	 */
	public static class PlayerActivity extends Activity {
		P2PSPlayer player;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			player = new P2PSPlayer(this);
			setContentView(player);
		}
	}

	private static void print(String line) {
		System.out.println("example: " + line);
	}

	/**
	 * The host's main looper runs while the app waits.
	 */
	private static boolean runUntil(BooleanSupplier done, long timeoutMs) {
		for (long end = System.currentTimeMillis() + timeoutMs; !done.getAsBoolean();) {
			if (System.currentTimeMillis() > end)
				return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void run() {
		// the host: the library's service is created and bound as Android would, storage is mounted
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, P2PSService.class);
		P2PSService service = Robolectric.buildService(P2PSService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2PSService.class), service.onBind(intent));
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		play(System.getProperty("play", ""), Integer.getInteger("duration", 2000));
		download(System.getProperty("download", ""));
		service.onDestroy();
		print("done");
	}

	private void play(String urls, int duration) {
		if (urls.isEmpty()) {
			print("play: no URL given");
			return;
		}
		P2PSPlayer player = Robolectric.buildActivity(PlayerActivity.class).setup().get().player;
		final List<String> calls = new ArrayList<>();
		player.setOnPreparedListener(() -> calls.add("onPrepared"));
		player.setOnCompletionListener(() -> calls.add("onCompletion"));
		player.setOnPlayError((e, text) -> calls.add("onError " + text));
		player.setupPlayPolicy(false);
		for (String url : urls.split("\\|")) {
			print("addFile " + url + " " + duration + " ms: " + player.addFile(url, "", "", 0, duration, -1, 0));
		}
		player.resume();
		print("resume");
		long timeout = (long) duration * player.fileCount() + 10000;
		String status = "";
		for (long end = System.currentTimeMillis() + timeout; System.currentTimeMillis() < end;) {
			runUntil(() -> !calls.isEmpty(), 500);
			if (!player.getStatus().equals(status))
				print("status " + (status = player.getStatus()));
			while (!calls.isEmpty())
				print(calls.remove(0));
			if (player.ended())
				break;
		}
		if (!player.ended())
			print("no onCompletion in " + timeout + " ms");
		player.stop();
		print("stop");
	}

	private void download(String url) {
		final List<String> calls = new ArrayList<>();
		final P2PSMgr mgr = new P2PSMgr(RuntimeEnvironment.getApplication());
		mgr.setOnServiceReadyListener(() -> calls.add("onServiceReady"));
		mgr.setOnFileDownloadProgressListener((vsid, percent) -> calls.add("onProgress " + vsid + " " + percent + "%"));
		mgr.setOnFileDownloadFinishedListener(vsid -> calls.add("onDownloadFinished " + vsid));
		runUntil(() -> mgr.ready(), 5000);
		print(calls.remove(0));

		final String[] end = new String[1];
		print("createDownload " + url + ": " + mgr.createDownload(url, "", "", P2PSMgr.DOWNLOAD_TYPE_NORMAL, 0,
				vsid -> calls.add("onCreated " + vsid), vsid -> calls.add(end[0] = "onFailed \"" + vsid + "\"")));
		runUntil(() -> {
			while (!calls.isEmpty()) {
				String call = calls.remove(0);
				print(call);
				if (call.startsWith("onDownloadFinished"))
					end[0] = call;
			}
			return end[0] != null;
		}, 60000);

		List<P2PSMgr.P2PSFileInfo> files = new ArrayList<>();
		mgr.getFiles(files);
		print("getFiles: " + files.size() + " file(s)");
		for (P2PSMgr.P2PSFileInfo f : files) {
			print("  " + f.vsid + " " + f.percent + "% " + f.onDiskSize + " bytes in " + f.root);
			print("removeFileByID " + f.vsid + ": " + mgr.removeFileByID(f.vsid));
		}
		mgr.close();
		print("close");
	}
}
