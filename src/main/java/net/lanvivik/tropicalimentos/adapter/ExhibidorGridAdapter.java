package net.lanvivik.tropicalimentos.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

import net.lanvivik.tropicalimentos.R;
import net.lanvivik.tropicalimentos.data.Exhibidores;

/**
 * Grid adapter for Exhibidores items: shows the uppercased name and the photo, or a placeholder
 * image when there is no photo. Clicks are forwarded to an optional ItemClickListener.
 */
public class ExhibidorGridAdapter extends RecyclerView.Adapter<ExhibidorGridAdapter.ViewHolder> {

    private List<Exhibidores> exhibidores;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public ExhibidorGridAdapter(Context context, List<Exhibidores> data) {
        this.exhibidores = new LinkedList<>();
        this.mInflater = LayoutInflater.from(context);
        // The list is used as passed and is not copied, so later changes the caller makes to it
        // show up here after a notify call.
        this.exhibidores = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.exhibidor_grid_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Exhibidores exhibidor = exhibidores.get(position);
        // A null entry hides both views. Non-null entries set both back to VISIBLE, so a recycled
        // holder shows its text again.
        if (exhibidor != null) {
            holder.myTextView.setText(exhibidor.getNombre().toUpperCase());
            holder.myTextView.setVisibility(View.VISIBLE);
            if (exhibidor.getFoto() != null) {
                // The photo byte array is decoded into a Bitmap on every bind, on the UI thread.
                holder.myImage.setImageBitmap(BitmapFactory.decodeByteArray(exhibidor.getFoto(), 0, exhibidor.getFoto().length));
                holder.myImage.setVisibility(View.VISIBLE);
            } else {
                holder.myImage.setImageResource(R.drawable.ic_empty_product);
                holder.myImage.setVisibility(View.VISIBLE);
            }
        } else {
            holder.myTextView.setVisibility(View.GONE);
            holder.myImage.setVisibility(View.GONE);
        }

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return exhibidores.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView;
        ImageView myImage;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView = (TextView) itemView.findViewById(R.id.info_text);
            myImage = (ImageView) itemView.findViewById(R.id.exhibidor_img);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return NO_POSITION (-1) while a layout update is pending. The
            // listener receives that value unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public Exhibidores getItem(int id) {
        return exhibidores.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
