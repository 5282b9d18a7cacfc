/*
 * Manages an editable grid of profile picture slots, each either a server image URL, a locally
 * picked file, or empty. setItems loads the existing images and appends one empty slot at the end,
 * which is the slot that opens the picker. When a file is placed through updateItem, a new empty
 * slot is appended if none is left. A card click reaches the listener only on an empty slot. The
 * remove icon reports its position and is shown only for filled slots.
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
import com.ralvenix.objects.LoginRes;
import com.ralvenix.utils.AppExtensionsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.jetbrains.annotations.NotNull;

@SuppressLint("NotifyDataSetChanged")
public final class ImageEditAdapter extends RecyclerView.Adapter<ImageEditAdapter.ImageEditViewHolder> {

    /**
     * Holds the slots in display order; after setItems the last entry is an empty slot with no
     * image and no file.
     */
    private ArrayList<LoginRes.Response.ProfileImag> items;
    private ImageEditAdapter.ImageEditListener listener;

    public ImageEditAdapter(Context context) {
        this.items = new ArrayList();
    }

    /**
     * Expects obj to carry the index of the slot it fills; only that slot's pos and file are
     * copied, its image field is left as it was.
     */
    public final void updateItem(LoginRes.Response.ProfileImag obj) {
        Intrinsics.checkNotNullParameter(obj, "obj");
        try {
            // An index outside the list throws here, and the catch below swallows it, so nothing
            // changes and no redraw is requested.
            this.items.get(obj.getPos()).setPos(obj.getPos());
            this.items.get(obj.getPos()).setFile(obj.getFile());

            // A new empty slot is appended only when no empty slot is left
            boolean needFill = true;

            // Looks for any slot with neither image nor file. Example: slots [url, url, empty at
            // 2]; placing a file at 2 leaves no empty slot, so needFill stays true.
            for (LoginRes.Response.ProfileImag item : items) {
                if (item.getImage() == null && item.getFile() == null) {
                    needFill = false;
                    break;
                }
            }

            // getItemCount is read before the add, so the new slot is given its own index; in the
            // example above the list has 3 slots and the new one gets 3.
            if (needFill) {
                this.items.add(new LoginRes.Response.ProfileImag(null,
                        null, null, getItemCount()));
            }

            this.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After clearItems and addAll of n images the count is n, so the trailing slot is given n and
     * becomes index n.
     */
    @SuppressLint("NotifyDataSetChanged")
    public final void setItems(List<LoginRes.Response.ProfileImag> mData) {
        Intrinsics.checkNotNullParameter(mData, "mData");
        clearItems();
        this.items.addAll(mData);
        // Trailing empty slot used to add a new picture
        this.items.add(new LoginRes.Response.ProfileImag(null,
                null, null, getItemCount()));
        // The count already includes the trailing slot: with 3 images it is 4, so the range
        // reported is start 1, length 3, after the full redraw already requested by clearItems.
        this.notifyItemRangeInserted(getItemCount() - mData.size(), mData.size());
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void clearItems() {
        this.items.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made by the caller show up here without any
     * notification.
     */
    public final List<LoginRes.Response.ProfileImag> getItems() {
        return items;
    }

    public final LoginRes.Response.ProfileImag getItem(int position) {
        LoginRes.Response.ProfileImag profileImag = items.get(position);
        Intrinsics.checkNotNullExpressionValue(profileImag, "data[position]");
        return profileImag;
    }

    public final ImageEditListener getListener() {
        return this.listener;
    }

    public void onBindViewHolder(@NotNull ImageEditViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Keeps the slot in a final holder so the click handler below can read it; it is looked up
        // by holder.getAdapterPosition, while the callbacks report the position parameter.
        final Ref.ObjectRef model = new Ref.ObjectRef();
        model.element = this.items.get(holder.getAdapterPosition());
        View itemView = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
        ((ConstraintLayout) itemView.findViewById(ViewIdResources.container)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                CharSequence image = ((LoginRes.Response.ProfileImag) model.element).getImage();
                boolean isEmptySlot;
                // A null or zero-length image counts as no image.
                if (image != null && image.length() != 0) {
                    isEmptySlot = false;
                } else {
                    isEmptySlot = true;
                }

                // Only a slot with neither image nor file forwards the click; a filled slot
                // ignores card clicks.
                if (isEmptySlot && ((LoginRes.Response.ProfileImag) model.element).getFile() == null) {
                    if (ImageEditAdapter.this.getListener() != null) {
                        ImageEditAdapter.ImageEditListener currentListener = ImageEditAdapter.this.getListener();
                        Intrinsics.checkNotNull(currentListener);
                        currentListener.onItemClick(position);
                    }
                }

            }
        });
        // The remove handler is attached on every row, but the icon is only visible on filled
        // slots, so in practice empty slots cannot be removed through it.
        itemView = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(itemView, "holder.itemView");
        ((ImageView) itemView.findViewById(ViewIdResources.imgRemove)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                if (ImageEditAdapter.this.getListener() != null) {
                    ImageEditAdapter.ImageEditListener currentListener = ImageEditAdapter.this.getListener();
                    Intrinsics.checkNotNull(currentListener);
                    currentListener.onRemoveClick(position);
                }

            }
        });

        String imgPath;
        // A picked file takes precedence over a server URL when a slot has both.
        if (((LoginRes.Response.ProfileImag) model.element).getFile() != null) {
            View imageParent = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(imageParent, "holder.itemView");
            ImageView imgView = (ImageView) imageParent.findViewById(ViewIdResources.img);
            Intrinsics.checkNotNullExpressionValue(imgView, "holder.itemView.img");
            String scheme = "file://";
            File file = ((LoginRes.Response.ProfileImag) model.element).getFile();
            if (file != null) {
                imgPath = file.getAbsolutePath();
            } else {
                imgPath = null;
            }

            String string = scheme + imgPath;
            AppExtensionsKt.loadUrlWithPlaceholder(imgView, string);
            View imgRemoveView = holder.itemView;
            Intrinsics.checkNotNullExpressionValue(imgRemoveView, "holder.itemView");
            ImageView imageView = (ImageView) imgRemoveView.findViewById(ViewIdResources.imgRemove);
            Intrinsics.checkNotNullExpressionValue(imageView, "holder.itemView.imgRemove");
            AppExtensionsKt.visible(imageView);
        } else {
            CharSequence image = ((LoginRes.Response.ProfileImag) model.element).getImage();
            // With no file, a non-empty image string is loaded as a remote URL.
            if (image != null && image.length() != 0) {
                View imageParent = holder.itemView;
                Intrinsics.checkNotNullExpressionValue(imageParent, "holder.itemView");
                ImageView imgView = (ImageView) imageParent.findViewById(ViewIdResources.img);
                Intrinsics.checkNotNullExpressionValue(imgView, "holder.itemView.img");
                AppExtensionsKt.loadUrlWithPlaceholder(imgView, ((LoginRes.Response.ProfileImag) model.element).getImage());
                View imgRemoveView = holder.itemView;
                Intrinsics.checkNotNullExpressionValue(imgRemoveView, "holder.itemView");
                ImageView imageView = imgRemoveView.findViewById(ViewIdResources.imgRemove);
                Intrinsics.checkNotNullExpressionValue(imageView, "holder.itemView.imgRemove");
                AppExtensionsKt.visible(imageView);
            } else {
                View imageParent = holder.itemView;
                Intrinsics.checkNotNullExpressionValue(imageParent, "holder.itemView");
                ((ImageView) imageParent.findViewById(ViewIdResources.img)).setImageResource(R.mipmap.person_placeholder);
                View imgRemoveView = holder.itemView;
                Intrinsics.checkNotNullExpressionValue(imgRemoveView, "holder.itemView");
                ImageView imageView = (ImageView) imgRemoveView.findViewById(ViewIdResources.imgRemove);
                Intrinsics.checkNotNullExpressionValue(imageView, "holder.itemView.imgRemove");
                // An empty slot shows the placeholder and hides the remove icon, which a recycled
                // filled row may have left visible.
                AppExtensionsKt.gone(imageView);
                return;
            }
        }
    }

    @NotNull
    public ImageEditAdapter.ImageEditViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new ImageEditAdapter.ImageEditViewHolder(view);
    }

    /**
     * Removes the given index as it is; an index outside the list throws, and the trailing empty
     * slot is not added back or moved.
     */
    public final void removeItem(int position) {
        this.items.remove(position);
        this.notifyDataSetChanged();
    }

    public final void setListener(@NotNull ImageEditAdapter.ImageEditListener eventListener) {
        Intrinsics.checkNotNullParameter(eventListener, "eventListener");
        this.listener = eventListener;
    }

    public final int getItemCount() {
        return this.items.size();
    }

    public interface ImageEditListener {
        void onRemoveClick(int position);
        void onItemClick(int position);
    }

    public final class ImageEditViewHolder extends RecyclerView.ViewHolder {
        public ImageEditViewHolder(@NotNull View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }
    }
}
