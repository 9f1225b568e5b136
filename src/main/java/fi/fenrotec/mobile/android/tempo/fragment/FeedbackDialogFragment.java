/*
 * Dialog that sends the typed text through TempoRequest.sendFeedback, with itself as the listener.
 * A creation success shows a confirmation toast and dismisses the dialog. A general failure shows
 * the returned data as a toast, and a missing connection shows a fixed message; each of these acts
 * only while the fragment is still added. Cancel dismisses without sending, and the remaining
 * callbacks do nothing.
 */
package fi.fenrotec.mobile.android.tempo.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import fi.fenrotec.mobile.android.tempo.R;
import fi.fenrotec.mobile.android.tempo.api.TempoRequest;
import fi.fenrotec.mobile.android.tempo.api.TempoRequestResult;
import fi.fenrotec.mobile.android.tempo.listener.TempoRequestListener;

import java.io.IOException;

/**
 * Dialog for the user to send feedback to the developers
 */
public class FeedbackDialogFragment extends DialogFragment implements TempoRequestListener{
	
	
	
public static final String TAG = "FeedbackDialogFragment";

	
	
	public FeedbackDialogFragment(){}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity(), R.style.CustomDialogTheme);
		
		View view = inflater.inflate(R.layout.dialog_feedback_fragment, container, false);
		// Window features have to be requested before the dialog's content is set, which
		// DialogFragment does after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	
		final TextView textView_Feedback = (TextView) view.findViewById(R.id.edittext_feedback);
		final Button cancelButton = (Button) view.findViewById(R.id.button_cancel_feedback_dialog);
		final Button sendButton = (Button) view.findViewById(R.id.button_send_feedback);
	

		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
								
				dismiss();
				
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener(){
			

			@Override
			public void onClick(View v) {
				
				// The text is read at the moment of the tap, and the outcome of the request comes
				// back through the callbacks below.
				TempoRequest.sendFeedback(getActivity(), textView_Feedback.getText().toString(), FeedbackDialogFragment.this);
				
			}
			
		});		
		
		// The input section starts shown and the thanks section starts hidden; this class does not
		// switch them later.
		view.findViewById(R.id.feedbackinput).setVisibility(View.VISIBLE);
		view.findViewById(R.id.feedbackthanks).setVisibility(View.GONE);
		
		
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onRequestSucceed(TempoRequestResult result) throws IOException {}


	
	
	@Override
	public void onCreationRequestSucceed(TempoRequestResult result) {
		
		// The dialog may have been cancelled while the request was on its way.
		if (!isAdded()) return;
		 // Success is reported through onCreationRequestSucceed, not onRequestSucceed, so the
		 // toast and the dismiss happen here.
		 Toast.makeText(getActivity(), getString(R.string.feedbackdialogfragment_toast_feedback_send), Toast.LENGTH_LONG).show();
		 dismiss();
		
		
	}

	@Override
	public void onAuthenticationNeeded(TempoRequestResult result) {}

	@Override
	public void onGeneralFailure(TempoRequestResult result) {
		
		if (!isAdded()) return;
		// The data returned with the failed request is used directly as the toast message.
		Toast.makeText(getActivity(), result.getData(), Toast.LENGTH_LONG).show();	
		
	}

	@Override
	public void onConnectionTimeout(TempoRequestResult result) {}

	@Override
	public void onClientErrorCode422(TempoRequestResult result) {}

	@Override
	public void onBackendErrorCode500(TempoRequestResult result) {}

	@Override
	public void onClientUpdateNeeded(TempoRequestResult result) {
		
		
	}

	@Override
	public void onNoInternetOrLocation(TempoRequestResult result) {
		
		if (!isAdded()) return;
		Toast.makeText(getActivity(), getString(R.string.toast_no_internet), Toast.LENGTH_LONG).show();
		
	}





}
