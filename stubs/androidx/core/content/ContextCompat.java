// Replacement for androidx.core's ContextCompat (androidx is not served here): the one call used.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // Unlike androidx, this stub does no null check on permission.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
