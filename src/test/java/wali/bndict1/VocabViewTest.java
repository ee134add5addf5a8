/*
 * Exercises the vocabulary quiz popup that DictView opens from its menu, checking its rows against
 * the word#meaning pairs read straight from the vocab.txt asset. Before each test, open loads
 * those pairs, starts the activity, picks the menu item and takes the newest popup and its list.
 * Rows come in blocks of six per question, starting with the numbered word row and then four
 * option rows. The helpers build each row fresh from the adapter and find a right or wrong option
 * by comparing it against meaning_of.
 */
package wali.bndict1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VocabViewTest {
    /**
     * Maps each word to its meaning and is filled once per test in open; a repeated word keeps its
     * last meaning.
     */
    private final Map<String, String> meaning_of = new HashMap<>();
    private DictView activity;
    private PopupWindow popup;
    private ListView list;

    @Before
    public void open() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("vocab.txt")) {
            // Each line is split at '#', so a line without '#' throws and setup fails.
            for (String line : new String(in.readAllBytes(), "UTF-8").split("\n")) meaning_of.put(line.split("#")[0], line.split("#")[1]);
        }
        activity = Phone.start();
        Phone.menu(activity, "Common vocabulary");
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list = popup.getContentView().findViewById(smart_popup.__list_body_id__);
    }

    private View row(int pos) {
        // A null convertView makes the adapter build a new row, so each call shows the adapter's
        // current state.
        return list.getAdapter().getView(pos, null, list);
    }

    private String text(int pos, int id) {
        return ((TextView) row(pos).findViewById(id)).getText().toString();
    }

    private String title() {
        return ((TextView) popup.getContentView().findViewById(smart_popup.__list_title_center__)).getText().toString();
    }

    /** The option row of question q (0-based) whose meaning is, or is not, the question word's. */
    private int option(int q, boolean correct) {
        // Strips the number prefix: for q = 0 the row reads "1. word" and substring(3) leaves
        // "word"; for q = 9 the prefix "10. " is four characters long.
        String word = text(q * 6, 9004).substring(String.valueOf(q + 1).length() + 2);
        for (int pos = q * 6 + 1; pos <= q * 6 + 4; pos++) {
            // Comparing the match with correct returns the first matching option when correct is
            // true, and the first non-matching one when it is false.
            if (text(pos, 9004).equals(meaning_of.get(word)) == correct) return pos;
        }
        throw new AssertionError("no such option");
    }

    private int background(int pos) {
        return ((ColorDrawable) row(pos).getBackground()).getColor();
    }

    @Test
    public void opens_fifty_questions_of_four_options() {
        assertTrue(popup.isShowing());
        assertEquals("Back", ((TextView) Phone.find(popup.getContentView(), "Back")).getText().toString());
        assertEquals("Vocabulary Test", title());
        assertTrue(Phone.find(popup.getContentView(), "Reset") != null);
        // 300 rows, from 50 questions of six rows each.
        assertEquals(300, list.getCount());
        for (int q = 0; q < 50; q++) {
            String word = text(q * 6, 9004);
            assertTrue(word.startsWith((q + 1) + ". "));
            Set<String> options = new HashSet<>();
            int correct = 0;
            for (int pos = q * 6 + 1; pos <= q * 6 + 4; pos++) {
                options.add(text(pos, 9004));
                if (text(pos, 9004).equals(meaning_of.get(word.substring(word.indexOf(' ') + 1)))) correct++;
            }
            assertEquals(4, options.size());
            assertEquals(1, correct);
        }
        // Positions past either end of the list still give a row, with empty text.
        assertEquals("", text(300, 9004));
        assertEquals("", text(-1, 9004));
    }

    @Test
    public void answers_mark_rows_and_score_once_each() {
        row(option(0, true)).performClick();
        int wrong = option(1, false);
        row(wrong).performClick();
        assertEquals(0xffa0ffa0, background(option(0, true)));
        ImageView icon = row(0).findViewById(9002);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.correct, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(0xffffa0a0, background(wrong));
        assertEquals(View.VISIBLE, row(wrong).findViewById(9005).getVisibility());
        // The 9005 view on a wrong option holds the word whose meaning that option shows, found
        // here by a reverse lookup in meaning_of.
        assertEquals(meaning_of.entrySet().stream().filter(e -> e.getValue().equals(text(wrong, 9004))).findFirst().get().getKey(), text(wrong, 9005));
        // Row 6 is the word row of the second question, which was answered wrongly.
        assertEquals(R.drawable.wrong, shadowOf(((ImageView) row(6).findViewById(9002)).getDrawable()).getCreatedFromResId());
        assertEquals("Score: 1 / 2", title());

        // A second answer to the already answered first question leaves the score unchanged.
        row(option(0, false)).performClick();
        assertEquals("Score: 1 / 2", title());
    }

    @Test
    public void reset_and_back() {
        row(option(0, true)).performClick();
        Phone.find(popup.getContentView(), "Reset").performClick();
        assertEquals("Vocabulary Test", title());
        assertNotEquals(0xffa0ffa0, background(option(0, true)));
        Phone.find(popup.getContentView(), "Back").performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void fifty_answers_complete_the_test() {
        // The first 30 questions get their right option and the other 20 a wrong one, giving 30 /
        // 50; the last answer opens a new popup.
        for (int q = 0; q < 50; q++) row(option(q, q < 30)).performClick();
        PopupWindow done = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(done.isShowing());
        assertEquals("Test complete", Phone.find(done.getContentView(), "Test complete").getText().toString());
        assertTrue(Phone.find(done.getContentView(), "Your score: 30 / 50") != null);
        Phone.find(done.getContentView(), "Reset").performClick();
        assertFalse(done.isShowing());
        // Reset on the completion popup closes it and also resets the quiz popup behind it.
        assertEquals("Vocabulary Test", title());
    }
}
