/*
 * Decides whether the app is active by asking ActivityManager for the running app processes and
 * finding the entry whose pid equals this process's own; the one shared StateChecker in the static
 * field does this lookup.
 */
package za.co.melnovik.openserveconnect.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

/**
 * Tells whether the app is active: its own process runs in the foreground.
 */
public final class AppState {
    public static final StateChecker stateChecker = new StateChecker();

    public static final class StateChecker {
        public final boolean isActive(Context context) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Android reports null when no processes run
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes == null) {
                return false;
            }
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    // Only IMPORTANCE_FOREGROUND counts as active, so a process reported as
                    // visible or cached returns false.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
            // If its own pid is absent from the list, the app also counts as inactive.
            return false;
        }
    }
}
