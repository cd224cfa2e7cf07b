package com.easemob.redpacketsdk.base;

/**
 * Base of the view callbacks.
 */
public interface BaseCallback<V> {
}
