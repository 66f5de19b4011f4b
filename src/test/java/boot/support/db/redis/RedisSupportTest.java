/*
 * Integration tests that start a Spring context against a live Redis and check, by assertion, the
 * library's auto-configured template, caching, cluster-node logging and lock. Before each test,
 * clean deletes every key matching "test:*", so each test starts with absent keys. The string
 * template reads back raw stored values to show what the library's template and lock actually
 * wrote. Lock tests cover both the RedisLock bean and its static methods that take a caller's
 * template: expiry defaults, empty keys, pipelines, transactions and value-matched release.
 */
package boot.support.db.redis;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

/** Runs against the Redis server on localhost:6379, with the library loaded by auto-configuration. */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class RedisSupportTest {

    /**
     * A separate minimal configuration, used only by the cluster test to boot a second context
     * with its own properties.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Squares squares() {
            return new Squares();
        }
    }

    static class Squares {
        /**
         * Static, so the count is shared by every call through the caching proxy; only
         * cacheableResultsAreCachedInRedis calls of, so it starts that test at zero.
         */
        static int calls;

        /**
         * The test expects the Redis key to be the cache name, two colons, then the argument, so
         * of(3) is stored under "test:squares::3" and clean removes it.
         */
        @Cacheable("test:squares")
        public Integer of(int n) {
            // Counts only real executions, because a cache hit returns the stored value without
            // running this body.
            calls++;
            return n * n;
        }
    }

    /**
     * A public field and the implicit no-argument constructor let the JSON value serializer write
     * and rebuild the object.
     */
    public static class Item {
        public String name;
    }

    @Autowired
    @Qualifier(RedisInitializer.LEINAO_REDIS)
    RedisTemplate<Object, Object> template;

    @Autowired
    StringRedisTemplate strings;

    @Autowired
    RedisLock lock;

    @Autowired
    Squares squares;

    @BeforeEach
    void clean() {
        // Removes keys left by earlier tests, so each mutex call below finds its key absent.
        strings.delete(strings.keys("test:*"));
    }

    @Test
    void templateWritesStringKeysAndTypedJsonValues() {
        template.opsForValue().set("test:item", new Item());
        template.opsForHash().put("test:hash", "field", new Item());
        // The raw text carries an "@class" entry naming the Java type, which lets the library's
        // template read back an Item rather than a generic map.
        assertThat(strings.opsForValue().get("test:item")).contains("\"@class\"", Item.class.getName());
        assertThat(strings.opsForHash().hasKey("test:hash", "field")).isTrue();
        assertThat(template.opsForValue().get("test:item")).isInstanceOf(Item.class);
        assertThat(template.opsForHash().get("test:hash", "field")).isInstanceOf(Item.class);
    }

    @Test
    void clusterNodesAreLogged(CapturedOutput output) {
        // Boots a second context only to inspect its startup log for the configured nodes;
        // try-with-resources closes it afterwards.
        try (ConfigurableApplicationContext cluster = new SpringApplicationBuilder(App.class)
                .properties("spring.redis.cluster.nodes=127.0.0.1:7001,127.0.0.1:7002").run()) {
            assertThat(output).contains("Find a redis cluster node 127.0.0.1:7001", "Find a redis cluster node 127.0.0.1:7002");
        }
    }

    @Test
    void cacheableResultsAreCachedInRedis() {
        assertThat(squares.of(3)).isEqualTo(9);
        assertThat(squares.of(3)).isEqualTo(9);
        // The second of(3) is served from Redis, so the body ran once.
        assertThat(Squares.calls).isEqualTo(1);
        assertThat(strings.hasKey("test:squares::3")).isTrue();
    }

    @Test
    void mutexTakesAnAbsentKeyOnceWithTheGivenExpiry() {
        assertThat(lock.mutex("test:lock", 5000L)).isTrue();
        assertThat(lock.mutex("test:lock")).isFalse();
        // A remaining TTL between 4000 and 5000 ms shows the 5000 was applied as milliseconds; the
        // range allows for time elapsed since the write.
        assertThat(strings.getExpire("test:lock", MILLISECONDS)).isBetween(4000L, 5000L);
    }

    @Test
    void staticMutexWritesWithTheCallersTemplate() {
        assertThat(RedisLock.mutex(strings, "test:lock", 5000L)).isTrue();
        assertThat(RedisLock.mutex(strings, "test:lock")).isFalse();
        // The static form writes through the template it is given, so the string template reads
        // the stored value back as plain "LOCK".
        assertThat(strings.opsForValue().get("test:lock")).isEqualTo("LOCK");
        assertThat(strings.getExpire("test:lock", MILLISECONDS)).isBetween(4000L, 5000L);
    }

    @Test
    void missingOrNonPositiveExpiryGives1500Ms() {
        assertThat(lock.mutex("test:a", null)).isTrue();
        assertThat(lock.mutex("test:b", 0L)).isTrue();
        assertThat(lock.mutex("test:c")).isTrue();
        assertThat(RedisLock.mutex(strings, "test:d", null)).isTrue();
        assertThat(RedisLock.mutex(strings, "test:e", 0L)).isTrue();
        assertThat(RedisLock.mutex(strings, "test:f")).isTrue();
        for (String key : new String[] {"test:a", "test:b", "test:c", "test:d", "test:e", "test:f"}) {
            // A null, zero or absent expiry should each give 1500 ms; the lower bound of 1000
            // allows for elapsed time.
            assertThat(strings.getExpire(key, MILLISECONDS)).isBetween(1000L, 1500L);
        }
    }

    @Test
    void nullOrEmptyKeyNeverAcquires() {
        assertThat(lock.mutex(null, 100L)).isFalse();
        assertThat(lock.mutex("", 100L)).isFalse();
        assertThat(lock.mutex("")).isFalse();
        assertThat(RedisLock.mutex(strings, "", 100L)).isFalse();
        assertThat(RedisLock.mutex(strings, "")).isFalse();
    }

    @Test
    void nullReplyInsidePipelineCountsAsNotAcquired() {
        Boolean[] taken = new Boolean[1];
        template.executePipelined(new SessionCallback<Object>() {
            @Override
            public <K, V> Object execute(RedisOperations<K, V> operations) {
                // Inside a pipeline, each command returns null until the pipeline is executed, so
                // mutex is expected to treat that null as false rather than fail on unboxing.
                taken[0] = lock.mutex("test:lock");
                return null;
            }
        });
        assertThat(taken[0]).isFalse();
    }

    @Test
    void mutexInsideASpringTransactionTakesTheKeyAtOnce() {
        // A transaction manager with no resource of its own, as an application's would start one.
        TransactionTemplate transaction = new TransactionTemplate(new AbstractPlatformTransactionManager() {
            @Override
            protected Object doGetTransaction() {
                return new Object();
            }

            @Override
            protected void doBegin(Object transaction, TransactionDefinition definition) {
            }

            @Override
            protected void doCommit(DefaultTransactionStatus status) {
            }

            @Override
            protected void doRollback(DefaultTransactionStatus status) {
            }
        });
        transaction.executeWithoutResult(status -> {
            // Both calls run in one transaction, so false on the second call shows the first write
            // reached Redis at once rather than waiting for commit.
            assertThat(lock.mutex("test:lock", 5000L)).isTrue();
            assertThat(lock.mutex("test:lock")).isFalse();
        });
    }

    @Test
    void releaseDeletesOnlyTheLocksValue() {
        assertThat(lock.mutex("test:lock")).isTrue();
        lock.release("test:lock");
        assertThat(strings.hasKey("test:lock")).isFalse();
        template.opsForValue().set("test:other", "OTHER");
        // The key holds a value other than the lock's, so release must leave it.
        lock.release("test:other");
        assertThat(strings.hasKey("test:other")).isTrue();
    }

    @Test
    void staticReleaseMatchesOnlyTheSerializerThatWroteTheLock() {
        assertThat(RedisLock.mutex(strings, "test:lock")).isTrue();
        // The bean's release, using its own serializer, does not match a lock written through the
        // string template; only the static release given that same template deletes it.
        lock.release("test:lock");
        assertThat(strings.hasKey("test:lock")).isTrue();
        RedisLock.release(strings, "test:lock");
        assertThat(strings.hasKey("test:lock")).isFalse();
        strings.opsForValue().set("test:other", "OTHER");
        RedisLock.release(strings, "test:other");
        assertThat(strings.hasKey("test:other")).isTrue();
    }
}
