package b00li.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testhost.Hosts;

@RunWith(RobolectricTestRunner.class)
public class UserLicenseTest {
	@Test
	public void licenceServerStandInNeverActivates() {
		Application app = RuntimeEnvironment.getApplication();
		// an installed app is signed
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0123456789abcdef") };
		List<Integer> results = new ArrayList<>();
		UserLicense lic = new UserLicense(app, new String[] { "http://licence.invalid/auth?p=1" }, "player");
		lic.setUserLicenseInterface(errcode -> results.add(errcode));
		assertTrue(Hosts.waitFor(() -> !results.isEmpty(), 2000));
		assertEquals(UserLicense.AUTHR_RESULT_NOT_FOUND, (int) results.get(0));
		assertNotNull(app.getSharedPreferences(UserLicense.TAG, Context.MODE_PRIVATE).getString("userInfo", null));
		assertEquals(16, lic.getUserMac().length());

		lic.activateWithUID("A-1234");
		assertTrue(Hosts.waitFor(() -> results.size() >= 2, 3000));
		Hosts.waitFor(() -> false, 1500);
		assertEquals("notfound", lic.activateStatus());
		lic.close();
		assertFalse(results.contains(UserLicense.AUTHR_RESULT_OK));
	}
}
