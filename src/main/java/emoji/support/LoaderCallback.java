/*
 * Single-method callback that is handed an NthbeKitHelper through onLoaded.
 */
package emoji.support;

import com.evvivo.nthbekit.NthbeKitHelper;

public interface LoaderCallback {
    void onLoaded(NthbeKitHelper loadCallback);
}
