/*
 * Test helpers that start DictView, tap the in-app keyboard and menus, find entries in the latest
 * popup window and wire up a billing service for the purchase tests. Every action that posts work
 * ends with idle so the main looper has run it before a test checks anything. install_store
 * returns its service so a test can change what the store owns.
 */
package wali.bndict1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part under Robolectric: the focus a typed-in search box has, and the store app. */
final class Phone {
    /**
     * The bind action the billing code uses to reach the store; install_store registers it for
     * both the intent filter and the bind lookup.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static DictView start() {
        DictView activity = Robolectric.buildActivity(DictView.class).setup().get();
        // Robolectric gives no view focus by itself; the search box is made the current focus, as
        // it would be on a phone once the user types.
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.tinput));
        return activity;
    }

    /** Taps the in-app keyboard's keys: each character's key, or '\b' for backspace (code 200). */
    static void type(DictView activity, String text) {
        KeyboardView view = activity.findViewById(R.id.keyboardview);
        for (char c : text.toCharArray()) {
            // Any other character is matched by its own char code; a character with no matching
            // key is silently skipped.
            int code = c == '\b' ? 200 : c;
            for (Keyboard.Key key : view.getKeyboard().getKeys()) {
                if (key.codes[0] != code) continue;
                // Taps the key's center: padding plus the key's offset plus half its size, in
                // KeyboardView coordinates.
                float x = view.getPaddingLeft() + key.x + key.width / 2f, y = view.getPaddingTop() + key.y + key.height / 2f;
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // The UP event comes 50 ms after DOWN at the same point, making a short tap rather
                // than a long press.
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view in the latest popup whose text starts with the label. */
    static TextView popup_entry(String label) {
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), label);
    }

    /**
     * Searches depth-first and returns the first TextView whose text starts with the label, so a
     * prefix such as "Font - normal" also matches a longer label; it returns null when nothing
     * matches, which tests use to assert an entry is absent.
     */
    static TextView find(View v, String label) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(label)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the tmenu button, then the menu entry with the label. */
    static void menu(DictView activity, String label) {
        activity.findViewById(R.id.tmenu).performClick();
        popup_entry(label).performClick();
        idle();
    }

    /** Installs the store's billing service stand-in, as the store app would be on a phone. */
    static InAppBillingService install_store() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        // The service must be present in the package manager and match the BIND filter for the
        // intent to resolve to it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));
        Intent intent = new Intent(BIND).setPackage("com.android.vending");
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        // Ties the bind intent to the service's binder, so bindService from the app reaches this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, store.onBind(intent));
        return store;
    }
}
