package garvitor.tr.com.katu.garvitor;

import static garvitor.tr.com.katu.garvitor.MainActivityTest.text;
import static garvitor.tr.com.katu.garvitor.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app here, with Robolectric as its host: MainActivity is created, started and resumed as
 * when it is tapped, the first fetch is shown (or 20 s pass), the screen is printed, and the activity
 * is paused, stopped and destroyed. Not one of the tests: run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        ThreadPoolExecutor fetches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> fetches.getCompletedTaskCount() > 0, 20000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("USD " + text(activity, "TextUsd"));
        for (int row = 1; row <= 7; row++) {
            System.out.println(String.join(" | ", text(activity, "TxtTime" + row), text(activity, "TxtTimetype" + row),
                    text(activity, "TxtRate" + row), text(activity, "Txtdifference" + row)));
        }
        System.out.println("Level " + text(activity, "TxtTitle1"));
        controller.pause().stop().destroy();
    }
}
