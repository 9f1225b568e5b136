package fi.fenrotec.mobile.android.tempo.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.ProfileActivity;
import fi.fenrotec.mobile.android.tempo.R;

/**
 * 
 * Dialog fragment for changing password
 * 
 */
public class PasswordChangeDialogFragment extends DialogFragment {

	public final static String TAG = PasswordChangeDialogFragment.class
			.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestFeature below only works before the dialog's content is set, which is why it runs
		// here in onCreateView.
		View rootView = inflater.inflate(
				R.layout.activity_profile_password_change_dialog, container,
				false);

		// remove dialog title
		getDialog().getWindow().requestFeature(
				Window.FEATURE_NO_TITLE);

		// define "cancel" and "ok" button
		Button btn_cancel = (Button) rootView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) rootView.findViewById(R.id.btn_ok);

		// define 2 edittexts where user has to enter password 2
		// times
		final EditText newpass1 = (EditText) rootView
				.findViewById(R.id.et_newuserpass1);
		final EditText newpass2 = (EditText) rootView
				.findViewById(R.id.et_newuserpass2);

		// close dialog fragment when cancel button clicked
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss(); // close dialog window
			}
		});

		// listener for "ok" button
		btn_ok.setOnClickListener(new View.OnClickListener() {
			// The checks run in order, so the empty check is reached only when both fields match,
			// which means both are empty. Length counts characters: "1234567" is rejected and
			// "12345678" is accepted. The host must be ProfileActivity, because the save goes
			// through a cast.
			@Override
			public void onClick(View v) {

				// both newpass1 and newpass2 must be same, otherwise toast some
				// message and doesn't close dialog fragment
				if (!newpass1.getText().toString()
						.equals(newpass2.getText().toString())) {
					Toast.makeText(
									getActivity(),
									getString(R.string.profileactivity_dialog_toast_passwords),
									Toast.LENGTH_LONG).show();
				} else if (newpass1.getText().toString().isEmpty()
						&& newpass2.getText().toString().isEmpty()) { // both
																		// passwords
																		// must
																		// be
																		// typed
					Toast.makeText(
									getActivity(),
									getString(R.string.profileactivity_dialog_toast_textfields),
									Toast.LENGTH_LONG).show();
				} else if (newpass1.getText().toString().length() < 8) {
					// password must be at least 8 character long
					Toast.makeText(
							getActivity(),
							getString(R.string.passwordchangedialogfragment_too_short),
							Toast.LENGTH_LONG).show();
				} else { // if everything is ok, save password, show a
					// message and close dialog fragment
					((ProfileActivity) getActivity())
							.savePasswordFromDialog(newpass1.getText()
									.toString());

					Toast.makeText(
							getActivity(),
							getString(R.string.profileactivity_dialog_toast_save),
							Toast.LENGTH_LONG).show();
					// Only this branch dismisses. On any failed check a toast is shown and the
					// dialog stays open with the typed text.
					dismiss();

				}

			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

}
