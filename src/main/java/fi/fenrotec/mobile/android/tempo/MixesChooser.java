/*
 * Lists the mixes of one category and starts playback of the mix the user taps. onCreate reads the
 * category id from the intent and requests that category's mixes. Every successful response comes
 * back through onRequestSucceed, which uses the play flag to decide whether it holds the list
 * (build one expandable row per mix) or a single mix (open PlayerActivity). A row's play button
 * sets play and requests its mix; mixes 42 and 43 instead take a two-step fetch whose state
 * (multi, data1, data2, mixidgetting) is shared between the click handler and the callback. Cover
 * images load through a Picasso instance that this activity creates and shuts down.
 */
package fi.fenrotec.mobile.android.tempo;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.util.Utils;

import java.io.IOException;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixesChooser extends BaseActivity implements TempoRequestListener {

    private String categoryId;
    private Picasso mPicasso;
    /**
     * Turns true at the first play tap and is not reset in this class, so from then on every
     * success is treated as a mix to play rather than as the category list.
     */
    boolean play=false;
    /**
     * multi is true while the tapped mix is 42 or 43. data1 and data2 hold the first and second
     * fetched payloads of that pair, and mixidgetting holds the id most recently requested (-1
     * before any request).
     */
    boolean multi=false;
    String data1=null;
    String data2=null;
    int mixidgetting=-1;

    /**
     * coolurl holds the cover URL of mix 42 and heaturl that of mix 43, both taken from the list
     * response. As public statics they outlive this screen, and they stay null until a list
     * containing those ids has been shown.
     */
    public static String coolurl,heaturl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mixes_chooser);
        categoryId = getIntent().getStringExtra("category");
        // play is still false here, so the response to this request is built into the mix list.
        TempoRequest.getMixes(this, categoryId, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TempoApplication.instance.warmUpGps();

        // With a single-thread executor, this loader downloads cover images one at a time.
        mPicasso = new Picasso.Builder(this)
                .executor(Executors.newSingleThreadExecutor())
                .build();
    }

    @Override
    public void onRequestSucceed(TempoRequestResult result) throws IOException {
        Log.d("TAG","result data "+result.getData());
        // false means the category list requested in onCreate; true means a mix requested from a
        // play button.
        if(play){
            if(multi){
                // The pair state is read and written inside runOnUiThread, the same main thread
                // the play button handler runs on, so the two never update it at the same time.
                Log.d("TAG", "multi true ");
                // Mixes 42 and 43 are played together: fetch both before starting the player.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tap on 42: the first callback stores mix 42 in data1, sets mixidgetting
                        // to 43 and requests 43. The second callback stores mix 43 in data2 and,
                        // because mixidgetting is 43, starts with "cooldown". A tap on 43 fetches
                        // 43 and then 42 and starts with "heat". data1 always holds the tapped
                        // mix.
                        if(data1==null){
                            data1=result.getData();
                            if(mixidgetting==42){
                                mixidgetting=43;
                                TempoRequest.getMix(getApplicationContext(), "43", MixesChooser.this);
                            }else{
                                mixidgetting=42;
                                TempoRequest.getMix(getApplicationContext(), "42", MixesChooser.this);
                            }
                        }else{
                            data2=result.getData();
                            Log.d("TAG","starting multi ");
                            Intent intent=new Intent(MixesChooser.this,PlayerActivity.class);
                            if(mixidgetting==42) {
                                intent.putExtra("data1", data1);
                                intent.putExtra("data2", data2);
                                intent.putExtra("startMixType", "heat");
                            }else {
                                intent.putExtra("data1", data1);
                                intent.putExtra("data2", data2);
                                intent.putExtra("startMixType", "cooldown");
                            }
                            startActivity(intent);
                            // Only the paired path closes the list; after a single-mix start the
                            // list stays under the player.
                            finish();
                        }
                    }
                });
            }else{
                Log.d("TAG","result starting player");
                Intent intent=new Intent(this,PlayerActivity.class);
                try{
                    // Only starts the player if the data parses as a JSON array.
                    JSONArray mixes=new JSONArray(result.getData());
                    // The raw response string is passed on together with the category id; the
                    // parsed array only checks the format.
                    intent.putExtra("data", result.getData());
                    intent.putExtra("category_id", categoryId);
                    startActivity(intent);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }else{
            try {
                // If the list response is not a JSON array, the catch below only prints the error
                // and the screen stays empty.
                JSONArray mixes=new JSONArray(result.getData());
                Log.d("TAG","result MIXES "+mixes.length());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        LinearLayout list=(LinearLayout)findViewById(R.id.mixList);
                        // Each mix has its own try, and a row is added only after all its fields
                        // are read. A mix missing any key read here (title, cover URL, id, genres,
                        // tempo, description, outdoor_only) is skipped while the others still
                        // appear.
                        for(int i=0;i<mixes.length();i++){
                            try {
                                JSONObject mix=mixes.getJSONObject(i);
                                View inner = getLayoutInflater().inflate(R.layout.mixtemplate, null);
                                inner.setClickable(true);
                                inner.setEnabled(true);
                                TextView mixName=(TextView)inner.findViewById(R.id.textView);
                                mixName.setText(mix.getString("title"));

                                ImageView img = (ImageView) inner.findViewById(R.id.imageView2);

                                // Each cover is loaded twice: 300x200 for the collapsed head and
                                // 300x220 for the expanded content.
                                mPicasso.load(mix.getString("mix_image_cover_url"))
                                        .resize(300, 200)
                                        .into(img);

                                if(mix.getInt("id")==42)
                                    coolurl=mix.getString("mix_image_cover_url");
                                if(mix.getInt("id")==43)
                                    heaturl=mix.getString("mix_image_cover_url");

                                final RelativeLayout mixHead=(RelativeLayout)inner.findViewById(R.id.mixHead);
                                final RelativeLayout mixContent=(RelativeLayout)inner.findViewById(R.id.mixContent);
                                // Rows start collapsed, with only mixHead showing until the row is
                                // tapped.
                                mixContent.setVisibility(View.GONE);
                                TextView contentMixName=(TextView) inner.findViewById(R.id.contentMixName);
                                contentMixName.setText(mix.getString("title"));

                                ImageView contentImageView = (ImageView) inner.findViewById(R.id.contentImageView);
                                mPicasso.load(mix.getString("mix_image_cover_url"))
                                        .resize(300, 220)
                                        .into(contentImageView);

                                TextView contentGenres=(TextView) inner.findViewById(R.id.contentGenres);
                                contentGenres.setText(mix.getString("genres"));

                                TextView contentTempo=(TextView) inner.findViewById(R.id.contentTempo);
                                contentTempo.setText(mix.getString("tempo") );

                                TextView contentDescription=(TextView) inner.findViewById(R.id.contentDescription);
                                contentDescription.setText(mix.getString("description"));

                                final RelativeLayout outdoorLayout=(RelativeLayout) inner.findViewById(R.id.outdoorOnly);
                                // The outdoor-only badge follows the mix's boolean; a missing key
                                // throws, and the row is skipped.
                                if(!mix.getBoolean("outdoor_only")){
                                    outdoorLayout.setVisibility(View.GONE);
                                }else{
                                    outdoorLayout.setVisibility(View.VISIBLE);
                                }

                                LinearLayout bottomPlayBtn=(LinearLayout)inner.findViewById(R.id.bottomPlayBtn);

                                // The listener captures this row's mix object, so the tapped id is
                                // read from its JSON at click time.
                                bottomPlayBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        play=true;
                                        try {
                                            // Ids 42 and 43 form a pair. mixidgetting records the
                                            // tapped id so the callback can request the other one.
                                            // Cleared on each tap, so a failed earlier fetch leaves
                                            // nothing behind.
                                            multi=false;
                                            data1=null;
                                            if(mix.getInt("id")==42||mix.getInt("id")==43){
                                                multi=true;
                                                Log.d("TAG","multi set true");
                                            }
                                            if(multi){
                                                Log.d("TAG","doing multi hack read first "+mix.getInt("id"));
                                                mixidgetting=mix.getInt("id");
                                                TempoRequest.getMix(getApplicationContext(), "" + mix.getInt("id"), MixesChooser.this);
                                            }else{
                                                TempoRequest.getMix(getApplicationContext(), "" + mix.getInt("id"), MixesChooser.this);
                                            }
                                            // Recorded as soon as the request is sent, whether or
                                            // not the fetch later succeeds.
                                            Utils.setPlayingFromMix(MixesChooser.this, true);

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                inner.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // isShown tells which half of the row is visible; the tap
                                        // swaps mixHead and mixContent and passes the content view
                                        // to Utils.expandOrCollapse with the matching mode.
                                        if(mixContent.isShown()){
                                            mixContent.setVisibility(View.GONE);
                                            mixHead.setVisibility(View.VISIBLE);
                                            Utils.expandOrCollapse(mixContent, "collapse");
                                            Log.d("TAG", "isShow => true");
                                        }
                                        else{
                                            mixContent.setVisibility(View.VISIBLE);
                                            mixHead.setVisibility(View.GONE);
                                            Utils.expandOrCollapse(mixContent, "expand");
                                            Log.d("TAG", "isShow => false");
                                        }
                                    }
                                });
                                list.addView(inner);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning false keeps this screen's menu from being shown, even though it has been
        // inflated.
        return false;
    }

    /**
     * Hides the info menu item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_button_info).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like Back and returns to the previous screen.
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // While music is playing, the player is reopened; otherwise PlayerActivity.multiState is
        // set back to -1.
        if (Utils.isMusicServiceRunning(this)) {
            startActivity(new Intent(this, PlayerActivity.class));

        } else {
            PlayerActivity.multiState = -1;
        }

    }

    @Override
    protected void onDestroy() {
        // Stops the loader's own threads; each screen builds a new one in onCreate.
        mPicasso.shutdown();
        super.onDestroy();
    }

    /**
     * This and the remaining failure callbacks are empty: a failed list request leaves the list
     * blank, and a failed mix request opens no player.
     */
    @Override
    public void onNoInternetOrLocation(TempoRequestResult result) {

    }

    @Override
    public void onCreationRequestSucceed(TempoRequestResult result) {

    }

    @Override
    public void onClientErrorCode422(TempoRequestResult result) {

    }

    @Override
    public void onBackendErrorCode500(TempoRequestResult result) {

    }

    @Override
    public void onConnectionTimeout(TempoRequestResult result) {

    }

    @Override
    public void onAuthenticationNeeded(TempoRequestResult result) {

    }

    @Override
    public void onGeneralFailure(TempoRequestResult result) {

    }

    @Override
    public void onClientUpdateNeeded(TempoRequestResult result) {

    }

}
