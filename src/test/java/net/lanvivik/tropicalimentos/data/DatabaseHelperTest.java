package net.lanvivik.tropicalimentos.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import net.lanvivik.tropicalimentos.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private DatabaseHelper db;

    @Before
    public void setUp() {
        db = TestSupport.db();
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private List<String> columns(SQLiteDatabase sql, String table) {
        List<String> names = new ArrayList<>();
        // Column 1 of table_info holds the column name, and a missing table yields no rows.
        try (Cursor c = sql.rawQuery("PRAGMA table_info('" + table + "')", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(1));
            }
        }
        return names;
    }

    @Test
    public void onCreateMakesEveryTable() throws Exception {
        SQLiteDatabase sql = db.getWritableDatabase();
        for (String table : new String[]{"user", "client", "product", "maestro", "detalle", "location",
                "familia_precios", "product_auto", "promocion", "gps", "direction"}) {
            assertTrue(table, !columns(sql, table).isEmpty());
        }
        // countOf fails when the table is missing, so a count of 0 also shows that the table
        // behind getExhibidoresEstadoDao was created.
        assertEquals(0, db.getExhibidoresEstadoDao().countOf());
    }

    @Test
    public void onUpgradeFromFiveAddsTheNewColumns() {
        SQLiteDatabase sql = db.getWritableDatabase();
        // detalle and maestro are rebuilt with only id and cliente_id, so onUpgrade must add the
        // version-6 columns itself.
        sql.execSQL("DROP TABLE detalle");
        sql.execSQL("CREATE TABLE detalle (id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id INTEGER)");
        sql.execSQL("DROP TABLE maestro");
        sql.execSQL("CREATE TABLE maestro (id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id INTEGER)");
        db.onUpgrade(sql, db.getConnectionSource(), 5, 6);
        assertTrue(columns(sql, "detalle").contains("productoOrden"));
        assertTrue(columns(sql, "maestro").contains("observacion"));
    }

    /**
     * Only the latitude varies, so each row can be told apart by it.
     */
    private Location location(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(-78.5);
        l.setTime(1000);
        return l;
    }

    @Test
    public void locationRowsOpenCloseAndSend() throws Exception {
        assertNull(db.getLastLocation());
        db.addNewLocation(location(-0.1));
        db.addNewLocation(location(-0.2));
        assertEquals(-0.2, db.getLastLocation().getLatitude(), 1e-9);
        // Closing the newest row makes getLastLocation return the earlier one, which is still
        // open.
        db.closeLastLocation();
        LocationData last = db.getLastLocation();
        assertEquals(-0.1, last.getLatitude(), 1e-9);
        // The argument caps how many rows are returned; with 1, the row returned is the one added
        // first.
        assertEquals(2, db.getLocationToSend(50).size());
        assertEquals(1, db.getLocationToSend(1).size());
        assertEquals(last.getId(), db.getLocationToSend(1).get(0).getId());
    }
}
