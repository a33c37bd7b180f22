/*
 * Hosts a full-screen WebView showing the bundled map page and drives it from a TV remote: the
 * right-hand button panel, the pointer cursor and media keys all become command words sent to the
 * page's app object through evaluateJavascript. The page talks back through the Bridge object
 * registered as "Native", which reads and writes string preferences, shows toasts, opens keyboard
 * or voice input dialogs whose answers return through app.search or app.route, and fetches allowed
 * URLs on a background thread, answering through app.onResponse. Every call into the page is
 * guarded by window.app, so commands sent before the page defines app do nothing. Bridge methods
 * are called off the UI thread, so those that touch views post back with runOnUiThread.
 */
package work.ashikari.tvmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import work.ashikari.tvcommon.TvCursor;
import work.ashikari.tvcommon.TvUi;

/** 地図は assets/map.html を表示し、右のテレビ風パネルとカーソルで操作します。
 *  地図側からの通信（HttpURLConnection）と入力欄（キーボード＋リモートのマイク＝音声認識）は
 *  本体が代行し、結果を地図へ返します。 */
public class MainActivity extends Activity {

    /**
     * Receives the field texts in the same order as the hints array given to showInputDialog.
     */
    private interface InputDone { void done(String[] answers); }

    private WebView web;
    private TvCursor cursor;
    private View panel;   // visibility でパネル開閉
    /**
     * Backs getPref and setPref; every value is stored as a string in the "tvmap3" file.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences("tvmap3", MODE_PRIVATE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // --- マップ ---
        web = new WebView(this);
        WebSettings s = web.getSettings();
        // The map page is script-driven and every command goes through evaluateJavascript, so
        // JavaScript must be on; DOM storage lets the page keep data in localStorage.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Zooming goes through the page's zoomin and zoomout commands, so WebView's own zoom
        // gestures and controls are turned off.
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        // Bridge becomes the page's window.Native object; only its @JavascriptInterface methods
        // can be called from script.
        web.addJavascriptInterface(new Bridge(), "Native");
        // The map fills the screen behind the panel.
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // --- テレビ風コントロールパネル（右） ---
        panel = buildPanel();
        // The panel is only as large as its buttons, pinned to the right edge and centred
        // vertically.
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL);
        plp.rightMargin = TvUi.dp(this, 28);
        root.addView(panel, plp);

        // --- ポインタカーソル（端に押し当てると地図を移動） ---
        cursor = new TvCursor(this, root);
        cursor.setHoverInterval(80);
        cursor.setListener(new TvCursor.Listener() {
            @Override public void onEdgePush(int dx, int dy) {
                // Only the sign of each delta matters: a push with dx=5 and dy=-3 sends both
                // "right" and "up", and dx=0 sends nothing horizontally.
                if (dx < 0) run("left"); if (dx > 0) run("right");
                if (dy < 0) run("up"); if (dy > 0) run("down");
            }
        });
        // Added last so the cursor draws above both the map and the panel.
        root.addView(cursor, cursor.layoutParams());

        setContentView(root);
        web.loadUrl("file:///android_asset/map.html");
    }

    // =====================================================================
    //  テレビ風パネル
    // =====================================================================

    private View buildPanel() {
        LinearLayout p = TvUi.panel(this);

        // 中央の「◎」は短押し＝ホーム、長押し＝ホーム登録
        TextView center = TvUi.cell(this, "◎", cmd("home"), false, cmd("sethome"));
        // Spacer cells fill the corners of these three rows so the arrows form a cross around the
        // centre button.
        p.addView(TvUi.row(this,
                TvUi.spacer(this),
                TvUi.cell(this, "▲", cmd("up"), true, null),
                TvUi.spacer(this)));
        p.addView(TvUi.row(this,
                TvUi.cell(this, "◀", cmd("left"), true, null),
                center,
                TvUi.cell(this, "▶", cmd("right"), true, null)));
        p.addView(TvUi.row(this,
                TvUi.spacer(this),
                TvUi.cell(this, "▼", cmd("down"), true, null),
                TvUi.spacer(this)));

        p.addView(TvUi.row(this,
                TvUi.wide(this, "＋", 2, cmd("zoomin"), true),
                TvUi.wide(this, "－", 2, cmd("zoomout"), true)));
        p.addView(TvUi.row(this, TvUi.wide(this, "🎤 検索", 1, cmd("search"), false)));
        p.addView(TvUi.row(this, TvUi.wide(this, "🎤 ルート", 1, cmd("route"), false)));
        p.addView(TvUi.row(this, TvUi.wide(this, "地図の種類", 1, cmd("style"), false)));
        p.addView(TvUi.hint(this, "◎長押し：ホーム登録"));
        return p;
    }

    /**
     * Wraps a command word in a Runnable so a panel cell can send it when pressed.
     */
    private Runnable cmd(final String c) {
        return new Runnable() { public void run() { MainActivity.this.run(c); } };
    }

    private void run(String c) {
        // The word is placed between single quotes without escaping, so callers pass only the
        // fixed command words used in this class; no result is needed, hence the null callback.
        web.evaluateJavascript("window.app && app.cmd('" + c + "');", null);
    }

    /** app.search("..") のように引数付きで呼び出します（引数はJSON文字列として渡します）。 */
    private void js(String fn, String... args) {
        // Unlike run, each argument goes through JSONObject.quote and becomes a double-quoted
        // literal, and null becomes "". For example js("route", "", "Tokyo") builds window.app &&
        // app.route("","Tokyo");
        StringBuilder sb = new StringBuilder("window.app && app.").append(fn).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(JSONObject.quote(args[i] == null ? "" : args[i]));
        }
        web.evaluateJavascript(sb.append(");").toString(), null);
    }

    // =====================================================================
    //  入力ダイアログ（キーボード＋リモートのマイク＝音声認識を両対応）
    // =====================================================================

    /** 複数の入力欄を持つダイアログを出し、OK（最後の欄での決定を含む）で答えを渡します。 */
    private void showInputDialog(String title, String[] hints, String[] values,
                                 String okLabel, final InputDone cb) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, 16);
        box.setPadding(pad, TvUi.dp(this, 8), pad, 0);
        TextView guide = new TextView(this);
        guide.setText("入力欄を選んでキーボードを表示し、リモコンのマイク（音声認識）ボタンを押したまま話すと音声で入力できます。");
        guide.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        box.addView(guide);
        // One field per hint; values must have at least as many entries as hints, since values[i]
        // fills field i.
        final EditText[] edits = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            EditText e = new EditText(this);
            e.setHint(hints[i]);
            e.setText(values[i]);
            e.setSingleLine(true);
            e.setInputType(InputType.TYPE_CLASS_TEXT);
            // 最後の欄は検索アクション、それ以外は次の欄へ
            e.setImeOptions(i == hints.length - 1
                    ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_NEXT);
            // Selecting all on focus lets a remembered value be replaced by typing or speaking
            // without clearing it first.
            e.setSelectAllOnFocus(true);
            edits[i] = e;
            box.addView(e);
        }
        // The negative button has no listener, so cancelling only closes the dialog and cb is
        // never called.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(box)
                .setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { cb.done(texts(edits)); }
                })
                .setNegativeButton("キャンセル", null)
                .create();
        // Only the last field handles the keyboard action: Search or Done closes the dialog and
        // delivers the answers just as OK does, while returning false for other actions leaves
        // Next to move focus.
        edits[edits.length - 1].setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent ev) {
                if (id == EditorInfo.IME_ACTION_SEARCH || id == EditorInfo.IME_ACTION_DONE) {
                    dlg.dismiss();
                    cb.done(texts(edits));
                    return true;
                }
                return false;
            }
        });
        // Guarded because getWindow may return null; forcing the soft keyboard open lets the user
        // type or use voice input at once.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        dlg.show();
        // Focus goes to the last field only when there are several and the first already has text,
        // so a route dialog with a remembered start focuses the destination, while a single-field
        // search dialog always focuses its field.
        edits[edits.length > 1 && edits[0].getText().length() > 0 ? edits.length - 1 : 0]
                .requestFocus();
    }

    /**
     * Reads the fields in order, so answers[i] matches hints[i]; an empty field gives "".
     */
    private static String[] texts(EditText[] edits) {
        String[] r = new String[edits.length];
        for (int i = 0; i < edits.length; i++) r[i] = edits[i].getText().toString();
        return r;
    }

    // =====================================================================
    //  リモコン操作
    // =====================================================================

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // メニュー（パネル開閉）／再生・一時停止（検索）／巻き戻し・早送り（ズーム）は常に横取りし、
        // フォーカスをパネルのボタンに奪われないようにします。
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (e.getKeyCode()) {
                // Play/pause sends the same "search" command as the panel's search button.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: run("search"); return true;
                case KeyEvent.KEYCODE_MENU:
                    // GONE rather than INVISIBLE, so the hidden panel takes no layout space.
                    panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    return true;
                case KeyEvent.KEYCODE_MEDIA_REWIND:       run("zoomout"); return true;   // 巻き戻し＝ズーム－
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: run("zoomin");  return true;   // 早送り＝ズーム＋
            }
        }
        // Only ACTION_DOWN of the reserved keys is intercepted, so their key-up events also reach
        // the cursor and then the system; keys the cursor consumes never reach the panel buttons.
        if (cursor.handleKey(e)) return true;              // カーソル操作
        return super.dispatchKeyEvent(e);                  // その他はシステムへ
    }

    /**
     * super is not called, so the activity only finishes from the callback. The callback gets the
     * script's value JSON-encoded, so a returned "handled" arrives wrapped in quotes, hence
     * contains instead of equals; without app the script yields '' and the activity finishes.
     */
    @Override
    public void onBackPressed() {
        // 地図側で戻る処理ができれば（"handled"）終了しない
        web.evaluateJavascript("window.app ? app.back() : ''", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                if (v == null || !v.contains("handled")) finish();
            }
        });
    }

    @Override protected void onResume() { super.onResume(); web.onResume(); }
    /**
     * The WebView is paused before the activity and resumed after it, so the page only runs while
     * the activity is in the foreground.
     */
    @Override protected void onPause() { web.onPause(); super.onPause(); }
    @Override protected void onDestroy() { web.destroy(); super.onDestroy(); }

    // =====================================================================
    //  地図(JavaScript)との橋渡し
    // =====================================================================

    private class Bridge {
        /** Stadia APIキーを地図へ渡します。 */
        @JavascriptInterface public String getStadiaKey() { return BuildConfig.STADIA_API_KEY; }

        /**
         * A missing key returns "", never null, so the page tests for an empty string.
         */
        @JavascriptInterface public String getPref(String key) { return prefs.getString(key, ""); }

        @JavascriptInterface public void setPref(String key, String value) {
            // apply saves in the background and returns at once, so the script call does not wait
            // for storage.
            prefs.edit().putString(key, value).apply();
        }

        /**
         * The toast has to be shown from the UI thread, so it is posted there.
         */
        @JavascriptInterface public void toast(final String msg) {
            runOnUiThread(new Runnable() { public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }});
        }

        /** 場所検索ダイアログを出し、入力を地図へ app.search(v) で返します。 */
        @JavascriptInterface public void askSearch(final String last) {
            // last fills the field so the previous query can be edited or replaced.
            runOnUiThread(new Runnable() { public void run() {
                showInputDialog("🎤 場所を検索", new String[]{"場所・住所・施設名（例：東京タワー）"},
                        new String[]{last}, "検索", new InputDone() {
                    public void done(String[] v) { js("search", v[0]); }
                });
            }});
        }

        /** ルート検索ダイアログ（出発地は空なら地図の中央）→ app.route(from,to)。 */
        @JavascriptInterface public void askRoute(final String lastFrom) {
            runOnUiThread(new Runnable() { public void run() {
                showInputDialog("🎤 ルート検索", new String[]{"出発地（空欄なら地図の中心）", "目的地"},
                        new String[]{lastFrom, ""}, "ルート検索", new InputDone() {
                    // An empty v[0] is passed on as "", which the hint describes as meaning the
                    // map centre.
                    public void done(String[] v) { js("route", v[0], v[1]); }
                });
            }});
        }

        /** api.stadiamaps.com／msearch.gsi.go.jp への通信を本体で代行します（WebViewのCORSと無関係）。
         *  ブロッキング処理のため別スレッドで実行し、完了後に app.onResponse(id,status,body) を呼び戻します。 */
        @JavascriptInterface public void request(final String id, final String method,
                                                 final String url, final String body) {
            // Each request gets its own thread, so answers may come back out of order; the
            // caller's id tells them apart.
            new Thread(new Runnable() { public void run() {
                int status = 0;
                String text = "";
                // Only URLs starting with these two https prefixes are fetched; any other URL,
                // including null, skips the network and reports status 0 with an empty body.
                if (url != null && (url.startsWith("https://api.stadiamaps.com/")
                        || url.startsWith("https://msearch.gsi.go.jp/"))) {
                    HttpURLConnection c = null;
                    try {
                        c = (HttpURLConnection) new URL(url).openConnection();
                        // Timeouts are in milliseconds; exceeding either throws and ends as status
                        // 0.
                        c.setConnectTimeout(10000);
                        c.setReadTimeout(15000);
                        c.setRequestProperty("Accept", "application/json");
                        // Only the exact string "POST" sends body; any other method issues the
                        // default GET and ignores it, and a null body with POST throws and ends as
                        // status 0.
                        if ("POST".equals(method)) {
                            c.setRequestMethod("POST");
                            c.setDoOutput(true);
                            c.setRequestProperty("Content-Type", "application/json");
                            OutputStream os = c.getOutputStream();
                            os.write(body.getBytes("UTF-8"));
                            os.close();
                        }
                        status = c.getResponseCode();
                        // Status 400 or above reads the error stream so the page still gets the
                        // server's error body; if that stream is null, text stays empty.
                        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                        if (in != null) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            byte[] buf = new byte[8192];
                            int n;
                            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                            in.close();
                            text = out.toString("UTF-8");
                        }
                    } catch (Exception e) {
                        // Any exception, even after the response code was read, resets status to 0
                        // and leaves text empty, so the page treats 0 as no usable response.
                        status = 0;   // 通信エラー／タイムアウト
                    } finally {
                        if (c != null) c.disconnect();
                    }
                }
                // id and text become quoted literals while status stays a number, so id "a1",
                // status 200 and body {} give app.onResponse("a1",200,"{}").
                final String js = "window.app && app.onResponse(" + JSONObject.quote(id) + ","
                        + status + "," + JSONObject.quote(text) + ");";
                // evaluateJavascript must be called on the UI thread, so the finished response is
                // posted there.
                runOnUiThread(new Runnable() { public void run() {
                    web.evaluateJavascript(js, null);
                }});
            }}).start();
        }
    }
}
