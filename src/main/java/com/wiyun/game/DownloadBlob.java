/*
 * Downloads one URL taken from the launching intent on a background thread, shows its progress,
 * and reports the bytes through a broadcast. onCreate reads the extras and binds the progress
 * views. onPostCreate then starts a daemon thread that issues a GET, sizes the progress bar from
 * Content-Length, and hands the response to writeResponse, which streams it into memory or into a
 * cache file. On success a BLOB_DOWNLOADED broadcast carries either the byte array or the file
 * path and the activity finishes; every failure path ends in showFailureAndFinish. The cancel
 * button and onDestroy set flags that the download loop polls between reads.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.util.NetworkState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class DownloadBlob extends Activity implements View.OnClickListener {
    private String blobUrl;
    /**
     * Prefix for the progress text; the percentage is appended right after it with no separator.
     */
    private String message;
    /**
     * When true the body goes to a fixed file in the cache directory and is reported by path; when
     * false it is buffered in memory and sent as bytes.
     */
    private boolean useTmpFile;
    private ProgressBar progressBar;
    private TextView progressHint;
    /**
     * Body length from the Content-Length header, also used as the progress bar maximum; stays 0
     * when the header is absent.
     */
    private int totalSize;
    /**
     * Set by onDestroy so the download thread stops at its next loop pass once the activity is
     * gone.
     */
    private boolean finished;
    private int downloadedSize;
    /**
     * Set by the cancel button; besides stopping the loop it selects the "cancelled" toast over
     * the "failed" one.
     */
    private boolean cancelled;
    /**
     * True when the response has no Content-Length, which turns off per-chunk progress updates in
     * writeResponse.
     */
    private boolean indeterminate;

    private void readIntent() {
        Intent data = getIntent();
        blobUrl = data.getStringExtra("blob_url");
        message = data.getStringExtra("message");
        useTmpFile = data.getBooleanExtra("use_tmp_file", false);
    }

    /**
     * Copies the response body in 4096-byte chunks to whichever of baos and tmpFile is non-null.
     * Returns true only when the stream reaches end of input with no cancellation and no error. A
     * null content stream, a set finished or cancelled flag, or any exception yields false, and
     * the file stream is closed in every case.
     */
    private boolean writeResponse(HttpResponse response, ByteArrayOutputStream baos, File tmpFile) throws IOException {
        byte[] buf = new byte[4096];
        int size = 0;
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        if (is == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            if (tmpFile != null) {
                // Creates the missing directory chain so the FileOutputStream can open the file.
                if (!tmpFile.getParentFile().exists()) {
                    tmpFile.getParentFile().mkdirs();
                }
                fos = new FileOutputStream(tmpFile);
            }
            // the first pass writes nothing and only checks for cancellation before reading
            while (size != -1) {
                if (baos != null) {
                    baos.write(buf, 0, size);
                }
                if (fos != null) {
                    fos.write(buf, 0, size);
                }
                // Checked after each write and before the next read, so a cancel takes effect
                // within one chunk; data already written is left as is.
                if (finished || cancelled) {
                    return false;
                }

                if (!indeterminate) {
                    downloadedSize += size;
                    // Progress views may only be touched on the UI thread, so each chunk posts an
                    // update. With totalSize 8192 and downloadedSize 2048 the hint reads the
                    // message followed by "25%"; a zero totalSize shows 0% instead of dividing by
                    // zero.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressHint.setText(String.format("%s%d%%", message, totalSize != 0 ? (downloadedSize * 100 /
                                    totalSize) : 0));
                            progressBar.setProgress(downloadedSize);
                        }
                    });
                }
                size = is.read(buf);
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Must run after setContentView and readIntent, since it looks up views in the inflated layout
     * and shows message as the initial hint.
     */
    private void bindViews() {
        progressBar = (ProgressBar) findViewById(ResourceIds.getId("wy_pb_download"));
        progressHint = (TextView) findViewById(ResourceIds.getId("wy_tv_progress_hint"));
        progressHint.setText(message);
        Button btn = (Button) findViewById(ResourceIds.getId("wy_b_cancel"));
        btn.setOnClickListener(this);
    }

    /**
     * Posted to the UI thread because it is called from the download thread; the toast text
     * depends on whether the cancel button set cancelled.
     */
    private void showFailureAndFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DownloadBlob.this, ResourceIds.getStringId(cancelled ? "wy_toast_cancelled_download_blob"
                        : "wy_toast_failed_to_download_blob"), Toast.LENGTH_SHORT)
                        .show();
                DownloadBlob.this.finish();
            }
        });
    }

    /**
     * Builds an HTTP/1.0 client with UTF-8 content charset, no Expect: 100-continue, and 10-second
     * connect and read timeouts, so a stalled server ends in an exception and the failure path.
     */
    private DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_0);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpConnectionParams.setSoTimeout(params, 10000);
        DefaultHttpClient client = new DefaultHttpClient(params);
        // A proxy from NetworkState becomes the default route only when isConnected() reports
        // false, a proxy is enabled, and a proxy host is returned; otherwise connections go
        // direct.
        if (!NetworkState.isConnected() && NetworkState.isProxyEnabled()) {
            HttpHost proxy = NetworkState.getProxyHost();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }
        return client;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // ResourceIds resolves the id by name at run time, so it is compared with v.getId() rather
        // than with a generated constant.
        if (id == ResourceIds.getId("wy_b_cancel")) {
            cancelled = true;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.getLayout("wy_activity_download_blob"));
        readIntent();
        bindViews();
    }

    @Override
    protected void onDestroy() {
        finished = true;
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The request runs off the UI thread, in a thread marked daemon at minimum priority.
        Thread t = new Thread() {
            @Override
            public void run() {
                DefaultHttpClient httpClient = createHttpClient();
                try {
                    HttpGet get = new HttpGet(UiHelper.normalizeUrl(blobUrl));
                    HttpResponse response = httpClient.execute(get);
                    int status = response.getStatusLine().getStatusCode();
                    // Any status below 300 counts as success; redirects and error statuses go to
                    // the failure toast.
                    if (status < 300) {
                        Header lenHeader = response.getFirstHeader("Content-Length");
                        if (lenHeader == null) {
                            // Written before writeResponse runs on this same thread, so the loop
                            // already sees the mode set here.
                            indeterminate = true;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setIndeterminate(true);
                                }
                            });
                        } else {
                            totalSize = BitmapLoader.parseInt(lenHeader.getValue());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setMax(totalSize);
                                }
                            });
                        }
                        // Exactly one of baos and file is non-null, chosen by useTmpFile; every
                        // temp-file download reuses the name wy_tmp_blob, overwriting any earlier
                        // file.
                        ByteArrayOutputStream baos = useTmpFile ? null : new ByteArrayOutputStream();
                        File file = useTmpFile ? new File(getCacheDir(), "wy_tmp_blob") : null;
                        if (writeResponse(response, baos, file)) {
                            final Intent intent = new Intent("com.wiyun.game.BLOB_DOWNLOADED");
                            if (baos != null) {
                                intent.putExtra("blob", baos.toByteArray());
                            }
                            if (file != null) {
                                intent.putExtra("tmp_path", file.getAbsolutePath());
                            }

                            // With this flag only receivers registered at run time through
                            // registerReceiver get the broadcast; manifest-declared receivers are
                            // skipped.
                            intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                            sendBroadcast(intent);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            showFailureAndFinish();
                        }
                    } else {
                        showFailureAndFinish();
                    }
                } catch (Exception e) {
                    showFailureAndFinish();
                } finally {
                    // Runs on success, failure and exception alike, so the client's connections
                    // are released once the thread is done.
                    httpClient.getConnectionManager().shutdown();
                }
            }
        };

        t.setDaemon(true);
        t.setName("Blob Download Thread");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
