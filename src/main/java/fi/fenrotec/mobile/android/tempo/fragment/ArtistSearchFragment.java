/*
 * Offers artist suggestions as the user types. Each text change restarts a 500 ms delayed search
 * through TempoRequest, and a successful result is parsed and shown as at most five suggestions.
 * Picking a suggestion passes its name and the current suggestion list to the
 * SearchCriteriaListener, clears the text and hides the list. The lists and views are built in
 * onActivityCreated, after onCreateView has inflated the layout, and the handler is created after
 * them. The static helpers act on the most recently created instance through a static field.
 */
package fi.fenrotec.mobile.android.tempo.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.listener.SearchCriteriaListener;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;
import fi.fenrotec.mobile.android.tempo.model.Artist;
import fi.fenrotec.mobile.android.tempo.util.Log;
import fi.fenrotec.mobile.android.tempo.util.TempoJSONParser;
import fi.fenrotec.mobile.android.tempo.util.adapter.ArtistArrayAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ArtistSearchFragment extends Fragment implements TempoRequestListener {

	public static final String TAG = ArtistSearchFragment.class.getSimpleName();

    private SearchCriteriaListener mSearchCriteriaListener;

    private ListView mArtistSuggestionListview;

    private List<Artist> mArtistSuggestionList;

    private ArtistArrayAdapter mArtistListAdapter;

    private EditText mArtistEditText;

    private List<Artist> mArtistSelectedList;

    /**
     * Delay in milliseconds between the last edit and the search; any edit inside it cancels the
     * pending search and starts the wait again.
     */
    private static final int SEARCH_DELAY = 500;

    private Handler mSearchHandler;

    /**
     * Read by getArtistSuggestions; every text change sets it true and picking a suggestion sets
     * it false.
     */
    private boolean doSearch = true;

    private View parentView;

    // store the page number
    int page;

    /**
     * The page number is stored under the "someInt" key, and onCreate reads it back with a default
     * of 1.
     */
    public static ArtistSearchFragment newInstance(int page) {
        ArtistSearchFragment fragment = new ArtistSearchFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("someInt", page);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Points at the most recently created fragment for the static helpers below; it is reassigned
     * in onCreate and not cleared in the code shown here.
     */
    public static ArtistSearchFragment instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needs the arguments set by newInstance; a fragment created without them has null
        // arguments and this line throws.
        page = this.getArguments().getInt("someInt", 1);
        
        instance = this;
    }
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        parentView = inflater.inflate(R.layout.fragment_add_artists, container, false);
        return parentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The suggestion list has to exist before initUI, because the adapter is built around this
        // same list object and later results are written into it in place.
        mArtistSuggestionList = new ArrayList<Artist>();
        mArtistSelectedList = new ArrayList<Artist>();

        initUI();

        mSearchHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // A search still waiting would run without an activity.
        if (mSearchHandler != null) {
            mSearchHandler.removeCallbacks(runArtistSearch);
        }
        super.onDestroy();
    }
    
    
	public static void addBeatlesText(){
		// Setting the text fires the watcher, so this schedules a search just as typing would; it
		// needs onActivityCreated to have run on the instance.
		instance.mArtistEditText.setText("beatles");
	}
	
	public static View getArtistText(){
		return instance.mArtistEditText;
	}
    
 
    private void initUI(){

        mArtistEditText = (EditText) parentView.findViewById(R.id.artist_search_edit_text);
        mArtistEditText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
                // Dropping the pending search first means only the last of several quick edits
                // runs: typing "a", "b", "c" within 500 ms gives one search for "abc".
                mSearchHandler.removeCallbacks(runArtistSearch);
                if(s.length() > 0){
                    mSearchHandler.postDelayed(runArtistSearch, SEARCH_DELAY);
                }else{
                    // Empty text schedules no search and hides any suggestions still on screen.
                    mArtistSuggestionListview.setVisibility(View.GONE);
                }
                doSearch = true;
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        });

        mArtistSuggestionListview = (ListView) parentView.findViewById(R.id.artist_suggestion_list);
        mArtistListAdapter = new ArtistArrayAdapter (this, getActivity(), android.R.id.list, mArtistSuggestionList);
        mArtistSuggestionListview.setAdapter(mArtistListAdapter);
        mArtistSuggestionListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing the text fires the watcher, which hides the list and sets doSearch to
                // true; doSearch is set to false after that, so the order of these lines decides
                // its final value.
                Artist artist = (Artist) parent.getItemAtPosition(position);
                mSearchCriteriaListener.addArtist(artist.getName(), mArtistSuggestionList);
                mArtistEditText.setText("");
                mArtistSuggestionListview.setVisibility(View.GONE);
                doSearch = false;
            }

        });


    }
    
    public void setSCListener(SearchCriteriaListener listener){
    	mSearchCriteriaListener = listener;
    }

    private void getArtistSuggestions() {
        if(doSearch){
        	// The query is read when the delayed search runs, not when it was scheduled, so it is
        	// the text as it stands at that moment.
        	TempoRequest.searchArtist(this.getActivity(), mArtistEditText.getText().toString(), this);
        }
        
    }

    /**
     * A field initializer, so this runnable exists before initUI, and every postDelayed and
     * removeCallbacks call refers to the same object.
     */
    Runnable runArtistSearch = new Runnable() {
        @Override
        public void run() {

            getArtistSuggestions();
        }
    };
    
    /**
     * Copies at most the first five artists into the adapter's list: 8 results show the first 5, 3
     * show all 3, and 0 leave an empty list that is still made visible.
     */
    private void populateSuggestionList(List<Artist> list){
		
    	int counter = 5;

        if (list.size() < 5){
            counter = list.size();
        }

        mArtistSuggestionList.clear();
        
        Log.d(TAG, "tmplist size: " +list.size());
        

        for (int i = 0; i < counter; i++) {
        	
            mArtistSuggestionList.add(list.get(i));
            Log.d(TAG, "tmpList: " +list.get(i).getName());
        }
        
        mArtistListAdapter.notifyDataSetChanged();
        mArtistSuggestionListview.setVisibility(View.VISIBLE);
        
    }

	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {
		    					
		// The parsed artists replace the current suggestions; other request outcomes are ignored
		// here, except a missing connection, which shows a toast.
		populateSuggestionList(TempoJSONParser.parseArtistList(result.getData()));
	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {
		
	}

	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {
		// The screen may have been left while the search was on its way.
		if (!isAdded()) return;
		 Toast.makeText(getActivity(), getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {}

}
