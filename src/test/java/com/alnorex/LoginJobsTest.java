/*
 * Drives AlnorexPlugin as the game would, then checks what reaches Unity. setUp builds a plain
 * activity and sets it as UnityPlayer.currentActivity. open starts the web view through the plugin
 * and builds the WebViewActivity from the intent the game activity recorded. page hands a URL to
 * the view's WebViewClient as if navigation had begun. unity reads back the messages that
 * UnityPlayer.UnitySendMessage logs under the "Unity" tag.
 */
package com.alnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// J1 to J4: the game reaches Unity, logs in through the web view, cancels and logs out.
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	/**
	 * Rebuilt for each test, and each plugin call in a test relies on it being
	 * UnityPlayer.currentActivity.
	 */
	private Activity game;

	@Before
	public void setUp() {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// Must be set before any plugin call, since reachesUnityActivityAndSendsMessages expects
		// getActivity to return this very object.
		UnityPlayer.currentActivity = game;
	}

	/**
	 * getNextStartedActivity takes the recorded intent off the game activity's queue, so a second
	 * open in the same test builds its screen from its own launch.
	 */
	private WebViewActivity open(int platform, String url) {
		AlnorexPlugin.instance().StartWebView(platform, url);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(game).getNextStartedActivity()).setup().get();
		// Drops anything logged while the screen was set up, so unity() holds only what page or a
		// key event causes.
		ShadowLog.clear();
		return web;
	}

	private static void page(WebViewActivity web, String url) {
		WebView view = web.findViewById(R.id.webView);
		// Calls onPageStarted on the installed client with no favicon, so URL handling is checked
		// without any real page load.
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
	}

	private static List<String> unity() {
		// Each entry is one UnitySendMessage call; for gameObject Player, method OnScore and
		// message 42 it reads "Player.OnScore(42)".
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void reachesUnityActivityAndSendsMessages() {
		assertSame(game, AlnorexPlugin.instance().getActivity());
		AlnorexPlugin.instance().UnitySendMessage("Player", "OnScore", "42");
		assertEquals(List.of("Player.OnScore(42)"), unity());
	}

	@Test
	public void startWebViewShowsPlatformNameAndLoadsUrl() {
		WebViewActivity web = open(11, "https://login.example/qzone");
		WebView view = web.findViewById(R.id.webView);
		// Platform code 11 is expected to put this title in textView1.
		assertEquals("QQ空间", ((TextView) web.findViewById(R.id.textView1)).getText().toString());
		assertEquals("https://login.example/qzone", shadowOf(view).getLastLoadedUrl());
		assertTrue(view.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void tokenPagesSendAuthCallbackAndClose() {
		String verifier = "https://cb.example/?oauth_token=t9&oauth_verifier=v9";
		// Each row holds a platform code, a callback URL and the expected Unity message: Weibo (0)
		// passes the query after '?', Facebook (6) the fragment after '#', and Twitter (7) and
		// LinkedIn (8) the same token and verifier query.
		String[][] cases = {
				{"0", "https://cb.example/done?code=abc&state=1", "SinaWeibo.AuthCallback(code=abc&state=1)"},
				{"6", "https://cb.example/#access_token=tok", "Facebook.AuthCallback(access_token=tok)"},
				{"7", verifier, "Twitter.AuthCallback(oauth_token=t9&oauth_verifier=v9)"},
				{"8", verifier, "Linkedin.AuthCallback(oauth_token=t9&oauth_verifier=v9)"}};
		for (String[] c : cases) {
			WebViewActivity web = open(Integer.parseInt(c[0]), "https://login.example/");
			page(web, c[1]);
			// A one-element list proves the callback is sent exactly once per page.
			assertEquals(List.of(c[2]), unity());
			assertTrue(web.isFinishing());
		}
	}

	@Test
	public void otherPagesStayOpenAndSendNothing() {
		WebViewActivity facebook = open(6, "https://login.example/");
		// Facebook given a verifier URL must not react, so matching depends on the platform, not
		// on the URL alone.
		page(facebook, "https://cb.example/?oauth_token=t9&oauth_verifier=v9");
		WebViewActivity weibo = open(0, "https://login.example/");
		page(weibo, "https://login.example/next");
		assertEquals(List.of(), unity());
		assertFalse(facebook.isFinishing());
		assertFalse(weibo.isFinishing());
	}

	@Test
	public void backSendsUserCancelOnceAndCloses() {
		WebViewActivity web = open(5, "https://login.example/");
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web.dispatchKeyEvent(down);
		// A repeat of the held key (repeat count 1) comes between down and up, and still just one
		// cancel is expected.
		web.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 500, 1));
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Platform 5 is expected to report as Weixin.
		assertEquals(List.of("Weixin.AuthCallback(UserCancel)"), unity());
		assertTrue(web.isFinishing());
	}

	@Test
	public void logoutRemovesEveryCookie() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie("https://login.example/", "sid=1");
		cookies.setCookie("https://other.example/", "token=2");
		// Cookies on both hosts must be gone, not only those of one platform's site.
		AlnorexPlugin.instance().Logout(7);
		assertNull(cookies.getCookie("https://login.example/"));
		assertNull(cookies.getCookie("https://other.example/"));
	}
}
