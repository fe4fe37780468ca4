/*
 * Holds one state array, seeded by init and copied in and out by setActivateState and
 * getActivateState; other queries give fixed values, and getMac reads the address from
 * /sys/class/net.
 */
package enginestub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import zensaren.P2PSActivate;

/**
 * Stand-in for the native engine libp2psclient's activation client (P2PSActivate's natives). It
 * contacts no licence server and always refuses: every activation is "notfound", whatever state,
 * ID or server it is given.
 */
@Implements(P2PSActivate.class)
public class ShadowP2PSActivate {
	private byte[] _state;

	@Implementation
	protected boolean init(Object context, String activateServers, String cafile) {
		if (activateServers == null || activateServers.isEmpty())
			return false;
		_state = ("servers=" + activateServers).getBytes(StandardCharsets.UTF_8);
		return true;
	}

	@Implementation
	protected void close() {
	}

	@Implementation
	protected String activateStatus() {
		return "notfound";
	}

	@Implementation
	protected boolean setActivateState(byte[] act) {
		_state = act.clone();
		return true;
	}

	@Implementation
	protected byte[] getActivateState() {
		return _state.clone();
	}

	@Implementation
	protected String getBalancers() {
		return "";
	}

	@Implementation
	protected String allocServer(String vsid, boolean backupServer) {
		return "";
	}

	@Implementation
	protected long getCreateTime() {
		return 0;
	}

	@Implementation
	protected long getExpiredTime() {
		return 0;
	}

	@Implementation
	protected String getUID() {
		return "";
	}

	@Implementation
	protected String getExtra(String name) {
		return "";
	}

	@Implementation
	protected long getServerTime() {
		return System.currentTimeMillis() / 1000;
	}

	@Implementation
	protected static String getMac(String interfaceName) {
		try {
			return new String(Files.readAllBytes(Paths.get("/sys/class/net", interfaceName, "address")),
					StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return null;
		}
	}
}
