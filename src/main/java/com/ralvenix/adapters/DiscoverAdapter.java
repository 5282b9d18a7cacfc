/*
 * Adapts a list of profile responses into cards that show a photo, a name, a distance, an age and
 * a verification badge. Callers fill the list through prependItem and addItems and can drop
 * entries with removeItem; each change redraws the whole list. onBindViewHolder fills one card
 * from the item at its position and wires two clicks: one for the card and one for the badge. Both
 * clicks go to the listener set through setListener, which receives only the position, so the
 * receiver resolves the profile through getItem.
 */
package com.ralvenix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public final class DiscoverAdapter extends RecyclerView.Adapter<DiscoverAdapter.DiscoverViewHolder> {

    /**
     * Backing list in display order; each adapter position indexes it directly, and getItemCount
     * reports its size.
     */
    private ArrayList<ProfileRes.Response> items;
    private DiscoverListener listener;

    public DiscoverAdapter(Context context) {
        this.items = new ArrayList<>();
    }

    /**
     * Inserts at index 0, so every existing item shifts down by one; a position captured before
     * this call now points at the previous neighbour.
     */
    public final void prependItem(ProfileRes.Response mData) {
        Intrinsics.checkNotNullParameter(mData, "mData");
        items.add(0, mData);
        notifyDataSetChanged();
    }

    /**
     * Appends after the current last item, keeping the order of mData.
     */
    public final void addItems(List<ProfileRes.Response> mData) {
        Intrinsics.checkNotNullParameter(mData, "mData");
        items.addAll(mData);
        notifyDataSetChanged();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1, and throws if the stored
     * element is null.
     */
    public final ProfileRes.Response getItem(int position) {
        ProfileRes.Response response = items.get(position);
        Intrinsics.checkNotNullExpressionValue(response, "data[position]");
        return response;
    }

    public final DiscoverListener getListener() {
        return this.listener;
    }

    /**
     * Every view in a recycled holder is set on each bind, including both click handlers and the
     * badge tint, so no state from a previous profile is left behind.
     */
    @Override
    public void onBindViewHolder(@NotNull DiscoverAdapter.DiscoverViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        ProfileRes.Response item = this.items.get(position);
        Intrinsics.checkNotNullExpressionValue(item, "data[position]");
        // The listener is read when the click happens, not when the row is bound, so a listener
        // set after binding still receives clicks.
        View itemView = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
        ((CardView) itemView.findViewById(ViewIdResources.container)).setOnClickListener((new View.OnClickListener() {
            public final void onClick(View it) {
                // With no listener set, a click does nothing.
                if (DiscoverAdapter.this.getListener() != null) {
                    DiscoverAdapter.DiscoverListener currentListener = DiscoverAdapter.this.getListener();
                    Intrinsics.checkNotNull(currentListener);
                    currentListener.onCardClick(position);
                }

            }
        }));
        View view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        ((ImageView) view.findViewById(ViewIdResources.imgVerified)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                if (DiscoverAdapter.this.getListener() != null) {
                    DiscoverAdapter.DiscoverListener currentListener = DiscoverAdapter.this.getListener();
                    Intrinsics.checkNotNull(currentListener);
                    currentListener.onVerifiedClick(position);
                }

            }
        });
        // Only the first entry of the profile image list is shown; an empty list falls back to the
        // person placeholder drawable.
        if (!item.getProfileImags().isEmpty()) {
            view = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
            ImageView imageView = (ImageView) view.findViewById(ViewIdResources.img);
            Intrinsics.checkNotNullExpressionValue(imageView, "holder.itemView.img");
            AppExtensionsKt.loadUrlWithPlaceholder(imageView, item.getProfileImags().get(0).getImage());
        } else {
            view = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
            ((ImageView) view.findViewById(ViewIdResources.img)).setImageResource(R.mipmap.person_placeholder);
        }

        view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        TextView textView = (TextView) view.findViewById(ViewIdResources.tvName);
        Intrinsics.checkNotNullExpressionValue(textView, "holder.itemView.tvName");
        // The trailing comma separates the name from the age shown in the separate tvAge view.
        AppExtensionsKt.setText(textView, item.getFirstName() + ",");
        view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        textView = (TextView) view.findViewById(ViewIdResources.tvAway);
        Intrinsics.checkNotNullExpressionValue(textView, "holder.itemView.tvAway");
        // getDistance is concatenated as it is, so a distance of 3 shows as "3 Km Away".
        AppExtensionsKt.setText(textView, item.getDistance() + " Km Away");
        view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        textView = (TextView) view.findViewById(ViewIdResources.tvAge);
        Intrinsics.checkNotNullExpressionValue(textView, "holder.itemView.tvAge");
        // The birthday must be a "yyyy-MM-dd" string for parseDate; the age text comes from
        // calculateAge on the parsed date.
        AppExtensionsKt.setText(textView, AppUtils.INSTANCE.calculateAge(AppUtils.INSTANCE.parseDate(item.getBirthday(), "yyyy-MM-dd")));

        // Only the exact string "1" counts as verified; null or any other value, such as "0" or
        // "true", takes the grey branch.
        boolean isVerified = Intrinsics.areEqual(item.getIsProfilePictureVerified(), "1");
        view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");

        // SRC_IN keeps the icon's shape and replaces its colour; both branches set a filter so a
        // recycled badge never keeps the other state's tint.
        if (isVerified) {
            ((ImageView) view.findViewById(ViewIdResources.imgVerified)).setColorFilter(
                    Color.parseColor("#079de9"), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            ((ImageView) view.findViewById(ViewIdResources.imgVerified)).setColorFilter(
                    Color.parseColor("#666666"), android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Passing false to inflate lets RecyclerView attach the row itself, while the parent still
     * supplies layout parameters.
     */
    public DiscoverViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_discover, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new DiscoverViewHolder(view);
    }

    public final int getItemCount() {
        return this.items.size();
    }

    /**
     * A position of -1, the value RecyclerView uses for "no position", is ignored; any other index
     * outside the list throws.
     */
    public final void removeItem(int position) {
        if (position != -1) {
            this.items.remove(position);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces any previous listener; only one receiver is kept.
     */
    public final void setListener(@NotNull DiscoverAdapter.DiscoverListener eventListener) {
        Intrinsics.checkNotNullParameter(eventListener, "eventListener");
        this.listener = eventListener;
    }

    /**
     * Both callbacks receive the adapter position that was bound when the click handler was
     * attached.
     */
    public interface DiscoverListener {
        void onCardClick(int position);
        void onVerifiedClick(int position);
    }

    public final class DiscoverViewHolder extends RecyclerView.ViewHolder {
        public DiscoverViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
