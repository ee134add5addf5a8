/*
 * Launches DictView under Robolectric, draws its whole window into a bitmap saved as
 * target/dictview.png, then prints the treset label and the word and meaning of each list row
 * currently laid out. It asserts nothing, so it fails only when a step throws.
 */
package wali.bndict1;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts DictView as the phone would (run: mvn -q test -Dtest=StartDictView), shows its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDictView {
    @Test
    public void start() throws Exception {
        Phone.install_store();
        DictView activity = Phone.start();
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws if either side is zero, so this relies on the started
        // activity's window already being laid out.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/dictview.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("mode: " + ((TextView) activity.findViewById(R.id.treset)).getText());
        ListView list = activity.findViewById(R.id.list);
        // getChildCount counts only the rows the ListView has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.tword)).getText() + " : " + ((TextView) row.findViewById(R.id.tmeaning)).getText());
        }
        System.out.println("screen: target/dictview.png");
    }
}
