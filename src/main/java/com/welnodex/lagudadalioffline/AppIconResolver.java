/*
 * Queries the package manager for this app's own launcher activities and uses their order as an
 * index. getDefaultIndex finds where the calling screen sits in that list, and getLabel turns an
 * index back into a label. Each call runs the query again; nothing is cached.
 */
package com.welnodex.lagudadalioffline;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the app's launcher entries (each screen can be started from its own icon) and their
 * labels, which name the app in shared text.
 */
final class AppIconResolver {

    /**
     * The calling screen's position among the launcher entries, or 0, the first entry, when it has
     * no icon of its own.
     */
    static int getDefaultIndex(Context context) {
        List<ResolveInfo> launchers = getLaunchers(context);

        for (int i = 0; i < launchers.size(); i++) {
            // The match uses the caller's runtime class name, so a context that is not one of the
            // launcher activities falls through to 0.
            if (launchers.get(i).activityInfo.name.equals(context.getClass().getName())) {
                return i;
            }
        }

        return 0;
    }

    /**
     * The label under the entry's icon; the application label when there is no such entry.
     */
    static String getLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> launchers = getLaunchers(context);

        // A negative index, an index past the end, or an empty list falls back to the application
        // label.
        if (index >= 0 && index < launchers.size()) {
            return launchers.get(index).loadLabel(packageManager).toString();
        }

        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    private static List<ResolveInfo> getLaunchers(Context context) {
        // setPackage limits the query to this app, so other apps' launcher entries never appear in
        // the list.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
