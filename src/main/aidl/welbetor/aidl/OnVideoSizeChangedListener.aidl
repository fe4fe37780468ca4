package welbetor.aidl;

interface OnVideoSizeChangedListener {
	void onVideoSizeChanged(int width, int height);
}
