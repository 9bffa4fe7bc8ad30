package com.telsavio.tunandroid.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.telsavio.tunandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.FeedServer;

/** Images of the rows and the dialog: the stub until a download has succeeded for the view's last url. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * The top-left pixel of R.drawable.logo, which the loader shows as its stub.
     */
    static final int LOGO = 0xFF1565C0;

    /**
     * Waits a fixed second for download threads rather than polling, then idles the main looper so
     * any posted display runs before the pixel is read.
     */
    static int shown(ImageView view) throws InterruptedException {
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void aFailedDownloadKeepsTheStubAndARecycledViewShowsOnlyItsLastImage() throws Exception {
        FeedServer.start();
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication(), R.drawable.logo);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        // FeedServer answers 404 for a file it lacks, so the download fails and the stub remains.
        loader.DisplayImage("http://localhost:8089/img/absent.png", view);
        assertEquals(LOGO, shown(view));
        loader.DisplayImage(null, view);
        assertEquals(LOGO, shown(view));

        ImageView other = new ImageView(RuntimeEnvironment.getApplication());
        // Fetches science-2 once so that a later request for it finds the image already there.
        loader.DisplayImage("http://localhost:8089/img/science-2.png", other);
        assertEquals(0xFF6A1B9A, shown(other));
        // the row is rebound to an article whose image came already, before its first download ends
        loader.DisplayImage("http://localhost:8089/img/science-1.png", view);
        loader.DisplayImage("http://localhost:8089/img/science-2.png", view);
        // science-1's download may finish after science-2 was requested, but the view must still
        // show science-2, the colour other showed.
        assertEquals(0xFF6A1B9A, shown(view));
    }
}
