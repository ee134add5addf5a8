/*
 * Builds and shows popup windows and list layouts for one Android Activity from bracketed
 * description strings, and routes every tap back to a single data_adapter object. init must run
 * first: it stores the Activity and adapter in static fields, reads the screen size and creates
 * four reusable PopupWindows, and the public show_ methods return silently until then.
 * show_input_dialog, show_message_dialog and show_menu parse strings such as "[label:action]" into
 * shared static buffers and tag each button with a "inp.", "msg." or "mnu." prefix; handle_click
 * strips the prefix and forwards to popup_on_click. List screens use two BaseAdapters, the main
 * list with id 0 and the popup list with popup_list_id, whose rows list_row_view lays out from a
 * list_row the adapter fills; row and title taps arrive as "list_id,item" tags and go to
 * list_on_click. All state is static, so there is at most one dialog of each kind and one popup
 * list at a time.
 */
package wali.bndict1;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class smart_popup
{
    /**
     * The Activity given to init; every view and popup is built on it, and its getCurrentFocus()
     * is the anchor used when a caller passes a null view.
     */
    private static Activity parent_context;
    /**
     * Set only by init; the show_ methods, generate_list_layout and the two view factories return
     * early while it is false.
     */
    private static boolean smart_popup_initiated;
    /**
     * Each PopupWindow is created once in init and reused; every show call swaps in a new content
     * view, so showing a second dialog of the same kind replaces the first.
     */
    private static PopupWindow popup_list;
    private static PopupWindow popup_menu;
    private static PopupWindow popup_input;
    private static PopupWindow popup_msg;

    /**
     * The two layouts generate_list_layout rebuilds in place; refresh, change_title and show_list
     * find the ListView and the title views inside them by id.
     */
    private static LinearLayout popup_list_layout;
    private static LinearLayout main_list_layout;

    /**
     * Screen size in pixels, read once in init; every dialog width, percentage width and row width
     * below is derived from these two values.
     */
    private static int display_width_px;
    private static int display_height_px;
    /**
     * Clamped to 1..3 by init and used here only to cap the input dialog's side margin.
     */
    private static float display_density;
    private static int display_sdk_version = 1;

    /**
     * Optional typeface loaded from the assets in init; null when loading fails, and then
     * list_row_view never sets a typeface on any row.
     */
    private static Typeface list_font_alt;
    /**
     * Multiplies the row font size for text drawn with the alternative font: a 16sp row becomes
     * (int)(1.2*16) = 19sp.
     */
    private static float list_font_alt_scale = 1.2f;
    /**
     * Both arrays are indexed by list_font_current: index 1 gives 16sp text and 4px top and bottom
     * padding per row.
     */
    private static int[] list_font_sizes = { 14, 16, 18, 20 };
    private static int[] list_row_y_paddings = { 2, 4, 6, 8 };
    private static int list_font_current = 0;

    private static LinearLayout input_dlg_layout;
    /**
     * Caps how many bracket groups a parse keeps and how many input fields handle_click reads
     * back; it is also the id offset for input fields, so field i has id i+200.
     */
    public static final int __max_input_count__ = 200;
    /**
     * Scratch buffers shared by every parse in this class; each show_ call overwrites them, so
     * their contents only hold for the call that filled them.
     */
    private static String[] str_parse = new String[__max_input_count__];
    private static String[] str_parse2 = new String[__max_input_count__];

    /**
     * Public colours read while views are built, so a change affects only views created
     * afterwards.
     */
    public static int color_separator = Color.GRAY;
    public static int color_text = Color.DKGRAY;
    public static int color_bk_selected = Color.rgb(128, 128, 64);
    public static int color_text_selected = Color.WHITE;

    /**
     * List id the popup adapter passes to the data_adapter; show_list sets it before building the
     * layout.
     */
    private static int popup_list_id;

    /**
     * Bits combined into the form themes below and tested with & by the dialog methods;
     * __form_theme_black_fullscreen__ is 0x03, with both bits set.
     */
    private static final int __form_background_black__ = 0x01;
    private static final int __form_size_fullscreen__  = 0x02;

    public static final int __form_theme_white__            = 0;
    public static final int __form_theme_black__            = __form_background_black__;
    public static final int __form_theme_white_fullscreen__ = __form_size_fullscreen__;
    public static final int __form_theme_black_fullscreen__ =  __form_background_black__ | __form_size_fullscreen__;

    /**
     * Row prototype bits: 0x08 adds a second text, 0x10 stacks the two texts vertically, 0x20 adds
     * a left image and 0x40 a right image, so 0x58 is 0x40|0x10|0x08. list_row_view matches 0x01
     * only as an exact value, as a full-width image row.
     */
    public static final int __list_row_prototype_single__    = 0x00;
    public static final int __list_row_prototype_single_image__  = 0x01;
    public static final int __list_row_prototype_dual_horz__ = 0x08;
    private static final int __list_row_two_item__ = __list_row_prototype_dual_horz__;
    private static final int __list_row_align_vert__ = 	0x10;
    public static final int __list_row_prototype_dual_vert__ = 	0x18;
    private static final int __list_row_left_image__  = 	0x20;
    public static final int __list_row_prototype_single_with_left_image__  = 	0x20;
    private static final int __list_row_right_image__ = 	0x40;
    public static final int __list_row_prototype_single_with_right_image__   = 	0x40;
    public static final int __list_row_prototype_dual_horz_with_left_image__ = 	0x28;
    public static final int __list_row_prototype_dual_horz_with_right_image__ = 0x48;
    public static final int __list_row_prototype_dual_vert_with_left_image__  = 	0x38;
    public static final int __list_row_prototype_dual_vert_with_right_image__ = 		0x58;

    /**
     * __list_body_id__ marks the ListView inside a list layout; the title ids mark the title
     * columns and are also passed to list_on_click as item_id when a column is tapped.
     */
    public static final int __list_body_id__ = 10000000;
    public static final int __list_body2_id__ = 10000101;
    public static final int __list_mid_title_layout_id__ = 10000100;
    public static final int __list_title_layout_id__ = 10000001;
    public static final int __list_title_left__      = 10000002;
    public static final int __list_title_center__    = 10000003;
    public static final int __list_title_right__     = 10000004;

    private static int color_bk_clicked = Color.GRAY;

    /**
     * One listener serves every clickable view built here; the view's tag string alone decides
     * what handle_click does.
     */
    private static View.OnClickListener self_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handle_click(false, v);
        }
    };

    /**
     * Returning true consumes the long press, so the same touch does not also fire the plain click
     * listener.
     */
    private static View.OnLongClickListener self_long_click_listener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            handle_click(true, v);
            return true;
        }
    };

    // Tags are either "mnu.", "inp.", "msg." + action, or "list_id,item" for list rows and titles
    private static void handle_click(boolean is_long_click, View v)
    {
        // Every tag set in this class is a String; a view with no tag or an empty tag is ignored.
        String tag = (String)v.getTag();
        if (tag == null || tag.length() <= 0)
            return;

        // Collect all input field values as "[value1][value2]..."
        String str_input = ""; EditText etInput;
        // Only input dialog buttons carry "inp." tags, so only they gather values. Fields are
        // looked up by id i+200 in the last built input_dlg_layout and the loop stops at the first
        // id not found, so two fields holding "abc" and "42" give "[abc][42]".
        if (tag.startsWith("inp.")) {
            for (int i = 0; i < __max_input_count__; i++) {
                try {
                    etInput = (EditText) input_dlg_layout.findViewById(i+__max_input_count__);
                    if (etInput != null)
                        str_input += "[" + etInput.getText().toString() + "]";
                    else
                        break;
                } catch (Exception ex) {
                    break;
                }
            }
        }

        if (tag.startsWith("mnu.") || tag.startsWith("inp.") || tag.startsWith("msg.")) {
            try {
                // Dismissal happens before the callback; since each kind reuses one PopupWindow, a
                // popup of the same kind shown from inside popup_on_click would otherwise be
                // closed straight away.
                if (tag.startsWith("mnu.") && popup_menu != null)
                    popup_menu.dismiss();
                else if (tag.startsWith("inp.") && popup_input != null)
                    popup_input.dismiss();
                else if (tag.startsWith("msg.") && popup_msg != null)
                    popup_msg.dismiss();
            } catch (Exception ex) {

            }
            try {
                // substring(4) drops the four-character prefix, so a "mnu.open" tag reaches the
                // adapter as "open"; str_input stays empty for menus and messages. Exceptions
                // thrown by the adapter are swallowed.
                parent_adapter.popup_on_click(tag.substring(4), str_input);
            } catch (Exception ex) {

            }
            return;
        }

        // List tags look like "3,17", meaning list 3, item 17; comma <= 0 rejects a tag with no
        // comma or with nothing before it.
        int comma = tag.indexOf(',');
        if (comma <= 0)
            return;

        boolean keep_popup_open = false;
        try {
            int list_id = Integer.parseInt(tag.substring(0, comma));
            int item_id = Integer.parseInt(tag.substring(comma+1));

            // The adapter returns true to keep the popup list open. List 0 is the main list, which
            // has no popup to close. A number that fails to parse or an adapter exception skips
            // the dismissal.
            keep_popup_open =
                    parent_adapter.list_on_click(list_id, item_id, is_long_click);
            if (list_id != 0 && keep_popup_open == false)
                popup_list.dismiss();

        } catch (Exception e) {

        }
    }

    /**
     * Takes an index into list_font_sizes, 0..3; out-of-range values return false and keep the
     * current size. Rows already shown change only when their views are rebuilt, for example
     * through refresh.
     */
    public static boolean set_font_size_no(int font_size)
    {
        if (font_size < 0)
            return false;
        if (font_size >= list_font_sizes.length)
            return false;
        list_font_current = font_size;
        return true;
    }


    /**
     * Must run before any other call here. Calling it again replaces the adapter and creates new
     * PopupWindows, and the old ones are no longer reachable from this class.
     */
    public static void init(Activity act, data_adapter dt_adapter)
    {
        parent_context = act;
        parent_adapter = dt_adapter;
        smart_popup_initiated = true;

        display_sdk_version = Build.VERSION.SDK_INT;
        display_density = act.getResources().getDisplayMetrics().density;
        // A density of 0.75 becomes 1.0 and one of 4.0 becomes 3.0.
        if (display_density < 1.0f)
            display_density = 1.0f;
        if (display_density > 3.0f)
            display_density = 3.0f;

        display_width_px = act
                .getResources()
                .getDisplayMetrics()
                .widthPixels;

        display_height_px = act
                .getResources()
                .getDisplayMetrics()
                .heightPixels;

        // The dialog popups are focusable so their EditTexts can receive keyboard input.
        popup_menu = new PopupWindow(parent_context);
        popup_menu.setFocusable(true);
        popup_menu.setBackgroundDrawable(parent_context.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));

        popup_msg = new PopupWindow(parent_context);
        popup_msg.setFocusable(true);
        popup_msg.setBackgroundDrawable(parent_context.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));

        popup_input = new PopupWindow(parent_context);
        popup_input.setFocusable(true);
        popup_input.setBackgroundDrawable(parent_context.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));

        main_list_layout = new LinearLayout(parent_context);
        popup_list_layout = new LinearLayout(parent_context);
        popup_list = new PopupWindow(parent_context);
        popup_list.setFocusable(true);
        popup_list.setBackgroundDrawable(parent_context.getResources().getDrawable(android.R.drawable.editbox_dropdown_light_frame));

        // A missing or unreadable asset throws; the font is left null and every row uses the
        // default typeface.
        try {
            list_font_alt = Typeface.createFromAsset(parent_context.getApplicationContext().getAssets(), "fonts/alt.ttf");
        } catch (Exception e1) {
            list_font_alt = null;
        }

    }




    // values_labels_flags: "[label:value:hint:num][...]", bottom_menus_flags: "[label:action][...]"
    public static void show_input_dialog(int flags, String title
            , String values_labels_flags
            , String bottom_menus_flags
            , View v)
    {
        // Returns without showing anything before init or when no fields are described.
        if (!smart_popup_initiated)
            return;
        if (values_labels_flags == null || values_labels_flags.length() <= 0)
            return;

        // Kept in a static field because handle_click later reads the field values back from this
        // layout by id.
        input_dlg_layout = new LinearLayout(parent_context);
        input_dlg_layout.setOrientation(LinearLayout.VERTICAL);
        boolean is_flag_bkg_black = ((flags & __form_background_black__) != 0);

        if (is_flag_bkg_black)
            input_dlg_layout.setBackgroundColor(Color.BLACK);

        final int txt_color = (is_flag_bkg_black) ? Color.LTGRAY : Color.DKGRAY;
        boolean is_flag_fullscreen = ((flags & __form_size_fullscreen__) != 0);
        final ScrollView sv = new ScrollView(parent_context);
        sv.setScrollbarFadingEnabled(false);

        // On a 1080x1920 screen without the fullscreen bit, the dialog is 900px wide and at most
        // 1536px tall.
        int dlg_width = (is_flag_fullscreen) ? display_width_px : (display_width_px * 5) / 6;
        int dlg_title_height = 0;
        int dlg_scroll_bottom_height = 0;
        int dlg_scroll_content_height = 0;
        int dlg_max_height = (is_flag_fullscreen) ? display_height_px : (display_height_px * 4)/5;


        // The title bar's height is measured so the scroll area below can be sized from what
        // remains.
        if (title != null && title.length() > 0) {
            TextView tc = new_text_view(101, title, 0, Gravity.CENTER, Color.WHITE,
                    14, 10, 10, 10, 10);
            tc.setClickable(false);
            tc.setBackgroundColor(Color.DKGRAY);
            input_dlg_layout.addView(tc,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            tc.measure(0,0);
            dlg_title_height = tc.getMeasuredHeight();
        }

        // value_count is kept at 1 or more so the dialog shows at least one field built from
        // str_parse[0], and is capped at the buffer length.
        int value_count = smart_str.str_to_array(values_labels_flags, '[', ']', str_parse, str_parse.length);
        if (value_count <= 0)
            value_count = 1;
        if (value_count > str_parse.length)
            value_count = str_parse.length;

        // Horizontal margin is a tenth of the screen width, capped at 30dp
        final int MAX_MARGIN = (int)(30f * display_density);
        int dlg_horz_margin = smart_popup.display_width_px / 10;
        if (dlg_horz_margin > MAX_MARGIN)
            dlg_horz_margin = MAX_MARGIN;
        LinearLayout ll = new LinearLayout(parent_context);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dlg_horz_margin, 10, dlg_horz_margin, 20);

        // Drawable resources chosen by theme: input_id0 for the fields, input_id1 for the buttons.
        int input_id0 = 0;
        int input_id1 = 0;

        if (is_flag_bkg_black) {
            input_id0 = android.R.drawable.alert_dark_frame;
            input_id1 = android.R.drawable.list_selector_background;
        }
        else {
            input_id0 = android.R.drawable.editbox_background_normal;
            input_id1 = android.R.drawable.btn_default_small;
        }

        for (int i = 0; i < value_count; i++) {
            // Splits one group on ':' into up to four parts and blanks the rest so all four
            // indexes are set: "[Count:5]" gives label "Count", value "5", an empty hint and a
            // text keyboard; a fourth part "num", in any case, selects a number keyboard.
            for (int i2 = smart_str.str_to_array(str_parse[i], ':', str_parse2, 4); i2 < 4; i2++)
                str_parse2[i2] = "";
            boolean is_flag_number_input = str_parse2[3].equalsIgnoreCase("num");

            // Widths are passed as pixels plus 100 (see new_text_view): with width 900 and margin
            // 90 the argument is 820, which is 720px, the space inside the margins.
            TextView tv = new_text_view(i+100, str_parse2[0], (dlg_width-(2*dlg_horz_margin))+100,
            Gravity.LEFT | Gravity.BOTTOM, txt_color, 14, 5, 10, 5, 5
            );
            // Field ids start at __max_input_count__, which is where handle_click reads them back.
            EditText etv = new_text_input(i + __max_input_count__, (is_flag_number_input) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT,
                    (dlg_width-(2 *dlg_horz_margin))+100, Gravity.CENTER,
                    txt_color, 14, 5, 7, 5, 7
            );
            etv.setBackgroundResource(input_id0);
            // An empty value leaves the field blank so the hint is visible.
            if (str_parse2[1].length() > 0)
                etv.setText(str_parse2[1]);
            etv.setHint(str_parse2[2]);

            ll.addView(tv, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ll.addView(etv, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        sv.addView(ll, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        input_dlg_layout.addView(sv);

        if (bottom_menus_flags != null && bottom_menus_flags.length() > 0) {
            LinearLayout bll = new LinearLayout(parent_context);
            bll.setOrientation(LinearLayout.HORIZONTAL);
            bll.setGravity(Gravity.CENTER);

            // The same parse buffer is reused for the buttons, since the field groups have all
            // been consumed by now.
            int icb = smart_str.str_to_array(bottom_menus_flags, '[', ']', str_parse, str_parse.length);
            if (icb <= 0)
                icb = 1;

            String str_icb_value, str_icb_label, str_icb_action;
            // Buttons share four fifths of the dialog width: a 900px dialog with two buttons gives
            // (4*900)/(5*2) = 360px each.
            int icbw = (4 * dlg_width) / (5 * icb);
            for (int i = 0; i < icb; i++) {
                str_icb_value = str_parse[i];
                // Text before the first ':' is the label and the rest the action; with no ':' the
                // action is "", and popup_on_click then receives an empty tag.
                int idx = str_icb_value.indexOf(':');
                if (idx < 0) {
                    str_icb_label = str_icb_value;
                    str_icb_action = "";
                } else {
                    str_icb_label = str_icb_value.substring(0, idx);
                    str_icb_action = str_icb_value.substring(idx+1);
                }

                final TextView tv =  new_text_view(i+100, str_icb_label, 25,
                        Gravity.CENTER, txt_color,14, 5, 15, 5, 15
                );
                tv.setBackgroundResource(input_id1);
                tv.setTag("inp." + str_icb_action);
                tv.setClickable(true);
                tv.setOnClickListener(self_click_listener);
                bll.addView(tv, icbw, LinearLayout.LayoutParams.WRAP_CONTENT);
            }

            bll.setPadding(0, 15, 0, (is_flag_fullscreen) ? 40 : 10);
            View vline = new View(parent_context);
            vline.setBackgroundColor(color_separator);
            // A 1px separator line sits above the button row.
            input_dlg_layout.addView(vline, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            input_dlg_layout.addView(bll, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Height reserved at the bottom: the 1px separator, the measured button row and 10px
            // of slack.
            bll.measure(0,0);
            dlg_scroll_bottom_height = 1 + bll.getMeasuredHeight();
            dlg_scroll_bottom_height += 10;
        }

        popup_input.setContentView(input_dlg_layout);
        popup_input.setWidth(dlg_width);
        // measure(0,0) is an unspecified measure, giving the scroll view's natural height with
        // every field in it.
        sv.measure(0, 0);
        dlg_scroll_content_height = sv.getMeasuredHeight();
        int dlg_height = dlg_max_height;
        // Fullscreen keeps the whole screen height and only shrinks the scroll area when the
        // content does not fit. Otherwise the total is clamped between a third of the screen and
        // dlg_max_height and the scroll area gets the rest, at least 60px: title 100, buttons 150
        // and fields 300 on a 1920px screen sum to 550, raised to 640, leaving 390.
        if (is_flag_fullscreen) {
            if ((dlg_scroll_content_height+dlg_title_height+dlg_scroll_bottom_height) > dlg_max_height)
                dlg_scroll_content_height = dlg_max_height-dlg_title_height-dlg_scroll_bottom_height;

        } else {
            int dlg_total_height = (dlg_scroll_content_height
                    +dlg_title_height+dlg_scroll_bottom_height);
            if (dlg_total_height > dlg_max_height)
                dlg_total_height = dlg_max_height;
            if (dlg_total_height < display_height_px / 3)
                dlg_total_height = display_height_px / 3;
            dlg_height = dlg_total_height;
            dlg_scroll_content_height = dlg_total_height-dlg_title_height-dlg_scroll_bottom_height;
            if (dlg_scroll_content_height < 60)
                dlg_scroll_content_height = 60;
        }
        // sv already has layout params because it was added to input_dlg_layout above.
        sv.getLayoutParams().height = dlg_scroll_content_height;
        popup_input.setHeight(dlg_height);
        // The anchor only supplies the window token; the dialog itself is centred on the screen.
        popup_input.showAtLocation((v!=null) ? v : parent_context.getCurrentFocus(), Gravity.CENTER, 0, 0);
    }

    /**
     * Works without init, since the Activity is passed in.
     */
    public static void show_toast(Activity act, final String msg, boolean is_long_duration)
    {
        Toast.makeText(act, msg, (is_long_duration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing before init.
     */
    public static void show_toast(final String msg, boolean is_long_duration)
    {
        if (!smart_popup_initiated)
            return;
        if (parent_context == null)
            return;
        Toast.makeText(parent_context, msg, (is_long_duration) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a title, a message and an optional button row on a light yellow or black background;
     * each button tap comes back as a "msg." tag.
     */
    public static void show_message_dialog(int flags, String title, String msg
    , String bottom_menus_flags, View v)
    {
        if (!smart_popup_initiated)
            return;

        // Nothing is shown unless both title and message are non-empty.
        if (title == null || msg == null || title.length() <= 0 || msg.length() <= 0)
            return;

        // Only the background bit of flags is read here; the width is always 90% of the screen.
        boolean is_flag_bkg_black = ((flags & __form_background_black__) != 0);
        int text_color = (is_flag_bkg_black) ? Color.LTGRAY : Color.BLACK;

        // On a 1080x1920 screen: width 972, minimum height 480 and maximum height 1280.
        int dlg_width = ( display_width_px * 9) / 10;
        int dlg_min_height = display_height_px / 4;
        int dlg_max_height = (display_height_px*2) / 3;

        int dlg_title_height = 0;
        int dlg_content_height = 0;
        int dlg_bottom_menu_height = 0;

        TextView tt = new_text_view(101, title, 0, Gravity.CENTER, Color.BLACK,
                16,  10, 10, 10, 10);
        tt.setBackgroundResource(android.R.drawable.btn_default_small);

        LinearLayout bll = null;
        if (bottom_menus_flags != null && bottom_menus_flags.length() > 0) {

            bll = new LinearLayout(parent_context);
            bll.setOrientation(LinearLayout.HORIZONTAL);
            bll.setGravity(Gravity.CENTER);

            int icb = smart_str.str_to_array(bottom_menus_flags, '[', ']', str_parse, str_parse.length);
            if (icb <= 0)
                icb = 1;

            String str_icb_value, str_icb_label, str_icb_action;
            for (int i = 0; i < icb; i++) {
                str_icb_value = str_parse[i];
                int idx = str_icb_value.indexOf(':');
                if (idx < 0) {
                    str_icb_label = str_icb_value;
                    str_icb_action = "";
                } else {
                    str_icb_label = str_icb_value.substring(0, idx);
                    str_icb_action = str_icb_value.substring(idx+1);
                }

                final TextView tv =  new_text_view(i+100, str_icb_label, 25,
                        Gravity.CENTER, Color.BLACK, 16, 5, 5, 5, 5
                );
                tv.setBackgroundResource(android.R.drawable.btn_default_small);
                tv.setTag("msg." + str_icb_action);
                tv.setClickable(true);
                tv.setOnClickListener(self_click_listener);
                // Each button gets an equal share of the width minus 20px: 972 with three buttons
                // gives 317px.
                bll.addView(tv,
                        (dlg_width-20)/icb,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }

        TextView tm = new_text_view(102, msg, 0,
                Gravity.LEFT|Gravity.CENTER_VERTICAL, text_color,
                14, 10, 5, 10, 5);
        tm.setLayoutParams(new LinearLayout.LayoutParams(
                dlg_width,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // These natural heights decide which of the three message layouts below is used.
        tt.measure(0,0); dlg_title_height = tt.getMeasuredHeight();
        tm.measure(0,0); dlg_content_height = tm.getMeasuredHeight();
        dlg_bottom_menu_height = 0;
        if (bll != null) {
            bll.measure(0,0); dlg_bottom_menu_height = bll.getMeasuredHeight();
        }

        LinearLayout root_layout = new LinearLayout(parent_context);
        root_layout.setOrientation(LinearLayout.VERTICAL);
        root_layout.setBackgroundColor((is_flag_bkg_black) ? Color.BLACK : Color.rgb(255, 255, 160));
        root_layout.addView(tt, dlg_width, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Long messages scroll, short ones are stretched to the minimum height
        if ((dlg_title_height+dlg_bottom_menu_height+dlg_content_height) > dlg_max_height) {
            // With title 100 and buttons 120 against a 1280px maximum, a message taller than
            // 1060px goes into a scroll view exactly 1060px tall.
            ScrollView msv = new ScrollView(parent_context);
            msv.setScrollbarFadingEnabled(false);
            msv.addView(tm, dlg_width, LinearLayout.LayoutParams.WRAP_CONTENT);
            root_layout.addView(msv, dlg_width, dlg_max_height-dlg_title_height-dlg_bottom_menu_height);
        } else if ((dlg_title_height+dlg_bottom_menu_height+dlg_content_height) < dlg_min_height) {
            // When the sum is below the minimum, the message view itself is stretched so the
            // dialog reaches dlg_min_height.
            root_layout.addView(tm, dlg_width, dlg_min_height-dlg_title_height-dlg_bottom_menu_height);
        } else {
            root_layout.addView(tm, dlg_width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        if (bll != null)
            root_layout.addView(bll, dlg_width, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The popup takes its size from this unconstrained measure of the whole layout, plus 10px
        // of height.
        root_layout.measure(0,0);

        popup_msg.setContentView(root_layout);
        popup_msg.setWidth(root_layout.getMeasuredWidth());
        popup_msg.setHeight(10+root_layout.getMeasuredHeight());
        popup_msg.showAtLocation((v!=null) ? v : parent_context.getCurrentFocus(), Gravity.CENTER, 0, 0);
    }

    // items: "[label:action][...]"
    public static void show_menu(final String items, int cur_selection, View v)
    {
        // Builds a scrolling list of "[label:action]" entries; cur_selection is the group index to
        // highlight, and a value matching no index highlights none.
        if (!smart_popup_initiated)
            return;

        LinearLayout msLayout = new LinearLayout(parent_context);
        msLayout.setFocusable(true);
        msLayout.setOrientation(LinearLayout.VERTICAL);

        final ScrollView sv = new ScrollView(parent_context);
        sv.setScrollbarFadingEnabled(false);
        int max_menu_width = 100;
        int actual_width = 100;

        // icm is the number of bracket groups; each is split on ':' into label and action.
        int icm = smart_str.str_to_array(items, '[', ']', str_parse, str_parse.length);
        for (int i = 0; i < icm; i++) {
            // A group with no parts is skipped; one without an action gets "", so its tap sends an
            // empty tag.
            int menu_count = smart_str.str_to_array(str_parse[i], ':', str_parse2, str_parse2.length);
            if (menu_count < 1)
                continue;
            if (menu_count < 2)
                str_parse2[1] = "";

            // A 1px separator goes before each entry after group 0.
            if (i > 0) {
                View vline = new View(parent_context);
                vline.setBackgroundColor(color_separator);
                msLayout.addView(vline, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            }

            int id = 101 + i;
            final TextView tv =  new_text_view(id, str_parse2[0],
                    0,
                    Gravity.LEFT,
                    Color.DKGRAY, 16,
                    20, 8, 20, 8
            );
            tv.setTag("mnu." + str_parse2[1]);
            tv.setClickable(true);
            tv.setOnClickListener(self_click_listener);
            if (i == cur_selection) {
                tv.setBackgroundColor(color_bk_selected);
                tv.setTextColor(color_text_selected);
            }
            else
                tv.setBackgroundResource(android.R.drawable.menuitem_background);
            // The widest entry decides the popup width; starting from 100, the popup is never
            // narrower than 200px.
            tv.measure(0, 0);
            if (tv.getMeasuredWidth() > max_menu_width)
                max_menu_width = tv.getMeasuredWidth();
            msLayout.addView(tv);
        }

        msLayout.measure(0, 0);
        // A widest entry of 340px gives 440px, under the 864px cap on a 1080px screen; the height
        // is the content plus 20px, capped at 70% of the screen height.
        actual_width = max_menu_width+100;
        if (actual_width > ((80 * display_width_px) / 100))
            actual_width = (80 * display_width_px) / 100;

        int imheight = 20 + msLayout.getMeasuredHeight();
        if (imheight > ((70 * display_height_px) / 100))
            imheight = (70 * display_height_px) / 100;

        sv.addView(msLayout, actual_width, LinearLayout.LayoutParams.WRAP_CONTENT);
        popup_menu.setContentView(sv);
        popup_menu.setWidth(actual_width);
        popup_menu.setHeight(imheight);
        // The menu sits at the bottom centre of the screen.
        popup_menu.showAtLocation((v!=null) ? v : parent_context.getCurrentFocus(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    // width: 1..100 is a percentage of the screen width, above 100 is (pixels + 100)
    private static TextView new_text_view(
            int id, String text, int width, int gravity, int color, int font_size,
            int padding_left, int padding_top, int padding_right, int padding_bottom
    ) {
        // Returns null before init. font_size is in sp and the paddings are in pixels.
        if (!smart_popup_initiated)
            return null;

        TextView tv = new TextView(parent_context);
        tv.setTextSize(font_size);
        tv.setId(id);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(gravity);

        // Width encoding: 1..100 is a percentage, so 50 on a 1080px screen gives 540px; above 100
        // is pixels plus 100, so 820 gives 720px; 0 or less keeps the text's natural width.
        if (width > 0 && width <= 100)
            tv.setWidth((width * smart_popup.display_width_px) / 100);
        else if (width > 100)
            tv.setWidth(width-100);

        tv.setPadding(padding_left, padding_top, padding_right, padding_bottom);

        return tv;
    }

    /**
     * Builds a single-line EditText with suggestions turned off; input_type 0 means plain text,
     * and width follows the same encoding as new_text_view. Returns null before init.
     */
    private static EditText new_text_input(int id, int input_type, int width, int gravity
            , int color, int font_size, int padding_left
            , int padding_top, int padding_right, int padding_bottom)
    {
        if (!smart_popup_initiated)
            return null;

        EditText etv = new EditText(parent_context);
        if (font_size > 0)
            etv.setTextSize(font_size);
        etv.setId(id);
        etv.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | ((input_type == 0) ? InputType.TYPE_CLASS_TEXT : input_type));
        etv.setText("");
        // This default hint shows unless the caller sets another one, as show_input_dialog does.
        etv.setHint("Tap here");
        etv.setSingleLine();

        etv.setBackgroundResource(android.R.drawable.editbox_background_normal);
        etv.setTextColor(color);
        etv.setGravity(gravity);

        if (width > 0 && width <= 100)
            etv.setWidth((width * smart_popup.display_width_px) / 100);
        else if (width > 100)
            etv.setWidth(width-100);
        else
            etv.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

        etv.setPadding(padding_left, padding_top, padding_right, padding_bottom);
        return etv;
    }

    /**
     * Rebuilds the main or popup layout as a title bar, an optional ad banner and a ListView bound
     * to the matching adapter, and returns it; returns null before init.
     */
    public static LinearLayout generate_list_layout(boolean is_main_view, int list_id, final String ltitle, int bk_title_color, String adUnitId)
    {
        if (!smart_popup_initiated) {
            return null;
        }

        LinearLayout lmlayout = (is_main_view) ? smart_popup.main_list_layout : popup_list_layout;

        ListView lst = new ListView(parent_context);
        lst.setAdapter((is_main_view) ? smart_popup.main_list_adapter : popup_list_adapter);
        lst.setId(__list_body_id__);
        lst.setScrollbarFadingEnabled(false);
        // Clearing first makes repeated calls replace the previous content instead of stacking
        // below it.
        lmlayout.removeAllViews();
        lmlayout.setOrientation(LinearLayout.VERTICAL);

        if (ltitle != null && ltitle.length() > 0) {

            LinearLayout tll = new LinearLayout(parent_context);
            tll.setOrientation(LinearLayout.HORIZONTAL);
            tll.setGravity(Gravity.CENTER_VERTICAL);
            tll.setBackgroundColor(bk_title_color);
            tll.setId(__list_title_layout_id__);

            // Title columns: left, center, right; a single column is centered across the full width
            int count_column = smart_str.str_to_array(ltitle, '[', ']', str_parse, str_parse.length);
            // Column placement: index 0 is left at 25% width, index 1 centred at 50%, index 2
            // right at 25%, and any further column 25% with id 0, so "[Back][Words][Menu]" fills
            // the bar; a lone column is centred across the full width.
            for (int i = 0; i < count_column; i++) {

                int iwidth = 0;
                int igravity = 0;
                int pl = 0, pr = 0;
                int itemid = 0;

                if (count_column == 1) {
                    itemid = __list_title_center__;
                    iwidth = 100;
                    igravity = Gravity.CENTER;
                    pl = 6;
                    pr = 6;
                } else {
                    if (i == 1) {
                        iwidth = 50;
                        igravity = Gravity.CENTER;
                        itemid = __list_title_center__;
                    }
                    else if (i == 2) {
                        iwidth = 25;
                        igravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                        itemid = __list_title_right__;
                        pl = 0;
                        pr = 6;
                    }
                    else if (i == 0) {
                        iwidth = 25;
                        igravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        itemid = __list_title_left__;
                        pl = 6;
                        pr = 0;
                    }
                    else {
                        itemid = 0;
                        iwidth = 25;
                        igravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                        pl = 6;
                        pr = 6;
                    }
                }

                View v;
                // A column named "input" or "input.num", in any case, becomes an EditText with the
                // same id, tag and listener as a text column.
                if (str_parse[i].equalsIgnoreCase("input"))
                    v = new_text_input(itemid, InputType.TYPE_CLASS_TEXT, iwidth, igravity,
                            Color.DKGRAY, 18, pl, 6, pr, 6);
                else if (str_parse[i].equalsIgnoreCase("input.num"))
                    v = new_text_input(itemid, InputType.TYPE_CLASS_NUMBER, iwidth, igravity,
                            Color.DKGRAY, 18, pl, 6, pr, 6);
                else {
                    v = new_text_view(itemid, str_parse[i], iwidth, igravity, Color.WHITE,
                            18, pl, 6, pr, 6);
                    // The centre column keeps normal weight and no menu background; the side
                    // columns are bold and look tappable.
                    if (i != 1)
                        ((TextView) v).setTypeface(null, Typeface.BOLD);
                }

                // Tapping a title column calls list_on_click with this list's id and the column's
                // title id as item_id, and a false return then closes the popup list unless
                // list_id is 0.
                v.setTag(String.valueOf(list_id) + ',' + String.valueOf(itemid));
                v.setOnClickListener(self_click_listener);
                if (i != 1) {
                    v.setBackgroundResource(android.R.drawable.menuitem_background);
                }
                tll.addView(v, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            }
            lmlayout.addView(tll, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // A Google Mobile Ads banner is placed between the title and the list when the unit id is
        // longer than 10 characters.
        if (adUnitId != null && adUnitId.length() > 10) {
            AdView adView = new AdView(parent_context);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            lmlayout.addView(adView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // The ListView goes last and takes the remaining height.
        lmlayout.addView(lst,
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lmlayout.setBackgroundColor(Color.WHITE);
        return lmlayout;
    }

    /**
     * idTitle is one of the title ids; EditText columns work too, since EditText is a TextView.
     * Any failure, such as calling before the layout exists, is ignored.
     */
    public static void change_title(boolean is_main_view, int idTitle, String new_title)
    {
        try {
            LinearLayout mll = (is_main_view) ? main_list_layout : popup_list_layout;
            TextView ttv = (TextView) mll.findViewById(idTitle);
            if (ttv == null)
                return;
            ttv.setText(new_title);
        }catch (Exception e) {
        }
    }

    /**
     * Only the popup list is dismissed, whatever is_main_view is; exceptions are ignored.
     */
    public static void exit_view(boolean is_main_view)
    {
        try {
            popup_list.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Makes the ListView rebuild its visible rows, so list_row_view runs again with the adapter's
     * current data and the current font size; back_to_top also moves to the first row. Failures
     * are ignored.
     */
    public static void refresh(boolean is_main_view, boolean back_to_top)
    {
        ListView lstView;
        try {
            LinearLayout mll = (is_main_view) ? main_list_layout : popup_list_layout;
            lstView = (ListView)mll.findViewById(__list_body_id__);
            lstView.invalidateViews();
            if (back_to_top)
                lstView.setSelection(0);
        } catch (Exception e) {

        }
    }

    /**
     * Shows the popup list full screen for popup_id; the data_adapter supplies its rows and
     * handles its clicks under that id.
     */
    public static void show_list(int popup_id, String ltitle, int bk_title_color, String adUnitId
            , View arroot, PopupWindow.OnDismissListener dismiss_listener)
    {

        if (!smart_popup_initiated)
            return;

        // Id 0 belongs to the main list, so it cannot be used for the popup.
        if (popup_id == 0)
            return;

        // Set before the layout is built so that popup_list_adapter asks the data_adapter about
        // this list.
        smart_popup.popup_list_id = popup_id;
        generate_list_layout(false, popup_id, ltitle, bk_title_color, adUnitId);
        popup_list.setContentView(smart_popup.popup_list_layout);
        popup_list.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popup_list.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        // A null listener leaves any listener set by an earlier call in place.
        if (dismiss_listener != null)
            popup_list.setOnDismissListener(dismiss_listener);
        popup_list.showAtLocation((arroot==null) ? parent_context.getCurrentFocus() : arroot, Gravity.CENTER, 0, 0);

        ListView lstView;
        try {
            // Each showing starts at the first row.
            lstView = (ListView)popup_list_layout.findViewById(__list_body_id__);
            lstView.invalidateViews();
            lstView.setSelection(0);
        } catch (Exception e) {
        }
    }

    private static list_row list_row_temp = new list_row();
    /**
     * Builds or updates the row view for list_id at position, reusing v when the ListView passes a
     * recycled view; both adapters call it from getView.
     */
    private static View list_row_view(int list_id, int position, View v)
    {
        if (!smart_popup_initiated)
            return null;

        if (parent_adapter == null)
            return null;

        // One list_row instance is shared by every row and both lists. reset() clears the previous
        // row's values, and the adapter must fill it during list_row_layout and not keep it
        // afterwards. A row the adapter declines keeps the recycled view, or, with none, is laid
        // out from the defaults.
        list_row_temp.reset();
        if (!parent_adapter.list_row_layout(list_id, position, list_row_temp) && v != null)
            return v;

        int iprototype = list_row_temp.prototype;
        int ifontsize = list_font_sizes[list_font_current];
        // The row's own font_size_no wins whenever it is in range. reset() sets it to -1, so
        // list_font_current applies unless the adapter picks a size. Row padding always follows
        // list_font_current.
        if (list_row_temp.font_size_no >= 0 && list_row_temp.font_size_no < list_font_sizes.length)
            ifontsize = list_font_sizes[list_row_temp.font_size_no];
        final int fontheight = list_row_y_paddings[list_font_current];

        // The default of 5% on a 1080px screen is 54px.
        int horz_margin = (list_row_temp.horz_margin_percentage * smart_popup.display_width_px) / 100;

        boolean is_set_dual = (iprototype & __list_row_two_item__) != 0;
        boolean is_set_item_align_vertical = (iprototype & __list_row_align_vert__) != 0;
        boolean is_with_right_image = (iprototype & __list_row_right_image__) != 0;
        boolean is_with_left_image = (iprototype & __list_row_left_image__) != 0;

        // The left image wins when both image bits are set.
        int imgtype = 0;
        if (is_with_left_image)
            imgtype = 1;
        else if (is_with_right_image)
            imgtype = 2;

        // Horizontal dual rows keep only 5px on the right; the margin on an image's side is
        // dropped.
        int horz_margin_right = (is_set_item_align_vertical || !is_set_dual) ? horz_margin : 5;
        if (imgtype == 1)
            horz_margin = 0;
        if (imgtype == 2)
            horz_margin_right = 0;

        // Row layout: [left image][text container: txt1, txt2][right image]
        if (v == null) {
            // A new row gets children with ids 9001 to 9005, and recycled rows are read back by
            // the same ids, so both places must stay in step.
            v = new LinearLayout(parent_context);
            ((LinearLayout) v).setOrientation(LinearLayout.HORIZONTAL);

            ImageView viewleft = new ImageView(parent_context);
            viewleft.setId(9001);
            viewleft.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            ImageView viewright = new ImageView(parent_context);
            viewright.setId(9002);
            viewright.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            LinearLayout vtxtcontainer = new LinearLayout(parent_context);
            vtxtcontainer.setId(9003);

            TextView vtxt1 = new TextView(parent_context);
            vtxt1.setId(9004);
            vtxtcontainer.addView(vtxt1);

            TextView vtxt2 = new TextView(parent_context);
            vtxt2.setId(9005);
            vtxtcontainer.addView(vtxt2);

            ((LinearLayout) v).addView(viewleft);
            ((LinearLayout) v).addView(vtxtcontainer);
            ((LinearLayout) v).addView(viewright);
        }
        // The tag carries the row position, which handle_click passes to list_on_click as item_id.
        v.setClickable(list_row_temp.clickable);
        v.setTag(String.valueOf(list_id) + ',' + String.valueOf(position));
        if (list_row_temp.clickable)
            v.setOnClickListener(self_click_listener);

        v.setLongClickable(list_row_temp.long_clickable);
        if (list_row_temp.long_clickable)
            v.setOnLongClickListener(self_long_click_listener);

        // A bk_color of 0 means transparent; reset() sets the light grey 0xfff0f0f0.
        v.setBackgroundColor((list_row_temp.bk_color==0)
                        ? Color.TRANSPARENT : list_row_temp.bk_color
        );

        LinearLayout vtxtcontainer = (LinearLayout) v.findViewById(9003);
        ImageView viewleft = (ImageView) v.findViewById(9001);
        ImageView viewright = (ImageView) v.findViewById(9002);
        TextView vtxt1 = (TextView) v.findViewById(9004);
        TextView vtxt2 = (TextView) v.findViewById(9005);

        // Exact match only: 0x01 combined with other bits takes the text layout below.
        if (iprototype == __list_row_prototype_single_image__) {
            vtxtcontainer.setVisibility(View.GONE);
            viewright.setVisibility(View.GONE);
            viewleft.setVisibility(View.VISIBLE);
            viewleft.setPadding(0, 0, 0, 0);
            viewleft.getLayoutParams().width = smart_popup.display_width_px;
            viewleft.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
            viewleft.setImageDrawable(list_row_temp.img);
            return v;
        }

        vtxtcontainer.setVisibility(View.VISIBLE);
        // Image columns are 15% of the screen width; the text container gets 85% when an image
        // shows and the full width otherwise.
        viewleft.getLayoutParams().width = (15 * smart_popup.display_width_px) / 100;
        viewleft.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        viewright.getLayoutParams().width = (15 * smart_popup.display_width_px) / 100;
        viewright.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
        vtxt2.setVisibility((is_set_dual) ? View.VISIBLE : View.GONE);
        vtxtcontainer.setOrientation((is_set_dual && is_set_item_align_vertical)
                ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        viewleft.setVisibility((imgtype==1) ? View.VISIBLE : View.GONE);
        viewright.setVisibility((imgtype==2) ? View.VISIBLE : View.GONE);

        int container_width = smart_popup.display_width_px;
        if (imgtype != 0)
            container_width = ((85 * smart_popup.display_width_px) / 100);

        // On a 1080px screen with a left image and a 54px margin: horz_margin is 0, the right
        // margin 54, so the container is 918-54 = 864px.
        container_width = container_width - (horz_margin + horz_margin_right);
        vtxtcontainer.getLayoutParams().width = container_width;

        if (imgtype == 1) {
            viewleft.setImageDrawable(list_row_temp.img);
        } else
            viewleft.setImageDrawable(null);

        if (imgtype == 2) {
            viewright.setImageDrawable(list_row_temp.img);
        } else  {
            viewright.setImageDrawable(null);
        }

        // 0: no alternative font loaded, 1: use alternative font, 2: use default font
        int font_type1 = 0;
        int font_type2 = 0;

        if (list_font_alt != null) {
            if (list_row_temp.txt1_alt_font)
                font_type1 = 1;
            else
                font_type1 = 2;

            if (list_row_temp.txt2_alt_font)
                font_type2 = 1;
            else
                font_type2 = 2;
        }

        if (list_row_temp.txt1_alt_font && list_font_alt != null) {
            vtxt1.setTypeface(list_font_alt);
        } else {
            if (list_font_alt != null)
                vtxt1.setTypeface(null);
        }
        vtxt1.setText(list_row_temp.txt1);
        vtxt1.setTextColor(list_row_temp.txt1_color);
        // Resetting the typeface to null matters because a recycled view may still carry the
        // alternative font from an earlier row.
        if (font_type1 == 1) {
            vtxt1.setTypeface(list_font_alt);
            vtxt1.setTextSize((int) (list_font_alt_scale * ifontsize));
        } else {
            if (font_type1 == 2)
                vtxt1.setTypeface(null);
            vtxt1.setTextSize(ifontsize);
        }

        // Stacked texts: txt1 sits at the top with half padding below, and txt2 mirrors it at the
        // bottom.
        if (is_set_dual && is_set_item_align_vertical) {
            vtxt1.setPadding(horz_margin, fontheight, horz_margin_right, fontheight/2);
            vtxt1.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            vtxt1.getLayoutParams().width = container_width;
        } else {
            vtxt1.setPadding(horz_margin, fontheight, 0, fontheight);
            vtxt1.setGravity(Gravity.LEFT);
            if (is_set_dual) {
                // A divider of 40 on an 864px container makes txt1 345px and txt2 518px wide; 0
                // lets both texts wrap their content.
                if (list_row_temp.horz_divider_percentage == 0)
                    vtxt1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                else
                    vtxt1.getLayoutParams().width =
                            (list_row_temp.horz_divider_percentage * container_width) / 100;
            } else {
                vtxt1.getLayoutParams().width = container_width;
            }
        }

        if (is_set_dual) {
            vtxt2.setText(list_row_temp.txt2);
            vtxt2.setTextColor(list_row_temp.txt2_color);
            if (font_type2 == 1) {
                vtxt2.setTypeface(list_font_alt);
                vtxt2.setTextSize((int) (list_font_alt_scale * ifontsize));
            } else {
                if (font_type2 == 2)
                    vtxt2.setTypeface(null);
                vtxt2.setTextSize(ifontsize);
            }

            if (is_set_item_align_vertical) {
                vtxt2.setPadding(horz_margin, fontheight/2, horz_margin_right, fontheight);
                vtxt2.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                vtxt2.getLayoutParams().width = container_width;
            } else {
                vtxt2.setPadding(horz_margin, fontheight, 0, fontheight);
                vtxt2.setGravity(Gravity.LEFT);
                if ( list_row_temp.horz_divider_percentage == 0)
                    vtxt2.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                else
                    vtxt2.getLayoutParams().width = ((100 - list_row_temp.horz_divider_percentage) * container_width) / 100;
            }
        }

        return v;
    }

    /**
     * Callbacks through which the data owner drives every list and popup shown here.
     */
    interface data_adapter
    {
        /**
         * Number of rows for the given list id, 0 for the main list; both adapters call it from
         * getCount.
         */
        int list_row_count(int list_id);
        /**
         * Fills row_layout for one row; returning false with a recycled view keeps that view
         * unchanged.
         */
        boolean list_row_layout(int list_id, int position, list_row row_layout);
        /**
         * Called for row and title taps; returning true keeps the popup list open.
         */
        boolean list_on_click(int list_id, int item_id, boolean is_long_click);
        /**
         * Receives the action with its prefix removed and, for input dialogs, the field values as
         * "[v1][v2]...".
         */
        void popup_on_click(String popup_tag, String popup_input_values);
        int list_on_input_change(int input_id, String value);
    }

    /**
     * Description of one row, filled by the data_adapter in list_row_layout and read by
     * list_row_view.
     */
    static class list_row {
        /**
         * Bit combination from the __list_row_ constants.
         */
        public int prototype;
        /**
         * Index into list_font_sizes; -1 means the global list_font_current applies.
         */
        public int font_size_no;
        public String txt1;
        public String txt2;
        public boolean clickable;
        public boolean long_clickable;
        public int txt2_color;
        public int txt1_color;
        public int bk_color;
        /**
         * Percent of the container width given to txt1 in horizontal dual rows; 0 lets both texts
         * wrap.
         */
        public int horz_divider_percentage;
        /**
         * Left and right text margin as a percent of the screen width.
         */
        public int horz_margin_percentage;
        public boolean txt1_alt_font;
        public boolean txt2_alt_font;
        /**
         * Drawable for the image prototypes; it is shown in the left or right image view, or full
         * width for 0x01.
         */
        public Drawable img;

        public list_row()
        {
            // reset() then sets this to -1, so a new row starts without its own font size.
            font_size_no = 0;
            reset();
        }

        /**
         * Restores every field to its default; list_row_view calls it before each list_row_layout
         * so no value carries over from the previous row.
         */
        public void reset()
        {
            prototype = __list_row_prototype_single__;
            font_size_no = -1;
            txt1 = "";
            txt2 = "";
            clickable = false;
            long_clickable = false;
            txt2_color = Color.DKGRAY;
            txt1_color = Color.DKGRAY;
            bk_color = 0xfff0f0f0;
            horz_divider_percentage = 0;
            horz_margin_percentage = 5;
            txt1_alt_font = false;
            txt2_alt_font = false;
            img = null;
        }
    }

    private static data_adapter parent_adapter = null;
    /**
     * Serves the popup list: every call passes popup_list_id, so switching lists with show_list
     * changes what this adapter reports.
     */
    private static BaseAdapter popup_list_adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return list_row_view(popup_list_id, position, convertView);
        }

        @Override
        public int getCount() {
            // With no data_adapter set the list is empty.
            if (parent_adapter != null)
                return parent_adapter.list_row_count(popup_list_id);
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the position stands in.
            return position;
        }
    };

    /**
     * Serves the main list, always under list id 0.
     */
    private static BaseAdapter main_list_adapter = new BaseAdapter() {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return list_row_view(0, position, convertView);
        }

        @Override
        public int getCount() {
            if (parent_adapter != null)
                return parent_adapter.list_row_count(0);
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    };

}
