/*
 * The house's own banner for the ad column while AdMob is not live: one navy strip, in the header's
 * colors, that names Northfield Academy, the house's online school, and opens its site when tapped.
 */
package dev.pages.codekey.twa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class HouseAds {

    private static final String SCHOOL = "https://northfield-academy.example";
    private static final int NAVY = 0xFF12204A, GOLD = 0xFFC9A227;

    public static void init(Activity a) { /* The banner is built on demand; nothing to prepare. */ }

    public static View banner(Activity a) {
        LinearLayout b = Ui.column(a);
        b.setBackgroundColor(NAVY);
        b.setPadding((int) Ui.dp(a, 16), (int) Ui.dp(a, 8), (int) Ui.dp(a, 16), (int) Ui.dp(a, 8));
        b.addView(Ui.tv(a, "Northfield Academy", 15, Color.WHITE, true));
        b.addView(Ui.tv(a, "Our online school: real teachers and real lessons, learned from home. Tap to visit.", 12, GOLD, false));
        // As with the about screen's "Visit our school" button, a phone with no browser gets a
        // message instead of a crash.
        b.setOnClickListener(v -> { try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SCHOOL))); } catch (Exception e) { Toast.makeText(a, "No browser is available on this phone", Toast.LENGTH_LONG).show(); } });
        return b;
    }

    private HouseAds() {}
}
