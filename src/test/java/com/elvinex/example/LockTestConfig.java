/*
 * Test context that imports the example configuration and adds a raw RedisTemplate, a single
 * Jedis, a JedisPool, a RedissonClient and a no-op transaction manager. context() builds it once
 * and hands the same instance to every test class. Locked offers one annotated method per client
 * type, each only running the body it is given, so a test picks the client through the method it
 * calls. inTransaction opens a transaction around a body so unlock model 2 can be exercised.
 */
package com.elvinex.example;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.GenericToStringSerializer;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

import com.elvinex.lock.CacheLock;
import com.elvinex.lock.TargetMthException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

/**
 * The example's context plus every lock client and a transaction manager. SpringUtil keeps the
 * first context it is given, so all tests share this one.
 */
@Configuration
@Import(LockExample.Config.class)
public class LockTestConfig {

    /**
     * Kept apart from the example's key so the Locked methods never contend with Orders.
     */
    static final String KEY = "test:lock";

    private static AnnotationConfigApplicationContext context;

    /**
     * Synchronized lazy creation builds the context only once even if test classes start on
     * several threads; the shutdown hook closes it when the JVM exits.
     */
    static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            context = new AnnotationConfigApplicationContext(LockTestConfig.class);
            context.registerShutdownHook();
        }
        return context;
    }

    // Plain strings for keys and values, as getLockMth2 needs
    @Bean
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory factory) {
        RedisTemplate<Object, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(factory);
        // The default serializer covers keys, values and hash entries, since none is set
        // separately.
        template.setDefaultSerializer(new GenericToStringSerializer<>(Object.class));
        return template;
    }

    @Bean
    public Jedis jedis() {
        // A single connection bean, not pooled, shared by every test that fetches it.
        return new Jedis("localhost", 6379);
    }

    @Bean
    public JedisPool jedisPool() {
        return new JedisPool("localhost", 6379);
    }

    @Bean
    public RedissonClient redissonClient() {
        org.redisson.config.Config config = new org.redisson.config.Config();
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return Redisson.create(config);
    }

    // Commits and rolls back nothing: it only drives the transaction synchronizations
    @Bean
    public AbstractPlatformTransactionManager transactionManager() {
        // Each transaction gets a fresh non-null object as its handle. Begin, commit and rollback
        // do nothing, and the base class still fires its synchronization callbacks around them.
        return new AbstractPlatformTransactionManager() {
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
        };
    }

    @Bean
    public Locked locked() {
        // Registered as a bean so the aspect and the transaction interceptor both wrap its
        // methods.
        return new Locked();
    }

    /** One locked method a client; each runs the body it is given while it holds KEY. */
    public static class Locked {

        /**
         * The checked exception is declared so the exception raised by the aspect can leave the
         * proxy as declared.
         */
        @CacheLock(lockObject = StringRedisTemplate.class, lockKey = KEY, unLockModel = 1)
        public <T> T withStringRedisTemplate(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        @CacheLock(lockObject = RedisTemplate.class, lockKey = KEY, unLockModel = 1)
        public <T> T withRedisTemplate(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        @CacheLock(lockObject = Jedis.class, lockKey = KEY, unLockModel = 1)
        public <T> T withJedis(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        @CacheLock(lockObject = JedisPool.class, lockKey = KEY, unLockModel = 1)
        public <T> T withJedisPool(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        @CacheLock(lockObject = JedisPool.class, lockKey = KEY, unLockModel = 2)
        public <T> T withJedisPoolTillTheTransactionEnds(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        @CacheLock(lockObject = RedissonClient.class, lockKey = KEY, unLockModel = 1)
        public <T> T withRedissonClient(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        // No bean named jedisCluster exists
        @CacheLock(lockObject = JedisCluster.class, lockKey = KEY, unLockModel = 1)
        public <T> T withoutLockBean(Supplier<T> body) throws TargetMthException {
            return body.get();
        }

        /**
         * Takes a Callable so the body may throw checked exceptions. Synchronizations registered
         * while it runs fire once it returns and the transaction completes.
         */
        @Transactional
        public <T> T inTransaction(Callable<T> body) throws Exception {
            return body.call();
        }
    }
}
