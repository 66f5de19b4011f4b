package example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.redis.core.RedisTemplate;

import boot.support.db.redis.RedisInitializer;
import boot.support.db.redis.RedisLock;

/**
 * Example application. It gets the library's beans only through auto-configuration, and for each
 * lock key given as an argument takes, retries and releases the lock, first through the RedisLock
 * bean, then through the static methods on the library's template.
 */
@SpringBootApplication
public class LockExample implements CommandLineRunner {

    @Autowired
    RedisLock redisLock;

    @Autowired
    @Qualifier(RedisInitializer.LEINAO_REDIS)
    RedisTemplate<Object, Object> redisTemplate;

    public static void main(String[] args) {
        SpringApplication.run(LockExample.class, args).close();
    }

    @Override
    public void run(String... keys) {
        for (String key : keys) {
            System.out.println(key + ": mutex(key, 10000) = " + redisLock.mutex(key, 10000L));
            System.out.println(key + ": mutex(key) again = " + redisLock.mutex(key));
            redisLock.release(key);
            System.out.println(key + ": release(key), key left = " + redisTemplate.hasKey(key));
            System.out.println(key + ": mutex(template, key) = " + RedisLock.mutex(redisTemplate, key));
            RedisLock.release(redisTemplate, key);
            System.out.println(key + ": release(template, key), key left = " + redisTemplate.hasKey(key));
        }
    }
}
