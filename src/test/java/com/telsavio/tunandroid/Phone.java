package com.telsavio.tunandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.FeedServer;

/** What the tests share: the app started as the launcher starts it, and waits for its threads. */
class Phone {

    static MainActivity start() throws Exception {
        FeedServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until done holds: feeds and images load on other threads. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Holds back the feed loads that start from now on until the returned latch is counted down. */
    static CountDownLatch holdLoads() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return held;
    }

    /** Waits until the feed loads started so far have parsed; their results wait in the main looper. */
    static void loadsParsed() throws InterruptedException {
        CountDownLatch parsed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(parsed::countDown);
        parsed.await();
    }

    /** The shown list once its feed has loaded: filled, or hidden for the empty layout. */
    static ListView loadedList(View root) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = find(root, ListView.class);
        await(() -> list.getAdapter() != null || list.getVisibility() == View.GONE);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /** The titles of a feed of the stand-in, in its order. */
    static List<String> feedTitles(String feed) throws IOException {
        Matcher m = Pattern.compile("<item>\\s*<title>(.*?)</title>")
                .matcher(new String(Files.readAllBytes(Paths.get("stubs/feeds", feed + ".xml")), StandardCharsets.UTF_8));
        List<String> titles = new ArrayList<>();
        while (m.find()) titles.add(m.group(1));
        return titles;
    }

    static List<String> shownTitles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_item_list)).getText().toString());
        return titles;
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
