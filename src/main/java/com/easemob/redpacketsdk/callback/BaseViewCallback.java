/*
 * Declares a view callback type that adds no methods to BaseCallback.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.base.BaseCallback;

public interface BaseViewCallback extends BaseCallback {

}
