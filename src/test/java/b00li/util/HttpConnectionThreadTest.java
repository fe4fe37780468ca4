package b00li.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.Hosts;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionThreadTest {
	private HttpServer _server;
	private final List<String> _calls = new ArrayList<>();

	private HttpConnectionThread.IDataCallBack callback(final String name) {
		return new HttpConnectionThread.IDataCallBack() {
			public void onData(String data) {
				_calls.add(name + " data " + data + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
			}

			public void onError(Exception exp) {
				_calls.add(name + " error" + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
			}
		};
	}

	@Before
	public void setUp() throws Exception {
		_server = Hosts.server();
		Hosts.serve(_server, "/json", "{\"a\":1}".getBytes("UTF-8"));
	}

	@After
	public void tearDown() {
		_server.stop(0);
	}

	@Test
	public void bodyOrErrorComesOnTheCallersThread() throws Exception {
		HttpConnectionThread http = new HttpConnectionThread();
		http.getData(Hosts.url(_server, "/json"), callback("first"));
		assertTrue(Hosts.waitFor(() -> _calls.size() == 1, 5000));
		http.getData(Hosts.deadUrl("/json"), callback("dead"));
		assertTrue(Hosts.waitFor(() -> _calls.size() == 2, 5000));
		assertEquals("[first data {\"a\":1} on main, dead error on main]", _calls.toString());
	}

	@Test
	public void secondRequestEndsTheFirst() throws Exception {
		final CountDownLatch arrived = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// answers only once released
		_server.createContext("/slow", ex -> {
			arrived.countDown();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("late".getBytes());
			ex.close();
		});
		HttpConnectionThread http = new HttpConnectionThread();
		http.getData(Hosts.url(_server, "/slow"), callback("slow"));
		assertTrue(arrived.await(5, TimeUnit.SECONDS));
		http.getData(Hosts.url(_server, "/json"), callback("fast"));
		// both have reported while the slow server still holds its answer
		assertTrue(Hosts.waitFor(() -> _calls.size() == 2, 4000));
		release.countDown();
		assertTrue(_calls.toString(), _calls.contains("slow error on main"));
		assertTrue(_calls.toString(), _calls.contains("fast data {\"a\":1} on main"));
	}
}
