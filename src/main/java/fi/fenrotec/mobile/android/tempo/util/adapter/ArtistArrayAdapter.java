/*
 * Turns a list of Artist objects into list rows, each row showing one artist's name. The
 * constructor's list is used for item lookup, row text and item ids, and each id is the artist's
 * own id.
 */
package fi.fenrotec.mobile.android.tempo.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.fragment.ArtistSearchFragment;
import fi.fenrotec.mobile.android.tempo.model.Artist;

import java.util.List;

/**
 * Each row is a plain inflated layout with one text field. Positions are indexes into the
 * constructor's list.
 */
public class ArtistArrayAdapter extends ArrayAdapter<Artist> {
    public String TAG = ArtistArrayAdapter.class.getSimpleName();
    private LayoutInflater mInflater;
    private List<Artist> mArtistList;
    private ArtistSearchFragment mArtistSearchFragment;

    public ArtistArrayAdapter(final ArtistSearchFragment artistSearchFragment, final Context context, final int textViewResourceId, final List<Artist> objects) {
        super(context, textViewResourceId, objects);

        mArtistSearchFragment = artistSearchFragment;
        mArtistList = objects;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public Artist getItem(int position) {
        return mArtistList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Because the id comes from the artist, two artists with the same id give two rows with
        // the same id.
        return mArtistList.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Tells the list view that an id keeps naming the same artist when the data changes; this
        // relies on getItemId returning artist ids.
        return true;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so scrolling never
        // reuses rows. Passing false leaves attaching the row to the list view.
        final View artistArrayView = mInflater.inflate(R.layout.artist_list_item, parent, false);
        final TextView textView = (TextView) artistArrayView.findViewById(R.id.artist_text_row);
        // The position must be inside the list, or get throws IndexOutOfBoundsException.
        textView.setText(mArtistList.get(position).getName());

        return artistArrayView;
    }
}
