package b00li.bug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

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
		final List<Integer> exits = new ArrayList<>();

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			exits.add(status);
			throw new SecurityException("exit " + status);
		}
	}

	/**
	 * Installs the handler for the context, as the first call in a process does, then lets a
	 * thread crash; returns the exit statuses asked for.
	 */
	private static List<Integer> crashWith(Context ctx) throws Exception {
		Field single = BugReport.class.getDeclaredField("_singleBugReport");
		single.setAccessible(true);
		single.set(null, null);
		BugReport.initBugReport(ctx);
		SecurityManager old = System.getSecurityManager();
		NoExit noExit = new NoExit();
		System.setSecurityManager(noExit);
		try {
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			t.join();
		} finally {
			System.setSecurityManager(old);
		}
		return noExit.exits;
	}

	@Test
	public void uncaughtExceptionStartsTheReport() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("[10]", crashWith(activity).toString());
		Intent report = shadowOf(activity).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
		assertTrue(report.getStringExtra("stack_trace").contains("IllegalStateException: boom"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uncaughtExceptionStartsTheReportFromTheApplicationContext() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("[10]", crashWith(app).toString());
		Intent report = shadowOf(app).getNextStartedActivity();
		assertEquals(BugReportActivity.class.getName(), report.getComponent().getClassName());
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
