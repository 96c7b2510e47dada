package com.elvinex.lock;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 通用切面锁
 *
 */
@Target(ElementType.METHOD)// 用于描述注解的使用范围（即：被描述的注解可以用在什么地方）
@Retention(RetentionPolicy.RUNTIME) // 表示注解类型信息在什么级别可用
@Documented
public @interface CacheLock {

	//锁对象类型，按类名首字母小写从Spring中获取
	Class<?> lockObject() ;
	
	//锁定使用的缓存Key
	String lockKey() default "cacheLockKey";

	//缓存过期时间ms
	int expireTime() default 10000;
	
	//解锁时间；1：AOP切入直接解锁；2：注册事务监听器，提交事务后解锁；
    int unLockModel() ;
}
