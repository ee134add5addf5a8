package wali.bndict1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The phone's part under Robolectric: the focus a typed-in search box has, and the store app. */
final class Phone {
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

    static DictView start() {
        DictView activity = Robolectric.buildActivity(DictView.class).setup().get();
        shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.tinput));
        return activity;
    }

    /** Installs the store's billing service stand-in, as the store app would be on a phone. */
    static InAppBillingService install_store() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));
        Intent intent = new Intent(BIND).setPackage("com.android.vending");
        InAppBillingService store = Robolectric.setupService(InAppBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, store.onBind(intent));
        return store;
    }
}
