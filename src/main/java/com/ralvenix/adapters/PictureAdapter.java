/*
 * Shows a read-only grid of picture URLs using the same item_picture row layout as the editable
 * picture grid. setItems replaces the whole list, and onBindViewHolder loads each URL or a
 * placeholder, always hiding the remove icon. A tap on a row reports its position to the listener.
 */
package com.ralvenix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.NL4Better.R;
import com.ralvenix.ViewIdResources;
import com.ralvenix.utils.AppExtensionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.PictureViewHolder> {

    /**
     * Image URLs in display order; an empty string stands for a slot with no picture.
     */
    private ArrayList<String> items;
    private PictureAdapter.PictureListener listener;

    public PictureAdapter(Context context) {
        this.items = new ArrayList();
    }

    /**
     * The list is empty after clearItems, so n new items give a count of n and an inserted range
     * of start 0, length n.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setItems(List<String> mData) {
        Intrinsics.checkNotNullParameter(mData, "mData");
        clearItems();
        items.addAll(mData);
        notifyItemRangeInserted(getItemCount() - mData.size(), mData.size());
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public final PictureAdapter.PictureListener getListener() {
        return this.listener;
    }

    public void onBindViewHolder(@NotNull PictureAdapter.PictureViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // The string is read by holder.getAdapterPosition, while the click handler reports the
        // position parameter.
        String item = this.items.get(holder.getAdapterPosition());
        Intrinsics.checkNotNullExpressionValue(item, "data[holder.adapterPosition]");
        // No listener means the click is dropped; the listener is read when the click happens.
        View itemView = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
        ((ConstraintLayout) itemView.findViewById(ViewIdResources.container)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                if (PictureAdapter.this.getListener() != null) {
                    PictureAdapter.PictureListener currentListener = PictureAdapter.this.getListener();
                    Intrinsics.checkNotNull(currentListener);
                    currentListener.onItemClick(position);
                }

            }
        });
        View itemView2 = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView2, "holder.itemView");
        ImageView imageView = itemView2.findViewById(ViewIdResources.imgRemove);
        Intrinsics.checkNotNullExpressionValue(imageView, "holder.itemView.imgRemove");
        // The shared row layout has a remove icon, which this read-only grid always hides.
        AppExtensionsKt.gone(imageView);
        // An empty string shows the generic placeholder instead of loading a URL.
        if (item.length() > 0) {
            View imageParent = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(imageParent, "holder.itemView");
            ImageView imgView = (ImageView) imageParent.findViewById(ViewIdResources.img);
            Intrinsics.checkNotNullExpressionValue(imgView, "holder.itemView.img");
            AppExtensionsKt.loadUrlWithPlaceholder(imgView, item);
        } else {
            View imageParent = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(imageParent, "holder.itemView");
            ((ImageView) imageParent.findViewById(ViewIdResources.img)).setImageResource(R.mipmap.placeholder);
        }
    }

    /**
     * Uses the same row layout as the editable picture grid, so both grids look alike.
     */
    @NotNull
    public PictureAdapter.PictureViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new PictureAdapter.PictureViewHolder(view);
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public interface PictureListener {
        void onItemClick(int position);
    }

    public final class PictureViewHolder extends RecyclerView.ViewHolder {
        public PictureViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
