/*
 * Bridges a Unity game to Android features: it finds the Unity player by reflection to get the
 * current activity and to send string messages back to game objects, opens WebViewActivity for a
 * web login, clears WebView cookies, and shares text, images, music, video or web pages through
 * the WeChat SDK. One shared instance is reached through instance(). RegisterWeixinApi must run
 * before any share call, because every share sends through the API object it stores. Each share
 * builds a media object, wraps it in a message with title and description, and sends a request
 * tagged with a transaction string and a scene.
 */
package com.alnorex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlnorexPlugin {
	
	private static final String TAG = "AlnorexPlugin";
	
	private static AlnorexPlugin _instance;
	
	/**
	 * Creates the shared instance on its first call and returns that same object on every later
	 * call; the public constructor still allows separate instances.
	 */
	public static AlnorexPlugin instance() {
		if (null == _instance) {
			_instance = new AlnorexPlugin();
		}
		return _instance;
	}
	
	private Class _unityPlayerClass;
	private Field _unityPlayerActivityField;
	private Method _unitySendMessageMethod;
	public Activity _activity;

	/**
	 * Looks up the Unity player class, then its static currentActivity field, then its static
	 * three-string send method by reflection. A failure stops the remaining lookups, so every
	 * later reference stays null and the methods below fall back: getActivity to the public
	 * _activity field, UnitySendMessage to logging.
	 */
	public AlnorexPlugin() {
		try {
			// unity class locators
			
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
			_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
			_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", 
					String.class, 
					String.class, 
					String.class);
		} catch (ClassNotFoundException e) {
			Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
		} catch (NoSuchFieldException e) {
			Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
		} catch (Exception e) {
			Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage());
		}
	}
	
	public Activity getActivity() {
		if (_unityPlayerActivityField != null) {
			try {
				// The field is static, so the object passed to get is ignored; any failure here
				// also falls through to _activity.
				return (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
			} catch (Exception e) {
				Log.i(TAG, "error getting currentActivity: " + e.getMessage());
			}
		}

		return _activity;
	}
	
	public void UnitySendMessage(String gameObject, String method, String message){
		if (_unitySendMessageMethod != null) {
			try {
				// The method is static, so the receiver is null; the three strings go to the named
				// method of the named game object.
				_unitySendMessageMethod.invoke(null, gameObject, method, message);
			} catch(IllegalArgumentException e1) {
				Log.i(TAG, "could not find UnitySendMessage method: " + e1.getMessage());
			} catch (IllegalAccessException e2) {
				Log.i(TAG, "could not find UnitySendMessage method: " + e2.getMessage());
			} catch (InvocationTargetException e3) {
				Log.i(TAG, "could not find UnitySendMessage method: " + e3.getMessage());
			}
		} else {
			Log.i(TAG, "UnitySendMessage: " + gameObject + ", " + method + ", " + message);
		}
	}
	
	public void StartWebView(int platform, String url){
		// The platform int and the url travel as the extras "platformtype" and "url", which
		// WebViewActivity reads; the int must be a valid index into its PlatformType.
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		intent.putExtra("platformtype", platform);
		intent.putExtra("url", url);
		getActivity().startActivity(intent);
	}
	
	public void Logout(int platform){
		try {
			  // The sync manager is created for this activity before the cookie store is touched;
			  // removing every cookie means the next web view login starts without an existing
			  // session.
			  CookieSyncManager.createInstance(getActivity());
			  CookieManager cookieManager = CookieManager.getInstance();
			  cookieManager.removeAllCookie();
			} catch (Exception e) {
			   Log.d("Error", "Clear cookie failed");
			}

	}
	
	//微信相关处理
	////////////////////
	private IWXAPI wxApi;//微信api
	
	/**
	 * Must run before any share call, since each of them sends through wxApi; the same app id both
	 * creates the API object and registers it.
	 */
	public void RegisterWeixinApi(String appid){
		wxApi = WXAPIFactory.createWXAPI(getActivity(), appid);
		wxApi.registerApp(appid);
		Log.d("test", "RegisterWeixinApi");
	}
	
	/**
	 * Thumbnails are scaled to exactly 150 by 150 pixels, so a non-square image is stretched
	 * rather than cropped.
	 */
	private static final int THUMB_SIZE = 150;//缩略图的边长
	
	/**
	 * The int type passed to ShareToWechat is an ordinal of this enum: 0 text, 1 image, 2 music, 3
	 * video, 4 webpage.
	 */
	public enum WechatMessageType{
		WXMESSAGE_TYPE_TEXT,//文本
		WXMESSAGE_TYPE_IMG,//图片
		WXMESSAGE_TYPE_MUSIC,//音乐
		WXMESSAGE_TYPE_VIDEO,//视频
		WXMESSAGE_TYPE_WEBPAGE,//网址
	};
	
	public void ShareToWechat2(String title, String text, String url, int scene){
		ShareToWechatWithText(title, text, url, scene);
	}
	
	/*
	 type：发送微信的类型：
	  WXMESSAGE_TYPE_TEXT：description代表发送的文本，为空的话就不发送。
	  WXMESSAGE_TYPE_IMG：webPageUrl代表发送的图片（url或者路径），本地文件不存在的话就不发送。
	  WXMESSAGE_TYPE_MUSIC：webPageUrl代表音乐的网址（url）。
	  WXMESSAGE_TYPE_VIDEO：webPageUrl代表视频的网址（url）。
	  WXMESSAGE_TYPE_WEBPAGE：webPageUrl代表网页的网址（url）。
	 title:音乐、视频和网页的标题
	 description:文本内容，或音乐、视频和网页的描述
	 imgUrl:未使用
	 scene: 0：会话 1：朋友圈	
	 */
	public void ShareToWechat(int type, String title, String description, String imgUrl, String webPageUrl,int scene){
		WXMediaMessage msg = null;
		SendMessageToWX.Req req = null;
		// An int outside 0 to 4 makes values()[type] throw ArrayIndexOutOfBoundsException before
		// anything is built.
		WechatMessageType channel = WechatMessageType.values()[type];//获取发送的类型
		if(channel == WechatMessageType.WXMESSAGE_TYPE_TEXT){
			if(description == null || description.length() == 0){
				return ;
			}
			WXTextObject textObj = new WXTextObject();
	        textObj.text = description;//内容
			msg = new WXMediaMessage();
			msg.mediaObject = textObj;
			msg.description = description;//可能用作简介
			
			req = new SendMessageToWX.Req();
			// buildTransaction appends the current milliseconds to the type, so "text" at 12345 ms
			// gives "text12345", giving each request its own tag for the callback.
			req.transaction = buildTransaction("text");
		}
		else if(channel == WechatMessageType.WXMESSAGE_TYPE_IMG){
			//初始化WXImageObject和WXMediaMessage对象
			if(webPageUrl.startsWith("http")){//判断是否是网络图片。发送后的图片类型不一样
				WXImageObject imgObj = new WXImageObject();
				imgObj.imageUrl = webPageUrl;
				msg = new WXMediaMessage();
				msg.mediaObject = imgObj;	
			}
			else{//本地文件不存在就不发送
				// A non-http value is treated as a local path; a missing file, or one that is not
				// an image, ends the call without sending anything.
				File file = new File(webPageUrl);
				if(!file.exists()){
					return;
				}
				msg = new WXMediaMessage();
				
				Bitmap bmp = BitmapFactory.decodeFile(webPageUrl);
				if(bmp == null){
					return;
				}
		        // The scaled copy becomes the thumbnail bytes, while the message itself points at
		        // the file path.
		        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		        // Recycled once the scaled copy exists, to release the full-size pixels early; a
		        // 150x150 source is the thumbnail itself and is recycled after compressing.
		        if(thumbBmp != bmp){
		        	bmp.recycle();
		        }
		        // bmpToByteArray recycles thumbBmp after compressing it, so the bitmap must not be
		        // used after this line.
		        msg.thumbData = bmpToByteArray(thumbBmp, true);  // 设置缩略图
		        
				WXImageObject imgObj = new WXImageObject();
				imgObj.setImagePath(webPageUrl);
				msg.mediaObject = imgObj;	
			}
			req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("image");
		}
		else if(channel == WechatMessageType.WXMESSAGE_TYPE_MUSIC){
			WXMusicObject music = new WXMusicObject();
	        music.musicUrl = webPageUrl;	        
			msg = new WXMediaMessage();
			msg.mediaObject = music;
	        msg.title = title;
	        msg.description = description;
	        
	        req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("music");
		}
		else if(channel == WechatMessageType.WXMESSAGE_TYPE_VIDEO){
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = webPageUrl;
			// Video and webpage messages pass the object to the WXMediaMessage constructor instead
			// of setting mediaObject afterwards.
			msg = new WXMediaMessage(video);
	        msg.title = title;
	        msg.description = description;
	        req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("video");
		}
		else if(channel == WechatMessageType.WXMESSAGE_TYPE_WEBPAGE){
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webPageUrl;
			msg = new WXMediaMessage(webpage);
	        msg.title = title;
	        msg.description = description;
	        req = new SendMessageToWX.Req();
	        req.transaction = buildTransaction("webpage");
		}
		//发送
		req.message = msg;
        req.scene = scene;//0：会话 1：朋友圈
        wxApi.sendReq(req);//发送
	}
	
	/**
	 * Always sends a webpage message with the given title and text, the same shape as type 4 in
	 * ShareToWechat, except that the transaction is the bare millisecond count with no type
	 * prefix.
	 */
	public void ShareToWechatWithText(String title, String text, String url, int scene){
		//初始化WXWebpageObject和WXMediaMessage对象
		Log.d("test", "Begin ShareToWechatWithText");
		
		WXWebpageObject webpage = new WXWebpageObject();
		Log.d("test", "create WXWebpageObject()");
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = text;
        
		//初始化SendMessageToWX.Req对象与参数
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());//transaction标识一个请求，用于请求回调使用
		req.message = msg;
		req.scene = scene;
		wxApi.sendReq(req);//发送
	}

	private String buildTransaction(final String type) {  
	    // A null type yields only the millisecond count.
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();  
	}  
	
	/**
	 * Encodes the bitmap as PNG, where the quality value 100 has no effect because PNG is
	 * lossless, then optionally recycles it. Compression must come first, since a recycled bitmap
	 * has no pixels left to read.
	 */
	private byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {  
	    ByteArrayOutputStream output = new ByteArrayOutputStream();  
	    bmp.compress(Bitmap.CompressFormat.PNG, 100, output);  
	    if (needRecycle) {  
	        bmp.recycle();  
	    }  
	      
	    byte[] result = output.toByteArray();  
	    try {  
	        // Closing an in-memory byte stream has no effect, so the bytes already taken stay
	        // valid whatever happens here.
	        output.close();  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	  
	    return result;  
	}  
}
