// Tests of EhcacheReplayExpiry: its jobs on real Ehcache JCache caches, then its rules.
package org.apache.cxf.ws.security.cache.jcache;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;

import org.apache.wss4j.common.cache.EHCacheValue;
import org.junit.jupiter.api.Test;

class EhcacheReplayExpiryTest {
    /**
     * One manager is shared by every test, so each cache needs a name not used elsewhere here
     * ("expiry", "late", "used", "plain"); JCache rejects a second createCache with an existing
     * name.
     */
    private static final CacheManager MANAGER = Caching.getCachingProvider().getCacheManager();
    private static final Instant NOW = Instant.now();

    private static EHCacheValue value(Instant expiry) {
        return new EHCacheValue("nonce", expiry);
    }

    private static Cache<String, EHCacheValue> cache(String name, Clock clock) {
        return MANAGER.createCache(name, EhcacheReplayExpiry.configuration(clock));
    }

    /**
     * Entries are put against the live system clock, so NOW (read at class load) is already
     * slightly in the past; 600 s ahead stays ahead and 1 s behind is already expired, as the
     * first checks expect.
     */
    @Test
    void entriesLiveUntilTheirValuesExpiryOnTheInjectedClock() {
        Cache<String, EHCacheValue> cache = cache("expiry", Clock.systemUTC());
        cache.put("ahead", value(NOW.plusSeconds(600)));
        cache.put("past", value(NOW.minusSeconds(1)));
        cache.put("none", value(null));
        assertTrue(cache.containsKey("ahead") && cache.containsKey("none"));
        assertFalse(cache.containsKey("past"));
        // Replacing the value takes the new value's expiry, so a past expiry on update drops the
        // entry at once.
        cache.put("ahead", value(NOW.minusSeconds(1)));
        assertFalse(cache.containsKey("ahead"));

        // This clock runs one hour ahead, so NOW + 600 s is already fifty minutes in its past and
        // the entry is expired on creation.
        Cache<String, EHCacheValue> late = cache("late", Clock.offset(Clock.systemUTC(), Duration.ofHours(1)));
        late.put("ahead", value(NOW.plusSeconds(600)));
        assertFalse(late.containsKey("ahead"));
    }

    @Test
    void isUsedByOnlyCachesBuiltWithThePolicy() {
        assertTrue(EhcacheReplayExpiry.isUsedBy(cache("used", Clock.systemUTC())));
        assertFalse(EhcacheReplayExpiry.isUsedBy(MANAGER.createCache("plain", new MutableConfiguration<>())));
        // Every call on this proxy throws, so the assertion below requires isUsedBy to answer
        // false instead of letting the exception escape.
        Object foreign = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Cache.class},
            (proxy, method, args) -> { throw new IllegalArgumentException(); });
        assertFalse(EhcacheReplayExpiry.isUsedBy((Cache<String, EHCacheValue>) foreign));
    }

    @Test
    void durationsComeFromTheValueOnTheClock() {
        // A fixed clock makes every duration exact: expiry minus NOW.
        EhcacheReplayExpiry expiry = new EhcacheReplayExpiry(Clock.fixed(NOW, ZoneOffset.UTC));
        assertEquals(Duration.ofSeconds(10), expiry.getExpiryForCreation("k", value(NOW.plusSeconds(10))));
        // A null expiry is expected to fall back to one hour.
        assertEquals(Duration.ofHours(1), expiry.getExpiryForCreation("k", value(null)));
        // An expiry ten seconds in the past gives ZERO, not a negative duration.
        assertEquals(Duration.ZERO, expiry.getExpiryForCreation("k", value(NOW.minusSeconds(10))));
        assertEquals(Duration.ofSeconds(5), expiry.getExpiryForUpdate("k", null, value(NOW.plusSeconds(5))));
        // Null from an access hook means, under JCache, that the entry keeps its current expiry.
        assertNull(expiry.getExpiryForAccess("k", null));
    }
}
