// Stand-in for the WeChat SDK (WeChat is a host, not rebuilt here; no registry serves this package),
// with only the members that AlnorexPlugin uses.
package com.tencent.mm.sdk.openapi;

public class WXImageObject {
	public String imageUrl;
	private String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}

	@Override
	public String toString() {
		return imageUrl != null ? imageUrl : imagePath;
	}
}
