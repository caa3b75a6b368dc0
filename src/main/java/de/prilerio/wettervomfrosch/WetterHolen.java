/*
 * Fetches the current weather for a city name over HTTP, turns the JSON reply into a WetterDaten,
 * and then loads the matching icon image. getWeather builds the request URL, reads the body
 * through getFromServer and picks fields out of the reply. getImage must be called after it, since
 * the icon path comes from the returned object. The host comes from the wetter.server system
 * property when it is set, else from a fixed default. All calls block and do network I/O on the
 * calling thread.
 */
package de.prilerio.wettervomfrosch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//www.openweathermap.org
/*
bei html "?" = es folgen die Parameter
 */

public class WetterHolen {

    private static final String TEMP = "temp";
    private static final String LUFTFEUCHTE = "humidity";
    private static final String LUFTDRUCK = "pressure";

    private static final String NAME = "name";
    private static final String MAIN = "main";
    private static final String WEATHER = "weather";
    private static final String DESCRIPTION = "description";
    private static final String ICON = "icon";

    // When set, this system property names the server that takes the place of both of the service's hosts.
    private static final String SERVER = "wetter.server";
    /**
     * MessageFormat puts the encoded city into {0}, and the path and query are appended to the
     * host. For example, the city "Bad Tölz" becomes q=Bad+T%C3%B6lz.
     */
    private static final String URL = "/data/2.5/weather?q={0}&lang=de&appid=YOUR_API_KEY";

    public static WetterDaten getWeather(final String cityName) throws JSONException, IOException {
        // String.valueOf turns a null city into the text "null" instead of failing in the encoder.
        // A non-200 answer gives an empty body, which makes the JSONObject constructor throw
        // JSONException.
        final String response = getFromServer(System.getProperty(SERVER, "https://api.openweathermap.org") + MessageFormat.format(URL, URLEncoder.encode(String.valueOf(cityName), "UTF-8")));
        final JSONObject json = new JSONObject(response);

        // Each field stays null when its key is missing, so the result can be partly empty.
        String name_Stadt = null; // muss null sein, sonst Error!
        String description_String = null;
        String icon = null;
        Double temp = null;
        String luftfeuchte = null;
        String luftdruck = null;

        if (json.has(NAME))
            name_Stadt =  json.getString(NAME);

        if (json.has(WEATHER)) {
            JSONArray weatherArray = json.getJSONArray(WEATHER);
            // Only the first entry of the weather array is used; an empty array leaves description
            // and icon null.
            if (weatherArray.length() > 0) {
                JSONObject weather = weatherArray.getJSONObject(0);
                if (weather.has(DESCRIPTION))
                    description_String = weather.getString(DESCRIPTION);
                if (weather.has(ICON))
                    icon = weather.getString(ICON);
            }
        }

        if (json.has(MAIN)) {
            JSONObject weatherMain = json.getJSONObject(MAIN);
            // Unlike the other keys, these three are read without has checks, so a main object
            // lacking any of them throws JSONException.
            temp = weatherMain.getDouble(TEMP);
            luftfeuchte =  weatherMain.getString(LUFTFEUCHTE);
            luftdruck =  weatherMain.getString(LUFTDRUCK);
        }

        return new WetterDaten(name_Stadt, description_String, icon, temp, luftfeuchte, luftdruck);
    }

    public static String getFromServer(String url) throws IOException {
        final StringBuilder b = new StringBuilder();

        final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 skips reading and returns an empty string instead of
            // throwing.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                // readLine drops the line breaks, so the lines are joined without them.
                while ((line = bufferedReader.readLine()) != null) {
                   b.append(line);
                }
                try {
                    bufferedReader.close();
                } catch (IOException ignore) { }
            }
        } finally {
            // Disconnect runs on every path, also after a failed read, and closes the response stream.
            con.disconnect();
        }
        return b.toString();
    }

    public static Bitmap getImage(WetterDaten wetter) throws IOException {
        // The image host default differs from the API host, but the same property replaces both.
        final HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty(SERVER, "https://openweathermap.org") + "/img/w/"+wetter.icon+".png").openConnection();
        try {
            // decodeStream returns null when the bytes cannot be decoded as an image.
            return BitmapFactory.decodeStream(con.getInputStream());
        } finally {
            con.disconnect();
        }
    }

}
