/*
 * Stand-in for the AdMob banner, whose SDK is not part of this build: init does nothing, and banner
 * puts a plain grey bar of banner height with the word "Ad" where the AdMob ad would be.
 */
package dev.pages.codekey.twa;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Ads {

    public static void init(Activity a) {}

    public static void banner(Activity a, LinearLayout column) {
        TextView v = Ui.tv(a, "Ad", 13, 0xFF1A1A2E, false);
        Ui.center(v);
        v.setBackgroundColor(0xFFBDBDBD);
        column.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Ui.dp(a, 50)));
    }

    private Ads() {}
}
