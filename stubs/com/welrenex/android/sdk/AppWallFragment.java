// Stand-in for the Welrenex SDK's ad/analytics/terms service, which is not rebuilt:
// the app wall: a WebView showing the placeholder ad page whose url AppWallAd was started with.
package com.welrenex.android.sdk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class AppWallFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.loadUrl(getActivity().getIntent().getStringExtra("url"));
        return webView;
    }
}
