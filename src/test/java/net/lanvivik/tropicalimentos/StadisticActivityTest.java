/*
 * Checks that StadisticActivity lists the Estadistica rows stored in the database and refreshes
 * them from the sales server for a period chosen in its dialog. The first test covers the empty
 * view and the text of two stored rows. The second test logs in on a SalesServer and moves the
 * server's clock so that sales land on known days. It then picks today, yesterday and the week
 * through consult() and compares the stored rows and the list. consult() waits only on the
 * adapter's row count, so each call passes the count that period must yield.
 */
package net.lanvivik.tropicalimentos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Estadistica;
import net.lanvivik.tropicalimentos.data.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import salesserver.SalesServer;

@RunWith(RobolectricTestRunner.class)
public class StadisticActivityTest {
    private DatabaseHelper db;
    private SalesServer server;

    @Before
    public void setUp() {
        db = TestSupport.db();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        TestSupport.closeDb();
    }

    /**
     * Measuring and laying out at 480 by 800 creates the view holders that line() looks up; a
     * position outside that area has none, and line() would then fail on null.
     */
    private RecyclerView list(StadisticActivity activity) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view_stadistic_list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String line(StadisticActivity activity, int position, int view) {
        return ((TextView) list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(view)).getText().toString();
    }

    @Test
    public void emptyViewOrStoredRows() throws Exception {
        StadisticActivity activity = Robolectric.buildActivity(StadisticActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_no_data).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linear_list).getVisibility());

        db.getEstadisticaDao().create(new Estadistica(new JSONObject(
                "{\"id\":1,\"vendedor_id\":\"5\",\"producto_id\":103,\"nombre\":\"QUESO FRESCO 500G\",\"cantidad\":4,\"importe\":3.25}")));
        db.getEstadisticaDao().create(new Estadistica(new JSONObject(
                "{\"id\":2,\"vendedor_id\":\"5\",\"producto_id\":101,\"nombre\":\"LECHE ENTERA 1L\",\"cantidad\":3,\"importe\":1.05}")));
        // The rows are stored before a second activity is built, and that activity shows them.
        activity = Robolectric.buildActivity(StadisticActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.linear_no_data).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linear_list).getVisibility());
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // LECHE, stored second, comes first in the list.
        assertEquals("LECHE ENTERA 1L", line(activity, 0, R.id.txt_stadistic_name));
        // The quantity cell shows cantidad * importe as text, here 3 * 1.05.
        assertEquals("3 * 1.05", line(activity, 0, R.id.txt_stadistic_quantity));
        // Row 1 is the cheese: 4 × 3.25 = 13.0, shown as a float's text.
        assertEquals("13.0", line(activity, 1, R.id.txt_stadistic_total));
    }

    /** Chooses the period in StadisticDialog and waits for the rows the server answered. */
    private List<Estadistica> consult(StadisticActivity activity, int radio, int rows) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_stadistic);
        // Lets the menu action show the period dialog before the dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> list(activity).getAdapter().getItemCount() == rows);
        // Sorting by nombre keeps the checks independent of the order in which the server answers.
        return db.getEstadisticaDao().queryBuilder().orderBy("nombre", true).query();
    }

    @Test
    public void periodsChosenInTheDialogListTheServerSales() throws Exception {
        server = new SalesServer(TestSupport.DATA);
        int port = server.start(0);
        User user = TestSupport.login(db, port);
        // A fixed day; the server's clock is set around it so each sale falls on a known day.
        LocalDate today = LocalDate.of(2026, 12, 10);
        server.setToday(today.minusDays(1));
        // The sales are: yesterday 4 of product 108; three days back 2 of 101; today 3 of 101 and
        // 2 of 105.
        reserve(user, 108, 4);
        server.setToday(today.minusDays(3));
        reserve(user, 101, 2);
        server.setToday(today);
        reserve(user, 101, 3);
        reserve(user, 105, 2);

        StadisticActivity activity = Robolectric.buildActivity(StadisticActivity.class).setup().get();
        // Today yields two rows: LECHE (101) with 3 at 1.05, and SALCHICHA (105) with 2.
        List<Estadistica> rows = consult(activity, R.id.radio_today, 2);
        assertEquals("LECHE ENTERA 1L", rows.get(0).getNombre());
        assertEquals(3, rows.get(0).getCantidad());
        assertEquals(1.05f, rows.get(0).getImporte(), 0.0001f);
        assertEquals("SALCHICHA VIENESA 500G", rows.get(1).getNombre());
        assertEquals(2, rows.get(1).getCantidad());
        assertEquals("SALCHICHA VIENESA 500G", line(activity, 1, R.id.txt_stadistic_name));

        // Yesterday yields only the 4 units of JUGO.
        rows = consult(activity, R.id.radio_yesterday, 1);
        assertEquals(1, rows.size());
        assertEquals("JUGO DE NARANJA 1L", rows.get(0).getNombre());
        assertEquals(4, rows.get(0).getCantidad());

        // The week sums both sales of 101, 2 + 3 = 5, which is the middle row by name, and the
        // toolbar title ends with the week label.
        rows = consult(activity, R.id.radio_week, 3);
        assertEquals(3, rows.size());
        assertEquals(5, rows.get(1).getCantidad());
        assertTrue(String.valueOf(((android.support.design.widget.CollapsingToolbarLayout)
                activity.findViewById(R.id.collapsing_toolbar_stadistic)).getTitle()).endsWith(activity.getString(R.string.radio_week)));
    }

    /** A sale on the server: reserves units of a product as the order screens do. */
    private static void reserve(User user, int product, int quantity) throws Exception {
        // The stock call reserves the given quantity of the product under the user's token, and
        // data true means the server accepted it.
        assertTrue(TestSupport.get(user, "Stock/Obtener/" + user.getToken() + "/" + product + "/" + quantity + "/0").getBoolean("data"));
    }
}
