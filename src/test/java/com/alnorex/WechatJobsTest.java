/*
 * Registers a WeChat app id through AlnorexPlugin before each test, then calls ShareToWechat or
 * ShareToWechat2 and checks the requests that reach the IWXAPI from WXAPIFactory. That API logs
 * each request as one line under the "WeChat" tag, with the app id, scene, transaction, title,
 * description, content and thumbnail byte count. png writes real image files into a
 * TemporaryFolder so that local-image shares have something to decode.
 */
package com.alnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// J5 to J7: register with WeChat and share to it.
@RunWith(RobolectricTestRunner.class)
public class WechatJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * setUp must give this shared plugin a current activity before it registers with WeChat.
	 */
	private final AlnorexPlugin plugin = AlnorexPlugin.instance();

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Every logged line then shows appid=wx1234.
		plugin.RegisterWeixinApi("wx1234");
		// Keeps anything logged during registration out of wechat().
		ShadowLog.clear();
	}

	// What WeChat got, with the transaction's time shown as #.
	private static List<String> wechat() {
		return ShadowLog.getLogsForTag("WeChat").stream()
				.map(l -> l.msg.replaceFirst("transaction=([a-z]*)\\d+ ", "transaction=$1# "))
				.collect(Collectors.toList());
	}

	// A blank PNG of the given size in the test's folder.
	private File png(String name, int width, int height) throws Exception {
		File png = folder.newFile(name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	@Test
	public void eachTypeReachesWechatInItsScene() {
		// Type codes 0 to 4 map to text, image, music, video and webpage, and the last argument
		// becomes the scene. Text is expected as both description and content, and no thumbnail
		// comes with these.
		plugin.ShareToWechat(0, "", "Hello there", "", "", 0);
		plugin.ShareToWechat(1, "", "", "", "http://img.example/a.png", 1);
		plugin.ShareToWechat(2, "Song", "Singer", "", "http://music.example/s", 0);
		plugin.ShareToWechat(3, "Clip", "Trailer", "", "http://video.example/v", 1);
		plugin.ShareToWechat(4, "Page", "About", "", "http://web.example/p", 0);
		assertEquals(List.of(
				"appid=wx1234 scene=0 transaction=text# title=null description=Hello there content=Hello there thumb=0",
				"appid=wx1234 scene=1 transaction=image# title=null description=null content=http://img.example/a.png thumb=0",
				"appid=wx1234 scene=0 transaction=music# title=Song description=Singer content=http://music.example/s thumb=0",
				"appid=wx1234 scene=1 transaction=video# title=Clip description=Trailer content=http://video.example/v thumb=0",
				"appid=wx1234 scene=0 transaction=webpage# title=Page description=About content=http://web.example/p thumb=0"),
				wechat());
	}

	@Test
	public void localImageGoesAsPathWithThumbnail() throws Exception {
		// Only a nonzero thumbnail length is required, since the compressed thumbnail's exact size
		// can vary.
		File png = png("shot.png", 600, 400);
		plugin.ShareToWechat(1, "", "", "", png.getPath(), 1);
		List<String> got = wechat();
		assertEquals(1, got.size());
		// \Q and \E quote the temp path so its characters are not read as regex syntax.
		assertTrue(got.get(0), got.get(0).matches(
				"appid=wx1234 scene=1 transaction=image# title=null description=null content=\\Q" + png.getPath() + "\\E thumb=[1-9]\\d*"));
	}

	@Test
	public void localImageAlreadyThumbSizedStillGoes() throws Exception {
		// An image of 150 by 150 must still produce exactly one request.
		File png = png("small.png", 150, 150);
		plugin.ShareToWechat(1, "", "", "", png.getPath(), 0);
		assertEquals(1, wechat().size());
	}

	@Test
	public void emptyTextOrMissingOrUndecodableFileSendsNothing() throws Exception {
		// Text with an empty description sends nothing even with a title, and so do a file that
		// does not exist and a file that is not an image.
		plugin.ShareToWechat(0, "Title", "", "", "", 0);
		plugin.ShareToWechat(1, "", "", "", new File(folder.getRoot(), "gone.png").getPath(), 0);
		plugin.ShareToWechat(1, "", "", "", folder.newFile("notes.txt").getPath(), 0);
		assertEquals(List.of(), wechat());
	}

	@Test
	public void shareLinkWithTextSendsWebPage() {
		// Expected to go out as a webpage whose transaction has no prefix.
		plugin.ShareToWechat2("News", "Read this", "http://web.example/n", 1);
		assertEquals(List.of(
				"appid=wx1234 scene=1 transaction=# title=News description=Read this content=http://web.example/n thumb=0"),
				wechat());
	}
}
