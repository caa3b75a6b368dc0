/*
 * Shows a screen where the user types a city and gets its current weather, icon, temperature,
 * humidity and pressure. onCreate binds the views and wires both the search key and the button to
 * anfrageWetter. That method runs the blocking fetch in WetterHolen on a new thread and then posts
 * the view updates back with runOnUiThread. Each request starts its own thread, so repeated taps
 * can run several fetches at once, and the last one to finish sets the views. A failure is only
 * logged.
 */
package de.prilerio.wettervomfrosch;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main Activity for Weatherapp
 */
public class WetterStart extends AppCompatActivity {
    private static final String TAG = WetterStart.class.getSimpleName();

    private EditText city;
    private ImageView image;
    private TextView temperatur;
    private TextView beschreibung;
    private TextView luftfeuchte;
    private TextView luftdruck;
    private TextView wetter_fuer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wetter_start);
        setTitle("Das Wetter vom Frosch 1.1");

        // finish only schedules the close, so the setup below still runs.
        if (!istNetzwerkVerfuegbar()) {
            //Activity beenden
            finish();
        }

        city = findViewById(R.id.stadt);
        // As a single line, Enter raises an editor action instead of inserting a line break.
        city.setSingleLine(true);
        image = findViewById(R.id.image);
        temperatur = findViewById(R.id.temperatur);
        beschreibung = findViewById(R.id.beschreibung);
        luftfeuchte = findViewById(R.id.luftfeuchte);
        luftdruck = findViewById(R.id.luftdruck);
        wetter_fuer = findViewById(R.id.wetter_fuer);
        Button button = findViewById(R.id.button);

        //EnterKey beobachter auf EditText
        city.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(getClass().getSimpleName(), "actionID: " + actionId + " KeyEvent: " + event);
                // Only the search action starts a request. Returning false leaves the event
                // unconsumed, so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    anfrageWetter();
                }
                return false;
            }

        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                anfrageWetter();
            }
        });

    }

    //checkt, ob Netzwerk verfuegbar
    private boolean istNetzwerkVerfuegbar() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null result means there is no default network; a network that exists but is not
        // connected also counts as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void anfrageWetter() {

        // Android forbids network access on the main thread, so the fetch runs on a fresh thread,
        // and the view updates are posted back through runOnUiThread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // wetter is effectively final, which lets the inner Runnable read it.
                    WetterDaten wetter = WetterHolen.getWeather(city.getText().toString());
                    // If the city is unknown or the request fails, getWeather or getImage throws
                    // and the catch below logs it, leaving the screen unchanged.
                    final Bitmap bitmapWeather = WetterHolen.getImage(wetter);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            image.setImageBitmap(bitmapWeather);
                            beschreibung.setText(wetter.description);
                            // The field is replaced with the name from the reply, which may be
                            // spelled differently from what was typed; a null name empties it.
                            city.setText(wetter.name);

                            //Temperatur formatieren
                            Double temp_C = wetter.temp == null ? null : wetter.temp - 273.15d; //double
                            temperatur.setText(temp_C == null ? "" : getString(R.string.temp_template, temp_C.intValue()));

                            //Luftfeuchte Konkatenation
                            luftfeuchte.setText("Luftfeuchtigkeit: " + wetter.luftfeuchtigkeit + "%");

                            //Luftdruck Konkatenation
                            luftdruck.setText("Luftdruck: " + wetter.luftdruck + "hPa");

                            //wetter_fuer
                            wetter_fuer.setText("Aktuelle Wetter von " + wetter.name + ":");
                        }
                    });
                } catch (Exception e) {
                    // Every network, HTTP or JSON failure ends here with only a log entry, and the
                    // user sees no message.
                    Log.e(TAG, "getWeather()", e);
                }
            }
        }).start();
    }
}
