/*
 * A WebView that applies its settings each time it resumes, fetching WebSettings once and reusing
 * it. It then exposes the ServiceManager singleton to page scripts under the name ServiceManager.
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PosWebView extends WebView {

	private Context context;
	private WebSettings settings = null;

	public PosWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onResume() {
		super.onResume();
		if(settings == null)
			settings = getSettings();
		//web视图自适应整个屏幕
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		setWebViewClient(new WebViewClient(){
			// Returning true keeps the URL out of this view, which happens when no page is loaded
			// yet or when the target host differs from the current one.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only pages of the loaded page's own host open here, since they get the service bridge.
				return view.getUrl() == null || !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(view.getUrl()).getHost());
			}
		});
		// JavaScript is turned on here, before the bridge is added, and file access stays off
		// while content provider access stays on.
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowContentAccess(true);
		settings.setAppCacheEnabled(false);

		// 添加一个对象给Javascript使用
		addJavascriptInterface(ServiceManager.getInstence(), "ServiceManager");
	}
}
