/*
 * Keeps the Spring ApplicationContext in a static field so that code outside the container, such
 * as the lock aspect, can look up beans by name, by type or by both. Spring calls
 * setApplicationContext when it creates this component. Until then every getObject call fails with
 * a NullPointerException, while checkBeanExis logs and returns false.
 */
package com.elvinex.lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringUtil implements ApplicationContextAware {

    static Log log = LogFactory.getLog(SpringUtil.class);
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
            throws BeansException {
        // Only the first context delivered is kept; a context passed in by any later call is
        // ignored.
        if (SpringUtil.applicationContext == null) {
            SpringUtil.applicationContext = applicationContext;
        }
    }

    /**
     * 通过bean的id获取bean
     *
     * @param id
     * @return
     */
    public static Object getObject(String id) {
        return applicationContext.getBean(id);
    }

    /**
     * 根据类型返回 bean
     *
     * @param <T>
     * @param clazzT
     * @return
     */
    public static <T> Object getObject(Class<T> clazzT) {
        return applicationContext.getBean(clazzT);
    }

    /**
     * 通过bean的id获取bean 并转换为对应类型
     *
     * @param clazzT
     * @return
     */
    public static <T> Object getObject(String name, Class<T> clazzT) {
        // Name and type must both match; otherwise Spring throws rather than returning null.
        return applicationContext.getBean(name, clazzT);
    }

    /**
     * 检测bean的存在性；若bean名字首字母大写，自动小写
     *
     * @param beanName
     * @return
     */
    public static boolean checkBeanExis(String beanName) {
        if (applicationContext == null) {
            log.error("SpringUtil初始化上下文失败，检查bean自动返回False");
            return false;
        } else {
            // An empty name throws at cs[0].
            char[] cs = beanName.toCharArray();
            int firstChar = cs[0];// char默认存储为数值
            // An upper-case first letter is shifted by 32 to its lower-case form, e.g. 'R' (82)
            // becomes 'r' (114), so "RedisLock" is checked as "redisLock".
            if (firstChar >= 65 && firstChar <= 90) {// 数值在大写字母范围属于[65,90];
                cs[0] += 32;// 小写字符对应数值+32;
            }
            return applicationContext.containsBean(String.valueOf(cs));// toString()转换类型错误；编译不报错，不能达到预期目的
        }

    }

}
