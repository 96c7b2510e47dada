/*
 * Tests that call RedisLock's static lock, unlock and time methods directly, with no aspect in
 * between. The standalone cases use the shared context's clients on the local server. The
 * native-driver cases build their own Lettuce and Jedis factories, standalone and cluster, and
 * check that each reaches the expected native connection type before locking with it. Every test
 * works on one key, cleared before each test.
 */
package com.elvinex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.elvinex.lock.RedisLock;

import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.cluster.api.async.RedisAdvancedClusterAsyncCommands;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/** RedisLock's calls made directly, on the standalone server and on the cluster. */
public class RedisLockTest {

    private static final String KEY = LockTestConfig.KEY;

    private final GenericApplicationContext context = LockTestConfig.context();
    private final StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
    /**
     * The raw template whose string serializers let its keys and values be read back through
     * StringRedisTemplate.
     */
    private final RedisTemplate<?, ?> redisTemplate = context.getBean("redisTemplate", RedisTemplate.class);

    @Before
    public void clearKey() {
        redis.delete(KEY);
    }

    @Test
    public void lockAndUnlockWithEveryClient() {
        // The four client types are passed in turn as plain Objects. The JedisPool is not among
        // them.
        for (Object client : new Object[]{redis, redisTemplate, context.getBean(Jedis.class),
                context.getBean(RedissonClient.class)}) {
            assertTrue(client.toString(), RedisLock.lock(client, KEY, "token", 10000));
            assertTrue(redis.hasKey(KEY));
            assertTrue(client.toString(), RedisLock.unLock(client, KEY, "token"));
            assertFalse(redis.hasKey(KEY));
        }
    }

    @Test
    public void currentTimeIsTheServersInMilliseconds() {
        long time = RedisLock.currtTimeForRedis(redis);
        List<String> serverTime = context.getBean(Jedis.class).time();
        // Redis TIME gives seconds and microseconds; for ["12", "345678"] this yields 12 * 1000 +
        // 345678 / 1000 = 12345 ms. The assertion allows up to a second of difference.
        long millis = Long.parseLong(serverTime.get(0)) * 1000 + Long.parseLong(serverTime.get(1)) / 1000;
        assertTrue(time + " vs " + millis, Math.abs(millis - time) < 1000);
    }

    @Test
    public void wrongTokenOrUnknownClientFails() {
        assertTrue(RedisLock.lock(redis, KEY, "token", 10000));
        assertFalse(RedisLock.unLock(redis, KEY, "other"));
        assertEquals("token", redis.opsForValue().get(KEY));
        // A client of a type RedisLock does not handle gives false rather than an exception.
        assertFalse(RedisLock.lock(new Object(), "test:unknown", "token", 10000));
    }

    @Test
    public void nativeDriverPaths() throws Exception {
        // Needs a Redis cluster listening on ports 7000 to 7002 of the local host.
        RedisClusterConfiguration cluster =
                new RedisClusterConfiguration(Arrays.asList("127.0.0.1:7000", "127.0.0.1:7001", "127.0.0.1:7002"));
        checkNativePath(new LettuceConnectionFactory(), RedisAsyncCommands.class);
        checkNativePath(new LettuceConnectionFactory(cluster), RedisAdvancedClusterAsyncCommands.class);
        checkNativePath(new JedisConnectionFactory(), Jedis.class);
        checkNativePath(new JedisConnectionFactory(cluster), JedisCluster.class);
    }

    /**
     * The intersection bound lets the helper call afterPropertiesSet and destroy on either factory
     * type without casts.
     */
    private <F extends RedisConnectionFactory & InitializingBean & DisposableBean> void checkNativePath(
            F factory, Class<?> nativeType) throws Exception {
        // These factories are not Spring-managed, so they have to be initialised by hand before
        // use.
        factory.afterPropertiesSet();
        StringRedisTemplate template = new StringRedisTemplate(factory);
        template.delete(KEY);
        Object nativeConnection = template.execute((RedisCallback<Object>) c -> c.getNativeConnection());
        assertTrue(nativeConnection.getClass().getName(), nativeType.isInstance(nativeConnection));
        // The second attempt with another token must fail while the first holder still owns the
        // key, and so must an unlock with the wrong token.
        assertTrue(RedisLock.tryLock(template, KEY, "token", 10000));
        assertFalse(RedisLock.tryLock(template, KEY, "other", 10000));
        assertFalse(RedisLock.unLockPro(template, KEY, "other"));
        assertTrue(RedisLock.unLockPro(template, KEY, "token"));
        assertFalse(template.hasKey(KEY));
        factory.destroy();
    }

    @Test
    public void getLockMth2AndMth3TakeOnlyAFreeKey() {
        assertTrue(RedisLock.getLockMth2(redisTemplate, KEY, "token", 10000));
        long ttl = redis.getExpire(KEY);
        // Confirms getLockMth2 sets an expiry: a positive TTL no larger than the 10 seconds asked
        // for.
        assertTrue("ttl " + ttl, ttl > 0 && ttl <= 10);
        assertFalse(RedisLock.getLockMth2(redisTemplate, KEY, "other", 10000));
        redis.delete(KEY);

        assertTrue(RedisLock.getLockMth3(redisTemplate, KEY, "token", 10000));
        assertFalse(RedisLock.getLockMth3(redisTemplate, KEY, "other", 10000));
        // getLockMth3 is checked only for refusing a taken key and keeping the first token; the
        // key is left behind for the next test's cleanup.
        assertEquals("token", redis.opsForValue().get(KEY));
    }
}
