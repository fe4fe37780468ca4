/*
 * Configures a WebView for in-app pages and filters its touches. Every constructor runs _init,
 * which enables JavaScript and DOM/database storage, fixes the scale, turns zoom off and consumes
 * long presses. onTouchEvent drops a press or release that follows the last accepted one too
 * closely. execWebScript runs script text by whichever route the running API level offers.
 */
package b00li.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebSettings;
import android.webkit.WebView;

@SuppressLint("NewApi")
public class AppWebView extends WebView{

	public AppWebView(Context context) {
		super(context);
		
		_init();
	}

	public AppWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_init();
	}

	public AppWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_init();
	}

	public AppWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		
		_init();
	}

	private void _init(){
		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setLightTouchEnabled(false);
		s.setNeedInitialFocus(false);
		
		s.setDatabaseEnabled(true);
		s.setDomStorageEnabled(true);
		// The file-URL access setters do not exist on older platforms; catching Error lets the
		// NoSuchMethodError pass there instead of failing construction.
		try{
			s.setAllowFileAccessFromFileURLs(false);
		}catch(Error e){
		}
		try{
			s.setAllowUniversalAccessFromFileURLs(false);
		}catch(Error e){
		}
		
		// 设置缩放必须为100%
		setInitialScale(100);
		s.setUseWideViewPort(true);
		s.setLoadWithOverviewMode(true);
		
		// 关闭缩放功能
		s.setSupportZoom(false);
		// 不使用WebView内置的缩放控制 
		s.setBuiltInZoomControls(false);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		// 禁止长按出现选择框以及浮动框
		OnLongClickListener co = new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				return true;
			}};
		setOnLongClickListener(co);
	}
	
	private long _preDownTime = 0;
	private long _preUpTime = 0;
	
	// 丢弃双击间隔内重复的按下/抬起事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int act = event.getAction();
		
		if (act == MotionEvent.ACTION_DOWN){
			long ct = System.nanoTime();
			
			// Nanoseconds divided by 1,000,000 give milliseconds, so with a 300 ms double-tap
			// timeout a press within 400 ms of the last accepted press is swallowed. The stamp is
			// left unchanged for a swallowed press, so the window keeps running from the last
			// accepted one.
			if ( (ct - _preDownTime)/(1000*1000) <= 100 + ViewConfiguration.getDoubleTapTimeout())
				return true;
			
			_preDownTime = ct;
		}
		
		if (act == MotionEvent.ACTION_UP){
			long ct = System.nanoTime();
			
			if ( (ct - _preUpTime)/(1000*1000) <= 100 + ViewConfiguration.getDoubleTapTimeout())
				return true;
			
			_preUpTime = ct;
		}
		
		return super.onTouchEvent(event);
	}
	
	public void execWebScript(String script){
		// evaluateJavascript does not exist below API 19, so the script goes through a javascript:
		// URL there; neither route asks for a result.
		if (Build.VERSION.SDK_INT < 19)
			loadUrl("javascript: " + script);
		else
			evaluateJavascript(script, null);
	}
}
