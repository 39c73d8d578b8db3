/*
 * Shows a login page in a WebView for the platform chosen by the int extra, titled with that
 * platform's display name, and reports the outcome to Unity. Each page start is checked for an
 * authorization marker in the URL. On a match the URL tail is sent as "AuthCallback" to the
 * platform's game object and the activity closes, while pressing back sends "UserCancel" instead.
 * PlatformType ordinals tie together the intent extra, the display names and the game object
 * names.
 */
package com.alnorex;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class WebViewActivity extends Activity {
	private WebView mWebView;// 显示网页用的
	private TextView mTextView;
	//Variable for intent
	String oauthUrl;// 从intent传过来的需要验证的网址
	PlatformType platformType;// 从intent传过来的平台的类型

	/**
	 * Indexed by PlatformType ordinal, so both arrays must keep the enum's order and its twelve
	 * entries; this one names the Unity game object that receives AuthCallback.
	 */
	String []platformGameObjects = new String[]{"SinaWeibo", "TencentWeibo", 
		"Renren", "Kaixin", "Douban", 
		"Weixin", "Facebook", "Twitter", 
		"Linkedin", "Foursquare", "GooglePlus", 
		"QZone"};//与平台类型一一对应，用于消息回调
	String []platformNames = new String[]{"新浪微博", "腾讯微博", 
			"人人网", "开心网", "豆瓣", 
			"微信", "Facebook", "Twitter", 
			"Linkedin", "Foursquare", "GooglePlus", 
			"QQ空间"};//与平台类型一一对应，用于显示标题

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Resources are looked up by name in the host app's package rather than through a
		// generated R class; a missing name gives id 0.
		int activity_main = getResourceId("activity_main", "layout");// R.layout.activity_main;
		int webViewId = getResourceId("webView", "id");// R.id.webView;
		int textViewId = getResourceId("textView1", "id");// R.id.textView1;
		
		setContentView(activity_main);

		mWebView = findViewById(webViewId);// 取出页面中的控件
		mTextView = findViewById(textViewId);// 取出页面中的控件

		mWebView.getSettings().setSavePassword(false);

		// A missing extra defaults to 0, the first platform; a value past the last enum entry
		// throws on the next line.
		int ptype = getIntent().getIntExtra("platformtype", 0);// 取出intent中的平台类型
		
		platformType = PlatformType.values()[ptype];// 存一份到全局变量，方便后来使用
		mTextView.setText(platformNames[platformType.ordinal()]);

		oauthUrl = getIntent().getStringExtra("url");// 取出intent中的url
		
		mWebView.loadUrl(oauthUrl);// 显示网页
		mWebView.getSettings().setJavaScriptEnabled(true);// 设置支持javaScript

		mWebView.setWebViewClient(new CustomWebViewClient());
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		mWebView = null;
		mTextView = null;
	}
	
	private int getResourceId(String resourceName, String type){
		Resources resources = getResources();
		int id = resources.getIdentifier(resourceName, type, this.getPackageName());
		Log.d("", "id:" + id);
		return id;
	}
	public class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			int codeIndex = url.indexOf("code=");
			if(codeIndex >= 0){
				UnityPlayer.UnitySendMessage(platformGameObjects[platformType.ordinal()], "AuthCallback", 
						url.substring(codeIndex));
				WebViewActivity.this.finish();
				super.onPageStarted(view, url, favicon);
			}
			else{
				int index = url.indexOf("access_token");
				if(index >= 0){
					 UnityPlayer.UnitySendMessage(platformGameObjects[platformType.ordinal()], "AuthCallback", 
		                    		url.substring(index));
					 WebViewActivity.this.finish();
					 super.onPageStarted(view, url, favicon);
				}
				else{
					if (url.indexOf("oauth_verifier") >= 0
		                    && (platformType == PlatformType.PLATFORM_TWITTER || 
		                    		platformType == PlatformType.PLATFORM_LINKEDIN)){
						// In the verifier case the sent text starts at "oauth_token", so
						// "cb?oauth_token=t&oauth_verifier=v" sends
						// "oauth_token=t&oauth_verifier=v".
						index = url.indexOf("oauth_token");
						UnityPlayer.UnitySendMessage(platformGameObjects[platformType.ordinal()], "AuthCallback", 
			                    		url.substring(index));
						WebViewActivity.this.finish();
						super.onPageStarted(view, url, favicon);
					}
					else{
						super.onPageStarted(view, url, favicon);
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press reports "UserCancel", not auto-repeats; the key then goes on to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			UnityPlayer.UnitySendMessage(platformGameObjects[platformType.ordinal()], "AuthCallback", "UserCancel");
		}
		return super.onKeyDown(keyCode, event);
	}

	// 平台类型，与intent中的platformtype对应
	public enum PlatformType {
		PLATFORM_SINAWEIBO,// 新浪微博
		PLATFORM_TENCENTWEIBO,// 腾讯微博
		PLATFORM_RENREN,// 人人网
		PLATFORM_KAIXIN,// 开心网
		PLATFORM_DOUBAN,// 豆瓣
		PLATFORM_WEIXIN,// 微信
		PLATFORM_FACEBOOK,// facebook
		PLATFORM_TWITTER,// twitter
		PLATFORM_LINKEDIN,// linkedin
		PLATFORM_FOURSQUARE,// foursquare
		PLATFORM_GOOGLEPLUS,// googleplus
		PLATFORM_QZONE,// QQ空间
	};
}
