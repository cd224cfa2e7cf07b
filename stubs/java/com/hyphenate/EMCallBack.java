// Stand-in for the IM SDK's EMCallBack (result of login, logout, ...): the callers implement it.
package com.hyphenate;

public interface EMCallBack {

    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
