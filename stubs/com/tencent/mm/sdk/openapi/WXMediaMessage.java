// Stand-in for the WeChat SDK (WeChat is a host, not rebuilt here; no registry serves this package),
// with only the members that AlnorexPlugin uses.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	// One of the WX*Object classes; its toString() is its content.
	public Object mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(Object mediaObject) {
		this.mediaObject = mediaObject;
	}
}
