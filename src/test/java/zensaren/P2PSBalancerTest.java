/*
 * Checks that P2PSBalancer, opened with a URL from Hosts.deadUrl and a URL pointing at a socket
 * the test holds open on loopback, passes the open one to its getBestUrl callback.
 */
package zensaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.Hosts;

@RunWith(RobolectricTestRunner.class)
public class P2PSBalancerTest {
	@Test
	public void bestUrlIsTheOneWhoseServerAnswers() throws Exception {
		// Port 0 picks a free port, and with a backlog of 5 a TCP connect to it succeeds even
		// though accept is never called.
		try (ServerSocket live = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			String dead = Hosts.deadUrl("/live");
			String alive = "http://127.0.0.1:" + live.getLocalPort() + "/live";
			P2PSBalancer balancer = new P2PSBalancer();
			balancer.open(new String[] { dead, alive });
			List<String> urls = new ArrayList<>();
			balancer.getBestUrl((b, url) -> urls.add(url), false);
			assertTrue(Hosts.waitFor(() -> !urls.isEmpty(), 5000));
			assertEquals(alive, urls.get(0));
			balancer.close();
		}
	}
}
