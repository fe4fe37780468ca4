/*
 * A ListView that shows items from an IDataList through an adapter built in setDataAndView; it
 * inflates one item layout and lets the list fill each row. It can wrap D-pad selection between
 * the first and last rows. It can also hide itself or its parent after a stretch without input:
 * every key, touch and generic motion event calls setAutoHide again, which restarts the timer.
 */
package b00li.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class CustomListView extends ListView{

	public CustomListView(Context context) {
		super(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public CustomListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public interface IDataList{
		public int getCount();
		public Object getItem(int position);
		public void fillView(View view, int position, Object item);
	}

	protected IDataList				_dataList;
	private int						_viewResourceId = -1;
	private boolean					_loop = false;
	private boolean					_hideParent = false;
	private int						_autoHide = 0;
	private Handler					_handler;
	
	public void setDataAndView(IDataList dataList, int itemViewResource){
		_dataList = dataList;
		_viewResourceId = itemViewResource;
		
		BaseAdapter adapter = new BaseAdapter(){

			@Override
			public int getCount() {
				if (_dataList == null)
					return 0;
				return _dataList.getCount();
			}

			@Override
			public Object getItem(int position) {
				if (_dataList == null)
					return null;
				return _dataList.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			// Without a layout or a data list, the recycled view, possibly null, is returned as it
			// is. Rows are inflated with no parent, and every row, new or recycled, is refilled
			// from the list.
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (_viewResourceId == -1)
					return convertView;
				if (_dataList == null)
					return convertView;
				if (convertView == null)
					convertView = LayoutInflater.from(getContext()).inflate(_viewResourceId, null);
				if (convertView != null)
					_dataList.fillView(convertView, position, _dataList.getItem(position));
				return convertView;
			}};
		setAdapter(adapter);
	}
	
	public void setHideParent(boolean hideParent){
		_hideParent = hideParent;
	}
	
	public void setLoop(boolean loop){
		_loop = loop;
	}
	
	public boolean getLoop(){
		return _loop;
	}
	
	/**
	 * The delay is in milliseconds; zero only cancels. Any pending hide is removed before a new
	 * one is posted, so repeated calls work as a restartable inactivity timer. Nothing is posted
	 * while the target is already not visible. The hide only sets INVISIBLE; making the view
	 * visible again is left to the caller.
	 */
	public void setAutoHide(int delay){
		_autoHide = delay;
		if (_handler != null){
			_handler.removeCallbacksAndMessages(null);
		}
		if (delay == 0)
			return;
		if (_handler == null)
			_handler = new Handler();
		if (getTargetView().getVisibility() == View.VISIBLE)
			_handler.postDelayed(new Runnable(){

				@Override
				public void run() {
					getTargetView().setVisibility(View.INVISIBLE);
				}}, delay);
	}
	
	public int getAutoHide(){
		return _autoHide;
	}
	
	public View getTargetView(){
		if (_hideParent)
			return (View)getParent();
		return this;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		setAutoHide(_autoHide);
		
		// 循环模式下，首尾项之间上下键循环选择
		if (_loop && _dataList != null){
			// Example with 5 rows: up at position 0 selects row 4 and down at row 4 selects row 0,
			// and both consume the key; other keys and positions go to ListView.
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				int position = getSelectedItemPosition();
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
					setSelection(getCount() - 1);
					return true;
				} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == getCount() - 1) {
					setSelection(0);
					return true;
				}
			}
			
			return super.onKeyDown(keyCode, event);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		setAutoHide(_autoHide);
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		setAutoHide(_autoHide);
		return super.onTouchEvent(ev);
	}
}
