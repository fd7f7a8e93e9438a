/*
 * Shows a current USD value and up to seven rows of rate history, fetched as JSON over HTTP and
 * refreshed on a timer. onCreate binds the views and restores a three-step sensitivity level from
 * SharedPreferences into a SeekBar. If a network is up, it also starts one fetch and a topic
 * subscription, and it always starts RunTimer. A UrlTask downloads the text on a worker thread
 * through getJsonFromUrl and passes it to dizi on the UI thread, which fills the rows by array
 * index. The saved level is written by the SeekBar listener when a drag ends, and onStop reads it
 * to move the push-notification subscription to the matching "low", "medium" or "high" topic.
 */
package garvitor.tr.com.katu.garvitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Four groups of seven views make up the rows. Slot n (1 to 7) of every group is filled in
     * dizi from element n-1 of the "ExchangeRateHistory" array.
     */
    private TextView TextRate1, TextRate2, TextRate3, TextRate4, TextRate5, TextRate6, TextRate7;
    private TextView TextDifference1, TextDifference2, TextDifference3, TextDifference4, TextDifference5, TextDifference6, TextDifference7, TxtUsd;
    private TextView TextTime1, TextTime2, TextTime3, TextTime4, TextTime5, TextTime6, TextTime7;
    private TextView TextTimetype1, TextTimetype2,TextTimetype3,TextTimetype4,TextTimetype5,TextTimetype6,TextTimetype7;

    /**
     * Created in RunTimer, which onCreate reaches last, and cancelled in onDestroy.
     */
    Timer timer;
    /**
     * Shows the ticks counted since the last refresh, 0 to 599, against the max of 600 set in
     * RunTimer.
     */
    ProgressBar mProgressBar;


    private SharedPreferences preferences;
    /**
     * Preferences key holding the SeekBar position 0, 1 or 2. onCreate and onStop read it, and
     * onStopTrackingTouch writes it.
     */
    private static final String PROGRESS = "seekbar";
    private TextView TextSensitivity;

    /**
     * Expected to return a JSON object with a "USD" string and an "ExchangeRateHistory" field that
     * dizi parses as an array of row objects.
     */
    private final String JSON_URL = "http://api.currency.example/api/currency/getusd";

    SeekBar seekBar;
    List<PostModel> RateModelArray = new ArrayList<PostModel>();
    private Button btnKatu, btnDisclaimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        TxtUsd = findViewById(R.id.TextUsd);

        TextDifference1 = findViewById(R.id.Txtdifference1);
        TextTime1 = findViewById(R.id.TxtTime1);
        TextTimetype1 = findViewById(R.id.TxtTimetype1);
        TextRate1 = findViewById(R.id.TxtRate1);

        TextDifference2 = findViewById(R.id.Txtdifference2);
        TextTime2 = findViewById(R.id.TxtTime2);
        TextTimetype2 = findViewById(R.id.TxtTimetype2);
        TextRate2 = findViewById(R.id.TxtRate2);

        TextDifference3 = findViewById(R.id.Txtdifference3);
        TextTime3 = findViewById(R.id.TxtTime3);
        TextTimetype3 = findViewById(R.id.TxtTimetype3);
        TextRate3 = findViewById(R.id.TxtRate3);

        TextDifference4 = findViewById(R.id.Txtdifference4);
        TextTime4 = findViewById(R.id.TxtTime4);
        TextTimetype4 = findViewById(R.id.TxtTimetype4);
        TextRate4 = findViewById(R.id.TxtRate4);

        TextDifference5 = findViewById(R.id.Txtdifference5);
        TextTime5 = findViewById(R.id.TxtTime5);
        TextTimetype5 = findViewById(R.id.TxtTimetype5);
        TextRate5 = findViewById(R.id.TxtRate5);

        TextDifference6 = findViewById(R.id.Txtdifference6);
        TextTime6 = findViewById(R.id.TxtTime6);
        TextTimetype6 = findViewById(R.id.TxtTimetype6);
        TextRate6 = findViewById(R.id.TxtRate6);

        TextDifference7 = findViewById(R.id.Txtdifference7);
        TextTime7 = findViewById(R.id.TxtTime7);
        TextTimetype7 = findViewById(R.id.TxtTimetype7);
        TextRate7 = findViewById(R.id.TxtRate7);

        mProgressBar = findViewById(R.id.progressBar);
        TextSensitivity = findViewById(R.id.TxtTitle1);

        final SeekBar mSeekBar = findViewById(R.id.seekBar2);

        // The bar has three positions, 0 to 2, matching LOW, MEDIUM and HIGH. The saved value read
        // just below replaces this starting position.
        mSeekBar.setProgress(1);
        mSeekBar.setMax(2);


        // onStop opens the same preferences file name, so both places see the same PROGRESS value.
        preferences = this.getSharedPreferences("", MODE_PRIVATE);
        // Declared final so the anonymous listener can reuse this one editor on every drag end.
        final SharedPreferences.Editor editor = preferences.edit();

        // The listener is attached only after this restore, so restoring neither vibrates nor runs
        // the listener. With nothing saved, the default 1 gives MEDIUM.
        mSeekBar.setProgress(preferences.getInt(PROGRESS, 1));

        // Same mapping as in onProgressChanged. Any stored value outside 0 to 2 shows "---".
        switch (preferences.getInt(PROGRESS,1))
                {
                    case 0:
                        TextSensitivity.setText("LOW");
                        break;
                    case 1:
                        TextSensitivity.setText("MEDIUM");
                        break;
                    case 2:
                        TextSensitivity.setText("HIGH");
                        break;
                    default:
                        TextSensitivity.setText("---");
                    break;
                }

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


                // Vibrates for 70 ms on every change of position. fromUser is not checked, so a
                // later change made in code would vibrate too.
                Vibrator myVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                myVibrator.vibrate(70);

                switch (progress){

                    case 0:
                        TextSensitivity.setText("LOW");
                        break;
                    case 1:
                        TextSensitivity.setText("MEDIUM");
                        break;
                    case 2:
                        TextSensitivity.setText("HIGH");
                        break;
                    default:
                        TextSensitivity.setText("---");
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                    /*does nothing*/
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The level is saved only when a drag ends, not on each step. apply writes it in
                // the background, and onStop reads it later to choose the notification topic.
                editor.putInt(PROGRESS,seekBar.getProgress());
                editor.apply();
            }
        });


// WEBSITE BUTTON
        btnKatu = findViewById(R.id.BtnKatu);
        btnKatu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the page in a Custom Tab shown over this activity.
                CustomTabsIntent i = new CustomTabsIntent.Builder().build();
                i.launchUrl(MainActivity.this, Uri.parse("http://www.company.example"));


            }
        });


// DISCLAIMER BUTTON
        btnDisclaimer = findViewById(R.id.BtnDisclaimer);
        btnDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same Custom Tab launch as the website button, with a different page.
                CustomTabsIntent i = new CustomTabsIntent.Builder().build();
                i.launchUrl(MainActivity.this, Uri.parse("http://company.example/currencydisclaimer/"));


            }
        });





            // Only when connected does this start the first fetch and the "everyone" topic
            // subscription. Offline, only a toast appears. The timer below still starts either
            // way, so a later tick can fetch once a network is up.
            boolean internetConnection = isInternetConnection(this);

            if(internetConnection)
            {
                new UrlTask().execute(JSON_URL);

                // The request is asynchronous. Its result is only logged, with a different string
                // resource chosen when the task failed.
                FirebaseMessaging.getInstance().subscribeToTopic("everyone")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                String msg = getString(R.string.msg_subscribed);
                                if (!task.isSuccessful()) {
                                    msg = getString(R.string.msgsubscribe_failed);
                                }
                                Log.i("sonuc", msg);

                            }
                        });

            }

            else
            {
                Toast.makeText(getApplicationContext(), "Your device appears to be offline. GARVITOR App needs internet connection to work.", Toast.LENGTH_LONG).show();

            }


        // Started whatever the connectivity, so the progress bar runs and the periodic refresh can
        // begin later.
        RunTimer();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks and fetches of this screen, so none outlive it, as on rotation.
        timer.cancel();
    }



    @Override
    protected void onStop() {

        // Runs each time the activity leaves the screen. The saved level picks one topic to
        // subscribe to, and the other two are left. For example, a saved 1 unsubscribes "low" and
        // "high", then subscribes "medium".
        super.onStop();

        Log.i("ON STOP","RUN");
        preferences = this.getSharedPreferences("", MODE_PRIVATE);
        // This reads the value last applied by onStopTrackingTouch, not the bar's current
        // position.
        int progress = preferences.getInt(PROGRESS,1); // 1 değeri progress tutulamazsa kullanılacak değer


        // Set by the switch to the name of the one topic subscribed to after it.
        String status="";
        switch (progress) {

            case 0:
                status="low";
                // Each unsubscribe is an independent asynchronous task. Its outcome is only
                // logged, and nothing waits for it before the subscribe below.
                FirebaseMessaging.getInstance().unsubscribeFromTopic("medium")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("sonuc","UNSUBSCRIBE FAILED");
                                }
                                else
                                {
                                    Log.i("sonuc","UNSUBSCRIBE SUCCESSFULL");
                                }

                            }
                        });
                FirebaseMessaging.getInstance().unsubscribeFromTopic("high")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("sonuc","UNSUBSCRIBE FAILED");
                                }
                                else
                                {
                                    Log.i("sonuc","UNSUBSCRIBE SUCCESSFULL");
                                }

                            }
                        });

                break;

            case 1:
                status="medium";
                FirebaseMessaging.getInstance().unsubscribeFromTopic("low")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("sonuc","UNSUBSCRIBE FAILED");
                                }
                                else
                                {
                                    Log.i("sonuc","UNSUBSCRIBE SUCCESSFULL");
                                }

                            }
                        });
                FirebaseMessaging.getInstance().unsubscribeFromTopic("high")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("sonuc","UNSUBSCRIBE FAILED");
                                }
                                else
                                {
                                    Log.i("sonuc","UNSUBSCRIBE SUCCESSFULL");
                                }

                            }
                        });

                break;

            case 2:
                status="high";
                FirebaseMessaging.getInstance().unsubscribeFromTopic("low")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("sonuc","UNSUBSCRIBE FAILED");
                                }
                                else
                                {
                                    Log.i("sonuc","UNSUBSCRIBE SUCCESSFULL");
                                }

                            }
                        });
                FirebaseMessaging.getInstance().unsubscribeFromTopic("medium")
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Log.i("sonuc","UNSUBSCRIBE FAILED");
                                }
                                else
                                {
                                    Log.i("sonuc","UNSUBSCRIBE SUCCESSFULL");
                                }

                            }
                        });
                break;
        }

        // Subscribes to the topic chosen by the switch. It runs after the unsubscribe calls are
        // issued, but their completion order is not controlled.
        FirebaseMessaging.getInstance().subscribeToTopic(status)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = getString(R.string.msg_subscribed);
                        if (!task.isSuccessful()) {
                            msg = getString(R.string.msgsubscribe_failed);
                        }
                        Log.i("Subscribe", msg);

                    }
                });
    }

    /**
     * Returns true when the mobile or the Wi-Fi network info reports CONNECTED. Other network
     * types are not checked. It is static and takes a Context so the timer's Runnable can call it
     * with the activity.
     */
    public static boolean isInternetConnection(Context ctx) {

        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Devices without a mobile or Wi-Fi radio report null for that network type
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Each side is null-checked before getState, so a device lacking one radio still reports
        // on the other.
        if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) ||
                (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {

            return true;
        } else {
            return false;
        }
    }


private void RunTimer()
{
    // 600 ticks of 100 ms give a refresh about every 60 seconds, after an initial 1 second delay.
    mProgressBar.setMax(600);


    // Ticks every 100 ms; after 600 ticks the rates are downloaded again
    TimerTask task = new TimerTask() {
        // Kept inside the task, so it survives between runs. It is read and changed only inside
        // the posted Runnable, which runs on the UI thread.
        int count = 0;

        @Override
        public void run() {
            // Timer calls run on the Timer's own background thread, and view updates must happen
            // on the UI thread, so each tick is posted there.
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {

                    // The bar is set before the increment, so it shows 0 to 599. Example: on the
                    // tick where count becomes 600, a fetch starts if the device is online, and
                    // count drops back to 0.
                    mProgressBar.setProgress(count);
                    count++;
                    if (count == 600) {

                        boolean internetConnection = isInternetConnection(MainActivity.this);

                        if(internetConnection)
                        {
                            // A new UrlTask is created for every fetch, because an AsyncTask
                            // instance can be executed only once.
                            new UrlTask().execute(JSON_URL);
                        }
                    // The reset also happens when offline, so the next attempt comes another 600
                    // ticks later.
                    count = 0;
                    }
                }
            });
        }
    };
    timer = new Timer();
    // Fixed-rate scheduling makes late runs try to catch up, so after a stall several ticks can be
    // posted to the UI thread in quick succession.
    timer.scheduleAtFixedRate(task, 1000, 100);

}


    /**
     * Performs a blocking GET and must run off the UI thread, as UrlTask.doInBackground does. It
     * returns the whole body with a "\n" after each line, or null if any exception occurs. Such
     * exceptions include a malformed URL, timeouts, and HTTP error statuses, where getInputStream
     * throws.
     */
    private String getJsonFromUrl(String address) {
        String line, response = null;
        try {
            HttpURLConnection httpcon;


            httpcon = (HttpURLConnection) new URL(address).openConnection();


            httpcon.setRequestMethod("GET");

            // Read timeout 10 s and connect timeout 15 s. Going over either one throws, is caught
            // below, and leaves response null.
            httpcon.setReadTimeout(10000);
            httpcon.setConnectTimeout(15000);

            httpcon.setDoOutput(false);
            httpcon.connect();


            BufferedReader br = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            StringBuilder sb = new StringBuilder();

            try {
                // readLine strips the line endings, which the append puts back as "\n". For JSON
                // this changes only whitespace.
                while (null != (line = br.readLine())) {
                    sb.append(line + "\n");
                }
            } finally {
                // The finally block closes the reader even if readLine throws partway through the
                // body.
                br.close();
            }
            response = sb.toString();

            System.out.println("JSON: " + response);


        } catch (Exception e) {
            // Any failure is swallowed here, so the caller sees only the null return.
            e.printStackTrace();
        }

        return response;

    }


    /**
     * Called on the UI thread from onPostExecute. A null input from a failed download returns
     * early, leaving the previous values on screen. A JSONException stops the loop partway, and
     * rows already set keep their new text.
     */
    public void dizi(String s) {
        if (s == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(s);
            // getString on this field yields its JSON text, which is parsed again as a JSONArray
            // further down. A missing key throws JSONException before anything is shown.
            String dizi_rates = jsonObject.getString("ExchangeRateHistory");
            String dizi_usdvalue = jsonObject.getString("USD");
            Log.i("Rates",dizi_rates);
            Log.i("Usd",dizi_usdvalue);


            // The USD value is set before the history is parsed, so it still updates when the
            // array is malformed.
            TxtUsd.setText(dizi_usdvalue);

            JSONArray array = new JSONArray(dizi_rates);

            // Only indices 0 to 6 have view slots. Extra elements are parsed but matched by no
            // case. A shorter array leaves the remaining rows with their older text.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                String Time = json.getString("Time");
                String TimeType = json.getString("TimeType");
                String Rate = json.getString("Rate");
                String Difference = json.getString("Difference");
                boolean isDifferencePlus = true;

                // The sign is decided by any "-" in the text. Example: "-0.12" gets the #873030
                // background, while "0.12" or "+0.12" gets #487c3d.
                if (Difference.contains("-"))
                {
                    isDifferencePlus =false;
                }

                // Every case repeats the same four setText calls and background choice for its own
                // slot, so a change to one row's handling has to be made in all seven.
                switch (i) {

                    case 0:
                        TextDifference1.setText(Difference);
                        TextTime1.setText(Time);
                        TextTimetype1.setText(TimeType);
                        TextRate1.setText(Rate);
                        if (isDifferencePlus)
                        {
                            TextDifference1.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference1.setBackgroundColor(Color.parseColor("#873030"));
                        }
                        break;
                    case 1:
                        TextDifference2.setText(Difference);
                        TextTime2.setText(Time);
                        TextTimetype2.setText(TimeType);
                        TextRate2.setText(Rate);
                        if (isDifferencePlus)
                        {
                            TextDifference2.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference2.setBackgroundColor(Color.parseColor("#873030"));
                        }
                        break;
                    case 2:
                        TextDifference3.setText(Difference);
                        TextTime3.setText(Time);
                        TextTimetype3.setText(TimeType);
                        TextRate3.setText(Rate);
                        if (isDifferencePlus)
                        {
                            TextDifference3.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference3.setBackgroundColor(Color.parseColor("#873030"));
                        }
                        break;
                    case 3:
                        TextDifference4.setText(Difference);
                        TextTime4.setText(Time);
                        TextTimetype4.setText(TimeType);
                        TextRate4.setText(Rate);
                        if (isDifferencePlus)
                        {
                            TextDifference4.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference4.setBackgroundColor(Color.parseColor("#873030"));
                        }
                        break;
                    case 4:
                        TextDifference5.setText(Difference);
                        TextTime5.setText(Time);
                        TextTimetype5.setText(TimeType);
                        TextRate5.setText(Rate);
                        if (isDifferencePlus)
                        {
                            TextDifference5.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference5.setBackgroundColor(Color.parseColor("#873030"));
                        }

                        break;
                    case 5:
                        TextDifference6.setText(Difference);
                        TextTime6.setText(Time);
                        TextTimetype6.setText(TimeType);
                        TextRate6.setText(Rate);
                        if (isDifferencePlus)
                        {
                            TextDifference6.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference6.setBackgroundColor(Color.parseColor("#873030"));
                        }
                        break;
                    case 6:
                        TextDifference7.setText(Difference);
                        TextTime7.setText(Time);
                        TextTimetype7.setText(TimeType);
                        TextRate7.setText(Rate);

                        if (isDifferencePlus)
                        {
                            TextDifference7.setBackgroundColor(Color.parseColor("#487c3d"));
                        }
                        else
                        {
                            TextDifference7.setBackgroundColor(Color.parseColor("#873030"));
                        }
                        break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread, which is why dizi
     * can touch views directly. As an inner class, each task holds a reference to its activity
     * until it finishes.
     */
    class UrlTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Only the first argument is used as the address.
            return getJsonFromUrl(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Logs the raw body, or null, before parsing.
            Log.d("TAG", "onPostExecute: " + s);
            dizi(s);



        }
    }
}
