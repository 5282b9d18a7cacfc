/*
 * Pages a list of image URLs for a ViewPager, creating one view per page on demand.
 * instantiateItem adds the page view to the container and returns that same view as the page key,
 * which is why isViewFromObject compares by identity and destroyItem removes it directly. A tap on
 * an image passes its index and the whole list to the listener.
 */
package com.ralvenix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.NL4Better.R;
import com.ralvenix.utils.AppExtensionsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class ImagePagerAdapter extends PagerAdapter {
    private ArrayList<String> images;
    private ImageClickListener listener;
    /**
     * Used to inflate every page.
     */
    private final Context context;

    public ImagePagerAdapter(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.images = new ArrayList<>();
    }

    /**
     * Removes the page view created by instantiateItem; the key object is that view.
     */
    public void destroyItem(@NotNull ViewGroup collection, final int position, @NotNull Object view) {
        Intrinsics.checkNotNullParameter(collection, "collection");
        Intrinsics.checkNotNullParameter(view, "view");
        collection.removeView((View) view);
    }

    public int getCount() {
        return images.size();
    }

    /**
     * The page starts with the generic placeholder and is then given either a URL load or the
     * person placeholder.
     */
    @NotNull
    public Object instantiateItem(@NotNull ViewGroup container, final int position) {
        Intrinsics.checkNotNullParameter(container, "container");
        View layout = LayoutInflater.from(context)
                .inflate(R.layout.item_images, container, false);
        ImageView img = (ImageView) layout.findViewById(R.id.img);
        img.setImageResource(R.mipmap.placeholder);

        String item = images.get(position);
        Intrinsics.checkNotNullExpressionValue(item, "data[position]");
        // An empty string means no image, so the person placeholder replaces the generic one.
        if (item.length() > 0) {
            AppExtensionsKt.loadUrlWithPlaceholder(img, images.get(position));
        } else {
            img.setImageResource(R.mipmap.person_placeholder);
        }

        // The listener receives the live backing list, not a copy.
        img.setOnClickListener((new View.OnClickListener() {
             public final void onClick(View it) {
                if (ImagePagerAdapter.this.getListener() != null) {
                    ImagePagerAdapter.ImageClickListener currentListener = ImagePagerAdapter.this.getListener();
                    Intrinsics.checkNotNull(currentListener);
                    currentListener.onImageClick(position, ImagePagerAdapter.this.getImages());
                }

            }
        }));
        // The pager expects the view to be added here; returning it without adding it would leave
        // the page blank.
        container.addView(layout);
        Intrinsics.checkNotNullExpressionValue(layout, "layout");

        return layout;
    }

    /**
     * Works because instantiateItem returns the view itself as the key.
     */
    public boolean isViewFromObject(@NotNull View view, @NotNull Object object) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(object, "object");
        return view == object;
    }

    /**
     * Appends to the existing images and asks the pager to refresh its page count.
     */
    public final void addImages(@NotNull ArrayList<String> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        images.addAll(data);
        notifyDataSetChanged();
    }

    @NotNull
    public final ArrayList<String> getImages() {
        return images;
    }

    public final ImagePagerAdapter.ImageClickListener getListener() {
        return listener;
    }

    public interface ImageClickListener {
        void onImageClick(int position, List<String> data);
    }
}
