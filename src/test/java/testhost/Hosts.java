package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import welbetor.P2PSService;

/**
 * What the Android host and the network give the tests: a loopback HTTP server and a main looper
 * that runs while a test waits.
 */
public class Hosts {
	/**
	 * The host's part of bindService: creates the library's P2PSService and registers its binder,
	 * which Robolectric does not do for bound services.
	 */
	public static ServiceController<P2PSService> hostService() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, P2PSService.class);
		ServiceController<P2PSService> service = Robolectric.buildService(P2PSService.class, intent).create();
		IBinder binder = service.get().onBind(intent);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, P2PSService.class), binder);
		// as on Android, unbindService ends a connection without calling onServiceDisconnected
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		return service;
	}

	/**
	 * A started HTTP server on 127.0.0.1 and a free port.
	 */
	public static HttpServer server() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * Serves the path with the body and returns its URL.
	 */
	public static String serve(HttpServer server, String path, byte[] body) {
		server.createContext(path, ex -> {
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		return url(server, path);
	}

	/**
	 * A URL on 127.0.0.1 whose port nothing listens on.
	 */
	public static String deadUrl(String path) throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + s.getLocalPort() + path;
		}
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Runs the main looper until the condition holds; false after the timeout.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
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
}
