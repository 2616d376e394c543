/*
 * Runs a banner ad's life cycle on two polling loops and passes the results to registered AdView
 * objects. processAdStateLoop moves engineState through several steps: it requests and parses an
 * ad, loads its image from a cached copy under /sdcard/ad/bnImg or from a fresh download, sends
 * impression tracks, then waits before the next request. processTrackQueue separately moves
 * trackState through the click and button-click tracking requests. Outcomes are reported through
 * setStatus with codes 1, 2 and 3, the same values handleMessage switches on to show content,
 * notify the listener and move the engine on. A map from image URL to downloaded file is saved to
 * ixrilixBNImgs.fc and rebuilt before each image load.
 */
package com.ixrilix.android.ads.shrink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.ixrilix.android.ads.AdEngine;
import com.ixrilix.android.ads.AdEngineState;
import com.ixrilix.android.ads.AdManager;
import com.ixrilix.android.ads.AdType;
import com.ixrilix.android.ads.GifImage;
import com.ixrilix.android.ads.TrackState;
import com.ixrilix.android.ads.Utils;
import com.ixrilix.android.ads.views.AdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

public final class AdRequestTask extends AdManagerBase {

	/**
	 * Views that receive every displayed ad and every listener callback; addAdView fills it and
	 * also makes this object their controller.
	 */
	private LinkedList adViews;
	/**
	 * Maps an image URL to the absolute path of its downloaded copy. It is rebuilt from
	 * ixrilixBNImgs.fc for each received image ad and extended by downloadBannerImg.
	 * cleanBannerImgDir uses it to decide which files survive.
	 */
	private HashMap localImgPaths;
	/**
	 * While false, the EReceiveAd state is left in place and checked again every 50 ms instead of
	 * requesting an ad.
	 */
	private boolean receiveEnabled;
	/**
	 * Pixel size of the last decoded image. It stays zero until one is loaded, and while zero
	 * handleTouch uses an empty button area.
	 */
	private int materialHeight;
	private int materialWidth;

	public AdRequestTask(Context context) {
		super(context);
		adViews = new LinkedList();
		localImgPaths = new HashMap();
		materialWidth = 0;
		materialHeight = 0;
		receiveEnabled = true;
	}

	private void setMaterialSize(int width, int height) {
		materialWidth = width;
		materialHeight = height;
	}
    /**
     * Copies the image at url into a new file, records and saves the mapping, and returns a stream
     * over the local copy. If the copy fails, the caller still gets a readable stream through the
     * fallback in the outer catch.
     */
    private InputStream downloadBannerImg(String url)
    {
        InputStream inputstream = null;
        boolean written = false;
        FileOutputStream fileoutputstream = null;
        try
        {
            logger.debug(Utils.concatString(new Object[] {
                "++ start to download Banner Img file", url
            }));
            // cleanBannerImgDir builds its paths from this same string, so the absolute paths
            // stored in localImgPaths compare equal to the files it lists there.
            File imgDir = new File("/sdcard/ad/bnImg");
            if(!imgDir.exists())
                imgDir.mkdirs();
            inputstream = httpHelper.openStream(url);
            // The name is a yyyyMMddHHmmss timestamp followed by bnImg.tmp. Two downloads in the
            // same second get the same name, which is why an existing file is deleted first.
            File imgFile = new File(imgDir, Utils.concatString(new Object[] {
                Utils.getNowTime("yyyyMMddHHmmss"), "bnImg.tmp"
            }));
            if(imgFile.exists())
                imgFile.delete();
            try
            {
                fileoutputstream = new FileOutputStream(imgFile);
                byte buffer[] = new byte[16384];
                int length;
                // The loop stops when read returns -1 at the end of the stream, and also on a
                // zero-length read. written records whether any byte arrived.
                while((length = inputstream.read(buffer)) > 0) 
                {
                    fileoutputstream.write(buffer, 0, length);
                    written = true;
                }
            }
            catch(Exception exception1)
            {
                exception1.printStackTrace();
                if(imgFile.exists())
                    imgFile.delete();
                throw exception1;
            }
            finally
            {
                // The remote stream is closed only once bytes were copied. When nothing arrived it
                // stays open, so the outer catch can still return it.
                if(written)
                    httpHelper.closeStream(inputstream);
                Utils.closeStream(fileoutputstream);
            }
            // an empty reply is no image: the untouched remote stream is handed back below
            if(!written)
                throw new IOException("Banner Img is empty");
            // Recorded and saved before returning, so the next cache-list rebuild in
            // processAdStateLoop finds this copy.
            localImgPaths.put(url, imgFile.getAbsolutePath());
            saveLocalBannerImgList();
            // The caller reads the local copy; the remote stream is already closed at this point.
            return new FileInputStream(imgFile.getAbsolutePath());
        }
        catch(Exception exception)
        {
            String s1 = Utils.concatString(new Object[] {
                "Failed to download Banner Img file, err = ", exception.toString()
            });
            logger.debug(s1);
            Log.e("IxriLixError", s1);
            // fall back to the untouched remote stream, or request it again
            if(!written && inputstream != null)
                return inputstream;
            else
                return httpHelper.openStream(url);
        }
    }

	/**
	 * Runs for EGetImgMaterial. It first drops engineState to EIdle so the step does not repeat,
	 * then takes the image from the cached file or downloads it. It decodes the image by adType,
	 * stores its size for handleTouch, and reports status 1 with the decoded object or status 2
	 * with a message. For text or empty ad types no stream is opened and no status is set.
	 */
	private void loadImgMaterial() {
		logger.debug("++ onGetImgMaterial");
		setEngineState(AdEngineState.EIdle);
		InputStream inputstream = null;
		try {
			String imgUrl;
			imgUrl = imgAddr.toString();
			if (AdType.EAdNONE == adType || AdType.EAdTXT == adType) {
				// no image to load for text or empty ads
			} 
			else if (localImgPaths.containsKey(imgUrl)) {
				inputstream = new FileInputStream(
						(String) localImgPaths.get(imgUrl));
				logger.debug("++ load local banner img");
			} 
			else {
				inputstream = downloadBannerImg(imgUrl);
				logger.debug("++ load remote banner img");
			}
            if(AdType.EAdJPG == adType)
            {
                Bitmap bitmap1 = Utils.convertStreamToBitmap(inputstream);
                if(bitmap1 != null)
                {
                    setMaterialSize(bitmap1.getWidth(), bitmap1.getHeight());
                    setStatus(1, bitmap1);
                } else
                {
                    setStatus(2, "JPG AdMaterial is null");
                }
            } else
            if(AdType.EAdPNG == adType)
            {
                Bitmap bitmap = Utils.convertStreamToBitmap(inputstream);
                if(bitmap != null)
                {
                    setMaterialSize(bitmap.getWidth(), bitmap.getHeight());
                    setStatus(1, bitmap);
                } else
                {
                    setStatus(2, "PNG AdMaterial is null");
                }
            } else
            if(AdType.EAdGIF == adType)
            {
                // GIF data is buffered whole, one byte per read, because GifImage.decode takes a
                // byte array.
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                do
                {
                    int b = inputstream.read();
                    if(b == -1)
                    {
                        byte imgData[] = bytearrayoutputstream.toByteArray();
                        if(imgData != null)
                        {
                            GifImage gifimage = GifImage.decode(imgData);
                            setMaterialSize(gifimage.getWidth(), gifimage.getHeight());
                            setStatus(1, gifimage);
                        }
                        break;
                    }
                    bytearrayoutputstream.write(b);
                } while(true);
                bytearrayoutputstream.close();
            } 
		} catch (Exception exception) {
			String s1 = Utils.concatString(new Object[] {
					"Failed to get ad material, err = ",
					exception.toString() });
			if (s1.contains("Null"))
				s1 = (new StringBuilder(java.lang.String.valueOf(s1))).append(1)
						.toString();
			setStatus(2, s1);
			logger.debug(s1);
			Log.e("IxriLixError", s1);
		} 
        finally 
        {
            // Runs on every path, including text ads where the stream is still null.
            httpHelper.closeStream(inputstream);
            logger.debug(Utils.concatString(new Object[] {
                "-- onGetImgMaterial, AdModel = ", adType
            }));
        }
	}

	/**
	 * Deletes every file in the image folder whose absolute path is not a value of localImgPaths.
	 * Entries dropped during the cache-list rebuild (missing or timed out) therefore lose their
	 * files, and an empty map removes them all. Nothing happens if the folder does not exist.
	 */
	private void cleanBannerImgDir() {
		File file = new File("/sdcard/ad/bnImg");
		File file1;
		if (file.exists()) {
			File afile[] = file.listFiles();
			// null when the folder cannot be listed; nothing is deleted then
			if (afile == null)
				return;
			int i = afile.length;
			for (int j = 0; j < i; j++) {
				file1 = afile[j];
				if (!localImgPaths.containsValue(file1.getAbsolutePath())) {
					file1.delete();
				}
			}

		}
	}

	/**
	 * Rewrites ixrilixBNImgs.fc in private mode from the whole map, replacing the earlier list.
	 * Write errors are only logged, which leaves the file behind the in-memory map until the next
	 * successful save.
	 */
	private void saveLocalBannerImgList() {
	      logger.debug("saveLocalBannerImgList");
	      OutputStreamWriter outputstreamwriter = null;
	      FileOutputStream fileoutputstream = null;
	      try
	      {
	          fileoutputstream = context.openFileOutput("ixrilixBNImgs.fc", 0);
	          outputstreamwriter = new OutputStreamWriter(fileoutputstream);
	          // one entry per line: <url>|||<local path>
	          Iterator iterator = localImgPaths.keySet().iterator();
	          do
	          {
	              if(!iterator.hasNext())
	                  break;
	              String s = (String)iterator.next();
	              outputstreamwriter.write(s);
	              outputstreamwriter.write("|||");
	              outputstreamwriter.write((String)localImgPaths.get(s));
	              outputstreamwriter.write("\n");
	          } while(true);
	          outputstreamwriter.flush();
	      }
	      catch(Exception exception)
	      {
	          logger.debug(Utils.concatString(new Object[] {
	              "Exceptions in saveLocalBannerImgList, err = ", exception.toString()
	          }));
	      }
	      finally
	      {
	          try
	          {
	              if(outputstreamwriter != null)
	                  outputstreamwriter.close();
	              if(fileoutputstream != null)
	                  fileoutputstream.close();
	          }
	          catch(IOException ioexception)
	          {
	          }
	      }
	}

	/**
	 * Replaces the id instead of appending to it, so each request carries the current AdManager
	 * value.
	 */
	@Override
	protected final void applyAdspaceId() {
		adspaceId.setLength(0);
		adspaceId.append(AdManager.getAdspaceId());
	}

	/**
	 * Polls trackState every 50 ms until stopped or cancelled. A click from onClick runs
	 * ESendClkTrack and then drains clkThdList; a button touch from handleTouch runs
	 * ESendBtnClkTrack and then drains btnThdList. Each step first sets EIdle, so a step runs once
	 * unless it names the next one. Every failed request is logged and not retried.
	 */
	@Override
	public final void processTrackQueue(TrackLoopState trackloopstate) {
		while (!stopped && !trackloopstate.cancelled) {
			switch (trackState) {
			case ESendClkTrack:
				logger.debug("++ onSendClkTrack");
				setTrackState(TrackState.EIdle);
				try {
					// The track URL is trackBaseUrl, a leading number, fixed fields and
					// timeParams(). Only that leading number differs between the click (1), button
					// click (200) and impression (2) tracks.
					String s = Utils.concatString(new Object[] {
							trackBaseUrl.toString(), "1", ",0,0,0",
							timeParams() });
					httpHelper.sendRequest(s);
					logger.debug(Utils.concatString(new Object[] {
							"send ClkTrack to ", s }));
				} catch (Exception exception) {
					String s4 = Utils.concatString(new Object[] {
							"Exceptions in onSendClkTrack, err = ",
							exception.toString() });
					logger.debug(s4);
					Log.e("IxriLixError", s4);
				}
                finally
                {
                    // Set in finally, so the third-party click tracks go out even when the main
                    // click track failed.
                    setTrackState(TrackState.ESendThdClkTrack);
                    logger.debug("-- onSendClkTrack");
                    
                }
				break;

			case ESendThdClkTrack:
				setTrackState(TrackState.EIdle);
				int i = clkThdList.size();
				boolean flag;
				if (i > 0)
					flag = true;
				else
					flag = false;
				logger.debug(Utils.concatString(new Object[] {
						"++ onSendThdClkTrack, Size of list is ",
						i }));
				if (flag) {
					try {
						// The last URL is taken and removed before sending, so a failed request is
						// dropped, not retried. The list empties from last to first: [a, b, c]
						// sends c, b, a on three passes.
						String s3 = (String) clkThdList.get(i - 1);
						clkThdList.removeLast();
						httpHelper.sendRequest(s3);
						logger.debug(Utils.concatString(new Object[] {
								"send ThdClkTrack to ", s3 }));
					} catch (Exception exception3) {
						String s2 = Utils.concatString(new Object[] {
								"Failed to onSendThdClkTrack, err = ",
								exception3 });
						logger.debug(s2);
						Log.e("IxriLixError", s2);
					} 
	                finally
	                {
	                    // Returning to this state sends the next URL on the following pass. Once
	                    // the list is empty the state stays EIdle and the click chain ends.
	                    setTrackState(TrackState.ESendThdClkTrack);
	                    logger.debug("-- onSendThdClkTrack");
	                    
	                }
				}
				break;

			case ESendBtnClkTrack:
				logger.debug("++ onSendBtnClkTrack");
				setTrackState(TrackState.EIdle);
				try {
					String s1 = Utils.concatString(new Object[] {
							trackBaseUrl.toString(), "200", ",0,0,0",
							timeParams() });

					httpHelper.sendRequest(s1);
					logger.debug(Utils.concatString(new Object[] {
							"send BtnClkTrack to ", s1 }));
				} catch (Exception exception2) {
					String s3 = Utils.concatString(new Object[] {
							"Exceptions in onSendBtnClkTrack, err = ",
							exception2.toString() });
					logger.debug(s3);
					Log.e("IxriLixError", s3);
				} 
                finally
                {
                    // The button's third-party list is filled here, after the main button track,
                    // not in handleTouch.
                    Utils.splitTrackUrl(btnThdUrls.toString(), btnThdList);
                    setTrackState(TrackState.ESendBtnThdClkTrack);
                    logger.debug("-- onSendBtnClkTrack");
                    
                }
				break;

			case ESendBtnThdClkTrack:
				setTrackState(TrackState.EIdle);
				int j = btnThdList.size();
				boolean flag1;
				if (j > 0)
					flag1 = true;
				else
					flag1 = false;
				logger.debug(Utils.concatString(new Object[] {
						"++ onSendBtnThdClkTrack, Size of list is ",
						j }));
				// Same last-to-first draining as the click list; an empty list leaves trackState
				// at EIdle.
				if (flag1) {
					try {
						String s = (String) btnThdList.get(j - 1);
						btnThdList.removeLast();
						httpHelper.sendRequest(s);
						logger.debug(Utils.concatString(new Object[] {
								"send btnthdclktrack to ", s }));
					} catch (Exception exception1) {
						String s4 = Utils.concatString(new Object[] {
								"Failed to onSendBtnThdClkTrack, err = ",
								exception1.toString() });
						logger.debug(s4);
						Log.e("IxriLixError", s4);
					}

					finally {
						setTrackState(TrackState.ESendBtnThdClkTrack);
						logger.debug("-- onSendBtnThdClkTrack");
					}
				}
				break;

			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
			}
		}

	}

	/**
	 * Polls engineState every 50 ms until stopped or cancelled. A normal cycle is: EReceiveAd,
	 * EGetImgMaterial for image ads, display through handleMessage, ESendImpTrack,
	 * ESendThdImpTrack until its list is empty, ERefreshAd, then EReceiveAd again. A failure
	 * reports status 2; handleMessage's case 2 resets the delay to 15 seconds and leads to
	 * ERefreshAd, so the request is tried again after that wait.
	 */
	@Override
	public final void processAdStateLoop(AdLoopState adloopstate) {
		InputStream inputstream = null;

		while (!stopped && !adloopstate.cancelled) {
			switch (engineState) {
			case EReceiveAd:
				// Leaving engineState unchanged makes the loop check this flag again on each 50 ms
				// pass.
				if (!receiveEnabled) {
					break;
				}
				logger.debug("++ onReceiveAd");
				// Cleared first so a failed request does not repeat on the next pass. The next
				// state comes only from the code below or from handleMessage.
				setEngineState(AdEngineState.EIdle);
				inputstream = null;

				try {
					// In debug mode a null URL skips the request, and parseAdStream is then called
					// with a null stream.
					if (AdManager.getDebugMode()) {
						String s2 = buildDebugAdserverUrl();
						if (s2 != null) {
							logger.debug(Utils.concatString(new Object[] {
									"AdserverUrl:", s2 }));
							inputstream = httpHelper.requestAd(s2, adspaceId.toString());
						}
					} else {
						String s = buildAdserverUrl();
						logger.debug(Utils.concatString(new Object[] {
								"AdserverUrl:", s }));
						inputstream = httpHelper.requestAd(s, adspaceId.toString());
					}

					parseAdStream(inputstream);

					if (AdType.EAdTXT == adType) {
						// Text ads need no image, so they report status 1 with the text at once.
						setStatus(1, txtContent.toString());
					} else if (AdType.EAdJPG == adType || AdType.EAdPNG == adType
							|| AdType.EAdGIF == adType) 
                    {
                	    logger.debug("loadLocalBannerImgList");
                	    FileInputStream filestream = null;
                	    InputStreamReader reader = null;
                	    try
                	    {
                		    // The buffer is sized in bytes from the file length, and readChars
                		    // returns how many chars were actually filled. A missing file has
                		    // length 0, and openFileInput then throws.
                		    char[] rawImgListBuffer = new char[(int)context.getFileStreamPath("ixrilixBNImgs.fc").length()];
                		    filestream = context.openFileInput("ixrilixBNImgs.fc");
                		    reader = new InputStreamReader(filestream);
                		    int readLen = readChars(reader, rawImgListBuffer);
                		    
                		    String s5 = new String(rawImgListBuffer, 0, readLen);
                    	    
                    	    // The map is cleared before parsing. A missing or unreadable list
                    	    // therefore leaves it empty, and cleanBannerImgDir below then deletes
                    	    // every cached image.
                    	    localImgPaths.clear();
                    	    
                    	    // one entry per line: <url>|||<local path>
                    	    String[] imgs = s5.split("\n");
                            for (String img: imgs)
                            {
                    	        // A line without the separator yields -1 here and substring
                    	        // throws, which abandons the rest of the list. An empty file
                    	        // splits into one empty line and ends the same way. The first
                    	        // separator wins, so everything after it is taken as the path.
                    	        int splitterPos = img.indexOf("|||");
                    	        String url = img.substring(0, splitterPos);
                    	        String path = img.substring(splitterPos + "|||".length());
                    	        File fp = new File(path);
                                if (fp.exists())
                                {
                                    // An entry is kept only if its file still exists and its name,
                                    // which begins with the download timestamp, is not reported as
                                    // timed out.
                                    if (!com.ixrilix.android.ads.Utils.isCachedFileTimeout(fp.getName()))
                                    {
                                        localImgPaths.put(url, path);
                                    }
                                }
                            }
                	    }
                	    catch(Exception exception5)
                	    {
                		    logger.debug(Utils.concatString(new Object[] {
                		        "Exceptions in loadLocalBannerImgList , err = ",
                                exception5.toString()
                            }));
                	    }
                	    finally
                	    {
                	        try
                	        {
                		        if(reader != null)
                		            reader.close();
                		        if(filestream != null)
                		            filestream.close();
                		        // Runs after the map is rebuilt, so the files of entries dropped
                		        // above are deleted.
                		        cleanBannerImgDir();
                    	    }
                	        catch(IOException ioexception1)
                            {
                		        logger.debug(Utils.concatString(new Object[] {
                                    "Exceptions in loadLocalBannerImgList , err = ",
                                    ioexception1.toString()
                                }));
                            }
                        }
                        
                	    // Set only after the map is ready, so loadImgMaterial sees the rebuilt
                	    // cache.
                	    setEngineState(AdEngineState.EGetImgMaterial);
                    }
                    else
                    {
                        // Any other ad type ends in the catch below as status 2.
                        throw new XmlPullParserException("Invalidate mAdModel");
                    }
                    
					// Reached only for text or image ads, so the third-party lists are filled from
					// the newly parsed URLs.
					splitTrackUrls();
		        }
				catch (Exception exception2) 
				{
                    String s3 = Utils.concatString(new Object[] {
                            "Exceptions in onReceiveAd, err = ",
                            exception2.toString() });
                    setStatus(2, s3);
                    logger.debug(s3);
                    Log.e("IxriLixError", s3);
                }
				finally 
				{
					httpHelper.closeStream(inputstream);
					logger.debug("-- onReceiveAd");
				}
                break;

			case EGetImgMaterial:
                loadImgMaterial();
                break;

			// This step does not pass through EIdle; the finally moves on to third-party
			// impressions whether or not this request succeeded.
			case ESendImpTrack:
				logger.debug("++ onSendImpTrack");

				try {
					String s1 = Utils.concatString(new Object[] {
							trackBaseUrl.toString(), "2", ",0,0,0",
							timeParams() });
					httpHelper.sendRequest(s1);
					logger.debug(Utils.concatString(new Object[] {
							                "send ImpTrack to ", s1 }));
				} catch (Exception exception3) {
					String s6 = Utils.concatString(new Object[] {
							"Exceptions in onSendImpTrack, err = ",
							exception3.toString() });
					logger.debug(s6);
					Log.e("IxriLixError", s6);
				} 
                finally
                {
                    setEngineState(AdEngineState.ESendThdImpTrack);
                    logger.debug("-- onSendImpTrack");
                    
                }
				break;

			case ESendThdImpTrack:
				setEngineState(AdEngineState.EIdle);

				int l = impThdList.size();
				boolean flag3;
				if (l > 0)
					flag3 = true;
				else
					flag3 = false;
				logger.debug(Utils.concatString(new Object[] {
					"++ onSendThdImpTrack, Size of list is ",
					l }));
				if (flag3) {
					try {
						// Drained last to first like the click lists, one URL per pass.
						String s7 = (String) impThdList.get(l - 1);
						impThdList.removeLast();
						
						httpHelper.sendRequest(s7);
						logger.debug(Utils.concatString(new Object[] {
								"send ThdImpTrack to ", s7 }));
					} catch (Exception exception4) 
					{
						String s5 = Utils.concatString(new Object[] {
								"Failed to onSendThdImpTrack, err = ",
								exception4 });

						logger.debug(s5);
						Log.e("IxriLixError", s5);
					} 
	                finally
	                {
	                    setEngineState(AdEngineState.ESendThdImpTrack);
	                }
				} 
				else 
				{						
					// Status 3 is the value that handleMessage's case 3 turns into ERefreshAd,
					// ending the impression chain.
					setStatus(3, "RefreshAd");
				}
                logger.debug("-- onSendThdImpTrack");
                break;

			case ERefreshAd:
				logger.debug("++ onRefreshAd");
				// The default is 15 seconds. refreshSec "30" sleeps 30000 ms, while an empty or
				// non-numeric value keeps 15. A negative value makes Thread.sleep throw, which is
				// caught, so the next request starts at once.
				int k = 15;
				try {
					k = Integer.valueOf(refreshSec.toString()).intValue();
				} catch (Exception exception) {
					// keep the default delay
				}
				try {
					Thread.sleep(k * 1000);
				} catch (Exception exception) {
				} 
                finally 
                {
                    // Set in finally, so even an interrupted wait leads to the next request.
                    setEngineState(AdEngineState.EReceiveAd);
                    logger.debug(Utils.concatString(new Object[] {
                            "-- onRefreshAd, delay = ", k }));
                }
                break;

			}
			try {
				Thread.sleep(50L);
			} catch (InterruptedException interruptedexception) {
			}
		}
	}

	/**
	 * Null is ignored. A view added twice is stored twice and gets each update twice.
	 */
	public final void addAdView(AdView adview) {
		if (adview != null) {
			adViews.add(adview);
			adview.setController(this);
		}
	}

	/**
	 * When the ad defines an action, this maps the button's percentage rectangle onto the part of
	 * the view the image fills after aspect-fit scaling and centring. A touch inside it sets
	 * ESendBtnClkTrack and performs the action; any other touch goes to onClick. If a rate string
	 * fails to parse, the error is logged and the touch is otherwise ignored.
	 */
	public final void handleTouch(AdView adview, MotionEvent motionevent) {
		float touchX = motionevent.getX();
		float touchY = motionevent.getY();
		try {
			if (actionType.length() > 0) {
                Rect rect;
				// Rates are percentages of the displayed image; "25" becomes 0.25.
				float xRate = Float.valueOf(rateX.toString()).floatValue() / 100F;
				float yRate = Float.valueOf(rateY.toString()).floatValue() / 100F;
				float wRate = Float.valueOf(rateW.toString()).floatValue() / 100F;
				float hRate = Float.valueOf(rateH.toString()).floatValue() / 100F;
				// Without both sizes the rect is empty, contains() is false, and every touch falls
				// through to onClick.
				if (adview.getWidth() == 0 || adview.getHeight() == 0
						|| materialWidth == 0 || materialHeight == 0)
					rect = new Rect(0, 0, 0, 0);
				else {
					int left;
					int height;
					int width;
					int top;
					// Case where the view is wider than the image. View 480x50 (ratio 9.6) against
					// image 320x50 (6.4) gives height 50, width round(50/50*320)=320, left
					// round((480-320)/2)=80, top 0.
					if ((adview.getWidth() * 1.0D) / adview.getHeight() > (materialWidth * 1.0D)
							/ materialHeight) {
						height = adview.getHeight();
						width = (int) Math.round(height * 1.0D / materialHeight
								* materialWidth);
						left = (int) Math.round((adview.getWidth() - width) / 2D);
						top = 0;
					} 
                    else 
                    {
						// Otherwise the width fills the view. View 480x80 against image 320x50
						// gives width 480, height round(480/320*50)=75, left 0, top
						// round(5/2.0)=3.
						width = adview.getWidth();
						height = (int) Math.round(width * 1.0D / materialWidth
								* materialHeight);
						left = 0;
						top = (int) Math.round((adview.getHeight() - height) / 2D);
					}

					// Offsets and size are relative to the displayed image. With the 480x75 image
					// at top 3, rates 50, 20, 25 and 40 give Rect(240, 18, 360, 48).
					top += Math.round(yRate * height);
					left += Math.round(xRate * width);
					int btnWidth = Math.round(wRate * width);
					int btnHeight = Math.round(hRate * height);
					rect = new Rect(left, top, left + btnWidth, top + btnHeight);
				}
				// Touch coordinates are truncated to whole pixels.
				if (rect.contains((int) touchX, (int) touchY)) 
				{
					// Set before the action, so the button tracks are sent whichever action
					// follows, including an unrecognised one.
					setTrackState(TrackState.ESendBtnClkTrack);
					if (actionType.toString().equalsIgnoreCase("down")) 
					{
						logger.debug(Utils.concatString(new Object[] { "++ open ",
								openUrl, " with browser" }));
						AdEngine.getAdEngine().openBrowser(
								openUrl.toString());
						logger.debug("-- open browser");
					} 
					else if (actionType.toString().equalsIgnoreCase("sms")) {
						// The listener's answer only decides whether this log line is written; the
						// SMS is sent either way.
						if (listener != null && listener.OnRecvSms(adview, Utils
								.concatString(new Object[] { "SMS:", smsContent,
										" To:", smsNumber }))) 
                        {
							logger.debug(Utils.concatString(new Object[] {
									"++ send sms to number ", smsNumber }));
						}
						AdEngine.getAdEngine().sendSms(smsNumber.toString(),
								smsContent.toString());
						logger.debug("-- send sms");
					} else if (actionType.toString().equalsIgnoreCase("call")) {
						logger.debug(Utils.concatString(new Object[] {
								"++ make call to number ", callNumber }));
						AdEngine.getAdEngine().makeCall(callNumber.toString());
						logger.debug("-- make call");
					}
				} else {
					onClick();
				}
			} else {
				onClick();
			}
		} catch (Exception exception) {
			String s = Utils.concatString(new Object[] {
					"Failed to AdView.onTouchEvent, err = ",
					exception.toString() });
			logger.debug(s);
		}
	}

	/**
	 * Replaces the click target and makes clickFlag non-empty, which onClick requires before it
	 * opens anything.
	 */
	public final void setClickUrl(String s) {
		clickUrl.setLength(0);
		clickUrl.append(s);
		clickFlag.setLength(0);
		clickFlag.append("2");
	}

	/**
	 * Copies the parsed fields into this object's buffers by position after resetFields(), so the
	 * argument order must match the order of the appends below. The type string is matched to txt,
	 * jpg, png or gif ignoring case, and any other value gives EAdNONE. fcInfo is written to
	 * ixrilixFC.fc, the same file loadFcInfo reads and saveFcInfo writes.
	 */
	final void readAdserverInfo(StringBuffer stringbuffer,
			StringBuffer stringbuffer1, StringBuffer stringbuffer2,
			StringBuffer stringbuffer3, StringBuffer stringbuffer4,
			StringBuffer stringbuffer5, StringBuffer stringbuffer6,
			StringBuffer stringbuffer7, StringBuffer stringbuffer8,
			StringBuffer stringbuffer9, StringBuffer stringbuffer10,
			StringBuffer stringbuffer11, StringBuffer stringbuffer12,
			StringBuffer stringbuffer13, StringBuffer stringbuffer14,
			StringBuffer stringbuffer15, StringBuffer stringbuffer16,
			StringBuffer stringbuffer17, StringBuffer stringbuffer18,
			StringBuffer stringbuffer19, StringBuffer stringbuffer20,
			StringBuffer stringbuffer21, StringBuffer stringbuffer22,
			StringBuffer stringbuffer23, StringBuffer stringbuffer24,
			StringBuffer stringbuffer25, StringBuffer stringbuffer26,
			StringBuffer stringbuffer27, StringBuffer stringbuffer28,
			StringBuffer stringbuffer29) {
		resetFields();
		adId.append(stringbuffer);
		adTypeStr.append(stringbuffer1);
		clickUrl.append(stringbuffer2);
		trackBaseUrl.append(stringbuffer3);
		impUrl.append(stringbuffer4);
		clkThdUrls.append(stringbuffer5);
		fcInfo.append(stringbuffer6);
		refreshSec.append(stringbuffer7);
		extraA.append(stringbuffer8);
		extraB.append(stringbuffer9);
		clickFlag.append(stringbuffer10);
		imgAddr.append(stringbuffer11);
		txtContent.append(stringbuffer12);
		actionType.append(stringbuffer13);
		rateX.append(stringbuffer14);
		rateY.append(stringbuffer15);
		rateW.append(stringbuffer16);
		rateH.append(stringbuffer17);
		btnThdUrls.append(stringbuffer18);
		openUrl.append(stringbuffer19);
		smsNumber.append(stringbuffer20);
		smsContent.append(stringbuffer21);
		callNumber.append(stringbuffer22);
		fullScreenImgAddr.append(stringbuffer23);
		extraC.append(stringbuffer24);
		extraD.append(stringbuffer25);
		extraE.append(stringbuffer26);
		extraF.append(stringbuffer27);
		extraG.append(stringbuffer28);
		extraH.append(stringbuffer29);
		if (adTypeStr.toString().compareToIgnoreCase("txt") == 0) {
			adType = AdType.EAdTXT;
		} else if (adTypeStr.toString().compareToIgnoreCase("jpg") == 0) {
			adType = AdType.EAdJPG;
		} else if (adTypeStr.toString().compareToIgnoreCase("png") == 0) {
			adType = AdType.EAdPNG;
		} else if (adTypeStr.toString().compareToIgnoreCase("gif") == 0) {
			adType = AdType.EAdGIF;
		} else {
			adType = AdType.EAdNONE;
		}
		
        writeFile(fcInfo.toString(), "ixrilixFC.fc");
		
		logger.debug((new StringBuilder(java.lang.String.valueOf(adTypeStr
				.toString()))).append(" : ").toString());
		logger.debug(Utils.concatString(new Object[] { "ImpUrl:", impUrl }));
		logger.debug(Utils.concatString(new Object[] { "ClkUrl:", clickUrl }));
		logger.debug(Utils.concatString(new Object[] { "FC:", fcInfo }));
		logger.debug(Utils.concatString(new Object[] { "FullScreenImgAddr:",
				fullScreenImgAddr }));
		if (AdType.EAdTXT != adType && AdType.EAdNONE != adType)
			logger.debug(Utils.concatString(new Object[] { "ImgAddr:", imgAddr }));
		logger.debug("-- readAdserverInfo");
	}

	/**
	 * Takes effect at the loop's next EReceiveAd pass; a request already in progress is not
	 * stopped.
	 */
	final void setReceiveEnabled(boolean flag) {
		receiveEnabled = flag;
	}

	@Override
	protected final String loadFcInfo() {
		return readFile("ixrilixFC.fc");
	}

	/**
	 * Removes one occurrence, so a view added twice stays registered once.
	 */
	public final void removeAdView(AdView adview) {
		if (adview != null && adViews.contains(adview))
			adViews.remove(adview);
	}

	@Override
	protected final void saveFcInfo(String s) {
		writeFile(s, "ixrilixFC.fc");
	}

	/**
	 * Fills the click, impression and button third-party lists from the current ad's URL strings.
	 * processAdStateLoop calls it after each successful parse.
	 */
	final void splitTrackUrls() {
		Utils.splitTrackUrl(clkThdUrls.toString(), clkThdList);
		Utils.splitTrackUrl(impUrl.toString(), impThdList);
		Utils.splitTrackUrl(btnThdUrls.toString(), btnThdList);
	}

	/**
	 * Does nothing while clickFlag is empty. Otherwise it opens clickUrl, refills clkThdList and
	 * sets ESendClkTrack, so processTrackQueue sends the click track and then the third-party
	 * ones.
	 */
	public final void onClick() {
		logger.debug("++ onClick");
		if (clickFlag.length() > 0) {
			logger.debug(Utils.concatString(new Object[] { "++ open ", clickUrl,
					" with browser" }));
			AdEngine.getAdEngine().openBrowser(clickUrl.toString());
			logger.debug("-- open browser");
			Utils.splitTrackUrl(clkThdUrls.toString(), clkThdList);
			setTrackState(TrackState.ESendClkTrack);
			logger.debug("-- onClick");
		}
	}

	/**
	 * Code 1 notifies the listener, shows message.obj or the text in every view, and moves to
	 * ESendImpTrack. Code 2 notifies the listener of failure, resets the delay to 15 seconds and
	 * falls into code 3, which moves to ERefreshAd. Afterwards pending messages with the same what
	 * are removed, and the method returns true.
	 */
	@Override
	public final boolean handleMessage(Message message) {
		switch (message.what) {
		default:
			break;

		case 1:
			if (listener != null) {
				Iterator iterator2 = adViews.iterator();
				do {
					if (!iterator2.hasNext())
						break;

					AdView adview1 = (AdView) iterator2.next();
					// refreshed is false only before the first successful display, so the first
					// callback is onReceiveAd and later ones are onRefreshAd. The failure
					// callbacks use the same flag.
					if (refreshed)
						listener.onRefreshAd(adview1);
					else
						listener.onReceiveAd(adview1);
				} while (true);
			}
			logger.debug(Utils.concatString(new Object[] {
					"++ onDisplayAd, mAdModel = ", adType }));
			refreshed = true;
			Iterator iterator = adViews.iterator();
			do {
				if (!iterator.hasNext())
					break;
				
				AdView adview2 = (AdView) iterator.next();
				
				// Each view is handled separately, so one failing view does not keep the others
				// from updating.
				try {
					if (AdType.EAdTXT == adType) {
						adview2.setContent(txtContent.toString());
					} else if (AdType.EAdJPG == adType || AdType.EAdPNG == adType) {
						// message.obj must be a Bitmap for JPG and PNG, or a GifImage for GIF,
						// matching the objects loadImgMaterial reports.
						adview2.setContent((Bitmap) message.obj);
					} else if (AdType.EAdGIF == adType) {
						adview2.setContent(((GifImage) message.obj).getContent());
					}
				} catch (Exception exception) {
					String s = Utils.concatString(new Object[] {
							"Failed to DisplayAd, err = ",
							exception.toString() });
					Log.e("IxriLixError", s);
				}
			} while (true);
			displayed = true;
			setEngineState(AdEngineState.ESendImpTrack);
			logger.debug("-- onDisplayAd");
			break;

		case 2:
			if (listener != null) {
				Iterator iterator1 = adViews.iterator();
				do {
					if (!iterator1.hasNext())
						break;
					
					AdView adview = (AdView) iterator1.next();
					if (refreshed)
						listener.onFailedToRefreshAd(adview);
					else
						listener.onFailedToReceiveAd(adview);
				} while (true);
			}
			// There is no break, so case 2 continues into case 3 and a failure also schedules the
			// refresh, using the 15-second delay set here.
			displayed = false;
			refreshSec.setLength(0);
			refreshSec.append("15");

		case 3:
			setEngineState(AdEngineState.ERefreshAd);
			break;
		}
		if (message != null) {
			// Drops queued messages with the same what, so duplicates do not repeat the
			// transition.
			handler.removeMessages(message.what);
		}
		return true;
	}

	/**
	 * Reads into the buffer until it is full or the reader ends (one read may return less), and
	 * returns the number of chars read: a cache list sized in bytes holds fewer chars when its
	 * text is multi-byte. The cache-list reads of the shrink, full-screen and video ads use it too.
	 */
	static int readChars(Reader reader, char[] buffer) throws IOException {
		int readLen = 0;
		int n;
		// The loop also stops when read returns 0 or -1 at the end, so a shorter file leaves the
		// rest of the buffer unused.
		while (readLen < buffer.length && (n = reader.read(buffer, readLen, buffer.length - readLen)) > 0) {
			readLen += n;
		}
		return readLen;
	}
}
