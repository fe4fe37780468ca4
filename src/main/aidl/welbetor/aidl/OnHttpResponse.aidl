package welbetor.aidl;

interface OnHttpResponse {
	void onData(boolean err, boolean rtmfpget, in byte[] data);
}
