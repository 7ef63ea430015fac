/*
 * Runs a one-screen authenticator whose body column is rebuilt in place to show the account list,
 * an add form or an about page. Accounts are stored as one JSON array string in private shared
 * preferences, and only load and save read or write it; each change reloads the array and redraws
 * the list. While the list is showing, home fills the parallel lists shown and codeViews, and a
 * main-thread ticker calls refreshCodes every half second between onResume and onPause to
 * recompute every code and the countdown. The other screens empty those lists and null countdown,
 * so the ticker then changes nothing.
 */
package dev.pages.codekey.twa;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String PREFS = "codekey";
    private static final String KEY = "accounts";
    private static final int GREY = 0xFF6B6B7A, INK = 0xFF1A1A2E, BLUE = 0xFF4527A0, NAVY = 0xFF12204A, CREAM = 0xFFFFF8EC, GOLD = 0xFFC9A227;

    /**
     * Returns the stored accounts, or an empty array when nothing is saved yet; text that cannot
     * be parsed also yields an empty array, so the list shows no accounts and the next add
     * overwrites the stored text.
     */
    private JSONArray load() {
        try {
            String s = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY, "[]");
            return new JSONArray(s);
        } catch (Exception e) { return new JSONArray(); }
    }
    private void save(JSONArray a) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the load() that home or addScreen runs right after already sees the new array.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY, a.toString()).apply();
    }

    /**
     * The scrolled column that every screen empties and refills; it is set in onCreate, so no
     * screen method may run before onCreate has built it.
     */
    private LinearLayout body;
    /**
     * Bound to the main looper, so ticker runs on the UI thread and can change views directly.
     */
    private final Handler tick = new Handler(Looper.getMainLooper());
    /**
     * Kept index-aligned with shown: entry i displays the code for shown.get(i); home fills both
     * in the same loop, and every screen change clears both.
     */
    private final List<TextView> codeViews = new ArrayList<>();
    private final List<JSONObject> shown = new ArrayList<>();
    /**
     * Non-null only on the list screen; refreshCodes skips the countdown text while it is null.
     */
    private TextView countdown;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        HouseAds.init(this);
        if (AdsConfig.admobLive()) Ads.init(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(CREAM);

        LinearLayout header = Ui.column(this);
        header.setBackgroundColor(NAVY);
        header.setPadding((int) Ui.dp(this, 16), (int) Ui.dp(this, 14), (int) Ui.dp(this, 16), (int) Ui.dp(this, 10));
        header.addView(Ui.tv(this, "CodeKey", 21, Color.WHITE, true));
        header.addView(Ui.tv(this, "Your two-factor codes, kept on your phone alone.", 13, GOLD, false));
        root.addView(header);

        ScrollView sc = new ScrollView(this);
        body = Ui.column(this);
        body.setPadding((int) Ui.dp(this, 14), (int) Ui.dp(this, 12), (int) Ui.dp(this, 14), (int) Ui.dp(this, 12));
        sc.addView(body);
        // Height 0 with weight 1 makes the scroll area take all space left between the header and
        // the ad column, so the ad row stays at the bottom however long the list grows.
        root.addView(sc, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout ad = Ui.column(this);
        root.addView(ad);
        // Exactly one banner source fills the ad column: Ads when admobLive() is true, otherwise
        // the HouseAds view, which is left out when it is null.
        if (AdsConfig.admobLive()) Ads.banner(this, ad);
        else { View h = HouseAds.banner(this); if (h != null) ad.addView(h); }
        setContentView(root);
        // The account list is the first screen, and home fills the codes at once, before onResume
        // starts the ticker.
        home();
    }

    /**
     * Posting in onResume and removing in onPause stops the half-second updates while the activity
     * is not in front; post runs the first refresh without delay.
     */
    @Override protected void onResume() { super.onResume(); tick.post(ticker); }
    @Override protected void onPause() { super.onPause(); tick.removeCallbacks(ticker); }

    private final Runnable ticker = new Runnable() {
        // Reposts itself, so one post keeps the loop running; a 500 ms period keeps the seconds
        // text from lagging a whole second behind.
        @Override public void run() { refreshCodes(); tick.postDelayed(this, 500); }
    };

    private void refreshCodes() {
        // One timestamp serves every account and the countdown, so all codes and the seconds left
        // agree within a pass.
        long t = System.currentTimeMillis() / 1000;
        // The loop covers only indexes present in both lists; on the about and add screens both
        // are empty, so nothing is drawn.
        for (int i = 0; i < shown.size() && i < codeViews.size(); i++) {
            JSONObject a = shown.get(i);
            try {
                // The secret is decoded again on every tick, and missing algo or digits fall back
                // to SHA1 and 6; a secret that fails to decode, or an algorithm the Mac lookup
                // rejects, puts "bad key" on that card only.
                byte[] key = Totp.base32Decode(a.getString("secret"));
                String code = Totp.code(key, t, a.optString("algo", "SHA1"), a.optInt("digits", 6));
                codeViews.get(i).setText(Totp.spaced(code));
            } catch (Exception e) { codeViews.get(i).setText("bad key"); }
        }
        if (countdown != null) {
            // At t = 59 secondsLeft gives 1 and at t = 60 it gives 30, so the text counts down
            // from 30 to 1.
            int left = Totp.secondsLeft(t);
            countdown.setText("New codes in " + left + "s");
        }
    }

    private void home() {
        // Clearing the views and both lists together keeps codeViews and shown index-aligned for
        // the cards added below.
        body.removeAllViews(); codeViews.clear(); shown.clear();
        countdown = Ui.tv(this, "", 13, GREY, false);
        body.addView(countdown, Ui.wrapM(this, 4));

        JSONArray accounts = load();
        if (accounts.length() == 0) {
            body.addView(Ui.tv(this, "No accounts yet. When a website offers you an authenticator secret key (a long code of letters and numbers, often shown beside the QR picture), add it here and CodeKey will keep your login codes on this phone.", 14, INK, false), Ui.wrapM(this, 6));
        }
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            // Entries that are not JSON objects get no card, but i still counts positions in the
            // stored array, so idx below names the stored position, not the card position.
            if (a == null) continue;
            shown.add(a);
            LinearLayout card = Ui.column(this);
            card.setBackgroundColor(Color.WHITE);
            card.setPadding((int) Ui.dp(this, 12), (int) Ui.dp(this, 10), (int) Ui.dp(this, 12), (int) Ui.dp(this, 10));
            String issuer = a.optString("issuer", ""), name = a.optString("name", "");
            // With issuer "Bank" and name "work" the title is "Bank  ·  work"; an empty issuer
            // leaves just the name.
            String title = issuer.isEmpty() ? name : issuer + "  ·  " + name;
            card.addView(Ui.tv(this, title, 14, NAVY, true));
            // Placeholder only; the refreshCodes call at the end of home replaces it before the
            // screen is drawn.
            TextView code = Ui.tv(this, "......", 30, BLUE, true);
            codeViews.add(code);
            card.addView(code);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            Button copy = Ui.btn(this, "Copy code", BLUE, Color.WHITE);
            copy.setOnClickListener(v -> {
                try {
                    byte[] key = Totp.base32Decode(a.getString("secret"));
                    // The copied code is computed at click time and has no display space, so it
                    // belongs to the current 30-second step even if the card text is up to half a
                    // second old.
                    String c = Totp.code(key, System.currentTimeMillis() / 1000, a.optString("algo", "SHA1"), a.optInt("digits", 6));
                    android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    cm.setPrimaryClip(android.content.ClipData.newPlainText("code", c));
                    Toast.makeText(this, "Code copied", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { Toast.makeText(this, "That secret key is not valid", Toast.LENGTH_LONG).show(); }
            });
            Button remove = Ui.btn(this, "Remove", NAVY, Color.WHITE);
            final int idx = i;
            // Deletion runs only from the dialog's positive button; Keep has a null listener,
            // which just closes the dialog.
            remove.setOnClickListener(v -> new android.app.AlertDialog.Builder(this)
                .setTitle("Remove this account?").setMessage("The secret key will be deleted from this phone. Make sure you can still sign in before removing it.")
                .setNegativeButton("Keep", null).setPositiveButton("Remove", (d, w) -> {
                    JSONArray keep = new JSONArray();
                    // Rebuilds from the array loaded when this list was drawn, skipping only
                    // position idx; every save is followed by home, so those positions match
                    // storage.
                    for (int k = 0; k < accounts.length(); k++) if (k != idx) keep.put(accounts.optJSONObject(k));
                    // Redrawing reloads from preferences, so the cards, shown and codeViews all
                    // match the shortened array.
                    save(keep); home();
                }).show());
            row.addView(copy); row.addView(remove);
            card.addView(row);
            body.addView(card, Ui.wrapM(this, 4));
        }
        Button add = Ui.btn(this, "Add an account", BLUE, Color.WHITE);
        add.setOnClickListener(v -> addScreen());
        body.addView(add, Ui.wrapM(this, 6));
        body.addView(Ui.tv(this, "Your secret keys stay in this app's private storage on your phone. They are never sent anywhere; the codes are worked out on the phone, even with no internet.", 12, GREY, false), Ui.wrapM(this, 6));
        TextView about = Ui.tv(this, "About CodeKey", 13, NAVY, true); Ui.center(about);
        about.setOnClickListener(v -> aboutScreen());
        body.addView(about, Ui.wrapM(this, 8));
        // Fills every code and the countdown right away instead of leaving placeholders until the
        // next tick.
        refreshCodes();
    }

    private void aboutScreen() {
        // Emptying shown and codeViews and nulling countdown leaves the running ticker nothing to
        // update on this screen.
        body.removeAllViews(); codeViews.clear(); shown.clear(); countdown = null;
        body.addView(Ui.tv(this, "About CodeKey", 18, NAVY, true), Ui.wrapM(this, 4));
        body.addView(Ui.tv(this, "CodeKey is a two-factor authenticator from our house. Your secret keys stay in this app's private storage on your phone, and every code is worked out on the phone itself. No account, no server, nothing to leak.", 14, INK, false), Ui.wrapM(this, 4));
        body.addView(Ui.tv(this, "From our house", 15, NAVY, true), Ui.wrapM(this, 6));
        body.addView(Ui.tv(this, "CodeKey comes from the same house as Northfield Academy, our online school: real teachers and real lessons for children, secondary students, exam candidates and university students, with music and language schools too, all learned from home.", 14, INK, false), Ui.wrapM(this, 4));
        Button visit = Ui.btn(this, "Visit our school", NAVY, Color.WHITE);
        // startActivity throws when no app handles the view intent; the catch turns that into a
        // message instead of a crash.
        visit.setOnClickListener(v -> { try { startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://northfield-academy.example"))); } catch (Exception e) { Toast.makeText(this, "No browser is available on this phone", Toast.LENGTH_LONG).show(); } });
        body.addView(visit, Ui.wrapM(this, 4));
        Button back = Ui.btn(this, "Back", BLUE, Color.WHITE);
        back.setOnClickListener(v -> home());
        body.addView(back, Ui.wrapM(this, 4));
    }

    private void addScreen() {
        body.removeAllViews(); codeViews.clear(); shown.clear(); countdown = null;
        body.addView(Ui.tv(this, "Add an account", 18, NAVY, true), Ui.wrapM(this, 4));

        EditText service = new EditText(this); service.setHint("Service (e.g. My Bank)");
        body.addView(service, Ui.wrapM(this, 4));
        EditText user = new EditText(this); user.setHint("Account name (e.g. your email)");
        body.addView(user, Ui.wrapM(this, 4));
        EditText secret = new EditText(this); secret.setHint("Secret key (Base32, from the website)");
        body.addView(secret, Ui.wrapM(this, 4));

        body.addView(Ui.tv(this, "Digits", 13, GREY, false), Ui.wrapM(this, 2));
        Spinner digits = new Spinner(this);
        // The spinner holds strings, so the save handler parses the selected "6" or "8" back into
        // an int.
        digits.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"6", "8"}));
        body.addView(digits, Ui.wrapM(this, 2));

        body.addView(Ui.tv(this, "Algorithm (SHA1 is the usual one)", 13, GREY, false), Ui.wrapM(this, 2));
        Spinner algo = new Spinner(this);
        algo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"SHA1", "SHA256", "SHA512"}));
        body.addView(algo, Ui.wrapM(this, 2));

        Button save = Ui.btn(this, "Save account", BLUE, Color.WHITE);
        save.setOnClickListener(v -> {
            // Only the ends are trimmed; inner spaces and dashes stay in the saved secret and are
            // stripped again by base32Decode whenever a code is made.
            String sec = secret.getText().toString().trim();
            try {
                byte[] k = Totp.base32Decode(sec);
                // Keys that decode to fewer than 6 bytes are refused; "MZXW6", for example,
                // decodes to only 3 bytes.
                if (k.length < 6) throw new IllegalArgumentException("too short");
                // A trial code with the chosen algorithm and digit count shows the whole
                // computation succeeds before anything is stored; its result is discarded.
                Totp.code(k, System.currentTimeMillis() / 1000, (String) algo.getSelectedItem(), Integer.parseInt((String) digits.getSelectedItem()));
            } catch (Exception e) { Toast.makeText(this, "That secret key does not look right. Check it and try again.", Toast.LENGTH_LONG).show(); return; }
            try {
                JSONObject a = new JSONObject();
                a.put("issuer", service.getText().toString().trim());
                a.put("name", user.getText().toString().trim());
                a.put("secret", sec);
                a.put("digits", Integer.parseInt((String) digits.getSelectedItem()));
                a.put("algo", algo.getSelectedItem());
                // Loading right before the append adds to what is stored now, not to a copy taken
                // when the form opened.
                JSONArray all = load(); all.put(a); save(all);
                Toast.makeText(this, "Account added", Toast.LENGTH_SHORT).show();
                home();
            } catch (Exception e) { Toast.makeText(this, "Could not save", Toast.LENGTH_LONG).show(); }
        });
        body.addView(save, Ui.wrapM(this, 6));
        Button back = Ui.btn(this, "Back", NAVY, Color.WHITE);
        back.setOnClickListener(v -> home());
        body.addView(back, Ui.wrapM(this, 4));
    }
}
