/*
 * Dialog that shows a text passed to newInstance and, when a link address is also given, appends a
 * clickable link whose label comes from a string resource. The arguments are read in onCreate and
 * used to fill the view in onCreateView, and the close button dismisses the dialog.
 */
package fi.fenrotec.mobile.android.tempo.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import fi.fenrotec.mobile.android.tempo.R;

public class InfoDialogFragment extends DialogFragment {

	public static final String TAG = "InfoDialogFragment";

	private String mInfoText;

	private String mLinkUrl;

	public InfoDialogFragment(){}

	public static InfoDialogFragment newInstance(String text, String linkUrl) {
		InfoDialogFragment fragment = new InfoDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putString("info_text", text);
		bundle.putString("link_url", linkUrl);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needs the arguments set by newInstance; a missing key leaves the field null.
		mInfoText = this.getArguments().getString("info_text");
		mLinkUrl = this.getArguments().getString("link_url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.dialog_info, container, false);
		// The feature has to be requested before DialogFragment sets the content, which happens
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		TextView infoTextView = (TextView) view.findViewById(R.id.text_info);
		infoTextView.setText(mInfoText);

		// A null address leaves plain text. Otherwise the address goes into an HTML anchor, and
		// LinkMovementMethod makes that anchor respond to taps.
		if (mLinkUrl != null) {
			infoTextView.append(Html.fromHtml("<a href=\"" + mLinkUrl + "\">" + getResources().getString(R.string.link) + "</a> "));	
			infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		}

		Button closeDialogPreciseInfo = (Button) view.findViewById(R.id.button_close_dialog);

		closeDialogPreciseInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				dismiss();
			}
		});
		
		return view;
	}
}
