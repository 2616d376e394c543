/*
 * Downloads each requested DLC item into the app's files directory on a background thread while
 * showing item and byte progress. onCreate reads the ids, aliases and use flag from the launching
 * Intent and binds the views; onPostCreate then starts a worker that requests each id from the
 * /shop/dlc API, follows one temporary redirect and streams the body to disk. The cancel button
 * sets a flag that makes the worker stop and delete the partial file. Finished files are paired
 * with their aliases and posted to the WiGame handler, the first may be used at once, and the
 * activity finishes when the worker ends.
 */
package com.wiyun.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.game.model.ItemAttachment;
import com.wiyun.game.model.payload.StoreItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DLCDownloader extends Activity implements View.OnClickListener {
	/**
	 * Parallel with aliases: aliases[i] is read for dlcIds[i] whenever that download succeeds.
	 */
	private String[] dlcIds;
	private String[] aliases;

	private TextView statusText;
	private TextView progressText;
	private ProgressBar progressBar;

	/**
	 * Set on the UI thread by the cancel button and read by the worker between chunks.
	 */
	private boolean cancelled;
	private boolean stopRequested;
	private boolean useAfterDownload;
	/**
	 * Content-Length of the current item and bytes written so far; both reset per item and drive
	 * the progress bar.
	 */
	private int totalBytes;
	private int downloadedBytes;

	private void readIntentExtras() {
		Intent i = getIntent();
		this.dlcIds = i.getStringArrayExtra("dlc_ids");
		this.aliases = i.getStringArrayExtra("alias_array");
		this.useAfterDownload = i.getBooleanExtra("use", false);
	}

	/**
	 * Streams the entity to f in 4096-byte chunks, returning true only when the stream reaches its
	 * end. Cancellation or any exception deletes f and returns false; a null content stream
	 * returns false without creating the file.
	 */
	private boolean saveResponseToFile(HttpResponse response, File f)
			throws IOException {
		boolean res = false;
		FileOutputStream os = null;
		byte buf[] = new byte[4096];

		HttpEntity entity = response.getEntity();
		InputStream is = entity.getContent();

		if (is != null) {
			try {
				os = new FileOutputStream(f);
				int n = 0;
				// n starts at 0, so the first pass writes nothing and only checks for cancellation
				// before the first read.
				while (true) {
					if (n == -1) {
						if (os != null) {
							try {
								os.flush();
								os.close();
							} catch (Exception e) {
								// do nothing
							}
						}
						res = true;
						break;
					} else {
						os.write(buf, 0, n);
					}

					// Checked after each chunk, so at most one more chunk is written before the
					// partial file is removed.
					if (stopRequested || cancelled) {
						if (os != null) {
							os.flush();
							os.close();
							os = null;
						}
						f.delete();
						break;
					}

					downloadedBytes += n;
					// Shows bytes and percent, e.g. 512 of 2048 bytes gives 512/2048 (25%); with
					// an unknown length the percent is 0.
					runOnUiThread(new Runnable() {
						public void run() {
							String s = String.format("%d/%d (%d%%)",
									downloadedBytes, totalBytes,
									totalBytes != 0 ? downloadedBytes * 100
											/ totalBytes : 0);
							DLCDownloader.this.statusText.setText(s);
							progressBar.setProgress(downloadedBytes);
						}
					});

					n = is.read(buf);
				}
			} catch (Exception e) {
				f.delete();
			} finally {
				if (os != null) {
					try {
						os.flush();
						os.close();
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		}

		return res;
	}

	/**
	 * Compares canonical paths, so ids containing .. resolve before the check. The trailing
	 * separator stops a sibling such as /data/files2 from passing as under /data/files.
	 */
	private static boolean isUnderDirectory(File dir, File f)
			throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return f.getCanonicalPath().startsWith(base);
	}

	private void bindViews() {
		statusText = (TextView) findViewById(ResourceIds.getId("wy_text"));
		progressText = (TextView) findViewById(ResourceIds.getId("wy_text2"));
		progressBar = (ProgressBar) findViewById(ResourceIds.getId("wy_progress"));
		Button b = (Button) findViewById(ResourceIds.getId("wy_button"));
		b.setOnClickListener(this);
	}

	private void showDownloadFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(
						DLCDownloader.this,
						ResourceIds.getString("wy_toast_failed_to_download_dlc"),
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Sets the flag the worker polls between chunks, then closes the screen.
		if (id == ResourceIds.getId("wy_button")) {
			this.cancelled = true;
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceIds.getLayout("wy_activity_dlc_downloader"));

		readIntentExtras();
		bindViews();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Started here, after onCreate has bound the views that the progress updates write to.
		Thread t = new Thread() {
			public void run() {
				boolean error = false;
				ArrayList<String> result = new ArrayList<String>();
				ArrayList<String> resultAliases = new ArrayList<String>();

				try {
					for (int i = 0; i < dlcIds.length; i++) {
						DefaultHttpClient httpClient = null;

						try {
							String dlcId = dlcIds[i];
							File f = new File(getFilesDir(), dlcId);
							// Ids resolving outside the files directory are skipped and counted as
							// errors.
							if (!isUnderDirectory(getFilesDir(), f)) {
								error = true;
							} else if (!f.exists()) {
								if (f.getParentFile().exists()
										|| f.getParentFile().mkdirs()) {
									httpClient = ApiClient.newHttpClient();
									HttpResponse httpResponse = ApiClient.execute(
											httpClient, "/shop/dlc", "GET", new String[] {
													"dlc_id", dlcId });
									int responseCode = httpResponse
											.getStatusLine().getStatusCode();

									// Only one 302 hop is followed; a missing Location header
									// throws and is caught below as an error.
									if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
										Header location = httpResponse
												.getFirstHeader("Location");
										HttpGet getRequest = new HttpGet(
												location.getValue());
										httpResponse = httpClient
												.execute(getRequest);
										responseCode = httpResponse
												.getStatusLine().getStatusCode();
									}

									// Any status below 300 counts as success; other codes mark an
									// error and the loop moves to the next id.
									if (responseCode < 300) {
										Header contentLength = httpResponse
												.getFirstHeader("Content-Length");
										// A response without a length (e.g. chunked) has total 0.
										totalBytes = contentLength == null ? 0 : NumberParser
												.parseInt(contentLength.getValue());
										downloadedBytes = 0;
										final String itemProgress = String.format(
												"%d/%d", i + 1, dlcIds.length);
										runOnUiThread(new Runnable() {
											public void run() {
												progressBar.setMax(totalBytes);
												progressBar.setProgress(0);
												progressText.setText(itemProgress);
											}
										});

										if (saveResponseToFile(httpResponse, f)) {
											result.add(f.getAbsolutePath());
											resultAliases.add(aliases[i]);
										} else {
											error = true;
											// A save that failed through cancellation ends the
											// whole batch; other failures go on with the next id.
											if (cancelled || stopRequested) {
												break;
											}
										}
									} else {
										error = true;
									}
								} else {
									error = true;
								}
							}
						} catch (Exception e) {
							error = true;
						} finally {
							// Each id gets its own client, shut down here whether the download
							// succeeded or threw.
							if (httpClient != null) {
								httpClient.getConnectionManager().shutdown();
							}
						}
					}
				} finally {
					// Files saved before an error are still delivered below, so partial results
					// reach the handler alongside the failure toast.
					if (error) {
						showDownloadFailed();
					}

					if (!result.isEmpty()) {
						List<ItemAttachment> attachments = new ArrayList<ItemAttachment>();
						int size = resultAliases.size();
						for (int i = 0; i < size; i++) {
							ItemAttachment a = new ItemAttachment();
							a.setAlias(resultAliases.get(i));
							a.setPath(result.get(i));
							attachments.add(a);
						}
						Message m = Message.obtain(WiGame.getHandler(),
								1015, attachments);
						WiGame.getHandler().sendMessage(m);

						// Only the first downloaded alias is used, and only when the Intent asked
						// for use and the alias exists.
						final String firstAlias = resultAliases.get(0);
						runOnUiThread(new Runnable() {
							public void run() {
								if (useAfterDownload) {
									String id = AliasUtil.getName(firstAlias);
									if (AliasUtil.exists(firstAlias)) {
										WiGame.useItem(id, firstAlias, StoreItem
												.parseProperties(AliasUtil
														.getProperties(firstAlias)));
									}
								}
							}
						});
					}

					runOnUiThread(new Runnable() {
						public void run() {
							finish();
						}
					});
				}
			}
		};
		// As a daemon, the thread does not keep the process alive on its own.
		t.setDaemon(true);
		t.setName("Blob Download Thread");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
}
