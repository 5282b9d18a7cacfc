/*
 * Shows a list of profiles as cards with photo, name and age, and reports card clicks by position
 * to a single listener. setItems replaces the whole list, and onBindViewHolder reads each profile
 * from the backing list by the bound position. The layout used is item_likes.
 */
package com.ralvenix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.NL4Better.R;
import com.ralvenix.ViewIdResources;
import com.ralvenix.objects.ProfileRes;
import com.ralvenix.utils.AppExtensionsKt;
import com.ralvenix.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.LikesViewHolder> {

    /**
     * Profiles in display order, indexed directly by adapter position.
     */
    private ArrayList<ProfileRes.Response> items;
    private LikesAdapter.LikesListener listener;

    public LikesAdapter(Context context) {
        this.items = new ArrayList();
    }

    /**
     * After clearItems the list is empty, so with n new items the count is n and the range
     * reported is start 0, length n.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setItems(List<ProfileRes.Response> mData) {
        Intrinsics.checkNotNullParameter(mData, "mData");
        clearItems();
        items.addAll(mData);
        notifyItemRangeInserted(getItemCount() - mData.size(), mData.size());
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void clearItems() {
        // Requests a full redraw right away, before setItems reports its insertion.
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Throws for an index outside the list or a null element.
     */
    public final ProfileRes.Response getItem(int position) {
        ProfileRes.Response response = items.get(position);
        Intrinsics.checkNotNullExpressionValue(response, "data[position]");
        return response;
    }

    public final LikesAdapter.LikesListener getListener() {
        return this.listener;
    }

    /**
     * Every view is reset on each bind so a recycled card never shows the previous profile.
     */
    public void onBindViewHolder(@NotNull LikesAdapter.LikesViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        ProfileRes.Response item = this.items.get(position);
        Intrinsics.checkNotNullExpressionValue(item, "data[position]");
        // The listener is looked up at click time; without one the click is ignored.
        View itemView = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
        ((CardView) itemView.findViewById(ViewIdResources.container)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                if (LikesAdapter.this.getListener() != null) {
                    LikesAdapter.LikesListener currentListener = LikesAdapter.this.getListener();
                    Intrinsics.checkNotNull(currentListener);
                    currentListener.onItemClick(position);
                }

            }
        });
        // Only the first profile image is shown; an empty list uses the person placeholder.
        if (!item.getProfileImags().isEmpty()) {
            View imageParent = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(imageParent, "holder.itemView");
            ImageView imageView = (ImageView) imageParent.findViewById(ViewIdResources.img);
            Intrinsics.checkNotNullExpressionValue(imageView, "holder.itemView.img");
            AppExtensionsKt.loadUrlWithPlaceholder(imageView, item.getProfileImags().get(0).getImage());
        } else {
            View placeholderParent = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(placeholderParent, "holder.itemView");
            ((ImageView) placeholderParent.findViewById(ViewIdResources.img)).setImageResource(R.mipmap.person_placeholder);
        }

        View view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        TextView textView = (TextView) view.findViewById(ViewIdResources.tvName);
        Intrinsics.checkNotNullExpressionValue(textView, "holder.itemView.tvName");
        // The comma separates the first name from the age shown next to it.
        AppExtensionsKt.setText(textView, item.getFirstName() + ",");
        view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        textView = (TextView) view.findViewById(ViewIdResources.tvAge);
        Intrinsics.checkNotNullExpressionValue(textView, "holder.itemView.tvAge");
        // The birthday is parsed with the "yyyy-MM-dd" pattern before calculateAge turns it into
        // display text.
        AppExtensionsKt.setText(textView, AppUtils.INSTANCE.calculateAge(AppUtils.INSTANCE.parseDate(item.getBirthday(), "yyyy-MM-dd")));
    }

    /**
     * Inflating with false leaves attaching the row to RecyclerView.
     */
    public LikesAdapter.LikesViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_likes, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new LikesAdapter.LikesViewHolder(view);
    }

    /**
     * Replaces any previously set listener.
     */
    public final void setListener(@NotNull LikesAdapter.LikesListener eventListener) {
        Intrinsics.checkNotNullParameter(eventListener, "eventListener");
        this.listener = eventListener;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * Receives the position that was bound when the click handler was attached.
     */
    public interface LikesListener {
        void onItemClick(int position);
    }

    public final class LikesViewHolder extends RecyclerView.ViewHolder {
        public LikesViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
