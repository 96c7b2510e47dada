/*
 * Wraps every method carrying @CacheLock in a distributed lock. The around advice finds the lock
 * client bean from the annotation's lockObject class and writes a random token under lockKey,
 * trying up to three times, then runs the target. Afterwards it either releases the lock in its
 * finally block or, when unLockModel is 2, publishes a TransactionEventBean carrying the client,
 * key and token so a listener can release it later. Exceptions from the target come back wrapped
 * as TargetMthException. A failure before the target runs, such as not getting the lock, is
 * logged and rethrown without running the target.
 */
package com.elvinex.lock;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@Aspect
@Component
public class RedisLockAspect implements Ordered {

	public static int ERROR_COUNT=0;
	
	private Logger logger = Logger.getLogger(Object.class);
	
	@Resource
	private ApplicationEventPublisher publisher;
	
	@Around("@annotation(cacheLock)")
	public Object around(ProceedingJoinPoint point, CacheLock cacheLock) throws Throwable {
		logger.info("**********************环绕通知开始***************************");
		// 参数
		Object result = null;
		Object lockObject=null;
		String uuid=null;
		boolean lockResult=false;
		boolean published=false;
		try {

			Signature signature = point.getSignature();
			MethodSignature methodSignature = (MethodSignature) signature;
			Method method = methodSignature.getMethod();
			System.out.println("目标方法名字：" + method.getName());


			// The bean name is the class's simple name with a lower-case first letter, so
			// StringRedisTemplate is looked up as the bean "stringRedisTemplate" of that type.
			String lockObjectString = toLowerCaseFirstOne(cacheLock.lockObject().getSimpleName());
			lockObject=SpringUtil.getObject(lockObjectString,cacheLock.lockObject());
			if (lockObject==null) {
				throw new Exception("当前系统中无法获得该锁对象："+cacheLock.lockObject().getName()+",请为Spring加载该对象或用其他锁对象");
			}
			
			//特殊情况处理
			if (lockObject instanceof JedisPool) {
				// A pool is not a lock client itself, so a Jedis is borrowed here and closed in
				// the finally block, or by the listener once it has unlocked with it in model 2.
				lockObject=((JedisPool) lockObject).getResource();
			}
		
			//注解自旋尝试获得锁
			int i=0;
			// The 32-hex-character token marks this call as the holder, so the unlock script
			// deletes the key only for this call.
			uuid = UUID.randomUUID().toString().replace("-", "");
			// Up to three attempts with a 1 s sleep after each failure: after the third failure i
			// reaches 3 and the loop stops, about 3 s of waiting in all.
			do {
				lockResult = RedisLock.lock(lockObject,cacheLock.lockKey(),uuid,cacheLock.expireTime());
				if (lockResult) {
					break;
				}else {
					i++;
                    Thread.sleep(1000);
				}
				
			} while (i<3&&!lockResult);
			
			if (lockResult) {
				logger.info("注解获得分布式锁成功");
			}else {
				throw new Exception("注解获得分布式锁失败");
			}
			try {
				result = point.proceed();
			} catch (Exception e) {
				logger.error("目标方法异常：", e);
				// Wrapping marks the exception as the target's own, so the first catch below
				// rethrows it instead of logging it as a lock error.
				throw new TargetMthException(e);
			}

			//解锁时间；1：AOP切入直接解锁；2：注册事务监听器，提交事务后解锁；
			if (2==cacheLock.unLockModel()) {
				// In model 2 the key stays held; the event carries everything a listener needs to
				// unlock it after commit.
				TransactionEventBean transactionEventBean = new TransactionEventBean();
				transactionEventBean.setCurrentTime(new Date());
				transactionEventBean.setTransactionEventType(TransactionEventType.CACHE_LOCK);
				transactionEventBean.setCacheLockResult(lockResult);
				transactionEventBean.setUtilObject(lockObject);
				transactionEventBean.setCacheKey(cacheLock.lockKey());
				transactionEventBean.setCacheValue(uuid);
				publisher.publishEvent(transactionEventBean);
				published=true;
			}
			
			logger.info("**********************环绕通知结束***************************");
		} catch (TargetMthException e) {
			logger.error("AOP分布式锁中目标方法异常：", e);
			throw e;
		} catch (Exception e) {
			logger.error("AOP环绕通知异常：", e);
			throw e;
		} finally {
			// Runs even when the target threw, so a lock this call acquired is released in model 1,
			// and in model 2 when no event was published for the listener to release it.
			if (lockResult&&!published&&(cacheLock.unLockModel()==1||cacheLock.unLockModel()==2)) {
				boolean unLockResult = RedisLock.unLock(lockObject,cacheLock.lockKey(),uuid);
				if (unLockResult) {
					logger.info("解锁AOP切入点分布式锁成功");
				}else {
					logger.error("解锁AOP切入点分布式锁失败");
				}
			}
			//特殊情况处理
			if(lockObject!=null) {
				if (lockObject instanceof Jedis&&!published) {
					((Jedis) lockObject).close();
				}
			}
			
		}
		return result;
	}
	
	/**
	 * -1 gives this advice precedence over aspects with higher order values, so the lock is held
	 * around them.
	 */
	@Override
	public int getOrder() {
		// 使最先执行
		return -1;
	}

	/**
	 * 把一个字符串的第一个字母小写
	 * 
	 * @param str
	 * @return
	 */
	public static String toLowerCaseFirstOne(String str) {
		// An empty name throws at charAt(0).
		if (Character.isLowerCase(str.charAt(0)))
			return str;
		else
			return (new StringBuilder()).append(Character.toLowerCase(str.charAt(0))).append(str.substring(1))
					.toString();
	}

}
