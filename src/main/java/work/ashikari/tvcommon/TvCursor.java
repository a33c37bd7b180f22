/*
 * A pointer over the whole root, moved by the D-pad. It takes no touches or hovers itself: moving
 * sends hovers to the root at its position and D-pad centre or Enter becomes a touch there, so the
 * view beneath reacts. The part of a step that the edge stops goes to the listener.
 */
package work.ashikari.tvcommon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TvCursor extends View {

    /** ポインタが画面端に押し当てられたとき、止められた分の移動量を受け取ります。 */
    public interface Listener { void onEdgePush(int dx, int dy); }

    private final FrameLayout root;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Listener listener;
    /**
     * Milliseconds that must pass between two hovers; it stays zero unless setHoverInterval is
     * called, and then every move hovers at once.
     */
    private int hoverInterval;
    private long lastHover;
    /**
     * The uptime of the last ACTION_DOWN touch, reused as the down time of the following ACTION_UP
     * so both belong to one gesture.
     */
    private long downTime;
    private float x = -1, y = -1;   // 負なら未配置（最初の大きさが決まったら中央へ）

    public TvCursor(Context c, FrameLayout root) {
        super(c);
        this.root = root;
        // Because it is neither focusable nor clickable, keys reach it only through handleKey, and
        // touches sent to the root pass it by to the views beneath.
        setFocusable(false);
        setClickable(false);
    }

    public void setListener(Listener l) { listener = l; }

    public void setHoverInterval(int ms) { hoverInterval = ms; }

    /** ルート全体を覆う配置。 */
    public FrameLayout.LayoutParams layoutParams() {
        // x and y are sent to the root as the root's own coordinates, which is why the cursor is
        // laid out over the whole root.
        return new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first size places the pointer, at the centre (960, 540 for 1920×1080); later
        // sizes keep its place but pull it back inside if the view shrank.
        if (x < 0) { x = w / 2f; y = h / 2f; }
        x = Math.min(x, w - 1);
        y = Math.min(y, h - 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = TvUi.dp(getContext(), 10);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(TvUi.dp(getContext(), 3));
        paint.setColor(0xFFE53935);
        canvas.drawCircle(x, y, r, paint);
    }

    /** 十字キー・決定キーを処理したら true。それ以外のキーは false。 */
    public boolean handleKey(KeyEvent e) {
        int dx = 0, dy = 0;
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:  dx = -1; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: dx = 1;  break;
            case KeyEvent.KEYCODE_DPAD_UP:    dy = -1; break;
            case KeyEvent.KEYCODE_DPAD_DOWN:  dy = 1;  break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 押した時と離した時だけタップを送り、長押しの繰り返しは捨てます
                if (e.getRepeatCount() == 0) {
                    touch(e.getAction() == KeyEvent.ACTION_DOWN
                            ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
                }
                return true;
            default:
                return false;
        }
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            // 押し続けるほど大きく動きます
            move(dx, dy, TvUi.dp(getContext(), 8) * (1 + Math.min(e.getRepeatCount(), 6)));
        }
        return true;
    }

    private void move(int dx, int dy, int step) {
        float tx = x + dx * step, ty = y + dy * step;
        // The part past the edge is reported: at x = 5, a left step of 16 gives tx = −11 and x =
        // 0, so onEdgePush(−11, 0) is called.
        x = Math.max(0, Math.min(getWidth() - 1, tx));
        y = Math.max(0, Math.min(getHeight() - 1, ty));
        int px = Math.round(tx - x), py = Math.round(ty - y);
        if ((px != 0 || py != 0) && listener != null) listener.onEdgePush(px, py);
        invalidate();
        // Any pending hover is dropped, and if the last one went out less than hoverInterval ago,
        // the next is posted for the remainder; it reads x and y when it runs, so it lands on the
        // latest position.
        removeCallbacks(hover);
        long wait = lastHover + hoverInterval - SystemClock.uptimeMillis();
        if (wait > 0) postDelayed(hover, wait); else hover.run();
    }

    /** ポインタ位置へのホバー（間隔は hoverInterval 以上）。 */
    private final Runnable hover = new Runnable() {
        @Override public void run() {
            lastHover = SystemClock.uptimeMillis();
            MotionEvent m = MotionEvent.obtain(lastHover, lastHover, MotionEvent.ACTION_HOVER_MOVE, x, y, 0);
            // Marked as mouse input, the event reaches the root as a pointer hover and goes to the
            // view under x, y.
            m.setSource(InputDevice.SOURCE_MOUSE);
            root.dispatchGenericMotionEvent(m);
            m.recycle();
        }
    };

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent m = MotionEvent.obtain(downTime, now, action, x, y, 0);
        root.dispatchTouchEvent(m);
        m.recycle();
    }
}
