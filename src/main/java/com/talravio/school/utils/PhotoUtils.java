/*
 * Launches the camera, the gallery picker and the crop screen for an avatar, and keeps the Uris
 * they write to. takePhoto and startCrop each set a static Uri before starting their activity, and
 * the caller reads it back through getCameraUri or getCropUri when the result arrives. A caller
 * can therefore pass the camera Uri or the picked Uri to startCrop, and then pass the crop Uri to
 * decodeUri. Both files sit in the app's private files directory under fixed names, so each new
 * photo or crop overwrites the previous one and only the latest request is remembered.
 */
package com.talravio.school.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 头像：拍照、从相册选择、裁剪。结果以请求码100（相册）、101（拍照）、102（裁剪）返回给Activity
 */
public class PhotoUtils {

    private static final int REQUEST_ALBUM = 100;
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_CROP = 102;

    /**
     * Null until takePhoto runs; rewritten on every call.
     */
    private static Uri cameraUri;
    /**
     * Null until startCrop runs; rewritten on every call.
     */
    private static Uri cropUri;

    /**
     * Starts the camera, which writes the photo to getCameraUri().
     */
    public static void takePhoto(Activity activity) {
        cameraUri = Uri.fromFile(new File(activity.getFilesDir(), "camera.jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Starts the album; the picked image's Uri comes back as the result's data.
     */
    public static void pickPhoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_ALBUM);
    }

    /**
     * Starts a square crop of the image, written to getCropUri().
     */
    public static void startCrop(Activity activity, Uri source) {
        cropUri = Uri.fromFile(new File(activity.getFilesDir(), "crop.jpg"));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // The crop is asked for at 300 by 300 pixels, which matches the 1:1 aspect set above.
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // With return-data false, the cropped image is not put in the result Intent; it is read
        // from cropUri instead.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);
        // The grant flags let the crop activity read the source and write to cropUri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getCameraUri() {
        return cameraUri;
    }

    public static Uri getCropUri() {
        return cropUri;
    }

    /**
     * The image at uri, or null when it cannot be read.
     */
    public static Bitmap decodeUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        // try-with-resources closes the stream even when decoding fails, and decodeStream returns
        // null for data it cannot decode.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
