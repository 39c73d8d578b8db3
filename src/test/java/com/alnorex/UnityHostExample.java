package com.alnorex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part under Robolectric, as its C# script would.
 * mvn test -Dtest=UnityHostExample -Dcalls="StartWebView,0,https://login.example/oauth;page,https://cb.example/done?code=abc123"
 * Steps are separated by ';', their words by ','. A step is a public AlnorexPlugin method and its
 * arguments, or page,URL (the site goes there), back (the back key), cookie,URL,NAME=VALUE.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() throws Exception {
		// Sending the log to stdout shows the Unity and WeChat lines between the steps.
		ShadowLog.stream = System.out;
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		// This stays null until a step starts the web view, so a page or back step before that
		// throws NullPointerException.
		WebViewActivity web = null;
		List<String> cookieUrls = new ArrayList<>();
		// With no -Dcalls there is one empty step, which reaches call() and throws
		// IllegalArgumentException.
		for (String step : System.getProperty("calls", "").split(";")) {
			// The limit of -1 keeps trailing empty words, so "StartWebView,0," passes an empty
			// URL. A comma inside a URL or value splits it.
			String[] words = step.split(",", -1);
			System.out.println("> " + step);
			if (words[0].equals("page")) {
				WebView view = web.findViewById(R.id.webView);
				shadowOf(view).getWebViewClient().onPageStarted(view, words[1], null);
			} else if (words[0].equals("back")) {
				web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			} else if (words[0].equals("cookie")) {
				CookieManager.getInstance().setCookie(words[1], words[2]);
				// The URLs are kept so that a later Logout step can print what is left of each
				// one's cookies.
				cookieUrls.add(words[1]);
			} else {
				call(words);
				// Only a step that starts an activity replaces web. Steps that start nothing keep
				// the earlier one.
				Intent started = shadowOf(game).getNextStartedActivity();
				if (started != null) {
					web = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
					WebView view = web.findViewById(R.id.webView);
					System.out.println("screen: title " + ((TextView) web.findViewById(R.id.textView1)).getText()
							+ ", loads " + shadowOf(view).getLastLoadedUrl());
				}
				if (words[0].equals("Logout")) {
					for (String url : cookieUrls) {
						System.out.println("cookies of " + url + ": " + CookieManager.getInstance().getCookie(url));
					}
				}
			}
			if (web != null) {
				System.out.println("web view activity closed: " + web.isFinishing());
			}
		}
	}

	// Calls the named AlnorexPlugin method on instance(), each word an int or a text as it takes.
	private static void call(String[] words) throws Exception {
		// The first public method with this name and argument count is called. Overloads with the
		// same count are taken in getMethods() order.
		for (Method method : AlnorexPlugin.class.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (method.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < args.length; i++) {
					// Every parameter that is not an int gets the word as a String. A word that is
					// not a number for an int throws NumberFormatException.
					args[i] = types[i] == int.class ? (Object) Integer.valueOf(words[i + 1]) : words[i + 1];
				}
				method.invoke(AlnorexPlugin.instance(), args);
				return;
			}
		}
		throw new IllegalArgumentException("no AlnorexPlugin method " + words[0] + " with " + (words.length - 1) + " arguments");
	}
}
