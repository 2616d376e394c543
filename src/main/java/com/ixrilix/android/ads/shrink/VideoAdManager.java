/*
 * Runs a single video ad manager in which runAdLoop polls engineState every 50 ms to receive an
 * ad, cache its video and send the started and ended impression tracks, while runTrackSender polls
 * trackState to send click and close tracks. Handler messages 3, 6, 7, 8, 9 and 16 connect these
 * loops to the listener and to the on-disk cache: they change engine state, call adListener and
 * rewrite the URL-to-path list. showVideo starts AdVideoPlayerActivity with a cached file path.
 * onPlayFailed, onPlayEnded, onVideoClosed and onVideoClick feed events back into the loops, and
 * notifyFinished hands a stored argument to the finish listener.
 */
package com.ixrilix.android.ads.shrink;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdEngineState;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdVideoFinishListener;
import com.ixrilix.android.ads.TrackState;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdVideoPlayerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

/**
 * Video Ad Manager class, responsible for launching a video activity and
 * showing a Video Ad in a new screen. It also maintains some predefined
 * operations on each Video Ad event.
 */
public final class VideoAdManager extends AdManagerBase {

	/**
	 * delay in seconds before the ad is requested again
	 */
	private int refreshDelaySeconds = 1;

	/**
	 * The third-party tracking urls used to track the Video Started event
	 */
	private LinkedList<String> videoStartedThdTracks;

	/**
	 * The third-party tracking urls used to track the Video Ended event
	 */
	private LinkedList<String> videoEndedThdTracks;

	/**
	 * The third-party tracking urls used to track the Video Close click event
	 */
	private LinkedList<String> videoCloseThdClkTracks;

	/**
	 * single instance of this manager
	 */
	private static VideoAdManager instance;

	/**
	 * the video list of the most recently received ad
	 */
	private LocalVideoList localVideoList;

	/**
	 * Listener notified when playing the Video Ad has finished.
	 */
	private AdVideoFinishListener finishListener;

	/**
	 * store the cached video file info, key is the video url, value is the path
	 */
	private HashMap<String, String> cachedVideoFiles;

	/**
	 * store the pending arguments
	 */
	private HashMap<String, Object> pendingArgs;

	/**
	 * Private so instances come only from getInstance; the lists and maps start empty so later
	 * clear, size and containsKey calls need no null checks.
	 */
	private VideoAdManager(Context context) {
		super(context);

		videoStartedThdTracks = new LinkedList<String>();
		videoEndedThdTracks = new LinkedList<String>();
		videoCloseThdClkTracks = new LinkedList<String>();
		cachedVideoFiles = new HashMap<String, String>();
		pendingArgs = new HashMap<String, Object>();
	}

	/**
	 * The context is used only on the first call that creates the instance; later calls ignore
	 * their argument and return the same object.
	 */
	public static VideoAdManager getInstance(Context context) {
		if (instance == null) {
			instance = new VideoAdManager(context);
		}
		return instance;
	}

	/**
	 * Never creates an instance, so this returns null until getInstance has run.
	 */
	public static VideoAdManager peekInstance() {
		return instance;
	}

	@Override
	protected final void buildAdspaceId() {
		// Emptying the shared buffer first means repeated calls leave exactly one copy of the
		// video adspace id instead of concatenating copies.
		adspaceId.setLength(0);
		adspaceId.append(AdManager.getVideoAdspaceId());
	}

	/**
	 * Delete the unused file that has been cached
	 */
	private void deleteUnusedVideoFiles() {
		// Every file in this folder whose absolute path is not a value in cachedVideoFiles is
		// passed to delete, so the map must be rebuilt first; with an empty map every file in the
		// folder is a delete target.
		File cachedFolder = new File("/sdcard/ad/video");
		if (cachedFolder.exists()) {
			File[] cachedFiles = cachedFolder.listFiles();
			String absolutePath = null;
			// listFiles returns null when the path is not a readable directory; nothing is
			// deleted then.
			if (cachedFiles == null) {
				return;
			}
			for (File cachedFile : cachedFiles) {
				absolutePath = cachedFile.getAbsolutePath();
				// if the current file has not been used, just delete it
				if (!cachedVideoFiles.containsValue(absolutePath)) {
					cachedFile.delete();
				}
			}
		}
	}

	/**
	 * Message 7 makes handleMessage call onPlayVideoAd; the new state makes the next runAdLoop
	 * pass send the started tracks.
	 */
	public final void onDisplayAd() {
		logger.log(Utils.concatString("++ onDisplayAd, mAdModel = ", adModel));

		// play video message
		sendMessage(7, "PlayVideo");

		setEngineState(AdEngineState.ESendVideoStartedImpTrack);

		logger.log("-- onDisplayAd");
	}

	/**
	 * Notify any object that play Video Ad finished
	 */
	public final void notifyFinished(Context context, String key) {
		// The argument is removed as it is taken, so a second call with the same key, or a key
		// that showVideo never stored, passes null to the listener.
		Object obj = null;
		if (pendingArgs.containsKey(key)) {
			obj = pendingArgs.get(key);
			pendingArgs.remove(key);
		}

		// notify video finish event
		if (finishListener != null) {
			finishListener.finished(context, obj);
		}
	}

	/**
	 * @param listener the listener to set
	 */
	public final void setFinishListener(AdVideoFinishListener listener) {
		this.finishListener = listener;
	}

	@Override
	protected final void clearTrackLists() {
		// Clears the three video lists along with the base lists, so URLs left over from an
		// earlier ad are not sent again.
		super.clearTrackLists();
		videoStartedThdTracks.clear();
		videoEndedThdTracks.clear();
		videoCloseThdClkTracks.clear();
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// Each case maps a code posted by sendMessage to a listener call or a state change;
		// afterwards, pending messages with the same code are removed, so several posts of one
		// code collapse into this single run.
		switch (msg.what) {
		case 3: // refresh ad
			setEngineState(AdEngineState.ERefreshAd);
			break;
		case 7: // play video ad
			if (adListener != null) {
				adListener.onPlayVideoAd();
			}
			break;
		case 8: // failed to play video ad
			if (adListener != null) {
				adListener.onFailedToPlayVideoAd();
			}
			// A failed play counts as played, so the next EReceiveAd pass fetches a new ad instead
			// of waiting on this one.
			isVideoPlaying = false;
			localVideoList.markPlayed();

			// refresh immediately
			setEngineState(AdEngineState.ERefreshAd);
			break;
		case 9: // video ad play ended
			setEngineState(AdEngineState.ESendVideoEndedImpTrack);
			break;
		case 16: // failed to receive video ad
			if (adListener != null) {
				adListener.onFailedToReceiveVideoAd();
			}
			// Backs off: the next ERefreshAd sleeps 15 * 1000 = 15000 ms instead of 1000 ms.
			refreshDelaySeconds = 15;
			setEngineState(AdEngineState.ERefreshAd);
			break;
		case 6: // save downloaded video file path
			// msg.obj is read as a two-element array holding the video URL and then the local
			// path; a URL already in the map is ignored, otherwise the whole map is rewritten to
			// ixrilixVideos.fc.
			String[] keyValue = (String[]) msg.obj;
			if (!cachedVideoFiles.containsKey(keyValue[0])) {
				cachedVideoFiles.put(keyValue[0], keyValue[1]);
				logger.log("saveLocalVideoList");
				FileOutputStream fos = null;
				OutputStreamWriter osw = null;
				try {
					fos = appContext.openFileOutput("ixrilixVideos.fc",
							Context.MODE_PRIVATE);
					osw = new OutputStreamWriter(fos);

					Set<String> videoUrls = cachedVideoFiles.keySet();
					for (String videoUrl : videoUrls) {
						// Each line has the form url|||path, which loadLocalVideoList splits at
						// the first |||.
						osw.write(videoUrl);
						osw.write("|||");
						osw.write(cachedVideoFiles.get(videoUrl));
						osw.write("\n");
					}

					osw.flush();
				} catch (Exception e) {
					logger.log(Utils.concatString("Exceptions in saveLocalVideoList, err = ", e.toString()));
				} finally {
					try {
						if (osw != null) {
							osw.close();
						}
						if (fos != null) {
							fos.close();
						}
					} catch (IOException e) {
					}
				}
			}

			break;
		default:
			break;
		}

		if (msg != null) {
			handler.removeMessages(msg.what);
		}

		return true;
	}

	@Override
	public final void runAdLoop(AdLoopState adLoopState) {
		// A full cycle runs EReceiveAd, idles until onDisplayAd, sends the started tracks, then
		// refreshes and waits in EReceiveAd until message 9 starts the ended tracks, which mark
		// the video played so the next receive fetches.
		while (!stopRequested && !adLoopState.stopped) {
			switch (engineState) {
			case EReceiveAd:
				// skip receiving while the current video has not been played yet
				if (localVideoList != null && !localVideoList.isPlayed()
						&& localVideoList.getVideoUrl().length() > 0) {
					// Leaves the state at EReceiveAd, so this check repeats every 50 ms until the
					// video is marked played.
					break;
				}

				logger.log("++ onReceiveAd");

				// Idle while the request runs so no later pass starts another; on success the
				// state stays idle until onDisplayAd, while failure or an empty video URL moves on
				// to refreshing.
				setEngineState(AdEngineState.EIdle);

				InputStream receivedIs = null;
				try {
					if (AdManager.getDebugMode()) {
						String url = getDebugAdserverUrl();

						// With a null debug URL, receivedIs stays null and is still passed to
						// parseAdResponse.
						if (url != null) {
							logger.log(Utils.concatString("AdserverUrl:", url));
							receivedIs = httpHelper.requestAd(url, adspaceId.toString());
						}
					} else {
						String url = getAdserverUrl();
						logger.log(Utils.concatString("AdserverUrl:", url));
						receivedIs = httpHelper.requestAd(url, adspaceId.toString());
					}

					parseAdResponse(receivedIs);

					// An empty adVideoUrl after parsing skips list creation and goes straight to
					// ERefreshAd.
					if (adVideoUrl.length() > 0) {
						localVideoList = new LocalVideoList(this);
						localVideoList.setVideoUrl(adVideoUrl);

						// load cached video files
						loadLocalVideoList();

						// download the data from server if the wifi or 3G is
						// enabled
						if (!cachedVideoFiles.containsKey(adVideoUrl.toString())) {
							// The download starts only on wifi or non-roaming 3G; otherwise the
							// ad cannot play, so it counts as played and failed (message 16),
							// and the next ad is asked for after the failure delay.
							if (Utils.isWifiOrNotRoaming3G(appContext)) {
								// Recording the finished download's URL and path is left to the
								// message 6 case of handleMessage.
								VideoDownloadThread thread = new VideoDownloadThread(
										this, localVideoList.getVideoUrl().toString());
								thread.start();
							} else {
								localVideoList.markPlayed();
								throw new IOException("No wifi or non-roaming 3G to download the video");
							}
						}

						Utils.splitTrackUrl(clkTrackUrls.toString(), thdClkTracks);
						Utils.splitTrackUrl(videoStartedTrackUrls.toString(), videoStartedThdTracks);
						Utils.splitTrackUrl(videoEndedTrackUrls.toString(), videoEndedThdTracks);
						Utils.splitTrackUrl(videoCloseTrackUrls.toString(), videoCloseThdClkTracks);
						// Success resets the delay that a failed receive raised to 15 seconds.
						refreshDelaySeconds = 1;
					} else {
						setEngineState(AdEngineState.ERefreshAd);
					}
				} catch (Exception e) {
					String errInfo = Utils.concatString("Exceptions in onReceiveAd, err = ", e.toString());

					// Message 16 notifies the listener, sets the 15 second delay and moves to
					// ERefreshAd, so the state does not stay idle after a failure.
					sendMessage(16, errInfo);

					logger.log(errInfo);
					Log.e("IxriLixError", errInfo);
				} finally {
					httpHelper.closeStream(receivedIs);
					logger.log("-- onReceiveAd");
				}

				break;

			case ERefreshAd:
				logger.log("++ onRefreshAd");
				try {
					// An interrupt cuts the sleep short, but the finally still moves to
					// EReceiveAd.
					Thread.sleep(refreshDelaySeconds * 1000);
				} catch (InterruptedException e) {
				} finally {
					setEngineState(AdEngineState.EReceiveAd);
				}

				logger.log("-- onRefreshAd");
				break;

			case ESendVideoStartedImpTrack:
				logger.log("++ onSendVideoStartedImpTrack");

				try {
					// Started track with code 207, a yyyyMMddHHmmss timestamp and the shared track
					// parameters; a failure is only logged and the chain still goes on to the
					// third-party list.
					String url = Utils.concatString(trackBaseUrl.toString(),
							"207", ",0,0,0", getTrackParams(), "&tm=",
							Utils.getNowTime("yyyyMMddHHmmss"));

					httpHelper.sendTrack(url);

					logger.log(Utils.concatString("send VideoStartedImpTrack to ", url));
				} catch (Exception e) {
					String errInfo = Utils.concatString("Exceptions in onSendVideoStartedImpTrack, err = ", e.toString());

					logger.log(errInfo);
					Log.e("IxriLixError", errInfo);
				} finally {
					setEngineState(AdEngineState.ESendVideoStartedThdImpTrack);
					logger.log("-- onSendVideoStartedImpTrack");
				}

				break;

			case ESendVideoStartedThdImpTrack:
				// Each pass sends one URL from the end of the list and re-enters this state, so a
				// list of 3 is sent over 3 passes, and a fourth pass finds it empty and posts
				// message 3.
				setEngineState(AdEngineState.EIdle);

				int count = videoStartedThdTracks.size();
				logger.log(Utils.concatString("++ onSendVideoStartedThdImpTrack, Size of list is ", count));
				if (count > 0) {
					try {
						String thirdTrackUrl = videoStartedThdTracks.get(count - 1);
						// Removed before sending, so a URL whose send fails is logged and not
						// retried.
						videoStartedThdTracks.removeLast();

						httpHelper.sendTrack(thirdTrackUrl);
						logger.log(Utils.concatString("send VideoStartedThdImpTrack to ", thirdTrackUrl));
					} catch (Exception e) {
						String errInfo = Utils.concatString("Failed to onSendVideoStartedThdImpTrack, err = ", e.toString());

						logger.log(errInfo);
						Log.e("IxriLixError", errInfo);
					} finally {
						setEngineState(AdEngineState.ESendVideoStartedThdImpTrack);
					}
				} else {
					// The state stays EIdle until handleMessage runs message 3 and sets
					// ERefreshAd.
					sendMessage(3, "RefreshAd");
				}

				logger.log("-- onSendVideoStartedThdImpTrack");
				break;

			case ESendVideoEndedImpTrack:
				logger.log("++ onSendVideoEndedImpTrack");

				try {
					// Ended track with code 208, built the same way as the started track.
					String url = Utils.concatString(trackBaseUrl.toString(),
							"208", ",0,0,0", getTrackParams(), "&tm=",
							Utils.getNowTime("yyyyMMddHHmmss"));

					httpHelper.sendTrack(url);

					logger.log(Utils.concatString("send VideoEndedImpTrack to ", url));
				} catch (Exception e) {
					String errInfo = Utils.concatString("Exceptions in onSendVideoEndedImpTrack, err = ", e.toString());

					logger.log(errInfo);
					Log.e("IxriLixError", errInfo);
				} finally {
					setEngineState(AdEngineState.ESendVideoEndedThdImpTrack);

					logger.log("-- onSendVideoEndedImpTrack");
				}

				break;

			case ESendVideoEndedThdImpTrack:
				setEngineState(AdEngineState.EIdle);

				count = videoEndedThdTracks.size();
				logger.log(Utils.concatString("++ onSendVideoEndedThdImpTrack, Size of list is ", count));
				if (count > 0) {
					try {
						String thirdTrackUrl = videoEndedThdTracks.get(count - 1);
						videoEndedThdTracks.removeLast();

						httpHelper.sendTrack(thirdTrackUrl);
						logger.log(Utils.concatString("send VideoEndedThdImpTrack to ", thirdTrackUrl));
					} catch (Exception e) {
						String errInfo = Utils.concatString("Failed to onSendVideoEndedThdImpTrack, err = ", e.toString());

						logger.log(errInfo);
						Log.e("IxriLixError", errInfo);
					} finally {
						setEngineState(AdEngineState.ESendVideoEndedThdImpTrack);
					}
				} else {
					sendMessage(3, "RefreshAd");
				}

				// Marking played only after the last ended URL is sent lets EReceiveAd fetch the
				// next ad once the refresh finishes.
				if (count == 0) {
					localVideoList.markPlayed();
				}

				logger.log("-- onSendVideoEndedThdImpTrack");
				break;

			default:
				break;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public final void runTrackSender(TrackLoopState trackLoopState) {
		// Runs separately from runAdLoop; onVideoClick and onVideoClosed set the state, and each
		// first-party track is followed by its third-party list, drained one URL per 50 ms pass.
		while (!stopRequested && !trackLoopState.stopped) {

			switch (trackState) {
			case ESendVideoClkTrack:
				logger.log("++ onSendVideoClkTrack");

				setTrackState(TrackState.EIdle);

				try {
					String url = Utils.concatString(trackBaseUrl.toString(),
							"1", ",0,0,0", getTrackParams());

					httpHelper.sendTrack(url);

					logger.log(Utils.concatString("send VideoClkTrack to ", url));
				} catch (Exception e) {
					String errInfo = Utils.concatString("Exceptions in onSendVideoClkTrack, err = ", e.toString());

					logger.log(errInfo);
					Log.e("IxriLixError", errInfo);
				} finally {
					setTrackState(TrackState.ESendVideoThdClkTrack);
					logger.log("-- onSendVideoClkTrack");
				}

				break;

			case ESendVideoThdClkTrack:
				setTrackState(TrackState.EIdle);

				// When the click list is empty the state just stays idle, with no refresh message
				// and nothing marked played.
				int count = thdClkTracks.size();

				logger.log(Utils.concatString("++ onSendVideoThdClkTrack, Size of list is ", count));
				if (count > 0) {
					try {
						String thirdTrackUrl = (String) thdClkTracks.get(count - 1);
						thdClkTracks.removeLast();

						httpHelper.sendTrack(thirdTrackUrl);
						logger.log(Utils.concatString("send VideoThdClkTrack to ", thirdTrackUrl));
					} catch (Exception e) {
						String errInfo = Utils.concatString("Failed to onSendVideoThdClkTrack, err = ", e.toString());

						logger.log(errInfo);
						Log.e("IxriLixError", errInfo);
					} finally {
						setTrackState(TrackState.ESendVideoThdClkTrack);
						logger.log("-- onSendVideoThdClkTrack");
					}
				}

				break;

			case ESendVideoCloseClkTrack:
				logger.log("++ onSendVideoCloseClkTrack");

				setTrackState(TrackState.EIdle);

				try {
					String url = Utils.concatString(trackBaseUrl.toString(),
							"209", ",0,0,0", getTrackParams());

					httpHelper.sendTrack(url);

					logger.log(Utils.concatString("send VideoCloseClkTrack to ", url));
				} catch (Exception e) {
					String errInfo = Utils.concatString("Exceptions in onSendVideoCloseClkTrack, err = ", e.toString());

					logger.log(errInfo);
					Log.e("IxriLixError", errInfo);
				} finally {
					setTrackState(TrackState.ESendVideoCloseThdClkTrack);
					logger.log("-- onSendVideoCloseClkTrack");
				}

				break;

			case ESendVideoCloseThdClkTrack:
				setTrackState(TrackState.EIdle);

				count = videoCloseThdClkTracks.size();

				logger.log(Utils.concatString("++ onSendVideoCloseThdClkTrack, Size of list is ", count));
				if (count > 0) {
					try {
						String thirdTrackUrl = videoCloseThdClkTracks.get(count - 1);
						videoCloseThdClkTracks.removeLast();

						httpHelper.sendTrack(thirdTrackUrl);
						logger.log(Utils.concatString("send VideoCloseThdClkTrack to ", thirdTrackUrl));
					} catch (Exception e) {
						String errInfo = Utils.concatString("Failed to SendVideoCloseThdClkTrack, err = ", e.toString());
						logger.log(errInfo);
						Log.e("IxriLixError", errInfo);
					} finally {
						setTrackState(TrackState.ESendVideoCloseThdClkTrack);
						logger.log("-- onSendVideoCloseThdClkTrack");
					}
				} else {
					sendMessage(3, "RefreshAd");
				}

				// Once the close list is empty, the ad is refreshed and the video marked played,
				// as at the end of the ended chain.
				if (count == 0) {
					localVideoList.markPlayed();
				}

				break;

			default:
				break;
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Load the list of cached video files saved on disk
	 */
	private void loadLocalVideoList() {
		// An exception before the map is cleared leaves it unchanged, and one raised during
		// parsing leaves it partly filled. An empty file gives a single empty line in which
		// indexOf returns -1 and substring throws, leaving the map empty. The finally closes both
		// streams and then runs deleteUnusedVideoFiles, unless a close throws.
		InputStreamReader isr = null;
		FileInputStream fis = null;
		logger.log("loadLocalVideoList");
		try {
			String filePath = "ixrilixVideos.fc";
			String path = appContext.getFileStreamPath(filePath).getPath();
			File file = new File(path);
			// The buffer is sized from the file length in bytes and read until the file ends; with
			// multi-byte characters fewer chars are read, and only those are used.
			char[] chars = new char[(int) file.length()];

			fis = appContext.openFileInput(filePath);
			isr = new InputStreamReader(fis);

			int readLen = AdRequestTask.readChars(isr, chars);
			String content = new String(chars, 0, readLen);

			cachedVideoFiles.clear();

			String[] filePaths = content.split("\n");
			int index = 0;
			String srcFilePath = null;
			String desFilePath = null;
			File desFile = null;
			for (String str : filePaths) {
				index = str.indexOf("|||");
				// For the line u|||p, index is 1, so the key is u and the value starts at 1 + 3 =
				// 4, giving p.
				srcFilePath = str.substring(0, index);
				desFilePath = str.substring(index + "|||".length());
				desFile = new File(desFilePath);
				// A missing or timed-out entry is left out, so deleteUnusedVideoFiles, which runs
				// afterwards, also deletes a timed-out file that still exists.
				if (desFile.exists() && (!Utils.isCachedFileTimeout(desFile.getName()))) {
					cachedVideoFiles.put(srcFilePath, desFilePath);
				}
			}
		} catch (Exception e) {
			logger.log(Utils.concatString("Exceptions in loadLocalVideoList 1, err = ", e.toString()));
		} finally {
			try {
				if (isr != null) {
					isr.close();
				}

				if (fis != null) {
					fis.close();
				}

				deleteUnusedVideoFiles();
			} catch (IOException e) {
				logger.log(Utils.concatString("Exceptions in loadLocalVideoList 2, err = ", e.toString()));
			}
		}
	}

	/**
	 * Launch a video activity and show a Video Ad
	 */
	public final void showVideo(Object arg) {

		String videoPath = "";
		// A path is used only when the current list has a non-empty, unplayed URL whose cached
		// file still exists; in any other case the activity is not started.
		if (localVideoList != null && localVideoList.getVideoUrl().length() > 0
				&& !localVideoList.isPlayed()) {
			String videoUrl = localVideoList.getVideoUrl().toString();

			if (cachedVideoFiles.containsKey(videoUrl)) {
				videoPath = cachedVideoFiles.get(videoUrl);

				File videoFile = new File(videoPath);
				if (!videoFile.exists()) {
					videoPath = "";
				}
			}
		}

		// The key travels to the activity as the ArgName extra so notifyFinished can return the
		// caller's argument later; with a null arg nothing is stored and the listener receives
		// null.
		String key = UUID.randomUUID().toString();
		if (arg != null) {
			pendingArgs.put(key, arg);
		}

		if (videoPath == null || videoPath.length() == 0) {
			// With no playable file, the finish listener is called at once, without starting the
			// activity.
			notifyFinished(appContext, key);
		} else {
			isAdDisplayed = true;
			isVideoPlaying = true;

			Intent intent = new Intent();
			intent.putExtra("ADUrl", videoPath);
			intent.putExtra("ArgName", key);
			intent.setClass(appContext, AdVideoPlayerActivity.class);
			appContext.startActivity(intent);
		}
	}

	@Override
	protected final String loadFcInfo() {
		// Keeps this manager's data in its own ixrilixVideoFC.fc file, separate from the
		// ixrilixVideos.fc list of cached videos.
		return readCacheFile("ixrilixVideoFC.fc");
	}

	@Override
	protected final void saveFcInfo(String data) {
		writeCacheFile(data, "ixrilixVideoFC.fc");
	}

	public final void onPlayFailed() {
		// Message 8 notifies the listener, marks the video played and refreshes at once.
		sendMessage(8, "FailedToPlayVideo");
	}

	public final void onPlayEnded() {
		// Message 9 starts the ended-track chain in runAdLoop.
		sendMessage(9, "VideoPlayEnded");
	}

	public final void onVideoClosed() {
		logger.log("++ onClosedVideo");

		// Starts the close chain in runTrackSender: the first-party close track, then the
		// third-party close list.
		setTrackState(TrackState.ESendVideoCloseClkTrack);

		logger.log("-- onClosedVideo");
	}

	public final void onVideoClick() {
		logger.log("++ onVideoClick");

		logger.log(Utils.concatString("++ open ", clickUrl, " with browser"));
		// The browser is opened first; setting the track state afterwards makes runTrackSender
		// send the click track and then drain thdClkTracks.
		AdEngine.getAdEngine().openBrowser(clickUrl.toString());
		logger.log("-- open browser");

		setTrackState(TrackState.ESendVideoClkTrack);

		logger.log("-- onVideoClick");
	}
}
