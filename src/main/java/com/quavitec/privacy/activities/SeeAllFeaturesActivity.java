/*
 * Shows the web page named by the url intent extra, hiding the WebView behind loading dots until
 * the page finishes loading.
 */
package com.quavitec.privacy.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.privacy.R;

public class SeeAllFeaturesActivity extends AppCompatActivity {
    public WebView mWebView;
    public LoadingDots loadingDots;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_all_features);

        mWebView = findViewById(R.id.webView_seeallfeatures);

        loadingDots = findViewById(R.id.loadingDots);
        loadingDots.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);

        String url = getIntent().getStringExtra("url");

        mWebView.setWebViewClient(new WebViewClient());

        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.loadUrl(url);

        // This client replaces the one set above. Loading runs asynchronously, so this client is
        // already in place when onPageFinished fires, even though loadUrl was called first. The
        // callback can fire again for later pages, which only repeats the same visibility change.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view , String url){
                loadingDots.setVisibility(View.INVISIBLE);
                mWebView.setVisibility(View.VISIBLE);
            }
        });


    }

}
