/*
 * A single piece of work whose run may throw NativeAppUpdate.UpdateException.
 */
package app.icons;

import com.evvivo.nthbekit.NativeAppUpdate;

public interface Task {
    void run() throws NativeAppUpdate.UpdateException;
}
