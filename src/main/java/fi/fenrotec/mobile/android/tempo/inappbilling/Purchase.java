package fi.fenrotec.mobile.android.tempo.inappbilling;

/**
 * An in-app billing purchase: what the receipt sent to the server is made of.
 */
public class Purchase {
    String mPackageName;
    String mSku;
    String mDeveloperPayload;
    String mToken;

    public Purchase(String packageName, String sku, String developerPayload, String token) {
        mPackageName = packageName;
        mSku = sku;
        mDeveloperPayload = developerPayload;
        mToken = token;
    }

    public String getPackageName() { return mPackageName; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
    public String getToken() { return mToken; }
}
