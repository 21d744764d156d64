package com.belvidex.FitnessFactory;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test stand-in for Robolectric's TabHost shadow. Robolectric's own shadow keeps a TabHost's tabs in a list and adds
 * their indicators to the TabHost itself rather than to its TabWidget, so a screen that styles its tabs through
 * getTabWidget().getChildAt(i) (the nutrition facts, the supplement shop) finds none. This shadow, and the one of
 * TabSpec below, implement nothing, so Android's own TabHost runs, as on a device. robolectric.properties names both
 * for every test.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {

    /** Leaves TabHost.TabSpec to Android too. */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
