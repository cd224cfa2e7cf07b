/*
 * Defines the red packet list contract as a view side and an action side. The view side, generic
 * in V, reports load completion, emptiness, paging and per-token status. The action side drives
 * loading by token, refresh and load-more, and handles titles, channels and three version
 * outcomes.
 */
package com.easemob.redpacketsdk.callback;

import com.easemob.redpacketsdk.bean.PageInfo;
import com.easemob.redpacketsdk.bean.RedPacketInfo;
import com.easemob.redpacketsdk.base.BaseCallback;

import java.util.ArrayList;

public interface RedPacketListCallbacks {
  interface ListViewCallback<V> extends BaseCallback<V> {
    void onLoadFinished();

    void showCount(int count, int maxComponent, int defaultWallet);

    void onEmpty();

    void onLoadMore();

    void showStatus(String token, String status);
  }

  interface ListActionCallback {
    /**
     * List results always arrive together with a PageInfo describing the page they belong to.
     */
    void onListLoaded(ArrayList<RedPacketInfo> rdPacketInfos, PageInfo pageInfo);

    void loadByToken(String pay_token);

    void refreshByToken(String pay_token);

    void onListLoadedWithInfo(ArrayList<RedPacketInfo> rdPacketInfoList, RedPacketInfo rdPacketInfo, PageInfo pageInfo);

    void handleTitle(String key, String title);

    void handleChannel(int channel, String serviceProvider);

    void loadMore();

    void refresh();

    void handleVersion(int storedVersion, String currentVersion);

    void handleVersionUpdate(int storedVersion, String currentVersion);

    void handleVersionError(int storedVersion, String currentVersion);
  }
}
