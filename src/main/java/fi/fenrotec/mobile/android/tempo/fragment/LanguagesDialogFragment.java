package fi.fenrotec.mobile.android.tempo.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.listener.SearchCriteriaListener;
import fi.fenrotec.mobile.android.tempo.model.Language;

import java.util.List;
import java.util.Locale;

/**
 * 
 * Dialog fragment for selecting language, used when new filtered search is made
 *
 */
public class LanguagesDialogFragment extends DialogFragment {
	public final static String TAG = LanguagesDialogFragment.class
			.getSimpleName();

	/**
	 * Listview where all languages are placed. 
	 */
	private ListView mListview;
	
	/**
	 * All languages that can be selected
	 */
	private List<Language> mLanguages;
	
	/**
	 * listener notified when the language selection changes
	 */
	private SearchCriteriaListener mListListener;
	
	/**
	 * static reference to button, for pressing button OK programmatically
	 */
	static Button btnOK;

	/**
	 * presses the OK button if the dialog is shown
	 */
	public static void pressOK() {
		// Clearing the reference after the click makes a second call do nothing until onCreateView
		// stores a new button.
		if (btnOK != null) {
			btnOK.performClick();
		}
		btnOK = null;
	}

	/**
	 * when dialog is created, setup components
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Made anew by the system (e.g. on rotation) without setLanguageList and setListener: it
		// closes at once, as a plain fragment so that no emptied dialog is set up.
		if (mLanguages == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		View v = inflater.inflate(R.layout.dialog_list_languages, container,
				false);
		getDialog().setTitle(
				getString(R.string.mylistdialogfragment_dialog_title_languages));

		// Each onCreateView replaces this static reference, so pressOK acts on the most recently
		// created dialog. OK only dismisses, because row clicks have already reported every
		// selection change.
		btnOK = (Button) v.findViewById(R.id.list_ok_button);
		btnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// setLanguageList and setListener must be called before the view is created. The adapter
		// takes both values at this point and keeps them for the life of the list.
		mListview = (ListView) v.findViewById(R.id.list);
		// use custom listrow for languages -> LanguageArrayAdapter
		LanguageArrayAdapter mArrayAdapter = new LanguageArrayAdapter(
				getActivity(), R.layout.dialog_list_languages, mLanguages,
				mListListener);
		mListview.setAdapter(mArrayAdapter);
		return v;
	}
	
	/***
	 * 
	 * @param languages
	 *            All languages that can be selected
	 */
	public void setLanguageList(List<Language> languages) {
		this.mLanguages = languages;
	}
	
	/**
	 * set listener for this fragment
	 * @param listListener
	 */
	public void setListener(SearchCriteriaListener listListener) {
		this.mListListener = listListener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * lets go of the static button, and with it the views and activity, unless a newer dialog
	 * holds it
	 */
	@Override
	public void onDestroyView() {
		if (getView() != null && btnOK == getView().findViewById(R.id.list_ok_button)) {
			btnOK = null;
		}
		super.onDestroyView();
	}

	/**
	 * class for choosing selected languages 
	 *
	 */
	private class LanguageArrayAdapter extends ArrayAdapter<Language> {

		/**
		 * All languages that can be selected
		 */
		private List<Language> mLanguages;
		
		/**
		 * for making language single list rows
		 */
		private LayoutInflater mInflater;
		private SearchCriteriaListener mlistener;

		public LanguageArrayAdapter(Context context, int resource,
				List<Language> objects, SearchCriteriaListener listener) {
			super(context, resource, objects);
			this.mLanguages = objects;
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mlistener = listener;
		}

		/**
		 * set all languages not selected 
		 */
		private void setDefaultLanguages() {			
			for (Language language : mLanguages) {
				language.setSelected(false);
			}
		}

		
		@Override
		public Language getItem(int position) {
			return this.mLanguages.get(position);
		}

		/**
		 * customized single row in language list 
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// get desired language in current position
			final Language language = mLanguages.get(position);
			// inflate layout from xml file
			final View rowView = mInflater.inflate(
					R.layout.dialog_list_row, parent, false);

			// Add the language name text view
			final TextView textfield = (TextView) (rowView
					.findViewById(R.id.listrow_textview));
			// Any code other than "instr" is treated as a language code. getDisplayLanguage names
			// it in the device's default locale, so "fi" shows as "Finnish" on an English device.
			if (!"instr".equals(language.getCode())) {
				textfield.setText(new Locale(language.getCode())
						.getDisplayLanguage()); 
			} else {
				textfield.setText("Instrumental"); //method above does not handle this language
			}
			

			// change background color if item is selected
			if (language.isSelected()) {
				rowView.setBackgroundColor(getResources().getColor(
						R.color.tempo_orange_main));
				textfield.setBackgroundColor(getResources().getColor(
						R.color.tempo_orange_main));
			} else {
				rowView.setBackgroundColor(getResources().getColor(
						android.R.color.black));
				textfield.setBackgroundColor(getResources().getColor(
						android.R.color.black));
			}

			// onClickListener for single list row
			rowView.setOnClickListener(new View.OnClickListener() {

				// The selection flag is flipped on the shared Language object itself, so the list
				// given to setLanguageList changes too. After every click the listener receives
				// that whole list, not just the row that changed, so mlistener must be set.
				@Override
				public void onClick(View arg0) {
					// if item is selected, deselect it and change background
					// color
					if (language.isSelected()) {
						mLanguages.get(position).setSelected(false);
						rowView.setBackgroundColor(getResources().getColor(
								android.R.color.black));
						textfield.setBackgroundColor(getResources().getColor(
								android.R.color.black));
					}

					// if item is not selected, select it and change background
					// color
					else {
						mLanguages.get(position).setSelected(true);
						rowView.setBackgroundColor(getResources().getColor(
								R.color.tempo_orange_main));
						textfield.setBackgroundColor(getResources().getColor(
								R.color.tempo_orange_main));

					}

					// notify listener of the updated language list
					mlistener.updateLanguageList(mLanguages);
				}
			});
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

}
