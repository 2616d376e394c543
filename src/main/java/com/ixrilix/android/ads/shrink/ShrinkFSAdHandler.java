/*
 * Fetches a shrink full-screen ad, caches its image on the SD card, shows it in a ShrinkFSAdView
 * and sends impression and click tracking requests. processAdTasks is a polling loop that drives
 * the engine state through several steps: receiving the ad, loading the image, sending the own and
 * third-party impression tracks, and waiting to refresh. processClickTracks is a second loop that
 * sends click tracks once onClickAd sets the track state. handleMessage acts on result codes 3, 4
 * and 5, the same codes the loop passes to postResult, and picks the next engine state. Downloaded
 * images are kept in localImgPaths as url-to-path entries, saved to a private list file, reloaded
 * on each ad receipt and pruned by cleanStaleImages.
 */
package com.ixrilix.android.ads.shrink;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdEngineState;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.HttpHelper;
import com.ixrilix.android.ads.TrackState;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.ShrinkFSAdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;

/**
 * 全屏广告处理程序
 *
 */
final public class ShrinkFSAdHandler extends AdManagerBase {
	/**
	 * Read by handleMessage, which dereferences it when showing a bitmap, so setAdView must run
	 * before an ad is displayed.
	 */
	private ShrinkFSAdView shrinkView;
	/**
	 * Replaced by startEngine; processAdTasks hands it the ad content, and stopAndRetry schedules
	 * a retry only when this is non-null.
	 */
	AdRequestTask engine;
	String adspaceId;
	// 展示跟踪地址列表
	private LinkedList<String> impTracks = new LinkedList<String>();
	
	/**
	 * Third-party click URLs split from clkTrackUrls after the own click track; processClickTracks
	 * removes and sends one per loop pass.
	 */
	private LinkedList<String> clkTracks = new LinkedList<String>();
	// 本地FSAd列表
	private HashMap<String, String> localImgPaths = new HashMap<String, String>();
	
	private boolean initialized = false;
	/**
	 * Created by the first stopAndRetry that has an engine, then reused for later retries.
	 */
	private Timer retryTimer;
	/**
	 * 构造函数
	 * 
	 * @param context
	 *            与该对象生存期一样长的上下文对象
	 */
	public ShrinkFSAdHandler(Context context){
		super(context);
	}	
	/**
	 * 保存全屏广告图片到本地并返回文件输入流
	 */
	private InputStream downloadImage(String url) {
		InputStream in = null;
		// Becomes true after the first chunk is written; later steps use it to tell an empty reply
		// from a copy that started.
		boolean cached = false;
		try {
			try {
				logger.debug(Utils.concatString("++ start to download Img file", url));
				// 获得目标文件存放目录
				File baseDir = new File("/sdcard/ad/shfsImg");
				if (!baseDir.exists()) {
					baseDir.mkdirs();
				}

				// 获得全屏广告文件输入流
				in = httpHelper.openStream(url);

				// 创建目标文件流
				File outputFile = new File(baseDir, Utils
						.concatString(Utils.getNowTime("yyyyMMddHHmmss"),
								"fsImg.tmp"));

				// The name is a second-resolution timestamp plus fsImg.tmp, so two downloads in
				// the same second pick the same file; the older one is deleted first.
				if (outputFile.exists()) {
					outputFile.delete();
				}

				FileOutputStream out = null;
				try {
					out = new FileOutputStream(outputFile);
					int length = 0;
					byte buffer[] = new byte[16384];
					// read returns -1 at end of stream; the loop also stops on a zero-length read.
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
						cached = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (outputFile.exists()) {
						outputFile.delete();
					}
				} finally {
					// The remote stream is closed only when data was read; an unread stream stays
					// open because it may be returned to the caller below.
					if (cached) {
						httpHelper.closeStream(in);
					}
					Utils.closeStream(out);
				}
				// An empty reply is no image: the untouched remote stream is returned below.
				if (!cached) {
					throw new IOException("Img is empty");
				}

				// 写入失败时文件已被删除，不再记录
				if (outputFile.exists()) {
					// Recording the path and rewriting the whole list keeps the image across
					// restarts and stops cleanStaleImages from deleting it.
					localImgPaths.put(url, outputFile.getAbsolutePath());
					saveLocalImgList();
				}
				// The caller reads the local copy; processAdTasks closes it in its finally block.
				return new FileInputStream(outputFile.getAbsolutePath());
			} catch (Exception e) {
				// The empty-reply IOException, a failed open, and a missing file after a failed
				// copy all end here; the method then falls through to the return logic below.
				String err = Utils.concatString("Failed to download Img file, err = ", e
						.toString());
				logger.debug(err);
				Log.e("IxriLixError", err);
			}
		} catch (Throwable t) {
			if (cached || in == null) {
				httpHelper.openStream(url);
			}
			throw t;
		}
		// 远程流未被读取时直接返回，否则重新获取
		if (!cached && in != null) {
			return in;
		}
		// Example: the copy fails midway, so cached is true, the file is deleted and
		// FileInputStream throws, and the image is requested again. If openStream itself failed,
		// in is null and this is a second attempt whose exception is not caught here.
		return httpHelper.openStream(url);
	}
	/**
	 * 清除缓存的过期全屏广告资源
	 */
	private void cleanStaleImages(){
		// The same directory downloadImage writes into.
		File dir = new File("/sdcard/ad/shfsImg");
		if(dir.exists()){
			// Deletes every file in the directory whose path is not a value in localImgPaths. The
			// map must be loaded first, or valid cached images are removed too. listFiles returns
			// null if the path is not a readable directory; nothing is deleted then.
			File[] files = dir.listFiles();
			if (files == null) {
				return;
			}
			for (File f : files) {
				if(!localImgPaths.containsValue(f.getAbsolutePath())){
					f.delete();
				}
			}
		}
	}
	/**
	 * 保存本地全屏广告资源列表
	 */
	private void saveLocalImgList() {
		logger.debug("saveLocalFSImgList");
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try {
			// MODE_PRIVATE replaces the file, so each save must write the full map.
			fos = context.openFileOutput("ixrilixShrinkFSImgs.fc",
					Context.MODE_PRIVATE);
			osw = new OutputStreamWriter(fos);
			Set<String> keys = localImgPaths.keySet();
			Iterator<String> it = keys.iterator();
			String key = null;
			while (it.hasNext()) {
				key = it.next();
				// Each line is url|||path; the loader in processAdTasks splits it at the first
				// "|||".
				osw.write(key);
				osw.write("|||");
				osw.write(localImgPaths.get(key));
				osw.write("\n");
			}
			osw.flush();
		} catch (Exception e) {
			logger.debug(Utils.concatString("Exceptions in saveLocalFSImgList, err = ",
					e.toString()));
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
	@Override
	protected final void fillAdspaceId() {
		// Clearing first keeps a single id in the buffer that processAdTasks posts as the request
		// body.
		adspaceBuf.setLength(0);
		adspaceBuf.append(AdManager.getShrinkFSAdspaceId());
	}
	
	/**
	 * 开始广告引擎，加载广告
	 */
	public final void startEngine(AdRequestTask engine) {
		// Both the old and the given engine are stopped before the given one is reconfigured, so
		// neither keeps running with old settings.
		if (this.engine != null) {
			this.engine.stop();
		}
		engine.stop();
		this.engine = engine;
		// The engine starts inactive and idle; processAdTasks later moves it to EGetImgMaterial
		// after prepare.
		engine.setActive(false);
		engine.setEngineState(AdEngineState.EIdle);
		adspaceId = AdManager.getAdspaceId();
		engine.start();
	}
	/**
	 * 处理广告点击跟踪
	 */
	@Override
	public final void processClickTracks(TrackLoopState loopState) {
		// Polls every 50 ms until stopAndRetry sets stopRequested or the loop state is stopped.
		while (!stopRequested && !loopState.stopped) {
			// The table maps TrackState to case numbers; only 5 and 6 act here, and every other
			// state, including EIdle (14), reaches default.
			switch (getTrackStateOrdinals()[trackState.ordinal()]) {
			case 5:
				logger.debug("++ onSendShrinkFSClkTrack");
				// Going idle first makes the step run once per request; the finally block then
				// moves to the third-party step.
				setTrackState(TrackState.EIdle);
				try {
					// The own click track is the base URL, "204", ",0,0,0" and the track
					// parameters.
					String url = Utils.concatString(trackBaseUrl.toString(),
							"204", ",0,0,0", getTrackParams());
					httpHelper.sendRequest(url);
					logger.debug(Utils.concatString("send ShrinkFSClkTrack to ", url));
				} catch (Exception e) {
					String err = Utils.concatString("Exceptions in onSendShrinkFSClkTrack, err = ", e
									.toString());
					logger.debug(err);
					Log.e("IxriLixError",err);
				} finally {
					// Done in finally, so the third-party clicks are sent even when the own track
					// fails.
					Utils.splitTrackUrl(clkTrackUrls.toString(), clkTracks);
					setTrackState(TrackState.ESendShrinkFSThdClkTrack);
					logger.debug("-- onSendShrinkFSClkTrack");
				}
				break;
			case 6:
				setTrackState(TrackState.EIdle);
				int sz = clkTracks.size();
				logger.debug(Utils.concatString("++ onSendShrinkFSThdClkTrack, Size of list is ", sz));
				if (sz > 0) {
					try {
					
						// Taking the last element sends the URLs in reverse list order. It is
						// removed before sending, so a failing URL is dropped. With 3 URLs, three
						// passes send them and a fourth finds the list empty and stays idle.
						String url = clkTracks.get(clkTracks.size() - 1);
						clkTracks.removeLast();
						httpHelper.sendRequest(url);
						logger.debug(Utils.concatString("send ShrinkFSThdClkTrack to ", url));
					} catch (Exception e) {
						String err = Utils.concatString("Failed to onSendShrinkFSThdClkTrack, err = ", e
								.toString());
						logger.debug(err);
						Log.e("IxriLixError",err);
					} finally {
						setTrackState(TrackState.ESendShrinkFSThdClkTrack);
						logger.debug("-- onSendShrinkFSThdClkTrack");
					}
				}
				break;
			default:
				break;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}

	}
	/**
	 * 开启广告引擎
	 */
	@Override
	public final void processAdTasks(AdLoopState loopState) {
		// Cycle: EReceiveAd, EGetShrinkFSImgMaterial, then a result 4 moves to
		// ESendShrinkFSImpTrack, then ESendShrinkFSThdImpTrack, then a result 3 moves to
		// ERefreshAd, which sleeps and returns to EReceiveAd.
		while (!stopRequested && !loopState.stopped) {
			// Cases are 1 receive, 2 image, 7 and 8 impressions, 6 refresh; EGetImgMaterial (3),
			// EIdle (17) and other states reach default.
			switch (getEngineStateOrdinals()[engineState.ordinal()]) {
			case 1:
				logger.debug("++ onReceiveShrinkFSAd");
				setEngineState(AdEngineState.EIdle);
				InputStream content = null;
				try {
					// In debug mode, a null debug URL leaves content null, and it is still passed
					// on.
					if (AdManager.getDebugMode()) {
						String adServerUrl = this.getDebugAdServerUrl();
						if (adServerUrl != null) {
							logger.debug(Utils.concatString("AdserverUrl:", adServerUrl));
							content = httpHelper.postRequest(adServerUrl, adspaceBuf
									.toString());
						}
					} else {

						String adServerUrl = this.getAdServerUrl();
						logger.debug(Utils.concatString("AdserverUrl:", adServerUrl));
						content = httpHelper.postRequest(adServerUrl, adspaceBuf
								.toString());
					}
					// The response goes to setStream before the ad fields are copied into the
					// engine.
					this.setStream(content);
					engine.setAdContent(clientId, deviceId, appId, trackBaseUrl,
							version, platform, model, refreshDelaySec,
							osVersion, screenWidth, screenHeight, netType, ip,
							userAgent, lang, carrier, imei, mac, latitude,
							longitude, city, province, country, imageKey,
							clickUrl, impTrackUrls, clkTrackUrls,
							extra1, extra2,extra3);
					engine.prepare();
					// This sets the engine's own state; this handler's engineState moves on
					// separately below.
					engine.setEngineState(AdEngineState.EGetImgMaterial);
					
					
					// 加载本地Ad列表
					logger.debug("loadLocalFSImgList");
					FileInputStream fis = null;
					InputStreamReader isr = null;
					try {
						// The buffer is sized in chars from the file length in bytes and read until
						// the file ends. With multibyte text fewer chars are read, so only the chars
						// read are used.
						File file = context.getFileStreamPath("ixrilixShrinkFSImgs.fc");
						long inputLength = file.length();
						char[] inputBuffer = new char[(int) inputLength];
						fis = context.openFileInput("ixrilixShrinkFSImgs.fc");
						isr = new InputStreamReader(fis);
						int readLen = AdRequestTask.readChars(isr, inputBuffer);
						String[] items = (new String(inputBuffer, 0, readLen)).split("\n");
						String key = null;
						String value = null;
						String item = null;
						int idx = 0;
						File localImgFile = null;
						// The map is cleared only after the list file has opened, so a missing
						// file leaves the previous map in place. A line without "|||" makes
						// substring throw, which ends the parse and keeps the entries read so far.
						localImgPaths.clear();
						for(int i = 0; i < items.length; i++){
							item = items[i];
							idx = item.indexOf("|||");
							key = item.substring(0,idx);
							value = item.substring(idx + "|||".length());
							localImgFile = new File(value);
							// Entries whose file is gone, or whose name Utils.isCachedFileTimeout
							// reports as timed out, are left out, so cleanStaleImages then deletes
							// their files.
							if(localImgFile.exists() && !Utils.isCachedFileTimeout(localImgFile.getName())){
								
								localImgPaths.put(key,value);
							}
							
						}
						
					} catch (Exception e) {
						logger.debug(Utils.concatString("Exceptions in loadLocalFSImgList , err = ",
								e.toString()));
					} finally {
						try {
							if (isr != null) {
								isr.close();
							}
							if (fis != null) {
								fis.close();
							}
							// Runs whether or not the load succeeded, but is skipped if closing
							// throws.
							cleanStaleImages();
						} catch (IOException e) {
							logger.debug(Utils.concatString("Exceptions in loadLocalFSImgList , err = ",
									e.toString()));
						}
					}
					// Reached only when the post and the engine steps succeed; otherwise result 5
					// is posted.
					setEngineState(AdEngineState.EGetShrinkFSImgMaterial);
					Utils.splitTrackUrl(impTrackUrls.toString(), impTracks);
				} catch (Exception e) {
					String err = Utils.concatString("Exceptions in onReceiveShrinkFSAd, err = ", e
							.toString());
					// Code 5 makes handleMessage notify the failure listener and move to
					// ERefreshAd.
					postResult(5, err);
					logger.debug(err);
					Log.e("IxriLixError",err);
				} finally {
					httpHelper.closeStream(content);
					logger.debug("-- onReceiveShrinkFSAd");
				}
				break;
			case 2:
				logger.debug("++ onGetShrinkFSImgMaterial");
				setEngineState(AdEngineState.EIdle);
				InputStream adMaterial = null;
				try {
					String imgUrl = imageKey.toString();
					// A cached image skips the network.
					if(localImgPaths.containsKey(imgUrl)){
						adMaterial = new FileInputStream(localImgPaths.get(imgUrl));
						logger.debug("++ load local fullScreen img");
					}else{
						adMaterial = downloadImage(imgUrl);
						logger.debug("++ load remote fullScreen img");
					}
					Bitmap map = Utils.convertStreamToBitmap(adMaterial);
					if (map != null) {
						// Code 4 makes handleMessage show the bitmap and move to
						// ESendShrinkFSImpTrack.
						postResult(4, map);
					} else {
						postResult(5,
								"Full Screen AdMaterial is null");
					}
				} catch (Exception e) {
					String err = Utils.concatString("Failed to get full-screen ad material, err = ", e
							.toString());
					postResult(5, err);
					logger.debug(err);
					Log.e("IxriLixError",err);
				} finally {
					// Closes the local file stream and the network stream alike.
					httpHelper.closeStream(adMaterial);
					logger.debug("-- onGetShrinkFSImgMaterial");
				}
				break;
			case 7:
				
				logger.debug("++ onSendShrinkFSImpTrack");
				try {
					// Own impression track with code "203".
					String url = Utils.concatString(trackBaseUrl.toString(),
							"203",
							",0,0,0", getTrackParams());
					httpHelper.sendRequest(url);
					logger.debug(Utils.concatString("send ShrinkFSImpTrack to ", url));
					
				} catch (Exception e) {
					String err = Utils.concatString("Exceptions in onSendShrinkFSImpTrack, err = ", e
							.toString());
					logger.debug(err);
					Log.e("IxriLixError",err);
				} finally {
					
					// Set in finally, so the third-party impressions are sent even when the own
					// track fails.
					setEngineState(AdEngineState.ESendShrinkFSThdImpTrack);
					logger.debug("-- onSendShrinkFSImpTrack");
				}
			break;
			case 8:
				
				setEngineState(AdEngineState.EIdle);
				int sz = impTracks.size();
				logger.debug(Utils.concatString("++ onSendShrinkFSThdImpTrack, Size of list is ", sz));
				if (sz > 0) {
					try {
						// Same reverse-order removal as the click tracks. With 2 URLs, two passes
						// send them and the third posts code 3.
						String url = impTracks.get(impTracks.size() - 1);
						impTracks.removeLast();
						httpHelper.sendRequest(url);
						logger.debug(Utils.concatString("send ShrinkFSThdImpTrack to ", url));
							
					} catch (Exception e) {
						String err = Utils.concatString("Failed to onSendShrinkFSThdImpTrack, err = ", e
								.toString());
						logger.debug(err);
						Log.e("IxriLixError",err);
					} finally {
						setEngineState(AdEngineState.ESendShrinkFSThdImpTrack);
					}
				}else{
					// Code 3 makes handleMessage move to ERefreshAd.
					postResult(3,"RefreshAd");
				}
				logger.debug("-- onSendShrinkFSThdImpTrack");
			break;
			case 6:
				logger.debug("++ onRefreshAd");
				int delay = 15;
				try {
					
					// Non-numeric text throws NumberFormatException, and the default of 15 seconds
					// stays.
					delay = Integer.valueOf(refreshDelaySec.toString());
					
				} catch (Exception e) {
					// 刷新间隔无效时使用默认的15秒
				} finally {
					try {
						// This blocks the loop thread. Example: "30" sleeps 30000 ms. A negative
						// product, from a negative setting or from int overflow (2147484 seconds
						// already wraps negative), makes sleep throw; the catch swallows it and
						// the refresh follows at once.
						Thread.sleep(delay * 1000);
					} catch (Exception e) {
					} finally {
						setEngineState(AdEngineState.EReceiveAd);
						logger.debug(Utils.concatString("-- onRefreshAd, delay = ", delay));
					}
				}
				break;
			default:
				break;
			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}

	}
	/**
	 * Built lazily on first use. A constant missing from the enum at run time throws
	 * NoSuchFieldError, which is caught so the remaining entries are still set. Unset ordinals
	 * stay 0 and reach default.
	 */
	private static int[] engineStateOrdinals; private static int[] getEngineStateOrdinals() { if (engineStateOrdinals == null) { int[] table = new int[AdEngineState.values().length]; try { table[AdEngineState.EGetImgMaterial.ordinal()] = 3; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.EGetShrinkFSImgMaterial.ordinal()] = 2; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.EIdle.ordinal()] = 17; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.EReceiveAd.ordinal()] = 1; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ERefreshAd.ordinal()] = 6; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendFullScreenEndedTrack.ordinal()] = 16; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendFullScreenImpTrack.ordinal()] = 14; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendFullScreenStartedTrack.ordinal()] = 13; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendFullScreenThdImpTrack.ordinal()] = 15; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendImpTrack.ordinal()] = 4; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendShrinkFSImpTrack.ordinal()] = 7; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendShrinkFSThdImpTrack.ordinal()] = 8; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendThdImpTrack.ordinal()] = 5; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendVideoEndedImpTrack.ordinal()] = 11; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendVideoEndedThdImpTrack.ordinal()] = 12; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendVideoStartedImpTrack.ordinal()] = 9; } catch (NoSuchFieldError ignored) { ; } try { table[AdEngineState.ESendVideoStartedThdImpTrack.ordinal()] = 10; } catch (NoSuchFieldError ignored) { ; } engineStateOrdinals = table; } return engineStateOrdinals; }
	/**
	 * The TrackState counterpart, built and used the same way by processClickTracks.
	 */
	private static int[] trackStateOrdinals; private static int[] getTrackStateOrdinals() { if (trackStateOrdinals == null) { int[] table = new int[TrackState.values().length]; try { table[TrackState.EIdle.ordinal()] = 14; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendBtnClkTrack.ordinal()] = 3; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendBtnThdClkTrack.ordinal()] = 4; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendClkTrack.ordinal()] = 1; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendFullScreenClkThdTrack.ordinal()] = 12; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendFullScreenClkTrack.ordinal()] = 11; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendFullScreenCloseTrack.ordinal()] = 13; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendShrinkFSClkTrack.ordinal()] = 5; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendShrinkFSThdClkTrack.ordinal()] = 6; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendThdClkTrack.ordinal()] = 2; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendVideoClkTrack.ordinal()] = 7; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendVideoCloseClkTrack.ordinal()] = 9; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendVideoCloseThdClkTrack.ordinal()] = 10; } catch (NoSuchFieldError ignored) { ; } try { table[TrackState.ESendVideoThdClkTrack.ordinal()] = 8; } catch (NoSuchFieldError ignored) { ; } trackStateOrdinals = table; } return trackStateOrdinals; }
	/**
	 * 设置广告浮层
	 * 
	 * @param shrinkView
	 *            广告浮层
	 */
	public final void setAdView(ShrinkFSAdView shrinkView){
		this.shrinkView = shrinkView;
		// Links both ways so the view can call back into this handler, for example onClickAd.
		this.shrinkView.setAdHandler(this);
	}
	/**
	 * 加载缓存内容文本文件
	 * 
	 * @return 返回文本内容
	 * 
	 */
	@Override
	protected final String loadFcInfo() {
		// Cached ad content lives in its own private file, separate from the image list; loading
		// and saving must use the same name.
		return loadFromFile("ixrilixShFSFC.fc");
	}

	/**
	 * 保存缓存内容文本文件
	 * @param content 广告内容
	 */
	@Override
	protected final void saveFcInfo(String content) {
		saveToFile(content, "ixrilixShFSFC.fc");
	}
	/**
	 * 点击广告
	 */
	public final void onClickAd() {
		logger.debug("++ onClickShrinkFSAd");
		logger.debug(Utils.concatString("++ open ", clickUrl," with browser"));	
		// The browser opens first; setting the track state then lets processClickTracks send the
		// click tracks on its next pass.
		AdEngine.getAdEngine().openBrowser(clickUrl.toString());
		logger.debug("-- open browser");
		setTrackState(TrackState.ESendShrinkFSClkTrack);
		logger.debug("-- onClickShrinkFSAd");
	}
	
	/**
	 * 将当前广告模块设置为空闲状态
	 */
	@Override
	protected final void resetState() {
		super.resetState();

		// Clearing the lists after the base reset keeps a previous ad's pending tracking URLs from
		// being sent.
		this.impTracks.clear();
		this.clkTracks.clear();
	}
	/**
	 * 广告内容处理器
	 * 
	 * @param msg
	 *            广告内容消息
	 */
	@Override
	public final boolean handleMessage(Message msg) {
		
			// Codes 3, 4 and 5 match the postResult calls in processAdTasks.
			switch (msg.what) {
			case 5:
				if (listener != null) {	
					listener.onFailedToReceiveShrinkFSAd(shrinkView);
				}
				setEngineState(AdEngineState.ERefreshAd);
				break;
			case 3:
				setEngineState(AdEngineState.ERefreshAd);
				break;
			case 4:
				if (listener != null) {	
						listener.onReceiveShrinkFSAd(shrinkView);	
				}
				logger.debug("++ onDisplayShrinkFSAd");
				Bitmap bitMap = (Bitmap) msg.obj;
				shrinkView.setImageBitmap(bitMap);
					
				// Case 4 then falls through to default, which only breaks.
				setEngineState(AdEngineState.ESendShrinkFSImpTrack);
				logger.debug("-- onDisplayShrinkFSAd");
			default:
				break;
		}
		if(msg != null){
			// Drops any still-queued messages with the same code, so duplicate results are handled
			// once.
			handler.removeMessages(msg.what);
		}
		return true;
	}

	@Override
	public final void stopAndRetry() {
		running = false;
		// The loops see these flags within one 50 ms pass, or after a refresh sleep that is in
		// progress ends.
		stopRequested = true;
		if(engine != null){
			if (retryTimer == null) {
				retryTimer = new Timer();
			}
			// Retries after 15 seconds, but only if an engine was started. Every retry runs on
			// the one Timer thread of this handler.
			retryTimer.schedule(new RetryTask(this), 15000);
		}
	}
}
