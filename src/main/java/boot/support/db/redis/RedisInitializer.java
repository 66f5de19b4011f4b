/*
 * Builds the named RedisTemplate bean that RedisLock injects. The template uses the
 * auto-configured Lettuce connection factory, with string keys and JSON values. Spring caching is
 * enabled through the CachingConfigurerSupport base. When the factory runs in cluster mode, the
 * bean method also logs each node's host and port while it builds the template.
 */
package boot.support.db.redis;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.cache.annotation.CachingConfigurerSupport;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
@AutoConfigureAfter(RedisAutoConfiguration.class)
@EnableCaching
public class RedisInitializer extends CachingConfigurerSupport {
    private static final Logger log = LoggerFactory.getLogger(RedisInitializer.class);

    public final static String LEINAO_REDIS = "redisTemplateLeinao";

    /**
     * Spring injects this after construction, so it is only read inside redisTemplate() and never
     * in the constructor.
     */
    @Autowired
    LettuceConnectionFactory redisConnectionFactory;

    public RedisInitializer() {

    }

    @Bean(LEINAO_REDIS)
    public RedisTemplate<Object, Object> redisTemplate() {
        log.info("=========Redis initializer start=========");
        RedisTemplate<Object, Object> template = new RedisTemplate<>();

        // Keys and hash keys are stored as plain strings, so a lock key such as "order:42" reads
        // the same in redis-cli. Values and hash values go through Jackson, which stores a String
        // value as a quoted JSON string.
        template.setKeySerializer(new StringRedisSerializer());
        template.setHashKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        template.setHashValueSerializer(new GenericJackson2JsonRedisSerializer());
        // Transaction support stays off: inside a Spring transaction the template would queue its
        // commands until commit, so RedisLock's set-if-absent would return null and never acquire.
        template.setEnableTransactionSupport(false);

        template.setConnectionFactory(redisConnectionFactory);

        //对于Redis cluster模式，打印下节点信息
        RedisClusterConfiguration clusterConfiguration = redisConnectionFactory.getClusterConfiguration();
        if (clusterConfiguration != null) {
            Set<RedisNode> clusterNodes = clusterConfiguration.getClusterNodes();
            for (RedisNode redisNode : clusterNodes) {
                log.info("=========Find a redis cluster node {}=========", redisNode.getHost() + ":" + redisNode.getPort());
            }
            log.info("=========Redis initializer end=========");
        }

        return template;
    }
}
