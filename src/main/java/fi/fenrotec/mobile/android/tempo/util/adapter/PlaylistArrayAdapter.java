/*
 * Shows saved playlists as rows with a name, an optional range marker, and delete and edit
 * buttons. Taps call back into SavedPlayListActivity, so the constructor's context must be that
 * activity or each click throws ClassCastException. Every listener captures its row position and
 * reads the playlist from the list only when clicked, so the list must still hold that position
 * then. Static fields keep the name view and range view of the row built for position 0.
 */
package fi.fenrotec.mobile.android.tempo.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.SavedPlayListActivity;
import fi.fenrotec.mobile.android.tempo.model.Playlist;

import java.util.List;

public class PlaylistArrayAdapter extends ArrayAdapter<Playlist> {
    private LayoutInflater mInflater;
    private List<Playlist> mPlaylists;
    private Context mContext;
    /**
     * firstPlusMinus is set only when the first playlist is a range of tempos; otherwise it keeps
     * whatever value it held before.
     */
    public static View firstPlusMinus;
    public static View firstText;
    public PlaylistArrayAdapter(final Context context, final List<Playlist> objects) {
        super(context, R.layout.playlist_item, objects);
        mContext = context;
        mPlaylists = objects;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    @Override
    public Playlist getItem(int position) {
        return mPlaylists.get(position);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row and new listeners are created on every call; convertView is never reused.
        final View playlistView = mInflater.inflate(R.layout.playlist_item, parent, false);

        playlistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A manual-tempo playlist runs through runSavedPlaylist. Any other playlist runs
                // through runSavedPlaylistWithAlgorithm and is then marked as not manual.
                if(mPlaylists.get(position).isManualTempo()){
                    mPlaylists.get(position).setIsManualTempo(true);
                    ((SavedPlayListActivity) mContext).runSavedPlaylist(mPlaylists.get(position));
                } else {
                    ((SavedPlayListActivity) mContext).runSavedPlaylistWithAlgorithm(mPlaylists.get(position));
                    mPlaylists.get(position).setIsManualTempo(false);
                }
            }
        });
        final TextView textView = (TextView) playlistView.findViewById(R.id.playlist_row_name);
        if (position==0)
            firstText=textView;
        textView.setText(mPlaylists.get(position).getName());
        // Deleting passes the playlist object itself, so the activity decides how the list and the
        // adapter are updated.
        final ImageButton imageButtonDelete = (ImageButton) playlistView.findViewById(R.id.playlist_row_delete);
        imageButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SavedPlayListActivity) mContext).deletePlaylist(mPlaylists.get(position));
            }
        });
        final ImageButton imageButtonEdit = (ImageButton) playlistView.findViewById(R.id.playlist_row_edit);
        imageButtonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SavedPlayListActivity) mContext).editPlaylist(mPlaylists.get(position));
            }
        });
        final TextView textViewRange = (TextView) playlistView.findViewById(R.id.playlist_row_range);
        // The range label is made visible only for range playlists; for the others it keeps the
        // layout's default visibility.
        if (mPlaylists.get(position).isRangeOfTempos()) {
            textViewRange.setVisibility(View.VISIBLE);
            if (position==0)
                firstPlusMinus=textViewRange;
        }
        return playlistView;
    }

}
