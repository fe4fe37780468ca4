/*
 * Java face of a native activation client in the p2psclient library. The constructor calls the
 * native init and throws if it fails, and every other method is native. _handle is never touched
 * by Java code.
 */
package zensaren;

public class P2PSActivate {
	private long _handle;
	private native boolean init(Object context, String activateServers, String cafile);
	public native void close();
	public native String activateStatus();
	public native boolean setActivateState(byte[] act);
	public native byte[] getActivateState();
	public native String getBalancers();
	public native String allocServer(String vsid, boolean backupServer);
	public native long getCreateTime();
	public native long getExpiredTime();
	public native String getUID();
	public native String getExtra(String name);
	public native long getServerTime();
	public static native String getMac(String interfaceName);
	
	static{
        // A load failure is only printed, so the class still loads and each native call then fails
        // with UnsatisfiedLinkError.
        try{
        	// @@@load engine
            System.loadLibrary("p2psclient");
        }catch(java.lang.Error e){
            e.printStackTrace();
        }
	}
	
	public P2PSActivate(Object context, String activateServers, String cafile) throws Exception{
		if (!init(context, activateServers, cafile))
			throw new Exception("Bad parameters");
	}
}
