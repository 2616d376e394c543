package com.mironix.android.clientapi;

/**
 * Told how the download of the Mironix application goes.
 */
public interface IDownloadListener {
	/**
	 * Called with the new status on each change of the download.
	 */
	void onDownloadStatusChanged(MironixClient.DownloadStatus status);
}
