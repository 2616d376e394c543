/*
 * Runs one full-screen image ad through its life. A polling state machine requests and parses an
 * ad, downloads its image into a local cache, sends the started, impression and third-party tracks
 * once display is reported, and schedules the next request. A second loop sends the click and
 * close tracks. Both loops poll the shared adState and trackState every 50 ms, while
 * handleMessage, show, clickAd, clickClose and onAdEnded move those states from outside. Image
 * paths live in cachedImgPaths, which is persisted to ixrilixFSImgs.fc and pruned on load. show
 * starts FullScreenAdActivity only when the current image is on disk; otherwise notifyFinished
 * hands the caller's argument straight back.
 */
package com.ixrilix.android.ads.shrink;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdEngineState;
import com.ixrilix.android.ads.AdFullScreenFinishListener;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdType;
import com.ixrilix.android.ads.ImageLoader;
import com.ixrilix.android.ads.TrackState;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdImageCallback;
import com.ixrilix.android.ads.views.FullScreenAdActivity;
import com.ixrilix.android.ads.views.GifImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParserException;

public final class FullScreenAd extends AdManagerBase {
	/**
	 * Singleton factory method
	 */
	private static FullScreenAd instance = null;
	/**
	 * Lazily creates the single instance with the first Context given; later calls ignore their
	 * ctx.
	 */
	public static FullScreenAd getInstance(Context ctx) {
		if (instance == null) {
			instance = new FullScreenAd(ctx);
		}
		return instance;
	}
	/**
	 * Returns the instance without creating it, so this is null until getInstance has run.
	 */
	public static FullScreenAd peekInstance() {
		return instance;
	}
	
	/**
	 * Private Constructor
	 */
	private FullScreenAd(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Receives the caller's argument back when a show call ends; when null, notifyFinished only
	 * drops the stored argument.
	 */
	private AdFullScreenFinishListener finishListener;
	/**
	 * Holds the current ad's image url and expiry; null until the first parsed ad with a non-empty
	 * material url, then replaced by each such ad.
	 */
	private AdLoader adLoader;
	/**
	 * Maps image url to its local file path; it is persisted to ixrilixFSImgs.fc, one entry per
	 * line.
	 */
	private HashMap cachedImgPaths = new HashMap();	//ImgUrl->ImgPath
	/**
	 * Seconds ERefreshAd sleeps before the next request: reset to 1 after each good image ad,
	 * raised to 15 by a failure message.
	 */
	private int refreshDelaySec = 1;
	/**
	 * Maps the random UUID string made by show to the caller's argument until notifyFinished
	 * removes it; null arguments are never stored.
	 */
	private HashMap pendingArgs = new HashMap();
	/**
	 * Limits the started track to one send per received ad; cleared whenever a new image ad is
	 * parsed.
	 */
	private boolean startedTrackSent = false;
	
	@Override
	protected final void resetAdspaceId() {
		adspaceId.setLength(0);
		adspaceId.append(AdManager.getFullScreenAdspaceId());
	}
	
	/**
	 * Each name works once, as its entry is removed; an unknown name, or a show call made with a
	 * null arg, gives the listener null.
	 */
	public final void notifyFinished(Context ctx, String argName) {
		Object arg = null;
		if(pendingArgs.containsKey(argName)) {
			arg = pendingArgs.get(argName);
			pendingArgs.remove(argName);
		}
		if(finishListener != null) {
			finishListener.finished(ctx, arg);
		}
	}
	
	public final void setFinishListener(AdFullScreenFinishListener listener) {
		finishListener = listener;
	}
	
	@Override
	public final void runClickTrackLoop(TrackLoopState trackLoop) {
		// Each state first sets EIdle so its work runs once per trigger, and its finally chains
		// on: the click track leads to the third-party click tracks, and the close track leads to
		// ESendBtnThdClkTrack. Send failures are only logged, so the chain still continues.
		while(!terminated && !trackLoop.stopped) {
			switch(trackState) {
				case ESendFullScreenClkTrack:{
					logger.debug("++ onSendFullScreenClkTrack");
					setTrackState(TrackState.EIdle);
					
					try {
						//Send click log
						String url = Utils.concatString(trackUrl.toString(), "1", ",0,0,0", getTrackSuffix());
						httpHelper.sendTrack(url);
						
						logger.debug(Utils.concatString("send ClkTrack to ", url));
					}
					catch(Exception e) {
						String err = Utils.concatString("Exceptions in onSendFullScreenClkTrack, err = ", e.toString());
						logger.debug(err);
						Log.e("IxriLixError", err);
					}
					finally {
						setTrackState(TrackState.ESendFullScreenClkThdTrack);
						logger.debug("-- onSendFullScreenClkTrack");
					}
				}break;
				case ESendFullScreenClkThdTrack:{
					setTrackState(TrackState.EIdle);
					// Sends third-party click urls from the last one back, one per 50 ms pass, by
					// re-entering this state until the list is empty; with an empty list the loop
					// stays idle.
					int num = thdClkTrackUrls.size();
					
					logger.debug(Utils.concatString("++ onSendFullScreenThdClkTrack, Size of list is ", num));
					
					if(num > 0) {
						try {
							//Send click log
							String url = (String)thdClkTrackUrls.get(num-1);
							thdClkTrackUrls.removeLast();
							httpHelper.sendTrack(url);
							
							logger.debug(Utils.concatString("send FullScreenThdClkTrack to ", url));
						}
						catch(Exception e) {
							String err = Utils.concatString("Failed to onSendFullScreenThdClkTrack, err = ", e.toString());
							logger.debug(err);
							Log.e("IxriLixError", err);
						}
						finally {
							setTrackState(TrackState.ESendFullScreenClkThdTrack);
							logger.debug("-- onSendFullScreenThdClkTrack");
						}
					}
				}break;
				case ESendFullScreenCloseTrack:{
					logger.debug("++ onSendFullScreenCloseTrack");
					setTrackState(TrackState.EIdle);
					
					try {
						//Send close log
						String url = Utils.concatString(trackUrl.toString(), "211", ",0,0,0", getTrackSuffix());
						httpHelper.sendTrack(url);
						
						logger.debug(Utils.concatString("send BtnClkTrack to ", url));
					}
					catch(Exception e) {
						String err = Utils.concatString("Exceptions in onSendFullScreenCloseTrack, err = ", e.toString());
						logger.debug(err);
						Log.e("IxriLixError", err);
					}
					finally {
						setTrackState(TrackState.ESendBtnThdClkTrack);
						logger.debug("-- onSendFullScreenCloseTrack");
					}
					
					// After a close, the loader is released and message 3 is sent, which
					// handleMessage turns into ERefreshAd on the main loop.
					if(adLoader != null) adLoader.release();
					
					//Schedule the next ad request
					sendMessage(3, "RefreshAd");
				}break;
				default:
					break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {}
		}
	}
	
	/**
	 * Downloads only when adModel is not EAdNONE and the url is not cached yet. Download failures
	 * are caught inside, so message 19 still goes out; show then finds no cached path and finishes
	 * at once.
	 */
	private void downloadImgMaterial() {
		//Download FullScreen Img
		logger.debug("++ onGetImgMaterial");
		setAdState(AdEngineState.EIdle);

		try {
			String imgUrl = materialUrl.toString();

			//Download FullScreen Image if not existed
			if(AdType.EAdNONE != adModel && !cachedImgPaths.containsKey(imgUrl)) {
				try {
					logger.debug(Utils.concatString("++ start to download FullScreen Img file", imgUrl));
				
					File imgFilePath = new File("/sdcard/ad/fsImg");
					if(!imgFilePath.exists()) imgFilePath.mkdirs();
	
	                //Download image
	                InputStream is = httpHelper.download(imgUrl);
	                
	                // The temp name starts with the current time to the second;
	                // loadLocalFullScreenImgList later hands this file name to
	                // Utils.isCachedFileTimeout.
	                File tmpFile = new File(imgFilePath, Utils.concatString(Utils.getNowTime("yyyyMMddHHmmss"), "fsImg.tmp"));
	                if(tmpFile.exists()) tmpFile.delete();
	                FileOutputStream fos = null;
	                try {
		                fos = new FileOutputStream(tmpFile);
		                byte[] buffer = new byte[16384];
		                int hasRead = 0;
		                // Copies in 16 KB chunks until read returns 0 or -1.
		                while((hasRead = is.read(buffer)) > 0) {
		                	fos.write(buffer, 0, hasRead);
		                }
	                }
	                catch(Exception e) {
	                	e.printStackTrace();
	                	//Drop the incomplete file
	                	if(tmpFile.exists()) tmpFile.delete();
	                	throw e;
	                }
	                finally {
	                	httpHelper.closeStream(is);
	                	Utils.closeStream(fos);
	                }
                	
	                //Save the cache data
	                cachedImgPaths.put(imgUrl, tmpFile.getAbsolutePath());
    				saveImgList();
				}
				catch(Exception e) {
					String err = Utils.concatString("Failed to download FullScreen Img file, err = ", e.toString());
					logger.debug(err);
					Log.e("IxriLixError", err);
				}
				
				logger.debug("++ load remote fullscreen img");
			}

			sendMessage(19, "Received FullScreen Ad");

		}catch (Exception e) {
			String err = Utils.concatString("Failed to get fullscreen ad material, err = ", e.toString());
			sendMessage(18, err);
			logger.debug(err);
            Log.e("IxriLixError", err);
		}finally {
			logger.debug(Utils.concatString("-- onGetImgMaterial, AdModel = ", adModel));
		}
	}

	/**
	 * Deletes every file in the image folder whose absolute path is not a value in cachedImgPaths,
	 * so images dropped from the list on load also leave the disk.
	 */
	private void deleteStaleImgs() {
		File imgFilePath = new File("/sdcard/ad/fsImg");
		if(imgFilePath.exists()) {
			File[] fileList = imgFilePath.listFiles();
			// null when the folder cannot be listed; nothing is deleted then
			if(fileList == null) return;
			for(File file : fileList) {
				if(!cachedImgPaths.containsValue(file.getAbsolutePath())) file.delete();
			}
		}
	}
	
	/**
	 * Rewrites the whole list on each call, one "url|||path" line per entry in map iteration
	 * order; errors are logged and not raised.
	 */
	private void saveImgList() {
		logger.debug("saveLocalFullScreenImgList");
		
		FileOutputStream outStream = null;
		OutputStreamWriter writer = null;
		try{
			outStream = this.context.openFileOutput("ixrilixFSImgs.fc", Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(outStream);
			
			Iterator iter = cachedImgPaths.keySet().iterator();

			while (iter.hasNext()) {
				String key = (String) iter.next();
				String value = (String) cachedImgPaths.get(key);
				writer.write(key);
				writer.write("|||");
				writer.write(value);
				writer.write("\n");
			}
			
			writer.flush();
		}catch(Exception e){
			logger.debug(Utils.concatString("Exceptions in saveLocalFullScreenImgList, err = ", e.toString()));
		}finally{
			try{
				if(writer != null) writer.close();
				if (outStream != null) outStream.close();
			}catch(IOException ex) {}
		}
	}
	
	/**
	 * Rebuilds the map from the saved list, splitting each line at the first "|||". For example,
	 * the line "u|||p" gives url "u" and path "p". Entries whose file is gone or has timed out are
	 * dropped. Any exception stops parsing, and the folder is pruned in either case.
	 */
	private void loadLocalFullScreenImgList() {
		logger.debug("loadLocalFullScreenImgList");
		
		FileInputStream inStream = null;
		InputStreamReader reader = null;
		try{
			// The buffer is sized from the file length in bytes and read until the file ends; only
			// the chars read are used, as multi-byte text gives fewer chars than bytes.
			char[] buffer = new char[(int) this.context.getFileStreamPath("ixrilixFSImgs.fc").length()];
			inStream = this.context.openFileInput("ixrilixFSImgs.fc");
			reader = new InputStreamReader(inStream);
			int readLen = AdRequestTask.readChars(reader, buffer);
			String content = new String(buffer, 0, readLen);
			
			// Cleared only after the file has been read, so a failure to open or read it leaves
			// the earlier map unchanged.
			cachedImgPaths.clear();
			for (String line : content.split("\n")) {
				int sepIndex = line.indexOf("|||");
				String imgUrl = line.substring(0, sepIndex);
				String imgPath = line.substring(sepIndex + "|||".length());
				File file = new File(imgPath);
				//Keep only existing files that have not timed out
				if (file.exists() && !Utils.isCachedFileTimeout(file.getName())) {
					cachedImgPaths.put(imgUrl, imgPath);
				}
			}
		}catch(Exception e){
			logger.debug(Utils.concatString("Exceptions in loadLocalFullScreenImgList , err = ", e.toString()));
		}finally{
			try{
				if(reader != null) reader.close();
				if (inStream != null) inStream.close();
				// Pruning sits in finally, so it runs even when the list could not be read,
				// against whatever the map holds at that point.
				deleteStaleImgs();
			}catch(IOException ex) {
				logger.debug(Utils.concatString("Exceptions in loadLocalBannerImgList , err = ", ex.toString()));
			}
		}
	}
	
	@Override
	public final void runStateMachine(AdLoopState adLoop) {
		// Usual path: EReceiveAd, then EGetImgMaterial, then idle until handleMessage gets 17.
		// From there it goes through ESendFullScreenStartedTrack, ESendFullScreenImpTrack and
		// ESendFullScreenThdImpTrack, repeated until that list is empty. Then message 3 leads to
		// ERefreshAd and back to EReceiveAd.
		while(!terminated && !adLoop.stopped) {
			switch(adState) {
				case EReceiveAd:{
					//Try to receive AD if no prefetch exists
					if(null == adLoader || adLoader.isExpired() || adLoader.getImgUrl().length()<=0) {
					logger.debug("++ onReceiveFullScreenAd");
					setAdState(AdEngineState.EIdle);

					InputStream in = null;
					try {
						// In debug mode a null debug url skips the request, so parseAd is given a
						// null stream.
						if (AdManager.getDebugMode()) {
							final String fullScreenUrl = getDebugAdserverUrl();
							if(fullScreenUrl != null) {
								logger.debug(Utils.concatString("AdserverUrl:", fullScreenUrl));
								in = httpHelper.requestAd(fullScreenUrl, adspaceId.toString());
							}
						}
						else {
							final String fullScreenUrl = getAdserverUrl();
							logger.debug(Utils.concatString("AdserverUrl:", fullScreenUrl));
							in = httpHelper.requestAd(fullScreenUrl, adspaceId.toString());
						}

						parseAd(in);

						// An empty material url keeps the previous loader rather than clearing it.
						if(materialUrl.length()>0) {
							adLoader = new AdLoader(this);
							adLoader.setImgUrl(materialUrl);
						}

						// Only JPG, PNG and GIF continue; any other model is thrown as a parse
						// error so the catch reports it through message 18.
						if (AdType.EAdJPG == adModel || AdType.EAdPNG == adModel || AdType.EAdGIF == adModel) {
							loadLocalFullScreenImgList();
							setAdState(AdEngineState.EGetImgMaterial);
							Utils.splitTrackUrl(thdClkTrack.toString(), thdClkTrackUrls);
							Utils.splitTrackUrl(thdImpTrack.toString(), thdImpTrackUrls);
							refreshDelaySec = 1;
							startedTrackSent = false;
						} else {
							throw new XmlPullParserException("Invalidate mAdModel");
						}
					}
					catch(Exception e) {
						String err = Utils.concatString("Exceptions in onReceiveFullScreenAd, err = ", e.toString());
						sendMessage(18, err);
						logger.debug(err);
						Log.e("IxriLixError", err);
					}finally {
						httpHelper.closeStream(in);
						logger.debug("-- onReceiveFullScreenAd");
					}
					}
				}break;
				
				case EGetImgMaterial:
					downloadImgMaterial();
					break;
					
				case ERefreshAd:
					logger.debug("++ onRefreshAd");
					try {
						// Waits 1 s normally or 15 s after a failure; an interrupt only cuts the
						// wait short, and the finally still moves on to EReceiveAd.
						Thread.sleep(refreshDelaySec * 1000);
					} catch (InterruptedException e1) {
					} finally {
						setAdState(AdEngineState.EReceiveAd);
					}
					logger.debug("-- onRefreshAd");
					break;
				
				// This state does not set EIdle first; its finally moves straight on to the
				// impression track.
				case ESendFullScreenStartedTrack:{
					logger.debug("++ onSendFullScreenStartedTrack");
					try {
						String url = Utils.concatString(trackUrl.toString(), "210", ",0,0,0", getTrackSuffix());
						httpHelper.sendTrack(url);
						
						logger.debug(Utils.concatString("send FullScreenStartedTrack to ", url));
					}
					catch(Exception e) {
						String err = Utils.concatString("Exceptions in onSendFullScreenStartedTrack, err = ", e.toString());
						logger.debug(err);
						Log.e("IxriLixError", err);
					}
					finally {
						setAdState(AdEngineState.ESendFullScreenImpTrack);
						logger.debug("-- onSendFullScreenStartedTrack");
					}
				}break;
				
				case ESendFullScreenImpTrack:{
					logger.debug("++ onSendFullScreenImpTrack");
					try {
						//Send impression log
						String url = Utils.concatString(trackUrl.toString(), "2", ",0,0,0", getTrackSuffix());
						httpHelper.sendTrack(url);
						
						logger.debug(Utils.concatString("send FullScreenImpTrack to ", url));
					}
					catch(Exception e) {
						String err = Utils.concatString("Exceptions in onSendFullScreenImpTrack, err = ", e.toString());
						logger.debug(err);
						Log.e("IxriLixError", err);
					}
					finally {
						setAdState(AdEngineState.ESendFullScreenThdImpTrack);
						logger.debug("-- onSendFullScreenImpTrack");
					}
				}break;
				
				case ESendFullScreenThdImpTrack:{
					setAdState(AdEngineState.EIdle);
					int num = thdImpTrackUrls.size();
					
					logger.debug(Utils.concatString("++ onSendFullScreenThdImpTrack, Size of list is ", num));
					
					if(num > 0) {
						try {
							//Send third-party impression log
							String url = (String)thdImpTrackUrls.get(num-1);
							thdImpTrackUrls.removeLast();
							httpHelper.sendTrack(url);
							
							logger.debug(Utils.concatString("send FullScreenThdImpTrack to ", url));
						}
						catch(Exception e) {
							String err = Utils.concatString("Failed to onSendFullScreenThdImpTrack, err = ", e.toString());
							logger.debug(err);
							Log.e("IxriLixError", err);
						}
						finally {
							setAdState(AdEngineState.ESendFullScreenThdImpTrack);
						}
					} else {
						sendMessage(3, "RefreshAd");
					}
					logger.debug("-- onSendFullScreenThdImpTrack");
				}break;
				
				case ESendFullScreenEndedTrack:{
					logger.debug("++ onSendFullScreenEndedTrack");
					setAdState(AdEngineState.EIdle);
					try {
						String url = Utils.concatString(trackUrl.toString(), "212", ",0,0,0", getTrackSuffix());
						httpHelper.sendTrack(url);
						
						logger.debug(Utils.concatString("send FullScreenEndedTrack to ", url));
					}
					catch(Exception e) {
						String err = Utils.concatString("Exceptions in onSendFullScreenEndedTrack, err = ", e.toString());
						logger.debug(err);
						Log.e("IxriLixError", err);
					}
					finally {
						logger.debug("-- onSendFullScreenEndedTrack");
					}
					
					// As with a close, the ended track releases the loader and schedules a
					// refresh.
					if(adLoader != null) adLoader.release();
					
					//Schedule the next ad request
					sendMessage(3, "RefreshAd");
				}break;
				
				default:
					break;
			}
			
			try {
				Thread.sleep(50);
			} catch (InterruptedException e1) {}
		}
	}
	
	public final void showImage(GifImageView giv, AdImageCallback callback) {
		logger.debug("++ showFullScreenAdImg");
		// The path is looked up by the current loader's url and may be null if the image was never
		// cached. The task and callback matching adModel are then handed to ImageLoader.
		String cachedImgPath = (String)cachedImgPaths.get(adLoader.getImgUrl().toString());
		try {
			if (AdType.EAdJPG == adModel){
				ImageLoader.load(new JpgLoadTask(this, cachedImgPath), new JpgLoadCallback(this, giv, callback));
			}else if (AdType.EAdPNG == adModel){
				ImageLoader.load(new PngLoadTask(this, cachedImgPath), new PngLoadCallback(this, giv, callback));
			}else if (AdType.EAdGIF == adModel){
				ImageLoader.load(new GifLoadTask(this, cachedImgPath), new GifLoadCallback(this, giv, callback));
			}else {
				sendMessage(18, "Invalidate mAdModel");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	finally {
			Utils.closeStream((InputStream)null);
			Utils.closeStream((OutputStream)null);
		}
		logger.debug("-- showFullScreenAdImg");
	}
	
	public final void show(Object arg) {
		logger.debug(Utils.concatString("++ showFullScreenAd arg =", (arg==null?"":arg)));

		//Use to identify the Intent
		String argName = UUID.randomUUID().toString();
		if(null != arg) pendingArgs.put(argName, arg);
		try {
			//Show the cached ad image, otherwise finish at once
			if(null != adLoader && !adLoader.isExpired() && adLoader.getImgUrl().length()>0 && cachedImgPaths.containsKey(adLoader.getImgUrl().toString())
					&& new File((String)cachedImgPaths.get(adLoader.getImgUrl().toString())).exists()) {
				Intent intent = new Intent();
				intent.putExtra("ArgName", argName);
				intent.setClass(this.context, FullScreenAdActivity.class);
				this.context.startActivity(intent);
			} else {
				notifyFinished(this.context, argName);
			}
		}
		catch(Exception e) {
			String err = Utils.concatString("Exceptions in onReceiveFullScreenAd, err = ", e.toString());
			sendMessage(18, err);
			logger.debug(err);
			Log.e("IxriLixError", err);
		}
		logger.debug(Utils.concatString("-- showFullScreenAd arg =", (arg==null?"":arg)));
	}
	
	@Override
	protected final String loadFcInfo() {
		return readCachedFile("ixrilixFSFC.fc");
	}
	
	@Override
	protected final void saveFcInfo(String argString) {
		writeCachedFile(argString, "ixrilixFSFC.fc");
	}
	
	/**
	 * Moves the main loop to the ended track, which then releases the loader and schedules a
	 * refresh.
	 */
	public final void onAdEnded() {
		logger.debug("++ onFullScreenAdEnded");
		setAdState(AdEngineState.ESendFullScreenEndedTrack);
		logger.debug("-- onFullScreenAdEnded");
	}
	
	@Override
	public final boolean handleMessage(Message msg) {
		// Code 18 informs the listener, clears adReady, sets the 15 s delay and falls through to 3
		// so a refresh is also scheduled. Code 17 informs the listener on every display, but
		// starts the tracks only the first time for each ad.
		switch (msg.what) {
			case 18:
				if(adListener != null) adListener.onFailedToReceiveFullScreenAd();
				adReady = false;
				refreshDelaySec = 15;
			case 3: // refresh ad
				setAdState(AdEngineState.ERefreshAd);
				break;
			case 17:
				if(adListener != null) adListener.onDisplayFullScreenAd();
				if(!startedTrackSent) {
					setAdState(AdEngineState.ESendFullScreenStartedTrack);
				}
				startedTrackSent = true;
				break;
			case 19:
				if(adListener != null) adListener.onReceiveFullScreenAd();
				break;
			default:
				break;
		}
		// Drops any other queued messages with the same code, so repeated requests collapse into
		// this one.
		if (msg != null)
			handler.removeMessages(msg.what);
		return true;
	}
	
	/**
	 * Opens the click url in the browser, then starts the click-track chain that the other loop
	 * runs.
	 */
	public final void clickAd() {
		logger.debug("++ onClickFullScreenAd");
		logger.debug(new StringBuilder("++ open ").append(clickUrl).append(" with browser").toString());
		AdEngine.getAdEngine().openBrowser(clickUrl.toString());
		logger.debug("-- open browser");
		setTrackState(TrackState.ESendFullScreenClkTrack);
		logger.debug("-- onClickFullScreenAd");
	}
	
	/**
	 * Starts the close track; that loop then releases the loader and schedules a new ad.
	 */
	public final void clickClose() {
		logger.debug("++ onClickCloseButton");
		setTrackState(TrackState.ESendFullScreenCloseTrack);
		logger.debug("-- onClickCloseButton");
	}
	
	/**
	 * Any text Integer.valueOf rejects yields 0: for example, "42" gives 42 and "4x" gives 0.
	 */
	public final int parseIntField() {
		int ivalue = 0;
		try{
			ivalue = Integer.valueOf(intValueText.toString());
		}catch(Exception exp){
			ivalue = 0;
		}
		return ivalue;
	}
}
