/*
 * Installs a process-wide handler for uncaught exceptions that turns a crash into a report screen.
 * initBugReport creates the single instance, and its constructor registers it as the default
 * handler. On a crash the stack trace is printed to stderr and passed as the "stack_trace" extra
 * to BugReportActivity, and then the process exits with status 10.
 */
package b00li.bug;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BugReport implements Thread.UncaughtExceptionHandler {
	private Context _ctx;
	private static BugReport _singleBugReport;

	private BugReport(Context ctx) {
		_ctx = ctx;
        Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter stackTrace = new StringWriter();
        ex.printStackTrace(new PrintWriter(stackTrace));
        System.err.println(stackTrace);

        Intent intent = new Intent(_ctx, BugReportActivity.class);
        intent.putExtra("stack_trace", stackTrace.toString());
        // Only an Activity can start another in its own task.
        if (!(_ctx instanceof Activity))
        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try{
        	_ctx.startActivity(intent);
        }catch(ActivityNotFoundException e) {
        	
        }

        if (_ctx instanceof Activity) {
        	((Activity) _ctx).finish();
        }

        System.exit(10);

	}
	
	/**
	 * Only the first call has any effect, and later calls keep the first context.
	 */
	public static void initBugReport(Context ctx) {
		if (_singleBugReport != null)
			return;
		_singleBugReport = new BugReport(ctx);
	}
}
