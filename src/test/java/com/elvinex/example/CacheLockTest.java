/*
 * Integration tests that run @CacheLock methods through the shared test context against a live
 * Redis and check when the lock key exists, what value it holds and how many pooled Jedis
 * connections are out. Both unlock models are covered: release when the call returns, and release
 * when the surrounding transaction ends. Each test reads Redis itself, through the
 * StringRedisTemplate bean, to see the lock from outside. Failure cases check that a taken key or
 * a missing client bean stops the body from running. A final case checks that an exception from
 * the body still releases the lock. The SpringUtil bean lookups are checked against the same
 * context.
 */
package com.elvinex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.elvinex.lock.SpringUtil;

import redis.clients.jedis.JedisPool;

/** The aspect, the transaction listener and SpringUtil, as a caller's context joins them. */
public class CacheLockTest {

    private static final String KEY = LockTestConfig.KEY;

    /**
     * The one static context from LockTestConfig, so every test instance shares its beans and
     * Redis connections.
     */
    private final GenericApplicationContext context = LockTestConfig.context();
    private final StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
    private final LockTestConfig.Locked locked = context.getBean(LockTestConfig.Locked.class);
    private final LockExample.Orders orders = context.getBean(LockExample.Orders.class);

    /**
     * Both keys are deleted before every test, so a lock left by an earlier failed test cannot
     * make the next lock attempt fail.
     */
    @Before
    public void clearKeys() {
        redis.delete(KEY);
        redis.delete(LockExample.KEY);
    }

    /**
     * Takes the text after the last space, which is where the example methods append the key's
     * value; for "placed book, lock token during the call: 9f…" it yields "9f…". With no space,
     * lastIndexOf gives -1, so the whole string comes back.
     */
    private static String token(String result) {
        return result.substring(result.lastIndexOf(' ') + 1);
    }

    @Test
    public void modelOneHoldsTheLockDuringTheCallOnly() {
        String result = orders.place("book");
        assertTrue(result, result.startsWith("placed book, "));
        // Expects the value stored under the key during the call to be 32 lowercase hex
        // characters.
        assertTrue(result, token(result).matches("[0-9a-f]{32}"));
        assertFalse(redis.hasKey(LockExample.KEY));
    }

    @Test
    public void modelTwoHoldsTheLockUntilTheTransactionEnds() throws Exception {
        String result = locked.inTransaction(() -> {
            String paid = orders.pay("pen");
            // Inside the transaction, after pay has returned, the key still holds the same token
            // the method read during its call.
            assertEquals(token(paid), redis.opsForValue().get(LockExample.KEY));
            return paid;
        });
        assertTrue(result, token(result).matches("[0-9a-f]{32}"));
        assertFalse(redis.hasKey(LockExample.KEY));

        // No transaction: the listener's fallback releases at once
        orders.pay("cup");
        assertFalse(redis.hasKey(LockExample.KEY));

        // A Jedis borrowed from the pool stays out of it until the listener has unlocked with it
        JedisPool pool = context.getBean(JedisPool.class);
        // The body returns the pool's active count while the transaction is still open; 1 means
        // the connection used to lock has not yet gone back.
        int activeInTransaction = locked.inTransaction(() -> {
            locked.withJedisPoolTillTheTransactionEnds(() -> "ran");
            assertTrue(redis.hasKey(KEY));
            return pool.getNumActive();
        });
        assertEquals(1, activeInTransaction);
        assertEquals(0, pool.getNumActive());
        assertFalse(redis.hasKey(KEY));
    }

    @Test
    public void springUtilHandsOutBeans() {
        Object template = context.getBean("stringRedisTemplate");
        assertSame(template, SpringUtil.getObject("stringRedisTemplate"));
        assertSame(template, SpringUtil.getObject(StringRedisTemplate.class));
        assertSame(context.getBean("jedisPool"), SpringUtil.getObject("jedisPool", JedisPool.class));

        assertTrue(SpringUtil.checkBeanExis("StringRedisTemplate"));
        assertFalse(SpringUtil.checkBeanExis("noSuchBean"));
        // A singleton added after startup, under a name with a non-letter character, must still be
        // reported as present.
        context.getBeanFactory().registerSingleton("@at", new Object());
        assertTrue(SpringUtil.checkBeanExis("@at"));
    }

    @Test
    public void everyClientTakesAndReleasesTheLock() throws Exception {
        assertEquals("ran", locked.withRedisTemplate(() -> heldThen("ran")));
        assertFalse(redis.hasKey(KEY));
        assertEquals("ran", locked.withJedis(() -> heldThen("ran")));
        assertFalse(redis.hasKey(KEY));
        assertEquals("ran", locked.withRedissonClient(() -> heldThen("ran")));
        assertFalse(redis.hasKey(KEY));

        JedisPool pool = context.getBean(JedisPool.class);
        assertEquals(Integer.valueOf(1), locked.withJedisPool(() -> heldThen(pool.getNumActive())));
        assertEquals(0, pool.getNumActive());
        assertFalse(redis.hasKey(KEY));
    }

    private <T> T heldThen(T value) {
        assertTrue(redis.hasKey(KEY));
        return value;
    }

    /**
     * Returns whatever the call throws. AssertionError is an Error, not an Exception, so the catch
     * block cannot swallow it when nothing was thrown.
     */
    private static Exception failure(Callable<?> call) {
        try {
            call.call();
        } catch (Exception e) {
            return e;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void busyKeyOrMissingLockBeanFailsTheCallWithoutRunningTheMethod() {
        AtomicBoolean ran = new AtomicBoolean();
        // Another owner's value is placed under the key first, so the aspect's lock attempt finds
        // the key taken.
        redis.opsForValue().set(KEY, "other");
        assertEquals("注解获得分布式锁失败",
                failure(() -> locked.withStringRedisTemplate(() -> ran.getAndSet(true))).getCause().getMessage());
        // The failed attempt must leave the other owner's value in place rather than delete it.
        assertEquals("other", redis.opsForValue().get(KEY));
        redis.delete(KEY);

        // A lock client with no bean fails straight away with Spring's own exception, unwrapped.
        // The shared flag proves neither body ran.
        assertTrue(failure(() -> locked.withoutLockBean(() -> ran.getAndSet(true))) instanceof NoSuchBeanDefinitionException);
        assertFalse(ran.get());
    }

    @Test
    public void targetExceptionComesBackWrappedAndTheLockIsReleased() {
        IllegalStateException thrown = new IllegalStateException("boom");
        Supplier<Object> body = () -> {
            throw thrown;
        };
        // The body's exception comes back as the cause of the exception the aspect throws, not as
        // the thrown exception itself.
        assertSame(thrown, failure(() -> locked.withStringRedisTemplate(body)).getCause());
        assertFalse(redis.hasKey(KEY));

        // Model 2 publishes no event when the method throws, so the aspect releases the lock itself
        assertSame(thrown, failure(() -> locked.withJedisPoolTillTheTransactionEnds(body)).getCause());
        assertFalse(redis.hasKey(KEY));
        assertEquals(0, context.getBean(JedisPool.class).getNumActive());
    }
}
