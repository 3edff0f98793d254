/*
 * Lets the user pick a photo, crop it, preview 21 colour presets as thumbnail tiles, apply one to
 * the full image and save the shown image as a JPEG in the public DCIM folder. The CropImage
 * picker returns to onActivityResult, which starts the crop step, asking for read permission first
 * when needed. The cropped image is kept in Mainbitmap, and showFilterTiles builds one tile per
 * preset from it. Both the tiles and tile taps go through applyPreset, which scales each colour
 * channel with a colour matrix. A banner ad loads at start, and one shared interstitial is shown
 * on save or once the pick-and-tap counter reaches 30.
 */
package talsalio.coolpic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    Button btnupload, btnsavepic;
    ImageView imageView;
    RadioGroup rbg;
    Uri imageUri;
    /**
     * The unfiltered cropped image. Every preset is applied to this bitmap rather than to what
     * imageView shows, so choosing one tile after another never stacks effects.
     */
    Bitmap Mainbitmap;
    /**
     * Counts image picks and tile taps. applyPreset resets it to 0 and tries to show the
     * interstitial once it is 30 or more; the tile thumbnails built in showFilterTiles do not
     * raise it.
     */
    Integer cntinterstitial=0;
    EditText txtmsg;

    Timer timer;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below must exist in activity_main, or the later casts and calls
        // fail.
        setContentView(R.layout.activity_main);

        btnupload = (Button) findViewById(R.id.btnupload);
        btnsavepic = (Button) findViewById(R.id.btnsavepic);
        imageView = (ImageView) findViewById(R.id.imgview);
        rbg = (RadioGroup) findViewById(R.id.rdgroup);



        mAdView = (AdView) findViewById(R.id.adView);
        // One request object serves the banner and the interstitial, and later reloads of the
        // interstitial reuse it.
        adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);


        //-------- interstitial--------
        interstitial = new InterstitialAd(MainActivity.this);
        interstitial.setAdUnitId(getString(R.string.addapp_id_interstitial));
        // Loading here gives the interstitial time to be ready before the first save or the 30th
        // pick or tap.
        interstitial.loadAd(adRequest);
        //-------- interstitial--------
        CheckPermition();
    }

    public void onPickImage(View view) {
        try {
            // Picking an image counts toward the interstitial counter checked in applyPreset.
            cntinterstitial++;

            Animation btnAnim = AnimationUtils.loadAnimation(this, R.anim.buttonbounce);
            btnupload.startAnimation(btnAnim);
            // Opens the CropImage chooser, whose result returns to onActivityResult with
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            CropImage.startPickImageActivity(this);
        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }



    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try{
            // The CropImage picker and crop activities return with these request codes. The pick
            // result leads into the crop step, and the crop result loads the image.
            if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // Resolves the chosen image, or the camera capture, to a URI that the crop step
                // can read.
                imageUri = CropImage.getPickImageResultUri(this, data);

                // Keep the URI aside when reading it still needs the storage permission, and ask for
                // it; onRequestPermissionsResult starts the crop once it is granted.
                if (CropImage.isReadExternalStoragePermissionsRequired(this, imageUri)) {
                    mCropImageUri = imageUri;
                    // Request code 201 is the one onRequestPermissionsResult checks before
                    // starting the crop with mCropImageUri.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 201);
                } else {
                    startCropImageActivity(imageUri);
                }
            }


            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                if (resultCode == RESULT_OK) {
                    imageView.setImageURI(result.getUri());
                    // Reads back the bitmap that setImageURI decoded, so Mainbitmap holds the crop
                    // at the size the view decoded it. This only works while the drawable is a
                    // BitmapDrawable; any other type throws, and the catch below shows the
                    // message.
                    Mainbitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    // Rebuilds the tiles from the new Mainbitmap, so the previews always match the
                    // current crop.
                    showFilterTiles();

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    Toast.makeText(MainActivity.this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
            }
        }

    catch (Exception ex) {
        Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
    }


    }
    /**
     * Holds the picked URI while the read-permission request is pending, because the permission
     * callback receives no URI of its own.
     */
    private Uri mCropImageUri;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 201 leads to a crop; the code 1 request from CheckPermition is not acted on
        // here. If the grant is refused or the result array is empty, nothing happens and the user
        // must pick again.
        if (requestCode == 201 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropImageActivity(mCropImageUri);
        }
    }
    private void startCropImageActivity(Uri imageUri) {
        try {
            // Opens the crop screen with guidelines and multi-touch. Its result comes back to
            // onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this);
        }
        catch (Exception ex) {
            Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Built in onCreate. applyPreset and ButtonSavePic reuse it to reload the interstitial when it
     * is not ready.
     */
    AdRequest adRequest;
    private AdView mAdView;
    private InterstitialAd interstitial;


    /**
     * Every save either shows the interstitial, if it is loaded, or starts loading it for next
     * time. This is apart from the 30-count check in applyPreset.
     */
    public void ButtonSavePic(View v) {
        try {
            //-------- interstitial--------
            if(interstitial.isLoaded())

                interstitial.show();
            else
                interstitial.loadAd(adRequest);
            //-------- interstitial--------


            Animation btnAnim = AnimationUtils.loadAnimation(this, R.anim.buttonbounce);
            btnsavepic.startAnimation(btnAnim);
            // Takes whatever imageView shows, so the saved file carries the last preset applied,
            // not the plain Mainbitmap.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            if (bitmap != null) {
                // The timestamp keeps file names distinct down to the second. HH is the 24-hour
                // clock, so a morning and an evening save get different hour digits.
                String timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
                File EffectPicStoragePath;

                EffectPicStoragePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File EffectPicSavepath = new File(EffectPicStoragePath.getAbsolutePath() + "/coolpic" + timestamp + ".jpg");
                // Creates the empty file before the stream opens. A failure here, such as missing
                // storage permission, throws, and the catch reports it.
                EffectPicSavepath.createNewFile();

                // Save the image to the file system
                final FileOutputStream ostream = new FileOutputStream(EffectPicSavepath);
                // Quality 100 keeps JPEG compression loss as low as it goes. JPEG drops the alpha
                // channel, so presets that lower alpha are not kept as transparency in the file.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                // Closing the stream flushes the data before the scanner broadcast points at the
                // file.
                ostream.close();

                // Make it appear in the gallery
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(EffectPicSavepath));
                sendBroadcast(intent);
                Toast.makeText(MainActivity.this, "Saved Successfully", Toast.LENGTH_LONG).show();


            }
        }
        
        catch (Exception ex) {
            Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On API 23 and later, asks at start for write-storage and camera permission. Saving in
     * ButtonSavePic writes to public storage, and the picker may offer the camera.
     */
    private void CheckPermition() {
        try {
            ArrayList<String> reqPermissions = new ArrayList<String>();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Only permissions still denied are added, so an app that already holds both sends
                // no request.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
                    reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED)
                    reqPermissions.add(Manifest.permission.CAMERA);
                String[] permissionList = reqPermissions.toArray(new String[0]);

                // Request code 1 is not handled in onRequestPermissionsResult, so nothing follows
                // the user's answer.
                if (!reqPermissions.isEmpty())
                    requestPermissions(permissionList, 1);
            }
        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    public void showFilterTiles() {
        try {
            // Clears the tiles of an earlier crop so a new crop replaces them instead of appending
            // 21 more.
            rbg.removeAllViews();
            // This one LayoutParams object, 200 by 200 pixels with left and top margins, is shared
            // by every tile button.
            RadioGroup.LayoutParams tileParams = new RadioGroup.LayoutParams(getBaseContext(), null);
            tileParams.setMargins(10, 8, 0, 0);
            tileParams.height = 200;
            tileParams.width = 200;

            // Previews use a 96 by 96 copy, so 21 colour-matrix passes stay cheap. Scaling without
            // filtering gives blocky but fast thumbnails, stretched to fill the square tile.
            Bitmap thumbImage = Bitmap.createScaledBitmap(Mainbitmap, 96, 96, false);
            // The loop runs from 0 to 20 inclusive, giving 21 tiles, one for each preset number
            // handled in applyPreset.
            for (int r = 0; r <= 20; r++) {
                // Each button sits in its own single-button RadioGroup, which is then added to
                // rbg. The outer group therefore holds 21 groups rather than buttons.
                RadioGroup ll = new RadioGroup(this);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                RadioButton rdbtn = new RadioButton(this);
                // The id equals the preset number, which tileClickListener uses to find the button
                // again through findViewById.
                rdbtn.setId(r);
                // Removing the radio circle leaves only the preview background visible as the
                // tile.
                rdbtn.setButtonDrawable(null);
                rdbtn.setOnClickListener(tileClickListener);
                rdbtn.setTag(Integer.toString(r));
                rdbtn.setGravity(Gravity.CENTER);
                rdbtn.setTextSize(1);
                // The tile background is the thumbnail run through the same preset r that a tap
                // applies to the full image.
                rdbtn.setBackgroundDrawable(new BitmapDrawable(getResources(), applyPreset(thumbImage, r)));
                rdbtn.setLayoutParams(tileParams);
                ll.addView(rdbtn);
                ll.setPadding(0, 3, 0, 0);
                rbg.addView(ll);

            }
        } catch (Exception ex) {
            Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Applies the tapped preset to the full-size Mainbitmap and shows it. If no image has been
     * loaded, applyPreset fails on the null bitmap, and the catch shows the message.
     */
    View.OnClickListener tileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                // Tile taps count toward the interstitial counter checked inside applyPreset.
                cntinterstitial++;
                // The view ids were set to the preset numbers 0 to 20 in showFilterTiles, so
                // the lookup finds the tapped button.
                RadioButton b = (RadioButton) findViewById(v.getId());

                // The tag holds r as text, which is parsed back into the preset number for
                // applyPreset.
                if(!b.getTag().equals(""))
                {
                    // Preset 0 returns Mainbitmap itself, which restores the unfiltered image.
                    imageView.setImageBitmap(applyPreset(Mainbitmap, Integer.parseInt(b.getTag().toString())));
                }
            }
            catch (Exception ex) {
                Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };



    /**
     * Returns a tinted copy of bitmap for presets 1 to 20, or bitmap itself for 0. It also runs
     * the interstitial counter check, and because applyPreset runs for every tile and every tap,
     * that check happens on each rebuild and each tap.
     */
    private Bitmap applyPreset(Bitmap bitmap, int imgid) {
        float progressR =0;
        float progressG = 0;
        float progressB = 0;
        float progressA = 0;

        // When picks and taps reach 30, the counter restarts at 0 whether the ad shows or only
        // starts loading.
        if(cntinterstitial>=30) {
            cntinterstitial=0;
            //-------- interstitial--------
            if (interstitial.isLoaded())
                interstitial.show();
            else
                interstitial.loadAd(adRequest);
            //-------- interstitial--------
        }

        // Preset 0 skips the matrix block, so the caller gets the very same bitmap object back.
        Bitmap EffectBitmap = bitmap;
        if (imgid != 0) {

            if (imgid == 1) {
                progressR = 150;
                progressG = 150;
                progressB = 130;
                progressA = 120;
            }
            else if (imgid == 2) {
                progressR = 200;
                progressG = 200;
                progressB = 200;
                progressA = 200;
            }
            else if (imgid == 3) {
                progressR = 100;
                progressG = 100;
                progressB = 100;
                progressA = 100;
            }
            else if (imgid == 4) {
                progressR = 150;
                progressG = 180;
                progressB = 130;
                progressA = 155;
            }
            else if (imgid == 5) {
                progressR = 200;
                progressG = 230;
                progressB = 250;
                progressA = 250;
            }
            else if (imgid == 6) {
                progressR = 100;
                progressG = 100;
                progressB = 100;
                progressA = 50;
            }
            else if (imgid == 7) {
                progressR = 200;
                progressG = 180;
                progressB = 100;
                progressA = 130;
            }
            else if (imgid == 8) {
                progressR = 200;
                progressG = 100;
                progressB = 50;
                progressA = 150;
            }
            else if (imgid == 9) {
                progressR = 200;
                progressG = 380;
                progressB = 500;
                progressA = 230;
            }
            else if (imgid == 10) {
                progressR = 400;
                progressG = 580;
                progressB = 200;
                progressA = 430;
            }
            else if (imgid == 11) {
                progressR = 250;
                progressG = 220;
                progressB = 230;
                progressA = 80;
            }
            else if (imgid == 12) {
                progressR = 200;
                progressG = 150;
                progressB = 250;
                progressA = 100;
            }
            else if (imgid == 13) {
                progressR = 100;
                progressG = 200;
                progressB = 500;
                progressA = 100;
            }
            else if (imgid == 14) {
                progressR = 200;
                progressG = 580;
                progressB = 500;
                progressA = 130;
            }
            else if (imgid == 15) {
                progressR = 200;
                progressG = 100;
                progressB = 20;
                progressA = 50;
            }
            else if (imgid == 16) {
                progressR = 80;
                progressG = 100;
                progressB = 80;
                progressA = 150;
            }
            else if (imgid == 17) {
                progressR = 200;
                progressG = 80;
                progressB = 50;
                progressA = 80;
            }
            else if (imgid == 17) {
                progressR = 150;
                progressG = 10;
                progressB = 50;
                progressA = 20;
            }
            else if (imgid == 18) {
                progressR = 100;
                progressG = 10;
                progressB = 200;
                progressA = 200;
            }
            else if (imgid == 19) {
                progressR = 150;
                progressG = 10;
                progressB = 500;
                progressA = 50;
            }
            else if (imgid == 20) {
                progressR = 50;
                progressG = 20;
                progressB = 40;
                progressA = 150;
            }
            // Dividing by 128 turns each value into a channel multiplier. For preset 1, red 150
            // becomes about 1.17, so a red of 200 becomes about 234, and alpha 120 becomes 0.9375.
            // Preset 10 gives red 3.125, so any red above about 81 clips at 255, since
            // colour-matrix results are clamped to 0 to 255.
            progressR /= 128;
            progressG /= 128;
            progressB /= 128;
            progressA /= 128;
            try {
                // A diagonal matrix with no offsets. Each of R, G, B and A is scaled by its own
                // factor and never mixed with the other channels.
                ColorMatrix cm = new ColorMatrix(new float[]
                        {
                                progressR, 0, 0, 0, 0,
                                0, progressG, 0, 0, 0,
                                0, 0, progressB, 0, 0,
                                0, 0, 0, progressA, 0
                        });
                // Draws into a new bitmap of the same size and config, so the source, usually
                // Mainbitmap or the shared thumbnail, is never changed.
                Bitmap ret = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                Canvas canvas = new Canvas(ret);
                Paint paint = new Paint();
                paint.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.drawBitmap(bitmap, 0, 0, paint);
                EffectBitmap = ret;
            }
            catch (Exception ex) {
                // If creating or drawing the bitmap fails, EffectBitmap is still the input, so the
                // caller gets the unfiltered image.
                Toast.makeText(MainActivity.this, "" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        return EffectBitmap;
    }
}
