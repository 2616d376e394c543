/*
 * Runs an ad-fetching state machine on two background threads and shows the results in a content
 * view. A receive thread polls mRunState every 50 ms. It requests an XML ad description, downloads
 * image material for jpg, png or gif ads, posts the result to a Handler, sends the impression
 * report and each third-party impression URL, then sleeps for the refresh time and starts over. A
 * click thread polls mClickStatus the same way and sends click reports once onTouchEvent or
 * onClickBackground sets it. The Handler callback runs on the looper of the thread that built the
 * engine; it shows content, calls the AdListener and moves the receive thread on by writing
 * mRunState. XmlEngine fills the parsed ad fields in place as StringBuffers, and resetAdserverInfo
 * empties most of them before each parse.
 */
package com.ixrilix.android.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.LinkedList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * AdEngine.java
 * Core class-Ads retrieve engine.
 */
public class AdEngine implements Handler.Callback {

	///broadcast message handler
	private Handler					mMsgHandler;
	///current status
	private ERecvAdStatus			mRunState = ERecvAdStatus.EReceiveAd;
	///click track status
	private EClkTrack				mClickStatus = EClkTrack.EIdle;
	/**
	 * Derived from mAdType in readAdserverInfo; it selects the download path in onGetImgMaterial
	 * and the content type in onDisplayAd.
	 */
	private Common.EAdModel			mAdModel = Common.EAdModel.EAdNONE;
	
	///adserver info from network
	private StringBuffer			mXmlVer = new StringBuffer();
	/**
	 * Compared case-insensitively with txt, jpg, png and gif; any other value, including empty,
	 * makes the ad invalid.
	 */
	private StringBuffer			mAdType = new StringBuffer();
	/**
	 * Opened in a browser on a background click; setDefaultUrl can also fill it.
	 */
	private StringBuffer			mAdClickUrl = new StringBuffer();
	/**
	 * Prefix for the ad server's impression and click reports, which append a code, ",0,0,0" and
	 * the ma parameters.
	 */
	private StringBuffer			mReportBaseUrl = new StringBuffer();
	/**
	 * Raw third-party track strings; Utils.splitTrackUrl turns each one into its matching list
	 * below.
	 */
	private StringBuffer			mThdImpTrack = new StringBuffer();
	private StringBuffer			mThdClkTrack = new StringBuffer();
	/**
	 * Written to the private file ixrilixFC.fc after every response and sent back as the fc
	 * parameter of the next request.
	 */
	private StringBuffer			mFC = new StringBuffer();
	/**
	 * Refresh delay in seconds; onRefreshAd falls back to 15 when it is not an integer.
	 */
	private StringBuffer			mRefTime = new StringBuffer();
	private StringBuffer			mSmsAddr = new StringBuffer();
	private StringBuffer			mSmsContent = new StringBuffer();
	/**
	 * In the shown code only its emptiness matters: onClickBackground does nothing while it is
	 * empty.
	 */
	private StringBuffer			mSmsType = new StringBuffer();
	private StringBuffer			mImgAddr = new StringBuffer();
	private StringBuffer			mTxtLnkText = new StringBuffer();
	
	//Button info
	private StringBuffer			mBtnType = new StringBuffer();
	/**
	 * X, Y, W and H hold decimal integers in view coordinates; onTouchEvent builds the button's
	 * hit rectangle from them.
	 */
	private StringBuffer			mBtnX = new StringBuffer();
	private StringBuffer			mBtnY = new StringBuffer();
	private StringBuffer			mBtnW = new StringBuffer();
	private StringBuffer			mBtnH = new StringBuffer();
	private StringBuffer			mBtnThdClkTrack = new StringBuffer();
	private StringBuffer			mBtnDownloadUrl = new StringBuffer();
	private StringBuffer			mBtnSmsNumber = new StringBuffer();
	private StringBuffer			mBtnSmsContent = new StringBuffer();
	private StringBuffer			mBtnCallNumber = new StringBuffer();

	/**
	 * Filled once in start() and never reset, so every request and log file name reuses the same
	 * value.
	 */
	private StringBuffer			mAdspaceId = new StringBuffer();
	/**
	 * Stays empty when the device ID is unavailable, so muid is sent blank.
	 */
	private StringBuffer			mIMEI = new StringBuffer();
	private StringBuffer			mPhoneModel = new StringBuffer();
	///objects
	private AdView					mAdView;
	private ContentView				mContentView;
	private Context					mContext;
	private HttpEngine				mHttpEngine = null;
	private AdListener				mAdListener = null;
	private GifEngine				mGifEngine = null;
	///flags
	private boolean					mStart = false;
	private boolean					mStop = false;
	private boolean					mHasAd = false;
	/**
	 * False until the first display; it then selects the refresh variants of the listener
	 * callbacks.
	 */
	private boolean					mRefreshAd = false;
	
	///Lists
	private LinkedList<String>		mThdClkTrackList = new LinkedList<String>();
	/**
	 * Consumed from the tail by removeLast, so URLs are sent in reverse of their split order.
	 */
	private LinkedList<String>		mThdImpTrackList = new LinkedList<String>();
	private LinkedList<String>		mBtnThdClkTrackList = new LinkedList<String>();
	
	///Debug mode: read adserver url from config file
	private boolean 				mDebugMode = false;
	
	/**
	 * The engine does nothing until start() is called; the Handler is bound during construction.
	 */
	public AdEngine(Context context, AdView adview, ContentView contentView) {
		mContext = context;
		mAdView = adview;
		mContentView = contentView;
		init(mContext);
	}
	
	/**
	 * Closes both log files when the engine is garbage-collected.
	 */
	protected void finalize() {
		AdLog.uninitLog();
		AdLog.uninitDebugLog();
	}
	
	private void init(Context context) {
		mHttpEngine = new HttpEngine(context);
		// Handler(Callback) binds to the calling thread's Looper, so handleMessage runs on the
		// thread that constructed the engine, which must therefore have a Looper.
		mMsgHandler = new Handler(this);
	}
	
	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}
	
	public void setPenColor(int aColor) {
		if (null != mContentView) {
			mContentView.setPenColor(aColor);
		}
	}
	
	public void setBackgroundColor(int aColor) {
		if (null != mContentView) {
			mContentView.setBackgroundColor(aColor);
		}
	}

	public void setDefaultImage(Bitmap aDefImage) {
		if (null != mContentView) {
			mContentView.setDefaultImage(aDefImage);
		}
	}

	/**
	 * Setting mSmsType to a non-empty value enables onClickBackground. resetAdserverInfo clears
	 * both fields, so this default lasts only until the next ad response is read.
	 */
	public void setDefaultUrl(String aUrl) {
		mAdClickUrl.setLength(0);
		mAdClickUrl.append(aUrl);
		mSmsType.setLength(0);
		mSmsType.append("2");
	}

	public void setFont(Typeface aFont) {
		if (null != mContentView) {
			mContentView.setFont(aFont);
		}
	}
	
	public void start() {
		// Guarded by mStart, which stop() never clears, so calling start again after stop does not
		// restart the threads.
		if (!mStart) {
			mAdspaceId.append(AdManager.getAdspaceId());
			
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				// Android 10 and later refuse the IMEI to apps; the request then goes without it
				String strImei = tm.getDeviceId();
				if (null != strImei) {
					// If the ID is null or a SecurityException is thrown, mIMEI stays empty.
					mIMEI.append(strImei);
				}
			} catch (SecurityException ex) {
				AdLog.writeLog("No IMEI, err = " + ex.toString());
			}
			
			// Spaces become underscores, so a model "Model X 1" is sent as "Model_X_1".
			mPhoneModel.append(Build.MODEL.replaceAll(" ", "_"));
			
    		AdLog.initLog("IxriLix_"+mAdspaceId + ".txt");
    		AdLog.initDebugLog("IxriLixOutput_" + mAdspaceId + ".txt");

			// The two threads share this object's fields and run until mStop is set.
			RecvAdThread receiveAd = new RecvAdThread();
			ClkTrackThread ctThread = new ClkTrackThread();
			receiveAd.start();
			ctThread.start();
			
			mStart = true;
		}
	}
	
	public void stop() {
		mStop = true;
	}
	
	public boolean hasAd() {
		return mHasAd;
	}
	
	private void setRecvAdStatus(ERecvAdStatus status) {
		mRunState = status;
	}
	
	private void setClkTrackStatus(EClkTrack status) {
		mClickStatus = status;
	}
	
	/**
	 * Message codes: 1 carries displayable content, 2 an error text, 3 a refresh request.
	 * handleMessage interprets them.
	 */
	private void sendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		mMsgHandler.sendMessage(msg);
	}
	
	/**
	 * mSmsAddr, mSmsContent and the device fields are not cleared here; XmlEngine refills the
	 * rest.
	 */
	private void resetAdserverInfo() {
		mXmlVer.setLength(0);
		mAdType.setLength(0);
		mImgAddr.setLength(0);
		mAdClickUrl.setLength(0);
		mReportBaseUrl.setLength(0);
		mThdImpTrack.setLength(0);
		mThdClkTrack.setLength(0);
		mFC.setLength(0);
		mRefTime.setLength(0);
		mTxtLnkText.setLength(0);
		mSmsType.setLength(0);
		mThdClkTrackList.clear();
		mThdImpTrackList.clear();
		mBtnThdClkTrackList.clear();
		
		mBtnType.setLength(0);
		mBtnX.setLength(0);
		mBtnY.setLength(0);
		mBtnW.setLength(0);
		mBtnH.setLength(0);
		mBtnThdClkTrack.setLength(0);
		mBtnDownloadUrl.setLength(0);
		mBtnSmsNumber.setLength(0);
		mBtnSmsContent.setLength(0);
		mBtnCallNumber.setLength(0);
	}
	
	private void readAdserverInfo(InputStream is) throws XmlPullParserException, IOException {
		AdLog.writeLog("++ readAdserverInfo");
		
		XmlEngine xmlEngine = new XmlEngine();
		xmlEngine.parseXmlStream(is);
		xmlEngine.readXmlInfo(mXmlVer, mAdType, mAdClickUrl, mReportBaseUrl, mThdImpTrack, 
				mThdClkTrack, mFC, mRefTime, mSmsAddr, mSmsContent, mSmsType, mImgAddr, mTxtLnkText,
				mBtnType, mBtnX, mBtnY, mBtnW, mBtnH, mBtnThdClkTrack, mBtnDownloadUrl, 
				mBtnSmsNumber, mBtnSmsContent, mBtnCallNumber);

		// For example a type "GIF" matches "gif" and selects EAdGIF.
		if (0 == mAdType.toString().compareToIgnoreCase("txt")) {
			mAdModel = Common.EAdModel.EAdTXT;
		} else if (0 == mAdType.toString().compareToIgnoreCase("jpg")) {
			mAdModel = Common.EAdModel.EAdJPG;
		} else if (0 == mAdType.toString().compareToIgnoreCase("png")) {
			mAdModel = Common.EAdModel.EAdPNG;
		} else if (0 == mAdType.toString().compareToIgnoreCase("gif")) {
			mAdModel = Common.EAdModel.EAdGIF;
		} else {
			mAdModel = Common.EAdModel.EAdNONE;
		}

		// Saved even when empty; the file is then zero-length and the next request sends an empty
		// fc.
		writeFcParams(mFC.toString());
		
		AdLog.writeLog(mAdType + " : ");
		AdLog.writeLog("ImpUrl:" + mThdImpTrack.toString());
		AdLog.writeLog("ClkUrl:" + mAdClickUrl.toString());
		AdLog.writeLog("FC:" + mFC.toString());
		if ((Common.EAdModel.EAdTXT != mAdModel) && (Common.EAdModel.EAdNONE != mAdModel)){
			AdLog.writeLog("ImgAddr:" + mImgAddr.toString());
		}
		AdLog.writeLog("-- readAdserverInfo");
	}
	
	private String setupMaParams()	{
		String maParams = "";
		try {
			String osVer = "Android_" + Build.VERSION.RELEASE;
			// Produces eight comma-separated values with an empty third field, e.g.
			// "&ma=2.0.1,Android_<release>,,Model_X,<resolution>,1,<postal>,<birthday>". Gender
			// EFemale becomes "2" and any other value "1".
			maParams += String.format("&ma=%s,%s,%s,%s,%s,%s,%s,%s",
					"2.0.1",
					osVer,
					"",
					mPhoneModel.toString(),
					AdManager.getResolution(),
					(AdManager.getGender() == AdManager.EGender.EFemale ? "2" : "1"),
					AdManager.getPostalCode(),
					AdManager.getBirthday());

		} catch (Exception ex) {
			// On any failure the suffix is empty, so the reports and the ad request still go out
			// without it.
			String err = "Failed to getMaParams, err = " + ex.toString();
			AdLog.writeLog(err);
			Log.e("IxriLixError", err);
		}

		return maParams;
	}

	/**
	 * Read FC params
	 * @return FC param which is read from file
	 */
	private String readFcParams() {

		String hsFcParam = null;

		FileInputStream fileIs = null;
		InputStreamReader inStream = null;
		try {
			// File.length() is 0 for a missing file; openFileInput then throws and the method
			// returns null.
			File cFileIn = mContext.getFileStreamPath("ixrilixFC.fc");
			// Sized from the byte length, which is at least the number of chars a single-byte or
			// UTF-8 decoding can produce.
			char[] inputBuffer = new char[(int) cFileIn.length()];
			fileIs = mContext.openFileInput("ixrilixFC.fc");
			inStream = new InputStreamReader(fileIs);
			inStream.read(inputBuffer);
			hsFcParam = new String(inputBuffer);
		} catch (Exception ex) {
			AdLog.writeLog("Exceptions in getFcParams 1, err = "
					+ ex.toString());
		} finally {
			try {
				if (null != inStream) {
					inStream.close();
				}
				if (null != fileIs) {
					fileIs.close();
				}
			} catch (IOException ex) {
				AdLog.writeLog("Exceptions in getFcParams 2, err = "
						+ ex.toString());
			}
		}

		return hsFcParam;
	}

	/**
	 * Write FC params to file
	 * 
	 * @param hsFCInfo
	 *            FC value which is read from network
	 */
	private void writeFcParams(String hsFCInfo) {
		AdLog.writeLog("saveFcParams : " + hsFCInfo);
		
		FileOutputStream fileOs = null;
		OutputStreamWriter outStream = null;
		try {
			// MODE_PRIVATE replaces the previous file content rather than appending to it.
			fileOs = mContext.openFileOutput("ixrilixFC.fc",
					Context.MODE_PRIVATE);
			outStream = new OutputStreamWriter(fileOs);
			outStream.write(hsFCInfo);
			outStream.flush();
		} catch (Exception ex) {
			AdLog.writeLog("Exceptions in saveFcParams, err = "
					+ ex.toString());
		} finally {
			try {
				if (null != outStream) {
					outStream.close();
				}
				if (null != fileOs) {
					fileOs.close();
				}
			} catch (IOException ex) {
			}
		}	
	}
	
	private String setupAdserverUrl()
	{
		String fcParams = readFcParams();
		// Before the first response is saved, fcParams is null and %s formats it as the text
		// "null".
		if (null != fcParams)
		{
			// Drop FC params containing spaces
			if (-1 != fcParams.indexOf(" ")){
				fcParams = "";
			}
		}
		
		AdLog.writeLog("FC:" + fcParams);
		
		// cb gets a fresh random number on each call; sp carries the adspace id; muid carries the
		// possibly empty IMEI.
		String adserverUrl = String.format("http://ads.example/a.htm?pv=1" +
							"&sp=%s,0,0,0,0,1,1,10&ec=utf-8&cb=%d&fc=%s&" +
							"ts=%s&stt=4&mpid=200&muid=%s", 
							mAdspaceId, Utils.GetRandomNumber(), 
							fcParams, "1262152690.23", mIMEI.toString());
		adserverUrl += setupMaParams();
		return adserverUrl;
	}
	
	private String setupAdserverUrlFromConfig() {

		FileInputStream fileIs = null;
		InputStreamReader inStream = null;
		String hsPathInfo = null;
		try {
			// The whole file content is used as the request URL, with no parameters added.
			File fd = new File("/sdcard/IxriLixConfig.txt");
			char[] inputBuffer = new char[(int) fd.length()];

			fileIs = new FileInputStream(fd);
			inStream = new InputStreamReader(fileIs);
			inStream.read(inputBuffer);
			hsPathInfo = new String(inputBuffer);
		} catch (Exception ex) {
		} finally {
			try {
				if (null != inStream) {
					inStream.close();
				}
				if (null != fileIs) {
					fileIs.close();
				}
			} catch (Exception ex) {
			}
		}

		return hsPathInfo;
	}	
	
	private void onReceiveAd() {
		AdLog.writeLog("++ onReceiveAd");
		// Going idle first stops the loop from re-entering this step; the next state comes either
		// from below or from the Handler reacting to sendMessage.
		setRecvAdStatus(ERecvAdStatus.EIdle);
		String strAdserverUrl;

		InputStream adserverIs = null;
		try {
			if (mDebugMode) {
				strAdserverUrl = setupAdserverUrlFromConfig();
				// Without a config file no request is made, and the null stream then fails in the
				// parse step.
				if (null != strAdserverUrl) {
					adserverIs = mHttpEngine.requestGet(strAdserverUrl,
							mAdspaceId.toString());
				}
			} else {
				strAdserverUrl = setupAdserverUrl();
				AdLog.writeLog("AdserverUlr:" + strAdserverUrl);
				adserverIs = mHttpEngine.requestGet(strAdserverUrl,
						mAdspaceId.toString());
			}

			// Cleared only after the request returns, so the previous ad's fields stay intact
			// while waiting on the network.
			resetAdserverInfo();

			// Read Ad info from adserver
			readAdserverInfo(adserverIs);

			if (Common.EAdModel.EAdTXT == mAdModel) {
				// Text ads skip the material download and go straight to display on the Handler
				// thread.
				sendMessage(1, mTxtLnkText.toString());
			} else if ((Common.EAdModel.EAdJPG == mAdModel)
					|| (Common.EAdModel.EAdPNG == mAdModel)
					|| (Common.EAdModel.EAdGIF == mAdModel)) {
				setRecvAdStatus(ERecvAdStatus.EGetImgMaterial);
			} else {
				// Routed to the catch block, which reports failure through message 2, so the loop
				// moves to ERefreshAd.
				throw new XmlPullParserException("Invalidate mAdModel");
			}
			
			// Split thirdparty's track-url to list.
			Utils.splitTrackUrl(mThdClkTrack.toString(), mThdClkTrackList);
			// The impression list is drained later by this same thread, so filling it after the
			// next state is chosen still comes before its use.
			Utils.splitTrackUrl(mThdImpTrack.toString(), mThdImpTrackList);
			Utils.splitTrackUrl(mBtnThdClkTrack.toString(), mBtnThdClkTrackList);
		} catch (Exception ex) {
			String err = "Exceptions in onReceiveAd, err = " + ex.toString();
			sendMessage(2, err);
			AdLog.writeLog(err);
			Log.e("IxriLixError", err);
		} finally {
			// Runs on success and on failure, so the response stream is always handed to
			// closeStream.
			mHttpEngine.closeStream(adserverIs);
			AdLog.writeLog("-- onReceiveAd");
		}
	}
	
	/**
	 * Download Ad Material
	 */
	private void onGetImgMaterial() {
		AdLog.writeLog("++ onGetImgMaterial");
		// If no message is sent, the state stays idle; every branch below sends either 1 or 2.
		setRecvAdStatus(ERecvAdStatus.EIdle);
		InputStream imgMaterialIs = null;
		try {
			// Open input stream to acquire the Ad Material
			imgMaterialIs = mHttpEngine.requestGet(mImgAddr.toString());

			if (Common.EAdModel.EAdJPG == mAdModel) {
				Bitmap bmp = Utils.convertStreamToBitmap(imgMaterialIs);
				if (null == bmp) {
					sendMessage(2, "JPG AdMaterial is null");
				} else {
					sendMessage(1, bmp);
				}
			} else if (Common.EAdModel.EAdPNG == mAdModel) {
				Bitmap bmp = Utils.convertStreamToBitmap(imgMaterialIs);
				if (null == bmp) {
					sendMessage(2, "PNG AdMaterial is null");
				} else {
					sendMessage(1, bmp);
				}
			} else if (Common.EAdModel.EAdGIF == mAdModel) {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				// Reads one byte per call until read() returns -1, then decodes the whole buffered
				// file at once.
				while (true) {
					int theData = imgMaterialIs.read();
					if (-1 == theData) {
						mGifEngine = GifEngine.CreateGifImage(outStream.toByteArray());
						if (null != mGifEngine) {
							sendMessage(1, mGifEngine);
						} else {
							sendMessage(2, "GIF AdMaterial is null");
						}
						outStream.close();
						break;
					}
					outStream.write(theData);
				}
			}
		} catch (Exception ex) {
			String err = "Failed to get ad material, err = " + ex.toString();
			sendMessage(2, err);
			AdLog.writeLog(err);
			Log.e("IxriLixError", err);
		} finally {
			mHttpEngine.closeStream(imgMaterialIs);
			AdLog.writeLog("-- onGetImgMaterial, AdModel = " + mAdModel);
		}
	}
	
	/**
	 * Display Ad
	 * @param msg
	 */
	private void onDisplayAd(Message msg) {
		AdLog.writeLog("++ onDisplayAd, mAdModel = " + mAdModel);
		
		// The listener is notified before the view content changes.
		if (null != mAdListener) {
			if (mRefreshAd) {
				mAdListener.onRefreshAd(mAdView);
			} else {
				mAdListener.onReceiveAd(mAdView);
			}
		}

		mRefreshAd = true;
		
		if (Common.EAdModel.EAdTXT == mAdModel) {
			// Text content comes from the field, not msg.obj, though message 1 also carries the
			// same text.
			mContentView.setContent(mTxtLnkText.toString());
		} else if ((Common.EAdModel.EAdJPG == mAdModel)
				|| (Common.EAdModel.EAdPNG == mAdModel)) {
			mContentView.setContent((Bitmap) msg.obj);
		} else if (Common.EAdModel.EAdGIF == mAdModel) {
			mContentView.setContent((GifEngine) msg.obj);
		}
		
		// Flag means we have an Ad now
		mHasAd = true;
		// Handing control back to the receive thread, which is polling this state.
		setRecvAdStatus(ERecvAdStatus.ESendImpTrack);

		AdLog.writeLog("-- onDisplayAd");
	}
	
	/**
	 * Send impression track-url to adserver
	 */
	private void onSendImpTrack() {
		AdLog.writeLog("++ onSendImpTrack");
		try {
			String strMaParamForAd = setupMaParams();

			// Impression reports append "2" where click reports append "1" and button clicks
			// "200".
			String impTrackUrl = mReportBaseUrl.toString() + "2" + ",0,0,0" + strMaParamForAd;
			mHttpEngine.requestSend(impTrackUrl);
		} catch (Exception ex) {
			String err = "Exceptions in onSendImpTrack, err = " + ex.toString();
			AdLog.writeLog(err);
			Log.e("IxriLixError", err);
		} finally {
			// Set in finally, so a failed report still moves on to the third-party list.
			setRecvAdStatus(ERecvAdStatus.ESendThdImpTrack);
			AdLog.writeLog("-- onSendImpTrack");
		}
	}
	
	/**
	 * Send TP Imp track-url to TP
	 */
	private void onSendThdImpTrack() {
		setRecvAdStatus(ERecvAdStatus.EIdle);
		// Each pass sends one URL and sets ESendThdImpTrack again, so a list of three takes three
		// loop passes of at least 50 ms each.
		int size = mThdImpTrackList.size();
		AdLog.writeLog("++ onSendThdImpTrack, Size of list is " + size);
		if (0 < size) {
			try {
				String impTrackUrl = mThdImpTrackList.get(size-1);
				mThdImpTrackList.removeLast();
				mHttpEngine.requestSend(impTrackUrl);
			} catch (Exception ex) {
				String err = "Failed to onSendThdImpTrack, err = " + ex.toString();
				AdLog.writeLog(err);
				Log.e("IxriLixError", err);
			} finally {
				setRecvAdStatus(ERecvAdStatus.ESendThdImpTrack);
			}
		} else {
			// Send to refresh Ad state
			sendMessage(3, "RefreshAd");
		}
		AdLog.writeLog("-- onSendThdImpTrack");
	}
	
	/**
	 * Send ClickTrack url to adserver
	 */
	private void onSendClkTrack() {
		AdLog.writeLog("++ onSendClkTrack");
		// Idle while sending, so the click loop doesn't start this step again; a new click
		// arriving meanwhile is overwritten by the finally block.
		setClkTrackStatus(EClkTrack.EIdle);
		try {
			String strMaParamForAd = setupMaParams();

			String clickTrackUrl = mReportBaseUrl.toString() + "1" + ",0,0,0"
					+ strMaParamForAd;
			mHttpEngine.requestSend(clickTrackUrl);
		} catch (Exception ex) {
			String err = "Exceptions in onSendClkTrack, err = " + ex.toString();
			AdLog.writeLog(err);
			Log.e("IxriLixError", err);
		} finally {
			setClkTrackStatus(EClkTrack.ESendThdClkTrack);
			AdLog.writeLog("-- onSendClkTrack");
		}
	}
	
	/**
	 * Send TP Clk track-url to 3rd Party
	 */
	private void onSendThdClkTrack() {
		setClkTrackStatus(EClkTrack.EIdle);
		int size = mThdClkTrackList.size();
		AdLog.writeLog("++ onSendThdClkTrack, Size of list is " + size);

		// On an empty list the state remains EIdle, which ends the click chain.
		if (0 < size) {
			try {
				String clkTrackUrl = mThdClkTrackList.get(size-1);
				mThdClkTrackList.removeLast();
				mHttpEngine.requestSend(clkTrackUrl);
			} catch (Exception ex) {
				String err = "Failed to onSendThdClkTrack, err = " + ex.toString();
				AdLog.writeLog(err);
				Log.e("IxriLixError", err);
			} finally {
				setClkTrackStatus(EClkTrack.ESendThdClkTrack);
				AdLog.writeLog("-- onSendThdClkTrack");
			}
		}
	}
	
	/**
	 * Send button ClickTrack url to adserver
	 */
	private void onSendBtnClkTrack() {
		AdLog.writeLog("++ onSendBtnClkTrack");
		setClkTrackStatus(EClkTrack.EIdle);
		try {
			String strMaParamForAd = setupMaParams();

			String clickTrackUrl = mReportBaseUrl.toString() + "200" + ",0,0,0" + strMaParamForAd;
			mHttpEngine.requestSend(clickTrackUrl);
		} catch (Exception ex) {
			String err = "Exceptions in onSendBtnClkTrack, err = " + ex.toString();
			AdLog.writeLog(err);
			Log.e("IxriLixError", err);
		} finally {
			setClkTrackStatus(EClkTrack.ESendBtnThdClkTrack);
			AdLog.writeLog("-- onSendBtnClkTrack");
		}
	}
	
	/**
	 * Send TP button Clk track-url to 3rd Party
	 */
	private void onSendBtnThdClkTrack() {
		setClkTrackStatus(EClkTrack.EIdle);
		int size = mBtnThdClkTrackList.size();
		AdLog.writeLog("++ onSendBtnThdClkTrack, Size of list is " + size);

		if (0 < size) {
			try {
				String clkTrackUrl = mBtnThdClkTrackList.get(size-1);
				mBtnThdClkTrackList.removeLast();
				mHttpEngine.requestSend(clkTrackUrl);
			} catch (Exception ex) {
				String err = "Failed to onSendBtnThdClkTrack, err = " + ex.toString();
				AdLog.writeLog(err);
				Log.e("IxriLixError", err);
			} finally {
				setClkTrackStatus(EClkTrack.ESendBtnThdClkTrack);
				AdLog.writeLog("-- onSendBtnThdClkTrack");
			}
		}
	}
	
	/**
	 * Pause thread with the RefreshTime period
	 */
	private void onRefreshAd() {
		AdLog.writeLog("++ onRefreshAd");
		//sleep thread
		int refTime = 15; // 15 seconds
		try {
			refTime = Integer.valueOf(mRefTime.toString());
		} catch (Exception ex) {
			// keep the default refresh time
		}
		try {
			// A negative delay makes Thread.sleep throw IllegalArgumentException; it is caught and
			// the next cycle starts at once.
			Thread.sleep(refTime*1000);
		} catch (Exception ex) {
		} finally {
			setRecvAdStatus(ERecvAdStatus.EReceiveAd);
			AdLog.writeLog("-- onRefreshAd, delay = " + refTime);
		}
	}
	
	/**
	 * Handle callback function
	 * Use this function to display message
	 */
	public boolean handleMessage(Message msg) {
		// Returning true tells the Handler the message is consumed; unknown codes are ignored.
		switch (msg.what) {
		case 1:
			onDisplayAd(msg);
			break;
		case 2:
			if (null != mAdListener) {
				if (mRefreshAd) {
					mAdListener.onFailedToRefreshAd(mAdView);
				} else {
					mAdListener.onFailedToReceiveAd(mAdView);
				}
			}
			mHasAd = false;
			// After a failure the receive thread waits the refresh time and then requests a new
			// ad.
			setRecvAdStatus(ERecvAdStatus.ERefreshAd);
			break;
		case 3:
			setRecvAdStatus(ERecvAdStatus.ERefreshAd);
			break;
		}
		return true;
	}
	
	public void onClickBackground()
	{
		//thread sending
		AdLog.writeLog("++ onClick");
		// Both the parsed response and setDefaultUrl can make it non-empty; an empty click URL
		// still sets the track state but opens nothing.
		if (mSmsType.length() > 0) {
			openBrowser(mAdClickUrl.toString());
			setClkTrackStatus(EClkTrack.ESendClkTrack);
			AdLog.writeLog("-- onClick");
		}
	}
	
	public void onTouchEvent(MotionEvent event) {
		float fX = event.getX();
		float fY = event.getY();

		if (mBtnType.length() > 0) {
			// Once a button type is present, these fields must hold integers; a parse failure is
			// not caught here.
			int iX = Integer.valueOf(mBtnX.toString());
			int iY = Integer.valueOf(mBtnY.toString());
			int iW = Integer.valueOf(mBtnW.toString());
			int iH = Integer.valueOf(mBtnH.toString());

			// Right and bottom edges are exclusive: X=10, Y=5, W=100, H=40 gives
			// Rect(10,5,110,45), so a touch at (109,44) hits the button and (110,20) counts as a
			// background click.
			Rect theRect = new Rect(iX, iY, iX + iW, iY + iH);
			if (theRect.contains((int) fX, (int) fY)) {
				// The button report is queued before the action starts, whichever of the three
				// types matches.
				setClkTrackStatus(EClkTrack.ESendBtnClkTrack);

				if (mBtnType.toString().equalsIgnoreCase("down")) {
					// Download
					openBrowser(mBtnDownloadUrl.toString());
				} else if (mBtnType.toString().equalsIgnoreCase("sms")) {
					// Sms
					if (null == mAdListener || mAdListener.OnRecvSms(mAdView, "SMS:"
							+ mBtnSmsContent + " To:" + mBtnSmsNumber)) {
						// The SMS composer opens when there is no listener or OnRecvSms returns
						// true; a false return suppresses it.
						sendSms(mBtnSmsNumber.toString(), mBtnSmsContent.toString());
					}
				} else if (mBtnType.toString().equalsIgnoreCase("call")) {
					// Call
					makeCall(mBtnCallNumber.toString());
				}
			} else {
				onClickBackground();
			}
		} else {
			onClickBackground();
		}
	}
	
	private void sendSms(String aNumber, String aContent)
	{
		AdLog.writeLog("++ sendSms<"+aNumber+","+aContent+">");
		Uri uri = Uri.parse("smsto:"+aNumber);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", aContent);
		mContext.startActivity(it);
		AdLog.writeLog("-- sendSms");
	}
	
	private void makeCall(String hsNumber) {
		Uri pbUrl = Uri.parse("tel:"+hsNumber);
		// ACTION_DIAL only fills in the dialer; the user must still place the call.
		Intent it = new Intent(Intent.ACTION_DIAL, pbUrl);
		mContext.startActivity(it);
	}
	
	private void openBrowser(String hsUrl)
	{
		// An empty URL opens nothing.
		if (hsUrl.length() > 0) {
			Uri uri = Uri.parse(hsUrl);
			Intent myIntent = new Intent(Intent.ACTION_VIEW, uri);
			mContext.startActivity(myIntent);
		}
	}
	
	/**
	 * Thread to receive Ad
	 *
	 */
	class RecvAdThread extends Thread {

		
		/**
		 * 构造函数
		 */
		public RecvAdThread() {
		}
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		
		public void run() {
			// Each pass runs at most one step for the current state; in EIdle it only sleeps until
			// another thread changes the state.
			while (!mStop) {
				switch (mRunState) {
				case EReceiveAd:
					onReceiveAd();
					break;
				case EGetImgMaterial:
					onGetImgMaterial();
					break;
				case ESendImpTrack:
					onSendImpTrack();
					break;
				case ESendThdImpTrack:
					onSendThdImpTrack();
					break;
				case ERefreshAd:
					onRefreshAd();
					break;
				}
				
				//sleep to release CPU
				try {
					Thread.sleep(50);	
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Mirrors RecvAdThread for mClickStatus: a click report step, then one pass per third-party
	 * URL until its list is empty.
	 */
	class ClkTrackThread extends Thread {

		
		/**
		 * 构造函数
		 */
		public ClkTrackThread() {
		}
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		
		public void run() {
			while (!mStop) {
				switch (mClickStatus) {
				case ESendClkTrack:
					onSendClkTrack();
					break;
				case ESendThdClkTrack:
					onSendThdClkTrack();
					break;
				case ESendBtnClkTrack:
					onSendBtnClkTrack();
					break;
				case ESendBtnThdClkTrack:
					onSendBtnThdClkTrack();
					break;
				}
				
				//sleep to release CPU
				try {
					Thread.sleep(50);	
				} catch (InterruptedException e) {
				}
			}
		}
	}
	/**
	 * Ads Displaying status
	 */
	public enum ERecvAdStatus
	{
		/**
		 * Order of a normal cycle: EReceiveAd, EGetImgMaterial for image ads, ESendImpTrack,
		 * ESendThdImpTrack repeated per URL, then ERefreshAd.
		 */
		EReceiveAd,
		EGetImgMaterial,
		ESendImpTrack,
		ESendThdImpTrack,
		ERefreshAd,
		/**
		 * Parks the receive loop while a step runs or while a Handler message is pending.
		 */
		EIdle
	}
	
	public enum EClkTrack
	{
		/**
		 * ESendClkTrack and ESendBtnClkTrack are set from touch handling; each leads into its own
		 * third-party state.
		 */
		ESendClkTrack, 
		ESendThdClkTrack,
		ESendBtnClkTrack,
		ESendBtnThdClkTrack,
		/**
		 * Both the start state and the end of every click chain.
		 */
		EIdle
	}
}
