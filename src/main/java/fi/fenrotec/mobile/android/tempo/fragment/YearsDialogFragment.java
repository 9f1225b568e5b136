package fi.fenrotec.mobile.android.tempo.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.listener.SearchCriteriaListener;
import fi.fenrotec.mobile.android.tempo.model.Decade;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment for selecting years for searching
 * 
 * 
 */
public class YearsDialogFragment extends DialogFragment {
	public final static String TAG = YearsDialogFragment.class.getSimpleName();

	/**
	 * This is set on each onCreateView. selectSomeDecadesForGuide relies on it, so that method
	 * works only after a dialog view has been created.
	 */
	public static YearsDialogFragment instance;

	private List<Decade> mDecades;

	private ListView mListview;
	private int[] mYearsRange;
	private boolean mIsRangeSelected;
	private SearchCriteriaListener mListener;

	private EditText fromEditText;
	private EditText toEditText;
	private CheckBox seqCheckbox;

	/**
	 * Static reference to button, needs to be able to press it programmatically
	 */
	public static Button btnOK;
	public static View targ;

	public static void performOK() {
		if (btnOK != null) {
			btnOK.performClick();
		}
		// The reference is cleared after the click, so repeated calls do nothing until the next
		// onCreateView.
		btnOK = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d("TAG", "onCreateView YearsDialogFragment");
		// Made anew by the system (e.g. on rotation) without setData and setListener: it closes
		// at once, as a plain fragment so that no emptied dialog is set up.
		if (mDecades == null) {
			setShowsDialog(false);
			dismiss();
			return null;
		}
		instance = this;

		getDialog().setTitle(
				getString(R.string.mylistdialogfragment_dialog_title_years));

		View v = inflater.inflate(R.layout.dialog_list_decades, container,
				false);

		btnOK = (Button) v.findViewById(R.id.list_ok_button);
		btnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				List<Integer> yearsSelected = new ArrayList<Integer>();

				// read from edittexts
				if (fromEditText.getText().length() > 0
						&& toEditText.getText().length() > 0) {
					// The range is overwritten only when both fields have text. Otherwise the
					// earlier values stay. Text that is not a whole number in int range shows the
					// same toast as a rejected range and keeps the dialog open. The values go
					// straight into the array passed to setData, so the caller's array changes
					// even when the range is then rejected.
					try {
						mYearsRange[0] = Integer.parseInt(fromEditText.getText().toString());
						mYearsRange[1] = Integer.parseInt(toEditText.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(getActivity(), getString(R.string.toast_tempo_check_input),
								Toast.LENGTH_SHORT).show();
						return;
					}
				}

				if (mIsRangeSelected) {

					yearsSelected.add(mYearsRange[0]);
					yearsSelected.add(mYearsRange[1]);

					// A range is accepted when from >= 0 and to >= from. For example, 1990–1990
					// passes, but 2000–1990 shows a toast and keeps the dialog open.
					if (mYearsRange[0] < 0 || mYearsRange[1] < mYearsRange[0]) {
						Toast.makeText(
								getActivity(),
								getString(R.string.toast_tempo_check_input),
								Toast.LENGTH_SHORT).show();
					} else {
						mListener.updateYearsList(mDecades, mIsRangeSelected,
								mYearsRange, yearsSelected);
						// send updated result to listener and close dialog
						dismiss();
					}
				} else {
					// In decade mode the listener receives the flat start/end pairs from
					// createYearSequences, and mYearsRange is passed unchanged.
					Log.d("tag", "year is not selected ");
					// create sequences from full list
					yearsSelected = createYearSequences();

					for (Integer y : yearsSelected) {
					}

					mListener.updateYearsList(mDecades, mIsRangeSelected,
							mYearsRange, yearsSelected);
					// send updated result to listener and close dialog
					dismiss();
				}

			}
		});

		seqCheckbox = (CheckBox) v.findViewById(R.id.switch_range);

		seqCheckbox.setChecked(mIsRangeSelected);

		// Set OnClickListener to enable toggling between configurations
		seqCheckbox.setOnClickListener(new CheckBox.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The flag is toggled directly rather than read from the checkbox. The two agree
				// because the checkbox is initialised from the flag above. Only the list's
				// visibility changes here; the year fields stay visible.
				if (mIsRangeSelected) {
					mIsRangeSelected = false;
					mListview.setVisibility(View.VISIBLE);
				} else {
					mIsRangeSelected = true;
					mListview.setVisibility(View.GONE);
				}
			}

		});

		targ = seqCheckbox;

		fromEditText = (EditText) v.findViewById(R.id.edittext_year_from);
		// The last assignment wins, so targ refers to fromEditText once the view is built.
		targ = fromEditText;
		toEditText = (EditText) v.findViewById(R.id.edittext_year_to);

		mListview = (ListView) v.findViewById(R.id.list);
		decadeArrayAdapter = new YearsArrayAdapter(getActivity(),
				R.layout.dialog_list_decades, mDecades, mListener);

		mListview.setAdapter(decadeArrayAdapter);

		// Show right layout based on configuration
		if (mIsRangeSelected) {
			mListview.setVisibility(View.GONE);
			// mYearsRange must hold at least two entries here. In decade mode the fields start
			// empty, so the stored range is kept unless both are filled in.
			fromEditText.setText("" + mYearsRange[0]);
			toEditText.setText("" + mYearsRange[1]);
		} else {
			mListview.setVisibility(View.VISIBLE);
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Set the data for year/decades dialog
	 * 
	 * @param data
	 *            decades that can be selected
	 * @param isRange
	 *            whether a year range is used instead of decades
	 * @param yearRange
	 *            start and end year of the range
	 */
	public void setData(List<Decade> data, boolean isRange, int[] yearRange) {
		this.mDecades = data;
		this.mIsRangeSelected = isRange;
		this.mYearsRange = yearRange;

	}

	public void setListener(SearchCriteriaListener listener) {
		this.mListener = listener;
	}

	YearsArrayAdapter decadeArrayAdapter;

	/**
	 * This requires a created dialog and at least eight decades. It selects indexes 0, 5 and 7 and
	 * clears 1–4 and 6. Invalidating the adapter redraws the rows with the new colours.
	 */
	public static void selectSomeDecadesForGuide() {
		instance.seqCheckbox.setChecked(false);
		instance.mDecades.get(0).setIsSelected(true);
		instance.mDecades.get(1).setIsSelected(false);
		instance.mDecades.get(2).setIsSelected(false);
		instance.mDecades.get(3).setIsSelected(false);
		instance.mDecades.get(4).setIsSelected(false);
		instance.mDecades.get(5).setIsSelected(true);
		instance.mDecades.get(6).setIsSelected(false);
		instance.mDecades.get(7).setIsSelected(true);
		instance.decadeArrayAdapter.notifyDataSetInvalidated();
	}

	private class YearsArrayAdapter extends ArrayAdapter<Decade> {

		private LayoutInflater mInflater;

		public YearsArrayAdapter(Context context, int resource,
				List<Decade> objects, SearchCriteriaListener listener) {
			super(context, resource, objects);

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Decade getItem(int position) {
			return mDecades.get(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final Decade decade = mDecades.get(position);
			Log.d("tag", "years " + decade.isSelected() + " "
					+ decade.getStartYear());
			// inflate layout from xml file
			final View rowView = mInflater.inflate(
					R.layout.dialog_list_row, parent, false);

			// Add the decade name text view
			final TextView textfield = (TextView) (rowView
					.findViewById(R.id.listrow_textview));

			// Handle 1940 differently, not "1940's" but "1940's and before" in
			// text box
			if (decade.getStartYear() == 1940) {
				// This label matches createYearSequences, which turns a first selected year of
				// 1940 into 0.
				textfield.setText(decade.getStartYear() + "'s and before");
			} else {
				textfield.setText(decade.getStartYear() + "'s");
			}

			// change background color if item is selected
			if (decade.isSelected()) {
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

				@Override
				public void onClick(View arg0) {
					Log.d(TAG, "row onclick");
					// if item is selected, deselect it and change background
					// color
					if (decade.isSelected()) {
						// Selection changes only the Decade object. Unlike the languages dialog,
						// nothing is reported until OK is pressed.
						mDecades.get(position).setIsSelected(false);
						rowView.setBackgroundColor(getResources().getColor(
								android.R.color.black));
						textfield.setBackgroundColor(getResources().getColor(
								android.R.color.black));
					}

					// if item is not selected, select it and change background
					// color
					else {
						mDecades.get(position).setIsSelected(true);
						rowView.setBackgroundColor(getResources().getColor(
								R.color.tempo_orange_main));
						textfield.setBackgroundColor(getResources().getColor(
								R.color.tempo_orange_main));

					}

				}
			});
			return rowView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/**
	 * Read decade list and return a list of all years in the selected
	 * decades
	 * 
	 * @return List of Integers
	 */
	private List<Integer> readAllYears() {

		List<Integer> yearsFilteredList = new ArrayList<Integer>();

		for (Decade d : mDecades) {
			if (d.isSelected()) {
				// Each selected decade adds ten years, from its start year to start+9, in the
				// order of mDecades.
				for (int i = 0; i < 10; i++) {
					yearsFilteredList.add(d.getStartYear() + i);
				}
			}
		}
		return yearsFilteredList;
	}

	/**
	 * Reads all years from selected decades and forms year sequences from
	 * consecutive years
	 * 
	 * @return final flat list with all the years selected
	 */
	private List<Integer> createYearSequences() {

		List<Integer> allSelectedyears = readAllYears();
		List<Integer> years = new ArrayList<Integer>();

		// With no decade selected, an empty list is returned. Otherwise the result is start/end
		// pairs of consecutive runs. For example, selecting 1950, 1960 and 1980 gives 1950..1969
		// and 1980..1989, so the result is [1950, 1969, 1980, 1989].
		if (allSelectedyears.size() > 0) {
			// the 1940's decade also covers all earlier years, so start from 0
			if (allSelectedyears.get(0) == 1940) {
				years.add(0);
			} else {
				// Make initial value, next handled programmatically
				years.add(allSelectedyears.get(0));
			}

			for (int i = 0; i < allSelectedyears.size() - 1; i++) {
				// Only a forward jump of more than one starts a new run, so the pairs are correct
				// only when mDecades is in ascending order.
				if (allSelectedyears.get(i + 1) > allSelectedyears.get(i) + 1) {
					// found a start of sequence - add previous year (end of
					// sequence)
					years.add(allSelectedyears.get(i));

					// then add a start of sequence
					years.add(allSelectedyears.get(i + 1));
				}
			}
			// add last element as end of sequence, as last element is already
			// taken into account
			years.add(allSelectedyears.get(allSelectedyears.size() - 1));
		}
		return years;
	}
}
