/*
 * Exercises the SDK's agreement screens under Robolectric after a fresh SDK init against a local
 * GameServerStub. Each test opens a screen through a public entry point: the game window manager,
 * BambooCore's web-view helper, an AgreementLayout row, or callExtend. It then clicks views, or
 * the ClickableSpans inside a TextView. Pages started as activities are captured with nextWebPage,
 * which pops the next started intent and then flushes the main looper. Pages shown as fragments
 * are found through the AutoLoginTest helpers. Callbacks append to events, and each test checks
 * that list for exact contents or for emptiness.
 */
package app.ui;

import static com.renralix.gamesdk.AutoLoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import agreement.ui.AgreementConfirmFragment;

import app.sdk.PageUrls;

import com.renralix.gamesdk.AutoLoginTest;
import com.renralix.gamesdk.GameSDKImpl;
import com.renralix.gamesdk.RenralixSdk;
import com.renralix.gamesdk.SdkReset;
import com.renralix.gamesdk.ui.WebViewActivity;
import com.welnevia.BambooCore;
import com.welnevia.BambooViewIds;

import java.util.ArrayList;
import java.util.List;

import model.AgreementItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.GameServerStub;

/**
 * The SDK's agreement pages: the agreement confirm window (GameWindowManager), and the
 * privacy-consent page and agreement list that BambooCore's web-view helper (PageNavigator) opens;
 * and the web pages a game opens (extend "open_webview", "user_center").
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementPagesTest {

    private GameServerStub server;
    private FragmentActivity activity;
    /**
     * Tests assert the exact contents of this list, so an unexpected or repeated callback fails
     * the test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub runs on the fixed port 18765 from before the SDK is reset and initialized until
        // tearDown stops it.
        server = GameServerStub.start(18765);
        SdkReset.freshSdk();
        FragmentActivity boot = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RenralixSdk.init(boot, "test_channel", (type, result) -> { });
        // Tests act on this second activity, not on the one passed to init.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AgreementConfirmFragment confirmWindow() {
        return AutoLoginTest.supportFragment(activity, AgreementConfirmFragment.class);
    }

    /** Taps the clickable term whose text contains the given words. */
    private static void tapTerm(TextView text, String words) {
        // The method walks every ClickableSpan over the whole text and clicks the first one whose
        // covered text contains the words. It calls onClick directly instead of sending a touch.
        Spanned spanned = (Spanned) text.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String term = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
            if (term.contains(words)) {
                span.onClick(text);
                return;
            }
        }
        // The failure message includes the full text, so a missing or renamed term shows what was
        // actually there.
        throw new AssertionError("no term " + words + " in " + spanned);
    }

    private Intent nextWebPage() {
        // Each call pops one intent from the queue, so successive calls return pages in the order
        // they were started. Idling afterwards lets work posted by the click finish.
        Intent intent = shadowOf((Activity) activity).getNextStartedActivity();
        ShadowLooper.idleMainLooper();
        return intent;
    }

    @Test
    public void confirmWindowOpensTermsThenAgrees() {
        List<AgreementItem> items = new ArrayList<>();
        items.add(new AgreementItem("Carrier terms", "https://carrier.example/terms"));
        // This overload takes extra agreement items. The lambda is the agree callback.
        GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow(activity, items,
                () -> events.add("confirmed"));
        TextView text = confirmWindow().requireView().findViewById(sdk.resources.IdRes.game_sdk_agreement_confirm_tv);

        // An extra item opens its own url, under its own title.
        tapTerm(text, "Carrier terms");
        Intent page = nextWebPage();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://carrier.example/terms", page.getStringExtra("Url"));
        assertEquals("Carrier terms", page.getStringExtra("Title"));

        String userAgreement = activity.getString(sdk.resources.StringRes.selteto_ui_user_agreement);
        // The 《 》 brackets are removed from the resource string, so the contains match works
        // whether or not the span covers them.
        tapTerm(text, userAgreement.replace("《", "").replace("》", ""));
        assertTrue(nextWebPage().getStringExtra("Url").contains("/userAgreement/"));
        String privacy = activity.getString(sdk.resources.StringRes.selteto_ui_privacy);
        tapTerm(text, privacy.replace("《", "").replace("》", ""));
        assertTrue(nextWebPage().getStringExtra("Url").contains("/privacyAgreement/"));
        // Opening the terms pages must not count as consent.
        assertTrue(events.isEmpty());

        confirmWindow().requireView().findViewById(sdk.resources.IdRes.game_sdk_agreement_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("confirmed"), events);
        // Null means the confirm fragment was removed after the agree click.
        assertNull(confirmWindow());
    }

    @Test
    public void confirmWindowCancelSendsNothing() {
        // This overload takes no extra items.
        GameSDKImpl.get().getGameWindowManager().showAgreementConfirmWindow(activity, () -> events.add("confirmed"));
        confirmWindow().requireView().findViewById(sdk.resources.IdRes.game_sdk_agreement_cancel).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(confirmWindow());
        assertTrue(events.isEmpty());
    }

    @Test
    public void consentPageAcceptCallsBackAndCloses() {
        PageNavigator pages = BambooCore.getInstance().getWebViewHelper();
        pages.showAgreementFragment(activity, new callback.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                events.add("first");
            }

            @Override
            public void onFail(int code, String msg) {
                events.add("fail");
            }
        });
        assertTrue(AutoLoginTest.shown(activity) instanceof AgreementFragment);
        // Asked again while it is shown: the same page answers the newer caller only.
        AgreementFragment shown = (AgreementFragment) AutoLoginTest.shown(activity);
        pages.showAgreementFragment(activity, new callback.Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                events.add("second");
            }

            @Override
            public void onFail(int code, String msg) {
                events.add("fail");
            }
        });
        // This is an identity check: the same fragment object must still be shown, not a newly
        // created one.
        assertTrue(AutoLoginTest.shown(activity) == shown);

        shown.getView().findViewById(BambooViewIds.bamboo_core_sdk_agreement_accept).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("second"), events);
        assertFalse(AutoLoginTest.shown(activity) instanceof AgreementFragment);
    }

    @Test
    public void agreementListOpensEachPageAndQuits() throws Exception {
        BambooCore.getInstance().getWebViewHelper().showSecondPage(activity);
        assertTrue(AutoLoginTest.shown(activity) instanceof AgreementListFragment);
        View root = AutoLoginTest.shown(activity).getView();

        root.findViewById(BambooViewIds.game_sdk_agreement_tv_user_agreement).performClick();
        // This list passes its urls in the "extra_url" extra, while the confirm window uses "Url".
        assertEquals(PageUrls.getUserAgreementUrl(), nextWebPage().getStringExtra("extra_url"));
        root.findViewById(BambooViewIds.game_sdk_agreement_tv_privacy_agreement).performClick();
        assertEquals(PageUrls.getPrivacyUrl(), nextWebPage().getStringExtra("extra_url"));
        root.findViewById(BambooViewIds.game_sdk_agreement_tv_sdk).performClick();
        assertEquals(PageUrls.getPage5Url(), nextWebPage().getStringExtra("extra_url"));

        root.findViewById(BambooViewIds.bamboo_core_sdk_agreement_list_quit).performClick();
        // The removal is not certain after a single idle, so the test polls for it.
        waitFor(() -> !(AutoLoginTest.shown(activity) instanceof AgreementListFragment));
        assertFalse(AutoLoginTest.shown(activity) instanceof AgreementListFragment);
    }

    @Test
    public void agreementRowAsksForConsentAndOpensPages() {
        com.renralix.gamesdk.ui.AgreementLayout row = new com.renralix.gamesdk.ui.AgreementLayout(activity, null);
        activity.setContentView(row);
        android.widget.CheckBox box = row.findViewById(app.res2.ViewIds.game_sdk_agreement_agree_rb);
        // The box is forced unchecked so that confirmAgreement takes the path that asks for
        // consent.
        box.setChecked(false);

        // Unchecked: the caller stops, and the confirm window checks the box on agree.
        assertTrue(row.confirmAgreement(() -> events.add("go on")));
        confirmWindow().requireView().findViewById(sdk.resources.IdRes.game_sdk_agreement_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(box.isChecked());
        assertEquals(List.of("go on"), events);
        // With the box now checked, the call returns false and does not run its runnable, so
        // events keeps one entry.
        assertFalse(row.confirmAgreement(() -> events.add("again")));
        assertEquals(1, events.size());

        // The links open the pages inside the SDK window.
        row.findViewById(app.res2.ViewIds.game_sdk_agreement_privacy).performClick();
        assertTrue(AutoLoginTest.shown(activity) instanceof com.renralix.gamesdk.ui.WebViewFragment);
    }

    /**
     * This is a depth-first search of the view tree that returns the first WebView found, or null
     * if there is none.
     */
    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void gameWebPageLoadsInTheWebScreenWhereBackGoesBackFirst() {
        BambooCore.getInstance().callExtend(activity, "open_webview", "{\"url\":\"https://pages.example/news?id=3\"}");
        Intent intent = nextWebPage();
        assertEquals(com.selteto.ui.webview.CommonWebViewActivity.class.getName(), intent.getComponent().getClassName());
        com.selteto.ui.webview.CommonWebViewActivity page =
                Robolectric.buildActivity(com.selteto.ui.webview.CommonWebViewActivity.class, intent).setup().get();
        // Idling 200 ms of main-looper time lets delayed loading work run before the loaded url is
        // read.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        android.webkit.WebView web = webView(page.getWindow().getDecorView());
        assertEquals("https://pages.example/news?id=3", shadowOf(web).getLastLoadedUrl());

        // With history, back goes back in the page; without, it closes the page.
        shadowOf(web).setCanGoBack(true);
        // With canGoBack true, back must call goBack once and leave the activity open.
        page.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(web).setCanGoBack(false);
        page.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void userCenterPageCarriesTheGameSceneAndACallbackToken() {
        // This token is the one the user-center url's info parameter is built from.
        app.cps.PrefsStore.putString2("BambooToken", "token-1");
        BambooCore.getInstance().callExtend(activity, "user_center", "{\"url\":\"https://uc.example/home?tab=2\"}");
        Intent intent = nextWebPage();
        android.net.Uri url = android.net.Uri.parse(intent.getStringExtra("extra_url"));
        assertEquals("2", url.getQueryParameter("tab"));
        assertEquals("game", url.getQueryParameter("scene"));
        // info must equal the DeviceId encoding of the token joined with the device user id. The
        // tab parameter from the game's url is kept, and scene=game is added.
        assertEquals(app.util2.DeviceId.encode("token=token-1&aid=" + model.DeviceIdProvider.userId()),
                url.getQueryParameter("info"));
        // The intent must also carry a non-empty callback token.
        assertFalse(intent.getStringExtra("extra_callback_token").isEmpty());
    }
}
