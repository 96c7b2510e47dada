/*
 * Kinds of transaction event; CACHE_LOCK triggers a Redis lock release.
 */
package com.elvinex.lock;

/**
 * 事物类型
 */
public enum TransactionEventType {
    CACHE_LOCK;
}
