package styling;

import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Rounded backgrounds and rounded clipping for views.
 */
public class ViewStyler {

    /** Fills the view's background with color, rounded by the eight radii (px) or, without them, by radius px. */
    public static void setRoundedBackground(View view, float[] radii, Integer radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (radii != null) {
            drawable.setCornerRadii(radii);
        } else if (radius != null) {
            drawable.setCornerRadius(radius);
        }
        view.setBackground(drawable);
    }

    /** Clips the view to rounded corners: radius px, or the first of the radii when radius is null. */
    public static void setRoundedCorners(View view, float[] radii, Integer radius) {
        final float corner = radius != null ? radius : (radii != null && radii.length > 0 ? radii[0] : 0);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), corner);
            }
        });
        view.setClipToOutline(true);
    }
}
