/*
 * A TextView that always uses marquee ellipsizing and controls whether it scrolls by overriding
 * isFocused, which TextView checks when deciding whether to run the marquee.
 */
package b00li.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.TextView;

/*使Textview达到marqueen，当该Textview被选中时进行滚动动画* */
public class MarqueenTextView extends TextView{

	public MarqueenTextView(Context context){
		super(context);
		
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}
	
	public MarqueenTextView(Context context, AttributeSet attrs){
		super(context, attrs);
		
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}
	
	public MarqueenTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}
	
	public static final String TAG = "MarqueenTextView ";
	
	protected boolean _focusToScroll = true;
	
	public boolean getFocusToScroll(){
		return _focusToScroll;
	}
	
	public void setFocusToScroll(boolean focusToScroll){
		_focusToScroll = focusToScroll;
		requestLayout();
	}
	
	@ViewDebug.ExportedProperty(category = "focus")
    @Override
    public boolean isFocused() {
        // With focus-to-scroll on, the view reports focus only while it is both clickable and
        // selected; with it off, it always reports focus, so the text can scroll at all times.
        if (_focusToScroll){
        	if (isClickable() && isSelected())
        		return true;
        	else
        		return false;
        }else{
        	return true;
        }
    }    
}
