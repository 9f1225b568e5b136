/*
 * Provides a two-page pager. Page 0 is a genre search fragment that is given the genre list, and
 * page 1 is an artist search fragment. Both receive the same search-criteria listener. getItem
 * builds a new fragment each time it is called, and FragmentPagerAdapter calls it only when the
 * fragment manager holds no fragment for that page.
 */
package fi.fenrotec.mobile.android.tempo.util.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fi.fenrotec.mobile.android.tempo.fragment.ArtistSearchFragment;
import fi.fenrotec.mobile.android.tempo.fragment.GenreSearchFragment;
import fi.fenrotec.mobile.android.tempo.listener.SearchCriteriaListener;
import fi.fenrotec.mobile.android.tempo.model.Genre;

import java.util.List;

public class TabsFragmentPagerAdapter extends FragmentPagerAdapter {
    public final static String TAG = "TabsFragmentPagerAdapter";

    private SearchCriteriaListener mSearchCriteriaListener;
    private FragmentManager mFragmentManager;
    private List<Genre> mGenres;

    private GenreSearchFragment mGenreFragment;
    private ArtistSearchFragment mArtistFragment;

    public TabsFragmentPagerAdapter(final FragmentManager fragmentManager, final SearchCriteriaListener searchCriteriaListener, final List<Genre> genres) {
        super(fragmentManager);
        mFragmentManager = fragmentManager;
        mSearchCriteriaListener = searchCriteriaListener;
        mGenres = genres;
    }

    @Override
    public Fragment getItem(final int position) {
        switch (position) {
            case 0:
                // The argument to newInstance equals the page position. The genre list is passed
                // by reference, so the fragment sees the caller's list.
                GenreSearchFragment genreFragment = GenreSearchFragment.newInstance(0);
                genreFragment.setGenres(mGenres);
                genreFragment.setSCListener(mSearchCriteriaListener);
                return genreFragment;
            case 1:
                ArtistSearchFragment artistFragment = ArtistSearchFragment.newInstance(1);
                artistFragment.setSCListener(mSearchCriteriaListener);
                return artistFragment;
            // Any other position yields null; getCount keeps the pager to positions 0 and 1.
            default:
                break;
        }
        return null;
    }

    @Deprecated
    public GenreSearchFragment getGenreFragment () {
        return mGenreFragment;
    }
    @Deprecated
    public ArtistSearchFragment getArtistFragment () {
        return mArtistFragment;
    }

    @Override
    public int getCount () {
        // This count must match the cases handled in getItem; raising it without adding a case
        // makes getItem return null for the new page.
        return 2;
    }
}
