package welbetor.aidl;

interface OnFileDownloadFailedListener {
	void onFailed(String vsid);
}
