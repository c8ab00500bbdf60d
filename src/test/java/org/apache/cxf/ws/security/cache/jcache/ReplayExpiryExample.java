// README example: a caller in this package builds a replay cache with EhcacheReplayExpiry.
package org.apache.cxf.ws.security.cache.jcache;

import java.time.Clock;
import java.time.Instant;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.apache.wss4j.common.cache.EHCacheValue;

class ReplayExpiryExample {
    public static void main(String[] args) throws InterruptedException {
        // Closing the manager at the end of the block also closes both caches it created.
        try (CacheManager manager = Caching.getCachingProvider().getCacheManager()) {
            Cache<String, EHCacheValue> cache =
                manager.createCache("replay", EhcacheReplayExpiry.configuration(Clock.systemUTC()));
            // All three expiries are measured from this one instant, so "short" has about one
            // second to live.
            Instant now = Instant.now();
            cache.put("short", new EHCacheValue("a", now.plusSeconds(1)));
            cache.put("none", new EHCacheValue("b", null));
            cache.put("past", new EHCacheValue("c", now.minusSeconds(1)));
            System.out.print("held at once:");
            // Iteration skips expired entries, so "past" should be missing here; the order of keys
            // is up to the cache.
            cache.forEach(entry -> System.out.print(" " + entry.getKey()));
            // Sleeping 1.5 s outlasts the one-second expiry of "short", so only "none" should be
            // listed next.
            Thread.sleep(1500);
            System.out.print("\nheld after 1.5 s:");
            cache.forEach(entry -> System.out.print(" " + entry.getKey()));
            System.out.println("\nisUsedBy replay cache: " + EhcacheReplayExpiry.isUsedBy(cache));
            // A cache from a plain MutableConfiguration has no such policy, so this line is
            // expected to print false.
            System.out.println("isUsedBy plain cache: "
                + EhcacheReplayExpiry.isUsedBy(manager.createCache("plain", new MutableConfiguration<>())));
        }
    }
}
