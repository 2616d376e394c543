package com.wiyun.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * View, image and text helpers of the login and dialog screens.
 */
public class UiHelper {
    /** Puts a panel in its busy state while a progress panel shows: its views take no input. */
    public static void showPanel(ViewGroup panel) {
        disableViews(panel);
    }

    /** Takes a panel out of its busy state. */
    public static void hidePanel(ViewGroup panel) {
        enableViews(panel);
    }

    public static void disableViews(ViewGroup group) {
        setEnabled(group, false);
    }

    public static void enableViews(ViewGroup group) {
        setEnabled(group, true);
    }

    /**
     * A disabled parent does not disable its children, hence the walk through the whole tree.
     * Enabling turns every view back on, including ones that were off before.
     */
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /** PNG data of a bitmap. */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** PNG data of a drawable resource, drawn at its own size (64 px when it has none). */
    public static byte[] loadDrawable(Context context, int drawableId) {
        Drawable d = context.getResources().getDrawable(drawableId, null);
        // Drawables without a size, such as a plain color, report -1 and are drawn at 64 x 64.
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 64;
        int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 64;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bitmap));
        return bitmapToBytes(bitmap);
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the text on one line, with no line breaks inside.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Picks an image from the gallery, cropped to outputX x outputY with the given aspect; the
     * picture comes back as the "data" extra, or is written to output when that is not null.
     */
    public static Intent createImagePickerIntent(int outputX, int outputY, int aspectX, int aspectY, Uri output) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        // Exactly one way back: the data extra when output is null, else the file at output.
        intent.putExtra("return-data", output == null);
        if (output != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        }
        return intent;
    }

    public static String buildKey(String prefix, String id) {
        // Plain concatenation with no separator: "u" + "12" and "u1" + "2" both give "u12".
        return prefix + id;
    }

    /**
     * A user's avatar: the image at url (BitmapLoader.loadBitmap, which downloads it), else the
     * default portrait for the gender, kept in the cache (which may be null) meanwhile.
     */
    public static Bitmap loadAvatar(Map<String, Bitmap> cache, boolean large, String key, String url, boolean female) {
        Bitmap bitmap = BitmapLoader.loadBitmap(cache, large, key, url);
        String defaultKey = female ? "wy_portrait_female_1" : "wy_portrait_male_1";
        // The default portrait is cached under its own key, so all rows of one gender share one
        // bitmap.
        if (bitmap == null && cache != null) {
            bitmap = cache.get(defaultKey);
        }
        if (bitmap == null) {
            Context context = WiGame.getContext();
            bitmap = BitmapFactory.decodeResource(context.getResources(), Res.getDrawableId(defaultKey));
            // With no cache the portrait is decoded again on every call.
            if (bitmap != null && cache != null) {
                cache.put(defaultKey, bitmap);
            }
        }
        return bitmap;
    }

    /** The small icon of a user row that tells the user's gender. */
    public static int getGenderIconId(boolean female) {
        return Res.getDrawableId(female ? "wy_icon_female" : "wy_icon_male");
    }

    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The MD5 digest of the text's UTF-8 bytes. */
    public static byte[] digest(String text) {
        try {
            // Every Java platform has MD5 and UTF-8, so these are not expected and become
            // unchecked.
            return MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A full address: one that starts with "/" is on the game server. */
    public static String normalizeUrl(String url) {
        // For example "/a/b.png" becomes the server address + "/a/b.png"; null and full addresses
        // come back unchanged.
        return url != null && url.startsWith("/") ? WiGame.getServerUrl() + url : url;
    }

    /** Decodes a URL-encoded query value. */
    public static String decodeValue(String value) {
        try {
            // "+" becomes a space; a malformed % sequence throws IllegalArgumentException, which
            // is not caught here.
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
