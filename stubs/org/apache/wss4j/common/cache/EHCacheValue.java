// Stand-in for the security library's cache value: an object and its expiry, null for none.
package org.apache.wss4j.common.cache;

import java.time.Instant;

public class EHCacheValue {
    private final Object value;
    private final Instant expiry;

    public EHCacheValue(Object value, Instant expiry) {
        this.value = value;
        this.expiry = expiry;
    }

    public Instant getExpiry() {
        return expiry;
    }
}
