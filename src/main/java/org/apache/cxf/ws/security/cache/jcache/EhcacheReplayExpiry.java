/*
 * Builds an Ehcache expiry policy for a JSR-107 cache of String keys to EHCacheValue entries, so
 * that each entry lives until the expiry instant carried in its own value, measured against an
 * injected clock. configuration creates a cache configuration that uses this policy, and isUsedBy
 * checks whether an existing cache was built with it. Creation and update both set the
 * time-to-live from the value, while reads leave it unchanged.
 */
package org.apache.cxf.ws.security.cache.jcache;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;

import javax.cache.Cache;
import javax.cache.configuration.Configuration;

import org.apache.wss4j.common.cache.EHCacheValue;
import org.ehcache.config.CacheRuntimeConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.jsr107.Eh107Configuration;

final class EhcacheReplayExpiry implements ExpiryPolicy<String, EHCacheValue> {
    private final Clock clock;

    EhcacheReplayExpiry(Clock clock) {
        this.clock = clock;
    }

    /**
     * A heap pool of Long.MAX_VALUE entries sets no practical count limit, so entries leave mainly
     * through this expiry policy.
     */
    static Configuration<String, EHCacheValue> configuration(Clock clock) {
        return Eh107Configuration.fromEhcacheCacheConfiguration(
            CacheConfigurationBuilder.newCacheConfigurationBuilder(
                    String.class,
                    EHCacheValue.class,
                    ResourcePoolsBuilder.heap(Long.MAX_VALUE)
                )
                .withExpiry(new EhcacheReplayExpiry(clock))
                .build()
        );
    }

    /**
     * A cache whose configuration cannot be read as an Eh107Configuration, such as one from
     * another JCache provider, makes getConfiguration throw IllegalArgumentException, and that
     * case counts as not using this policy.
     */
    static boolean isUsedBy(Cache<String, EHCacheValue> cache) {
        try {
            Eh107Configuration<String, EHCacheValue> configuration =
                cache.getConfiguration(Eh107Configuration.class);
            CacheRuntimeConfiguration<?, ?> runtimeConfiguration =
                configuration.unwrap(CacheRuntimeConfiguration.class);
            return runtimeConfiguration.getExpiryPolicy() instanceof EhcacheReplayExpiry;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    public Duration getExpiryForCreation(String key, EHCacheValue value) {
        return remaining(value);
    }

    @Override
    public Duration getExpiryForAccess(String key, Supplier<? extends EHCacheValue> value) {
        // null keeps the current expiry unchanged
        return null;
    }

    @Override
    public Duration getExpiryForUpdate(String key,
                                       Supplier<? extends EHCacheValue> oldValue,
                                       EHCacheValue newValue) {
        return remaining(newValue);
    }

    /**
     * Values with no expiry get one hour. Otherwise, an expiry 10 seconds after clock.instant()
     * gives 10 seconds, and an expiry already past is clamped from a negative duration to ZERO, so
     * the entry counts as expired at once.
     */
    private Duration remaining(EHCacheValue value) {
        Instant expiry = value.getExpiry();
        if (expiry == null) {
            return Duration.ofSeconds(3600);
        }

        Duration remaining = Duration.between(clock.instant(), expiry);
        return remaining.isNegative() ? Duration.ZERO : remaining;
    }
}
