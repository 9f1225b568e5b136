/*
 * Shows genres in a grid. A tap selects or clears a genre together with all its subgenres. A long
 * press toggles a genre that has no subgenres, or else opens a dialog grid where subgenres are
 * chosen one by one. After each change the number of selected subgenres per genre is recounted and
 * the grid is refreshed. Genres can arrive through setGenres before or after the view exists, and
 * the static helpers act on the most recently created instance and on the OK button of the last
 * opened dialog.
 */
package fi.fenrotec.mobile.android.tempo.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.listener.SearchCriteriaListener;
import fi.fenrotec.mobile.android.tempo.model.Genre;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.adapter.GenreGridViewAdapter;

import java.util.List;

/**
 * Genre search screen
 */
public class GenreSearchFragment extends Fragment {

    public static final String TAG = GenreSearchFragment.class.getSimpleName();

    private Context mContext;

    private GridView mainGridView;

    private GridView subGridView;

    private SearchCriteriaListener mSCListener;

    private View parentView;

    // store the page number
    private int page;

    private GenreGridViewAdapter customGridAdapter;

    private GenreGridViewAdapter customDialogGridViewAdapter;

    private List<Genre> mGenres;

    /**
     * The page number is stored under "someInt", and onCreate reads it back with a default of 0.
     */
    public static GenreSearchFragment newInstance(int page) {
        GenreSearchFragment fragment = new GenreSearchFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("someInt", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    static GenreSearchFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The context is taken in onCreate; every adapter and dialog below is built with it.
        mContext = getActivity();
        instance = this;

        // Needs the arguments set by newInstance; without them getArguments returns null and this
        // line throws.
        page = this.getArguments().getInt("someInt", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_genre, container, false);
        // genres handed over before the view existed
        if (mGenres != null) {
            initMainGridView(mGenres);
        }
        return parentView;
    }

    /**
     * Before onCreateView the genres are only kept; onCreateView shows them.
     */
    public void setGenres(List<Genre> genres) {
        this.mGenres = genres;
        if (parentView != null) {
            initMainGridView(genres);
        }
    }

    public void setSCListener(SearchCriteriaListener SCListener) {
        mSCListener = SCListener;
    }

    // open the subgenre dialog of the genre at index 2
    public static void performClickOnRock() {
        // Needs the genres to have been set with at least three entries, otherwise get(2) throws.
        instance.performClickOnRockActual();
    }

    // click the second subgenre in the open subgenre dialog
    public static void performClickOnSecond() {
        // Builds a fresh item view for position 1 and passes it as the clicked view, so the
        // listener toggles that subgenre and styles the fresh view; needs at least two subgenres.
        instance.subGridView.performItemClick(
                instance.subGridView.getAdapter().getView(1, null, null),
                1,
                instance.subGridView.getAdapter().getItemId(1));
    }

    // press OK in the most recently opened subgenre dialog
    public static void performGenreOK() {
        // genreOKbtn stays null until a subgenre dialog has been opened.
        genreOKbtn.performClick();
    }

    public static View gettop30View() {
        return instance.gettop30Actual();
    }

    void performClickOnRockActual() {
        openSubGenreDialog(mGenres, 2);
    }

    /**
     * Each call replaces the adapter and both listeners. The listeners read the field mGenres, not
     * the argument, so both must be the same list; they are when called from setGenres or
     * onCreateView.
     */
    public void initMainGridView(List<Genre> list) {

        mainGridView = (GridView) parentView.findViewById(R.id.gridview_genres);
        customGridAdapter = new GenreGridViewAdapter(mContext, R.layout.genre_search_grid_item, list, true);
        mainGridView.setAdapter(customGridAdapter);
        mainGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // A genre with 3 subgenres, tapped while unselected, gets all 3 selected and a
                // count of 3; tapped again, all are cleared and the count becomes 0.
                if (!mGenres.get(position).isSelected()) {
                    // select the genre itself
                    mGenres.get(position).selectAllSubGenres();
                    mGenres.get(position).setSelected(true);
                    calculateChosenSubgenresFromAll();
                    // The adapter is rebuilt around mGenres and reattached, so every cell is drawn
                    // again from the new selection state.
                    customGridAdapter = new GenreGridViewAdapter(mContext, R.layout.genre_search_grid_item, mGenres, true);
                    // bind the data to the adapter & view.
                    customGridAdapter.notifyDataSetChanged();
                    mainGridView.setAdapter(customGridAdapter);
                    // make the ball visible
                    ImageView whiteBall = (ImageView) v.findViewById(R.id.grid_item_picture_number_ball);
                    whiteBall.setVisibility(View.VISIBLE);
                } else {
                    // set everything unselected
                    mGenres.get(position).unselectAllSubGenres();
                    calculateChosenSubgenresFromAll();
                    // The count reads only the subgenre flags, so working it out before clearing
                    // the genre's own flag still gives 0.
                    mGenres.get(position).setSelected(false);
                    customGridAdapter.notifyDataSetChanged();
                    mainGridView.setAdapter(customGridAdapter);
                }
            }
        });

        mainGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // A genre without subgenres toggles only its own flag and its count stays 0; any
                // other genre opens the subgenre dialog for this position.
                if (checkIfNoSubGenresGenres(position, mGenres)) {
                    // longClick will select or unselect the genre (not subgenres)
                    mGenres.get(position).changeSelected();

                    customGridAdapter = new GenreGridViewAdapter(mContext, R.layout.genre_search_grid_item, mGenres, true);
                    // bind the data to the adapter & view.
                    customGridAdapter.notifyDataSetChanged();
                    mainGridView.setAdapter(customGridAdapter);
                    // make the ball visible
                    ImageView whiteBall = (ImageView) v.findViewById(R.id.grid_item_picture_number_ball);
                    whiteBall.setVisibility(View.VISIBLE);

                } else {
                    openSubGenreDialog(mGenres, position);
                }
                return true; // disable onItemClick
            }
        });
        // update affected genres
        updateSelectedGenres();
    }

    /**
     * Needs customGridAdapter to exist, so it may only run after initMainGridView has built it.
     */
    private void updateSelectedGenres() {
        calculateChosenSubgenresFromAll();
        customGridAdapter.notifyDataSetChanged();
    }

    /**
     * Static and reassigned each time a dialog opens, so it always refers to the last opened
     * dialog, whatever instance opened it.
     */
    public static Button genreOKbtn;

    private void openSubGenreDialog(final List<Genre> mGenres, final int position) {
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.genre_search_subgenre);

        subGridView = (GridView) dialog.findViewById(R.id.gridview_favourites);
        // Taps in the dialog change the objects in genreHolder; OK then copies each one's flag to
        // the subgenre at the same index and recounts.
        final List<Genre> genreHolder = mGenres.get(position).getSubGenres();
        final Button okBtn = (Button) dialog.findViewById(R.id.dialog_btn_ok);

        // fewer columns when there are only a few subgenres
        if (mGenres.get(position).getSubGenres().size() <= 4) {
            // Four subgenres give a 2 by 2 grid; five give three columns over two rows.
            subGridView.setNumColumns(2);
        } else {
            subGridView.setNumColumns(3);
        }

        genreOKbtn = okBtn;

        okBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                for (int i = 0; i < genreHolder.size(); i++) {
                    mGenres.get(position).getSubGenres().get(i).setSelected(genreHolder.get(i).isSelected());
                }
                // Closing the dialog without OK skips this copy, the recount and the grid refresh.
                calculateChosenSubgenresFromAll();
                customGridAdapter.notifyDataSetChanged();
                mainGridView.setAdapter(customGridAdapter);
                dialog.dismiss();
            }
        });


        customDialogGridViewAdapter = new GenreGridViewAdapter(mContext, R.layout.genre_search_grid_item, genreHolder, false);
        subGridView.setAdapter(customDialogGridViewAdapter);
        subGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, final int position2, long id) {
                genreHolder.get(position2).changeSelected();
                Log.d(TAG, genreHolder.get(position2).getName() + " is " + genreHolder.get(position2).isSelected());


                // The tapped cell is styled directly instead of through the adapter.
                if (genreHolder.get(position2).isSelected()) {
                    ImageView whiteBall = (ImageView) v.findViewById(R.id.grid_item_picture_number_ball);
                    whiteBall.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(getResources().getColor(R.color.tempo_grid_item_gray));
                } else {

                    ImageView whiteBall = (ImageView) v.findViewById(R.id.grid_item_picture_number_ball);
                    whiteBall.setVisibility(View.GONE);
                    // A deselected cell also gets a black background; a selected one shows the
                    // ball on the cell's own grey again.
                    v.setBackgroundColor(getResources().getColor(android.R.color.black));
                }
            }
        });

        dialog.show();
    }

    // checks that the genre does not have any childGenres
    private boolean checkIfNoSubGenresGenres(int position, List<Genre> mGenres) {
        // True only when the subgenre list is empty.
        if (mGenres.get(position).getSubGenres().size() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each genre, counts the selected subgenres and stores that number: two of five selected
     * stores 2, and a genre without subgenres stores 0.
     */
    private void calculateChosenSubgenresFromAll() {
        for (Genre g : mGenres) {
            int selected = 0;
            for (int subGO = 0; subGO < g.getSubGenres().size(); subGO++) {
                // count how many subgenres have ben selected
                if (g.getSubGenres().get(subGO).isSelected()) {
                    selected = selected + 1;
                }
            }
            g.setAmmountOfSelected(selected);
        }


    }


    View gettop30Actual() {
        return null;

    }


}
