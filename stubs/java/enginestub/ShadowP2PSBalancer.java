/*
 * URLs are appended, shuffled when disorder is set; the first probe to connect within five seconds
 * fixes the best URL unless close came first, and getBestUrl(true) gives a random one until then.
 */
package enginestub;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zensaren.P2PSBalancer;

/**
 * Stand-in for the native engine libp2psclient's server balancer (P2PSBalancer's natives): each
 * listed URL's host and port is probed with a TCP connection on a thread of its own, and the URL
 * whose server answered soonest is the best.
 */
@Implements(P2PSBalancer.class)
public class ShadowP2PSBalancer {
	private final List<String> _urls = new ArrayList<>();
	private String _best = "";
	private boolean _closed;

	@Implementation
	protected void open(String[] urls) {
		addUrls(urls, false);
	}

	@Implementation
	protected void addUrls(String[] urls, boolean disorder) {
		List<String> added = new ArrayList<>(Arrays.asList(urls));
		if (disorder)
			Collections.shuffle(added);
		synchronized (this) {
			_closed = false;
			_urls.addAll(added);
		}
		for (String url : added)
			_probe(url);
	}

	@Implementation
	protected synchronized String getBestUrl(boolean noDelay) {
		if (_best.isEmpty() && noDelay && !_urls.isEmpty())
			return _urls.get(new Random().nextInt(_urls.size()));
		return _best;
	}

	@Implementation
	protected String syncHostToUrl(String host, String url) {
		try {
			URI u = new URI(url);
			return new URI(u.getScheme(), u.getUserInfo(), host, u.getPort(), u.getPath(), u.getQuery(), u.getFragment())
					.toString();
		} catch (URISyntaxException e) {
			return url;
		}
	}

	@Implementation
	protected synchronized void close() {
		_closed = true;
	}

	private void _probe(final String url) {
		new Thread("balancer probe") {
			public void run() {
				try (Socket s = new Socket()) {
					URI u = new URI(url);
					int port = u.getPort() != -1 ? u.getPort() : "https".equals(u.getScheme()) ? 443 : 80;
					s.connect(new InetSocketAddress(u.getHost(), port), 5000);
					synchronized (ShadowP2PSBalancer.this) {
						if (_best.isEmpty() && !_closed)
							_best = url;
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
