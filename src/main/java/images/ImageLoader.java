package images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.ObjectKey;

import ui.UiUtils;

/**
 * Loads images into views through Glide.
 */
public class ImageLoader {

    /** Loads the image at url with corners rounded by radius dp. */
    public static void loadImage(ImageView imageView, String url, float radius) {
        loadImage(imageView, url, null, false, true, null, null, null, radius);
    }

    /**
     * Loads source (a URL or a File), cropped to a circle or to the view, with corners rounded by
     * radius dp; the placeholder shows meanwhile, error on failure, and cacheKey (when given)
     * tells apart images kept under one address. The listener hears how the load ended.
     */
    public static void loadImage(ImageView imageView, Object source, Drawable error, boolean circular, boolean centerCrop,
                                 RequestListener<Drawable> listener, Drawable placeholder, String cacheKey, float radius) {
        RequestBuilder<Drawable> request = Glide.with(imageView).load(source).placeholder(placeholder).error(error).listener(listener);
        if (cacheKey != null) {
            request = request.signature(new ObjectKey(cacheKey));
        }
        if (circular) {
            request = request.transform(new CircleCrop());
        } else if (radius > 0) {
            request = centerCrop ? request.transform(new CenterCrop(), new RoundedCorners(UiUtils.dpToPx(radius))) : request.transform(new RoundedCorners(UiUtils.dpToPx(radius)));
        } else if (centerCrop) {
            request = request.transform(new CenterCrop());
        }
        request.into(imageView);
    }
}
