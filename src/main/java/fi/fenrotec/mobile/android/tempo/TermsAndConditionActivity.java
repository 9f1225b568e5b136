package fi.fenrotec.mobile.android.tempo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;
import fi.fenrotec.mobile.android.tempo.util.Utils;

/**
 * Shows the terms of service; accepting leads to login, or home when a token is stored.
 */
public class TermsAndConditionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_condition);
		WebView webview = (WebView) findViewById(R.id.webview_terms);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl("http://company.example/en/terms-of-services");
	}

	public void acceptTerms(View view) {
		// "n/a" is what Utils gives when no token is stored.
		if ("n/a".equals(Utils.getAuthenticationToken(this))) {
			startActivity(new Intent(this, TempoLoginRegisterActivity.class));
		} else {
			startActivity(new Intent(this, QuickStartActivity.class));
		}
		finish();
	}
}
