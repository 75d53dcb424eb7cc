package net.lanvivik.tropicalimentos;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.User;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared fixtures: the database, the server's data file as seed, logging in on the stand-in server, and
 * waiting for Volley's answers on the main looper.
 */
public final class TestSupport {
    public static final File DATA = new File("stubs/server/data.json");

    private TestSupport() {
    }

    public static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    /**
     * The fragments and dialogs keep the shared helper open, so each test closes it in @After and
     * the next one opens its own database.
     */
    public static void closeDb() {
        db().close();
        OpenHelperManager.setHelper(null);
    }

    /** Stores the data file's tables as a download does. */
    public static void seed(DatabaseHelper db) throws Exception {
        MainActivity.storeData(db, new JSONObject(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8)));
    }

    /**
     * Seeds the data, stores a user so that MainActivity opens no login, grants the permissions
     * it asks for, and makes clients 201-203 today's visits and the others another day's.
     */
    public static void prepareMain(DatabaseHelper db) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        seed(db);
        db.getUserDao().create(new User("cmendoza", "tropical123", "token", "CARLOS", "c@example.com", "http://127.0.0.1:9/"));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (Client c : db.getClientDao().queryForAll()) {
            c.setDia(c.getWebId() <= 203 ? today : today % 7 + 1);
            db.getClientDao().update(c);
        }
    }

    /** Logs the seller in on the server and stores the User as the login screen does. */
    public static User login(DatabaseHelper db, int port) throws Exception {
        String link = "http://127.0.0.1:" + port + "/";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(link + "api/Usuarios/Login").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write("{\"login\":\"cmendoza\",\"password\":\"tropical123\"}".getBytes(StandardCharsets.UTF_8));
        JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        User user = new User("cmendoza", "tropical123", answer.getString("token"), answer.getString("nombre"), answer.getString("email"), link);
        db.getUserDao().create(user);
        return user;
    }

    public static Client client(DatabaseHelper db, int webId) throws Exception {
        return db.getClientDao().queryForEq(Client.WEBID, webId).get(0);
    }

    /** A GET on the stand-in server, at api/ under the user's link, read as JSON. */
    public static JSONObject get(User user, String path) throws Exception {
        try (java.io.InputStream in = new java.net.URL(user.getLink() + "api/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The server's stock of a product: asking for more than it holds reserves nothing. */
    public static int serverStock(User user, int product) throws Exception {
        return get(user, "Stock/Obtener/" + user.getToken() + "/" + product + "/1000000/0").getInt("stock");
    }

    /** How many location requests the GPS provider holds now. */
    public static int gpsRequests() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        return shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).size();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), 15 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in time");
    }
}
