// Stand-in for the Android Support Library's ContextCompat (not the real library).
package android.support.v4.content;

import android.content.Context;

import java.io.File;

public class ContextCompat {

    public static File[] getExternalFilesDirs(Context context, String type) {
        return context.getExternalFilesDirs(type);
    }
}
