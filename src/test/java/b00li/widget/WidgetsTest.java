package b00li.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Activity _activity;

	@Before
	public void setUp() {
		_activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void listFillsRowsLoopsAndHides() {
		final List<Integer> filled = new ArrayList<>();
		CustomListView.IDataList rows = new CustomListView.IDataList() {
			public int getCount() {
				return 4;
			}

			public Object getItem(int position) {
				return "row " + position;
			}

			public void fillView(View view, int position, Object item) {
				filled.add(position);
				((TextView) view.findViewById(android.R.id.text1)).setText((String) item);
			}
		};
		CustomListView list = new CustomListView(_activity);
		list.setDataAndView(rows, android.R.layout.simple_list_item_2);
		_activity.setContentView(list);
		idleFor(0);
		assertEquals("row 1", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
		assertTrue(filled.contains(3));

		list.setLoop(true);
		list.setSelection(0);
		idleFor(0);
		// the wrap handles the key, so focus stays in the list
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
		idleFor(0);
		assertEquals(3, list.getSelectedItemPosition());
		assertTrue(list.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
		idleFor(0);
		assertEquals(0, list.getSelectedItemPosition());

		list.setAutoHide(500);
		idleFor(400);
		assertEquals(View.VISIBLE, list.getVisibility());
		idleFor(200);
		assertEquals(View.INVISIBLE, list.getVisibility());

		// rows whose layout is a single view
		CustomListView plain = new CustomListView(_activity);
		plain.setDataAndView(rows, android.R.layout.simple_list_item_1);
		_activity.setContentView(plain);
		idleFor(0);
		assertEquals("row 1", ((TextView) plain.getChildAt(1)).getText().toString());
	}

	@Test
	public void dialogShowsHidesAndCancels() {
		CustomDialog dlg = new CustomDialog(_activity, android.R.layout.simple_list_item_1, false);
		final List<String> calls = new ArrayList<>();
		dlg.setOnCancelListener(d -> calls.add("cancel"));
		dlg.show();
		assertTrue(dlg.isShowing());
		assertTrue(dlg.getContentView().isShown());

		dlg.hide();
		assertFalse(dlg.isShowing());

		dlg.show();
		ShadowDialog.getLatestDialog().cancel();
		idleFor(0);
		assertEquals("[cancel]", calls.toString());
		assertFalse(dlg.isShowing());
	}

	@Test
	public void hideEndsShowModal() throws Exception {
		// an app's UI thread: showModal runs the thread's looper until hide()
		HandlerThread ui = new HandlerThread("ui");
		ui.start();
		Handler handler = new Handler(ui.getLooper());
		List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(1);
		handler.post(() -> {
			CustomDialog dlg = new CustomDialog(_activity, android.R.layout.simple_list_item_1, false);
			handler.post(() -> {
				calls.add("modal " + dlg.isModaling());
				dlg.hide();
			});
			calls.add("returned " + dlg.showModal() + ", showing " + dlg.isShowing());
			done.countDown();
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals("[modal true, returned true, showing false]", calls.toString());
		ui.quitSafely();
		ui.join(5000);
	}

	@Test
	public void webViewSettingsScriptsAndRepeatedTouches() throws Exception {
		AppWebView web = new AppWebView(_activity);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// a local page's script may not read other files or send them elsewhere
		assertFalse(web.getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		assertFalse(web.getSettings().supportZoom());
		assertFalse(web.getSettings().getBuiltInZoomControls());
		web.execWebScript("go(1)");
		assertEquals("go(1)", ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(web)).getLastEvaluatedJavascript());

		long t = SystemClock.uptimeMillis();
		assertFalse(web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertTrue(web.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
	}

	@Test
	public void marqueeTextIsFocusedOnlyWhenClickableAndSelected() {
		MarqueenTextView text = new MarqueenTextView(_activity);
		assertFalse(text.isFocused());
		text.setClickable(true);
		text.setSelected(true);
		assertTrue(text.isFocused());
		text.setClickable(false);
		assertFalse(text.isFocused());
		text.setFocusToScroll(false);
		assertTrue(text.isFocused());
	}
}
