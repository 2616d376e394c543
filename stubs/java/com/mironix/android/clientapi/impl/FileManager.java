// Stand-in for the Mironix client's download of the Mironix payment application from the Mironix
// server, which cannot be had here: no download is made and none succeeds, so a device without the
// Mironix application cannot pay through it.
package com.mironix.android.clientapi.impl;

import com.mironix.android.clientapi.MironixClient;

public class FileManager {
    private String fileName;

    public FileManager(MironixClient client) {
    }

    /** Downloads the application package to external storage; always false here. */
    public boolean downloadFile(String apkName) {
        fileName = apkName;
        return false;
    }

    public String getErrorMessage() {
        return "The Mironix application cannot be downloaded: no download server is available.";
    }

    /** The downloaded file, relative to external storage. */
    public String getFileName() {
        return fileName;
    }
}
