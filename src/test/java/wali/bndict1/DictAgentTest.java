/*
 * Checks dictionary lookup in both directions on a dict_agent built over a bare Robolectric
 * activity. search_word returns a line index, load_line loads that line, and loaded_word_str then
 * holds the entry's word. The English side is matched in case-insensitive order, and the Bangla
 * side through a key that folds spelling variants together.
 */
package wali.bndict1;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictAgentTest {
    private final dict_agent dict = new dict_agent(Robolectric.buildActivity(Activity.class).get());

    /**
     * The order matters: loaded_word_str is read only after load_line has filled it from the index
     * that search_word found, and the one dict_agent is reused by every call.
     */
    private String found(boolean b2e, String word) {
        dict.load_line(b2e, dict.search_word(b2e, word, word.length()));
        return dict.loaded_word_str;
    }

    @Test
    public void english_search_finds_the_first_entry_at_or_after_the_word() {
        assertEquals("flower", found(false, "fl"));
        assertEquals("boy", found(false, "BOY"));
        // No entry starts with "bz", so the first entry sorting after it, "cat", is expected.
        assertEquals("cat", found(false, "bz"));
        assertEquals("apple", found(false, "a"));
        assertEquals("book", found(false, "book"));
        assertEquals("book", found(false, "bo"));
        // A word beyond every entry, such as "zebra", gives the last line's index rather than one
        // past the end.
        assertEquals(dict.get_line_count(false) - 1, dict.search_word(false, "zebra", 5));
        assertEquals(0, dict.search_word(false, "", 0));
    }

    @Test
    public void phonetic_key_merges_similar_spellings() {
        // Each group of assertions feeds differently spelled inputs, for example "phul" and "ful",
        // and expects both to land on the same stored word.
        assertEquals("phool", found(true, "phul"));
        assertEquals("phool", found(true, "ful"));
        assertEquals("nodi", found(true, "nodee"));
        assertEquals("bhat", found(true, "vat"));
        assertEquals("shokal", found(true, "sokal"));
        assertEquals("jol", found(true, "zol"));
        assertEquals("jol", found(true, "zwl"));
        assertEquals("kolom", found(true, "qolom"));
        assertEquals("ami", found(true, "axmi"));
        assertEquals("bhalo", found(true, "BHAL"));
        assertEquals("khela", found(true, "khela"));
    }
}
