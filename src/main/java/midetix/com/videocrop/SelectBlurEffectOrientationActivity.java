/*
 * Shows four orientation buttons and marks the one whose view id came in as selected_orientation.
 * It returns the tapped button's id together with the incoming selectedEffect, so the caller gets
 * both back in one result.
 */
package midetix.com.videocrop;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Asks which way a square video is meant to be seen, for its blur effect or square area. Returns
 * the chosen orientation's view id as selected_orientation, with selectedEffect passed back.
 */
public class SelectBlurEffectOrientationActivity extends AppCompatActivity {

    private static final int[] ORIENTATIONS = {R.id.Portrait, R.id.ReversePortrait, R.id.Landscape, R.id.ReverseLandscape};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_orientation);
        // 0 is the default when no orientation is passed. It matches none of the four ids, so no
        // button is marked.
        int selected = getIntent().getIntExtra("selected_orientation", 0);
        for (int id : ORIENTATIONS) {
            View button = findViewById(id);
            // All four buttons share one listener, and the view id tells them apart.
            button.setOnClickListener(this::onOrientationSelected);
            if (id == selected) {
                button.setBackgroundColor(Color.parseColor("#dd0000"));
            }
        }
    }

    private void onOrientationSelected(View view) {
        Intent result = new Intent();
        result.putExtra("selected_orientation", view.getId());
        // Passed back unchanged so the caller keeps the effect it chose before asking; 0 when none
        // was sent.
        result.putExtra("selectedEffect", getIntent().getIntExtra("selectedEffect", 0));
        setResult(RESULT_OK, result);
        finish();
    }
}
