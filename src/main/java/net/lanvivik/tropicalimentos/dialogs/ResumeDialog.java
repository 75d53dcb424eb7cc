/*
 * Builds a daily summary dialog for today's date. It loads today's Maestro, DetalleMotivo and
 * DevolucionMaestro rows and derives several values from them: visit counts, sale value, return
 * value and its percentage, the number of scheduled clients with no activity, the day's
 * presupuesto and a cumplimiento percentage. It writes these into the dialog_resume views and
 * keeps them in fields. The Print button then calls sendResumeToPrint, which reuses those fields
 * and hands the text to the host's ResumeListener. All queries go through one lazily obtained
 * DatabaseHelper that onDestroy releases.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.DetalleMotivo;
import net.lanvivik.tropicalimentos.data.DevolucionDetalle;
import net.lanvivik.tropicalimentos.data.DevolucionMaestro;
import net.lanvivik.tropicalimentos.data.Maestro;
import net.lanvivik.tropicalimentos.data.Presupuesto;
import net.lanvivik.tropicalimentos.data.Product;
import net.lanvivik.tropicalimentos.data.User;

import org.apache.log4j.Logger;

public class ResumeDialog extends DialogFragment {
    private ResumeListener listener;
    private final Logger log = Logger.getLogger(ResumeDialog.class.getSimpleName());
    private String fecha;
    private DatabaseHelper db;
    /**
     * subtotal and valueDevoluciones are accumulated with += in onCreateDialog and start at 0 only
     * when the instance is created, so they hold the totals of one dialog build.
     */
    private double subtotal = 0;
    private double valueDevoluciones = 0;
    private Context parent;
    /**
     * Stays 0 when neither budget lookup returns a positive value; both the view and the printed
     * text show it unrounded.
     */
    private double presupuesto = 0;
    /**
     * Set by onCreateDialog. percentDev stays null when subtotal is 0, and cumplimiento stays null
     * when presupuesto is 0; sendResumeToPrint tests for both cases before formatting.
     */
    private BigDecimal sub = null, valueDev = null, percentDev = null, cumplimiento = null;
    private List<Maestro> maestros = new LinkedList<Maestro>();
    private List<DetalleMotivo> detalleMotivos = new LinkedList<DetalleMotivo>();
    private List<DevolucionMaestro> devoluciones = new LinkedList<DevolucionMaestro>();

    /**
     * Takes no arguments; the empty Bundle only gives the fragment a non-null arguments object.
     */
    public static ResumeDialog newInstace() {
        Bundle args = new Bundle();
        ResumeDialog fragment = new ResumeDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.dialog_resume, null);

        try {
            Calendar now = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // fecha is today in yyyy-MM-dd form, and every query below builds its day range from
            // it, so it must be set before any of them runs.
            fecha = dateFormat.format(now.getTime());

            maestros = getMaestros();
            detalleMotivos = getDetalleMotivo();
            devoluciones = getDevolucionMaestro();

            // A visit counts each sale master plus each reason record for today, so a client with
            // both counts twice here, unlike getNotVisited, which merges ids.
            int countVisits = maestros.size() + detalleMotivos.size();

            TextView visits = (TextView) v.findViewById(R.id.txt_item_visitnumber);
            visits.setText(countVisits + "");
            TextView devolution = (TextView) v.findViewById(R.id.txt_item_devolutions);
            devolution.setText(devoluciones.size() + "");
            TextView evi = (TextView) v.findViewById(R.id.txt_item_evi);
            evi.setText(maestros.size() + "");

            // Sums in double, then wraps it in a BigDecimal that setScale(2) rounds half-even.
            for (Maestro maestro : maestros) {
                subtotal += maestro.getSubtotal().doubleValue();
            }

            sub = new BigDecimal(subtotal);
            TextView subtotalText = (TextView) v.findViewById(R.id.txt_item_salevalue);
            subtotalText.setText(sub.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "");

            // The client ids of today's returns select which return detail rows are valued; with
            // no returns the detail query is skipped and the value stays 0.
            List<Integer> ids = new ArrayList<Integer>();
            for (DevolucionMaestro md : devoluciones) {
                ids.add(md.getClienteId());
            }

            if (ids.size() > 0) {
                List<DevolucionDetalle> dds = new ArrayList<DevolucionDetalle>();
                dds = getDevolucionDetalle(ids);
                for (DevolucionDetalle dd : dds) {
                    // Each detail adds product price times quantity, e.g. price 2.5 and quantity 4
                    // add 10; a product not found by WEBID prices at 0 and adds nothing.
                    valueDevoluciones += getProductprice(dd.getProducto()) * dd.getCantidad();
                }
            }
            valueDev = new BigDecimal(valueDevoluciones);
            TextView devolValue = (TextView) v.findViewById(R.id.txt_item_devolutions_value);
            devolValue.setText(valueDev.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "");

            // Guards the division; e.g. returns of 10 on sales of 200 show 5.00%. With no sales
            // this view keeps its layout text and percentDev stays null.
            if (subtotal > 0) {
                percentDev = new BigDecimal((valueDevoluciones / subtotal) * 100);
                TextView devolPerc = (TextView) v.findViewById(R.id.txt_item_devolutions_value_percent);
                devolPerc.setText(percentDev.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "%");
            }

            TextView notSales = (TextView) v.findViewById(R.id.txt_item_notsaleclients);
            // Passes the three lists just loaded, so the not-visited count uses the same day's
            // records as the counts above.
            notSales.setText(getNotVisited(maestros, detalleMotivos, devoluciones) + "");

            // The day-of-month budget wins, and the day-of-week budget is used only when the first
            // yields 0 or less; each call reruns its query, so the chosen lookup runs twice.
            if (getPresupuestoByDayOfMonth() > 0) {
                presupuesto = getPresupuestoByDayOfMonth();
            } else if (getPresupuestoByDayOfWeek() > 0) {
                presupuesto = getPresupuestoByDayOfWeek();
            }

            TextView presupuestoText = (TextView) v.findViewById(R.id.txt_item_presupuesto);
            presupuestoText.setText(presupuesto + "");

            if (presupuesto > 0) {
                // Compares net sales with the budget: sales 200, returns 10 and budget 250 give
                // (200 − 10) / 250 × 100 = 76.00%.
                cumplimiento = new BigDecimal(((subtotal - valueDevoluciones) / presupuesto) * 100);
                TextView cumpliText = (TextView) v.findViewById(R.id.txt_item_cumplimiento);
                cumpliText.setText(cumplimiento.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "%");
            }

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });

            // Print builds its text from the fields filled above and passes it to the listener,
            // which onAttach sets only when the host implements ResumeListener.
            builder.setNeutralButton(this.getResources().getString(R.string.print), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String resume = sendResumeToPrint();
                    listener.printResume(resume);
                }
            });

        } catch (Exception e) {
            // Any exception above, including a null list from a failed query, skips the remaining
            // steps; the dialog is still built with whatever views were filled so far.
            log.error("", e);
        }
        // The view is attached outside the try, so the dialog shows even after a failure.
        builder.setView(v);
        return builder.create();
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // listener stays null when the host activity does not implement ResumeListener.
        if (activity instanceof ResumeListener) {
            this.listener = (ResumeListener) activity;
        }

        parent = activity;
    }


    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    /**
     * Host activities implement this to receive the printable summary text.
     */
    public interface ResumeListener {
        public void printResume(String resume);
    }

    /**
     * Builds plain text for the printer from the values captured when the dialog was created; call
     * only after onCreateDialog has run. The subtotal is recomputed locally with the same double
     * sum.
     */
    public String sendResumeToPrint() {
        StringBuilder resume = new StringBuilder();
        User user = this.getDBHelper().getUser();
        int countVisits = maestros.size() + detalleMotivos.size();
        double subtotal = 0;
        for (Maestro maestro : maestros) {
            subtotal += maestro.getSubtotal().doubleValue();
        }

        BigDecimal sub = new BigDecimal(subtotal);

        // The header carries fecha from onCreateDialog and the login of the user the helper
        // returns.
        resume.append("\n   RESUMEN DIARIO (" + fecha + ") ");
        resume.append("\n   VENDEDOR:  " + user.getLogin() + "\n");
        resume.append(this.getResources().getString(R.string.txt_title_item_visitnumber2) + ": " + countVisits + "\n");
        resume.append(this.getResources().getString(R.string.txt_title_item_evi) + ": " + maestros.size() + "\n");
        resume.append(this.getResources().getString(R.string.txt_title_item_salevalue) + ": " + sub.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "\n");
        resume.append(this.getResources().getString(R.string.txt_title_item_notsaleclients) + ": " + getNotVisited(maestros, detalleMotivos, devoluciones) + "\n");
        resume.append(this.getResources().getString(R.string.txt_title_item_devolutions) + ": " + devoluciones.size() + "\n");
        resume.append(this.getResources().getString(R.string.txt_title_item_devolutions_value) + ": " + valueDev.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "\n");

        // This is the same subtotal > 0 test that decided whether percentDev was set, so
        // percentDev is non-null in this branch.
        if (subtotal > 0) {
            resume.append(this.getResources().getString(R.string.txt_title_item_devolutions_percent) + ": " + percentDev.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "%\n");
        } else {
            resume.append(this.getResources().getString(R.string.txt_title_item_devolutions_percent) + ": 0 %\n");
        }
        resume.append(this.getResources().getString(R.string.txt_title_item_presupuesto) + ": " + presupuesto + "\n");

        // cumplimiento is null when presupuesto was 0 or onCreateDialog stopped early, so 0% is
        // printed instead.
        if (cumplimiento != null) {
            resume.append(this.getResources().getString(R.string.txt_title_item_cumplimiento) + ": " + cumplimiento.setScale(2, BigDecimal.ROUND_HALF_EVEN) + "\n");
        } else {
            resume.append(this.getResources().getString(R.string.txt_title_item_cumplimiento) + ": 0%\n");
        }

        resume.append("\n------------------------");
        resume.append("\n");

        return resume.toString();
    }

    /**
     * The date range runs from 00:00:00 to 23:59:59, the whole day. The comparison is on text, so "fecha" must be stored in the same yyyy-MM-dd
     * HH:mm:ss form. Returns null on a query error.
     */
    private List<DevolucionDetalle> getDevolucionDetalle(List<Integer> ids) {
        try {
            final QueryBuilder<DevolucionDetalle, Integer> dBuilder = getDBHelper().getDevolucionDetalleDao()
                    .queryBuilder();
            // Filters by the client ids of today's returns rather than by return id, combined with
            // movil_status 1 and today's fecha range.
            dBuilder.where()
                    .in("cliente_id", ids)
                    .and()
                    .eq("movil_status", 1)
                    .and()
                    .between("fecha", fecha + " 00:00:00", fecha + " 23:59:59");

            return dBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Loads today's return masters with movil_status 1, or returns null if the query fails.
     */
    private List<DevolucionMaestro> getDevolucionMaestro() {
        try {
            final QueryBuilder<DevolucionMaestro, Integer> dBuilder = getDBHelper().getDevolucionMaestroDao()
                    .queryBuilder();
            dBuilder.where()
                    .between("fecha", fecha + " 00:00:00", fecha + " 23:59:59")
                    .and()
                    .eq("movil_status", 1);

            return dBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Loads all DetalleMotivo rows dated today with no status filter, or returns null on a query
     * error.
     */
    private List<DetalleMotivo> getDetalleMotivo() {
        try {
            final QueryBuilder<DetalleMotivo, Integer> dBuilder = getDBHelper().getDetalleMotivoDao()
                    .queryBuilder();
            dBuilder.where()
                    .between("fecha", fecha + " 00:00:00", fecha + " 23:59:59");

            return dBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Loads all Maestro rows dated today; onCreateDialog sums their subtotals. Returns null on
     * error.
     */
    private List<Maestro> getMaestros() {
        try {
            final QueryBuilder<Maestro, Integer> dBuilder = getDBHelper().getMaestroDao()
                    .queryBuilder();

            dBuilder.where()
                    .between("fecha", fecha + " 00:00:00", fecha + " 23:59:59");
            return dBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Looks up the budget for today's exact date. The year is matched against propietario, and the
     * month is Calendar.MONTH + 1 because Calendar months start at 0. dia is the day of the month,
     * and diadesemana 0 marks a per-date row. Only the first match is used; no match or a failure
     * gives 0.
     */
    private double getPresupuestoByDayOfMonth() {
        final List<Presupuesto> presupuestos = new ArrayList<Presupuesto>();
        Calendar c = Calendar.getInstance();
        Presupuesto p = null;

        try {

            final QueryBuilder<Presupuesto, Integer> dBuilder = getDBHelper().getPresupuestoDao()
                    .queryBuilder();

            dBuilder.where().eq("propietario", c.get(Calendar.YEAR))
                    .and()
                    .eq("mes", (c.get(Calendar.MONTH) + 1))
                    .and()
                    .eq("dia", c.get(Calendar.DAY_OF_MONTH))
                    .and()
                    .eq("diadesemana", 0);

            final List<Presupuesto> records = dBuilder.query();

            if (records.size() > 0) {
                p = records.get(0);
            }

        } catch (Exception e) {
            log.error("", e);
        }

        return p != null ? p.getValor() : 0;
    }

    /**
     * Runs the same lookup with diadesemana 1, where dia holds Calendar.DAY_OF_WEEK (Sunday 1 to
     * Saturday 7) instead of the day of the month; it also gives 0 when nothing matches.
     */
    private double getPresupuestoByDayOfWeek() {
        final List<Presupuesto> presupuestos = new ArrayList<Presupuesto>();
        Calendar c = Calendar.getInstance();
        Presupuesto p = null;

        try {

            final QueryBuilder<Presupuesto, Integer> dBuilder = getDBHelper().getPresupuestoDao()
                    .queryBuilder();

            dBuilder.where().eq("propietario", c.get(Calendar.YEAR))
                    .and()
                    .eq("mes", (c.get(Calendar.MONTH) + 1))
                    .and()
                    .eq("dia", c.get(Calendar.DAY_OF_WEEK))
                    .and()
                    .eq("diadesemana", 1);

            final List<Presupuesto> records = dBuilder.query();

            if (records.size() > 0) {
                p = records.get(0);
            }

        } catch (Exception e) {
            log.error("", e);
        }

        return p != null ? p.getValor() : 0;
    }

    /**
     * Returns the importe of the first product whose WEBID matches, or 0 when none is found or the
     * query fails.
     */
    private float getProductprice(int webid) {
        List<Product> products = new LinkedList<Product>();

        Product p = null;
        try {

            final QueryBuilder<Product, Integer> dBuilder = getDBHelper().getProductDao()
                    .queryBuilder();
            dBuilder.where().eq("WEBID", webid);
            products = dBuilder.query();
            if (products.size() > 0) {
                p = products.get(0);
            }

        } catch (Exception e) {
            log.error("", e);
        }

        return p != null ? p.getImporte() : 0;
    }

    /**
     * Counts clients that meet three conditions: their dia equals today's Calendar.DAY_OF_WEEK,
     * their WEBID is not among the client ids in today's sales, reasons or returns, and their
     * MOVILSTATUS is 0, 1 or 2.
     */
    private int getNotVisited(List<Maestro> maestros, List<DetalleMotivo> detalleMotivos, List<DevolucionMaestro> devoluciones) {
        List<Client> clients = new LinkedList<Client>();
        List<Integer> idsMaestros = new LinkedList<Integer>();
        List<Integer> idsDetalle = new LinkedList<Integer>();
        List<Integer> idsDevolucion = new LinkedList<Integer>();

        try {
            for (Maestro maestro : maestros) {
                idsMaestros.add(maestro.getClienteId());
            }

            for (DetalleMotivo dm : detalleMotivos) {
                idsDetalle.add(dm.getClienteId());
            }

            for (DevolucionMaestro dm : devoluciones) {
                idsDevolucion.add(dm.getClienteId());
            }
            //Eliminar Items repetidos

            Set<Integer> set = new HashSet<Integer>(idsMaestros);
            set.addAll(idsDetalle);
            set.addAll(idsDevolucion);

            // The HashSet drops repeats before the notIn filter; e.g. ids [5, 7], [7] and [9]
            // merge to {5, 7, 9}.
            ArrayList<Integer> merged = new ArrayList<Integer>(set);

            Calendar c = Calendar.getInstance();
            QueryBuilder<Client, Integer> dBuilder = getDBHelper().getClientDao()
                    .queryBuilder();
            Where<Client, Integer> w = dBuilder.where();

            // Where.and with these clauses requires all of them to hold, while the inner or
            // accepts any of the three status values.
            w.and(
                    w.eq("dia", c.get(Calendar.DAY_OF_WEEK)),
                    w.notIn("WEBID", merged),
                    w.or(
                            w.eq("MOVILSTATUS", 0),
                            w.eq("MOVILSTATUS", 1),
                            w.eq("MOVILSTATUS", 2)
                    )
            );

            clients = dBuilder.query();
        } catch (Exception e) {
            log.error("", e);
        }

        // clients starts as an empty list, so a failed query makes this return 0.
        return clients.size();
    }

    /**
     * Obtains the ORMLite helper once and caches it; every query method calls this, so they all
     * share one helper.
     */
    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(this.getActivity(), DatabaseHelper.class);
        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if a helper was obtained, matching the single getHelper call, and clears
        // db so a later call would fetch a new one.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

}
