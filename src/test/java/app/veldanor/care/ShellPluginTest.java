/*
 * Exercises VeldaNorShell's layout and pickGallery calls end to end: each test posts a call
 * through AppHost, fakes the device around it and reads the reply that reaches the WebView. For
 * pickGallery the order is fixed: post the call, wait in galleryOpened for the picker intent the
 * plugin starts, hand a result back with pick, then read the answer; reading before the result is
 * delivered would only time out. A gallery app is faked with a package-manager intent filter,
 * photos are real JPEGs with EXIF dates written to the files dir, and videos are served by the
 * Media provider. Native graphics mode lets Bitmap encode and decode real pixels.
 */
package app.veldanor.care;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.ShadowServiceWorkerController.class)
public class ShellPluginTest {

  /** Job 4: a WebView 100..500 px on a screen 1280 px high at density 2 is 170 dp above centre. */
  @Test
  @Config(qualifiers = "w360dp-h640dp-xhdpi")
  public void layoutAnswersTheCentreOffsetInDp() throws Exception {
    MainActivity activity = launch();
    WebView webView = activity.getBridge().getWebView();
    webView.setBottom(500);
    webView.setTop(100);
    JSONObject answer = AppHost.answer(activity, AppHost.post(activity, "layout", new JSONObject()));
    // Expected value: xhdpi is density 2, so the 640 dp screen is 1280 px high with its centre at
    // 640; the WebView's centre is (100 + 500) / 2 = 300; 300 - 640 = -340 px, which is -170 dp.
    assertEquals(-170, answer.getJSONObject("data").getDouble("centerOffset"), 0.01);
  }

  /** Job 5: picked photos come back as JPEGs in the cache, scaled down, with their EXIF dates. */
  @Test
  public void pickGalleryStagesPhotos() throws Exception {
    MainActivity activity = launch();
    installGallery(activity, "image/*");
    // Four photos against a limit of 3, so the fourth is dropped; large.jpg has no dates,
    // original.jpg has both, and changed.jpg has only the plain DateTime.
    Uri[] photos = {
        photo(activity, "large.jpg", 800, 400, null, null),
        photo(activity, "original.jpg", 100, 50, "2024:05:06 07:08:09", "2020:01:01 00:00:00"),
        photo(activity, "changed.jpg", 100, 50, null, "2021:02:03 04:05:06"),
        photo(activity, "extra.jpg", 100, 50, null, null)};
    JSONObject options = new JSONObject()
        .put("media", "image").put("limit", 3).put("maxSide", 100).put("quality", 120);
    String id = AppHost.post(activity, "pickGallery", options);

    Intent gallery = galleryOpened(activity);
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    assertEquals("image/*", gallery.getType());
    assertTrue(gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    JSONArray files = files(pick(activity, gallery, id, Activity.RESULT_OK, picked(photos)));

    // maxSide 100 is raised to 320, and quality 120 is lowered to 100.
    assertEquals(3, files.length());
    // 800x400 scaled to fit a 320 px longest side shrinks by 0.4 to 320x160; 100x50 already fits
    // within 320 and keeps its size.
    int[][] sizes = {{320, 160}, {100, 50}, {100, 50}};
    // takenAt prefers DateTimeOriginal, falls back to DateTime, and is an empty string when
    // neither tag is set.
    String[] dates = {"", "2024:05:06 07:08:09", "2021:02:03 04:05:06"};
    for (int i = 0; i < 3; i++) {
      JSONObject file = files.getJSONObject(i);
      assertEquals("image/jpeg", file.getString("type"));
      assertEquals(dates[i], file.getString("takenAt"));
      // The path is a file URI, and its path part is the staged file on disk.
      File staged = new File(Uri.parse(file.getString("path")).getPath());
      assertEquals(activity.getCacheDir(), staged.getParentFile());
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      // Decoding bounds reads only the header, which gives the MIME type and size without loading
      // pixels.
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(staged.getPath(), bounds);
      assertEquals("image/jpeg", bounds.outMimeType);
      assertArrayEquals(sizes[i], new int[] {bounds.outWidth, bounds.outHeight});
    }
  }

  /** Job 6: picked videos are copied unchanged, named and typed after their MIME type. */
  @Test
  public void pickGalleryCopiesVideos() throws Exception {
    MainActivity activity = launch();
    installGallery(activity, "video/*");
    // Registers Media under the media.test authority that media() builds its URIs with.
    Robolectric.setupContentProvider(Media.class, "media.test");
    // Short raw byte runs, so a byte-for-byte match shows that the file was copied and not
    // re-encoded.
    byte[][] videos = {{1, 2, 3}, {4, 5}};
    String id = AppHost.post(activity, "pickGallery", new JSONObject().put("media", "video").put("limit", 2));
    Intent gallery = galleryOpened(activity);
    assertEquals("video/*", gallery.getType());
    JSONArray files = files(pick(activity, gallery, id, Activity.RESULT_OK,
        picked(media(activity, videos[0], "video/quicktime"), media(activity, videos[1], null))));

    assertEquals(2, files.length());
    // quicktime maps to .mov; with no type from the provider the plugin falls back to video/mp4
    // and .mp4.
    String[][] expected = {{"video/quicktime", ".mov"}, {"video/mp4", ".mp4"}};
    for (int i = 0; i < 2; i++) {
      JSONObject file = files.getJSONObject(i);
      File staged = new File(Uri.parse(file.getString("path")).getPath());
      assertEquals(expected[i][0], file.getString("type"));
      assertTrue(staged.getName().endsWith(expected[i][1]));
      assertEquals(activity.getCacheDir(), staged.getParentFile());
      assertArrayEquals(videos[i], Files.readAllBytes(staged.toPath()));
    }
  }

  /**
   * A cancelled pick is empty; no gallery is unimplemented; a file that fails is skipped, and a
   * pick with no file staged fails.
   */
  @Test
  public void pickGalleryErrorPaths() throws Exception {
    MainActivity activity = launch();
    // No gallery is installed yet; once installGallery runs below, the gallery stays for the rest
    // of the test.
    JSONObject answer = AppHost.answer(activity,
        AppHost.post(activity, "pickGallery", new JSONObject()));
    assertFalse(answer.getBoolean("success"));
    assertEquals("UNIMPLEMENTED", answer.getJSONObject("error").getString("code"));

    installGallery(activity, "image/*");
    String id = AppHost.post(activity, "pickGallery", new JSONObject());
    // A cancel hands back null data, so the plugin answers without reading any.
    answer = pick(activity, galleryOpened(activity), id, Activity.RESULT_CANCELED, null);
    assertEquals(0, files(answer).length());

    // Points into the files dir at a file that is never written, so opening it fails.
    Uri missing = Uri.fromFile(new File(activity.getFilesDir(), "none.jpg"));
    id = AppHost.post(activity, "pickGallery", new JSONObject().put("limit", 2));
    Uri photo = photo(activity, "photo.jpg", 10, 10, null, null);
    // The failing first entry does not stop the later ones from being staged.
    answer = pick(activity, galleryOpened(activity), id, Activity.RESULT_OK, picked(missing, photo));
    assertEquals(1, files(answer).length());

    id = AppHost.post(activity, "pickGallery", new JSONObject());
    // A single pick comes as the data URI instead of ClipData; with its only file failing, nothing
    // is staged and the call is rejected.
    answer = pick(activity, galleryOpened(activity), id, Activity.RESULT_OK,
        new Intent().setData(missing));
    assertFalse(answer.getBoolean("success"));
    assertEquals("pick failed", answer.getJSONObject("error").getString("message"));
  }

  private static MainActivity launch() {
    // Each call builds a new activity with its own bridge.
    return AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
  }

  /** A gallery app on the device: it answers ACTION_PICK for the given MIME type. */
  private static void installGallery(Activity activity, String type) throws Exception {
    ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
    IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
    // Implicit activity intents resolve only to filters that carry CATEGORY_DEFAULT, so without it
    // the gallery would not be found.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataType(type);
    // Declares the gallery activity so that the filter added next has a component to resolve to.
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gallery);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gallery, filter);
  }

  /** The gallery intent that the call started, waited for while the plugin's thread runs. */
  private static Intent galleryOpened(Activity activity) throws Exception {
    return AppHost.await("the gallery was not opened", () -> {
      // Each call takes the next recorded start and removes it, so every pick in a test matches
      // the picker intent that its own post started.
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      return started == null ? null : started.intent;
    });
  }

  /** Hands the gallery's result back and returns the answer that reaches the WebView. */
  private static JSONObject pick(MainActivity activity, Intent gallery, String id, int resultCode,
      Intent data) throws Exception {
    // Robolectric matches this intent to the request code the plugin started it with and delivers
    // the result through onActivityResult, so the intent passed must be the one the plugin
    // started.
    shadowOf(activity).receiveResult(gallery, resultCode, data);
    return AppHost.answer(activity, id);
  }

  private static JSONArray files(JSONObject answer) throws Exception {
    // The whole answer serves as the failure message, so a rejected call shows its error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data").getJSONArray("files");
  }

  private static Intent picked(Uri... uris) {
    // The first URI seeds the ClipData, and the rest are appended in order; at least one URI is
    // needed.
    ClipData clip = ClipData.newRawUri("picked", uris[0]);
    for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
    Intent data = new Intent();
    data.setClipData(clip);
    return data;
  }

  /** A JPEG with the EXIF dates that are given. */
  private static Uri photo(Activity activity, String name, int width, int height,
      String original, String dateTime) throws Exception {
    File file = new File(activity.getFilesDir(), name);
    // A solid-colour bitmap of the given size, compressed into a real JPEG that the plugin can
    // decode and measure.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(file.getPath());
    // A null value leaves the tag unset, which is how photos without a date are made.
    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, original);
    exif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
    // Rewrites the file with the EXIF block in place.
    exif.saveAttributes();
    return Uri.fromFile(file);
  }

  private static Uri media(Activity activity, byte[] bytes, String type) throws Exception {
    // An empty suffix gives a name with no extension, so only the MIME type can choose the staged
    // file's extension.
    File file = File.createTempFile("video", "", activity.getFilesDir());
    Files.write(file.toPath(), bytes);
    // The absolute file path becomes the URI path, which openFile opens directly; the MIME type
    // rides in the type query parameter.
    Uri.Builder uri = new Uri.Builder().scheme("content").authority("media.test").path(file.getPath());
    // Without a type the parameter is left off, so getType answers null.
    return type == null ? uri.build() : uri.appendQueryParameter("type", type).build();
  }

  /** Stands in for the gallery's media provider: a file's bytes, with the MIME type it is given. */
  public static class Media extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return uri.getQueryParameter("type"); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      // Opens the file read-only, whatever mode is asked for.
      return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * Only getType and openFile carry behaviour; the other operations answer null or zero.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }
}
