/*
 * Shows the privacy policy bundled as an HTML asset in a WebView with JavaScript on; the back icon
 * runs the normal back behavior.
 */
package com.mitero.policesuit.page;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.mitero.policesuit.R;

public class PrivacyPolicyPage extends  AppCompatActivity {
    ImageView imgPrv ;
    WebView web;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_privacy_policy);
        imgPrv = findViewById(R.id.imgPrv);
        web = findViewById(R.id.webPrivacyPolicy);
        web.getSettings().setJavaScriptEnabled(true);
        // The android_asset path reads from the app's assets, so no network is needed.
        web.loadUrl("file:///android_asset/privacypolicy.html");
        imgPrv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
