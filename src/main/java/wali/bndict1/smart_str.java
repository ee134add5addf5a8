/*
 * Loads one text resource or asset into static memory and reads it back whole, by line or by
 * delimited field, and also splits strings and evaluates arithmetic expressions. file_load fills
 * file_data, file_len and the line index file_line_pos, which file_load_as_str, file_line_count
 * and file_line_read then use, so a file must be loaded before its lines are read, and each load
 * replaces the last. Expressions pass through str_parse, which turns text into tokens in the
 * shared vals, vals_d and val_types arrays, and then evaluate, which reduces those tokens in place
 * until slot 0 holds the result. Because all state is static, one file and one expression are held
 * at a time.
 */
package wali.bndict1;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class smart_str {


    // Read a whole raw resource or asset file into a String
    public static String file_load_as_str(Context context, int raw_res_id,
                                       String asset_name) {
        // file_load returns the line count, which is at least 1 on success, so 0 means the stream
        // could not be opened or read; an empty file still gives 1 and yields an empty string
        // here.
        if (file_load(context, raw_res_id, asset_name) == 0) return ""; //get file
        // The file is UTF-8 text.
        return new String(file_data, 0, file_len, Charset.forName("UTF-8"));
    }

    /**
     * Bytes of the last loaded file; only the first file_len are text, the rest is spare room left
     * by the read loop.
     */
    private static byte[] file_data;
    /**
     * Number of bytes actually read, used as the text end by every reader.
     */
    private static int file_len;
    //Index of line beginning in the file (in file_data)
    private static int[] file_line_pos;
    //Count of lines in the file
    private static int file_line_count = 0;

    //Load text file
    public static int file_load(Context context, int raw_res_id, String asset_name) {
        // Declared outside the try so the catch block can close a stream that failed partway
        // through.
        InputStream is = null;
        try {
            // A non-zero resource id wins; asset_name is only used when raw_res_id is 0.
            if (raw_res_id != 0)
                is = context.getResources().openRawResource(raw_res_id);
            else
                is = context.getAssets().open(asset_name);
            //Size of the file to load (a compressed file may report less)
            file_len = is.available();
            //Allocate memory and read file (+reserve some additional memory)
            file_data = new byte[file_len + 1000];

            //One read may give only a part of the file: read to its end, growing the buffer
            file_len = 0;
            // Reads into the free tail of the buffer until read returns -1 at the end; when a read
            // fills the buffer exactly, its size doubles so the next read always has room.
            // Example: available() reports 0, the buffer is 1000 bytes, a 1500-byte stream fills
            // it, it grows to 2000 and the last 500 bytes follow.
            for (int n; (n = is.read(file_data, file_len, file_data.length - file_len)) > 0; )
                if ((file_len += n) == file_data.length) file_data = Arrays.copyOf(file_data, file_len * 2);
            is.close();
        } catch (Exception e) {
            // Any open or read failure closes the stream, ignores errors from close, and reports
            // 0, which callers treat as no file.
            try { if (is != null) is.close(); } catch (Exception e2) { }
            return 0;
        }

        //Find lines number
        file_line_count = 0;
        // First pass only counts '\n' bytes to size the index; the first line gets its own slot
        // below, so a last line without '\n' is still counted.
        for (int j = 0; j < file_len; j++)
            if (file_data[j] == '\n') file_line_count++;

        //Fill file_line_pos array with the pointers on lines beginnings in the file_data
        file_line_pos = new int[file_line_count + 100];
        // The count is rebuilt while filling: slot 0 is the first line, and each '\n' at j opens a
        // line at j+1, so "ab\ncd" gives starts 0 and 3 and a count of 2.
        file_line_count = 0;
        file_line_pos[file_line_count++] = 0; //First line
        for (int j = 0; j < file_len; j++) {
            if (file_data[j] == '\n') file_line_pos[file_line_count++] = j + 1;
        }
        // This end mark lets line k always end at file_line_pos[k + 1]; "ab\ncd" gives the index
        // 0, 3, 5. A file ending in '\n' gets a last line that is empty. The index needs count + 2
        // slots, which the margin of 100 covers.
        file_line_pos[file_line_count] = file_len; //End of the last line

        // At least 1 here, which keeps 0 free to mean failure.
        return file_line_count; //return line count
    }

    //Get file line number
    public static int file_line_count() {
        // 0 until a file has been loaded.
        return file_line_count;
    }

    //Read the file line into string or parse as a number
    //If buf!=null or bufsize>0: read line as a string
    // Return: string length (string mode) or the parsed number
    //Also if field_no>=0 and delimiter>0 : split line by delimeter and read field_no part
    public static int file_line_read(int line_no, byte[] buf, int bufsize, char delimiter, int field_no) {
        // Before any load the count is 0, so every line is out of range and reads as empty.
        if (line_no < 0 || line_no >= file_line_count) {
            return 0; //Empty line
        }
        //Get the line's indexes
        int a = file_line_pos[line_no]; //Line start index
        // The end is the next line's start, so it still includes this line's '\n' and any '\r';
        // the trim below removes them.
        int b = file_line_pos[line_no + 1]; //Line end inex

        // Field mode skips field_no delimiters, then ends at the next one. With ';' and
        // field_no 1, "x;y;z" yields "y"; a missing field yields 0.
        if (delimiter != 0 && field_no >= 0) {
            //Skip to $field_no item in the line
            while (a < b) {
                // Each delimiter passed uses up one field; a then sits just after the field_no-th
                // delimiter, or at b when the line has fewer fields.
                if (field_no <= 0) break;
                if (file_data[a] == delimiter) field_no--;
                a++;
            }
            //Replace line end position with the delimeter
            for (int i = a; i < b; i++) {
                // Cut the field at its closing delimiter; the last field runs to the line end.
                if (file_data[i] == delimiter) {
                    b = i;
                    break;
                }
            }
        }
        //Trim
        while (a < b) {
            // Leading blanks, tabs and line breaks are skipped; a line or field holding only these
            // returns 0 without writing to buf.
            if (file_data[a] == ' ' || file_data[a] == '\t' || file_data[a] == '\r' || file_data[a] == '\n')
                a++;
            else
                break;
        }
        if (b <= a) return 0; //Empty line
        // b becomes inclusive, pointing at the last byte, before trimming from the right.
        b--;
        while (b >= a) {
            if (file_data[b] == ' ' || file_data[b] == '\t' || file_data[b] == '\r' || file_data[b] == '\n')
                b--;
            else
                break;
        }
        if (b < a) return 0; //Empty line

        int result;
        //Read value as a string
        if ((buf != null) || (bufsize > 0)) {
            //Copy line text to the string
            int len = b - a + 1;
            // The text is cut to bufsize - 1 bytes so the terminating 0 always fits: with bufsize
            // 4 and "hello", buf gets "hel" and 3 is returned.
            if (len >= bufsize) len = bufsize - 1;
            System.arraycopy(file_data, a, buf, 0, len); //String copy
            buf[len] = 0; //To get a string
            result = len;
        } else {
            //Parse as a number
            boolean sgn = false;
            // Only a '-' directly after the trim sets the sign.
            if (file_data[a] == '-') {
                sgn = true;
                a++;
            }
            result = 0;
            while (a <= b) {
                // Non-digit bytes are skipped rather than ending the number, so "1 234" reads as
                // 1234.
                if (file_data[a] >= '0' && file_data[a] <= '9') {
                    result = result * 10 + file_data[a] - '0';
                }
                a++;
            }
            if (sgn) result = -result;
        }

        return result;
    }

    /**
     * Whole-line string read: delimiter 0 turns field mode off.
     */
    public static int file_line_read(int line_no, byte[] buf, int bufsize) {
        return file_line_read(line_no, buf, bufsize, (char) 0, 0);
    }


    /**
     * Number mode: a null buf with bufsize 0 makes file_line_read parse instead of copy.
     */
    public static int file_line_read_int(int line_no, char delimiter, int field_no) {
        return file_line_read(line_no, null, 0, delimiter, field_no);
    }

    /**
     * A segment ends at each multi_line_delimiter and is stored trimmed. If delimiter is non-zero,
     * each delimiter restarts the segment and text after the last multi_line_delimiter is dropped:
     * with '=' and ';', "k=1;m=2;" gives "1", "2". Stops after max_count entries, so arr needs at
     * least that many slots.
     */
    public static int str_to_array(String str, char delimiter, char multi_line_delimiter, String arr[], int max_count) {
        int i, last = 0, count = 0;
        // A max_count of 0 or less stores nothing.
        if (max_count <= 0) return 0;
        int len = str.length();
        for (i = 0; i <= len; i++) {
            // i == len acts as a final delimiter: with delimiter 0 the tail after the last
            // multi_line_delimiter is stored even when empty, so "a,b," with ',' gives "a", "b",
            // "" and an empty str gives one empty entry.
            if (i == len) {
                if (delimiter != 0) return count;
            } else if (str.charAt(i) == multi_line_delimiter) {
            } else if (delimiter != 0 && str.charAt(i) == delimiter) {
                // A delimiter only moves the segment start, so only the text after the last one is
                // kept.
                last = i + 1;
                continue;
            } else continue;

            arr[count] = str.substring(last, i).trim();
            last = i + 1;
            count++;
            if (count >= max_count) return count;
        }
        return count;
    }

    //Split source line to the array elements.
    //src - source line, arr - destination array, max_count - array entries count
    public static int str_to_array(String src, char delimiter, String[] arr, int max_count) {
        // Plain split by one character: delimiter goes in as the multi_line_delimiter and 0 turns
        // the other off, so the last piece is kept.
        return str_to_array(src, (char) 0, delimiter, arr, max_count);
    }

    // String parsing function
    // Parse string as a number
    public static int str_to_int(String src) {
        // A null string parses as 0.
        if (src==null) return 0;
        src=src.trim();
        //Parse as a number
        boolean sgn = src.startsWith("-");

        int res = 0;
        // Digits are gathered across any other characters, and the sign comes only from a leading
        // '-' after trimming: "-12" gives -12, "a-1" gives 1, "" gives 0.
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c >= '0' && c <= '9') {
                res = res * 10 + c - '0';
            }
        }
        if (sgn) res = -res;
        return res;
    }

    //Array from text interpreter
    private static int[] vals = new int[40];
    /**
     * With vals above, these are the token arrays shared by str_parse and evaluate, 40 slots each:
     * slot k is a number when val_types[k] is __op_num__, with its whole part in vals[k] and full
     * value in vals_d[k], or else holds an operator code from the constants below.
     */
    private static double[] vals_d = new double[40];
    private static int[] val_types = new int[40];

    /**
     * The tens digit is the precedence level evaluate uses: 1 logical, 2 comparison, 3 additive,
     * 4 multiplicative and bitwise, 5 functions and ^, 6 brackets. So & and | bind as tightly as *
     * and /.
     */
    private static final int __op_num__ = 0;     //Number value
    private static final int __op_or_or__ = 10;    // ||
    private static final int __op_and_and__ = 11;    // &&
    private static final int __op_gt__ = 20;    // >
    private static final int __op_gt_equ__ = 21;    // >=
    private static final int __op_lt__ = 22;    // <
    private static final int __op_lt_equ__ = 23;    // <=
    private static final int __op_equ_equ__ = 24;    // ==
    private static final int __op_not_equ__ = 25;    // !=
    private static final int __op_plus__ = 30;    // +
    private static final int __op_minus__ = 31;    // -
    private static final int __op_mult__ = 40;    // *
    private static final int __op_div__ = 41;    // /
    private static final int __op_mod__ = 42;    // %
    private static final int __op_and__ = 43;    // &
    private static final int __op_or__ = 44;    // |
    /**
     * Level 5 holds the one-argument functions and ^; evaluate applies them as soon as a number
     * follows, without any level check.
     */
    private static final int __op_sin__ = 50; //sin
    private static final int __op_cos__ = 51; //cos
    private static final int __op_tan__ = 52; //tan
    private static final int __op_sqrt__ = 53; //sqrt
    private static final int __op_cbrt__ = 54; //cbrt
    private static final int __op_asin__ = 55; //asin
    private static final int __op_acos__ = 56; //acos
    private static final int __op_atan__ = 57; //atan
    private static final int __op_power__ = 58; // ^
    private static final int __op_loge__ = 59; //log
    /**
     * Brackets are never applied as operators; evaluate only removes a pair that encloses a single
     * number.
     */
    private static final int __op_bracket_open__ = 60; //(
    private static final int __op_bracket_close__ = 61; //)

    //use_double - values type: arrays val_type - types of operations or formats, vals/vals_d - values arrays
    private static int evaluate(int val_type[], int arr_len, boolean use_double) {
        // Rewrites the token list in place: each pass scans from the left, applies the first rule
        // that fits (a function or ^ on a number, brackets around one number, or a binary operator
        // its neighbors allow), shrinks the list and restarts at slot 0. The result ends in slot 0
        // of vals_d when use_double is set, else of vals.
        int i, n = 0;
        // n counts every step, restarts included, and ends the loop after 100; the list length
        // reached by then is returned.
        for (i = 0; i < arr_len && n < 100; i++, n++) {
            //Expression
            if (arr_len <= 1) return arr_len;

            // Numbers are operands, and an operator in the last slot has nothing to its right, so
            // both are passed over.
            if (val_type[i] == 0) continue;
            if (i + 1 >= arr_len) continue;

            // The tens digit gives the precedence level.
            int op = val_type[i] / 10;

            // In integer mode functions work in hundredths: sin, cos, tan, sqrt, cbrt, log and ^
            // return 100 times the value, while asin, acos and atan take hundredths and return
            // whole degrees. So sqrt 2 gives 141, sin 30 gives 50 and asin 50 gives 30.
            if (op == 5 && val_type[i + 1] == 0) { //Function operations
                double d;
                if (use_double) d = vals_d[i + 1];
                else d = vals[i + 1];
                if (!use_double && val_type[i] >= __op_asin__ && val_type[i] <= __op_atan__) d /= 100;

                try {
                    if (val_type[i] >= __op_sin__ && val_type[i] <= __op_tan__) {
                        // Angles are in degrees and reduced mod 360 first; a negative angle keeps
                        // its sign, so -30 stays -30.
                        d = Math.toRadians(d % 360);
                        if (val_type[i] == __op_sin__) d = Math.sin(d);
                        else if (val_type[i] == __op_cos__) d = Math.cos(d);
                        else if (val_type[i] == __op_tan__) d = Math.tan(d);
                        if (!use_double) {
                            d *= 100;
                            int j = (int) d;
                            // sin 30 is 0.49999999999999994, and times 100 it truncates to 49.
                            // Adding 0.01 before the second cast lifts it to 50. Casts truncate
                            // toward zero, so a negative result (cos 120) is lowered by 0.01 instead.
                            if (d >= 0 && ((int) (d + 0.01f)) > j) j++;
                            if (d < 0 && ((int) (d - 0.01f)) < j) j--;
                            d = j;
                        }//round to .00
                    } else if (val_type[i] == __op_asin__) d = Math.toDegrees(Math.asin(d));
                    else if (val_type[i] == __op_acos__) d = Math.toDegrees(Math.acos(d));
                    else if (val_type[i] == __op_atan__) d = Math.toDegrees(Math.atan(d));
                    else if (val_type[i] == __op_loge__) {
                        // Natural logarithm.
                        d = Math.log(d);
                        if (!use_double) d *= 100;
                    } else if (val_type[i] == __op_sqrt__) {
                        d = Math.sqrt(d);
                        if (!use_double) d *= 100;
                    } else if (val_type[i] == __op_cbrt__) {
                        d = Math.cbrt(d);
                        if (!use_double) d *= 100;
                    } else if (val_type[i] == __op_power__) { //power
                        // ^ needs a number on its left as well; without one it is skipped and
                        // waits, for example until a bracket on its left collapses: (1+1)^3
                        // becomes 2^3 first.
                        if (i <= 0) continue;
                        if (val_type[i - 1] != 0) continue;
                        double d1;
                        if (use_double) d1 = vals_d[i - 1];
                        else d1 = vals[i - 1];
                        // The left number is the base and the right the exponent: 2^3 is 8, or 800
                        // in integer mode.
                        d = Math.pow(d1, d);
                        if (!use_double) d *= 100;
                    }
                } catch (Exception e) {
                    d = 0;
                }

                // ^ consumes base, itself and exponent, leaving the result in the base slot: [2,
                // ^, 3, +, 1] becomes [8, +, 1].
                if (val_type[i] == __op_power__) { //Move other elements to decrease array
                    if (use_double) vals_d[i - 1] = d;
                    else vals[i - 1] = (int) d;
                    val_type[i - 1] = 0;
                    arr_len -= 2;
                    for (; i < arr_len; i++) {
                        if (use_double) vals_d[i] = vals_d[i + 2];
                        else vals[i] = vals[i + 2];
                        val_type[i] = val_type[i + 2];
                    }
                } else {
                    // A function consumes itself and its argument; the result takes the function's
                    // slot and later tokens shift left by one.
                    if (use_double) vals_d[i] = d;
                    else vals[i] = (int) d;
                    val_type[i] = 0;
                    arr_len--;
                    for (; i + 1 < arr_len; i++) {
                        if (use_double) vals_d[i + 1] = vals_d[i + 2];
                        else vals[i + 1] = vals[i + 2];
                        val_type[i + 1] = val_type[i + 2];
                    }
                }

                // After the loop's i++ the scan restarts at slot 0, since the shrink may let an
                // earlier rule apply.
                i = -1;
            } else if (val_type[i] == __op_bracket_open__
                    && i + 2 < arr_len
                    && val_type[i + 1] == 0
                    && val_type[i + 2] == __op_bracket_close__) {
                // A bracket pair around one number collapses to that number: [(, 5, ), *, 2]
                // becomes [5, *, 2].
                if (use_double) vals_d[i] = vals_d[i + 1];
                else vals[i] = vals[i + 1];
                val_type[i] = val_type[i + 1];
                arr_len -= 2;
                for (int j = i + 1; j < arr_len; j++) {
                    if (use_double) vals_d[j] = vals_d[j + 2];
                    else vals[j] = vals[j + 2];
                    val_type[j] = val_type[j + 2];
                }
                i = -1;
            } else if (i > 0
                    && i + 1 < arr_len
                    && val_type[i - 1] == 0
                    && val_type[i + 1] == 0
                    && (i < 2 || val_type[i - 2] == __op_bracket_open__ || val_type[i - 2] / 10 <= op)
                    && (i >= arr_len - 2 || val_type[i + 2] == __op_bracket_close__ || val_type[i + 2] / 10 <= op)
                    ) {
                // A binary operator runs only when both neighbors are numbers and neither operator
                // two slots away has a higher level, a bracket there counting as a boundary. For
                // [2, +, 3, *, 4] the + waits because * is level 4, the * gives [2, +, 12], and
                // the restart gives 14. Equal levels may run, so 8-3-2 is (8-3)-2 = 3.
                int left = vals[i - 1];
                int right = vals[i + 1];
                double left_d = vals_d[i - 1];
                double right_d = vals_d[i + 1];

                //Perform an arithmetic operation. The result is placed in the first operand place
                if (val_type[i] == __op_or_or__) {
                    // Logical and comparison results are 1 or 0; any non-zero operand counts as
                    // true.
                    if (use_double) vals_d[i - 1] = (left_d == 0 && right_d == 0) ? 0 : 1;
                    else vals[i - 1] = (left == 0 && right == 0) ? 0 : 1;
                } else if (val_type[i] == __op_and_and__) {
                    if (use_double) vals_d[i - 1] = (left_d != 0 && right_d != 0) ? 1 : 0;
                    else vals[i - 1] = (left != 0 && right != 0) ? 1 : 0;
                } else if (val_type[i] == __op_gt__) {
                    if (use_double) vals_d[i - 1] = left_d > right_d ? 1 : 0;
                    else vals[i - 1] = left > right ? 1 : 0;
                } else if (val_type[i] == __op_gt_equ__) {
                    if (use_double) vals_d[i - 1] = left_d >= right_d ? 1 : 0;
                    else vals[i - 1] = left >= right ? 1 : 0;
                } else if (val_type[i] == __op_lt__) {
                    if (use_double) vals_d[i - 1] = left_d < right_d ? 1 : 0;
                    else vals[i - 1] = left < right ? 1 : 0;
                } else if (val_type[i] == __op_lt_equ__) {
                    if (use_double) vals_d[i - 1] = left_d <= right_d ? 1 : 0;
                    else vals[i - 1] = left <= right ? 1 : 0;
                } else if (val_type[i] == __op_equ_equ__) {
                    if (use_double) vals_d[i - 1] = left_d == right_d ? 1 : 0;
                    else vals[i - 1] = left == right ? 1 : 0;
                } else if (val_type[i] == __op_not_equ__) {
                    if (use_double) vals_d[i - 1] = left_d != right_d ? 1 : 0;
                    else vals[i - 1] = left != right ? 1 : 0;
                } else if (val_type[i] == __op_plus__) {
                    if (use_double) vals_d[i - 1] = left_d + right_d;
                    else vals[i - 1] = left + right;
                } else if (val_type[i] == __op_minus__) {
                    if (use_double) vals_d[i - 1] = left_d - right_d;
                    else vals[i - 1] = left - right;
                } else if (val_type[i] == __op_mult__) {
                    if (use_double) vals_d[i - 1] = left_d * right_d;
                    else vals[i - 1] = left * right;
                } else if (val_type[i] == __op_div__) {
                    // With a zero divisor nothing is written, so the left operand stays as the
                    // result: 7/0 gives 7. Integer division truncates, so 7/2 gives 3.
                    if (use_double && right_d != 0) vals_d[i - 1] = left_d / right_d;
                    else if (!use_double && right != 0) vals[i - 1] = left / right;
                } else if (val_type[i] == __op_mod__) {
                    // In double mode %, & and | work on the operands cast to int, so 7.5 % 2 gives
                    // 1.
                    if (use_double && right_d != 0) vals_d[i - 1] = (int) left_d % (int) right_d;
                    else if (!use_double && right != 0) vals[i - 1] = left % right;
                } else if (val_type[i] == __op_and__) {
                    if (use_double) vals_d[i - 1] = (int) right_d & (int) left_d;
                    else vals[i - 1] = left & right;
                } else if (val_type[i] == __op_or__) {
                    if (use_double) vals_d[i - 1] = (int) right_d | (int) left_d;
                    else vals[i - 1] = left | right;
                }

                // The result sits in the left operand's slot; the operator and right operand are
                // removed by shifting the tail left by two.
                val_type[i - 1] = 0;
                arr_len -= 2;
                for (; i < arr_len; i++) {
                    if (use_double) vals_d[i] = vals_d[i + 2];
                    else vals[i] = vals[i + 2];
                    val_type[i] = val_type[i + 2];
                }
                i = -1;
            }
        }
        // Callers ignore this count and read slot 0.
        return arr_len;
    }

    //Read expression to the value
    public static double str_evaluate_double(String src) {
        // The char count is passed as the end index, which matches the byte count when every char
        // encodes to one byte, as in ASCII expressions.
        return str_evaluate_double  (src.getBytes(), 0, src.length());
    }

    /**
     * src_len is an end index, not a length: str_parse reads bytes from start_pos up to but not
     * including src_len.
     */
    public static double str_evaluate_double(byte src[], int start_pos, int src_len) {
        //Convert to values
        src_len = str_parse(src, start_pos, src_len);
        //Perform operations in the expression
        evaluate(val_types, src_len, true);
        // An empty expression leaves the 0 that str_parse stored here.
        return vals_d[0];
    }


    /**
     * Integer counterpart: decimals keep only their whole part, and functions follow the
     * hundredths rule in evaluate.
     */
    public static int str_evaluate(String src) {
        return str_evaluate(src.getBytes(), 0, src.length());
    }

    //Read expression to the value
    public static int str_evaluate(byte src[], int start_pos, int src_len) {
        //Convert to values
        src_len = str_parse(src, start_pos, src_len);
        //Perform operations in the expression
        evaluate(val_types, src_len, false);
        return vals[0];
    }

    //Parse text expression
    private static int str_parse(byte src[], int start_pos, int src_len) {
        vals[0] = 0; //An empty expression gives 0
        vals_d[0] = 0;
        // An empty range yields 0 tokens, so evaluate does nothing and slot 0 keeps the 0 set
        // above.
        if (src_len <= start_pos) return 0;

        int i = 0;
        int dv = src[start_pos];
        int i_max = src_len;

        // A single digit is stored directly as one number token.
        if (src_len == start_pos + 1) {
            if (dv >= '0' && dv <= '9') {
                //One numeric char
                vals[0] = dv - '0';
                vals_d[0] = dv - '0';
                val_types[0] = __op_num__;
                return 1;
            }
        }

        //Initialize
        if (dv == '+' || dv == '-') {
            // A leading sign gets a 0 in front so it becomes a binary operation: "+5" is parsed as
            // 0 + 5.
            vals[i] = 0;
            vals_d[i] = 0;
            val_types[i] = __op_num__;
            i++;
        }

        //Parse string
        for (; start_pos < i_max; start_pos++) {
            int c = src[start_pos];
            // Whitespace, and any byte no rule below matches, such as a lone '=' or '!', an
            // unknown letter or a capital, is skipped without making a token.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
            } else if (c >= '0' && c <= '9') { //Number
                int int_part = 0;
                double fraction = 0;
                // Reads digits and at most one '.' with its digits; the first other byte ends the
                // number. "12.5" stores 12 in vals and 12.5 in vals_d.
                for (; start_pos < i_max; start_pos++) {
                    c = src[start_pos];
                    if (c >= '0' && c <= '9') {
                        int_part = int_part * 10 + c - '0';
                    } else if (c == '.') { //Fraction
                        start_pos++;
                        double place = 10;
                        for (; start_pos < i_max; start_pos++) {
                            c = src[start_pos];
                            if (c >= '0' && c <= '9') {
                                fraction += (c - '0') / place;
                                place *= 10;
                            } else break;
                        }
                        break;
                    } else break;
                }
                // Step back onto the byte that ended the number, since the outer loop advances
                // once more.
                start_pos--;
                vals[i] = int_part;
                vals_d[i] = int_part;
                vals_d[i] += fraction;
                val_types[i++] = __op_num__;
            } else if (c == '+') {//Operations
                val_types[i++] = __op_plus__;
            } else if (c == '-') {
                // A '-' at the start or right after '(' is a sign, so a 0 is inserted before it:
                // "(-3)" becomes (0 - 3).
                if (i <= 0 || val_types[i - 1] == __op_bracket_open__) { //Sign operations
                    vals[i] = 0;
                    vals_d[i] = 0;
                    val_types[i] = __op_num__;
                    i++;
                }
                val_types[i++] = __op_minus__;
            } else if (c == '*') {
                val_types[i++] = __op_mult__;
            } else if (c == '/') {
                val_types[i++] = __op_div__;
            } else if (c == '%') {
                val_types[i++] = __op_mod__;
            } else if (c == '(') { //Brackets
                val_types[i++] = __op_bracket_open__;
            } else if (c == ')') {
                val_types[i++] = __op_bracket_close__;
            } else if (c == '^') { //Power
                val_types[i++] = __op_power__;
            } else if (c == '=' && start_pos + 1 < i_max && src[start_pos + 1] == '=') { //Logic operations
                val_types[i++] = __op_equ_equ__;
                start_pos++;
            } else if (c == '!' && start_pos + 1 < i_max && src[start_pos + 1] == '=') {
                val_types[i++] = __op_not_equ__;
                start_pos++;
            } else if (c == '>' && start_pos + 1 < i_max && src[start_pos + 1] == '=') {
                val_types[i++] = __op_gt_equ__;
                start_pos++;
            } else if (c == '<' && start_pos + 1 < i_max && src[start_pos + 1] == '=') {
                val_types[i++] = __op_lt_equ__;
                start_pos++;
            } else if (c == '&' && start_pos + 1 < i_max && src[start_pos + 1] == '&') {
                val_types[i++] = __op_and_and__;
                start_pos++;
            } else if (c == '|' && start_pos + 1 < i_max && src[start_pos + 1] == '|') {
                val_types[i++] = __op_or_or__;
                start_pos++;
            } else if (c == '>') {
                val_types[i++] = __op_gt__;
            } else if (c == '<') {
                val_types[i++] = __op_lt__;
            } else if (c == '&') {
                val_types[i++] = __op_and__;
            } else if (c == '|') {
                val_types[i++] = __op_or__;
            } else if (c >= 'a' && c <= 'z') {//Functions
                // The next three bytes, or 0 past the end, let names be matched in place;
                // four-letter names are tested before three-letter ones, and a name such as
                // "sin(30)" waits for its bracket to collapse.
                int c2 = (start_pos + 1 < i_max) ? src[start_pos + 1] : 0;
                int c3 = (start_pos + 2 < i_max) ? src[start_pos + 2] : 0;
                int c4 = (start_pos + 3 < i_max) ? src[start_pos + 3] : 0;
                if (c == 's' && c2 == 'q' && c3 == 'r' && c4 == 't') {
                    val_types[i++] = __op_sqrt__;
                    // Skip the rest of the name; the loop's own increment moves past its first
                    // letter.
                    start_pos += 3;
                } else if (c == 'c' && c2 == 'b' && c3 == 'r' && c4 == 't') {
                    val_types[i++] = __op_cbrt__;
                    start_pos += 3;
                } else if (c == 'a' && c2 == 's' && c3 == 'i' && c4 == 'n') {
                    val_types[i++] = __op_asin__;
                    start_pos += 3;
                } else if (c == 'a' && c2 == 'c' && c3 == 'o' && c4 == 's') {
                    val_types[i++] = __op_acos__;
                    start_pos += 3;
                } else if (c == 'a' && c2 == 't' && c3 == 'a' && c4 == 'n') {
                    val_types[i++] = __op_atan__;
                    start_pos += 3;
                } else if (c == 's' && c2 == 'i' && c3 == 'n') {
                    val_types[i++] = __op_sin__;
                    start_pos += 2;
                } else if (c == 'c' && c2 == 'o' && c3 == 's') {
                    val_types[i++] = __op_cos__;
                    start_pos += 2;
                } else if (c == 't' && c2 == 'a' && c3 == 'n') {
                    val_types[i++] = __op_tan__;
                    start_pos += 2;
                } else if (c == 'l' && c2 == 'o' && c3 == 'g') {
                    val_types[i++] = __op_loge__;
                    start_pos += 2;
                }
            }
        }
        // i is the number of tokens written, which evaluate takes as the list length.
        return i;
    }

}
