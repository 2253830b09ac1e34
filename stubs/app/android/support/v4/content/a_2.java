// Stand-in for the support library's ContextCompat (shrunk name a_2): the permission check
// callers use, handed on to Context.checkPermission for this process.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
