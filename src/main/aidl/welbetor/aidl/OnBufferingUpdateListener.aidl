package welbetor.aidl;

interface OnBufferingUpdateListener {
	void onBufferingUpdate(int percent);
}
