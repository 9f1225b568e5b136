/*
 * Builds grid cells for genres and records each cell it builds in a static vector indexed by
 * position. The static highlight method can then fade every cell but one, and removehighlights
 * stops those fades. getView inflates a fresh cell on each call, fills it from the genre at that
 * position, and finds its label text through a string resource named after the genre. An adapter
 * must be constructed before highlight or removehighlights is called, because the constructor
 * creates the vector and loads the fade animation that both use.
 */
package fi.fenrotec.mobile.android.tempo.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Grid of genres. In the main grid it shows main-genre names and a selection count; otherwise it
 * shows subgenre names. The static fields are shared by every instance, and each new adapter
 * replaces views and animFadeout.
 */
public class GenreGridViewAdapter extends ArrayAdapter<Genre> {

    private Context mContext;
    private int layoutResourceId;
    private List<Genre> mGenres = new ArrayList<Genre>();
    private boolean maingrid;
    /**
     * Slot i holds the last cell built for position i. Slots stay null until getView builds that
     * position, which is why both loops skip nulls.
     */
    public static Vector<View> views;
    /**
     * Only one Animation object exists at a time, and highlight starts it on every cell it fades.
     */
    static Animation animFadeout;
    public static boolean highlight1hack=true;


    /**
     * Holds the views found in one cell. It is set as the cell's tag, but since cells are never
     * reused it is filled again on every getView call.
     */
    static class ViewHolder {
        TextView textViewMaingenreName;
        TextView textViewGenreName;
        TextView textViewgridItemAmmountNumber;

        ImageView imageViewGridItemAmmountNumberBackground;
        ImageView imageViewGenreImage;
    }
    /**
     * firstView and secondView are set whenever getView builds position 0 or 1, so each holds the
     * most recently built cell for that position.
     */
    public static View firstView;
    public static View secondView;


    /**
     * Stops any running or finished fade on each recorded cell, which undoes highlight. Before any
     * adapter exists, views is null and the loop throws NullPointerException.
     */
    public static void removehighlights(){
        for(int i=0;i<views.size();i++) {
            if(views.elementAt(i)!=null) {
                views.elementAt(i).clearAnimation();
            }
        }
    }

    // Fades out every known grid item except the one at pos
    public static void highlight(int pos){
        // With cells recorded at 0 to 3 and pos 2, cells 0, 1 and 3 fade and cell 2 stays. A pos
        // outside the vector fades every recorded cell.
        for(int i=0;i<views.size();i++) {
            if(views.elementAt(i)!=null) {
                if(pos!=i ) {
                    views.elementAt(i).startAnimation(animFadeout);
                    Log.d("TAG", " darkening genre at " + i);
                }
            }
        }
    }

    public GenreGridViewAdapter(final Context context, final int layoutResourceId, final List<Genre> genres, boolean maingrid) {
        super(context, layoutResourceId, genres);
        this.layoutResourceId = layoutResourceId;
        mContext = context;
        mGenres = genres;
        this.maingrid=maingrid;
        views=new Vector<View>();
        // Twenty slots to start with; getView grows the vector for a position of 20 or more.
        views.setSize(20);

        animFadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeoutkeepout);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The context must be an Activity, or this cast throws ClassCastException. convertView is
        // ignored, so every call builds a new cell.
        View gridView = ((Activity)mContext).getLayoutInflater().inflate(layoutResourceId, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        gridView.setTag(viewHolder);

        // For position 25 with 20 slots, the vector grows to 26 and slots 20 to 24 stay null until
        // those positions are built.
        if (position >= views.size()) views.setSize(position + 1);
        // A later call for the same position overwrites the slot, so highlight only ever acts on
        // the newest cell.
        views.set(position, gridView);
        if(position==0){
            firstView=gridView;
        }
        if(position==1){
            secondView=gridView;
        }

        viewHolder.imageViewGridItemAmmountNumberBackground = (ImageView) gridView.findViewById(R.id.grid_item_picture_number_ball);
        viewHolder.textViewgridItemAmmountNumber  = (TextView) gridView.findViewById(R.id.grid_item_picture_number);

        viewHolder.textViewGenreName = (TextView) gridView.findViewById(R.id.grid_item_picture_subgenre_text);
        viewHolder.imageViewGenreImage = (ImageView) gridView.findViewById(R.id.grid_item_picture);
        viewHolder.textViewMaingenreName = (TextView) gridView.findViewById(R.id.grid_item_picture_maingenre_text);

        //SET ICON for subgenre to its space
        viewHolder.imageViewGenreImage.setImageResource(mGenres.get(position).getDrawableId());

        viewHolder.imageViewGridItemAmmountNumberBackground.setImageResource(R.drawable.genre_pin);
        if( maingrid ) {

            // getIdentifier returns 0 when no string resource has the genre's name. setText(0)
            // then throws Resources.NotFoundException, so every main genre needs a matching
            // string.
            int ResId = mContext.getResources().getIdentifier(mGenres.get(position).getName(), "string", mContext.getPackageName());
            Log.d("TAG", "ResId : " + ResId);
            Log.d("TAG", mGenres.get(position).getName());
            viewHolder.textViewMaingenreName.setText(ResId);


            // A nonzero selected count is shown as a number. Otherwise the pin shows if the genre
            // itself is selected and is hidden if not. In the count case, the pin's visibility is
            // left as the layout sets it.
            if(mGenres.get(position).getAmmountOfSelected() != 0) {
                viewHolder.textViewgridItemAmmountNumber.setText(String.valueOf(mGenres.get(position).getAmmountOfSelected()));
            } else if(mGenres.get(position).isSelected()) {
                viewHolder.imageViewGridItemAmmountNumberBackground.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imageViewGridItemAmmountNumberBackground.setVisibility(View.GONE);
            }
        } else {

            // Subgenre cells hide the main-genre label. The pin is hidden only for unselected
            // subgenres; for selected ones it keeps the layout's visibility.
            viewHolder.textViewMaingenreName.setVisibility(View.GONE);
            viewHolder.imageViewGridItemAmmountNumberBackground.setImageResource(R.drawable.genre_pin);
            if(!mGenres.get(position).isSelected()) {
                viewHolder.imageViewGridItemAmmountNumberBackground.setVisibility(View.GONE);
            }

            // The same lookup rule as the main grid applies: the subgenre name must match a string
            // resource.
            int ResId = mContext.getResources().getIdentifier(mGenres.get(position).getName(), "string", mContext.getPackageName());

            Log.d("TAG", "ResId : "+ResId);
            Log.d("TAG", mGenres.get(position).getName());

            viewHolder.textViewGenreName.setText(ResId);

        }
        // Get icon from genres' drawable ID
        viewHolder.imageViewGenreImage.setImageResource(mGenres.get(position).getDrawableId());

        return gridView;
    }

    @Override
    public int getCount() {
        return  mGenres.size();
    }

    @Override
    public Genre getItem(final int position) {
        return mGenres.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The id is the genre's drawable id, so two genres that share a drawable also share an id.
        return mGenres.get(position).getDrawableId();
    }
}
