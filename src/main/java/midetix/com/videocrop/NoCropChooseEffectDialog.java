/*
 * Builds the effect list from R.drawable by reflection, keeps the drawables ResIdMapper knows as
 * effects in the requested orientation, and hands them to a ThumbnailAdapter. The adapter's
 * callback ends the activity with RESULT_OK and the chosen ResIdMapper, which the caller reads in
 * onActivityResult.
 */
package midetix.com.videocrop;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.resources.ResIdMapper;

/**
 * Lists the effect art for the blur and no-crop screens: the portrait entries (bands above and
 * below the video) when loadPortraitEffect is set, else the side bands. A tap returns the chosen
 * effect as selectedEffect.
 */
public class NoCropChooseEffectDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_effect);
        // Portrait is the default when the caller sets no extra.
        boolean portrait = getIntent().getBooleanExtra("loadPortraitEffect", true);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        RecyclerView list = findViewById(R.id.effectsRecyclerView);
        // The adapter gets the full screen width and a quarter of the screen height; for example,
        // 1080 and 540 on a 1080 x 2160 screen.
        list.setAdapter(new ThumbnailAdapter(this, loadEffects(portrait), metrics.widthPixels, metrics.heightPixels / 4,
                portrait, this::onEffectSelected));
    }

    /** Every drawable that ResIdMapper maps to an effect image, of the asked orientation. */
    private ArrayList<ResIdMapper> loadEffects(boolean portrait) {
        ArrayList<ResIdMapper> effects = new ArrayList<>();
        // Every public field of R.drawable is tried, so a drawable counts as an effect only
        // through ResIdMapper.
        for (Field field : R.drawable.class.getFields()) {
            try {
                ResIdMapper effect = new ResIdMapper(field.getInt(null));
                // A string id of -1 marks a drawable that ResIdMapper does not treat as an effect.
                // Names ending in _portrait go only to the portrait list, and all other names only
                // to the other list.
                if (effect.getStringResId() != -1 && field.getName().endsWith("_portrait") == portrait) {
                    effects.add(effect);
                }
            } catch (IllegalAccessException ignored) {
                // R's fields are public.
            }
        }
        return effects;
    }

    private void onEffectSelected(ResIdMapper effect) {
        Intent result = new Intent();
        result.putExtra("selectedEffect", effect);
        setResult(RESULT_OK, result);
        finish();
    }
}
