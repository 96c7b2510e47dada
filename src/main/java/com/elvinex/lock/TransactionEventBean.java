/*
 * Carries a lock that the aspect leaves held in unLockModel 2, published as an application event
 * for a listener to release after commit. The aspect fills the type, time, lock result, client
 * object, key and token; transactionId is never set by the aspect. A listener can free the lock by
 * passing utilObject, cacheKey and cacheValue to RedisLock.unLock.
 */
package com.elvinex.lock;

import java.util.Date;

public class TransactionEventBean {
    TransactionEventType transactionEventType;

    Date currentTime;

    String transactionId;

    Boolean cacheLockResult;

    /**
     * The client object that took the lock; RedisLock.unLock picks its release path from this
     * object's type.
     */
    Object utilObject;

    String cacheKey;

    /**
     * The token stored under cacheKey; the unlock script deletes the key only if it still holds
     * this value.
     */
    String cacheValue;

    public Date getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(Date currentTime) {
        this.currentTime = currentTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Boolean getCacheLockResult() {
        return cacheLockResult;
    }

    public void setCacheLockResult(Boolean cacheLockResult) {
        this.cacheLockResult = cacheLockResult;
    }

    public Object getUtilObject() {
        return utilObject;
    }

    public void setUtilObject(Object utilObject) {
        this.utilObject = utilObject;
    }

    public String getCacheValue() {
        return cacheValue;
    }

    public void setCacheValue(String cacheValue) {
        this.cacheValue = cacheValue;
    }

    public TransactionEventType getTransactionEventType() {
        return transactionEventType;
    }

    public void setTransactionEventType(TransactionEventType transactionEventType) {
        this.transactionEventType = transactionEventType;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
