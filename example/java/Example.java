import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import testhost.Hosts;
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

	@Test
	public void run() {
		// the host (testhost.Hosts): the library's service is created and bound as Android would,
		// and external storage is mounted
		ServiceController<P2PSService> service = Hosts.hostService();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		play(System.getProperty("play", ""), Integer.getInteger("duration", 2000));
		download(System.getProperty("download", ""));
		service.destroy();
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
			Hosts.waitFor(() -> !calls.isEmpty(), 500);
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
		Hosts.waitFor(() -> mgr.ready(), 5000);
		print(calls.remove(0));

		final String[] end = new String[1];
		print("createDownload " + url + ": " + mgr.createDownload(url, "", "", P2PSMgr.DOWNLOAD_TYPE_NORMAL, 0,
				vsid -> calls.add("onCreated " + vsid), vsid -> calls.add(end[0] = "onFailed \"" + vsid + "\"")));
		Hosts.waitFor(() -> {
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
