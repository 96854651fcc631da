// Replacement for androidx.core's ActivityCompat (androidx is not served here): the one call used.
package androidx.core.app;

import androidx.core.content.ContextCompat;

/**
 * Empty in this stub, unlike androidx, which adds methods such as requestPermissions.
 */
public class ActivityCompat extends ContextCompat {
}
