/*
 * Wraps an AlertDialog around an inflated layout and adds a blocking showModal. show attaches the
 * content view only on its first call. hide posts a runnable that throws CancelModalException out
 * of the nested Looper.loop that showModal runs, and _showing and _modaling track both states. The
 * Handler is bound to the thread that builds the dialog, so construction, showModal and hide must
 * share one looper thread.
 */
package b00li.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class CustomDialog {

	private AlertDialog		_dlg;
	private View			_contentView;
	private boolean			_attached;
	private boolean			_modaling;
	private boolean			_showing;
	private Handler			_handler;
	private boolean			_keepTheme;
	private DialogInterface.OnCancelListener	_onCancel;
	
	public CustomDialog(Context ctx, int resourceId, boolean keepTheme){
		super();
		_dlg = new AlertDialog.Builder(ctx).create();
		_contentView = LayoutInflater.from(ctx).inflate(resourceId, null);
		_attached = false;
		_modaling = false;
		_handler = new Handler();
		_showing = false;
		_keepTheme = keepTheme;
		
		// A back press or outside touch goes through hide first, which also ends a running modal
		// loop, and only then reaches the caller's listener.
		_dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				hide();
				
				if (_onCancel != null)
					_onCancel.onCancel(dialog);
			}});
	}

	public void setCancelable(boolean cancelable){
		_dlg.setCancelable(cancelable);
	}
	
	public void setCanceledOnTouchOutside(boolean canceled){
		_dlg.setCanceledOnTouchOutside(canceled);
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener ocl){
		_onCancel = ocl;
	}
	
	public void setTitle(CharSequence title){
		_dlg.setTitle(title);
	}
	
	public void setTitle(int resId){
		_dlg.setTitle(resId);
	}
	
	public View getContentView(){
		return _contentView;
	}

	public void show(){
		if (_showing)
			return;
		_showing = true;

		if (!_attached){
			_attached = true;
			
			// With keepTheme, the view goes into the alert's own frame with 4-pixel spacing before
			// show. Otherwise setContentView after show replaces the whole alert layout.
			if (_keepTheme){
				_dlg.setView(_contentView, 4, 4, 4, 4);
				_dlg.show();
			}else{
				_dlg.show();
			
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
						ViewGroup.LayoutParams.WRAP_CONTENT);
				_dlg.setContentView(_contentView, lp);
			}
			
			// Clearing these window flags lets input fields in the content view take focus and the
			// soft keyboard, which is then asked to appear.
			_dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			_dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}else
			_dlg.show();
	}
	
	static class CancelModalException extends RuntimeException{
		public CancelModalException(){
		}
	};
	public boolean showModal(){
		if (_modaling)
			return false;
		
		show();
		_modaling = true;
		
		// 运行嵌套消息循环，直到hide()抛出CancelModalException
		try{
			Looper.loop();
		}catch(CancelModalException e){
			return true;
		}finally{
			_dlg.hide();
			_showing = false;
			_modaling = false;
		}
		
		return true;
	}
	
	public void hide(){
		_dlg.hide();
		_showing = false;
		
		if (_modaling){
			// Posting at the front makes the throw happen on the next pass of the nested loop. The
			// inner _modaling check makes a run left over after the loop has ended do nothing.
			_handler.postAtFrontOfQueue(new Runnable(){
	
				@Override
				public void run() {
					if (_modaling)
						throw new CancelModalException();
				}});
		}
	}
	
	public boolean isShowing(){
		return _showing;
	}
	
	public boolean isModaling(){
		if (_modaling && _showing)
			return true;
		return false;
	}
	
	public void dismiss(){
		hide();
		_dlg.dismiss();
	}
}
