package ru.zentano.android.eq;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Shadows that let Android's own code run where Robolectric's shadows would fake it. */
public class RealFramework {

    /** Robolectric's TabHost shadow fakes the tabs; with this empty one the real TabHost runs. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Robolectric's showDialog calls onPrepareDialog before the dialog's onCreate, so its views
     * are not there yet; Android creates the dialog first. This runs Android's own showDialog.
     */
    @Implements(Activity.class)
    public static class RealDialogs extends ShadowActivity {

        @Override
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
        }
    }

    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
