package wali.bndict1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DictViewTest {
    @Test
    public void launcher_starts_dict_view_with_b2e_rows() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("wali.bndict1");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(DictView.class.getName(), info.activityInfo.name);

        DictView activity = Robolectric.buildActivity(DictView.class, launch).setup().get();
        assertEquals("b2e", ((TextView) activity.findViewById(R.id.treset)).getText().toString());
        ListView list = activity.findViewById(R.id.list);
        assertTrue(list.getCount() > 20);
        View row = list.getChildAt(0);
        assertEquals("kolom", ((TextView) row.findViewById(R.id.tword)).getText().toString());
        assertEquals("pen", ((TextView) row.findViewById(R.id.tmeaning)).getText().toString());
    }
}
