/*
 * Runs a single sign-on login inside a WebView and hands the token back to whichever activity
 * started it. onCreate builds the login URL from settings and cancels with RESULT_CANCELED if the
 * URL is not valid. Otherwise setupWebView clears session cookies and the cache, and the page is
 * loaded. When the page redirects to the configured return URL, the "token" query parameter is
 * returned as the "SSO_TOKEN" extra with RESULT_OK, and a redirect without it cancels.
 * LoginActivity starts this screen with request code 1 and reads that extra.
 */
package com.welvavex.urbanforestry.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welvavex.urbanforestry.R;

import androidx.appcompat.app.AppCompatActivity;

import app.core2.SettingsManager;

public class SSOLoginActivity extends AppCompatActivity {
    public static final String TAG = SSOLoginActivity.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    public WebView webView;
    public String ssoUrl;

    // Cancels the login and closes the screen.
    @Override
    public boolean onSupportNavigateUp() {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    /**
     * Returns null instead of a malformed address, so onCreate can cancel before anything loads;
     * relaystate is always the literal "blank".
     */
    public final String buildSsoUrl(Context context) {
        String url = SettingsManager.getSsoLoginUrl(context)
                + "?app="
                + SettingsManager.getSsoClientId(context)
                + "&callback="
                + context.getString(R.string.sso_return_url)
                + "&relaystate="
                + "blank";

        // An empty login URL setting leaves the string starting with "?app=", which has no scheme,
        // so it fails here.
        if (!URLUtil.isValidUrl(url)) {
            return null;
        }

        return url;
    }

    public final void setupWebView() {
        // Start without any previous session.
        CookieManager.getInstance().removeSessionCookies(null);

        webView = findViewById(R.id.wv_sso_login);
        // JavaScript and DOM storage are switched on for the login pages loaded from ssoUrl.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Only the URL without its query is logged, so the token in the callback never
                // reaches the log.
                Log.d(getTag(), "Url: " + url.buildUpon().clearQuery().build());

                // Any page that is not the return URL loads normally; only the redirect to it ends
                // the flow.
                if (!url.toString().startsWith(getString(R.string.sso_return_url)))
                    return super.shouldOverrideUrlLoading(view, request);

                // For example, the return URL followed by "?token=abc" gives RESULT_OK with
                // SSO_TOKEN "abc".
                if (!url.getQueryParameterNames().contains("token")) {
                    Toast.makeText(SSOLoginActivity.this, "Token not found! Please contact your administrator.", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_CANCELED);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("SSO_TOKEN", url.getQueryParameter("token"));
                    setResult(RESULT_OK, intent);
                }

                // Both outcomes close the screen and return true, so the WebView never loads the
                // callback address itself.
                finish();
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sso_login);

        Toolbar mToolbar = findViewById(R.id.header_toolbar);
        setSupportActionBar(mToolbar);
        Drawable drawable = mToolbar.getNavigationIcon();
        drawable.setColorFilter(getResources().getColor(android.R.color.black), PorterDuff.Mode.SRC_IN);

        // The URL is stored in ssoUrl and null-checked in the same step.
        if ((ssoUrl = buildSsoUrl(this)) == null) {
            Toast.makeText(this, "Invalid URL. Please contact your administrator.", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        setupWebView();
        webView.loadUrl(ssoUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView is still null when onCreate returned early on an invalid URL.
        if (webView != null) {
            webView.destroy();
        }
    }
}
