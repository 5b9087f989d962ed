/*
 * Wraps a view's context so that a material theme overlay declared for the view takes effect. wrap
 * reads the overlay through the view's style attributes. It returns the context unchanged when no
 * overlay is set, or when the context is already a theme wrapper built from that same resource.
 * Otherwise it builds a wrapper themed by the overlay and reapplies the view's own theme on top.
 * Both helpers recycle their typed arrays before returning.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public class MaterialThemeOverlay {
  private static final int[] MATERIAL_THEME_OVERLAY_ATTRS = new int[] {R.attr.materialThemeOverlay};

  /**
   * Order matters: obtainThemeId reads index 0 as android:theme and index 1 as the app theme.
   */
  private static final int[] THEME_ATTRS = new int[] {android.R.attr.theme, R.attr.theme};

  // Reads the material theme overlay resource declared for the view, or 0 if none.
  private static int obtainMaterialThemeOverlayId(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    TypedArray array =
        context.obtainStyledAttributes(attrs, MATERIAL_THEME_OVERLAY_ATTRS, defStyleAttr, defStyleRes);
    int overlayId = array.getResourceId(0, 0);
    array.recycle();
    return overlayId;
  }

  // Reads the view's theme, preferring android:theme over the app theme attribute.
  private static int obtainThemeId(Context context, AttributeSet attrs) {
    TypedArray array = context.obtainStyledAttributes(attrs, THEME_ATTRS);
    int androidTheme = array.getResourceId(0, 0);
    int appTheme = array.getResourceId(1, 0);
    array.recycle();
    if (androidTheme != 0) {
      return androidTheme;
    }
    return appTheme;
  }

  public static Context wrap(
      Context context,
      AttributeSet attrs,
      int defStyleAttr,
      int defStyleRes) {
    int overlayId = obtainMaterialThemeOverlayId(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyApplied =
        context instanceof ContextThemeWrapper
            && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
    if (overlayId != 0 && !alreadyApplied) {
      ContextThemeWrapper themedContext = new ContextThemeWrapper(context, overlayId);
      int themeId = obtainThemeId(context, attrs);
      if (themeId != 0) {
        // Reapplying the view's own theme with force true lets its values win wherever it and the
        // overlay set the same attribute.
        themedContext.getTheme().applyStyle(themeId, true);
      }
      return themedContext;
    }
    return context;
  }
}
