/*
 * Tests MainActivity under Robolectric against a local HttpServer that each test starts in
 * startServer. The http.proxyHost and http.proxyPort properties send the app's plain http requests
 * to that server, whatever host the URL names. The handler returns whatever body holds when a
 * request arrives, so a test changes what the next fetch sees by assigning body. waitFor pumps the
 * main looper between checks so fetch results posted back can reach the views. Views are found by
 * their id names through view, text and background. Topic checks read the log lines that
 * FirebaseMessaging writes under its own tag.
 */
package garvitor.tr.com.katu.garvitor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Each job of MainActivity, with the rate server on 127.0.0.1 reached through http.proxyHost. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Used only when a test runs UrlTask itself; the request goes to the proxy set in startServer.
     */
    private static final String URL = "http://api.currency.example/api/currency/getusd";
    /**
     * Indexed by saved seek bar level 0, 1 or 2 to get the topic name that level is expected to
     * join.
     */
    private static final String[] LEVELS = {"low", "medium", "high"};

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while test threads replace it; by
     * default it holds USD 34.50 and one row.
     */
    private volatile String body = rates("34.50", 1);

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which is read back for http.proxyPort below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/currency/getusd", exchange -> {
            byte[] bytes = body.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // Stops at once without waiting for exchanges; the proxy properties stay set until the
        // next startServer overwrites them.
        server.stop(0);
    }

    /** USD and rows of Time "i", TimeType "HOUR", Rate "3i.00"; odd rows fall, row 2 holds, the rest rise. */
    private static String rates(String usd, int rows) {
        StringBuilder history = new StringBuilder();
        for (int i = 1; i <= rows; i++) {
            // Worked rows: 1 gives "-0.11", 2 gives "0", 3 gives "-0.13", 4 gives "0.04", 7 gives
            // "-0.17" and 8 gives "0.08".
            String difference = i % 2 == 1 ? "-0.1" + i : i == 2 ? "0" : "0.0" + i;
            // Rate is "3" then the row number then ".00", so row 1 is "31.00" and row 8 is
            // "38.00"; a comma goes before every entry but the first.
            history.append(i == 1 ? "" : ",").append("{\"Time\":\"").append(i).append("\",\"TimeType\":\"HOUR\",\"Rate\":\"3")
                    .append(i).append(".00\",\"Difference\":\"").append(difference).append("\"}");
        }
        return "{\"USD\":\"" + usd + "\",\"ExchangeRateHistory\":[" + history + "]}";
    }

    /**
     * The condition is checked at least once, even when millis is 0, after the looper is idled. On
     * timeout it returns without failing, so callers assert afterwards; waitFor(() -> false, n)
     * just pumps for n ms.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    private static View view(MainActivity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    static String text(MainActivity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static int background(MainActivity activity, int row) {
        return ((ColorDrawable) view(activity, "Txtdifference" + row).getBackground()).getColor();
    }

    private static List<ShadowLog.LogItem> topicLog() {
        return ShadowLog.getLogsForTag("FirebaseMessaging");
    }

    @Test
    public void screenOpensWithEveryViewAndMediumLevel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        List<String> ids = new ArrayList<>(List.of("TextUsd", "progressBar", "TxtTitle1", "seekBar2", "BtnKatu", "BtnDisclaimer"));
        for (int row = 1; row <= 7; row++) {
            for (String cell : new String[] {"TxtTime", "TxtTimetype", "TxtRate", "Txtdifference"}) {
                ids.add(cell + row);
            }
        }
        for (String id : ids) {
            assertNotNull(id, view(activity, id));
        }
        assertEquals("MEDIUM", text(activity, "TxtTitle1"));
        assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekBar2)).getProgress());
    }

    @Test
    public void ratesShowFirstSevenRowsColouredAndSurviveBadFetches() throws Exception {
        // Eight rows are served so the test can show that only the first seven fill the screen.
        body = rates("34.50", 8);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> text(activity, "TextUsd").equals("34.50"), 10000);

        assertEquals("34.50", text(activity, "TextUsd"));
        for (int row = 1; row <= 7; row++) {
            assertEquals(String.valueOf(row), text(activity, "TxtTime" + row));
            assertEquals("HOUR", text(activity, "TxtTimetype" + row));
            assertEquals("3" + row + ".00", text(activity, "TxtRate" + row));
            // Odd rows, whose differences are negative, expect one colour; every even row expects
            // the other, including row 2, whose difference is zero.
            assertEquals(row % 2 == 1 ? 0xff873030 : 0xff487c3d, background(activity, row));
        }
        assertEquals("-0.11", text(activity, "Txtdifference1"));
        assertEquals("0", text(activity, "Txtdifference2"));
        assertEquals("-0.17", text(activity, "Txtdifference7"));

        // Three failing fetches follow: a body that is not JSON, a stopped server, and a socket
        // that accepts but never replies. Each get() waits for its task, and the final checks show
        // the first data still on screen.
        body = "not json";
        activity.new UrlTask().execute(URL).get();
        server.stop(0);
        activity.new UrlTask().execute(URL).get();
        // A server that takes the request and never answers: the read times out instead of hanging.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // The 20 s bound on get() fails the test with a TimeoutException if the app's read
            // never times out.
            activity.new UrlTask().execute(URL).get(20, TimeUnit.SECONDS);
        }
        // Runs any results these tasks posted, so the checks below would see any change they made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("34.50", text(activity, "TextUsd"));
        assertEquals("31.00", text(activity, "TxtRate1"));
    }

    @Test
    public void refreshFetchesAgainAtTheSixHundredthTick() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // Three seconds must be enough for the first tick and the first fetch.
        waitFor(() -> bar.getProgress() > 0 && text(activity, "TextUsd").equals("34.50"), 3000);
        assertEquals(600, bar.getMax());
        assertTrue(bar.getProgress() > 0);

        // Timers of earlier tests' activities may fetch too, but only this one's fetch fills these views.
        body = rates("35.10", 7);
        // The next fetch must come within 75 s of waiting.
        waitFor(() -> text(activity, "TextUsd").equals("35.10"), 75000);
        assertEquals("35.10", text(activity, "TextUsd"));

        // Destroyed, as on rotation, the screen's timer stops and its bar moves no more.
        controller.pause().stop().destroy();
        // Pumps for 200 ms so anything already posted runs before the bar is read.
        waitFor(() -> false, 200);
        int last = bar.getProgress();
        // Waits up to a second for any change; the bar must still hold the same value afterwards.
        waitFor(() -> bar.getProgress() != last, 1000);
        assertEquals(last, bar.getProgress());
    }

    @Test
    public void offlineStartWarnsAndNeitherFetchesNorSubscribes() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network info is cleared before setup so that onCreate already sees no connection.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        MainActivity activity = controller.setup().get();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your device appears to be offline."));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        waitFor(() -> bar.getProgress() > 0, 3000);
        assertTrue(bar.getProgress() > 0);
        // "-" is what TextUsd shows when no fetch has filled it.
        assertEquals("-", text(activity, "TextUsd"));
        // No FirebaseMessaging log line means neither subscribe nor unsubscribe was called.
        assertTrue(topicLog().isEmpty());
    }

    @Test
    public void levelChangeVibratesAndIsRestoredOnceATouchEnds() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SeekBar seekBar = activity.findViewById(R.id.seekBar2);
        // setProgress fires onProgressChanged, which must set the title and vibrate for 70 ms.
        seekBar.setProgress(2);
        assertEquals("HIGH", text(activity, "TxtTitle1"));
        assertEquals(70, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        seekBar.setProgress(0);
        assertEquals("LOW", text(activity, "TxtTitle1"));
        // Called by hand because setProgress does not end a touch. The restarted activity showing
        // LOW with progress 0 proves the level was saved at this point.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        assertEquals("LOW", text(restarted, "TxtTitle1"));
        assertEquals(0, ((SeekBar) restarted.findViewById(R.id.seekBar2)).getProgress());
    }

    @Test
    public void onlineStartJoinsEveryoneAndStopJoinsOnlyTheSavedLevel() {
        for (int level = 0; level < 3; level++) {
            RuntimeEnvironment.getApplication().getSharedPreferences("", Context.MODE_PRIVATE).edit().putInt("seekbar", level).commit();
            // Cleared so that get(0) below is the first log of this start.
            ShadowLog.clear();
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            // The stub's message has the form "subscribed to X; topics [...]", so the text before
            // ";" names the topic just joined.
            assertEquals("subscribed to everyone", topicLog().get(0).msg.split(";")[0]);
            assertEquals(controller.get().getString(R.string.msg_subscribed), ShadowLog.getLogsForTag("sonuc").get(0).msg);

            controller.pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
            // The text after ";" in the last log is the sorted topic set, e.g. "topics [everyone,
            // medium]" for level 1.
            String topics = topicLog().get(topicLog().size() - 1).msg.split(";")[1];
            for (int other = 0; other < 3; other++) {
                // Word boundaries match whole topic names only. Exactly the saved level's name
                // must appear, and the assert message shows the set.
                assertEquals(topics, other == level, topics.matches(".*\\b" + LEVELS[other] + "\\b.*"));
            }
            assertEquals(controller.get().getString(R.string.msg_subscribed), ShadowLog.getLogsForTag("Subscribe").get(0).msg);
        }
    }

    @Test
    public void buttonsOpenWebsiteAndDisclaimer() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String[][] buttons = {{"BtnKatu", "http://www.company.example"},
                {"BtnDisclaimer", "http://company.example/currencydisclaimer/"}};
        for (String[] button : buttons) {
            view(activity, button[0]).performClick();
            // Takes the intent that the click started, so each button is checked against its own
            // intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(button[1], intent.getDataString());
        }
    }
}
