/*
 * Shows the image named by the "selectedImage" extra, rotated by the "orientation" extra and
 * fitted into the container, under a crop overlay locked to the ratio of the
 * "scaledImageWidth"/"scaledImageHeight" extras. The first global layout triggers layoutCropView,
 * because it needs the container's measured size. layoutCropView stores the shown size and offsets
 * that both crop paths read, so it must run before a crop. With a non-zero orientation the crop
 * button decodes, rotates, crops and writes a JPEG. Otherwise it only returns the rectangle scaled
 * to the "imageWidth"/"imageHeight" extras.
 */
package midetix.com.videocrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.resources.VideoInfo;

import app.media.BitmapUtils;
import app.media.MediaFileUtils;

import com.edmodo.cropper.cropwindow.edge.Edge;

public class CropImageActivity extends AppCompatActivity {

    /**
     * Size of the shown bitmap and its offset inside the container. Edge coordinates are
     * container coordinates, so subtracting the offset gives bitmap coordinates.
     */
    private int displayedHeight = 0;
    private int displayedWidth = 0;
    private int offsetY = 0;
    private int offsetX = 0;

    /**
     * Maps the overlay rectangle onto a freshly decoded, rotated full-size copy of the file and
     * crops it there. If opening the file throws IOException or memory runs out, it crops the
     * passed shown bitmap with the shown-pixel rectangle instead. The result is written under a
     * new name and returned through setResult.
     */
    private void cropAndSave(Bitmap bitmap){
        Intent intent = getIntent();

        Bitmap orig = null;

        Bitmap rotated = null;
        Bitmap cropped = null;

        RectF cropRectF;

        if (bitmap == null){
            return;
        }
        // Shown-bitmap pixels; this stays the rectangle used by both fallback crops.
        cropRectF = new RectF(
                Edge.LEFT.getCoordinate() - offsetX,
                Edge.TOP.getCoordinate() - offsetY,
                Edge.RIGHT.getCoordinate() - offsetX,
                Edge.BOTTOM.getCoordinate() - offsetY
        );
        // Degrees of rotation, 0 when the extra is absent.
        int orientation = getIntent().getIntExtra("orientation", 0);
        try {

            BitmapFactory.Options opts = new BitmapFactory.Options();

            FileInputStream fis = new FileInputStream(((VideoInfo) getIntent().getSerializableExtra("selectedImage")).name);

            orig = BitmapFactory.decodeStream(fis, null, opts);
            fis.close();
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            rotated = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, true);
            try {
                // Recycle the original, unrotated bitmap
                orig.recycle();
            }catch (Exception ex){}


            RectF rotatedRect = new RectF();


            // map the crop area from the displayed bitmap onto the full-size rotated bitmap
            float rotatedRatioWidth = (float) rotated.getWidth() / displayedWidth;
            float rotatedRatioHeight = (float) rotated.getHeight() / displayedHeight;


            // Example: rotated 3000x4000 shown as 600x800 gives ratios of 5. A left edge at
            // container x 150 with offsetX 100 maps to (150-100)*5=250.
            rotatedRect.left = (Edge.LEFT.getCoordinate() - offsetX) * rotatedRatioWidth;
            rotatedRect.top = (Edge.TOP.getCoordinate() - offsetY) * rotatedRatioHeight;
            rotatedRect.right = (Edge.RIGHT.getCoordinate() - offsetX) * rotatedRatioWidth;
            rotatedRect.bottom = (Edge.BOTTOM.getCoordinate() - offsetY) * rotatedRatioHeight;

            // The float rectangle is truncated toward zero, so the crop can be up to a pixel
            // smaller than the rounded values.
            cropped = Bitmap.createBitmap(rotated, (int) rotatedRect.left, (int) rotatedRect.top, (int) rotatedRect.width(), (int) rotatedRect.height());
            // From here the returned extras describe full-size rotated pixels, not shown pixels.
            // Before it, a fallback below still crops the shown bitmap with shown pixels.
            cropRectF = rotatedRect;

        } catch (IOException e) {
            e.printStackTrace();

            // FileNotFoundException from opening the file also lands here, as it is an
            // IOException.
            cropped = Bitmap.createBitmap(bitmap, (int) cropRectF.left, (int) cropRectF.top, (int) cropRectF.width(), (int) cropRectF.height());
        } catch (OutOfMemoryError ex){
            // Recycle whatever was created before running out of memory
            try{
                orig.recycle();
            }catch (Exception ex2){}
            try{
                rotated.recycle();
            }catch (Exception ex2){}
            try{
                cropped.recycle();
            }catch (Exception ex2){}

            // fall back to cropping the displayed bitmap
            cropped = Bitmap.createBitmap(bitmap, (int) cropRectF.left, (int) cropRectF.top, (int) cropRectF.width(), (int) cropRectF.height());

        }

        // On both fallback paths rotated can still be null or already recycled; the exception this
        // raises is swallowed.
        try{
            rotated.recycle();
        }catch (Exception ex){}


        String absoluteName = new File(((VideoInfo) getIntent().getSerializableExtra("selectedImage")).name).getName();
        // The extension is dropped; a name without a dot is kept whole.
        if (absoluteName.lastIndexOf(".") != -1)
            absoluteName = absoluteName.substring(0, absoluteName.lastIndexOf("."));
        // Picks the first free numbered name in the files folder. Example: "clip.png" tries
        // "clip-1.jpg", then "clip-2.jpg", and so on; the output is always JPEG whatever the input
        // type.
        int num = 0;
        String filename;
        do{
            num += 1;
            filename= MediaFileUtils.getFilesFolderPath(CropImageActivity.this) + File.separator + absoluteName + "-" + num + ".jpg";
        }while (new File(filename).exists());

        File imageFile = new File(filename);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(imageFile);
            // When cropped is null no result is set and the activity stays open.
            if (cropped != null){
                // Quality 100 is the maximum JPEG quality setting.
                cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);

                intent.putExtra("croppedFileLocation", imageFile.getAbsolutePath());
                intent.putExtra("CropAreaXPosition", cropRectF.left);
                intent.putExtra("CropAreaYPosition", cropRectF.top);
                intent.putExtra("CropAreaWidth", cropRectF.width());
                intent.putExtra("CropAreaHeight", cropRectF.height());
                setResult(RESULT_OK, intent);
                finish();
                // The shown bitmap is freed only now: a screen that stays open still draws it.
                try{
                    bitmap.recycle();
                }catch (Exception ex){}
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try{
                // Runs whether or not writing succeeded, so the cropped bitmap is always released
                // after its single use.
                cropped.recycle();
            }catch (Exception ex2){}

        }


    }


    /**
     * Fits the rotated image into the container, centres it, and gives the overlay the image
     * bounds. It then locks the crop window's ratio and shows either the side or the top/bottom
     * views. It also fills displayedWidth/Height and offsetX/Y for the crop code.
     */
    private void layoutCropView(){


        // The layout callback can still fire after finish, when nothing should be shown.
        if (this.isFinishing()) {
            return;
        }

        // Image size as stored, before any rotation.
        int width = getIntent().getIntExtra("imageWidth", 0);
        int height = getIntent().getIntExtra("imageHeight", 0);
        int orientation = getIntent().getIntExtra("orientation", 0);



        View rootView = findViewById(R.id.container);

        Bitmap croppedBitmap;

        int containerWidth = rootView.getWidth();
        int containerHeight = rootView.getHeight();

        Matrix matrix;

        // For a quarter turn both pairs swap, so the image and container sizes describe the
        // unrotated picture. In the idiom, width+height is evaluated before height is reassigned.
        // Example: 1920 and 1080 give width (3000)-(1920)=1080 and height 1920.
        if (orientation == 270 || orientation == 90){
            //swap them only width/height
            width = (width + height) - (height = width);

            //swap them only width/height
            containerWidth = (containerWidth + containerHeight) - (containerHeight = containerWidth);

        }

        VideoInfo videoInfo = (VideoInfo) getIntent().getSerializableExtra("selectedImage");

        // Receives the container size in the unrotated frame, matching the file's own orientation.
        Bitmap originalBitmap = BitmapUtils.decodeSampledBitmap(Uri.fromFile(new File(videoInfo.name)), containerWidth, containerHeight);



        // Any positive angle, 180 included, is rotated; 0 or negative values show the bitmap as
        // decoded.
        if (orientation > 0){
            matrix = new Matrix();
            matrix.postRotate(orientation);
            croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
        } else{
            croppedBitmap = originalBitmap;
        }


        // These read the real container size again, since the swapped locals above describe the
        // unrotated frame.
        int rootWidth = rootView.getWidth();
        int rootHeight = rootView.getHeight();

        float originalRatio = (float) width / (float) height;
        // ratio is always short side over long side, at most 1.
        float ratio = Math.min((float) height / (float) width, originalRatio);
        int shownWidth = rootWidth;
        int shownHeight = rootHeight;

        // Example: image 1920x1080 in a 1080x1700 root gives ratio 0.5625, shownWidth 1080 and
        // shownHeight 607. The loop shrinks the long side one pixel at a time until the short side
        // also fits. Square and portrait images fill the height first.
        if (width > height) {
            shownWidth = rootWidth;
            shownHeight = (int)(shownWidth*ratio);
            while (shownHeight > rootHeight) {
                shownWidth--;
                shownHeight = (int)(shownWidth*ratio);
            }
        } else {
            shownHeight = rootHeight;
            shownWidth = (int)(shownHeight*ratio);
            while (shownWidth > rootWidth) {
                shownHeight--;
                shownWidth = (int)(shownHeight*ratio);
            }
        }

        // Scaling to exactly shownWidth x shownHeight makes one bitmap pixel one view pixel, which
        // the offset maths relies on.
        if (croppedBitmap.getHeight() != shownHeight || croppedBitmap.getWidth() != shownWidth){
            Bitmap oldBitmap = croppedBitmap;

            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, shownWidth, shownHeight, true);
            oldBitmap.recycle();
        }

        // The crop code scales crop rectangles by these values, so they must equal the size
        // actually drawn.
        displayedWidth = shownWidth;
        displayedHeight = shownHeight;


        //set up bitmap to imageView
        offsetY = (rootView.getHeight() - shownHeight)/2;
        // Centring offsets; an odd leftover pixel is lost to integer division.
        offsetX = (rootView.getWidth() - shownWidth)/2;

        ImageView imageView = findViewById(R.id.image_view);


        imageView.setImageBitmap(croppedBitmap);

        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(shownWidth, shownHeight);
        fl.gravity = Gravity.CENTER;
        // Centre gravity and equal margins together place the image exactly at offsetX, offsetY in
        // the container.
        fl.setMargins(offsetX, offsetY, offsetX, offsetY);
        imageView.setLayoutParams(fl);
        imageView.invalidate();

        CropOverlayView overlayView = findViewById(R.id.crop_overlay_view);


        // These bounds are in container coordinates, the same frame as the overlay's edges.
        overlayView.setBitmapRect(new Rect(offsetX, offsetY, offsetX + shownWidth, offsetY + shownHeight));

        overlayView.initCropWindow();


        int imageWidth = getIntent().getIntExtra("scaledImageWidth", 0);
        int imageHeight = getIntent().getIntExtra("scaledImageHeight", 0);

        float multiplier = 1;

        // Multiplying both sides by width/height keeps their ratio. Example: 1000x500 gives
        // percentage 2.0 and becomes 2000x1000.
        float percentage = (multiplier * imageWidth) / imageHeight;

        imageWidth = (int)(imageWidth * percentage);
        imageHeight = (int)(imageHeight * percentage);

        int currentGCD = MediaFileUtils.gcd(imageWidth, imageHeight);

        // ra:rb is the two sizes divided by MediaFileUtils.gcd, which fixes the overlay's ratio
        // below.
        int ra = imageWidth/currentGCD;
        int rb = imageHeight/currentGCD;

        CropOverlayView cropOverlayView = findViewById(R.id.crop_overlay_view);
        cropOverlayView.setAspectRatioX(ra);
        cropOverlayView.setAspectRatioY(rb);
        cropOverlayView.setFixedAspectRatio(true);

        // A crop taller than wide shows the left and right views. A square or wider crop shows the
        // top and bottom ones.
        if (ra < rb){
            findViewById(R.id.crop_overlay_rightSide).setVisibility(View.VISIBLE);
            findViewById(R.id.crop_overlay_leftSide).setVisibility(View.VISIBLE);
            findViewById(R.id.crop_overlay_bottomSide).setVisibility(View.GONE);
            findViewById(R.id.crop_overlay_topSide).setVisibility(View.GONE);
        } else {
            findViewById(R.id.crop_overlay_rightSide).setVisibility(View.GONE);
            findViewById(R.id.crop_overlay_leftSide).setVisibility(View.GONE);
            findViewById(R.id.crop_overlay_bottomSide).setVisibility(View.VISIBLE);
            findViewById(R.id.crop_overlay_topSide).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop_image);

        // Removing the listener on its first call makes layoutCropView run once, after the views
        // have real sizes.
        findViewById(R.id.image_view).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                findViewById(R.id.image_view).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                layoutCropView();
            }
        });

        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        findViewById(R.id.crop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rotated images are cropped and saved here. For unrotated ones the caller
                // gets just the rectangle in original image pixels and no file is written.
                if (getIntent().getIntExtra("orientation", 0) != 0) {

                    // layoutCropView set this drawable with setImageBitmap, so it holds the shown,
                    // already rotated bitmap.
                    Bitmap bitmap = ((BitmapDrawable) ((ImageView) findViewById(R.id.image_view)).getDrawable()).getBitmap();
                    cropAndSave(bitmap);

                } else {

                    Intent intent = getIntent();

                    // Example: imageWidth 1920 shown 960 wide gives 2.0, so a left edge at
                    // container x 300 with offsetX 50 becomes (300-50)*2=500.
                    float horizontalMultiplier = (float) getIntent().getIntExtra("imageWidth", 0) / getDisplayedWidth();
                    float verticalMultiplier = (float) getIntent().getIntExtra("imageHeight", 0) / getDisplayedHeight();

                    RectF cropRectF = new RectF(
                            (Edge.LEFT.getCoordinate() - offsetX) * horizontalMultiplier,
                            (Edge.TOP.getCoordinate() - offsetY) * verticalMultiplier,
                            (Edge.RIGHT.getCoordinate() - offsetX) * horizontalMultiplier,
                            (Edge.BOTTOM.getCoordinate() - offsetY) * verticalMultiplier
                    );

                    intent.putExtra("CropAreaXPosition", cropRectF.left);
                    intent.putExtra("CropAreaYPosition", cropRectF.top);
                    intent.putExtra("CropAreaWidth", cropRectF.width());
                    intent.putExtra("CropAreaHeight", cropRectF.height());
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        });
    }

    private int getDisplayedHeight() {
        return displayedHeight;
    }

    private int getDisplayedWidth() {
        return displayedWidth;
    }
}
