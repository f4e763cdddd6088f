package com.lorrotor.androidplugin;

import android.content.Context;

public class Utility {
    /**
     * The string resource of that name in the app's package, formatted with the arguments.
     */
    public static String getString(Context context, String name, Object... formatArgs) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id, formatArgs);
    }
}
