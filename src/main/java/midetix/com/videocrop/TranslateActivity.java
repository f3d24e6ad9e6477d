/*
 * A screen that shows contributor and translation text built from HTML string resources, fills
 * nine avatar images through Glide and offers two ways back to MainActivity. Everything is set up
 * once in onCreate, and no state is kept between calls.
 */
package midetix.com.videocrop;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class TranslateActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent intent = new Intent(TranslateActivity.this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131361892);

        TextView tvTitleContributors = findViewById(2131166165);
        TextView tvTitleTranslation = findViewById(2131166166);
        TextView tvContributorsTitle = findViewById(2131166077);
        TextView tvContributorMessage = findViewById(2131166078);
        TextView tvTranslationTitle = findViewById(2131166171);
        TextView tvTranslationMessage = findViewById(2131166132);

        // Each span is assigned in both branches below, so none stays null when it is passed to
        // setText.
        Spanned htmlTitleContributors = null;
        Spanned htmlContributorsTitle = null;
        Spanned htmlContributorMessage = null;
        Spanned htmlTitletranslation = null;
        Spanned htmlTranslationTitle = null;
        Spanned htmlTranslationMessage = null;

        // The two-argument fromHtml with a mode flag exists only from API 24 (N), so older devices
        // use the deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlTitleContributors = Html.fromHtml(getString(2131558771), Html.FROM_HTML_MODE_COMPACT);
            htmlContributorsTitle = Html.fromHtml(getString(2131558805), Html.FROM_HTML_MODE_COMPACT);
            htmlContributorMessage = Html.fromHtml(getString(2131558876), Html.FROM_HTML_MODE_COMPACT);
            htmlTitletranslation = Html.fromHtml(getString(2131558759), Html.FROM_HTML_MODE_COMPACT);
            htmlTranslationTitle = Html.fromHtml(getString(2131558770), Html.FROM_HTML_MODE_COMPACT);
            htmlTranslationMessage = Html.fromHtml(getString(2131558857), Html.FROM_HTML_MODE_COMPACT);
        } else {
            htmlTitleContributors = Html.fromHtml(getString(2131558771));
            htmlContributorsTitle = Html.fromHtml(getString(2131558805));
            htmlContributorMessage = Html.fromHtml(getString(2131558876));
            htmlTitletranslation = Html.fromHtml(getString(2131558759));
            htmlTranslationTitle = Html.fromHtml(getString(2131558770));
            htmlTranslationMessage = Html.fromHtml(getString(2131558857));
        }

        tvTitleContributors.setText(htmlTitleContributors);
        tvContributorsTitle.setText(htmlContributorsTitle);
        tvContributorMessage.setText(htmlContributorMessage);
        tvTitleTranslation.setText(htmlTitletranslation);
        tvTranslationTitle.setText(htmlTranslationTitle);
        tvTranslationMessage.setText(htmlTranslationMessage);
        // LinkMovementMethod is needed for taps on links in the spanned text to be handled; only
        // the contributor message gets it.
        tvContributorMessage.setLinksClickable(true);
        tvContributorMessage.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView imgAvatar1 = findViewById(2131165590);
        ImageView imgAvatar2 = findViewById(2131165591);
        ImageView imgAvatar3 = findViewById(2131165581);
        ImageView imgAvatar4 = findViewById(2131165602);
        ImageView imgAvatar5 = findViewById(2131165585);
        ImageView imgAvatar6 = findViewById(2131165587);
        ImageView imgAvatar7 = findViewById(2131165592);
        ImageView imgAvatar8 = findViewById(2131165595);
        ImageView imgAvatar9 = findViewById(2131165599);

        // Loading through the application context ties each request to the application's lifecycle
        // rather than this activity's.
        Glide.with(getApplicationContext()).load(2131100068).into(imgAvatar1);
        Glide.with(getApplicationContext()).load(2131099738).into(imgAvatar2);
        Glide.with(getApplicationContext()).load(2131100070).into(imgAvatar3);
        Glide.with(getApplicationContext()).load(2131099742).into(imgAvatar4);
        // The fifth, eighth and ninth avatars load the same resource id.
        Glide.with(getApplicationContext()).load(2131100315).into(imgAvatar5);
        Glide.with(getApplicationContext()).load(2131100314).into(imgAvatar6);
        Glide.with(getApplicationContext()).load(2131099740).into(imgAvatar7);
        Glide.with(getApplicationContext()).load(2131100315).into(imgAvatar8);
        Glide.with(getApplicationContext()).load(2131100315).into(imgAvatar9);

        // The back arrow returns to MainActivity with flags, while the system back button starts a
        // plain new instance.
        ImageView imgBackArrow = findViewById(2131165307);
        imgBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TranslateActivity.this, MainActivity.class);
                // Returns to the main screen below instead of stacking another one on this.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(intent);
            }
        });
    }
}
