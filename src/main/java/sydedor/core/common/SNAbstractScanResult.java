package sydedor.core.common;

import android.support.annotation.Keep;

/**
 *          Common interface for scan results
 */

@Keep
public interface SNAbstractScanResult {

}
