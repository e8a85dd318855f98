/*
 * Changes how Robolectric handles an activity's managed dialogs so that showDialog, dismissDialog
 * and removeDialog run Activity's own code. Each override calls that code through a reflector
 * whose methods are marked @Direct, which skips this shadow. getDialogById then reads the dialog
 * from the activity's own mManagedDialogs array, so tests see the dialogs Android itself keeps.
 */
package com.welnodex.lagudadalioffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric keeps an activity's managed dialogs in a map of its own, which neither dismisses a
 * removed dialog nor saves and restores the dialogs with the activity. This shadow hands them back
 * to Android's own code, and reads them there.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    /**
     * The activity this shadow stands behind, injected by Robolectric.
     */
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct call reaches Activity's own method rather than this override, so it does not
        // recurse.
        return reflector(Dialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Dialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Dialogs.class, activity).removeDialog(id);
    }

    /**
     * The dialog Android keeps for the activity under the id, null while it keeps none.
     */
    @Override
    public Dialog getDialogById(int id) {
        SparseArray<?> dialogs = ReflectionHelpers.getField(activity, "mManagedDialogs");
        // The array can be null when nothing is managed. Each entry keeps its dialog in a field
        // named mDialog.
        Object managed = (dialogs == null) ? null : dialogs.get(id);
        return (managed == null) ? null : ReflectionHelpers.getField(managed, "mDialog");
    }

    /**
     * Reflector view of Activity through which the three dialog calls reach the framework code.
     */
    @ForType(Activity.class)
    interface Dialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
