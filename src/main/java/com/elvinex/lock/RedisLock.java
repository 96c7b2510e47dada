/*
 * Acquires and releases a Redis-backed mutual-exclusion lock through whatever client object the
 * caller holds: a StringRedisTemplate, a RedisTemplate, a Jedis connection or a RedissonClient.
 * The entry points lock and unLock test the object's runtime type and forward to the matching
 * overload, turning unknown types and any exception into a logged false. Except with Redisson, a
 * lock is a key written only if absent, with a millisecond expiry and a caller-chosen requestId as
 * its value. Release runs a Lua script that deletes the key only while it still holds that same
 * requestId. getLockMth2, getLockMth3 and unLockPro are further acquire and release paths that the
 * entry points never call.
 */
package com.elvinex.lock;

import io.lettuce.core.ScriptOutputType;
import io.lettuce.core.SetArgs;
import io.lettuce.core.api.async.RedisAsyncCommands;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.api.async.RedisAdvancedClusterAsyncCommands;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.redisson.Redisson;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStringCommands;
import org.springframework.data.redis.connection.ReturnType;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.data.redis.serializer.RedisSerializer;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisCommands;

/**
 * lettuce 操作redis 要注意缓存模式，单机模式等
 *
 */
public class RedisLock {

    static Log log = LogFactory.getLog(Object.class);

    static int lockTimeOut = 5;// sec

    /**
     * Status reply of a SET that wrote the key; a SET NX that finds the key already present
     * replies nil instead.
     */
    private static final String LOCK_SUCCESS = "OK";
    /**
     * NX makes SET write only when the key is absent, and PX gives the expiry in milliseconds, so
     * an expireTime of 10000 frees the key after 10 s even if nobody unlocks it.
     */
    private static final String SET_IF_NOT_EXIST = "NX";
    private static final String SET_WITH_EXPIRE_TIME = "PX";

    /**
     * 统一获得锁的入口方法
     *
     * @param object
     * @param lockKey
     * @param requestId
     * @param expireTime
     * @return
     */
    public static boolean lock(Object object, String lockKey, String requestId, int expireTime) {
        try {
            // For a RedissonClient the requestId is not used: Redisson waits up to 3000 ms for the
            // lock, then holds it for expireTime ms and tracks the owner itself.
            boolean result = false;
            // StringRedisTemplate is tested before RedisTemplate because it is a subclass of it;
            // in the other order every StringRedisTemplate would take the RedisTemplate path.
            if (object instanceof StringRedisTemplate) {
                // 模式1：lettuce 推荐使用
                result = tryLock((StringRedisTemplate) object, lockKey, requestId, expireTime);
            } else if (object instanceof RedisTemplate) {
                // 模式1：lettuce
                result = tryLock((RedisTemplate) object, lockKey, requestId, expireTime);
            } else if (object instanceof Jedis) {
                // 模式1：jedis
                result = tryLock((Jedis) object, lockKey, requestId, expireTime);
            } else if (object instanceof RedissonClient) {
                // 模式1：redisson
                result = tryLock((Redisson) object, lockKey, 3000, expireTime, TimeUnit.MILLISECONDS);
            } else {
                // Any other client type ends here, and the catch below logs it and reports false,
                // so a caller cannot tell an unknown type from a lock held by someone else.
                throw new Exception("获得锁失败，锁类型未知");
            }
            return result;
        } catch (Exception e) {
            log.error("获得分布式锁失败：", e);
            return false;
        }
    }

    /**
     * 统一解锁的入口方法
     *
     * @param object
     * @param lockKey
     * @param requestId
     * @return
     */
    public static boolean unLock(Object object, String lockKey, String requestId) {
        // Must be given the same client object and requestId that lock used; with a different
        // requestId the script's value check leaves the key in place and false is returned.
        try {
            boolean result = false;
            if (object instanceof StringRedisTemplate) {
                result = unLock((StringRedisTemplate) object, lockKey, requestId);
            } else if (object instanceof RedisTemplate) {
                result = unLock((RedisTemplate) object, lockKey, requestId);
            } else if (object instanceof Jedis) {
                result = unLock((Jedis) object, lockKey, requestId);
            } else if (object instanceof RedissonClient) {
                // Redisson ties its lock to the thread that acquired it, so this release ignores
                // requestId; called from another thread, Redisson throws and false comes back.
                result = unLock((RedissonClient) object, lockKey);
            } else {
                throw new Exception("解锁失败，锁类型未知");
            }
            return result;
        } catch (Exception e) {
            log.error("解锁异常：", e);
            return false;
        }
    }

    /**
     * jedis 获取锁
     *
     * @param jedis      Redis客户端
     * @param lockKey    锁
     * @param requestId  请求标识
     * @param expireTime 超期时间
     * @return 是否获取成功
     */
    public static boolean tryLock(Jedis jedis, String lockKey, String requestId, int expireTime) {
        try {
            // One SET with NX and PX, so the write and its expiry cannot be split by a failure
            // between two commands; the reply is "OK" on success and null when another holder's
            // key exists.
            String result = jedis.set(lockKey, requestId, SET_IF_NOT_EXIST, SET_WITH_EXPIRE_TIME,
                    expireTime);
            // Calling equals on the constant also covers the null reply.
            if (!LOCK_SUCCESS.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("分布式加锁失败：", e);
            return false;
        }
    }

    /**
     * 释放分布式锁 jedis
     *
     * @param jedis     Redis客户端
     * @param lockKey   锁
     * @param requestId 请求标识
     * @return 是否释放成功
     */
    private static String unLockScript =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else" + " return 0 end";
    /**
     * What the unlock script returns after deleting the key; it returns 0 when the key is gone or
     * holds another requestId.
     */
    private static final Long RELEASE_SUCCESS = 1L;

    public static boolean unLock(Jedis jedis, String lockKey, String requestId) {
        try {
            // 使用lua脚本删除redis中匹配value的key，可以避免由于方法执行时间过长而redis锁自动过期失效时，删除了其他线程的锁
            Object result = jedis.eval(unLockScript, Collections.singletonList(lockKey), Collections.singletonList(requestId));

            // eval hands back the script's integer as a Long, so only a real delete equals 1L.
            if (!RELEASE_SUCCESS.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("分布式解锁失败：", e);
            return false;
        }
    }


    /**
     * lettuce 模式1：使用api的sync方式获取锁
     *
     * @param stringRedisTemplate
     * @param lockKey
     * @param requestId
     * @param expireTime
     * @return
     */
    public static boolean tryLock(final StringRedisTemplate stringRedisTemplate, final String lockKey,
                                  final String requestId, final int expireTime) {
        try {

            // The callback goes below the template to the driver connection so one SET can carry
            // both NX and PX; the driver API used depends on the native connection type.
            return stringRedisTemplate.execute(new RedisCallback<Boolean>() {
                @Override
                public Boolean doInRedis(RedisConnection connection) throws DataAccessException {

                    try {
                        String redisResult = "";

                        Object nativeConnection = connection.getNativeConnection();

                        // 单机模式
                        if (nativeConnection instanceof RedisAsyncCommands) {
                            // Key and value both pass through the template's key serializer, so
                            // the stored value is the plain string's bytes that the unlock script
                            // compares against.
                            RedisSerializer<String> stringRedisKeySerializer = (RedisSerializer<String>) stringRedisTemplate.getKeySerializer();
                            byte[] keyByte = stringRedisKeySerializer.serialize(lockKey);
                            byte[] valueByte = stringRedisKeySerializer.serialize(requestId);
                            RedisAsyncCommands redisAsyncCommands = (RedisAsyncCommands) nativeConnection;
                            // A standalone Lettuce native connection is asynchronous; its stateful
                            // connection gives a synchronous view, so the SET reply is read before
                            // the callback returns.
                            RedisCommands redisCommands = redisAsyncCommands.getStatefulConnection().sync();
                            redisResult = redisCommands.set(keyByte, valueByte,
                                    SetArgs.Builder.nx().px(expireTime));
                        } else if (nativeConnection instanceof RedisAdvancedClusterAsyncCommands) {
                            //集群模式

                            RedisSerializer<String> stringRedisKeySerializer = (RedisSerializer<String>) stringRedisTemplate.getKeySerializer();
                            byte[] keyByte = stringRedisKeySerializer.serialize(lockKey);
                            byte[] valueByte = stringRedisKeySerializer.serialize(requestId);
                            RedisAdvancedClusterAsyncCommands redisClusterAsyncCommands =
                                    (RedisAdvancedClusterAsyncCommands) nativeConnection;
                            // Same SET NX PX as the standalone branch, sent through the cluster
                            // connection's synchronous view.
                            redisResult = redisClusterAsyncCommands.getStatefulConnection().sync().set(keyByte,
                                    valueByte, SetArgs.Builder.nx().px(expireTime));// 集群模式set命令有点不同
                        } else if (nativeConnection instanceof JedisCommands) {
                            //不支持Lettuce 的Jedis


                            JedisCommands jedisCommands = (JedisCommands) connection.getNativeConnection();
                            // Jedis takes the key and value as strings, with the same NX and PX
                            // flags as the Jedis overload above.
                            redisResult = jedisCommands.set(lockKey, requestId, SET_IF_NOT_EXIST,
                                    SET_WITH_EXPIRE_TIME, expireTime);
                        } else {
                            //推荐
                            redisResult = Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(lockKey,
                                    requestId, expireTime, TimeUnit.MILLISECONDS)) ? LOCK_SUCCESS : "";
                        }
                        // Every branch ends as "OK" or something else: the setIfAbsent branch maps
                        // true to "OK" and false to "", and a nil SET reply is null, which
                        // equalsIgnoreCase treats as no match.
                        return LOCK_SUCCESS.equalsIgnoreCase(redisResult);
                    } catch (Exception e) {
                        log.error("获得分布式锁失败：", e);
                        return false;
                    }
                }
            });
        } catch (Exception e) {
            log.error("获得分布式锁失败：", e);
            return false;
        }
    }

    /**
     * lettuce 模式1：使用api的sync方式缓存lua脚本解锁方法
     *
     * @param stringRedisTemplate
     * @param lockKey
     * @param requestId
     * @return
     */
    public static boolean unLockPro(final StringRedisTemplate stringRedisTemplate, final String lockKey,
                                    final String requestId) {
        try {
            // Runs the same compare-and-delete script through whichever native driver API is
            // present and returns the script's integer, where 1 means this requestId's key was
            // deleted.
            Long unLockResult = stringRedisTemplate.execute(new RedisCallback<Long>() {
                @Override
                public Long doInRedis(RedisConnection connection) throws DataAccessException {

                    Object nativeConnection = connection.getNativeConnection();
                    //集群模式
                    if (nativeConnection instanceof JedisCluster) {
                        // Jedis, clustered or single-node, takes the script text and the key and
                        // argument lists as strings.
                        return (Long) ((JedisCluster) nativeConnection).eval(unLockScript,
                                Collections.singletonList(lockKey), Collections.singletonList(requestId));
                    }
                    //单机模式：Jedis
                    if (nativeConnection instanceof Jedis) {

                        return (Long) ((Jedis) nativeConnection).eval(unLockScript,
                                Collections.singletonList(lockKey), Collections.singletonList(requestId));
                    }
                    //单机模式：lettuce
                    if (nativeConnection instanceof RedisAsyncCommands) {
                        RedisAsyncCommands redisAsyncCommands = (RedisAsyncCommands) nativeConnection;
                        RedisCommands redisCommands = redisAsyncCommands.getStatefulConnection().sync();

                        // 使用lua脚本删除redis中匹配value的key，可以避免由于方法执行时间过长而redis锁自动过期失效时，删除了其他线程的锁
                        RedisSerializer<String> stringRedisKeySerializer = (RedisSerializer<String>) stringRedisTemplate.getKeySerializer();
                        byte[] keyByte = stringRedisKeySerializer.serialize(lockKey);
                        byte[] valueByte = stringRedisKeySerializer.serialize(requestId);
                        //ScriptOutputType.INTEGER为整数

                        return (long) redisCommands.eval(unLockScript, ScriptOutputType.INTEGER,
                                new Object[]{keyByte}, new Object[]{valueByte});
                    } else if (nativeConnection instanceof RedisAdvancedClusterAsyncCommands) {
                        RedisAdvancedClusterAsyncCommands redisClusterAsyncCommands =
                                (RedisAdvancedClusterAsyncCommands) nativeConnection;
                        RedisSerializer<String> stringRedisKeySerializer = (RedisSerializer<String>) stringRedisTemplate.getKeySerializer();
                        byte[] keyByte = stringRedisKeySerializer.serialize(lockKey);
                        byte[] valueByte = stringRedisKeySerializer.serialize(requestId);
                        return (Long) redisClusterAsyncCommands.getStatefulConnection().sync().eval(unLockScript,
                                ScriptOutputType.INTEGER, new Object[]{keyByte}, new Object[]{valueByte});
                    } else {
                        log.error("未知缓存模式！");
                        // An unrecognised driver counts as a failed release, because 0 is not
                        // above 0 in the check below.
                        return 0L;
                    }

                }
            });
            // A null reply and 0 both mean nothing was deleted.
            return unLockResult != null && unLockResult > 0L;
        } catch (Exception e) {
            log.error("分布式解锁失败：", e);
            return false;
        }
    }

    /**
     * lettuce 模式1：使用低级api、同步，通过lua脚本释放分布式锁
     *
     * @param stringRedisTemplate
     * @param lockKey
     * @param requestId
     * @return
     */
    public static boolean unLock(final StringRedisTemplate stringRedisTemplate, final String lockKey,
                                 final String requestId) {
        try {
            return stringRedisTemplate.execute(new RedisCallback<Boolean>() {
                @Override
                public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                    // numKeys 1 makes the first byte array KEYS[1] and the second ARGV[1];
                    // ReturnType.BOOLEAN reads the script's 1 or 0 as true or false. Key and value
                    // are sent as UTF-8 bytes, not through the template serializer.
                    return connection.eval(unLockScript.getBytes(), ReturnType.BOOLEAN, 1,
                            lockKey.getBytes(Charset.forName("UTF-8")), requestId.getBytes(Charset.forName("UTF-8")));
                }
            });
        } catch (Exception e) {
            log.error("分布式解锁失败：", e);
            return false;
        }
    }

    /**
     * lettuce 模式2：使用低级api、同步，获取分布式锁 setNx或set(nx)+expire逻辑上可行，不一定比官网提供的方式差
     *
     * @param redisTemplate
     * @param lockKey
     * @param requestId
     * @param expireTime
     * @return
     */
    public static boolean tryLock(final RedisTemplate redisTemplate, final String lockKey, final String requestId,
                                  final int expireTime) {
        try {
            return (Boolean) redisTemplate.execute(new RedisCallback<Boolean>() {
                @Override
                public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                    // SetOption.ifAbsent with Expiration.milliseconds issues SET NX PX; rawKey and
                    // rawValue apply the template's own serializers, so the key bytes match what
                    // the template's other operations write for the same key.
                    return connection.set(rawKey(redisTemplate, lockKey), rawValue(redisTemplate, requestId), Expiration.milliseconds(expireTime), RedisStringCommands.SetOption.ifAbsent());

                }
            });
        } catch (Exception e) {
            log.error("获得分布式锁失败：", e);
            return false;
        }
    }

    /**
     * lettuce 模式2：使用低级api、同步，获取分布式锁 setNx+expire逻辑上可行，不一定比官网提供的方式差；
     *
     * @param redisTemplate
     * @param lockKey
     * @param requestId
     * @param expireTime
     * @return
     */
    public static boolean getLockMth2(RedisTemplate redisTemplate, String lockKey, String requestId, int expireTime) {
        try {
            // Success is only the exact reply 1 from the script; anything else, null included,
            // returns false.
            Long LOCK_SUCCESS_RESULT = 1L;
            // 获取锁lua脚本
            String script = "if redis.call('setNx',KEYS[1],ARGV[1]) then if redis.call('get',KEYS[1])==ARGV[1] "
                    + "then return redis.call('pexpire',KEYS[1],ARGV[2]) else return " + "0 end end";
            // 封装lua脚本到RedisScript
            RedisScript<Long> redisScript = new DefaultRedisScript<>(script, Long.class);
            // 获取锁的结果
            Object result = redisTemplate.execute(redisScript, Collections.singletonList(lockKey),
                    new Object[]{requestId, expireTime});

            // In Lua the setNx reply is an integer, and Lua treats both 0 and 1 as true, so the
            // get comparison is what decides: 0 when the key holds another value, otherwise the
            // pexpire reply.
            if (!LOCK_SUCCESS_RESULT.equals(result)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("获得分布式锁失败：", e);
            return false;
        }
    }

    /**
     * lettuce 模式3：使用redisTemplate 封装的api，高级api，原理设置 set(lockKey, uuid, timeout, unit);
     * 逻辑上可行，封装api更有优势
     *
     * @param redisTemplate
     * @param lockKey
     * @param requestId
     * @param expireTime
     * @return
     */
    public static boolean getLockMth3(RedisTemplate redisTemplate, String lockKey, String requestId, int expireTime) {
        try {
            // A setIfAbsent with a timeout sends one SET NX PX, and the Boolean it returns is
            // unboxed as the result.
            return redisTemplate.opsForValue().setIfAbsent(lockKey, requestId, expireTime, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            log.error("获得分布式锁失败：", e);
            return false;
        }
    }

    /**
     * lettuce 模式2：使用低级同步方式脚本缓存 释放锁 ；还可以使用 高级API redisTemplate的execute(RedisScript<T>
     * script);方式
     *
     * @param redisTemplate
     * @param lockKey
     * @param requestId
     * @return
     */
    public static boolean unLock(RedisTemplate redisTemplate, String lockKey, String requestId) {
        try {
            List<String> list = new ArrayList<String>();
            list.add(lockKey);
            // The key goes through the template's key serializer and requestId through its value
            // serializer, so the argument must serialize to the stored bytes for the script to
            // match; the Boolean result type reads 1 as true.
            return (boolean) redisTemplate.execute(new DefaultRedisScript<Boolean>(unLockScript, Boolean.class), list, requestId);

        } catch (Exception e) {
            log.error("分布式解锁失败：", e);
            return false;
        }
    }

    /**
     * 使用redission 获得锁
     *
     * @param redisClient
     * @param lockKey
     * @param maxTimeOut
     * @param timeOut
     * @param timeUnit
     * @return
     */
    public static boolean tryLock(RedissonClient redisClient, String lockKey, int maxTimeOut, int timeOut, TimeUnit timeUnit) {
        try {
            RLock rLock = redisClient.getLock(lockKey);
            // Waits up to maxTimeOut for the lock, then keeps it for timeOut before Redisson frees
            // it on its own, both in timeUnit; an interrupted wait or any other error returns
            // false.
            return rLock.tryLock(maxTimeOut, timeOut, timeUnit);
        } catch (Exception e) {
            log.error("分布式获得锁失败：", e);
            return false;
        }
    }

    /**
     * @param redisClient 使用redisson 释放锁
     * @param lockKey
     * @return
     */
    public static boolean unLock(RedissonClient redisClient, String lockKey) {
        try {
            RLock rLock = redisClient.getLock(lockKey);
            // Succeeds only on the thread holding the lock; otherwise Redisson throws and false is
            // returned.
            rLock.unlock();
            return true;
        } catch (Exception e) {
            log.error("分布式获得锁失败：", e);
            return false;
        }
    }

    /**
     * 获取redis服务器时间
     *
     * @param stringRedisTemplate
     * @return
     */
    public static long currtTimeForRedis(final StringRedisTemplate stringRedisTemplate) {
        return stringRedisTemplate.execute(new RedisCallback<Long>() {
            @Override
            public Long doInRedis(RedisConnection connection) throws DataAccessException {
                // Spring reports the server's TIME in milliseconds, and the return above unboxes
                // that Long.
                return connection.time();
            }
        });
    }

    private static byte[] rawKey(RedisTemplate redisTemplate, Object key) {
        RedisSerializer keySerial = redisTemplate.getKeySerializer();
        // A byte[] key passes through untouched only when the template has no key serializer; with
        // one, every key, bytes or not, is serialized.
        if (keySerial == null && key instanceof byte[]) {
            return (byte[]) key;
        }
        return keySerial.serialize(key);
    }

    /**
     * redis-value 序列化
     *
     * @param redisTemplate
     * @param value
     * @return
     */
    private static byte[] rawValue(RedisTemplate redisTemplate, Object value) {
        RedisSerializer valueSerial = redisTemplate.getValueSerializer();
        // Same rule as rawKey, applied with the template's value serializer.
        if (valueSerial == null && value instanceof byte[]) {
            return (byte[]) value;
        }
        return valueSerial.serialize(value);
    }

}
