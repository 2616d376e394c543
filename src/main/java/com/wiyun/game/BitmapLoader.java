/*
 * Finds list images in a caller-supplied map, then in a cache-folder file, and otherwise starts a
 * background download. It also adds and removes spinner overlays, computes distances and parses
 * numbers leniently. loadBitmap is the one image path; the get* names forward to it, and the
 * avatar names forward to loadAvatar. A missing file is queued once on a single worker thread,
 * written through a temporary file and announced by an IMAGE_DOWNLOADED broadcast carrying key and
 * url. Spinners are ProgressBar children tagged with that same action string, so they are found
 * and removed by tag.
 */
package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The list screens' image, progress and formatting helpers (also named ViewHelper, Utils,
 * NumberParser and LoadingMask). An image not yet on this device is downloaded on a worker
 * thread into the cache folder; then IMAGE_DOWNLOADED is broadcast with its "key" and the screens
 * draw their rows again, which finds it.
 */
public class BitmapLoader extends UiHelper {
    /**
     * Doubles as the tag on spinner views added by showProgress, which is how hideProgress and
     * isLoading find them again.
     */
    public static final String IMAGE_DOWNLOADED = "com.wiyun.game.IMAGE_DOWNLOADED";

    /** the longest side of an image that is not large */
    private static final int SMALL_SIZE = 128;

    /**
     * One thread, so downloads run one at a time in submission order.
     */
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();
    /**
     * Keys whose download is queued or running; guarded by locking the set itself, since callers
     * and the worker thread both change it.
     */
    private static final Set<String> pending = new HashSet<String>();

    /**
     * The image at url: from the cache, else from this device's image folder (then kept in the
     * cache, which may be null), else null while it downloads.
     */
    public static Bitmap loadBitmap(Map<String, Bitmap> cache, boolean large, String prefix, String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        // The prefix is part of the key, so one url under two prefixes gets separate map entries,
        // files and broadcasts.
        final String key = prefix + url;
        Bitmap bitmap = cache == null ? null : cache.get(key);
        if (bitmap != null) {
            return bitmap;
        }
        File file = imageFile(key);
        // A file that exists but fails to decode gives null and is not put in the map, so the next
        // call tries decoding it again.
        if (file.exists()) {
            bitmap = decode(file, large);
            if (bitmap != null && cache != null) {
                cache.put(key, bitmap);
            }
            return bitmap;
        }
        // Null for now; the caller draws again after the broadcast and then finds the file.
        download(key, url, file);
        return null;
    }

    public static Bitmap getImage(Map<String, Bitmap> cache, boolean large, String prefix, String url) {
        return loadBitmap(cache, large, prefix, url);
    }

    public static Bitmap getBitmap(Map<String, Bitmap> cache, boolean large, String prefix, String url) {
        return loadBitmap(cache, large, prefix, url);
    }

    public static Bitmap getIcon(Map<String, Bitmap> cache, boolean large, String prefix, String url) {
        return loadBitmap(cache, large, prefix, url);
    }

    public static Bitmap getAvatar(Map<String, Bitmap> cache, boolean large, String prefix, String url, boolean female) {
        return loadAvatar(cache, large, prefix, url, female);
    }

    public static Bitmap getAvatarBitmap(Map<String, Bitmap> cache, boolean large, String prefix, String url, boolean female) {
        return loadAvatar(cache, large, prefix, url, female);
    }

    public static Bitmap loadAvatarBitmap(Map<String, Bitmap> cache, boolean large, String prefix, String url, boolean female) {
        return loadAvatar(cache, large, prefix, url, female);
    }

    private static File imageFile(String key) {
        File dir = new File(WiGame.getContext().getCacheDir(), "wy_images");
        // Names the file from the key's hash in hex plus the key's length, so a url with slashes
        // or query text still maps to a plain file name.
        return new File(dir, Integer.toHexString(key.hashCode()) + "_" + key.length());
    }

    private static Bitmap decode(File file, boolean large) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass reads only the width and height, with no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        // Halves until one more halving would drop below SMALL_SIZE: a 1000x600 image goes 1, 2, 4
        // and decodes at 250x150. A side under 256 is not reduced, and large decodes at full size.
        while (!large && side / (options.inSampleSize * 2) >= SMALL_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static void download(final String key, final String url, final File file) {
        synchronized (pending) {
            // add returns false when the key is already pending, so repeated draws during a
            // download queue nothing more.
            if (!pending.add(key)) {
                return;
            }
        }
        downloader.execute(new Runnable() {
            public void run() {
                boolean saved = false;
                try {
                    saved = fetch(url, file);
                } catch (IOException e) {
                    // not saved: the next draw asks again
                } finally {
                    // Cleared in finally so that after a failure a later loadBitmap call can queue
                    // the key again.
                    synchronized (pending) {
                        pending.remove(key);
                    }
                }
                // Broadcast only after the file is saved, so receivers redraw when loadBitmap can
                // find it.
                if (saved) {
                    Intent intent = new Intent(IMAGE_DOWNLOADED);
                    intent.putExtra("key", key);
                    intent.putExtra("url", url);
                    WiGame.getContext().sendBroadcast(intent);
                }
            }
        });
    }

    private static boolean fetch(String url, File file) throws IOException {
        // A url starting with "/" is resolved against WiGame.getServerUrl().
        HttpURLConnection conn = (HttpURLConnection) new URL(url.startsWith("/") ? WiGame.getServerUrl() + url : url)
                .openConnection();
        try {
            // A non-200 reply saves nothing and returns false, so no broadcast is sent.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            file.getParentFile().mkdirs();
            // Writing to a .tmp sibling and renaming afterwards keeps loadBitmap's exists check
            // from seeing a partly written file under the final name.
            File tmp = new File(file.getPath() + ".tmp");
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return tmp.renameTo(file);
        } finally {
            conn.disconnect();
        }
    }

    /** Shows a spinner over the view (over its window's content when it holds no children). */
    public static void showProgress(View view) {
        FrameLayout host = progressHost(view);
        // At most one spinner per host: a second call finds the tagged bar and does nothing.
        if (host == null || isLoading(host)) {
            return;
        }
        ProgressBar bar = new ProgressBar(host.getContext());
        bar.setTag(IMAGE_DOWNLOADED);
        host.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public static void hideProgress(View view) {
        FrameLayout host = progressHost(view);
        View bar = host == null ? null : host.findViewWithTag(IMAGE_DOWNLOADED);
        if (bar != null) {
            host.removeView(bar);
        }
    }

    public static boolean isLoading(View view) {
        FrameLayout host = progressHost(view);
        return host != null && host.findViewWithTag(IMAGE_DOWNLOADED) != null;
    }

    public static void showLoading(View view) {
        showProgress(view);
    }

    public static void hideLoading(View view) {
        hideProgress(view);
    }

    public static void show(View view) {
        showProgress(view);
    }

    public static void hide(View view) {
        hideProgress(view);
    }

    private static FrameLayout progressHost(View view) {
        if (view == null) {
            return null;
        }
        if (view instanceof FrameLayout) {
            return (FrameLayout) view;
        }
        // For any other view the spinner goes on the window's content frame, reached through the
        // root view, so it centres over the whole content area.
        View content = view.getRootView().findViewById(android.R.id.content);
        return content instanceof FrameLayout ? (FrameLayout) content : null;
    }

    /** The distance in km between two places (great circle). */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine term: the square of half the chord length between the two points on a unit
        // sphere.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // 6371 is the Earth's mean radius in km; one degree of latitude gives a ≈ 7.615e-5,
        // central angle ≈ 0.017453 and about 111.19 km.
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    public static double distanceInKm(double lat1, double lon1, double lat2, double lon2) {
        return distance(lat1, lon1, lat2, lon2);
    }

    /** The number written in text, or 0. */
    public static float parseFloat(String text) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The integer written in text, or 0. */
    public static int parseInt(String text) {
        try {
            // Catching RuntimeException also turns null text into 0; "12 " gives 12, while "1.5"
            // or "99999999999" (past int range) give 0.
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /** A drawable of the given size drawn from the given one. */
    public static Drawable scaleDrawable(Drawable drawable, int width, int height) {
        if (drawable == null) {
            return null;
        }
        Context context = WiGame.getContext();
        // The drawable's own bounds are set to fill the new bitmap, and that change stays on the
        // passed drawable.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /** The badge a score row shows for a player's badge type (0 = none: no image). */
    public static int getBadgeIcon(int type, int level) {
        // Any positive type gives the same wy_badge id, and level does not change the result.
        return type > 0 ? Res.getDrawableId("wy_badge") : 0;
    }
}
