/*
 * Builds an Apache HttpClient whose https connections trust the certificates in a bundled BKS
 * keystore and check host names through a custom verifier. The http and https schemes and the
 * context are static and shared by every instance. The first constructor builds the schemes; later
 * ones reuse them and only replace the stored context. Every instance registers the same two
 * schemes in its own connection manager.
 */
package fi.fenrotec.mobile.android.tempo.api;

import android.content.Context;
import android.util.Log;

import fi.fenrotec.mobile.android.tempo.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class MyHttpClient extends DefaultHttpClient {
    final static private String TAG = "MyHttpClient";

    private static HttpParams params;
    private static SchemeRegistry schmReg;
    private static Scheme httpScheme;
    private static Scheme httpsScheme;
    /**
     * Overwritten by each constructor; mySSLSocketFactory reads it, so it must be assigned before
     * the schemes are built, as the constructor does.
     */
    private static Context appContext;

    public MyHttpClient(Context context) {

        MyHttpClient.appContext = context;

        // the schemes are created only once, so only one SSLSocketFactory exists

        if (MyHttpClient.httpScheme == null || MyHttpClient.httpsScheme == null) {
            // Both schemes are rebuilt whenever either one is still null, so a half-built pair is
            // not reused.
            MyHttpClient.httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
            MyHttpClient.httpsScheme = new Scheme("https", mySSLSocketFactory(), 443);
        }
        getConnectionManager().getSchemeRegistry().register(MyHttpClient.httpScheme);
        getConnectionManager().getSchemeRegistry().register(MyHttpClient.httpsScheme);

    }

    /**
     * Loads the keystore from the raw resource, wraps it in an SSLSocketFactory and attaches the
     * host name verifier; any exception is only logged, and null is returned.
     */
    private SSLSocketFactory mySSLSocketFactory() {
        SSLSocketFactory ret = null;
        try {
            final KeyStore ks = KeyStore.getInstance("BKS");
            // truststore bundled as a raw BKS resource
            final InputStream tin = appContext.getResources().openRawResource(R.raw.certs);
            ks.load(tin, "KEYSTORE_PASSWORD".toCharArray());
            tin.close();
            ret = new SSLSocketFactory(ks);
            // The socket overload accepts only one fixed host name, compared ignoring case, and
            // then still runs the browser-compatible check; the other three overloads hand
            // straight to the browser-compatible verifier.
            ret.setHostnameVerifier(new X509HostnameVerifier() {

                @Override
                public boolean verify(String host, SSLSession session) {
                    Log.d("TAG", "verify1 " + host);
                    return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, session);
                }

                @Override
                public void verify(String host, SSLSocket ssl)
                        throws IOException {
                    Log.d("TAG", "verify2 " + host);
                    // compareToIgnoreCase returns 0 only for an equal name, so any other host
                    // fails with an IOException before any certificate check.
                    if (host.compareToIgnoreCase("api.company.example") == 0) {
                        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, ssl);
                    } else {
                        throw new IOException("wrong name " + host);
                    }
                }

                @Override
                public void verify(String host, X509Certificate cert)
                        throws SSLException {
                    Log.d("TAG", "verify3 " + host);
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cert);

                }

                @Override
                public void verify(String host, String[] cns,
                                   String[] subjectAlts) throws SSLException {
                    Log.d("TAG", "verify4 " + host);
                    SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, cns, subjectAlts);

                }

            });
        }
        catch (UnrecoverableKeyException e) {
            Log.d(TAG, e.getMessage());
        }
        catch (KeyStoreException e) {
            Log.d(TAG, e.getMessage());
        }
        catch (KeyManagementException e) {
            Log.d(TAG, e.getMessage());
        }
        catch (NoSuchAlgorithmException e) {
            Log.d(TAG, e.getMessage());
        }
        catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        finally {
        }
        return ret;
    }

}
