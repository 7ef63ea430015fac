/*
 * Builds in code the views MainActivity lays out: vertical columns, full-width layout params with
 * margins, styled text labels and rounded colored buttons. Every size goes through dp, which
 * scales by screen density, and callers cast the float result to whole pixels.
 */
package dev.pages.codekey.twa;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Tiny view helpers, no XML layouts. */
public final class Ui {

    public static float dp(Activity a, float v) {
        // At density 2.0, dp(a, 16) gives 32.0 pixels.
        return v * a.getResources().getDisplayMetrics().density;
    }

    public static LinearLayout column(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    public static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    public static LinearLayout.LayoutParams wrapM(Activity a, int mdp) {
        LinearLayout.LayoutParams p = wrap();
        int m = (int) dp(a, mdp);
        // Sides get the full margin and top and bottom get half: mdp 4 at density 2 gives 8 px at
        // the sides and 4 px above and below.
        p.setMargins(m, m / 2, m, m / 2);
        return p;
    }

    public static TextView tv(Activity a, String t, float sp, int col, boolean bold) {
        TextView v = new TextView(a);
        v.setText(t);
        v.setTextSize(sp);
        v.setTextColor(col);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    public static Button btn(Activity a, String t, int bg, int fg) {
        Button b = new Button(a);
        b.setText(t);
        b.setTextColor(fg);
        b.setTextSize(15);
        b.setAllCaps(false);
        // The background is a GradientDrawable in the bg color with 10 dp corners, which gives the
        // rounded look.
        GradientDrawable d = new GradientDrawable();
        d.setColor(bg);
        d.setCornerRadius(dp(a, 10));
        b.setBackground(d);
        b.setPadding((int) dp(a, 14), (int) dp(a, 10), (int) dp(a, 14), (int) dp(a, 10));
        return b;
    }

    public static View gap(Activity a, int h) {
        View v = new View(a);
        // A view 1 pixel wide and h dp tall, used for vertical spacing inside a column.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, (int) dp(a, h)));
        return v;
    }

    public static void center(TextView t) { t.setGravity(Gravity.CENTER); }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public static int col(String s) { return Color.parseColor(s); }

    private Ui() {}
}
