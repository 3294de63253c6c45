/*
 * Base RecyclerView adapter for simple rows. Subclasses supply an item's title, second line and
 * picture path, the folder for bare filenames, and the action for a tap. onBindViewHolder turns
 * the picture path into a full URL against baseUrl and loads it with Picasso. The default app icon
 * serves as placeholder, as error image and as the picture for items with no path. setItems
 * replaces the list as a whole and then redraws every row.
 */
package com.evrovel.myapplication.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrovel.myapplication.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/** A list of rows: a picture, a name or title and a second line; a tap hands the item to onClick. */
abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.RowViewHolder> {
    /**
     * Holds the list it is given by reference; setItems swaps in another.
     */
    private List<T> items;
    private final String baseUrl;

    RowAdapter(List<T> items, String baseUrl) {
        this.items = items;
        // A null base URL becomes empty, so relative paths are then used as they are.
        this.baseUrl = baseUrl != null ? baseUrl : "";
    }

    abstract String title(T item);
    abstract String subtitle(T item);
    // Path of the picture on the server and the folder that holds a bare filename
    abstract String image(T item);
    abstract String folder();
    abstract void onClick(T item);

    @NonNull
    @Override
    public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
        // final so the click listener below hands over the item bound in this call.
        final T item = items.get(position);
        holder.tvTitle.setText(title(item));
        holder.tvSubtitle.setText(subtitle(item));
        String path = image(item);
        if (path != null && !path.isEmpty()) {
            // Three cases: a path starting with "http" is used as is; a path containing '/' is
            // appended to baseUrl; a bare filename gets folder() in between, so "a.jpg" with
            // folder "avatars/" becomes baseUrl + "avatars/a.jpg".
            String url = path.startsWith("http") ? path : path.contains("/") ? baseUrl + path : baseUrl + folder() + path;
            // A doubled "dashboard/dashboard/" becomes one: a base ending in "dashboard/" plus
            // path "dashboard/x.png" loads ".../dashboard/x.png".
            Picasso.get().load(url.replace("dashboard/dashboard/", "dashboard/"))
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(holder.ivImage);
        } else {
            // Rows are reused, so the icon is set here as well; otherwise a reused row would keep
            // its previous picture.
            holder.ivImage.setImageResource(android.R.drawable.sym_def_app_icon);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RowAdapter.this.onClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    void setItems(List<T> items) {
        // null becomes an empty list, so getItemCount and onBindViewHolder never meet a null list.
        this.items = items != null ? items : new ArrayList<>();
        notifyDataSetChanged();
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivImage;
        final TextView tvTitle;
        final TextView tvSubtitle;

        RowViewHolder(@NonNull View itemView) {
            super(itemView);
            ivImage = itemView.findViewById(R.id.ivImage);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvSubtitle = itemView.findViewById(R.id.tvSubtitle);
        }
    }
}
