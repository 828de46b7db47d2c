/*
 * Starts AppleLoginWebActivity from a game activity with a listener that records each callback as
 * text, builds the started page from its intent, and hands a redirect URL straight to the page's
 * WebViewClient. Each redirect call builds a new game and page, but results is shared, so the
 * final list holds the reports of all four redirects in order.
 */
package com.base.socializelib.ui.apple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.base.socializelib.interfcace.ILoginListener;

import java.util.ArrayList;
import java.util.List;

import o8.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Apple sign-in page reads the code from the redirect's fragment and tells its listener. */
@RunWith(RobolectricTestRunner.class)
public class AppleLoginWebActivityTest {

    private final List<String> results = new ArrayList<>();

    private void redirect(String url) {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        AppleLoginWebActivity.start(game, "com.game.client", "https://game.test/apple", new ILoginListener() {
            @Override
            public void onWeChatLoginSuccess(String code) {
                results.add("wechat " + code);
            }

            @Override
            public void onBiliLoginSuccess(String code) {
                results.add("bili " + code);
            }

            @Override
            public void onAppLoginSuccess(String code) {
                results.add("apple " + code);
            }

            @Override
            public void onFailure(String platform, String message) {
                results.add("fail " + platform + " " + message);
            }
        });
        AppleLoginWebActivity page = Robolectric.buildActivity(AppleLoginWebActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(ResourceUtil.getId(page, "wv_socialize_apple_login"));
        // shouldOverrideUrlLoading is where the page reads the part of the URL after "#".
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void redirectWithACodeSucceedsAndAnEmptyCodeFails() {
        // A code parameter with a value succeeds; an empty code reports failure under DYNAMIC with
        // the login_failed string.
        redirect("https://game.test/apple#state=s1&code=c0de");
        redirect("https://game.test/apple#code=");
        // An ordinary anchor on the sign-in page is only loaded; the page stays and reports nothing.
        redirect("https://game.test/apple#top");
        // The code is found even when it is not the first part of the fragment.
        redirect("https://game.test/apple#top&code=c1");

        Activity any = Robolectric.buildActivity(Activity.class).get();
        // The failure text is looked up in the app's resources by name, so the check does not
        // depend on its wording.
        String failed = any.getString(ResourceUtil.getStringId(any, "login_failed"));
        assertEquals(List.of("apple c0de", "fail DYNAMIC " + failed, "apple c1"), results);
    }
}
