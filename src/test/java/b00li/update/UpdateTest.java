package b00li.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import b00li.util.MD5Util;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.Hosts;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private HttpServer _server;
	private Update _update;
	private int _newVersion = -1;

	@After
	public void tearDown() {
		_update.stop();
		_server.stop(0);
	}

	/**
	 * Serves version 7 of the app with the given hash and runs the update until it reports or
	 * two seconds pass.
	 */
	private void runUpdate(String hashOf) throws Exception {
		byte[] installer = new byte[50000];
		for (int i = 0; i < installer.length; i++)
			installer[i] = (byte) (i * 31);
		Files.write(new File("target/installer").toPath(), installer);
		String hash = hashOf == null ? MD5Util.getFileMD5String(new File("target/installer")) : MD5Util.MD5(hashOf);
		_server = Hosts.server();
		String apk = Hosts.serve(_server, "/app.apk", installer);
		String json = "{\"verCode\":\"7\",\"name\":\"1.7\",\"hashCode\":\"" + hash.toUpperCase()
				+ "\",\"installer\":\"" + apk + "\",\"fileSize\":" + installer.length + "}";
		Context app = RuntimeEnvironment.getApplication();
		_update = new Update(app, Hosts.serve(_server, "/app.json", json.getBytes("UTF-8")));
		_update.setRetryTime(60000);
		_update.setOnUpdate((oldVerCode, oldVerName, newVerCode, newVerName) -> _newVersion = newVerCode);
		_update.start();
		Hosts.waitFor(() -> _newVersion != -1, 2000);
	}

	@Test
	public void newerVersionIsDownloadedAndReported() throws Exception {
		runUpdate(null);
		assertEquals(7, _newVersion);
		assertTrue(_update.getReady());
	}

	@Test
	public void wrongHashGivesNoUpdate() throws Exception {
		runUpdate("something else");
		assertEquals(-1, _newVersion);
		assertFalse(_update.getReady());
	}
}
