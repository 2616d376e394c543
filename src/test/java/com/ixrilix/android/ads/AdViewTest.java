/*
 * Runs a banner AdView inside the game's main layout and points the JVM's HTTP proxy at a local ad
 * server, so every request the view makes (ad fetches, image loads, tracking and report URLs)
 * lands there and can be matched by URL text. Each test queues the ad fields and image the server
 * will return, starts the view, and then drives the main looper until a listener event or a
 * recorded request shows up. Taps, opened intents and drawn pixels are then checked against what
 * was served.
 */
package com.ixrilix.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixleren.cuttherope.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.IxriLixAdServer;

/** The banner AdView as the game's layout holds it, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

	private IxriLixAdServer mServer;
	private Activity mActivity;
	private AdView mAdView;
	/**
	 * Listener callbacks append their names here, so tests can wait on "receive", "refresh",
	 * "failReceive" or "failRefresh".
	 */
	private final List<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		mServer = new IxriLixAdServer(0);
		mServer.start();
		// Going through the proxy lets ads.example, track.example and the other hosts resolve to
		// the local server without any DNS.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getPort()));

		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		mActivity.setContentView(R.layout.main);
		// The adspace id has to be set before the view is built; the first test checks that it
		// comes back as sp=7731 in the request.
		AdManager.setAdspaceId("7731");
		mAdView = new AdView(mActivity);
		((ViewGroup) mActivity.findViewById(R.id.adLayout)).addView(mAdView);
		mAdView.setAdListener(new AdListener() {
			public void onReceiveAd(AdView v) { mEvents.add("receive"); }
			public void onRefreshAd(AdView v) { mEvents.add("refresh"); }
			public void onFailedToReceiveAd(AdView v) { mEvents.add("failReceive"); }
			public void onFailedToRefreshAd(AdView v) { mEvents.add("failRefresh"); }
			// Returning false here, rather than handling the SMS, leaves the view's own handling
			// in place.
			public boolean OnRecvSms(AdView v, String info) { return false; }
		});
	}

	@After
	public void tearDown() {
		// The view is stopped before the server so that no refresh is still in flight against a
		// closed port; the proxy properties are cleared so later tests don't route through it.
		mAdView.stop();
		mServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void showsTheServedImageAndRefreshesAfterItsInterval() throws Exception {
		// A reftime of "1" is the refresh interval, so a second request follows soon after the
		// first ad is shown.
		mServer.setAd(ad("png", "reftime", "1"), png(Color.RED));
		mAdView.start();
		waitFor(() -> mEvents.contains("receive"));
		assertEquals(Color.RED, shownPixel());
		assertTrue(mAdView.hasAd());

		// Swapping the served ad before the interval runs out means the refresh shows green, not
		// the first red image.
		mServer.setAd(ad("png", "reftime", "1"), png(Color.GREEN));
		waitFor(() -> mEvents.contains("refresh"));
		assertEquals(Color.GREEN, shownPixel());
		List<String> requests = mServer.getRequests("http://ads.example/a.htm?");
		// Exactly two ad requests: the first load and one refresh.
		assertEquals(2, requests.size());
		assertTrue(requests.get(0), requests.get(0).contains("sp=7731,"));
	}

	@Test
	public void startsWithoutTheDeviceIdWhereThePhoneRefusesIt() throws Exception {
		TelephonyManager phone = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone refuses the device id, yet the view still has to fetch and show an ad.
		shadowOf(phone).setReadPhoneStatePermission(false);
		mServer.setAd(ad("png"), png(Color.RED));
		mAdView.start();
		waitFor(() -> mEvents.contains("receive"));
	}

	@Test
	public void tapOpensTheLinkAndSendsTheShowAndClickReports() throws Exception {
		// The click tracker lists two URLs joined by "|||", so one tap should produce two requests
		// to track.example/clk.
		mServer.setAd(ad("png", "clickurl", "http://shop.example/item?id=5", "smstype", "1",
				"thdimp", "http://track.example/imp", "thdclk", "http://track.example/clk1|||http://track.example/clk2"),
				png(Color.BLUE));
		mAdView.start();
		waitFor(() -> !mServer.getRequests("http://track.example/imp").isEmpty());
		// The impression URL is fetched once the ad is shown, and together with it exactly one e=2
		// report.
		assertEquals(1, mServer.getRequests("e=2,0,0,0").size());

		tap();
		Intent link = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://shop.example/item?id=5", link.getDataString());
		// Waits for both click trackers, then checks that the tap added exactly one e=1 report.
		waitFor(() -> mServer.getRequests("http://track.example/clk").size() == 2);
		assertEquals(1, mServer.getRequests("e=1,0,0,0").size());
	}

	@Test
	public void textAdShowsItsTextAndAnImageAdAfterItShowsItsImage() throws Exception {
		mAdView.setDefaultImage(R.drawable.icon);
		mServer.setAd(ad("txt", "reftime", "1", "text", "Ropes on sale"), null);
		mAdView.start();
		while (mServer.getRequests("/a.htm").isEmpty()) { // the text arrives before the default image's flip has run
			Thread.sleep(20);
		}
		// Gives the default image's flip time to run after the text has arrived.
		Thread.sleep(200);
		waitFor(() -> mEvents.contains("receive"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// An exact width of 320 and an unspecified height let the view choose its own height; the
		// asserts below need it to be above zero.
		mAdView.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mAdView.layout(0, 0, 320, mAdView.getMeasuredHeight());
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 100, Bitmap.Config.ARGB_8888));
		mAdView.draw(canvas);
		// Only the served text is drawn, once, and the image child has no height, so nothing
		// covers it.
		assertEquals(1, shadowOf(canvas).getTextHistoryCount());
		assertEquals("Ropes on sale", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertTrue(mAdView.getHeight() > 0);
		assertEquals(0, ((ViewGroup) mAdView.getChildAt(0)).getChildAt(0).getHeight()); // no image over the text

		mServer.setAd(ad("png", "reftime", "1"), png(Color.GREEN));
		waitFor(() -> mEvents.contains("refresh"));
		assertEquals(Color.GREEN, shownPixel());
	}

	@Test
	public void downloadButtonOpensItsOwnUrlWhenTheAdHasNoLink() throws Exception {
		// The button area of 2000 by 2000 from (0,0) covers the tap at (10,10). With no clickurl,
		// the button's download URL is what opens.
		mServer.setAd(ad("png", "btntype", "down", "btnx", "0", "btny", "0", "btnw", "2000", "btnh", "2000",
				"btndownurl", "http://apps.example/game.apk", "btnthdclk", "http://track.example/btn"),
				png(Color.BLUE));
		mAdView.start();
		waitFor(() -> mEvents.contains("receive"));

		tap();
		Intent download = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("http://apps.example/game.apk", download.getDataString());
		waitFor(() -> !mServer.getRequests("http://track.example/btn").isEmpty());
		// The button's tracker is fetched along with a single e=200 report.
		assertEquals(1, mServer.getRequests("e=200,0,0,0").size());
	}

	@Test
	public void smsButtonOpensTheComposerWhenTheAppSetNoListener() throws Exception {
		// No listener means nothing goes into mEvents, so the test waits on the show report rather
		// than an event.
		mAdView.setAdListener(null);
		mServer.setAd(ad("png", "btntype", "sms", "btnx", "0", "btny", "0", "btnw", "2000", "btnh", "2000",
				"btnsmsnumber", "5550100", "btnsmscontent", "ROPE"), png(Color.BLUE));
		mAdView.start();
		waitFor(() -> !mServer.getRequests("e=2,0,0,0").isEmpty());

		tap();
		Intent sms = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("ROPE", sms.getStringExtra("sms_body"));
	}

	@Test
	public void undecodableGifIsAFailureAndTheNextAdIsRequested() throws Exception {
		// Bytes that start like a GIF but won't decode must count as a failed receive, and after
		// the 1-second reftime another request follows.
		mServer.setAd(ad("gif", "reftime", "1"), "GIF89a-broken".getBytes("US-ASCII"));
		mAdView.start();
		waitFor(() -> mEvents.contains("failReceive"));
		waitFor(() -> mServer.getRequests("http://ads.example/a.htm?").size() == 2);
	}

	@Test
	public void noAdLeavesTheDefaultImage() throws Exception {
		mAdView.setDefaultImage(R.drawable.icon);
		// No ad is queued on the server, so the first request fails.
		mAdView.start();
		waitFor(() -> mEvents.contains("failReceive"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// After the failure, the pixel shown is still the one from R.drawable.icon, and the view
		// reports that it has no ad.
		assertEquals(Color.rgb(0x33, 0x66, 0xCC), shownPixel());
		assertFalse(mAdView.hasAd());
	}

	/**
	 * Arguments are key, value pairs after the type; for example ad("png", "reftime", "1") gives
	 * {type=png, reftime=1}. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	private static Map<String, String> ad(String type, String... pairs) {
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("type", type);
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put(pairs[i], pairs[i + 1]);
		}
		return fields;
	}

	private static byte[] png(int color) {
		// A solid 320 by 48 image, so any sampled pixel equals the requested color.
		Bitmap bitmap = Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private int shownPixel() {
		// The ad image is the first child of the view's first child; a drawable that is not a
		// BitmapDrawable makes the cast fail.
		ImageView image = (ImageView) ((ViewGroup) mAdView.getChildAt(0)).getChildAt(0);
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
	}

	private void tap() {
		// Runs two seconds of queued main-looper work first, so the ad shown by the view is in
		// place before the touch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Down and up at the same point and time make a tap, not a drag.
		long now = SystemClock.uptimeMillis();
		mAdView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mAdView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	/** Runs the main looper until the condition holds; the engine works on its own threads. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 30 seconds of wall-clock time, because the engine's threads run on the
		// real clock, not the looper's.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Each round advances the looper by 50 ms so that posted callbacks run, then sleeps 20
			// ms so the background threads can make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}
}
