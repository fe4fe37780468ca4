package b00li.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {
	/**
	 * Keeps the handler's System.exit from ending the test JVM.
	 */
	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void uncaughtExceptionStartsTheReport() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BugReport.initBugReport(activity);
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new NoExit());
		try {
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			t.join();
		} finally {
			System.setSecurityManager(old);
		}
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getStringExtra("stack_trace").contains("IllegalStateException: boom"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void reportShowsTheTraceRestartsAndOpensSettings() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		ComponentName launcher = new ComponentName(pkg, "app.MainActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, main);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugReportActivity.class).putExtra("stack_trace", "trace line");
		BugReportActivity activity = Robolectric.buildActivity(BugReportActivity.class, intent).setup().get();
		LinearLayout root = (LinearLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Crash Log", ((TextView) root.getChildAt(0)).getText().toString());
		assertEquals("trace line", ((TextView) ((ScrollView) root.getChildAt(1)).getChildAt(0)).getText().toString());
		ViewGroup buttons = (ViewGroup) root.getChildAt(2);
		Button restart = (Button) buttons.getChildAt(0);
		Button settings = (Button) buttons.getChildAt(1);
		assertEquals("Restart", restart.getText().toString().trim());
		assertEquals("System Settings", settings.getText().toString().trim());

		settings.performClick();
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		restart.performClick();
		assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
		assertTrue(activity.isFinishing());
	}
}
