// Stand-in for the WeChat SDK (WeChat is a host, not rebuilt here; no registry serves this package),
// with only the members that AlnorexPlugin uses.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			private String registeredAppId;

			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			// WeChat would receive the request; here it shows as one log line.
			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage msg = req.message;
				Log.i("WeChat", "appid=" + registeredAppId + " scene=" + req.scene
						+ " transaction=" + req.transaction + " title=" + msg.title
						+ " description=" + msg.description + " content=" + msg.mediaObject
						+ " thumb=" + (msg.thumbData == null ? 0 : msg.thumbData.length));
				return true;
			}
		};
	}
}
