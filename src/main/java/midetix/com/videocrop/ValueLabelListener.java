/*
 * Keeps the CRF number label in the settings dialog matched to its seek bar while the user drags
 * it. The dialog's view is held for the label lookup. Programmatic progress changes leave the
 * label alone, so showSettingsDialog writes its first value itself.
 */
package midetix.com.videocrop;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

class ValueLabelListener implements SeekBar.OnSeekBarChangeListener {

    final View view;
    final EnhanceVideoActivity activity;

    ValueLabelListener(EnhanceVideoActivity activity, View view) {
        this.view = view;
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.updateValueLabels(progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void updateValueLabels(int progress, boolean fromUser) {
        if (fromUser) {
            ((TextView) view.findViewById(R.id.enhance_tv_crf)).setText(String.valueOf(progress));
        }
    }

}
