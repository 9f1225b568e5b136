/*
 * Shows four category buttons (genres, decades, countries, workouts), each of which opens the mix
 * list for its category. setUpContent builds every button from one shared row template and tags it
 * with a category id. One click listener reads that tag and sends it as the "category" extra to
 * MixesChooser. onStart jumps to the player whenever the music service is running, and the up
 * arrow returns to the quick start screen.
 */
package fi.fenrotec.mobile.android.tempo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.util.Utils;

public class ChooseMixCategory  extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_mix_cat);
        setUpContent();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Build order differs from display order: rows are added as genres, decades, countries,
     * workouts, so reordering the screen means editing the addView calls.
     */
    private void setUpContent(){
        View time = getLayoutInflater().inflate(R.layout.category_template, null);
        Button btn_time = (Button) time.findViewById(R.id.btn_category);
        btn_time.setText("Decades");
        btn_time.setBackgroundResource(R.drawable.tempo_blue_button_selector);
        // The button's tag is what the shared listener reads and passes on as the category id, so
        // it must be an id MixesChooser can request mixes for.
        btn_time.setTag("decade");
        time.setTag("decade");

        View country = getLayoutInflater().inflate(R.layout.category_template, null);
        Button btn_country = (Button) country.findViewById(R.id.btn_category);
        btn_country.setText("Countries");
        btn_country.setBackgroundResource(R.drawable.tempo_yellow_button_selector);
        btn_country.setTag("country");
        country.setTag("country");

        View genre= getLayoutInflater().inflate(R.layout.category_template, null);
        Button btn_genre = (Button) genre.findViewById(R.id.btn_category);
        btn_genre.setText("Genres");
        btn_genre.setBackgroundResource(R.drawable.tempo_yellow_button_selector);
        btn_genre.setTag("genre");
        genre.setTag("genre");

        View workout= getLayoutInflater().inflate(R.layout.category_template, null);
        Button btn_workout = (Button) workout.findViewById(R.id.btn_category);
        btn_workout.setText("Workouts");
        btn_workout.setBackgroundResource(R.drawable.tempo_blue_button_selector);
        btn_workout.setTag("workouts");
        workout.setTag("workouts");

        LinearLayout layout = (LinearLayout) findViewById(R.id.categories);

        // The listener's behaviour depends only on the clicked button's tag. finish() removes this
        // screen, so Back from the mix list skips it.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseMixCategory.this, MixesChooser.class);
                String categoryId = (String) v.getTag();
                intent.putExtra("category", categoryId);

                startActivity(intent);
                finish();
            }
        };

        btn_country.setOnClickListener(listener);
        btn_time.setOnClickListener(listener);
        btn_genre.setOnClickListener(listener);
        btn_workout.setOnClickListener(listener);

        // One LayoutParams object is shared by all four rows; a weight of 1 each makes them split
        // the layout's spare space evenly along its orientation.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.weight=1.0f;
        time.setLayoutParams(lparams);
        country.setLayoutParams(lparams);
        genre.setLayoutParams(lparams);
        workout.setLayoutParams(lparams);

        layout.addView(genre);
        layout.addView(time);
        layout.addView(country);
        layout.addView(workout);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Opens the player on every start while music is playing, so coming back here during
        // playback lands on the player.
        if (Utils.isMusicServiceRunning(this)) {
            startActivity(new Intent(this, PlayerActivity.class));

        }
    }

    /**
     * Handles options for menu items selection.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            navigateToQuickStartMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Navigates user to quick start screen, if this activity is currently present in the activity stack.
     */
    private void navigateToQuickStartMenu() {
        // CLEAR_TOP removes the activities above an existing quick start screen instead of
        // stacking a second copy.
        Intent intent = new Intent(this, QuickStartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
