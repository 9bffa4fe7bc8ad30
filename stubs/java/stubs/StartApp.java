/*
 * Starts the app under Robolectric from its launch intent, polls for up to 15 seconds until the
 * selection list has a row for each adapter item, prints those titles and draws the decor view
 * into a PNG; unlike a real phone, it carries on and saves whatever is shown when that time runs
 * out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telsavio.tunandroid.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Stand-in for the phone: starts the app under Robolectric as the launcher would, with the feed
 * stand-in serving, prints the titles the first section shows and saves the screen as
 * target/tunandroid.png. Not part of the test suite: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FeedServer.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.telsavio.tunandroid");
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        long end = System.currentTimeMillis() + 15000;
        ListView list;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            list = (ListView) activity.findViewById(R.id.list_selection);
        } while ((list.getAdapter() == null || list.getChildCount() < list.getAdapter().getCount()) && System.currentTimeMillis() < end);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.title_item_list)).getText());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/tunandroid.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/tunandroid.png");
    }
}
