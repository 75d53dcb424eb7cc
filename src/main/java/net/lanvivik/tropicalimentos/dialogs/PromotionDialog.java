/*
 * Shows, in an alert dialog, the detail rows of one client that the query treats as promotions,
 * each as a card with product name, quantity and image. A caller builds it through newInstace,
 * which stores the client id in the fragment arguments. onCreateDialog reads that id to load the
 * client, then queries Detalle rows for the client's web id and hands them to
 * PromotionListAdapter. The adapter looks up each row's product through the same lazily obtained
 * database helper, which onDestroy releases. Database errors are logged, leaving the client unset
 * or the list empty, and the dialog is still created.
 */
package net.lanvivik.tropicalimentos.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Client;
import net.lanvivik.tropicalimentos.data.DatabaseHelper;
import net.lanvivik.tropicalimentos.data.Detalle;
import net.lanvivik.tropicalimentos.data.Product;

import org.apache.log4j.Logger;

/**
 * Diálogo que muestra una lista de productos en promociones
 */

public class PromotionDialog extends DialogFragment {

    /**
     * Every catch block in this class logs through this logger with an empty message and the
     * exception.
     */
    private final Logger log = Logger.getLogger(PromotionDialog.class
            .getSimpleName());

    /**
     * Key under which newInstace stores the client id and loadClient reads it back, so both sides
     * must use this constant.
     */
    protected static final String CLIENTID = "CLIENTID";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Context parent;
    private Client client;
    /**
     * Helper obtained on first use by getDBHelper and released in onDestroy; null means none is
     * currently held.
     */
    private DatabaseHelper db;

    /**
     * The client id travels in the argument Bundle rather than a constructor parameter, so it is
     * still there when the framework recreates the fragment.
     */
    public static PromotionDialog newInstace(int client_id) {
        final Bundle args = new Bundle();
        args.putInt(CLIENTID, client_id);
        PromotionDialog pd = new PromotionDialog();
        pd.setArguments(args);
        return pd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the container once
        // builder.setView attaches the view.
        View view = inflater.inflate(R.layout.dialog_promotion, null);
        try {
            // The client must be loaded before getDetailsPromotion, because that query filters by
            // the client's web id.
            loadClient(view);
            mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_promotion);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(mLayoutManager);
            mAdapter = new PromotionListAdapter(getDetailsPromotion());
            mRecyclerView.setAdapter(mAdapter);
            // The view and both buttons are set inside the try, so an exception before this point
            // yields a dialog with neither content nor buttons.
            builder.setView(view);
            // Both buttons only dismiss the dialog; neither reports a choice back to the host.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    PromotionDialog.this.dismiss();
                }
            });

            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PromotionDialog.this.dismiss();
                }
            });
        } catch (Exception ex) {
            log.error("", ex);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Obtiene el detalle que es una promoción
     */
    private List<Detalle> getDetailsPromotion() {
        // Starts as an empty list so that a failed query still returns a non-null list and
        // getItemCount can report zero rows.
        List<Detalle> data = new LinkedList<Detalle>();
        try {
            QueryBuilder<Detalle, Integer> qb = getDBHelper().getDetalleDao().queryBuilder();
            // Selects rows whose cliente_id equals the client's web id AND whose internet column
            // equals 10. If client is null, the call throws and the empty list is returned.
            Where<Detalle, Integer> where = qb.where();
            where.eq("cliente_id", client.getWebId());
            where.and().eq("internet", 10);
            data = qb.query();
        } catch (Exception e) {
            log.error("", e);
        }
        return data;
    }

    private void loadClient(View view) {
        try {
            // queryForId returns null when no row has that id; a failure is logged. In either case
            // client stays null, which empties the detail list later.
            client = getDBHelper().getClientDao().queryForId(getArguments().getInt(CLIENTID));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Gets the helper only once, because OpenHelperManager counts each getHelper call and
     * onDestroy makes a single releaseHelper call to match it.
     */
    protected DatabaseHelper getDBHelper() {
        if (db == null) {
            db = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);

        }
        return db;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if a helper was obtained, then clears the field so a later getDBHelper
        // call would take a fresh reference.
        if (db != null) {
            OpenHelperManager.releaseHelper();
            db = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChangeDirectionDialog.DirectionListener) {
        }
        parent = context;
    }

    @Override
    public void onDetach() {
        parent = null;
        super.onDetach();
    }

    /**
     * Non-static inner class, so it can reach the fragment's getDBHelper and logger when binding
     * rows.
     */
    public class PromotionListAdapter extends RecyclerView.Adapter<PromotionListAdapter.ViewHolder> {

        private List<Detalle> details;

        public PromotionListAdapter(List<Detalle> details) {
            this.details = details;
        }

        /**
         * Replaces the whole list and asks the RecyclerView to rebind every row.
         */
        public void refreshData(List<Detalle> details) {
            this.details = details;
            notifyDataSetChanged();
        }

        @Override
        public PromotionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View promotion_view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.promotion_item, parent, false);
            ViewHolder vh = new ViewHolder(promotion_view);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            Detalle d = details.get(position);
            // Looks up the product in the database on every bind, that is, each time a row scrolls
            // into view.
            Product p = getProduct(d.getProducto());
            // A missing product shows an empty name rather than failing the bind.
            holder.txt_product_name.setText(p != null ? p.getNombre() : "");
            // Concatenating with an empty string passes a String; an int passed to setText would
            // be read as a resource id.
            holder.txt_product_quantity.setText(d.getCantidad() + "");
            // Either the stored image bytes are decoded, or the placeholder drawable is shown.
            // Both branches set the image and visibility, so a recycled holder never keeps the
            // previous row's picture.
            if (p != null && p.getImagen() != null) {
                holder.product_img.setImageBitmap(BitmapFactory.decodeByteArray(p.getImagen(), 0, p.getImagen().length));
                holder.product_img.setVisibility(View.VISIBLE);
            } else {
                holder.product_img.setImageResource(R.drawable.ic_empty_product);
                holder.product_img.setVisibility(View.VISIBLE);
            }
            holder.position = position;
            // Alternates backgrounds: position 0 is grey, 1 white, 2 grey. Both colours are set
            // explicitly because holders are reused across positions.
            holder._view.setCardBackgroundColor(position % 2 == 0 ? Color
                    .parseColor("#f2f2f2") : Color.parseColor("#ffffff"));
        }

        @Override
        public int getItemCount() {
            return details.size();
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder {

            public TextView txt_product_name;
            public TextView txt_product_quantity;
            public ImageView product_img;
            public CardView _view;
            public int position;

            public ViewHolder(View v) {
                super(v);
                txt_product_name = (TextView) v.findViewById(R.id.txt_product_name);
                txt_product_quantity = (TextView) v.findViewById(R.id.txt_product_quantity);
                product_img = (ImageView) v.findViewById(R.id.product_img);
                // The item layout's root must be a CardView, or this cast throws.
                _view = (CardView) v;
            }
        }

        /**
         * Se obtiene el producto para el detalle
         *
         * @param id id del producto para el detalle
         * @return producto del detalle, o null si no existe
         */
        private Product getProduct(int id) {
            Product p = null;
            List<Product> lst = null;
            try {
                // Matches products whose WEBID equals the detail's product id. If several match,
                // the first one is used.
                lst = getDBHelper().getProductDao().queryForEq("WEBID", id);
            } catch (Exception e) {
                log.error("", e);
            }
            // If the query throws, lst stays null and no product is found.
            if (lst != null && lst.size() > 0) {
                p = lst.get(0);
            }
            return p;
        }
    }
}
