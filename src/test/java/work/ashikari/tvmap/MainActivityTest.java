/*
 * Drives MainActivity under Robolectric without a device. Each test builds the activity fresh and
 * takes the WebView, the panel and the TvCursor as children 0, 1 and 2 of the root frame, along
 * with the object registered for the page as "Native". Keys, panel clicks and bridge calls are fed
 * in, and then the main looper's clock is advanced by hand. Most checks read the last JavaScript
 * the WebView evaluated, because panel and remote commands reach the page as app.cmd strings. The
 * request test starts MapApiStub over HTTPS and polls for the answer, which arrives
 * asynchronously.
 */
package work.ashikari.tvmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MapApiStub;

import work.ashikari.tvcommon.TvCursor;

/** 起動・パネル・カーソル・リモコン・戻る、それに地図ページが呼ぶ Bridge を MainActivity 経由で確かめます。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private FrameLayout root;
    private WebView web;
    private ViewGroup panel;
    private TvCursor cursor;
    private Object bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The content view's first child is the root frame, and the casts below depend on its
        // children staying in the order web, panel, cursor.
        root = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        panel = (ViewGroup) root.getChildAt(1);
        cursor = (TvCursor) root.getChildAt(2);
        bridge = shadowOf(web).getJavascriptInterface("Native");
    }

    /**
     * Tests call evaluateJavascript("", null) before a step whose effect matters, so a stale
     * command left from earlier cannot satisfy the assertion.
     */
    private String last() { return shadowOf(web).getLastEvaluatedJavascript(); }

    private static String cmd(String word) { return "window.app && app.cmd('" + word + "');"; }

    /**
     * idleFor moves Robolectric's clock forward and runs whatever falls due, so posted repeats and
     * delayed hovers run without real waiting.
     */
    private static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private TextView cell(String label) {
        ArrayList<View> found = new ArrayList<>();
        panel.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // The match is by text containment, and only the first view found is used, so each label
        // looked up must single out one button.
        return (TextView) found.get(0);
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        // Both events go through the activity, the same path a remote takes, and the 100 ms of
        // idle lets a throttled hover that was posted after the move run.
        idle(100);
    }

    @Test
    public void launchShowsMapPanelAndCursor() throws Exception {
        assertEquals("file:///android_asset/map.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        activity.getAssets().open("map.html").close();
        assertTrue(panel.isShown());
        assertTrue(cursor.isShown());
        assertEquals("テレビ地図", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
    }

    @Test
    public void panelCellsSendTheirWords() {
        String[][] cells = {{"▲", "up"}, {"▼", "down"}, {"◀", "left"}, {"▶", "right"}, {"＋", "zoomin"},
                {"－", "zoomout"}, {"🎤 検索", "search"}, {"🎤 ルート", "route"}, {"地図の種類", "style"}, {"◎", "home"}};
        for (String[] c : cells) {
            cell(c[0]).performClick();
            assertEquals(cmd(c[1]), last());
        }
        // ▲ を押し続けると繰り返し、◎ の長押しはホーム登録
        TextView up = cell("▲"), home = cell("◎");
        // ▲ is held for 1 s so the long press starts repeating; the script is then cleared, and a
        // further 200 ms must send up again while the button is still pressed.
        press(up, MotionEvent.ACTION_DOWN);
        idle(1000);
        web.evaluateJavascript("", null);
        idle(200);
        assertEquals(cmd("up"), last());
        press(up, MotionEvent.ACTION_UP);
        // ◎ is held past the long-press time; its long click sends sethome, and because it
        // consumes the press, the release adds no home command.
        press(home, MotionEvent.ACTION_DOWN);
        idle(1000);
        press(home, MotionEvent.ACTION_UP);
        assertEquals(cmd("sethome"), last());
    }

    private static void press(View v, int action) {
        // The down time is 0 and the point (5, 5) lies inside the button, which is enough for the
        // view's own touch handling.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
        idle(10);
    }

    @Test
    public void cursorMovesHoversPressesAndPushesEdges() {
        final float[] at = new float[2];   // ホバーが届いた位置
        // The cursor is the root's top child and declines hovers by returning false, so this
        // listener sees every hover position while the hover still reaches the views beneath.
        cursor.setOnHoverListener(new View.OnHoverListener() {
            @Override public boolean onHover(View v, MotionEvent e) { at[0] = e.getX(); at[1] = e.getY(); return false; }
        });
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The pointer starts at the centre of the root, so one right press must put x past the
        // middle and leave y unchanged.
        assertTrue(at[0] > root.getWidth() / 2f);
        assertEquals(root.getHeight() / 2f, at[1], 0.5f);

        // ▲ の上まで動かすとホバー表示になり、決定キーで押せます
        TextView up = cell("▲");
        int[] u = new int[2];
        up.getLocationInWindow(u);
        // Steps toward ▲'s rectangle one key at a time, first horizontally and then vertically, up
        // to 200 steps, so a miss fails the assert below instead of looping forever.
        for (int i = 0; i < 200 && !up.isHovered(); i++) {
            if (at[0] < u[0]) key(KeyEvent.KEYCODE_DPAD_RIGHT);
            else if (at[0] >= u[0] + up.getWidth()) key(KeyEvent.KEYCODE_DPAD_LEFT);
            else key(at[1] < u[1] ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        assertTrue(up.isHovered());
        web.evaluateJavascript("", null);
        // The centre key becomes a touch down and a touch up at the pointer, which clicks the
        // hovered ▲.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(cmd("up"), last());

        // 左端に押し当てると地図を左へ
        for (int i = 0; i < 200 && at[0] > 0; i++) key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(cmd("left"), last());
    }

    @Test
    public void remoteKeysToggleThePanelAndSendWords() {
        // MENU toggles the panel between GONE and VISIBLE.
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.GONE, panel.getVisibility());
        key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, panel.getVisibility());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(cmd("search"), last());
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(cmd("zoomout"), last());
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(cmd("zoomin"), last());
    }

    @Test
    public void backFinishesUnlessThePageHandlesIt() {
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("window.app ? app.back() : ''", last());
        // The page's reply arrives as a JSON value: a non-empty string such as "handled" keeps the
        // activity open, while "" lets BACK finish it.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        assertTrue(activity.isFinishing());
    }

    /** ページと同じく Bridge の公開メソッドを呼びます。 */
    private Object call(String name, String... args) throws Exception {
        // Every bridge method these tests use takes only String arguments, so the parameter types
        // are all String; setAccessible lets invoke work even when the bridge's class is not
        // public.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(name, types);
        m.setAccessible(true);
        Object r = m.invoke(bridge, (Object[]) args);
        // Runs the work the call posted to the main thread, such as showing a dialog or evaluating
        // script.
        idle(0);
        return r;
    }

    /**
     * Field i of the dialog's view sits at child i + 1, because child 0 is not a field.
     */
    private EditText field(AlertDialog d, int i) { return (EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(i + 1); }

    private void ok(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle(0);
    }

    @Test
    public void prefsKeepValuesAndMissingKeysGiveEmpty() throws Exception {
        call("setPref", "home", "{\"z\":15}");
        assertEquals("{\"z\":15}", call("getPref", "home"));
        // The value is stored in the "tvmap3" SharedPreferences under the same key, and a key that
        // was never set comes back as "" rather than null.
        assertEquals("{\"z\":15}", activity.getSharedPreferences("tvmap3", 0).getString("home", null));
        assertEquals("", call("getPref", "never"));
    }

    @Test
    public void toastShowsTheText() throws Exception {
        call("toast", "ホームを登録しました");
        assertEquals("ホームを登録しました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchDialogSendsTheQuery() throws Exception {
        call("askSearch", "東京");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("東京", field(d, 0).getText().toString());
        // The quote typed into the field must come out escaped, as "大阪\"城", inside the string
        // literal passed to app.search.
        field(d, 0).setText("大阪\"城");
        ok(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("window.app && app.search(\"大阪\\\"城\");", last());

        call("askSearch", "");
        d = ShadowAlertDialog.getLatestAlertDialog();
        field(d, 0).setText("京都");
        // The IME search action submits the query just as OK does, and it also dismisses the
        // dialog.
        field(d, 0).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(d.isShowing());
        assertEquals("window.app && app.search(\"京都\");", last());

        call("askSearch", "京都");
        // The script is cleared first, so last() staying "" shows that Cancel evaluated nothing.
        web.evaluateJavascript("", null);
        ok(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", last());
    }

    @Test
    public void routeDialogFocusesTheFieldToFillAndSendsBoth() throws Exception {
        call("askRoute", "");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // With no start given, focus goes to the first field; when a start is filled in, the
        // destination field gets focus instead.
        assertTrue(field(d, 0).isFocused());
        field(d, 1).setText("京都駅");
        ok(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("window.app && app.route(\"\",\"京都駅\");", last());

        call("askRoute", "東京駅");
        assertTrue(field(ShadowAlertDialog.getLatestAlertDialog(), 1).isFocused());
    }

    private String answer(String id) throws InterruptedException {
        String start = "window.app && app.onResponse(\"" + id + "\",";
        // The request runs off the main thread, so this polls for up to 300 × 50 ms = 15 s of real
        // time and idles the looper each round so the posted answer can be evaluated.
        for (int i = 0; i < 300 && (last() == null || !last().startsWith(start)); i++) {
            Thread.sleep(50);
            idle(0);
        }
        return last();
    }

    @Test
    public void requestsReachOnlyTheMapServers() throws Exception {
        // 地図サーバーの代役
        HttpsServer server = MapApiStub.start(System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"));
        try {
            call("request", "1", "GET", "https://msearch.gsi.go.jp/address-search/AddressSearch?q=%E6%9D%B1%E4%BA%AC", "");
            String js = answer("1");
            assertTrue(js, js.startsWith("window.app && app.onResponse(\"1\",200,\"[{"));
            // q decodes to 東京; the stub returns only names containing it, such as 東京タワー, and never
            // a 大阪 place.
            assertTrue(js, js.contains("東京タワー") && !js.contains("大阪"));

            String route = "https://api.stadiamaps.com/route/v1?api_key=" + BuildConfig.STADIA_API_KEY;
            call("request", "2", "POST", route, "{\"locations\":[{\"lat\":0,\"lon\":0},{\"lat\":1,\"lon\":0}],\"costing\":\"auto\"}");
            js = answer("2");
            // From (0, 0) to (1, 0) the great-circle distance is 2·6371·asin(sin 0.5°) ≈ 111.195
            // km; the quotes appear escaped because the reply body is embedded as a JS string.
            assertTrue(js, js.startsWith("window.app && app.onResponse(\"2\",200,") && js.contains("\\\"length\\\":111.195"));

            call("request", "3", "POST", route, "{\"locations\":[{\"lat\":0,\"lon\":0}]}");
            js = answer("3");
            // A single location makes the stub answer 400 with an error body, and the status is
            // passed to the page unchanged.
            assertTrue(js, js.startsWith("window.app && app.onResponse(\"3\",400,\"{\\\"error\\\""));

            call("request", "4", "GET", "https://example.com/", "");
            // A host other than the map servers gets status 0 and an empty body.
            assertEquals("window.app && app.onResponse(\"4\",0,\"\");", answer("4"));
        } finally {
            server.stop(0);
        }
    }
}
