package fi.fenrotec.mobile.android.tempo;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.fenrotec.mobile.android.tempo.base_activity.BaseActivity;

/**
 * Shows the privacy or terms page whose address the extra "URL_PRIVACY_TREMS" holds.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webview = new WebView(this);
		setContentView(webview);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("URL_PRIVACY_TREMS"));
	}
}
