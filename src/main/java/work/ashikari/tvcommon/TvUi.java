/*
 * Builds the parts of a translucent TV control panel in code: a vertical panel of rows, square
 * cells, wide buttons, spacers and hint text. Every button and spacer shares params(), so all are
 * CELL tall with MARGIN on every side and rows line up. button() gives each one a background that
 * changes when it is hovered or pressed, and it wires up a click, a long click or press-and-hold
 * repeat.
 */
package work.ashikari.tvcommon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** テレビ風パネルの部品（ボタン・行・余白・説明）。 */
public final class TvUi {

    private static final int CELL = 52;     // ボタン一辺 (dp)
    private static final int MARGIN = 3;    // ボタン周りの余白 (dp)
    private static final int REPEAT = 100;  // 押しっぱなしの繰り返し間隔 (ms)

    private TvUi() {}

    /** dp をピクセルに直します。 */
    public static int dp(Context c, int v) {
        // Rounds to whole pixels: at density 1.5, dp(c, 3) is 4.5, which gives 5.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** 行を縦に並べる半透明のパネル。 */
    public static LinearLayout panel(Context c) {
        LinearLayout p = new LinearLayout(c);
        p.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(c, 8);
        p.setPadding(pad, pad, pad, pad);
        p.setBackgroundColor(0xB0101418);
        return p;
    }

    /** 正方形のボタン。onLongClick があれば長押しでそれを、repeat なら押している間 onClick を繰り返します。 */
    public static TextView cell(Context c, String label, Runnable onClick, boolean repeat,
                                Runnable onLongClick) {
        return button(c, label, dp(c, CELL), onClick, repeat, onLongClick);
    }

    /** 3マス分の行幅を perRow 等分した横長ボタン。 */
    public static TextView wide(Context c, String label, int perRow, Runnable onClick, boolean repeat) {
        // At density 2, a cell plus its margins is 58 dp = 116 px, so row = 348; with perRow 2,
        // each button is 174 − 12 = 162 px wide, and with its 12 px of side margins two buttons
        // fill the row exactly.
        int row = 3 * dp(c, CELL + 2 * MARGIN);
        return button(c, label, row / perRow - dp(c, 2 * MARGIN), onClick, repeat, null);
    }

    /** ボタン1個分の空白。 */
    public static View spacer(Context c) {
        View v = new View(c);
        v.setLayoutParams(params(c, dp(c, CELL)));
        return v;
    }

    /** 部品を横一列に並べます。 */
    public static LinearLayout row(Context c, View... views) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        for (View v : views) r.addView(v);
        return r;
    }

    /** ボタンの下の小さな説明文。 */
    public static TextView hint(Context c, String text) {
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(0xFFB0BEC5);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t.setPadding(0, dp(c, 6), 0, 0);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private static LinearLayout.LayoutParams params(Context c, int width) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, dp(c, CELL));
        int m = dp(c, MARGIN);
        lp.setMargins(m, m, m, m);
        return lp;
    }

    private static TextView button(Context c, String label, int width, final Runnable onClick,
                                   boolean repeat, final Runnable onLongClick) {
        TextView b = new TextView(c);
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setGravity(Gravity.CENTER);
        b.setLayoutParams(params(c, width));
        // 通常＝濃い灰、カーソルが乗る＝青灰、押下＝青
        StateListDrawable bg = new StateListDrawable();
        // The first matching state wins, so pressed comes before hovered and the empty set comes
        // last as the fallback.
        bg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0xFF1E88E5));
        bg.addState(new int[]{android.R.attr.state_hovered}, new ColorDrawable(0xFF546E7A));
        bg.addState(new int[0], new ColorDrawable(0xFF263238));
        b.setBackground(bg);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onClick.run(); }
        });
        // A long-click action takes the long press, so repeat is ignored when both are given.
        if (onLongClick != null) {
            b.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) { onLongClick.run(); return true; }
            });
        } else if (repeat) {
            // 長押しになったら、離されるまで一定間隔で onClick を繰り返します
            b.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(final View v) {
                    // Runs onClick at once and then every REPEAT ms until the view is no longer
                    // pressed; returning true marks the long press as handled, so the release does
                    // not add one more click.
                    v.post(new Runnable() { public void run() {
                        if (!v.isPressed()) return;
                        onClick.run();
                        v.postDelayed(this, REPEAT);
                    }});
                    return true;
                }
            });
        }
        return b;
    }
}
