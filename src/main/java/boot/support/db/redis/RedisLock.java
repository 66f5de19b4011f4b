/*
 * Takes and frees locks across processes, one Redis key per lock. Taking a lock writes LOCK_TAG
 * under the key only if the key is absent, with a millisecond expiry, so a lock that is never
 * released lapses by itself. Freeing a lock runs a Lua script that deletes the key only while it
 * still holds LOCK_TAG. Instance methods use the injected template, and the static versions do the
 * same steps with a template the caller passes in. A caller pairs a mutex call that returned true
 * with a later release on the same key.
 */
package boot.support.db.redis;

import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@AutoConfigureAfter(RedisInitializer.class)
@Component
public class RedisLock {
    private static final Logger log = LoggerFactory.getLogger(RedisLock.class);
    private static final String LOCK_TAG = "LOCK";
    /**
     * Lock lifetime in milliseconds (1.5 seconds) when the caller gives no usable expiry.
     */
    private static final Long DEFAULT_EXPIRE = 1500L;

    @Autowired
    @Qualifier(RedisInitializer.LEINAO_REDIS)
    RedisTemplate<Object, Object> redisTemplate;


    public RedisLock() {
    }

    /**
     * Makes one attempt and never waits. It returns true only if the key was absent, and the key
     * then expires after expire milliseconds (DEFAULT_EXPIRE if expire is null, zero or negative).
     */
    public Boolean mutex(String lockKey, Long expire) {
        log.info("Redis distributed lock, key = {} , expire = {}", lockKey, expire);

        // The log above shows the raw argument, because the default is applied only after logging.
        if (Objects.isNull(expire) || expire <= 0) {
            expire = DEFAULT_EXPIRE;
        }

        // A null or empty key returns false without calling Redis, so the caller sees "not
        // acquired".
        if (StringUtils.isEmpty(lockKey)) {
            return false;
        }

        // Setting the value and its timeout in one conditional write means no key is left without
        // an expiry.
        Boolean ok = redisTemplate.boundValueOps(lockKey).setIfAbsent(LOCK_TAG, expire, TimeUnit.MILLISECONDS);
        log.info("Redis distributed lock, key = {} , lock is ok={}", lockKey, ok);
        // setIfAbsent can return null, and mapping that to false keeps the Boolean result
        // non-null.
        return ok == null ? false : ok;
    }

    /**
     * Same steps as mutex(lockKey, expire) with the expiry fixed at DEFAULT_EXPIRE.
     */
    public Boolean mutex(String lockKey) {

        log.info("Redis distributed lock, key = {} , expire = {}", lockKey, DEFAULT_EXPIRE);

        if (StringUtils.isEmpty(lockKey)) {
            return false;
        }

        Boolean ok = redisTemplate.boundValueOps(lockKey).setIfAbsent(LOCK_TAG, DEFAULT_EXPIRE, TimeUnit.MILLISECONDS);

        log.info("Redis distributed lock, key = {} , lock is ok={}", lockKey, ok);
        return ok == null ? false : ok;
    }

    /**
     * Same rules as the instance method, for callers that hold their own template.
     */
    public static Boolean mutex(RedisTemplate redisTemplate, String lockKey, Long expire) {
        log.info("Redis distributed lock, key = {} , expire = {}", lockKey, expire);

        if (Objects.isNull(expire) || expire <= 0) {
            expire = DEFAULT_EXPIRE;
        }

        if (StringUtils.isEmpty(lockKey)) {
            return false;
        }

        Boolean ok = redisTemplate.boundValueOps(lockKey).setIfAbsent(LOCK_TAG, expire, TimeUnit.MILLISECONDS);
        log.info("Redis distributed lock, key = {} , lock is ok={}", lockKey, ok);
        return ok == null ? false : ok;
    }


    public static Boolean mutex(RedisTemplate redisTemplate, String lockKey) {

        log.info("Redis distributed lock, key = {} , expire = {}", lockKey, DEFAULT_EXPIRE);

        if (StringUtils.isEmpty(lockKey)) {
            return false;
        }

        Boolean ok = redisTemplate.boundValueOps(lockKey).setIfAbsent(LOCK_TAG, DEFAULT_EXPIRE, TimeUnit.MILLISECONDS);

        log.info("Redis distributed lock, key = {} , lock is ok={}", lockKey, ok);
        return ok == null ? false : ok;
    }

    /**
     * Deleting a key that has already expired, or whose value differs, is not an error; it is only
     * logged as false.
     */
    public void release(String lockKey) {
        log.info("Redis distributed release, key = {}", lockKey);
        //仅当锁的值匹配时才删除
        String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
        DefaultRedisScript<Long> exec = new DefaultRedisScript<>(script, Long.class);

        // The script returns 1 when it deleted the key and 0 otherwise. LOCK_TAG passes through
        // this template's value serializer, so it matches only a value written through the same
        // serializer.
        Long execute = redisTemplate.execute(exec, Collections.singletonList(lockKey), LOCK_TAG);

        log.info("Redis distributed release, key = {} , lock is ok={}", lockKey, Objects.equals(execute, 1L));
    }


    public static void release(RedisTemplate redisTemplate, String lockKey) {
        log.info("Redis distributed release, key = {}", lockKey);
        //仅当锁的值匹配时才删除
        String script = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
        DefaultRedisScript<Long> exec = new DefaultRedisScript<>(script, Long.class);

        // The raw template type yields Object here, but the equals check against 1L still reads
        // the result.
        Object execute = redisTemplate.execute(exec, Collections.singletonList(lockKey), LOCK_TAG);

        log.info("Redis distributed release, key = {} , lock is ok={}", lockKey, Objects.equals(execute, 1L));
    }


}
