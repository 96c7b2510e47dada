/*
 * Releases Redis locks once a transaction ends, driven by TransactionEventBean payload events.
 * Each handler is bound to one transaction phase, and fallbackExecution=true makes it run even
 * when the event is published outside a transaction. After completion, whether by commit or
 * rollback, the lock is released only when the payload is of type CACHE_LOCK and its acquisition
 * succeeded. The before-commit and after-rollback handlers are empty, and after-commit only prints
 * the id.
 */
package com.elvinex.lock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.PayloadApplicationEvent;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

import redis.clients.jedis.Jedis;

@Component
public class TransactionEventListener {
    Log log = LogFactory.getLog(Object.class);
    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMPLETION, fallbackExecution = true)
    public void afterCompletion(PayloadApplicationEvent<TransactionEventBean> event) {
        try{
            log.info("after completion, id: " + event.getPayload().getTransactionId());
            //事物结束后释放加锁成功的分布式锁
            if (event.getPayload().getTransactionEventType() != null && event.getPayload().getTransactionEventType().equals(TransactionEventType.CACHE_LOCK)) {
                // Only a lock that was actually acquired is released.
                if (event.getPayload().cacheLockResult) {
                Object lockObject = event.getPayload().getUtilObject();
                    boolean unLockResult = RedisLock.unLock(lockObject,event.getPayload().getCacheKey(),event.getPayload().getCacheValue());
                    if (unLockResult) {
                        log.info("解锁AOP切入点分布式锁成功");
                    } else {
                        log.error("解锁AOP切入点分布式锁失败");
                    }
                    // A Jedis the aspect borrowed from a pool goes back to it only now
                    if (lockObject instanceof Jedis) {
                        ((Jedis) lockObject).close();
                    }
                }
            }
        }catch (Exception e){
            log.error("事物完成后执行回调异常：",e);
        }

    }

    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT, fallbackExecution = true)
    public void beforeCommit(PayloadApplicationEvent<TransactionEventBean> event) {
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void afterCommit(PayloadApplicationEvent<TransactionEventBean> event) {
        System.out.println("after commit, id: " + event.getPayload().getTransactionId());
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_ROLLBACK, fallbackExecution = true)
    public void afterRollback(PayloadApplicationEvent<TransactionEventBean> event) {
    }
}
