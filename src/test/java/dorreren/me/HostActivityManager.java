package dorreren.me;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's ActivityManager: as on a device, getProcessMemoryInfo gives one MemoryInfo per pid
 * asked for (Robolectric's gives null, which kills ChatService's memory dumper on the worker
 * thread 20 s into a run).
 */
@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) infos[i] = new Debug.MemoryInfo();
        return infos;
    }
}
