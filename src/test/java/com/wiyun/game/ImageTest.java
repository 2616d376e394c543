/*
 * Tests two image screens. The first is FullImageGallery, fed by a loopback HTTP server whose
 * request path is the width of the PNG it returns. The second is CropImage, opened on a 200x100
 * PNG written to the cache directory. The gallery test checks each panel's decoded image width,
 * then pages through with the next and prev buttons and reads the edge toasts. The crop test drags
 * the highlight box to move it and then resize it, saves, and checks that the returned bitmap
 * matches the crop rect. It also checks the lifecycle callbacks heard by a listener added before
 * setup.
 */
package com.wiyun.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.wiyun.game.model.payload.ImageInfo;
import com.wiyun.game.view.CropHighlight;
import com.wiyun.game.widget.Workspace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The image screens: the screenshot gallery and the crop screen. */
public class ImageTest extends ServerTestBase {
    @Test
    public void theGalleryShowsTheImagesOneAtATimeAndMovesBetweenThem() throws Exception {
        // an image host on loopback: /<width> is a PNG that wide
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", ex -> {
            byte[] body;
            try {
                // A path of "/30" gives substring "30", so a 30x10 PNG is returned; a non-numeric
                // path throws instead.
                body = png(Integer.parseInt(ex.getRequestURI().getPath().substring(1)), 10);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The exact body length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        images.start();
        try {
            ArrayList<ImageInfo> shots = new ArrayList<ImageInfo>();
            // Widths 20, 30 and 40 make panel i's bitmap 20 + 10*i wide, which is what the loop
            // below checks.
            for (int width : new int[] { 20, 30, 40 }) {
                String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/" + width;
                ImageInfo info = new ImageInfo();
                info.setSmallUrl(url);
                info.setBigUrl(url);
                shots.add(info);
            }
            FullImageGallery gallery = start(FullImageGallery.class,
                    intent(FullImageGallery.class).putExtra("screenshots", shots).putExtra("start", 1));
            final Workspace workspace = (Workspace) view(gallery, "wy_workspace");
            assertEquals(3, workspace.getScreenCount());
            for (int i = 0; i < 3; i++) {
                final View panel = workspace.getScreen(i);
                // The panel's wy_panel view is gone once the image has loaded, so the bitmap can
                // be read right after.
                waitFor(() -> panel.findViewById(Res.getId("wy_panel")).getVisibility() == View.GONE);
                ImageView image = (ImageView) panel.findViewById(Res.getId("wy_image"));
                assertEquals(20 + 10 * i, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            }

            assertTrue(workspace.getWidth() > 0);
            // Scroll offset divided by page width is the page index, so 1 here matches the "start"
            // extra.
            assertEquals(1, workspace.getScrollX() / workspace.getWidth());
            view(gallery, "wy_b_next").performClick();
            assertEquals(2, workspace.getScrollX() / workspace.getWidth());
            view(gallery, "wy_b_next").performClick();
            // Next on the last page stays put and toasts.
            assertEquals(Res.getString("wy_toast_already_last"), ShadowToast.getTextOfLatestToast());
            view(gallery, "wy_b_prev").performClick();
            view(gallery, "wy_b_prev").performClick();
            // Two prevs from page 2 reach page 0, with a scroll offset of 0.
            assertEquals(0, workspace.getScrollX());
            view(gallery, "wy_b_prev").performClick();
            assertEquals(Res.getString("wy_toast_already_first"), ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait.
            images.stop(0);
        }
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        // Sends down, move and up at event times 0, 10 and 20; the move and the up both land at
        // (x+dx, y+dy).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Idling the main looper for a second lets any work posted by the gesture run before the
        // caller reads the box.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void cropImageMovesAndSizesTheBoxReturnsTheCropAndReportsItsLifeCycle() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        java.nio.file.Files.write(picture.toPath(), png(200, 100));
        ActivityController<CropImage> controller = Robolectric.buildActivity(CropImage.class,
                intent(CropImage.class).setData(Uri.fromFile(picture)));
        final List<String> heard = new ArrayList<String>();
        // Added before setup so that the create callback is heard too.
        controller.get().addListener(new MonitoredActivity.EmptyLifecycleListener() {
            public void onActivityCreate(MonitoredActivity activity) {
                heard.add("create");
            }

            public void onActivityStart(MonitoredActivity activity) {
                heard.add("start");
            }

            public void onActivityStop(MonitoredActivity activity) {
                heard.add("stop");
            }

            public void onActivityDestroy(MonitoredActivity activity) {
                heard.add("destroy");
            }
        });
        CropImage crop = controller.setup().get();
        // Lets the image load finish before selectedHighlight is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View image = view(crop, "image");
        CropHighlight box = crop.selectedHighlight;
        // The initial box is 80x80 and centred on the 200x100 image: x runs from 100-40 to 100+40
        // and y from 50-40 to 50+40.
        assertEquals(new Rect(60, 10, 140, 90), box.getCropRect());

        // Dragging from the box centre by (24, 6) moves the box, so its width stays 80 while its
        // left and top grow.
        drag(image, box.drawRect.centerX(), box.drawRect.centerY(), 24, 6);
        assertEquals(80f, box.cropRect.width(), 0.01f);
        assertTrue(box.cropRect.left > 60 && box.cropRect.top > 10);
        // Dragging the right edge 30 px to the right resizes the box instead of moving it.
        drag(image, box.drawRect.right, box.drawRect.centerY(), 30, 0);
        Rect sized = box.getCropRect();
        assertTrue(sized.width() > 80);

        view(crop, "save").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap data = shadowOf(crop).getResultIntent().getParcelableExtra("data");
        // The bitmap returned in "data" has the same size as the final crop rect.
        assertEquals(sized.width(), data.getWidth());
        assertEquals(sized.height(), data.getHeight());

        controller.pause().stop().destroy();
        // Pause fires no entry, because the listener overrides only these four callbacks.
        assertEquals(Arrays.asList("create", "start", "stop", "destroy"), heard);
    }
}
