/*
 * Tests the smart_str helpers: loading a text file or raw resource into one buffer, reading
 * numbered lines and '#'- or ';'-separated fields from it, splitting bracketed lists, and
 * evaluating arithmetic strings. file_load or file_load_as_str must run first, since
 * file_line_count and file_line_read work on whatever was loaded last.
 */
package wali.bndict1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartStrTest {
    @Test
    public void file_lines_fields_and_numbers() {
        // file_load returns the line count, 28 for the vocab.txt asset, the same value
        // file_line_count gives afterwards.
        assertEquals(28, smart_str.file_load(RuntimeEnvironment.getApplication(), 0, "vocab.txt"));
        assertEquals(28, smart_str.file_line_count());
        byte[] buf = new byte[64];
        int len = smart_str.file_line_read(0, buf, buf.length);
        assertEquals("abandon#tyag kora", new String(buf, 0, len));
        // Reads field 1 of the last line, the part after the first '#'.
        len = smart_str.file_line_read(27, buf, buf.length, '#', 1);
        assertEquals("chalak", new String(buf, 0, len));
        assertEquals(0, smart_str.file_line_read(28, buf, buf.length));
        assertEquals(0, smart_str.file_line_read(0, buf, buf.length, '#', 2));
        // A limit of 5 bytes yields 4, one less than the limit.
        assertEquals(4, smart_str.file_line_read(0, buf, 5));

        String help = smart_str.file_load_as_str(RuntimeEnvironment.getApplication(), 0, "help.html");
        assertEquals("<html>", help.substring(0, 6));
        int line = Arrays.asList(help.split("\n")).indexOf("<p><b>Common vocabulary:</b> a test of 50 questions; tap the meaning of each word.</p>");
        // With no separator, or field 0 of ';', the first number in the line, 50, is read; field 1
        // has no digits and gives 0.
        assertEquals(50, smart_str.file_line_read_int(line, (char) 0, 0));
        assertEquals(50, smart_str.file_line_read_int(line, ';', 0));
        assertEquals(0, smart_str.file_line_read_int(line, ';', 1));
    }

    @Test
    public void raw_file_read_in_pieces_as_utf8() {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        final byte[] text = "\u0986\u09ae\u09bf#I\n\u09a4\u09c1\u09ae\u09bf#you\n".getBytes(StandardCharsets.UTF_8);
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override public InputStream openRawResource(int id) {
                        // A compressed file: the size is not known ahead and each read gives a part.
                        return new ByteArrayInputStream(text) {
                            // available() reports 0 and each read gives at most 5 bytes, so the
                            // whole text is read only by repeating reads until end of stream;
                            // 5-byte pieces also split the multi-byte UTF-8 characters between
                            // reads.
                            @Override public int available() { return 0; }
                            @Override public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 5)); }
                        };
                    }
                };
            }
        };
        assertEquals("\u0986\u09ae\u09bf#I\n\u09a4\u09c1\u09ae\u09bf#you\n", smart_str.file_load_as_str(context, 1, null));
        // Two newline-terminated lines are expected to count as 3.
        assertEquals(3, smart_str.file_line_count());
        byte[] buf = new byte[64];
        assertEquals("you", new String(buf, 0, smart_str.file_line_read(1, buf, buf.length, '#', 1)));
    }

    @Test
    public void parsers() {
        String[] arr = new String[4];
        // Only text inside '[' and ']' is taken, trimmed, and "tail" outside brackets is ignored;
        // the last argument caps the count, so "[A][B]" with a cap of 1 gives 1.
        assertEquals(2, smart_str.str_to_array("[A:a][ B:b ]tail", '[', ']', arr, arr.length));
        assertArrayEquals(new String[] {"A:a", "B:b"}, Arrays.copyOf(arr, 2));
        assertEquals(1, smart_str.str_to_array("[A][B]", '[', ']', arr, 1));
        // Splitting on ':' keeps empty fields: "Age::hint:num" gives four parts with an empty
        // second one, and "a," gives a trailing empty part.
        assertEquals(4, smart_str.str_to_array("Age::hint:num", ':', arr, 4));
        assertArrayEquals(new String[] {"Age", "", "hint", "num"}, arr);
        assertEquals(2, smart_str.str_to_array("a,", ',', arr, 4));
        assertEquals("", arr[1]);
        // Non-digits are skipped and the sign kept, so " -12ab3 " reads as -123; null gives 0.
        assertEquals(-123, smart_str.str_to_int(" -12ab3 "));
        assertEquals(0, smart_str.str_to_int(null));
    }

    @Test
    public void evaluator() {
        assertEquals(14, smart_str.str_evaluate("2+3*4"));
        assertEquals(20, smart_str.str_evaluate("(2+3)*4"));
        // Subtraction goes left to right: (8-2)-1 = 5, not 8-(2-1).
        assertEquals(5, smart_str.str_evaluate("8-2-1"));
        assertEquals(-3, smart_str.str_evaluate("-5+2"));
        assertEquals(-6, smart_str.str_evaluate("2*(-3)"));
        assertEquals(7, smart_str.str_evaluate("7"));
        // Division by zero leaves the left operand, 7.
        assertEquals(7, smart_str.str_evaluate("7/0"));
        assertEquals(1, smart_str.str_evaluate("3>2 && 2<=2"));
        assertEquals(0, smart_str.str_evaluate("3==2 || 0"));
        // The integer result of functions and '^' is scaled by 100: sqrt 16 is 4, shown as 400;
        // sin 30 is 0.5, shown as 50; asin takes 50 as 0.5 and gives 30.
        assertEquals(400, smart_str.str_evaluate("sqrt 16"));
        assertEquals(50, smart_str.str_evaluate("sin 30"));
        assertEquals(30, smart_str.str_evaluate("asin 50"));
        assertEquals(800, smart_str.str_evaluate("2^3"));
        // The integer form gives 4 for 2.5*2 where the double form gives 5.0, so the integer
        // evaluation drops the fraction of 2.5 before multiplying.
        assertEquals(4, smart_str.str_evaluate("2.5*2"));
        assertEquals(5.0, smart_str.str_evaluate_double("2.5*2"), 1e-9);
        assertEquals(8.0, smart_str.str_evaluate_double("2^3"), 1e-9);
        assertEquals(1.0, smart_str.str_evaluate_double("7.5%2"), 1e-9);
        // Starting at byte 1 of "-12" skips the minus sign, so only "12" is evaluated.
        assertEquals(12, smart_str.str_evaluate("-12".getBytes(), 1, 3));
    }
}
