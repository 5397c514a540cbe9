package sydedor.core.common;

import androidx.annotation.Keep;

/**
 *          Common interface for scan results
 */

@Keep
public interface SNAbstractScanResult {

}
