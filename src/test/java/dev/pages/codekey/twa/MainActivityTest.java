/*
 * Drives the app end to end under Robolectric, starting whichever activity the package's launcher
 * intent names. Each test seeds the "accounts" JSON text in the "codekey" preferences, finds views
 * by the start of their visible text and clicks them, idling the main looper after each click so
 * posted work has run before the next check. Expected codes come from the same Totp methods the
 * app uses, so these tests cover screens, storage and wiring, while TotpTest covers the code
 * arithmetic. The controller field lets a test pause or destroy the last launched activity.
 */
package dev.pages.codekey.twa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each job of CodeKey, driven through the activity that the package's launcher starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Must match the address HouseAds opens, since both the banner and the about screen's button
     * are checked against it.
     */
    private static final String SCHOOL = "https://northfield-academy.example";
    /**
     * Two valid base32 secrets: they are stored as account keys, and decoding them with
     * Totp.base32Decode gives the expected codes.
     */
    private static final String SHA1_KEY = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", SHA256_KEY = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP";
    /**
     * Each launch replaces it, so after a relaunch, pause and destroy act on the newest activity.
     */
    private ActivityController<? extends Activity> controller;

    @SuppressWarnings("unchecked")
    private Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reads the launcher entry from the manifest rather than naming a class, so the test runs
        // whatever the package really starts.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("dev.pages.codekey.twa");
        assertNotNull(launcher);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so it comes back visible
        // and running.
        controller = Robolectric.buildActivity(c, launcher).setup();
        return controller.get();
    }

    /**
     * Must be the same file name the app reads, or seeded accounts would not be seen.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("codekey", Activity.MODE_PRIVATE);
    }

    private static JSONObject account(String issuer, String name, String secret, int digits, String algo) throws Exception {
        return new JSONObject().put("issuer", issuer).put("name", name).put("secret", secret).put("digits", digits).put("algo", algo);
    }

    /**
     * Takes any Object so a test can store text that is not JSON. commit finishes before it
     * returns, so a launch right after sees the data.
     */
    private static void store(Object accounts) { prefs().edit().putString("accounts", accounts.toString()).commit(); }

    /**
     * Falls back to an empty array when nothing has been saved yet.
     */
    private static JSONArray stored() throws Exception { return new JSONArray(prefs().getString("accounts", "[]")); }

    /**
     * Walks the tree depth first, parent before children, so list order follows screen order and
     * indexes such as get(1) mean the second match shown.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    private static List<TextView> withText(Activity a, String text) {
        List<TextView> out = new ArrayList<>();
        // Matches on a prefix, so "Ad" also matches "Add an account"; a test that needs an exact
        // match must filter again.
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (t.getText().toString().startsWith(text)) out.add(t);
        return out;
    }

    private static TextView find(Activity a, String text) {
        List<TextView> found = withText(a, text);
        assertFalse("no view shows " + text, found.isEmpty());
        return found.get(0);
    }

    private static void click(Activity a, String text) { click(find(a, text)); }

    /**
     * Idling the main looper runs the toasts, dialogs and redraws that the click posted.
     */
    private static void click(View v) { v.performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /** The code view of the card whose title is given: the card's second child. */
    private static TextView code(Activity a, String title) { return (TextView) ((ViewGroup) find(a, title).getParent()).getChildAt(1); }

    private static void assertShowsCode(Activity a, String title, String secret, String algo, int digits) {
        // The clock is read before and after the code view, and either result is accepted, because
        // a 30-second step may end between the two reads.
        long before = System.currentTimeMillis() / 1000;
        String shown = code(a, title).getText().toString();
        long after = System.currentTimeMillis() / 1000;
        byte[] key = Totp.base32Decode(secret);
        assertTrue(title + " shows " + shown, shown.equals(Totp.spaced(Totp.code(key, before, algo, digits)))
                || shown.equals(Totp.spaced(Totp.code(key, after, algo, digits))));
    }

    private static void assertOpensSchool(Activity a) {
        // getNextStartedActivity takes the next recorded intent off the queue, so each call checks
        // a new start.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(SCHOOL, started.getDataString());
    }

    private static void addAccount(Activity a, String service, String name, String secret, int digitsPos, int algoPos) {
        click(a, "Add an account");
        // Depends on form order: the first three fields are service, name and secret, and the
        // spinners are digits and then hash. Position 1 gives 8 digits and SHA256, and position 0
        // gives 6 and SHA1, as the saved values below show.
        List<EditText> fields = all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText(service); fields.get(1).setText(name); fields.get(2).setText(secret);
        List<Spinner> spinners = all(a.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
        spinners.get(0).setSelection(digitsPos); spinners.get(1).setSelection(algoPos);
        click(a, "Save account");
    }

    @Test public void launchShowsEmptyListAndHouseBanner() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof MainActivity);
        find(a, "CodeKey");
        find(a, "No accounts yet.");
        find(a, "Add an account");
        find(a, "About CodeKey");
        find(a, "Northfield Academy");
        // No view reads exactly "Ad", so the grey stub bar is absent and the house banner fills
        // the ad column.
        assertTrue(withText(a, "Ad").stream().noneMatch(t -> t.getText().toString().equals("Ad")));
    }

    @Test public void listShowsLiveCodesAndTickerRedrawsWhileResumed() throws Exception {
        // The first title reads "issuer  ·  name", the empty issuer leaves just the name, and the
        // third secret cannot be decoded.
        store(new JSONArray().put(account("Bank", "work", SHA1_KEY, 6, "SHA1"))
                .put(account("", "me@mail", SHA256_KEY, 8, "SHA256")).put(account("Shop", "x", "not base32!", 6, "SHA1")));
        Activity a = launch();
        assertShowsCode(a, "Bank  ·  work", SHA1_KEY, "SHA1", 6);
        assertShowsCode(a, "me@mail", SHA256_KEY, "SHA256", 8);
        // An undecodable key shows "bad key" on its card instead of stopping the list.
        assertEquals("bad key", code(a, "Shop  ·  x").getText().toString());
        // Removes every non-digit from the countdown line; the number must fall in 1..30, the
        // range of Totp.secondsLeft.
        int left = Integer.parseInt(find(a, "New codes in ").getText().toString().replaceAll("\\D", ""));
        assertTrue(left >= 1 && left <= 30);

        // Overwrites the code by hand: one second of looper time while resumed must redraw it, and
        // after pause nothing may change it.
        code(a, "Bank  ·  work").setText("overwritten");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShowsCode(a, "Bank  ·  work", SHA1_KEY, "SHA1", 6);
        controller.pause();
        code(a, "Bank  ·  work").setText("overwritten");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("overwritten", code(a, "Bank  ·  work").getText().toString());
    }

    @Test public void addSavesTrimmedAccountAndRefusesBadSecrets() throws Exception {
        Activity a = launch();
        // Both attempts must be refused with the same toast and must leave storage empty.
        addAccount(a, "MZXW6", "", "MZXW6", 0, 0);
        assertEquals("That secret key does not look right. Check it and try again.", ShadowToast.getTextOfLatestToast());
        // Adds '1', a character outside the base32 alphabet, to a valid-looking start.
        addAccount(a, "Bank", "", "MZXW6YTB1", 0, 0);
        assertEquals("That secret key does not look right. Check it and try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored().length());
        click(a, "Back");
        find(a, "No accounts yet.");

        // Pads every field with spaces: saved values must come back trimmed, and an 8-digit code
        // is shown as two groups of four.
        addAccount(a, "  My Bank ", " me@mail ", " " + SHA256_KEY + " ", 1, 1);
        assertEquals("Account added", ShadowToast.getTextOfLatestToast());
        assertTrue(code(a, "My Bank  ·  me@mail").getText().toString().matches("\\d{4} \\d{4}"));
        JSONObject saved = stored().getJSONObject(0);
        assertEquals(1, stored().length());
        assertEquals("My Bank", saved.getString("issuer"));
        assertEquals("me@mail", saved.getString("name"));
        assertEquals(SHA256_KEY, saved.getString("secret"));
        assertEquals(8, saved.getInt("digits"));
        assertEquals("SHA256", saved.getString("algo"));
    }

    @Test public void copyPutsCodeOnClipboardOrRefusesBadKey() throws Exception {
        store(new JSONArray().put(account("Bank", "work", SHA1_KEY, 6, "SHA1")).put(account("Shop", "x", "not base32!", 6, "SHA1")));
        Activity a = launch();
        long before = System.currentTimeMillis() / 1000;
        click(withText(a, "Copy code").get(0));
        long after = System.currentTimeMillis() / 1000;
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
        // The clipboard holds the code without the display space, so it is compared with
        // Totp.code, not Totp.spaced.
        String copied = ((ClipboardManager) a.getSystemService(Activity.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        byte[] key = Totp.base32Decode(SHA1_KEY);
        assertTrue(copied.equals(Totp.code(key, before, "SHA1", 6)) || copied.equals(Totp.code(key, after, "SHA1", 6)));
        // The second card's key cannot be decoded, so copying it gives a toast and no code.
        click(withText(a, "Copy code").get(1));
        assertEquals("That secret key is not valid", ShadowToast.getTextOfLatestToast());
    }

    @Test public void removeAsksAndDeletesOnlyThatAccount() throws Exception {
        store(new JSONArray().put(account("Bank", "work", SHA1_KEY, 6, "SHA1")).put(account("Mail", "me", SHA256_KEY, 6, "SHA1")));
        Activity a = launch();
        // Index 1 is the second card, Mail; declining first must keep both stored accounts.
        click(withText(a, "Remove").get(1));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, stored().length());
        click(withText(a, "Remove").get(1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove this account?", shadowOf(dialog).getTitle().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, stored().length());
        assertEquals("Bank", stored().getJSONObject(0).getString("issuer"));
        find(a, "Bank  ·  work");
        assertTrue(withText(a, "Mail").isEmpty());
    }

    @Test public void aboutOpensSchoolAndReturns() throws Exception {
        Activity a = launch();
        click(a, "About CodeKey");
        find(a, "From our house");
        click(a, "Visit our school");
        assertOpensSchool(a);
        click(a, "Back");
        find(a, "No accounts yet.");
    }

    @Test public void houseBannerOpensSchool() throws Exception {
        Activity a = launch();
        // The click listener sits on the banner strip, the title's parent, not on the title text.
        click((View) find(a, "Northfield Academy").getParent());
        assertOpensSchool(a);
    }

    @Test public void storageSurvivesRelaunchAndUnreadableTextIsReplaced() throws Exception {
        // Unreadable stored text must show an empty list, and the next save replaces it with a
        // valid one-item array.
        store("not json");
        Activity a = launch();
        find(a, "No accounts yet.");
        addAccount(a, "Bank", "work", SHA1_KEY, 0, 0);
        assertEquals(1, stored().length());
        // A full teardown and a fresh launch prove the account was read back from storage, not
        // from memory.
        controller.pause().stop().destroy();
        Activity again = launch();
        assertShowsCode(again, "Bank  ·  work", SHA1_KEY, "SHA1", 6);
    }
}
