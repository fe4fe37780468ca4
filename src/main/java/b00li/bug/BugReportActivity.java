/*
 * Shows the crash report that BugReport sends. onCreate builds a vertical layout in code with a
 * title, a scrollable text view holding the "stack_trace" extra, and a row of two buttons. Restart
 * looks up this package's launcher activity, starts it, and then finishes this screen. System
 * Settings opens the device settings screen. If either target fails to start, the exception is
 * caught and this screen stays up.
 */
package b00li.bug;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

public class BugReportActivity extends Activity {
	private TextView _log;
	private Button btnRestart;
	private Button btnSysSet;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout root = new LinearLayout(this);
		
		root.setOrientation(LinearLayout.VERTICAL);
		
		android.view.ViewGroup.LayoutParams lp = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(lp);
		
		TextView title = new TextView(this);
		title.setText("Crash Log");
		title.setFocusable(false);
		root.addView(title, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		ScrollView sv = new ScrollView(this);
		// The scroll area is the display height minus 200 pixels, which leaves room for the button
		// row below it; for example, a 1920-pixel-tall display gives 1720 pixels.
		root.addView(sv, ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels - 200);
		
		_log = new TextView(this);

		sv.addView(_log, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 0xff00ff00 is opaque green in ARGB.
		_log.setTextColor(0xff00ff00);
		
		btnRestart = new Button(this);
		btnRestart.setText(" Restart  ");
		btnSysSet = new Button(this);
		btnSysSet.setText(" System Settings ");
		LinearLayout btns = new LinearLayout(this);
		
		btns.addView(btnRestart, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		btns.addView(btnSysSet, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		root.addView(btns, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		setContentView(root);
		
		// With no extra, for example when the activity is opened directly, the log view stays
		// empty.
		String st = getIntent().getStringExtra("stack_trace");
		if (st != null) {
			_log.setText(st);
		}
		
		btnRestart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				restart();
			}
		});
		
		btnSysSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startSettings();
			}
		});
	}
	
	private void startSettings() {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// Any exception is swallowed, such as when no settings activity can be resolved.
		try{
			startActivity(intent);
		}catch(Exception e) {}
	}

	/**
	 * Resolves this package's MAIN/LAUNCHER entry instead of naming a class, so it restarts
	 * whichever activity the manifest marks as the launcher.
	 */
	private void restart() {
		String packagename = getPackageName();
		PackageInfo packageinfo = null;
		try {
			packageinfo = getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// If the package info can't be read, nothing is started and the activity stays open,
		// because the finish() below is skipped.
		if (packageinfo == null) {
			return;
		}

		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(packageinfo.packageName);

		List<ResolveInfo> resolveinfoList = getPackageManager()
				.queryIntentActivities(resolveIntent, 0);

		// Only the first matching launcher activity is used.
		ResolveInfo resolveinfo = resolveinfoList.iterator().next();
		if (resolveinfo != null) {

			String pkgName = resolveinfo.activityInfo.packageName;

			String className = resolveinfo.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			ComponentName cn = new ComponentName(pkgName, className);

			intent.setComponent(cn);
			try {
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Finishes the report screen whether or not the launch succeeded.
		finish();
	}
}
