/*
 * Runs a 50-question multiple-choice vocabulary quiz inside a smart_popup list, acting as the
 * list's data adapter. load reads vocab.txt through smart_str, opens the list and calls reset,
 * which fills two parallel 300-entry arrays: line_ques holds a vocab line index per row and
 * line_stat holds that row's state. smart_popup then calls list_row_layout per row to draw it from
 * those arrays, and list_on_click changes the states when an option is tapped and updates the
 * score shown in the title. load must run first, since it sets parent_activity and the word count
 * that question generation depends on.
 */
package wali.bndict1;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.PopupWindow;

public class VocabView implements smart_popup.data_adapter {
        /**
         * Row states: question rows use 1 to 3, option rows use 4 to 7, and 0 marks a spacer or a
         * locked unchosen option; "corrected" and "wronged" mean already answered.
         */
        private final int __line_none__             = 0;
        private final int __line_question__         = 1;
        private final int __line_question_corrected__ = 2;
        private final int __line_question_wronged__  = 3;
        private final int __line_option_correct__    = 4;
        private final int __line_option_wrong__      = 5;
        private final int __line_option_corrected__  = 6;
        private final int __line_option_wronged__    = 7;
        private final int __max_word__               = 1000;
        private final int __max_questions__          = 50;
        private Activity parent_activity             = null;
        private final int home_title_color           = 0xff608060;
        private final int popup_title_color          = 0xff606080;
        int gl_vocab_word_count                      = 0;
        /**
         * Six rows per question, so index = question * 6 + position, where position 0 is the
         * question, 1 to 4 are options and 5 is the spacer.
         */
        private int[] line_stat                      = new int[__max_questions__ * 6];
        private int[] line_ques                      = new int[__max_questions__ * 6];
        private int answer_count                     = 0;
        private int answer_correct_count             = 0;
        private final boolean is_root_view           = false;
        private long t_back_press                    = 0;
        private Drawable list_row_correct_icon       = null;
        private Drawable list_row_wrong_icon         = null;
        /**
         * Shared 256-byte scratch buffers reused for every row, so each row's text is copied out
         * before the next read.
         */
        private byte[] list_row_word                 = new byte[256];
        private byte[] list_row_meaning              = new byte[256];
        private char list_row_convert_char[]         = new char[256];
        private boolean list_row_icons_loaded        = false;

        public void load(Activity activity, PopupWindow.OnDismissListener dismiss_listener) {
                parent_activity                      = activity;

                // Must run before list setup, because every row later reads its word and meaning
                // from this loaded file by line index.
                smart_str.file_load(parent_activity, 0, "vocab.txt");
                gl_vocab_word_count                  = smart_str.file_line_count();

                smart_popup.init(parent_activity, this);

                // The title string sets the left, center and right title entries that
                // list_on_click handles; the banner ad id is passed only when no purchase was
                // made.
                smart_popup.show_list(
                        20,
                        "[Back][Vocabulary Test][Reset]",
                        home_title_color,
                        inapp_purchase_agent.has_purchased() ? null : inapp_purchase_agent.get_banner_ad_id(),
                        null,
                        dismiss_listener
                        );

                reset(true);
        }

        public void update_score() {
                smart_popup.change_title(
                        false,
                        smart_popup.__list_title_center__,
                        answer_count > 0 ? "Score: " + String.valueOf(answer_correct_count) + " / " + String.valueOf(answer_count) : "Vocabulary Test"
                        );
        }

        /**
         * Scales Math.random() to 0..999999 and takes it modulo limit, e.g. 0.4567891 gives 456789
         * and, with limit 4, 1. A limit of zero or less returns 0, which covers an empty vocab
         * file.
         */
        int new_rand(int limit) {
                if(limit <= 0) {
                        return 0;
                }

                return (((int)(Math.random() * 1000000)) & 0x7FFFFFFF) % limit;
        }

        // each question takes 6 rows: the question, four options and a spacer
        void generate_vocab_questions() {
                int i, j, k;
                int q, a;
                int idx;
                int word;

                for(i = 0; i < __max_questions__; i++) {
                        idx                          = i * 6;
                        a                            = new_rand(4);
                        q                            = 0;

                        // Draws up to 10 random words, rejecting duplicates of options already
                        // chosen for this question, and stops as soon as four distinct words are
                        // found.
                        for(j = 0; j < 10 && q < 4; j++) {
                                word                  = new_rand(gl_vocab_word_count);

                                for(k = 0; k < q; k++) {
                                        if(line_ques[idx + 1 + k] == word) {
                                                break;
                                        }
                                }
                                if(k >= q) {
                                        line_ques[idx + 1 + q] = word;
                                        line_stat[idx + 1 + q] = __line_option_wrong__;

                                        q++;
                                }
                        }

                        // The question shows the word of option a, so exactly that option is
                        // marked correct while the other three keep the wrong state.
                        line_ques[idx]               = line_ques[idx + 1 + a];
                        line_stat[idx]               = __line_question__;

                        line_stat[idx + 1 + a]       = __line_option_correct__;

                        line_stat[idx + 5]           = __line_none__;
                }
        }

        public void reset(boolean update) {
                generate_vocab_questions();

                // Counters are cleared after regeneration; update_score then shows the plain title
                // because answer_count is zero.
                answer_correct_count                 = 0;
                answer_count                         = 0;

                update_score();

                if(update) {
                        smart_popup.refresh(false, true);
                }
        }

        public void update_view() {
                smart_popup.refresh(false, false);
        }

        /**
         * Widens each byte to one char with no charset decoding, and clamps len to the 256-char
         * buffer. The returned array is the shared buffer, so callers turn it into a String at
         * once.
         */
        private char[] list_row_bytes_to_chars(byte[] bytes, int len) {
                int i;

                if(len > list_row_convert_char.length) {
                        len                          = list_row_convert_char.length;
                }

                for(i = 0; i < len; i++) {
                        list_row_convert_char[i]     = (char)bytes[i];
                }

                return list_row_convert_char;
        }

        @Override
        public boolean list_row_layout(int list_id, final int row, smart_popup.list_row li) {
                int row_state, line_ques_id;
                int j;
                int len, meaning_len;

                // Icons are loaded on the first layout call, when parent_activity is known to be
                // set.
                if(!list_row_icons_loaded) {
                        list_row_icons_loaded        = true;
                        list_row_correct_icon        = parent_activity.getResources().getDrawable(R.drawable.correct);
                        list_row_wrong_icon          = parent_activity.getResources().getDrawable(R.drawable.wrong);
                }

                if(row < 0) return false;
                if(row >= line_stat.length) return false;

                row_state                            = line_stat[row];
                line_ques_id                         = line_ques[row];

                // The row's position inside its six-row group decides how it is drawn.
                j                                    = row % 6;

                li.font_size_no                      = 1;
                li.prototype                         = 0;

                if(j == 5/*options end*/) {
                        li.bk_color                  = 0xffffffff;

                        return true;
                }

                li.txt2_color                        = 0xffff0000;

                // Field 0 of the '#'-separated line is the word; its length is reused below for
                // both the question text and a wrong answer's side label.
                len                                  = smart_str.file_line_read(line_ques_id, list_row_word, list_row_word.length, '#', 0);

                if(j == 0/*question*/) {
                        // Numbers questions from 1, e.g. row 12 is in group 2 and is shown as "3.
                        // word".
                        li.txt1                      = String.valueOf(row / 6 + 1) + ". " + String.valueOf(list_row_bytes_to_chars(list_row_word, len), 0, len);

                        if(row_state == __line_question_corrected__ || row_state == __line_question_wronged__) {
                                li.long_clickable    = true;
                                li.prototype         = smart_popup.__list_row_prototype_single_with_right_image__;

                                li.img               = row_state == __line_question_corrected__ ? list_row_correct_icon : list_row_wrong_icon;
                        }

                        return true;
                }

                // Field 1 is the meaning, decoded as UTF-8 and shown in the alternate font; if
                // decoding throws, the exception message is shown instead.
                meaning_len                          = smart_str.file_line_read(line_ques_id, list_row_meaning, list_row_meaning.length, '#', 1);
                li.bk_color                          = 0xffffffff;
                try {
                        li.txt1                      = new String(list_row_meaning, 0, meaning_len, "utf-8");
                        li.txt1_alt_font             = true;
                } catch(Exception e) {
                        li.txt1                      = e.getMessage();
                }

                // A wrong pick shows red with the option's own word in the right 30 percent, so
                // the user sees which word the chosen meaning belongs to.
                if(row_state == __line_option_wronged__/*incorrect selection*/) {
                        li.prototype                 = smart_popup.__list_row_prototype_dual_horz__;
                        li.horz_divider_percentage   = 70;

                        li.bk_color                  = 0xffffa0a0;

                        li.txt2                      = String.valueOf(list_row_bytes_to_chars(list_row_word, len), 0, len);

                        li.long_clickable            = true;
                } else if(row_state == __line_option_corrected__/*correct selection*/) {
                        li.long_clickable            = true;

                        li.bk_color                  = 0xffa0ffa0;
                } else if(row_state == __line_option_correct__) {
                        li.clickable                 = true;

                } else if(row_state == __line_option_wrong__) {
                        li.clickable                 = true;
                }

                return true;
        }

        @Override
        public boolean list_on_click(int list_id, int item_id, boolean long_click) {
                int row_state, row_first, row;
                boolean correct;

                // The three title entries: the left one exits, the center one (the score label)
                // does nothing and the right one resets.
                if(item_id == smart_popup.__list_title_left__) {
                        smart_popup.exit_view(false);

                        return true;
                }

                if(item_id == smart_popup.__list_title_center__) {
                        return true;
                }

                if(item_id == smart_popup.__list_title_right__) {
                        reset(true);

                        return true;
                }

                // Title ids are checked first, so only ids in 0..299 reach the row-state lookup.
                if(item_id < 0) return true;
                if(item_id >= line_stat.length) return true;

                row_state                            = line_stat[item_id];

                if(long_click) return true;

                // Clicks on question rows, spacers and options of an answered group are ignored,
                // so each question counts at most once.
                if(row_state != __line_option_correct__ && row_state != __line_option_wrong__) {
                        return true;
                }

                correct                              = row_state == __line_option_correct__;

                // Rounds down to the group's question row, e.g. item 14 gives 12.
                row_first                            = item_id - item_id % 6;

                // Locks the whole group: the true answer becomes "corrected" so it shows green
                // even after a wrong pick, and every other row drops to 0 and loses clickability.
                for(row = 0; row < 6; row++) {
                        line_stat[row_first + row]   = line_stat[row_first + row] == __line_option_correct__ ? __line_option_corrected__ : __line_none__;
                }

                // Question and chosen option are set after the loop so they override the states it
                // just wrote.
                line_stat[row_first]                 = correct ? __line_question_corrected__ : __line_question_wronged__;
                line_stat[item_id]                   = correct ? __line_option_corrected__ : __line_option_wronged__;

                answer_count++;
                if(correct) {
                        answer_correct_count++;
                }

                update_score();

                // Because each question is counted once per reset, this fires when the 50th
                // question is answered.
                if(answer_count >= __max_questions__) {
                        smart_popup.show_message_dialog(
                                0,
                                "Test complete",
                                "Your score: " + String.valueOf(answer_correct_count) + " / " + String.valueOf(answer_count) + "\r\n\r\n",
                                "[Back][Reset:mreset]",
                                null
                                );
                }

                smart_popup.refresh(false, false);

                return true;
        }

        @Override
        public void popup_on_click(String button, String input_values) {
                // Reacts only to "treset" or to the dialog's "mreset" button; any other button
                // leaves the quiz untouched.
                if(!button.equalsIgnoreCase("treset") && !button.equalsIgnoreCase("mreset")) {
                        return;
                }

                update_score();

                reset(true);
        }

        @Override
        public int list_row_count(int list_id) {
                // Always 300 rows, whatever the size of the vocab file.
                return line_stat.length;
        }

        @Override
        public int list_on_input_change(int input_id, String value) {
                return 0;
        }
}
