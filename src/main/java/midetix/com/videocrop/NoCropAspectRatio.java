/*
 * Lets the user pick the aspect ratio that goes with a selected video and hands that choice back
 * to the activity that started it. onCreate binds every option's views and then calls
 * loadSelectedVideo. That method reads the video from the launching intent and reduces its size to
 * a ratio. It then greys out the preset equal to that ratio and hides device-screen options that
 * repeat a preset or the video. Each option's state is simply which of its images is visible: the
 * setXxxSelected methods highlight one option and reset all others through the setXxxDefault
 * methods. Listeners attached in onStart write aspectX/aspectY, and Done returns them with
 * RESULT_OK.
 */
package midetix.com.videocrop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.media.MediaFileUtils;

import app.resources.VideoInfo;

//Class used to implement the pre-crop menu
public class NoCropAspectRatio extends AppCompatActivity {

    /**
     * Back finishes with no result set; Done is the only path that calls setResult with the chosen
     * ratio.
     */
    private ImageButton backButton, doneButton;

    /**
     * Clickable containers, one per option; their click listeners are attached in onStart, and the
     * two screen containers may be made invisible by loadSelectedVideo.
     */
    private ConstraintLayout ratio16x9Button, ratio1x1Button, ratio9x16Button, ratio18x9Button, ratio22x9Button, landscapeScreenButton, portraitScreenButton, customRatioButton, customSwappedRatioButton;
    /**
     * For every option, whichever of its Default, Selected or Disabled images is visible is that
     * option's state; the state methods read getVisibility() instead of keeping separate flags.
     * The two custom options have no Disabled image, so they can never be disabled.
     */
    private ImageView ratio16x9Default, ratio16x9Selected, ratio16x9Disabled, ratio1x1Default, ratio1x1Selected, ratio1x1Disabled, ratio9x16Default, ratio9x16Selected, ratio9x16Disabled, ratio18x9Default, ratio18x9Selected, ratio18x9Disabled, ratio22x9Default, ratio22x9Selected, ratio22x9Disabled, landscapeScreenDefault, landscapeScreenSelected, landscapeScreenDisabled, portraitScreenDefault, portraitScreenSelected, portraitScreenDisabled, customDefault, customSelected, customSwappedDefault, customSwappedSelected;

    /**
     * Labels are recoloured together with their option's images. customLabelRight and
     * customSwappedLabelRight also show the numbers typed into the dialogs, and they are hidden
     * again when their option is reset.
     */
    private TextView ratio16x9LabelLeft, ratio16x9LabelMiddle, ratio16x9LabelRight, ratio1x1LabelLeft, ratio1x1LabelMiddle, ratio1x1LabelRight, ratio9x16LabelLeft, ratio9x16LabelMiddle, ratio9x16LabelRight, ratio18x9LabelLeft, ratio18x9LabelRight, ratio22x9LabelLeft, ratio22x9LabelRight, customLabelLeft,customLabelRight, customSwappedLabelLeft, customSwappedLabelRight, landscapeScreenLabel, portraitScreenLabel;

    /**
     * aspectX/aspectY hold the ratio that Done returns, starting at 1:1 and overwritten by every
     * enabled option click or accepted dialog. videoWidth/videoHeight are the video's size after
     * any rotation swap and are shown in the custom ratio dialog.
     */
    private int aspectX = 1, aspectY = 1, videoWidth, videoHeight;

    private Handler handler = null;

    //Used to set the disabled state of the buttons and extract the video's aspect ratio
    private void loadSelectedVideo() {

        // Get selected video info object from intent
        VideoInfo selectedVideo = (VideoInfo) getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO");

        // These locals shadow the fields of the same name. The video's own ratio computed here
        // only drives the disabling and hiding, and it never becomes the returned result.
        int aspectX, aspectY;
        int screenWidth, screenHeight;

        //Get video width and height in pixels
        if(selectedVideo != null) {
            // Orientation is in degrees; 90 and 270 mean the stored width and height are swapped
            // relative to how the video is shown.
            int rotation = selectedVideo.orientation;   // Get media orientation
            String resolution = selectedVideo.resolution;
            // With no resolution string, selectedVideo is replaced by what
            // MediaFileUtils.probeVideoInfo returns, so getResolutionPoint has a size to parse.
            if (resolution == null || resolution.length() == 0)
                selectedVideo = MediaFileUtils.probeVideoInfo(selectedVideo);
            Point resolutionPoint = selectedVideo.getResolutionPoint();
            videoWidth = resolutionPoint.x;
            videoHeight = resolutionPoint.y;
            if (rotation == 90 || rotation == 270) {
                // Swaps width and height through their sum: 1920x1080 at 90 degrees gives temp
                // 3000, then width 3000-1920 = 1080 and height 3000-1080 = 1920.
                int temp = videoWidth + videoHeight;
                videoWidth = temp - videoWidth;
                videoHeight = temp - videoHeight;
            }
        }
        else{
            // With no video in the intent, a square 1x1 size is used so the ratio steps below
            // still have non-zero input.
            videoWidth=1;
            videoHeight=1;
        }

        //Get the video's aspect ratio
        int divisor = MediaFileUtils.gcd(videoWidth, videoHeight);
        // Reduces the size by its greatest common divisor, so 1920x1080 with divisor 120 becomes
        // 16:9 and 1080x1920 becomes 9:16.
        aspectX = videoWidth / divisor;
        aspectY = videoHeight / divisor;

        // Decisions are collected as flags first and applied to the views only after all
        // comparisons are done.
        boolean disable16x9 = false;
        boolean disable9x16 = false;
        boolean disable1x1 = false;
        boolean disable18x9 = false;
        boolean disable22x9 = false;
        boolean disableLandscape = false;
        boolean disablePortrait = false;
        boolean hideLandscape = false;
        boolean hidePortrait = false;

        //Check for the pre-defined video aspect ratios and set the respective button as disabled
        if(aspectX == 16 && aspectY == 9){
            disable16x9 = true;
        } else if(aspectX == 1 && aspectY == 1){
            disable1x1 = true;
        } else if(aspectX == 9 && aspectY == 16)
                disable9x16=true;

        else if(aspectX == 18 && aspectY == 9)
            disable18x9=true;

        else if(aspectX == 22 && aspectY == 9)
            disable22x9=true;

        else {
            //Get the device's screen size
            DisplayMetrics dm = getResources().getDisplayMetrics();

            // widthPixels and heightPixels follow the screen's current orientation, so the
            // landscape/portrait names describe the option's role, not how the device is held.
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            //Check the device's screen in landscape and portrait mode and set their respective buttons as disabled if their ratio matches video's
            int screenDivisor = MediaFileUtils.gcd(screenWidth, screenHeight);
            // A 2340x1080 screen has divisor 180 and reduces to 13:6.
            int deviceRatioX = screenWidth / screenDivisor;
            int deviceRatioY = screenHeight / screenDivisor;

            // Continuing that example, a 13:6 video disables the landscape option and a 6:13 video
            // disables the portrait option below.
            if(deviceRatioX == aspectX && deviceRatioY == aspectY){
                disableLandscape=true;
            }

            if(deviceRatioX == aspectY && deviceRatioY == aspectX){
                disablePortrait=true;
            }

        }

        //Get the device's screen size
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Screen metrics are read again outside the branch because the earlier ones exist only
        // when no preset matched; these always decide which screen options to hide.
        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        int screenDivisor = MediaFileUtils.gcd(deviceWidth, deviceHeight);
        int deviceRatioX = deviceWidth / screenDivisor;
        int deviceRatioY = deviceHeight / screenDivisor;

        //Hide the device screen options whose ratio is already offered by a preset or matches the video's
        if(deviceRatioX == 1 && deviceRatioY == 1){
            hideLandscape = true; hidePortrait = true;}
        else if((deviceRatioX == 16 && deviceRatioY == 9) ||
                (deviceRatioX == 9 && deviceRatioY == 16) ||
                (deviceRatioX == 18 && deviceRatioY == 9) ||
                (deviceRatioX == 22 && deviceRatioY == 9))
            hideLandscape = true;

        // The portrait option returns the screen ratio swapped, so it is hidden when the swapped
        // ratio is a preset. For example, a 9:16 screen would offer 16:9 and a 9:22 screen would
        // offer 22:9.
        if((deviceRatioY == 16 && deviceRatioX == 9) ||
                (deviceRatioY == 9 && deviceRatioX == 16) ||
                (deviceRatioY == 18 && deviceRatioX == 9) ||
                (deviceRatioY == 22 && deviceRatioX == 9))
            hidePortrait = true;

        // A screen option is also hidden when it equals the video's own ratio, in which case the
        // disabled state set earlier is never seen. The check is skipped once both are already
        // hidden.
        if(!hideLandscape || !hidePortrait) {
            if(aspectX == deviceRatioX && aspectY == deviceRatioY)
                hideLandscape = true;
            if(aspectY == deviceRatioX && aspectX == deviceRatioY)
                hidePortrait = true;
        }

        //Disable the correspondent buttons
        if(disable16x9) {
            // Each disabling setter returns early if its Disabled image is already visible, so
            // calling it again changes nothing.
            this.setRatio16x9Disabled();
        }

        if(disable1x1)
            this.setRatio1x1Disabled();

        if(disable9x16)
            this.setRatio9x16Disabled();

        if(disable18x9)
            this.setRatio18x9Disabled();

        if(disable22x9)
            this.setRatio22x9Disabled();

        // These can only be true when no preset matched, because the screen comparison ran only in
        // that branch.
        if(disableLandscape)
            this.setLandscapeScreenDisabled();

        if(disablePortrait)
            this.setPortraitScreenDisabled();

        //Hide the device screen options
        if(hideLandscape)
            findViewById(R.id.ratio_screen_landscape).setVisibility(View.INVISIBLE);

        // INVISIBLE keeps the container's space in the layout, so the remaining options keep their
        // positions.
        if(hidePortrait)
            findViewById(R.id.ratio_screen_portrait).setVisibility(View.INVISIBLE);

        //Set the default values of the aspectX and aspectY to 1:1
        this.aspectX = 1;
        this.aspectY = 1;
    }



    //Used to set each button to its default state
    private void setRatio16x9Default() {
        // Reset is skipped when the option is disabled or already showing its default image.
        // Because of this, calling it on every other option during a selection never revives a
        // disabled preset.
        if (ratio16x9Disabled.getVisibility() != View.VISIBLE && ratio16x9Default.getVisibility()!=View.VISIBLE) {
            ratio16x9Selected.setVisibility(View.GONE);
            ratio16x9Default.setVisibility(View.VISIBLE);
            // Labels go back to the default text colour used by every reset method.
            ratio16x9LabelLeft.setTextColor(Color.parseColor("#000000"));
            ratio16x9LabelMiddle.setTextColor(Color.parseColor("#000000"));
            ratio16x9LabelRight.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setRatio1x1Default() {
        // Same guarded reset as for 16:9, applied to the 1:1 option's images and three labels.
        if (ratio1x1Disabled.getVisibility() != View.VISIBLE && ratio1x1Default.getVisibility()!=View.VISIBLE) {
            ratio1x1Selected.setVisibility(View.GONE);
            ratio1x1Default.setVisibility(View.VISIBLE);
            ratio1x1LabelLeft.setTextColor(Color.parseColor("#000000"));
            ratio1x1LabelMiddle.setTextColor(Color.parseColor("#000000"));
            ratio1x1LabelRight.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setRatio9x16Default() {
        // Same guarded reset, applied to the 9:16 option.
        if (ratio9x16Disabled.getVisibility() != View.VISIBLE && ratio9x16Default.getVisibility()!=View.VISIBLE) {
            ratio9x16Selected.setVisibility(View.GONE);
            ratio9x16Default.setVisibility(View.VISIBLE);
            ratio9x16LabelLeft.setTextColor(Color.parseColor("#000000"));
            ratio9x16LabelMiddle.setTextColor(Color.parseColor("#000000"));
            ratio9x16LabelRight.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setRatio18x9Default() {
        // The 18:9 and 22:9 options have only left and right labels, so two labels are recoloured.
        if (ratio18x9Disabled.getVisibility() != View.VISIBLE && ratio18x9Default.getVisibility()!=View.VISIBLE) {
            ratio18x9Selected.setVisibility(View.GONE);
            ratio18x9Default.setVisibility(View.VISIBLE);
            ratio18x9LabelLeft.setTextColor(Color.parseColor("#000000"));
            ratio18x9LabelRight.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setRatio22x9Default() {
        // Same guarded reset for 22:9; showing the default image twice has the same effect as
        // once.
        if (ratio22x9Disabled.getVisibility() != View.VISIBLE && ratio22x9Default.getVisibility()!=View.VISIBLE) {
            ratio22x9Selected.setVisibility(View.GONE);
            ratio22x9Default.setVisibility(View.VISIBLE);
            ratio22x9Default.setVisibility(View.VISIBLE);
            ratio22x9LabelLeft.setTextColor(Color.parseColor("#000000"));
            ratio22x9LabelRight.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setCustomDefault() {
        // The custom option has no disabled state, so only the already-default case is skipped.
        // Hiding the right label clears the typed ratio from view when another option is chosen,
        // while aspectX/aspectY keep whatever the new option writes.
        if (customDefault.getVisibility() != View.VISIBLE) {
            customSelected.setVisibility(View.GONE);
            customDefault.setVisibility(View.VISIBLE);
            customLabelLeft.setTextColor(Color.parseColor("#000000"));
            if(customLabelRight.getVisibility()==View.VISIBLE)
                customLabelRight.setVisibility(View.GONE);
        }
    }

    private void setCustomSwappedDefault() {
        // Same reset for the custom size option, hiding its typed size label.
        if (customSwappedDefault.getVisibility() != View.VISIBLE) {
            customSwappedSelected.setVisibility(View.GONE);
            customSwappedDefault.setVisibility(View.VISIBLE);
            customSwappedLabelLeft.setTextColor(Color.parseColor("#000000"));
            if(customSwappedLabelRight.getVisibility()==View.VISIBLE)
                customSwappedLabelRight.setVisibility(View.GONE);
        }
    }

    private void setLandscapeScreenDefault() {
        // Besides its own label, the landscape option recolours the screenSize text, which is
        // looked up by id on each call rather than held in a field.
        if (landscapeScreenDisabled.getVisibility() != View.VISIBLE && landscapeScreenDefault.getVisibility() != View.VISIBLE) {
            landscapeScreenSelected.setVisibility(View.GONE);
            landscapeScreenDefault.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.screenSize)).setTextColor(Color.parseColor("#000000"));
            landscapeScreenLabel.setTextColor(Color.parseColor("#000000"));
        }
    }

    private void setPortraitScreenDefault() {
        // Portrait mirrors landscape, using the screenSize_portrait text.
        if (portraitScreenDisabled.getVisibility() != View.VISIBLE && portraitScreenDefault.getVisibility()!=View.VISIBLE) {
            portraitScreenSelected.setVisibility(View.GONE);
            portraitScreenDefault.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.screenSize_portrait)).setTextColor(Color.parseColor("#000000"));
            portraitScreenLabel.setTextColor(Color.parseColor("#000000"));
        }
    }

    //Used to set each button to its selected state
    private void setRatio16x9Selected() {
        // Selection is skipped when disabled or already selected. Otherwise the option switches to
        // its selected image and highlight colour, then every other option is reset, which keeps
        // at most one option highlighted.
        if (ratio16x9Disabled.getVisibility() != View.VISIBLE && ratio16x9Selected.getVisibility()!=View.VISIBLE) {
            ratio16x9Default.setVisibility(View.GONE);
            ratio16x9Selected.setVisibility(View.VISIBLE);
            // The same highlight colour is used by every selection method for its option's labels.
            ratio16x9LabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            ratio16x9LabelMiddle.setTextColor(Color.parseColor("#ed1c24"));
            ratio16x9LabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setRatio22x9Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomDefault();
            this.setCustomSwappedDefault();
        }
    }

    private void setRatio1x1Selected() {
        // Same one-of-many selection as 16:9, for the 1:1 option.
        if (ratio1x1Disabled.getVisibility() != View.VISIBLE && ratio1x1Selected.getVisibility()!=View.VISIBLE) {
            ratio1x1Default.setVisibility(View.GONE);
            ratio1x1Selected.setVisibility(View.VISIBLE);
            ratio1x1LabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            ratio1x1LabelMiddle.setTextColor(Color.parseColor("#ed1c24"));
            ratio1x1LabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setRatio22x9Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomDefault();
            this.setCustomSwappedDefault();
        }
    }

    private void setRatio9x16Selected() {
        // Same selection pattern for 9:16; the other seven options are reset after it is
        // highlighted.
        if (ratio9x16Disabled.getVisibility() != View.VISIBLE && ratio9x16Selected.getVisibility()!=View.VISIBLE) {
            ratio9x16Default.setVisibility(View.GONE);
            ratio9x16Selected.setVisibility(View.VISIBLE);
            ratio9x16LabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            ratio9x16LabelMiddle.setTextColor(Color.parseColor("#ed1c24"));
            ratio9x16LabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio18x9Default();
            this.setRatio22x9Default();
            this.setRatio1x1Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomDefault();
            this.setCustomSwappedDefault();
        }
    }

    private void setRatio18x9Selected() {
        // Same selection pattern for 18:9, highlighting its two labels.
        if (ratio18x9Disabled.getVisibility() != View.VISIBLE && ratio18x9Selected.getVisibility()!=View.VISIBLE) {
            ratio18x9Default.setVisibility(View.GONE);
            ratio18x9Selected.setVisibility(View.VISIBLE);
            ratio18x9LabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            ratio18x9LabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio22x9Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomDefault();
            this.setCustomSwappedDefault();
        }
    }

    private void setRatio22x9Selected() {
        // Same selection pattern for 22:9.
        if (ratio22x9Disabled.getVisibility() != View.VISIBLE && ratio22x9Selected.getVisibility()!=View.VISIBLE) {
            ratio22x9Default.setVisibility(View.GONE);
            ratio22x9Selected.setVisibility(View.VISIBLE);
            ratio22x9LabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            ratio22x9LabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomDefault();
            this.setCustomSwappedDefault();
        }
    }

    private void setCustomSelected() {
        // With no disabled image, only an already selected custom option is skipped. The right
        // label is coloured here but stays hidden until the dialog accepts input and makes it
        // visible.
        if (customSelected.getVisibility() != View.VISIBLE) {
            customDefault.setVisibility(View.GONE);
            customSelected.setVisibility(View.VISIBLE);
            customLabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            customLabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setRatio22x9Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomSwappedDefault();
        }
    }

    private void setCustomSwappedSelected() {
        // Same as the custom ratio option; the order of the reset calls has no effect since each
        // reset touches only its own option.
        if (customSwappedSelected.getVisibility() != View.VISIBLE) {
            customSwappedDefault.setVisibility(View.GONE);
            customSwappedSelected.setVisibility(View.VISIBLE);
            customSwappedLabelLeft.setTextColor(Color.parseColor("#ed1c24"));
            customSwappedLabelRight.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setLandscapeScreenDefault();
            this.setPortraitScreenDefault();
            this.setCustomDefault();
            this.setRatio22x9Default();
        }
    }

    private void setLandscapeScreenSelected() {
        // Landscape selection also highlights the screenSize text and resets the portrait option,
        // so the two screen options cannot both be highlighted.
        if (landscapeScreenDisabled.getVisibility() != View.VISIBLE && landscapeScreenSelected.getVisibility() != View.VISIBLE) {
            landscapeScreenDefault.setVisibility(View.GONE);
            landscapeScreenSelected.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.screenSize)).setTextColor(Color.parseColor("#ed1c24"));
            landscapeScreenLabel.setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setRatio22x9Default();
            this.setCustomDefault();
            this.setCustomSwappedDefault();
            this.setPortraitScreenDefault();
        }
    }

    private void setPortraitScreenSelected() {
        // Portrait selection mirrors landscape, resetting the landscape option among the others.
        if (portraitScreenDisabled.getVisibility() != View.VISIBLE && portraitScreenSelected.getVisibility() != View.VISIBLE) {
            portraitScreenDefault.setVisibility(View.GONE);
            portraitScreenSelected.setVisibility(View.VISIBLE);
            portraitScreenLabel.setTextColor(Color.parseColor("#ed1c24"));
            ((TextView)findViewById(R.id.screenSize_portrait)).setTextColor(Color.parseColor("#ed1c24"));
            this.setRatio16x9Default();
            this.setRatio1x1Default();
            this.setRatio9x16Default();
            this.setRatio18x9Default();
            this.setRatio22x9Default();
            this.setLandscapeScreenDefault();
            this.setCustomSwappedDefault();
            this.setCustomDefault();
        }
    }

    //Used to set each button to its disabled state
    private void setRatio16x9Disabled() {
        // Hides whichever of the default or selected images is showing and shows the disabled one
        // in the grey label colour. Nothing in this class hides a Disabled image again, so a
        // disabled option stays disabled for the life of the activity.
        if (ratio16x9Disabled.getVisibility() != View.VISIBLE) {
            if(ratio16x9Default.getVisibility()==View.VISIBLE)
                ratio16x9Default.setVisibility(View.GONE);
            if(ratio16x9Selected.getVisibility()==View.VISIBLE)
                ratio16x9Selected.setVisibility(View.GONE);
            ratio16x9Disabled.setVisibility(View.VISIBLE);
            ratio16x9LabelLeft.setTextColor(Color.parseColor("#bcbdc0"));
            ratio16x9LabelMiddle.setTextColor(Color.parseColor("#bcbdc0"));
            ratio16x9LabelRight.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    private void setRatio1x1Disabled() {
        // Same disabling for the 1:1 option.
        if (ratio1x1Disabled.getVisibility() != View.VISIBLE) {
            if(ratio1x1Default.getVisibility()==View.VISIBLE)
                ratio1x1Default.setVisibility(View.GONE);
            if(ratio1x1Selected.getVisibility()==View.VISIBLE)
                ratio1x1Selected.setVisibility(View.GONE);
            ratio1x1Disabled.setVisibility(View.VISIBLE);
            ratio1x1LabelLeft.setTextColor(Color.parseColor("#bcbdc0"));
            ratio1x1LabelMiddle.setTextColor(Color.parseColor("#bcbdc0"));
            ratio1x1LabelRight.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    private void setRatio9x16Disabled() {
        // Same disabling for the 9:16 option.
        if (ratio9x16Disabled.getVisibility() != View.VISIBLE) {
            if(ratio9x16Default.getVisibility()==View.VISIBLE)
                ratio9x16Default.setVisibility(View.GONE);
            if(ratio9x16Selected.getVisibility()==View.VISIBLE)
                ratio9x16Selected.setVisibility(View.GONE);
            ratio9x16Disabled.setVisibility(View.VISIBLE);
            ratio9x16LabelLeft.setTextColor(Color.parseColor("#bcbdc0"));
            ratio9x16LabelMiddle.setTextColor(Color.parseColor("#bcbdc0"));
            ratio9x16LabelRight.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    private void setRatio18x9Disabled() {
        // Same disabling for 18:9, with its two labels.
        if (ratio18x9Disabled.getVisibility() != View.VISIBLE) {
            if(ratio18x9Default.getVisibility()==View.VISIBLE)
                ratio18x9Default.setVisibility(View.GONE);
            if(ratio18x9Selected.getVisibility()==View.VISIBLE)
                ratio18x9Selected.setVisibility(View.GONE);
            ratio18x9Disabled.setVisibility(View.VISIBLE);
            ratio18x9LabelLeft.setTextColor(Color.parseColor("#bcbdc0"));
            ratio18x9LabelRight.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    private void setRatio22x9Disabled() {
        // Same disabling for 22:9.
        if (ratio22x9Disabled.getVisibility() != View.VISIBLE) {
            if(ratio22x9Default.getVisibility()==View.VISIBLE)
                ratio22x9Default.setVisibility(View.GONE);
            if(ratio22x9Selected.getVisibility()==View.VISIBLE)
                ratio22x9Selected.setVisibility(View.GONE);
            ratio22x9Disabled.setVisibility(View.VISIBLE);
            ratio22x9LabelLeft.setTextColor(Color.parseColor("#bcbdc0"));
            ratio22x9LabelRight.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    private void setLandscapeScreenDisabled() {
        // Disabling the landscape option also greys the screenSize text.
        if (landscapeScreenDisabled.getVisibility() != View.VISIBLE) {
            if(landscapeScreenDefault.getVisibility()==View.VISIBLE)
                landscapeScreenDefault.setVisibility(View.GONE);
            if(landscapeScreenSelected.getVisibility()==View.VISIBLE)
                landscapeScreenSelected.setVisibility(View.GONE);
            landscapeScreenDisabled.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.screenSize)).setTextColor(Color.parseColor("#bcbdc0"));
            landscapeScreenLabel.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    private void setPortraitScreenDisabled() {
        // Disabling the portrait option also greys the screenSize_portrait text.
        if (portraitScreenDisabled.getVisibility() != View.VISIBLE) {
            if(portraitScreenDefault.getVisibility()==View.VISIBLE)
                portraitScreenDefault.setVisibility(View.GONE);
            if(portraitScreenSelected.getVisibility()==View.VISIBLE)
                portraitScreenSelected.setVisibility(View.GONE);
            portraitScreenDisabled.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.screenSize_portrait)).setTextColor(Color.parseColor("#bcbdc0"));
            portraitScreenLabel.setTextColor(Color.parseColor("#bcbdc0"));
        }
    }

    //Exit confirmation dialog
    private void showExitConfirmDialog() {
        // Shown when a disabled preset is tapped, meaning the video already has that ratio; this
        // dialog uses the androidx AlertDialog, while the input dialogs use
        // android.app.AlertDialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(NoCropAspectRatio.this);

        builder.setTitle(R.string.prompt_exit_confirm_title);
        builder.setMessage(R.string.prompt_exit_confirm_message);
        // Yes finishes without calling setResult, so the caller receives the default canceled
        // result rather than a ratio.
        builder.setPositiveButton(R.string.positive_button_label_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finish();
            }
        });
        // No only closes the dialog and leaves the current selection and aspect values unchanged.
        builder.setNegativeButton(R.string.negative_button_label_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //Custom ratio dialog
    public void showCustomRatioDialog() {
        // Shows the rotation-adjusted size, for example "1080x1920" for a 1920x1080 video recorded
        // at 90 degrees.
        String mediaSize = String.format("%dx%d", videoWidth, videoHeight);

        AlertDialog.Builder builder = new AlertDialog.Builder(NoCropAspectRatio.this);

        // The same dialog_output_size layout serves both input dialogs; here its title and hints
        // are replaced for ratio entry.
        final View dialogView = View.inflate(NoCropAspectRatio.this, R.layout.dialog_output_size, null);
        ((TextView) dialogView.findViewById(R.id.text_dialog_title)).setText(getString(R.string.title_set_custom_crop_aspect_ratio_dialog));
        ((TextView) dialogView.findViewById(R.id.text_media_size_value)).setText(mediaSize);
        ((EditText) dialogView.findViewById(R.id.edit_width)).setHint(R.string.hint_aspect_ratio_x);
        ((EditText) dialogView.findViewById(R.id.edit_height)).setHint(R.string.hint_aspect_ratio_y);
        // A placeholder listener makes the OK button exist; the real one is attached after show(),
        // because AlertDialog's own button handling would dismiss the dialog even when validation
        // fails.
        builder.setPositiveButton(R.string.positive_button_label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // will be overridden below
            }
        });
        builder.setNegativeButton(R.string.negative_button_label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);

        // The keyboard setting must be applied to the window before show() for the input fields to
        // open with it.
        final AlertDialog dialog = builder.create();

        // Enable virtual keyboard for this dialog (to enter custom aspect ratio)
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so this must follow
        // show().
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so input of only spaces counts as empty and gets the
                // "Please enter" error.
                String lengthStr_x = ((EditText) dialogView.findViewById(R.id.edit_width)).getText().toString().trim();

                String lengthStr_y = ((EditText) dialogView.findViewById(R.id.edit_height)).getText().toString().trim();

                // Input validation
                if (lengthStr_x.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.edit_width)).setError("Please enter aspect ratio x");
                } else if (lengthStr_y.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.edit_height)).setError("Please enter aspect ratio y");
                } else {

                    // More than nine digits can exceed an int, and counts as 0.
                    int x = lengthStr_x.length() > 9 ? 0 : Integer.parseInt(lengthStr_x);
                    // For example, "1234567890" has ten characters and becomes 0, so it is
                    // rejected with "Should not be 0" instead of being parsed.
                    int y = lengthStr_y.length() > 9 ? 0 : Integer.parseInt(lengthStr_y);

                    if (x == 0)
                        ((EditText) dialogView.findViewById(R.id.edit_width)).setError("Should not be 0");
                    else if (y == 0)
                        ((EditText) dialogView.findViewById(R.id.edit_height)).setError("Should not be 0");
                    else {
                        // The ratio is stored as typed and not reduced, so 32 and 18 are returned
                        // as 32:18, not 16:9.
                        aspectX = x;
                        aspectY = y;

                        // The label shows the entry as "32 x 18" and becomes visible, which lets
                        // setCustomDefault hide it later.
                        customLabelRight.setText(lengthStr_x);
                        customLabelRight.append(" x ");
                        customLabelRight.append(lengthStr_y);
                        customLabelRight.setVisibility(View.VISIBLE);

                        // The dialog closes only on valid input; after an error it stays open with
                        // the message on the offending field.
                        dialog.dismiss();
                    }
                }
            }
        });
    }

    //Custom size dialog
    public void showCustomSizeDialog() {
        // Unlike the ratio dialog, no title, size text or hints are set, so the layout's own texts
        // appear.
        AlertDialog.Builder builder = new AlertDialog.Builder(NoCropAspectRatio.this)
                ;

        final View dialogView = View.inflate(NoCropAspectRatio.this, R.layout.dialog_output_size, null);

        // Placeholder again; validation is attached to the shown button below so that bad input
        // keeps the dialog open.
        builder.setPositiveButton(R.string.positive_button_label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // will be overridden below
            }
        });
        builder.setNegativeButton(R.string.negative_button_label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        // Enable virtual keyboard for this dialog (to enter custom size)
        if (dialog.getWindow() != null)
            dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // Fetched after show() for the same reason as in the ratio dialog.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Width and height are trimmed before the emptiness and length checks.
                String lengthStr_w = ((EditText) dialogView.findViewById(R.id.edit_width)).getText().toString().trim();

                String lengthStr_h = ((EditText) dialogView.findViewById(R.id.edit_height)).getText().toString().trim();

                // Input validation
                if (lengthStr_w.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.edit_width)).setError("Please enter width");
                } else if (lengthStr_h.length() == 0) {
                    ((EditText) dialogView.findViewById(R.id.edit_height)).setError("Please enter height");
                } else if (lengthStr_w.length() > 9 || Integer.parseInt(lengthStr_w) == 0) {
                    // As in the ratio dialog, a zero side is rejected, and so is a number of more
                    // than nine digits, which can exceed an int.
                    ((EditText) dialogView.findViewById(R.id.edit_width)).setError("Should not be 0");
                } else if (lengthStr_h.length() > 9 || Integer.parseInt(lengthStr_h) == 0) {
                    ((EditText) dialogView.findViewById(R.id.edit_height)).setError("Should not be 0");
                } else {

                    // Parsing is reached only after both strings are known non-empty, nine digits
                    // or fewer, and non-zero.
                    int x = Integer.parseInt(lengthStr_w);
                    int y = Integer.parseInt(lengthStr_h);

                    // Reduces the size and orders it so the larger side comes first: 1080 and 1920
                    // share divisor 120, giving 9 and 16, and the else branch returns 16:9.
                    int gcd = MediaFileUtils.gcd(x, y);

                    if(x>y){
                        aspectX = x/gcd; //aspectX is the greatest component
                        aspectY = y/gcd;
                    }
                    else{
                        // Equal sides also take this branch, so 500x500 gives 1:1.
                        aspectX = y/gcd;
                        aspectY = x/gcd;
                    }

                    // The label repeats the size as typed, for example "1080 x 1920", not the
                    // reduced and reordered ratio.
                    customSwappedLabelRight.setText(lengthStr_w);
                    customSwappedLabelRight.append(" x ");
                    customSwappedLabelRight.append(lengthStr_h);
                    customSwappedLabelRight.setVisibility(View.VISIBLE);

                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById, or every lookup below would return null.
        super.onCreate(savedInstanceState);

        // Layout initialization
        setContentView(R.layout.activity_no_crop);

        ((TextView)findViewById(R.id.title_save)).setText(getString(R.string.title_source_aspect_ratio));

        // Every field is bound here before loadSelectedVideo runs at the end of onCreate, since
        // that method and all state setters dereference these views.
        backButton = findViewById(R.id.btn_back);
        doneButton = findViewById(R.id.btn_done);

        // These ids name the containers whose visibility loadSelectedVideo may set to INVISIBLE.
        ratio16x9Button = findViewById(R.id.ratio_16x9);
        ratio1x1Button = findViewById(R.id.ratio_square);
        ratio9x16Button = findViewById(R.id.ratio_9x16);
        ratio18x9Button = findViewById(R.id.ratio_18x9);
        ratio22x9Button = findViewById(R.id.ratio_22x9);
        landscapeScreenButton = findViewById(R.id.ratio_screen_landscape);
        portraitScreenButton = findViewById(R.id.ratio_screen_portrait);
        customRatioButton = findViewById(R.id.ratio_custom_ratio);
        customSwappedRatioButton = findViewById(R.id.ratio_custom_ratio_swap);

        ratio16x9Default = findViewById(R.id.ratio_16x9_default);
        ratio16x9Selected = findViewById(R.id.ratio_16x9_selected);
        ratio16x9Disabled = findViewById(R.id.ratio_16x9_disabled);
        ratio16x9LabelLeft = findViewById(R.id.preset_label_16x9_left);
        ratio16x9LabelMiddle = findViewById(R.id.preset_label_16x9_middle);
        ratio16x9LabelRight = findViewById(R.id.preset_label_16x9_right);
        ratio1x1Default = findViewById(R.id.ratio_square_default);
        ratio1x1Selected = findViewById(R.id.ratio_square_selected);
        ratio1x1Disabled = findViewById(R.id.ratio_square_disabled);
        ratio1x1LabelLeft = findViewById(R.id.preset_label_1x1_left);
        ratio1x1LabelMiddle = findViewById(R.id.preset_label_1x1_middle);
        ratio1x1LabelRight = findViewById(R.id.preset_label_1x1_right);
        ratio9x16Default = findViewById(R.id.ratio_9x16_default);
        ratio9x16Selected = findViewById(R.id.ratio_9x16_selected);
        ratio9x16Disabled = findViewById(R.id.ratio_9x16_disabled);
        ratio9x16LabelLeft = findViewById(R.id.preset_label_9x16_left);
        ratio9x16LabelMiddle = findViewById(R.id.preset_label_9x16_middle);
        ratio9x16LabelRight = findViewById(R.id.preset_label_9x16_right);
        ratio18x9Default = findViewById(R.id.ratio_18x9_default);
        ratio18x9Selected = findViewById(R.id.ratio_18x9_selected);
        ratio18x9Disabled = findViewById(R.id.ratio_18x9_disabled);
        ratio18x9LabelLeft = findViewById(R.id.preset_label_18x9_left);
        ratio18x9LabelRight = findViewById(R.id.preset_label_18x9_right);
        ratio22x9Default = findViewById(R.id.ratio_22x9_default);
        ratio22x9Selected = findViewById(R.id.ratio_22x9_selected);
        ratio22x9Disabled = findViewById(R.id.ratio_22x9_disabled);
        ratio22x9LabelLeft = findViewById(R.id.preset_label_22x9_left);
        ratio22x9LabelRight = findViewById(R.id.preset_label_22x9_right);
        landscapeScreenDefault = findViewById(R.id.ratio_screen_landscape_default);
        landscapeScreenSelected = findViewById(R.id.ratio_screen_landscape_selected);
        landscapeScreenDisabled = findViewById(R.id.ratio_screen_landscape_disabled);
        landscapeScreenLabel = findViewById(R.id.preset_landscape);
        portraitScreenDefault = findViewById(R.id.ratio_screen_portrait_default);
        portraitScreenSelected = findViewById(R.id.ratio_screen_portrait_selected);
        portraitScreenDisabled = findViewById(R.id.ratio_screen_portrait_disabled);
        portraitScreenLabel = findViewById(R.id.preset_portrait);
        customDefault = findViewById(R.id.ratio_custom_ratio_default);
        customSelected = findViewById(R.id.ratio_custom_ratio_selected);
        customLabelLeft = findViewById(R.id.preset_label_custom_left);
        customLabelRight = findViewById(R.id.preset_label_custom_right);
        customSwappedDefault = findViewById(R.id.ratio_custom_ratio_swap_default);
        customSwappedSelected = findViewById(R.id.ratio_custom_ratio_swap_selected);
        customSwappedLabelLeft = findViewById(R.id.preset_label_custom_swap_left);
        customSwappedLabelRight = findViewById(R.id.preset_label_custom_swap_right);

        // Load selected video and set its attributes
        this.loadSelectedVideo();
    }

    @Override
    protected void onStart() {
        // Listeners are attached in onStart, so they are set again each time the activity becomes
        // visible; each call replaces the previous listener with an identical one.
        super.onStart();

        // Back button click event
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves without a result, which the caller sees as canceled.
                finish();
            }
        });

        // Done button click event
        this.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Return the selected video information to the caller
                Intent intent = new Intent();

                // The incoming video extra is passed back unchanged, not the probed copy built in
                // loadSelectedVideo. The ratio then goes out under the keys AspectX and AspectY.
                intent.putExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO", getIntent().getSerializableExtra("VideoGalleryActivity.EXTRA_SELECTED_VIDEO"));

                // Send aspect ratio
                intent.putExtra("AspectX", aspectX);
                intent.putExtra("AspectY", aspectY);

                // RESULT_OK is set only here, so the caller gets a ratio only through Done.
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        // 16:9 selection button click event
        this.ratio16x9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on an enabled preset selects it and writes its fixed ratio. A tap on a
                // disabled one, whose ratio the video already has, offers to leave instead.
                if (ratio16x9Disabled.getVisibility()!=View.VISIBLE) {
                    setRatio16x9Selected(); aspectX = 16; aspectY = 9;}
                else
                    showExitConfirmDialog();
            }
        });

        // 1:1 selection button click event
        this.ratio1x1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern for 1:1.
                if (ratio1x1Disabled.getVisibility()!=View.VISIBLE) {
                    setRatio1x1Selected(); aspectX = 1; aspectY = 1;}
                else
                    showExitConfirmDialog();
            }
        });

        // 9:16 selection button click event
        this.ratio9x16Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern for 9:16.
                if (ratio9x16Disabled.getVisibility()!=View.VISIBLE) {
                    setRatio9x16Selected(); aspectX = 9; aspectY = 16;}
                else
                    showExitConfirmDialog();
            }
        });

        // 18:9 selection button click event
        this.ratio18x9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern for 18:9.
                if (ratio18x9Disabled.getVisibility()!=View.VISIBLE) {
                    setRatio18x9Selected(); aspectX = 18; aspectY = 9;
                }
                else
                    showExitConfirmDialog();
            }
        });

        // 22:9 selection button click event
        this.ratio22x9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern for 22:9.
                if (ratio22x9Disabled.getVisibility()!=View.VISIBLE) {
                    setRatio22x9Selected(); aspectX = 22; aspectY = 9;
                }
                else
                    showExitConfirmDialog();
            }
        });

        // Device Landscape selection button click event
        this.landscapeScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (landscapeScreenDisabled.getVisibility()!=View.VISIBLE) {
                    // The ratio is read from the screen at the moment of the tap, so rotating the
                    // device after loading changes what is returned. A 2340x1080 screen gives
                    // 13:6.
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    setLandscapeScreenSelected();
                    int divisor = MediaFileUtils.gcd(dm.widthPixels, dm.heightPixels);
                    aspectX= dm.widthPixels/divisor;
                    aspectY = dm.heightPixels/divisor;
                }
                else
                    showExitConfirmDialog();
            }
        });

        // Device Portrait selection button click event
        this.portraitScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (portraitScreenDisabled.getVisibility()!=View.VISIBLE) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    setPortraitScreenSelected();
                    // Same reduction as landscape but with the sides swapped, so a 2340x1080
                    // screen gives 6:13.
                    int divisor = MediaFileUtils.gcd(dm.widthPixels, dm.heightPixels);
                    aspectY= dm.widthPixels/divisor;
                    aspectX= dm.heightPixels/divisor;
                }
                else
                    showExitConfirmDialog();
            }
        });

        // Custom ratio selection button click event
        this.customRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The option is highlighted before the dialog opens. Cancelling leaves it
                // highlighted while aspectX/aspectY keep the last values written by an earlier
                // choice.
                setCustomSelected();
                showCustomRatioDialog();
            }
        });

        // Custom size (swapped) ratio selection button click event
        this.customSwappedRatioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the custom ratio option, but the dialog reads a size and returns it
                // reduced with the larger side first.
                setCustomSwappedSelected();
                showCustomSizeDialog();
            }
        });

    }
}
