/*
 * Robolectric tests that drive MainActivity through its buttons and through simulated activity
 * results. Each picture is written to the cache, handed back as the chooser's answer, then passed
 * through the crop screen. The tests then check the shown bitmap, the tiles under rdgroup, toasts,
 * files saved to DCIM and broadcasts. The helpers chain together: pick clicks btnupload and
 * answers the chooser, pickAndCrop then builds the crop activity from the next request and feeds
 * its result back, and tap and shown read the tile grid and the image view.
 */
package talsalio.coolpic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Field initialisers run once per test instance, so every test starts from a newly created,
     * started and resumed activity whose start has already requested permissions.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    private final ShadowActivity shadow = shadowOf(activity);

    // Each test gets a new cache folder, but FileProvider keeps the roots it found first.
    @Before
    public void forgetFileProviderRoots() throws Exception {
        ((Map<?, ?>) field(FileProvider.class, "sCache", null)).clear();
    }

    /**
     * Reads a possibly private field by reflection; object is null for a static field, as with
     * sCache above.
     */
    private static Object field(Class<?> owner, String name, Object object) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // A one-colour picture written to the cache, as the gallery or the camera would leave it.
    private Uri picture(String name, int color) throws Exception {
        // A 40 by 30 picture, so a width of 40 after cropping shows the whole picture was kept.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private void pick(Intent picked) {
        activity.findViewById(R.id.btnupload).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        // Idling runs work posted to the main looper by the result handler before the next request
        // is read.
        shadowMainLooper().idle();
    }

    // The Pick button, the chooser's answer, then the crop screen's answer.
    private void pickAndCrop(Intent picked) {
        pick(picked);
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // Creating CropImageActivity does the whole crop in onCreate and finishes at once, so its
        // result code and intent are ready to be handed back as the crop screen's answer.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());
        shadow.receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        shadowMainLooper().idle();
    }

    private ViewGroup tiles() {
        return (ViewGroup) activity.findViewById(R.id.rdgroup);
    }

    /**
     * Each tile is a group whose first child takes the click.
     */
    private void tap(int tile) {
        ((ViewGroup) tiles().getChildAt(tile)).getChildAt(0).performClick();
    }

    private Bitmap shown() {
        // The cast holds only once a picture has been shown.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgview)).getDrawable()).getBitmap();
    }

    @Test
    public void startShowsViewsAndAsksForPermissions() {
        assertNotNull(activity.findViewById(R.id.adView));
        assertNotNull(activity.findViewById(R.id.imgview));
        assertNotNull(activity.findViewById(R.id.btnsavepic));
        assertNotNull(activity.getSupportActionBar());
        // assertArrayEquals compares element by element, so the order of the two permissions
        // matters.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void pickedPictureIsCroppedAndShownWithTwentyOneTiles() throws Exception {
        pickAndCrop(new Intent().setData(picture("gallery.png", Color.BLUE)));
        assertEquals(40, shown().getWidth());
        // One colour throughout, so any pixel shows whether the right picture came through.
        assertEquals(Color.BLUE, shown().getPixel(5, 5));
        assertEquals(21, tiles().getChildCount());
    }

    @Test
    public void cameraPictureIsCroppedWhenTheResultCarriesNoUri() throws Exception {
        // With no data, getPickImageResultUri falls back to camera.jpg in the cache, the camera's
        // output file, so the picture must be written under that name.
        picture("camera.jpg", Color.RED);
        pickAndCrop(null);
        assertEquals(Color.RED, shown().getPixel(5, 5));
        assertEquals(21, tiles().getChildCount());
    }

    @Test
    public void fileThatIsNoImageFailsTheCrop() throws Exception {
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        // decodeStream gives null for text, so the crop screen finishes with its error code and
        // the exception, and no tiles are added.
        pickAndCrop(new Intent().setData(Uri.fromFile(text)));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cropping failed: "));
        assertEquals(0, tiles().getChildCount());
    }

    @Test
    public void tileAppliesItsPresetAndTileZeroShowsThePictureUnchanged() throws Exception {
        int color = Color.rgb(100, 60, 40);
        pickAndCrop(new Intent().setData(picture("one-colour.png", color)));
        tap(1);
        int pixel = shown().getPixel(5, 5);
        // Preset 1: red and green x 150/128, blue x 130/128, alpha x 120/128.
        assertEquals(117, Color.red(pixel), 2);
        // For example, green 60 x 150/128 = 70.3 and blue 40 x 130/128 = 40.6; the delta of 2
        // leaves room for rounding.
        assertEquals(70, Color.green(pixel), 2);
        assertEquals(41, Color.blue(pixel), 2);
        assertEquals(239, Color.alpha(pixel), 2);
        tap(0);
        // Tile 0 gives back the exact colour, so this check has no tolerance.
        assertEquals(color, shown().getPixel(5, 5));
    }

    @Test
    public void pickThatNeedsTheStoragePermissionAsksForItThenCrops() {
        // Android asks for one set of permissions at a time: the start's request is answered first.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // A content Uri that the resolver cannot open, so without the permission
        // isReadExternalStoragePermissionsRequired returns true.
        Uri locked = Uri.parse("content://media/external/images/7");
        pick(new Intent().setData(locked));
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(201, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadow.getLastRequestedPermission().requestedPermissions);
        // Granting READ_EXTERNAL_STORAGE in the answer lets the activity go on to start the crop
        // screen with the same Uri.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        shadowMainLooper().idle();
        assertEquals(locked, shadow.getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void interstitialShowsAfterThirtyCountedActions() throws Exception {
        // The private interstitial is read so its loaded flag can be watched: loadAd sets it and
        // show clears it.
        InterstitialAd interstitial = (InterstitialAd) field(MainActivity.class, "interstitial", activity);
        pickAndCrop(new Intent().setData(picture("gallery.png", Color.GREEN)));
        // i % 21 wraps the 28 taps over tiles 0 to 20.
        for (int i = 0; i < 28; i++)
            tap(i % 21);
        assertTrue(interstitial.isLoaded());
        tap(3);
        // The next tap is, by the test's name, the thirtieth counted action; it shows the ad,
        // which clears the flag.
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void saveWritesTheShownPictureToDcim() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Saving before any pick must not report success or write to DCIM.
        activity.findViewById(R.id.btnsavepic).performClick();
        assertNotEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dcim.list().length);

        pickAndCrop(new Intent().setData(picture("gallery.png", Color.GREEN)));
        tap(4);
        // A zone in which it is now 18 o'clock: the name's hour is on the 24-hour clock.
        TimeZone zone = TimeZone.getDefault();
        // Offsets run from -12 to +11; for example, at 10 UTC (54 - 10) % 24 - 12 = 8 and 10 + 8 =
        // 18, and at 2 UTC the offset is -8, giving 18 on the day before.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((54 - LocalTime.now(ZoneOffset.UTC).getHour()) % 24 - 12)));
        activity.findViewById(R.id.btnsavepic).performClick();
        // Restored right after the click so other tests keep the system zone.
        TimeZone.setDefault(zone);
        File[] saved = dcim.listFiles();
        assertEquals(1, saved.length);
        // The name is coolpic, a date in two-digit, two-digit, four-digit form, then the 24-hour
        // time and .jpg.
        assertTrue(saved[0].getName().matches("coolpic\\d\\d-\\d\\d-\\d{4} 18:\\d\\d:\\d\\d\\.jpg"));
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(shown().getWidth(), jpeg.getWidth());
        assertEquals(shown().getHeight(), jpeg.getHeight());
        // The first broadcast the application sent carries the saved file's Uri.
        assertEquals(Uri.fromFile(saved[0]), shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getData());
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
    }
}
