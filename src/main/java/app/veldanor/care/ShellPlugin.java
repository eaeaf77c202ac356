package app.veldanor.care;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native helpers for the web app:
 *
 *  - {@code pickGallery} — opens the system gallery for images or videos
 *    and stages the picked files in the cache directory. Photos are
 *    re-encoded as JPEG (long edge capped at maxSide, EXIF date returned
 *    as takenAt); videos are copied unchanged.
 *  - {@code layout} — reports how far the WebView's vertical centre lies
 *    from the screen's centre, in density-independent pixels.
 */
@CapacitorPlugin(name = "VeldaNorShell")
public class ShellPlugin extends Plugin {

  /** Offset of the WebView's centre from the screen's centre, in dp. */
  @PluginMethod
  public void layout(final PluginCall call) {
    // View position and size are read on the UI thread.
    getActivity().runOnUiThread(() -> {
      View wv = getBridge().getWebView();
      int[] loc = new int[2];
      wv.getLocationOnScreen(loc);
      int screenH;
      // Both branches give the full physical height, system bars included.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        screenH = getActivity().getWindowManager()
            .getCurrentWindowMetrics().getBounds().height();
      } else {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager()
            .getDefaultDisplay().getRealMetrics(dm);
        screenH = dm.heightPixels;
      }
      float density = getContext().getResources().getDisplayMetrics().density;
      // Positive means below the screen centre. For example, top 0, height 2000, screen 2400 and
      // density 2.5 give (0 + 1000 - 1200) / 2.5 = -80 dp, which is above the centre.
      float centerOffset = (loc[1] + wv.getHeight() / 2f - screenH / 2f) / density;

      JSObject res = new JSObject();
      res.put("centerOffset", centerOffset);
      call.resolve(res);
    });
  }

  /** Opens the system gallery for images or videos. */
  @PluginMethod
  public void pickGallery(PluginCall call) {
    // Any media value other than "video" picks images.
    boolean video = "video".equals(call.getString("media", "image"));
    // A limit below 1 becomes 1, and multi-select is only requested above that.
    int limit = Math.max(1, call.getInt("limit", 1));
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setDataAndType(video
        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        video ? "video/*" : "image/*");
    if (limit > 1)
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    // Without a gallery app the call is reported unimplemented instead of failing to start.
    if (intent.resolveActivity(getContext().getPackageManager()) == null) {
      call.unimplemented("no gallery app");
      return;
    }
    // This name must match the galleryPicked method.
    startActivityForResult(call, intent, "galleryPicked");
  }

  @ActivityCallback
  private void galleryPicked(PluginCall call, ActivityResult result) {
    // With no call there is nothing to resolve.
    if (call == null) return;
    Intent data = result.getData();
    if (result.getResultCode() != Activity.RESULT_OK || data == null) {
      // Cancelled — an empty selection, not an error
      JSObject res = new JSObject();
      res.put("files", new JSArray());
      call.resolve(res);
      return;
    }
    // Options are read again from the same call. These defaults must match pickGallery's.
    boolean video = "video".equals(call.getString("media", "image"));
    int limit = Math.max(1, call.getInt("limit", 1));
    // Photo re-encoding settings: long edge at least 320px,
    // JPEG quality between 50 and 100.
    final int maxSide = Math.max(320, call.getInt("maxSide", 1600));
    // Out-of-range values are clamped, so 30 becomes 50 and 120 becomes 100.
    final int quality = Math.min(100, Math.max(50, call.getInt("quality", 90)));
    List<Uri> uris = new ArrayList<>();
    // Multi-select results arrive as ClipData and a single pick as getData. The gallery may ignore
    // the limit, so it is enforced here.
    ClipData clip = data.getClipData();
    if (clip != null) {
      for (int i = 0; i < clip.getItemCount() && uris.size() < limit; i++)
        uris.add(clip.getItemAt(i).getUri());
    } else if (data.getData() != null)
      uris.add(data.getData());
    // Copying and re-encoding run off the UI thread.
    new Thread(() -> {
      JSArray staged = new JSArray();
      ContentResolver resolver =
          getContext().getContentResolver();
      // A file that fails is skipped; the rest are still returned.
      for (int i = 0; i < uris.size(); i++) {
        try {
          JSObject file = video
              ? copyVideo(resolver, uris.get(i), i)
              : remakePhoto(resolver, uris.get(i), i, maxSide, quality);
          if (file != null) staged.put(file);
        } catch (Exception | OutOfMemoryError e) { /* skip this one */ }
      }
      // A non-empty selection that staged nothing is a failure, not an
      // empty pick.
      if (!uris.isEmpty() && staged.length() == 0) {
        call.reject("pick failed");
        return;
      }
      JSObject res = new JSObject();
      res.put("files", staged);
      call.resolve(res);
    }).start();
  }

  /** Copies a video into the cache unchanged and returns its file URI and type. */
  private JSObject copyVideo(ContentResolver resolver,
      Uri uri, int i) throws Exception {
    String mime = resolver.getType(uri);
    if (mime == null || !mime.startsWith("video/")) mime = "video/mp4";
    String ext = mime.contains("quicktime") ? ".mov"
        : mime.contains("webm") ? ".webm" : ".mp4";
    // The timestamp and index keep names unique within a batch. Files stay in the cache.
    File out = new File(getContext().getCacheDir(), "pick-"
        + System.currentTimeMillis() + "-" + i + ext);
    try (InputStream in = resolver.openInputStream(uri);
        OutputStream os = new FileOutputStream(out)) {
      // A null stream yields no entry for this file.
      if (in == null) return null;
      byte[] buf = new byte[65536];
      for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
    }
    JSObject entry = new JSObject();
    entry.put("path", Uri.fromFile(out).toString());
    entry.put("type", mime);
    return entry;
  }

  /**
   * Decodes a photo scaled down to maxSide, saves it as a JPEG in the
   * cache and returns its file URI, type and EXIF capture date.
   */
  private JSObject remakePhoto(ContentResolver resolver,
      Uri uri, int i, int maxSide, int quality) throws Exception {
    // Empty when no date tag is found.
    String exifDate = "";
    int orientation = ExifInterface.ORIENTATION_NORMAL;
    // EXIF is read from its own stream because each decode below needs a fresh stream.
    try (InputStream in = resolver.openInputStream(uri)) {
      if (in != null) {
        ExifInterface exif = new ExifInterface(in);
        String ts = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
        if (ts == null)
          ts = exif.getAttribute(ExifInterface.TAG_DATETIME);
        if (ts != null) exifDate = ts;
        orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      }
    } catch (Exception e) {
      // Unreadable EXIF: keep the defaults.
    }
    final Bitmap rotated;
    // ImageDecoder (API 28 and up) applies EXIF orientation itself, so only this path rotates.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      // Legacy path: read the bounds, pick the largest power-of-two sample
      // size that keeps the long edge at or above maxSide, then rotate
      // for EXIF and scale the rest of the way.
      BitmapFactory.Options bounds =
          new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      try (InputStream in = resolver.openInputStream(uri)) {
        BitmapFactory.decodeStream(in, null, bounds);
      }
      int sample = 1;
      // For example, 4000x3000 with maxSide 1600 stops at sample 2 (2000 >= 1600, 1000 < 1600).
      // That decodes 2000x1500, and s = 0.8 then gives 1600x1200. If reading the bounds fails,
      // they stay negative and the sample stays 1.
      while (Math.max(bounds.outWidth, bounds.outHeight) / (2 * sample)
          >= maxSide) sample *= 2;
      BitmapFactory.Options opts =
          new BitmapFactory.Options();
      opts.inSampleSize = sample;
      Bitmap partial;
      try (InputStream in = resolver.openInputStream(uri)) {
        partial = BitmapFactory.decodeStream(in, null, opts);
      }
      if (partial == null) return null;
      Matrix matrix = new Matrix();
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
        matrix.postRotate(90);
      else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
        matrix.postRotate(180);
      else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
        matrix.postRotate(270);
      float s = Math.min(1f, (float) maxSide
          / Math.max(partial.getWidth(), partial.getHeight()));
      if (s < 1f) matrix.postScale(s, s);
      // With no rotation and no scaling, the decoded bitmap is used without a copy.
      rotated = matrix.isIdentity() ? partial
          : Bitmap.createBitmap(partial, 0, 0,
              partial.getWidth(), partial.getHeight(), matrix, true);
    } else {
      // ImageDecoder decodes straight to the target size.
      rotated =
          ImageDecoder.decodeBitmap(
              ImageDecoder.createSource(resolver, uri),
              (decoder, info, source) -> {
                int srcW = info.getSize().getWidth();
                int srcH = info.getSize().getHeight();
                // For example, 4032x3024 with maxSide 1600 gives scale ≈ 0.397 and a 1600x1200
                // target. Math.max keeps extreme aspect ratios from rounding to 0.
                float scale = Math.min(1f,
                    (float) maxSide / Math.max(srcW, srcH));
                if (scale < 1f)
                  decoder.setTargetSize(
                      Math.max(1, Math.round(srcW * scale)),
                      Math.max(1, Math.round(srcH * scale)));
                // Software bitmap instead of a hardware one
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
              });
    }
    if (rotated == null) return null;

    // The output is always JPEG, whatever the source format.
    File out = new File(getContext().getCacheDir(),
        "pick-" + System.currentTimeMillis() + "-" + i + ".jpg");
    try (OutputStream os = new FileOutputStream(out)) {
      rotated.compress(Bitmap.CompressFormat.JPEG, quality, os);
    }

    JSObject entry = new JSObject();
    entry.put("path", Uri.fromFile(out).toString());
    entry.put("type", "image/jpeg");
    entry.put("takenAt", exifDate);
    return entry;
  }
}
