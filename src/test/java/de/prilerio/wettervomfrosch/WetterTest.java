/*
 * Robolectric tests drive the WetterStart activity against a local HTTP server that is started
 * once for the whole class and reached through the system property "wetter.server". Each test
 * builds a fresh activity, types a city into R.id.stadt and starts the search with the button or
 * the keyboard action. It then waits for the new request thread and drains the main looper, so
 * whatever the request posted back has reached the views. The helper zeigt then compares the five
 * text views with the values the server sends.
 */
package de.prilerio.wettervomfrosch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WetterServer;

@RunWith(RobolectricTestRunner.class)
public class WetterTest {
    /**
     * Shared by all tests; both are set once in starteServer and the server is stopped only in
     * stoppeServer.
     */
    private static HttpServer server;
    private static String adresse;

    @BeforeClass
    public static void starteServer() throws IOException {
        // Port 0 lets the system choose a free port, so the address is built from the port the
        // server actually got.
        server = WetterServer.start(0);
        adresse = "http://localhost:" + server.getAddress().getPort();
    }

    @Before
    public void zeigeAufServer() {
        // Reset before every test because the last test points the property at its own short-lived
        // server; without this, tests run after it would call a stopped server.
        System.setProperty("wetter.server", adresse);
    }

    @AfterClass
    public static void stoppeServer() {
        server.stop(0);
    }

    @Test
    public void startZeigtTitelUndViewsUndEndetOhneNetzwerk() {
        WetterStart activity = Robolectric.buildActivity(WetterStart.class).setup().get();
        assertEquals("Das Wetter vom Frosch 1.1", activity.getSupportActionBar().getTitle().toString());
        // The image already has a drawable right after setup, before any search.
        assertNotNull(((ImageView) activity.findViewById(R.id.image)).getDrawable());
        assertFalse(activity.isFinishing());

        ConnectivityManager connectivityManager = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network simulates having no connection, and an activity built after that
        // must finish itself during setup.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertTrue(Robolectric.buildActivity(WetterStart.class).setup().get().isFinishing());
    }

    @Test
    public void knopfZeigtDasWetterDerStadt() throws InterruptedException {
        WetterStart activity = Robolectric.buildActivity(WetterStart.class).setup().get();
        EditText stadt = activity.findViewById(R.id.stadt);
        // Lower-case input still matches because the server looks up cities case-insensitively,
        // and the field is then rewritten with the service's spelling.
        sucheMitKnopf(activity, "münchen");
        assertEquals("München", stadt.getText().toString());
        // The server sends 280.05 K, which is 6.9 °C, yet 6 °C is expected; Zugspitze's 263.7 K
        // (−9.45 °C) expected as −9 shows the fraction is cut toward zero, not floored.
        zeigt(activity, "München", "6 °C", "Leichter Regen", "87", "1009");
        ImageView image = activity.findViewById(R.id.image);
        // Width 50 is the 50×50 PNG the server draws for icon "10d", so the shown image came from
        // the server.
        assertEquals(50, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // A second search in the same activity must replace every field.
        sucheMitKnopf(activity, "BERLIN");
        assertEquals("Berlin", stadt.getText().toString());
        zeigt(activity, "Berlin", "11 °C", "Klarer Himmel", "62", "1021");
    }

    @Test
    public void nurDieSuchaktionDerTastaturHoltDasWetter() throws InterruptedException {
        WetterStart activity = Robolectric.buildActivity(WetterStart.class).setup().get();
        EditText stadt = activity.findViewById(R.id.stadt);
        stadt.setText("hamburg");
        // IME_ACTION_DONE must not start a request; the wait still runs so a request started by
        // mistake would finish before the check.
        warteAufAnfrage(() -> stadt.onEditorAction(EditorInfo.IME_ACTION_DONE));
        assertEquals("", text(activity, R.id.wetter_fuer));

        // The field still holds "hamburg", so only the action code differs from the step before.
        warteAufAnfrage(() -> stadt.onEditorAction(EditorInfo.IME_ACTION_SEARCH));
        assertEquals("Hamburg", stadt.getText().toString());
        zeigt(activity, "Hamburg", "4 °C", "Bedeckt", "93", "998");
    }

    @Test
    public void unbekannteStadtUndLeeresFeldLassenDenBildschirmStehen() throws InterruptedException {
        WetterStart activity = Robolectric.buildActivity(WetterStart.class).setup().get();
        EditText stadt = activity.findViewById(R.id.stadt);
        // A known city fills the screen first, so the loop can check that nothing changes.
        sucheMitKnopf(activity, "Zugspitze");
        // The server answers "Atlantis" with 404 and an empty query with 400; either way the typed
        // text stays and the Zugspitze values remain.
        for (String eingabe : new String[] {"Atlantis", ""}) {
            sucheMitKnopf(activity, eingabe);
            assertEquals(eingabe, stadt.getText().toString());
            zeigt(activity, "Zugspitze", "-9 °C", "Schnee", "75", "701");
        }
    }

    @Test
    public void wetterHolenGibtLeerBeiFehlerstatusUndNullFuerFehlendeSchluesselUndStartZeigtSie() throws Exception {
        // The server only checks that appid is present, so "x" passes and the 404 for Atlantis is
        // what yields the empty string.
        assertEquals("", WetterHolen.getFromServer(adresse + "/data/2.5/weather?q=Atlantis&appid=x"));

        // The single context "/" answers every path with a body that has a name, an empty weather
        // array and no main object.
        HttpServer knapp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        knapp.createContext("/", exchange -> {
            byte[] body = "{\"name\":\"Nirgendwo\",\"weather\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        knapp.start();
        System.setProperty("wetter.server", "http://localhost:" + knapp.getAddress().getPort());
        WetterDaten wetter = WetterHolen.getWeather("Nirgendwo");
        WetterStart activity = Robolectric.buildActivity(WetterStart.class).setup().get();
        sucheMitKnopf(activity, "Nirgendwo");
        // Stopping here is safe because sucheMitKnopf has already waited for the request and the
        // UI updates.
        knapp.stop(0);
        assertEquals("Aktuelle Wetter von Nirgendwo:", text(activity, R.id.wetter_fuer));
        // Without a temperature, the temperature view stays empty while the heading still shows
        // the name.
        assertEquals("", text(activity, R.id.temperatur));
        assertEquals("Nirgendwo", wetter.name);
        assertNull(wetter.description);
        assertNull(wetter.icon);
        assertNull(wetter.temp);
        assertNull(wetter.luftfeuchtigkeit);
        assertNull(wetter.luftdruck);
    }

    private static void sucheMitKnopf(WetterStart activity, String eingabe) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.stadt)).setText(eingabe);
        warteAufAnfrage(() -> activity.findViewById(R.id.button).performClick());
    }

    /** Runs the action, waits for the request thread that it starts, then runs what that posted to the UI thread. */
    private static void warteAufAnfrage(Runnable aktion) throws InterruptedException {
        // Snapshot of the threads alive before the action, so only threads it started are waited
        // for.
        Set<Thread> vorher = Thread.getAllStackTraces().keySet();
        aktion.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!vorher.contains(thread) && !thread.isDaemon()) {
                // The timeout keeps a hanging request from blocking the test forever; the
                // assertions that follow then fail instead.
                thread.join(10000);
            }
        }
        // Robolectric's main looper does not run posted work by itself, so without idle() the
        // views would not yet show the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void zeigt(WetterStart activity, String name, String temperatur, String beschreibung,
                              String luftfeuchte, String luftdruck) {
        // Only the prefix and the units "%" and "hPa" are added around the values.
        assertEquals("Aktuelle Wetter von " + name + ":", text(activity, R.id.wetter_fuer));
        assertEquals(temperatur, text(activity, R.id.temperatur));
        assertEquals(beschreibung, text(activity, R.id.beschreibung));
        assertEquals("Luftfeuchtigkeit: " + luftfeuchte + "%", text(activity, R.id.luftfeuchte));
        assertEquals("Luftdruck: " + luftdruck + "hPa", text(activity, R.id.luftdruck));
    }

    private static String text(WetterStart activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
