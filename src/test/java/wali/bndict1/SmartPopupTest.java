/*
 * Exercises smart_popup, which builds menus, input and message dialogs and list layouts from
 * bracketed strings and reports clicks to a data_adapter. init ties it to a running DictView and
 * to the adapter below, whose calls are recorded in calls so each test can check exactly what
 * reached it. The list test also changes the static font size number and sets it back at the end.
 */
package wali.bndict1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartPopupTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * Serves three rows; row 1 refuses layout by returning false, and rows 0 and 2 are clickable
     * with text "row N".
     */
    private final smart_popup.data_adapter caller = new smart_popup.data_adapter() {
        public int list_row_count(int list_id) { return 3; }
        public boolean list_row_layout(int list_id, int position, smart_popup.list_row row) {
            if (position == 1) return false;
            row.txt1 = "row " + position;
            row.clickable = true;
            return true;
        }
        public boolean list_on_click(int list_id, int item, boolean long_click) { calls.add("list " + list_id + "," + item); return true; }
        public void popup_on_click(String tag, String values) { calls.add(tag + " " + values); }
        public int list_on_input_change(int id, String value) { return 0; }
    };

    private DictView activity;

    @Before
    public void init() {
        activity = Phone.start();
        smart_popup.init(activity, caller);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void menu_entry_reaches_popup_on_click() {
        // The second argument, 1, marks the entry at index 1, "B", with color_bk_selected.
        smart_popup.show_menu("[A:a][B:b]", 1, null);
        PopupWindow menu = popup();
        assertEquals(smart_popup.color_bk_selected, ((ColorDrawable) Phone.find(menu.getContentView(), "B").getBackground()).getColor());
        Phone.find(menu.getContentView(), "A").performClick();
        // Tapping "A" passes its tag "a" and empty values, recorded as "a " with a trailing space,
        // and closes the menu.
        assertEquals("[a ]", calls.toString());
        assertFalse(menu.isShowing());
    }

    @Test
    public void input_dialog_hands_on_action_and_values() {
        // The field spec "[Name:x][Age::hint:num]" gives a Name box prefilled with x and an Age
        // box with an empty value, a "hint" hint and numeric input; the boxes get ids 200 and 201
        // in order.
        smart_popup.show_input_dialog(0, "Who", "[Name:x][Age::hint:num]", "[OK:save][Cancel]", null);
        View dialog = popup().getContentView();
        EditText name = dialog.findViewById(200), age = dialog.findViewById(201);
        assertEquals("x", name.getText().toString());
        assertEquals("hint", age.getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, age.getInputType() & InputType.TYPE_MASK_CLASS);
        age.setText("42");
        Phone.find(dialog, "OK").performClick();
        // OK sends its action "save" with each field's value wrapped in brackets, in field order.
        assertEquals("[save [x][42]]", calls.toString());
        assertFalse(popup().isShowing());
    }

    @Test
    public void message_dialog_button_and_toast() {
        smart_popup.show_message_dialog(0, "Note", "Hello", "[Yes:y]", null);
        PopupWindow dialog = popup();
        assertTrue(Phone.find(dialog.getContentView(), "Hello") != null);
        Phone.find(dialog.getContentView(), "Yes").performClick();
        assertEquals("[y ]", calls.toString());
        assertFalse(dialog.isShowing());

        // A message dialog with empty text shows no new popup, so the latest popup is still the
        // earlier one.
        smart_popup.show_message_dialog(0, "Note", "", "[Yes:y]", null);
        assertEquals(dialog, popup());
        smart_popup.show_toast("Saved", true);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void main_view_list_rows_title_and_font_size() {
        LinearLayout main = smart_popup.generate_list_layout(true, 0, "[Words]", Color.BLUE, null);
        // generate_list_layout builds the list with one row per list_row_count, here three.
        ListView list = main.findViewById(smart_popup.__list_body_id__);
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("row 2", ((TextView) row.findViewById(9004)).getText().toString());
        row.performClick();
        assertEquals("[list 0,2]", calls.toString());
        // Row 1, whose layout was refused, still exists but shows empty text.
        assertEquals("", ((TextView) list.getAdapter().getView(1, null, list).findViewById(9004)).getText().toString());

        smart_popup.change_title(true, smart_popup.__list_title_center__, "Renamed");
        assertEquals("Renamed", ((TextView) main.findViewById(smart_popup.__list_title_center__)).getText().toString());

        activity.setContentView(main);
        Phone.idle();
        // With font size number 0 a row's text has a top padding of 2; size 3 gives 8.
        assertEquals(2, ((TextView) list.getChildAt(0).findViewById(9004)).getPaddingTop());
        // Only numbers 0 to 3 are accepted; 4 and -1 return false.
        assertFalse(smart_popup.set_font_size_no(4));
        assertFalse(smart_popup.set_font_size_no(-1));
        assertTrue(smart_popup.set_font_size_no(3));
        smart_popup.refresh(true, true);
        Phone.idle();
        assertEquals(8, ((TextView) list.getChildAt(0).findViewById(9004)).getPaddingTop());
        // Sets size 0 again so the larger size does not carry into later tests.
        smart_popup.set_font_size_no(0);
    }
}
