// Stand-in for the WeChat SDK (WeChat is a host, not rebuilt here; no registry serves this package),
// with only the members that AlnorexPlugin uses.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
