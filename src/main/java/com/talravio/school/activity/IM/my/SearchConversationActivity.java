/*
 * Searches the local chat history for text. initData takes a snapshot of every conversation that
 * has messages, sorted newest first. Each keystroke, and each tap on the search button, reruns
 * filterConversations, which keeps the conversations in which any message digest contains the
 * query; the adapter then gets that list and updateEmptyView switches between the list and the
 * no-result view. Each row shows the conversation's avatar, name, unread count and last-message
 * time, plus the matching digest with every occurrence of the query coloured. Pull-to-refresh
 * reloads the snapshot without refiltering, so new results appear only on the next search. Tapping
 * a row opens ChatActivity for that conversation.
 */
package com.talravio.school.activity.IM.my;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMChatRoom;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.easeui.domain.EaseAvatarOptions;
import com.hyphenate.easeui.domain.EaseGroup;
import com.hyphenate.easeui.model.EaseAtMessageHelper;
import com.hyphenate.easeui.utils.AvatarUtils;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.hyphenate.easeui.utils.EaseSmileUtils;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.hyphenate.easeui.widget.EaseImageView;
import com.hyphenate.util.DateUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.adapter.BaseItemAdapter;
import com.talravio.school.adapter.ViewHolder;
import com.talravio.school.base.BaseActivity;
import com.talravio.school.core.ui.ToastUtils;
import com.talravio.school.core.ui.ViewInject;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.TitleBarHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchConversationActivity extends BaseActivity {
    @ViewInject(id = R.id.search_conv_msg_et)
    private EditText searchEditText;
    @ViewInject(id = R.id.search_conv_search_tv)
    private TextView searchTextView;
    @ViewInject(id = R.id.search_conv_lv)
    private ListView resultListView;
    @ViewInject(id = R.id.search_conv_no_result)
    private TextView noResultView;
    @ViewInject(id = R.id.swipe_layout)
    private SwipeRefreshLayout swipeLayout;
    /**
     * The adapter is built on this same list, and filterConversations clears and refills it in
     * place, so its reference must never be replaced.
     */
    private List<EMConversation> searchResults = new ArrayList<>();
    /**
     * Snapshot searched by filterConversations; it is replaced only by initData and
     * pull-to-refresh.
     */
    private List<EMConversation> allConversations;
    private BaseItemAdapter<EMConversation> conversationAdapter;
    private LoginBean loginUser;

    @Override
    public void initLayout() {
        setContentView(R.layout.search_convastion_activity);
    }

    @Override
    public void initData() {
        loginUser = (LoginBean) userInfo.getSerializable("APP_USER_KEY");
        allConversations = loadConversations();
    }

    @Override
    public void initWidget() {
        initStatusBar();
        initListeners();
        registerClickListeners();

    }

    private void initStatusBar() {
        TitleBarHelper.createSearchTitle(this);
    }


    private void registerClickListeners() {
        searchTextView.setOnClickListener(this);
    }

    private void initListeners() {
        addSearchTextWatcher();
        initRefreshLayout();
        initConversationAdapter();
    }

    private void addSearchTextWatcher() {
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every change, so clearing the box empties the results and shows the
                // no-result view.
                filterConversations(s);
                conversationAdapter.setItems(searchResults);
                updateEmptyView();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initConversationAdapter() {
        // Starts with the empty result list, so nothing is listed until text is entered.
        conversationAdapter = new BaseItemAdapter<EMConversation>(context, searchResults, R.layout.ease_row_chat_history) {
            @Override
            public void convert(ViewHolder helper, int position, EMConversation conversation) {

                TextView name = helper.findView(R.id.name);
                TextView unreadLabel = helper.findView(R.id.unread_msg_number);
                TextView message = helper.findView(R.id.message);
                TextView time = helper.findView(R.id.time);
                ImageView avatar = helper.findView(R.id.avatar);
                View msgState = helper.findView(R.id.msg_state);
                RelativeLayout listItemLayout = helper.findView(R.id.list_itease_layout);
                TextView mentioned = helper.findView(R.id.mentioned);

                listItemLayout.setBackgroundResource(R.drawable.ease_mm_listitem);

                String username = conversation.conversationId();
                // For a group, the name falls back to the conversation id when the group is
                // unknown. Members are stored as one "&"-joined string, and only members with
                // known user info add an avatar URL; for "a&b&c" with b unknown, two URLs go into
                // the combined group avatar.
                if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
                    if (EaseAtMessageHelper.get().hasAtMeMsg(username)) {
                        mentioned.setVisibility(View.VISIBLE);
                    } else {
                        mentioned.setVisibility(View.GONE);
                    }
                    List<String> avatarUrl = new ArrayList<>();
                    EaseGroup easeGroup = EaseUserUtils.getGroups().get(username);
                    name.setText(easeGroup != null ? easeGroup.getName() : username);
                    if (easeGroup != null && easeGroup.getMemberStr() != null) {
                        String[] members = easeGroup.getMemberStr().split("&");
                        if (members != null && members.length > 0) {
                            for (String member : members) {
                                if (EaseUserUtils.getUserInfo(member) != null) {
                                    avatarUrl.add(EaseUserUtils.getUserInfo(member).getAvatar());
                                }
                            }
                        }
                    }
                    AvatarUtils.showGroupAvatarAsyc(context, avatarUrl, avatar);
                } else if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                    // A chat room gets the fixed group icon and its id as the name when the room
                    // is unknown or unnamed.
                    avatar.setImageResource(R.drawable.ease_group_icon);
                    EMChatRoom room = EMClient.getInstance().chatroomManager().getChatRoom(username);
                    name.setText(room != null && !TextUtils.isEmpty(room.getName()) ? room.getName() : username);
                    mentioned.setVisibility(View.GONE);
                } else {
                    // Any other conversation is a one-to-one chat, so the id is looked up as a
                    // user for avatar and nickname.
                    EaseUserUtils.setUserAvatar(context, username, avatar);
                    EaseUserUtils.setUserNick(username, name);
                    mentioned.setVisibility(View.GONE);
                }
                EaseAvatarOptions avatarOptions = EaseUI.getInstance().getAvatarOptions();
                if (avatarOptions != null && avatar instanceof EaseImageView) {
                    EaseImageView easeImageView = (EaseImageView) avatar;
                    // A value of 0 means "not set", so the view keeps its own default for that
                    // attribute.
                    if (avatarOptions.getAvatarShape() != 0)
                        easeImageView.setShapeType(avatarOptions.getAvatarShape());
                    if (avatarOptions.getAvatarBorderWidth() != 0)
                        easeImageView.setBorderWidth(avatarOptions.getAvatarBorderWidth());
                    if (avatarOptions.getAvatarBorderColor() != 0)
                        easeImageView.setBorderColor(avatarOptions.getAvatarBorderColor());
                    if (avatarOptions.getAvatarRadius() != 0)
                        easeImageView.setRadius(avatarOptions.getAvatarRadius());
                }

                //设置会话未读消息数量
                if (conversation.getUnreadMsgCount() > 0) {
                    unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
                    unreadLabel.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the row layout the same whether or not
                    // there are unread messages.
                    unreadLabel.setVisibility(View.INVISIBLE);

                }
                // The last message's digest is written first; when some message matches the query,
                // its highlighted digest replaces it.
                if (conversation.getAllMsgCount() != 0) {
                    EMMessage lastMessage = conversation.getLastMessage();
                    //获取搜索关键词
                    String key = searchEditText.getText().toString();
                    //获取会话中符合检索条件的消息摘要
                    String matchedMessage = findMatchingDigest(conversation.getAllMessages(), key);
                    //将摘要转换为可显示表情的文本格式
                    message.setText(EaseSmileUtils.getSmiledText(context, EaseCommonUtils.getMessageDigest(lastMessage, context)),
                            TextView.BufferType.SPANNABLE);
                    if (matchedMessage != null) {
                        SpannableString spannable = new SpannableString(matchedMessage);
                        // Pattern.quote makes characters such as "." or "(" in the query match
                        // literally. Each non-overlapping occurrence is coloured: key "ab" in
                        // "xabyab" colours [1,3) and [4,6).
                        Pattern pattern = Pattern.compile(Pattern.quote(key));
                        Matcher matcher = pattern.matcher(spannable);
                        while (matcher.find()) {
                            int start = matcher.start();
                            int end = matcher.end();
                            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#36A5FF")),
                                    start,
                                    end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        message.setText(spannable);
                    }
                    // Time and send-failure state always come from the last message, even when the
                    // shown text comes from an older matching one.
                    time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
                    if (lastMessage.direct() == EMMessage.Direct.SEND && lastMessage.status() == EMMessage.Status.FAIL) {
                        msgState.setVisibility(View.VISIBLE);
                    } else {
                        msgState.setVisibility(View.GONE);
                    }
                }
            }
        };
        resultListView.setAdapter(conversationAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A group conversation sends chatType 3 for a chat room and 2 otherwise;
                // one-to-one chats send none. The row is read from searchResults, whose order
                // matches the adapter's items.
                Intent intent = new Intent(context, ChatActivity.class);
                EMConversation conversation = searchResults.get(position);
                String username = conversation.conversationId();
                if (conversation.isGroup()) {
                    if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
                        // it's chat room
                        intent.putExtra("chatType", 3);
                    } else {
                        intent.putExtra("chatType", 2);
                    }
                }
                intent.putExtra("userId", username);
                intent.putExtra("realName", EaseUserUtils.getUserInfo(username).getNick());
                startActivity(intent);
                // After the chat opens, the filter is rerun with the current text so the list is
                // rebuilt from the snapshot.
                filterConversations(searchEditText.getText().toString());
                conversationAdapter.setItems(searchResults);
                updateEmptyView();

            }
        });

        resultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only when the first row is flush with the top, so
                // that further down a downward drag scrolls the list instead. When the first row
                // is partly scrolled, the state is left as it was.
                if (firstVisibleItem == 0) {
                    View firstVisibleItemView = resultListView.getChildAt(0);
                    if (firstVisibleItemView != null
                            && firstVisibleItemView.getTop() == 0) {
                        swipeLayout.setEnabled(true);
                    }
                } else {
                    swipeLayout.setEnabled(false);
                }
            }
        });
    }

    /**
     * 从Message列表中找到包含关键词的消息
     */
    private String findMatchingDigest(List<EMMessage> messages, String key) {
        // A null or empty key returns null, so the row keeps the plain last-message digest.
        // Otherwise the loop keeps overwriting, so the result is the last match in list order.
        String digest = null;
        if (key == null || key.length() <= 0)
            return digest;

        for (EMMessage message : messages) {
            String messageDigest = EaseCommonUtils.getMessageDigest(message, context);
            if (messageDigest != null && messageDigest.contains(key)) {
                digest = messageDigest;
            }
        }

        return digest;
    }

    private void initRefreshLayout() {
        swipeLayout.setColorSchemeResources(R.color.holo_blue_bright,
                R.color.holo_green_light,
                R.color.holo_orange_light,
                R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once because the reload runs synchronously; the current
                // results and adapter are not updated.
                swipeLayout.setRefreshing(false);
                //拉取所有会话
                allConversations = loadConversations();
            }
        });
    }


    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.search_conv_search_tv:
                String searchContent = searchEditText.getText().toString();
                // An empty query shows a hint toast and leaves the current results untouched.
                if (StringUtils.isEmpty(searchContent)) {
                    ToastUtils.show(getString(R.string.search_conversation_input_content));
                } else {
                    filterConversations(searchContent);
                    conversationAdapter.setItems(searchResults);
                    updateEmptyView();
                }
                break;
        }
    }

    /**
     * 列表数据是否为空，更新界面
     */
    private void updateEmptyView() {
        // A null or empty result list shows the no-result view in place of the list.
        if (searchResults != null && searchResults.size() > 0) {
            resultListView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
        } else {
            resultListView.setVisibility(View.GONE);
            noResultView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取所有会话，按最后一条消息的时间排序
     */
    protected List<EMConversation> loadConversations() {
        // 获取所有会话，包括陌生人
        Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
        List<Pair<Long, EMConversation>> sortList = new ArrayList<Pair<Long, EMConversation>>();
        // The values are iterated while holding the map's monitor. Conversations without messages
        // are left out because they have no last message to sort by.
        synchronized (conversations) {
            for (EMConversation conversation : conversations.values()) {
                if (conversation.getAllMessages().size() != 0) {
                    sortList.add(new Pair<Long, EMConversation>(conversation.getLastMessage().getMsgTime(), conversation));
                }
            }
        }
        // If sorting throws, the error is printed and the unsorted order is kept.
        try {
            sortByLastMessageTime(sortList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (Pair<Long, EMConversation> sortItem : sortList) {
            // Only the conversations are kept; the timestamps served just for sorting.
            list.add(sortItem.second);
        }
        return list;
    }

    /**
     * 根据最后一条消息的时间排序
     */
    private void sortByLastMessageTime(List<Pair<Long, EMConversation>> conversations) {
        Collections.sort(conversations, new Comparator<Pair<Long, EMConversation>>() {
            @Override
            public int compare(final Pair<Long, EMConversation> con1, final Pair<Long, EMConversation> con2) {

                // Orders by timestamp descending, so times 300, 100, 200 become 300, 200, 100.
                // Equal times return 0, and Collections.sort is stable, so ties keep the order
                // they were collected in.
                if (con1.first.equals(con2.first)) {
                    return 0;
                } else if (con2.first > con1.first) {
                    return 1;
                } else {
                    return -1;
                }
            }

        });
    }


    /**
     * 根据关键词返回会话列表
     */
    private void filterConversations(CharSequence s) {
        // Results are cleared first, so a null or empty query leaves them empty. The match is
        // case-sensitive, the break adds each conversation at most once, and results keep the
        // newest-first order of the snapshot.
        searchResults.clear();
        if (s == null || s.length() <= 0)
            return;
        for (int i = 0; i < allConversations.size(); i++) {
            List<EMMessage> msgs = allConversations.get(i).getAllMessages();
            for (int j = 0; j < msgs.size(); j++) {
                String digest = EaseCommonUtils.getMessageDigest(msgs.get(j), context);
                if (digest != null && digest.contains(s)) {
                    searchResults.add(allConversations.get(i));
                    break;
                }
            }
        }
    }

}
