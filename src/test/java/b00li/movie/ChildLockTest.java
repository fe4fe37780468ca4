package b00li.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChildLockTest {
	private final Context _app = RuntimeEnvironment.getApplication();

	@Test
	public void passwordIsKeptAndValidated() {
		ChildLock lock = new ChildLock(_app, 60);
		assertFalse(lock.getShowChildLock());
		lock.setPassword("1234");
		ChildLock again = new ChildLock(_app, 60);
		assertEquals("1234", again.getPassword());
		assertFalse(again.validatePassword("4321", true));
		assertTrue(again.validatePassword("1234", true));
	}

	@Test
	public void lockShowsUntilUnlockedAndAgainAfterTheAutoLockTime() throws Exception {
		ChildLock always = new ChildLock(_app, 0);
		always.setPassword("1234");
		assertTrue(always.validatePassword("1234", true));
		assertTrue(always.getShowChildLock());

		ChildLock lock = new ChildLock(_app, 1);
		assertTrue(lock.getShowChildLock());
		assertTrue(lock.validatePassword("1234", true));
		assertFalse(lock.getShowChildLock());
		Thread.sleep(2100);
		assertTrue(lock.getShowChildLock());
	}
}
