/*
 * Checks under Robolectric how MaterialThemeOverlay.wrap treats a context, given attributes that
 * may name a theme overlay. With an overlay it returns a ContextThemeWrapper holding that style
 * resource. An already wrapped context comes back as it is, and without the attribute the input
 * context is returned unchanged.
 */
package com.google.android.material.theme.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.torvelio.dashboards.R;

@RunWith(RobolectricTestRunner.class)
public class MaterialThemeOverlayTest {
    @Test
    public void wrapsContextOnceInTheNamedOverlay() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet overlay = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.materialThemeOverlay, "@style/ThemeOverlay.AppCompat.Dark").build();

        Context wrapped = MaterialThemeOverlay.wrap(context, overlay, 0, 0);
        assertTrue(wrapped instanceof ContextThemeWrapper);
        assertEquals(R.style.ThemeOverlay_AppCompat_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
        // Passing the wrapped context back in with the same overlay must return that very instance
        // rather than a second wrapper layer.
        assertSame(wrapped, MaterialThemeOverlay.wrap(wrapped, overlay, 0, 0));
        // An attribute set with no materialThemeOverlay entry means there is nothing to apply, so
        // the original context itself is expected back.
        assertSame(context, MaterialThemeOverlay.wrap(context, Robolectric.buildAttributeSet().build(), 0, 0));
    }
}
