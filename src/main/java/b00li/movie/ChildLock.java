/*
 * Keeps a child-lock password in the private "ChildLock" preferences and decides whether to show
 * the lock prompt. A successful validatePassword with autoLock records a monotonic timestamp, and
 * getShowChildLock then returns false until the configured number of seconds has passed.
 */
package b00li.movie;

import android.content.Context;
import android.content.SharedPreferences;

//儿童锁
public class ChildLock {

	public ChildLock(Context ctx,int autoLockTime){
		_ctx = ctx;
		_prop = _ctx.getSharedPreferences("ChildLock", Context.MODE_PRIVATE);
		_pwd = _prop.getString("password", "");
		// A negative time falls back to 30*60 = 1800 seconds, while zero is kept as is.
		if(autoLockTime < 0)
			autoLockTime = 30*60;
		_secondsNoShow = autoLockTime;
	}
	
	public void setPassword(String pwd)
	{
		if(pwd == null)
			pwd = "";
		SharedPreferences.Editor edt = _prop.edit();
		edt.putString("password", pwd);
		edt.commit();
		_pwd = pwd;
	}
	
	public String getPassword()
	{
		return _pwd;
	}
	
	public boolean validatePassword(String pwd,boolean autoLock)
	{
		if(pwd == null)
			pwd = "";
		if(_pwd.equals(pwd))
		{
			// A match on the empty password never starts the no-prompt window.
			if(autoLock && !pwd.equals(""))
				_lastTime = System.nanoTime();
			return true;
		}
		else
			return false;
	}
	
	public boolean getShowChildLock()
	{
		if(_pwd.length() == 0)	//没有设置密码，不显示锁
			return false;
		
		if(_lastTime == 0 || _secondsNoShow == 0)	//未解锁过，或者等于0表示要求必须输入密码
			return true;
		
		long t = System.nanoTime();
		
		// Whole seconds since the unlock: for example, 90.5e9 ns elapsed gives dt = 90, which is
		// within the default 1800, so the prompt stays hidden.
		int dt = (int) ((t - _lastTime) / 1000000000l);
		
		if(dt < 0)	//时间异常，重新加锁
			return true;
		else if(dt > _secondsNoShow)
			return true;
		else
			return false;
	}
	
	public boolean hasPassword(){
		if(_pwd.length() != 0)
			return true;
		else
			return false;
	}
	
	private Context _ctx;
	private SharedPreferences _prop;
	private String _pwd;
	private int _secondsNoShow;	//解锁后多长时间(秒)不显示密码框,0表示每次都需要输入密码
	private long _lastTime = 0;
}
