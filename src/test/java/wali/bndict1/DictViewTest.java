/*
 * Drives the DictView activity the way a user would, through the launcher intent, the in-app
 * keyboard, the tmenu popup, long presses on list rows and the back key. Most tests start from
 * Phone.start and read state back from views: the treset label shows the mode ("b2e", "e2b" or
 * "fav"), and the rows of R.id.list show word and meaning. Favorites and font size are checked
 * again after a fresh activity is started, so they must survive in shared preferences.
 */
package wali.bndict1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictViewTest {
    /**
     * Reads the word text of a visible list row, so the row must already be laid out on screen.
     */
    static String word(DictView activity, int row) {
        ListView list = activity.findViewById(R.id.list);
        return ((TextView) list.getChildAt(row).findViewById(R.id.tword)).getText().toString();
    }

    static String input(DictView activity) {
        return ((TextView) activity.findViewById(R.id.tinput)).getText().toString();
    }

    @Test
    public void launcher_starts_dict_view_with_b2e_rows() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("wali.bndict1");
        // Resolves the launcher intent through the package manager, which confirms that the
        // manifest makes DictView the launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(DictView.class.getName(), info.activityInfo.name);

        DictView activity = Robolectric.buildActivity(DictView.class, launch).setup().get();
        assertEquals("b2e", ((TextView) activity.findViewById(R.id.treset)).getText().toString());
        ListView list = activity.findViewById(R.id.list);
        // More than 20 rows means the whole dictionary loaded, not just one screen's worth.
        assertTrue(list.getCount() > 20);
        View row = list.getChildAt(0);
        assertEquals("kolom", ((TextView) row.findViewById(R.id.tword)).getText().toString());
        assertEquals("pen", ((TextView) row.findViewById(R.id.tmeaning)).getText().toString());
        // The first child of ad_layout is expected to be an ad view on a fresh install with
        // nothing bought.
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.ad_layout)).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void typing_romanized_bangla_selects_its_row() {
        DictView activity = Phone.start();
        Phone.type(activity, "bhalo");
        assertEquals("bhalo", input(activity));
        assertEquals("bhalo", word(activity, 0));
    }

    @Test
    public void english_to_bangla_search() {
        DictView activity = Phone.start();
        Phone.menu(activity, "English to bangla");
        assertEquals("e2b", ((TextView) activity.findViewById(R.id.treset)).getText().toString());
        Phone.type(activity, "river");
        assertEquals("river", word(activity, 0));
    }

    @Test
    public void backspace_deletes_a_character_then_a_selection() {
        DictView activity = Phone.start();
        // '\b' is the backspace key in Phone.type, so "abc" followed by a backspace leaves "ab".
        Phone.type(activity, "abc\b");
        assertEquals("ab", input(activity));
        // After "de" is typed the box holds "abde"; selecting range 0 to 2 covers "ab", and the
        // next backspace removes the whole selection rather than one character, leaving "de".
        Phone.type(activity, "de");
        ((android.widget.EditText) activity.findViewById(R.id.tinput)).setSelection(0, 2);
        Phone.type(activity, "\b");
        assertEquals("de", input(activity));
    }

    /**
     * A popup entry counts as highlighted only when its background is a plain yellow
     * ColorDrawable.
     */
    static boolean highlighted(String label) {
        return Phone.popup_entry(label).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) Phone.popup_entry(label).getBackground()).getColor() == Color.YELLOW;
    }

    @Test
    public void menu_highlights_the_current_mode() {
        DictView activity = Phone.start();
        activity.findViewById(R.id.tmenu).performClick();
        assertTrue(highlighted("Bangla to english"));
        assertFalse(highlighted("English to bangla"));
        Phone.popup_entry("English to bangla").performClick();
        // A MENU key down and up opens the same popup as tapping tmenu, so the highlight is
        // checked again after the mode has changed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(highlighted("English to bangla"));
        assertFalse(highlighted("Bangla to english"));
    }

    /**
     * Long-presses a row, taps an entry in the context popup that opens, and runs pending
     * main-thread work so toasts and list updates are visible.
     */
    static void long_press_entry(DictView activity, int row, String label) {
        ((ListView) activity.findViewById(R.id.list)).getChildAt(row).performLongClick();
        Phone.popup_entry(label).performClick();
        Phone.idle();
    }

    @Test
    public void favorites_add_list_remove_and_keep() {
        DictView activity = Phone.start();
        // Row 0 in b2e mode is "kolom"; adding it a second time must give the duplicate toast
        // instead of a second entry.
        long_press_entry(activity, 0, "Add to favorite");
        assertEquals("Word added to favorite list successfully !!!", ShadowToast.getTextOfLatestToast());
        long_press_entry(activity, 0, "Add to favorite");
        assertEquals("The word is already present in favorite list !!!", ShadowToast.getTextOfLatestToast());
        Phone.menu(activity, "English to bangla");
        // Row 1 in e2b mode is "book", so favorites can hold words from both directions.
        long_press_entry(activity, 1, "Add to favorite");

        // A new activity must read the favorites back from storage, in the order they were added.
        activity = Phone.start();
        Phone.menu(activity, "Favorite words");
        assertEquals("fav", ((TextView) activity.findViewById(R.id.treset)).getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getCount());
        assertEquals("kolom", word(activity, 0));
        assertEquals("book", word(activity, 1));
        long_press_entry(activity, 0, "Remove from favorite");
        // Row 0 is removed twice because each removal shifts the remaining favorite up into row 0.
        long_press_entry(activity, 0, "Remove from favorite");
        assertEquals("The word removed from favorite list successfully !!!", ShadowToast.getTextOfLatestToast());
        // With nothing left, the list shows one placeholder row carrying the empty-list message.
        assertEquals("No items in favorite list !!!", word(activity, 0));
    }

    @Test
    public void favorites_string_keeps_closed_entries_only() {
        // Writes the raw favorites string under "dictsettings"/"fav" before startup. Three
        // '|'-separated entries are stored but only two rows are expected, the last entry, which
        // has no closing '|', not being kept.
        RuntimeEnvironment.getApplication().getSharedPreferences("dictsettings", 0).edit().putString("fav", "12|-5|3").commit();
        DictView activity = Phone.start();
        Phone.menu(activity, "Favorite words");
        assertEquals(2, ((ListView) activity.findViewById(R.id.list)).getCount());
        assertEquals("bondhu", word(activity, 0));
        assertEquals("dog", word(activity, 1));
    }

    @Test
    public void copy_puts_the_english_side_on_the_clipboard() {
        DictView activity = Phone.start();
        long_press_entry(activity, 0, "Copy");
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Row 0 in b2e mode is "kolom"/"pen", and only the English meaning goes onto the
        // clipboard.
        assertEquals("pen", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void search_opens_google_without_the_short_prefix() {
        DictView activity = Phone.start();
        Phone.type(activity, "boi");
        long_press_entry(activity, 0, "Search");
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.gsearchview);
        // After "boi" is typed, row 0's English side "book" is searched; the query starts with an
        // encoded space, %20, before the word.
        assertEquals("https://www.google.com/search?q=%20book", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void font_size_changes_rows_and_is_kept() {
        DictView activity = Phone.start();
        Phone.menu(activity, "Font - normal");
        Phone.popup_entry("Large Font").performClick();
        Phone.idle();
        ListView list = activity.findViewById(R.id.list);
        // Large font is expected to give 28 px word text and 26 px meaning text; the second check
        // after restart shows the choice is kept.
        assertEquals(28f, ((TextView) list.getChildAt(0).findViewById(R.id.tword)).getTextSize(), 0.01f);
        assertEquals(26f, ((TextView) list.getChildAt(0).findViewById(R.id.tmeaning)).getTextSize(), 0.01f);
        activity = Phone.start();
        assertEquals(28f, ((TextView) ((ListView) activity.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.tword)).getTextSize(), 0.01f);
        activity.findViewById(R.id.tmenu).performClick();
        // The menu label reports the current size, so after the change its entry reads "Font -
        // large".
        assertTrue(Phone.popup_entry("Font - large") != null);
    }

    @Test
    public void help_share_and_more_apps() {
        DictView activity = Phone.start();
        Phone.menu(activity, "Help");
        // Help is an alert dialog whose own view is a WebView loading the bundled help.html asset.
        WebView help = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());

        Phone.menu(activity, "Share with friends");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is expected to begin with the app's store page link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id=wali.bndict1"));

        Phone.menu(activity, "More apps");
        // With no app able to open https links, More apps uses a market: URI.
        assertEquals("market://search?q=pub:Example+Developer", shadowOf(activity).getNextStartedActivity().getDataString());

        android.content.ComponentName browser = new android.content.ComponentName("browser", "Browser");
        android.content.IntentFilter https = new android.content.IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, https);
        // Registers a browser for https VIEW intents and makes Robolectric refuse to start intents
        // that nothing resolves; More apps must then choose the https developer page instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Phone.menu(activity, "More apps");
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void back_hides_keyboard_then_returns_to_b2e_then_leaves() {
        DictView activity = Phone.start();
        Phone.menu(activity, "English to bangla");
        View keyboard = activity.findViewById(R.id.keyboardview);
        // The first back press only hides the in-app keyboard and leaves the mode at e2b.
        activity.onBackPressed();
        assertEquals(View.GONE, keyboard.getVisibility());
        assertEquals("e2b", ((TextView) activity.findViewById(R.id.treset)).getText().toString());
        // The second back press returns from e2b to b2e and does not finish the activity; only a
        // back press in b2e finishes it.
        activity.onBackPressed();
        assertEquals("b2e", ((TextView) activity.findViewById(R.id.treset)).getText().toString());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
