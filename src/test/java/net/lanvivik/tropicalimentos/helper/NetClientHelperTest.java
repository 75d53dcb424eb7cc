/*
 * Feeds rows of the server data file straight to each NetClientHelper process method, with no
 * activity involved, and checks that a row is created once and updated when it comes again.
 * createThenUpdate processes rows 0 and 1 of an array, changes one field of row 0 and processes
 * that row again. It then expects two stored rows, with the new value in the first. The last test
 * checks that the product total stays the same when ProductDataInit runs twice.
 */
package net.lanvivik.tropicalimentos.helper;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.dao.Dao;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Function;

import net.lanvivik.tropicalimentos.TestSupport;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.Cobros;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.FamiliaPrecios;
import net.lanvivik.tropicalimentos.data.Family;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.data.ProductAuto;
import net.lanvivik.tropicalimentos.data.Ruta;
import net.lanvivik.tropicalimentos.initializer.ProductDataInit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetClientHelperTest {
    private DatabaseHelper db;
    private JSONObject data;

    @Before
    public void setUp() throws Exception {
        db = TestSupport.db();
        data = new JSONObject(new String(Files.readAllBytes(TestSupport.DATA.toPath()), StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        TestSupport.closeDb();
    }

    private interface Process {
        /**
         * Declares throws Exception so the lambdas can call process methods and DAOs that throw
         * checked exceptions, which java.util.function types do not allow.
         */
        void run(JSONObject row) throws Exception;
    }

    /** The first row of the array is created, then comes again with a new text and updates it. */
    private <T> void createThenUpdate(String array, String key, Object newValue, Dao<T, Integer> dao,
                                      Process process, Function<T, Object> read) throws Exception {
        // row is kept and changed in place, so the third call sends the same object with only key
        // changed.
        JSONObject row = data.getJSONArray(array).getJSONObject(0);
        process.run(row);
        process.run(data.getJSONArray(array).getJSONObject(1));
        row.put(key, newValue);
        process.run(row);
        List<T> rows = dao.queryForAll();
        // Two rows mean the resent row replaced the stored one rather than adding a third.
        assertEquals(array, 2, rows.size());
        assertEquals(array, newValue, read.apply(rows.get(0)));
    }

    @Test
    public void createsRowsAndUpdatesThemByWebId() throws Exception {
        createThenUpdate("clientes", "local", "TIENDA NUEVA", db.getClientDao(),
                row -> NetClientHelper.processClient(row, db.getClientDao(), db), Client::getLocal);
        createThenUpdate("productos", "nombre", "LECHE 2L", db.getProductDao(),
                row -> NetClientHelper.processProduct(row, db.getProductDao(), db), Product::getNombre);
        createThenUpdate("familias", "nombre", "QUESOS", db.getFamilyDao(),
                row -> NetClientHelper.processFamily(row, db.getFamilyDao(), db), Family::getNombre);
        createThenUpdate("rutas", "nombre", "RUTA ESTE", db.getRutaDao(),
                row -> NetClientHelper.processRoutes(row, db.getRutaDao(), db), Ruta::getNombre);
        // assertEquals compares boxed objects here, so the value is a float literal that can equal
        // a Float read back; a double 12.5 would not be equal.
        createThenUpdate("cobros", "valor", 12.5f, db.getCobrosDao(),
                row -> NetClientHelper.processCobros(row, db.getCobrosDao(), db), Cobros::getValor);
        createThenUpdate("productosAuto", "nombre", "LECHE 2L", db.getProductAutoDao(),
                row -> NetClientHelper.processProductAuto(row, db.getProductAutoDao(), db), ProductAuto::getNombre);
        createThenUpdate("familiaPrecios", "nombre", "TIENDA - QUESOS", db.getFamiliaPreciosDao(),
                row -> NetClientHelper.processFamiliaPrecios(row, db.getFamiliaPreciosDao(), db), FamiliaPrecios::getNombre);
    }

    @Test
    public void productDataInitSeedsItsProductsOnce() throws Exception {
        new ProductDataInit(db);
        new ProductDataInit(db);
        // The total is expected to stay at 11 after a second ProductDataInit on the same database.
        assertEquals(11, db.getProductDao().countOf());
    }
}
