package com.sylarel.airconditionersounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in activity_000_classes.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the label that the manifest gives the screen at index, or an empty string when the
     * index is outside the list or the screen is not declared.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }

        PackageManager packageManager = context.getPackageManager();
        ComponentName component = new ComponentName(context.getPackageName(),
                context.getPackageName() + "." + classes[index]);
        try {
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
