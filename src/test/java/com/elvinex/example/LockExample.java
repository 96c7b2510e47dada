/*
 * Sample Spring setup for the lock library with two order methods locked on one key. One method
 * releases the lock as soon as the call returns, the other holds it until the transaction ends.
 * main calls both for two items and prints whether the key is still set after each call; the tests
 * reuse Config and Orders.
 */
package com.elvinex.example;

import javax.annotation.Resource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import com.elvinex.lock.CacheLock;

/**
 * 示例：调用方的Spring上下文加载锁库，Redis在localhost:6379
 */
public class LockExample {

    /**
     * One key shared by both Orders methods, so place and pay exclude each other.
     */
    static final String KEY = "example:order";

    @Configuration
    @ComponentScan("com.elvinex.lock")
    @EnableAspectJAutoProxy
    @EnableTransactionManagement
    public static class Config {

        @Bean
        public LettuceConnectionFactory lettuceConnectionFactory() {
            // The no-argument factory connects to Spring Data Redis's default host and port.
            return new LettuceConnectionFactory();
        }

        //锁对象，bean名为类名首字母小写
        @Bean
        public StringRedisTemplate stringRedisTemplate() {
            // Inside a @Configuration class this call is intercepted and returns the factory bean,
            // not a second factory.
            return new StringRedisTemplate(lettuceConnectionFactory());
        }

        @Bean
        public Orders orders() {
            // Orders must be a bean so its annotated methods are called through the proxy; a plain
            // new Orders() would bypass the lock.
            return new Orders();
        }
    }

    public static class Orders {

        @Resource
        private StringRedisTemplate stringRedisTemplate;

        //方法返回后直接解锁
        @CacheLock(lockObject = StringRedisTemplate.class, lockKey = KEY, unLockModel = 1)
        public String place(String item) {
            // Reads the key inside the locked call, so the returned text ends with the lock's
            // stored value.
            return "placed " + item + ", lock token during the call: " + stringRedisTemplate.opsForValue().get(KEY);
        }

        //事务结束后解锁；没有事务时监听器立即解锁
        @CacheLock(lockObject = StringRedisTemplate.class, lockKey = KEY, unLockModel = 2)
        public String pay(String item) {
            return "paid " + item + ", lock token during the call: " + stringRedisTemplate.opsForValue().get(KEY);
        }
    }

    public static void main(String[] args) {
        // try-with-resources closes the context, and with it the Redis connection factory, after
        // both items.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            Orders orders = context.getBean(Orders.class);
            StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
            for (String item : new String[]{"book", "pen"}) {
                System.out.println(orders.place(item) + ", held after: " + redis.hasKey(KEY));
                System.out.println(orders.pay(item) + ", held after: " + redis.hasKey(KEY));
            }
        }
    }
}
