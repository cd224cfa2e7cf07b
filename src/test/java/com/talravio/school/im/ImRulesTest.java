/*
 * Checks the rules the messaging screens depend on, using the sign-in and view helpers of
 * ImTestBase. They cover the member picker, a contact reply that cannot be parsed, the flow
 * layout's wrapping arithmetic, the new-group form's checks, group delivery, unread clearing and
 * recall. Most tests sign in, load contacts where group data is needed and then act through the
 * screens; the layout test measures and lays out a view directly.
 */
package com.talravio.school.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.utils.EaseCommonUtils;
import com.talravio.school.R;
import com.talravio.school.activity.IM.ImManager;
import com.talravio.school.activity.IM.my.MyGroupPickContactsActivity;
import com.talravio.school.activity.IM.my.MyNewGroupActivity;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.activity.IM.widget.EaseViewGroup;
import com.talravio.school.entity.LoginBean;
import com.talravio.school.utils.ContactManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The rules the messaging jobs rest on: the picker's locked members, the new-group checks, group
 * delivery and unread counts.
 */
public class ImRulesTest extends ImTestBase {

	/**
	 * Opened for an existing group, the picker shows current members ticked and ignores taps on
	 * them. The count and the returned array cover only newly picked contacts.
	 */
	@Test
	public void pickerKeepsExistingMembersTickedAndReturnsOnlyNewOnes() {
		LoginBean owner = signIn("13800000001");
		loadContacts(host(), owner);
		MyGroupPickContactsActivity pick = launch(new Intent(app(), MyGroupPickContactsActivity.class).putExtra("groupId", "100001"));
		ListView list = (ListView) pick.findViewById(R.id.list);
		clickRow(list, "陈刚");
		// The existing member stays ticked after the tap, and the count stays at 0.
		assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
		assertEquals("0人", text(pick, R.id.group_pick_num));
		clickRow(list, "李强");
		assertEquals("1人", text(pick, R.id.group_pick_num));
		click(pick, R.id.group_pick_sure);
		Intent result = shadowOf(pick).getResultIntent();
		assertArrayEquals(new String[] {"13800000002"}, result.getStringArrayExtra("newmembers"));
	}

	/**
	 * After contacts load once, removing role from a member row makes the next reply one the app
	 * cannot parse. The test waits until that reply arrives, then checks the group still has its
	 * three loaded members.
	 */
	@Test
	public void aContactReplyItCannotParseKeepsTheLoadedGroups() {
		LoginBean owner = signIn("13800000001");
		loadContacts(host(), owner);
		server.find("group_members", "member_name", "13000000002").remove("role");
		// Counted before reloading; a higher count later shows that the new reply has arrived.
		long replies = contactReplies();
		ContactManager.getInstance().loadContacts(host(), owner);
		waitUntil(() -> contactReplies() > replies);
		assertEquals(3, ImManager.getInstance().getGroups(false).get(0).getMembers().size());
	}

	/** The friend-and-group replies received so far, as the app's HTTP client logs them. */
	private static long contactReplies() {
		// Each HTTP reply holding a "friends" key is counted once from the client's log lines for
		// that tag.
		return ShadowLog.getLogsForTag("AsyncHttpRequest").stream().filter(l -> l.msg.contains("\"friends\"")).count();
	}

	/**
	 * Five 60-wide children go into 150 pixels, so two fit per row. Children 0 and 1 sit at top 0,
	 * children 2 and 3 at top 20 (row 0's tallest is 20), and child 4 at 20 + 40 = 60, because
	 * child 2 is 40 tall. Laid out at left 100, child 2 still starts at 0, so positions count from
	 * the group's own left edge.
	 */
	@Test
	public void flowLayoutWrapsWithinItsOwnWidthBelowTheRowsTallestChild() {
		EaseViewGroup flow = new EaseViewGroup(app());
		View[] children = new View[5];
		for (int i = 0; i < 5; i++) flow.addView(children[i] = new View(app()), new ViewGroup.LayoutParams(60, i == 2 ? 40 : 20));
		flow.measure(View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		flow.layout(100, 0, 250, 300);
		assertEquals(0, children[2].getLeft());
		assertEquals(20, children[2].getTop());
		assertEquals(60, children[4].getTop());
	}

	/**
	 * Saving checks the name, then the introduction, then the member list, with a toast for the
	 * first one missing; no group reaches the server.
	 */
	@Test
	public void newGroupRefusesAnEmptyNameIntroductionOrMemberList() {
		signIn("13800000001");
		MyNewGroupActivity form = launch(new Intent(app(), MyNewGroupActivity.class).putExtra("newmembers", new String[0]));
		click(form, R.id.new_group_save_tv);
		waitForToast(app().getString(R.string.new_group_toast_name));
		((EditText) form.findViewById(R.id.edit_group_name)).setText("语文组");
		click(form, R.id.new_group_save_tv);
		waitForToast(app().getString(R.string.new_group_toast_desc));
		((EditText) form.findViewById(R.id.edit_group_introduction)).setText("教研");
		click(form, R.id.new_group_save_tv);
		waitForToast(app().getString(R.string.new_group_toast_add_member));
		assertEquals(null, server.find("groups", "name", "语文组"));
	}

	/**
	 * A group message sent by the owner reaches another member of the loaded group. That member's
	 * copy is a group conversation whose last message reads as sent.
	 */
	@Test
	public void groupMessagesReachEveryMemberOfTheLoadedGroup() {
		LoginBean owner = signIn("13800000001");
		loadContacts(host(), owner);
		// chatType 2 opens the chat as a group chat, with the group's id as userId.
		ChatActivity chat = launch(new Intent(app(), ChatActivity.class).putExtra("userId", "100001")
				.putExtra("realName", "三年级一班家长群").putExtra("chatType", 2));
		((EditText) chat.findViewById(R.id.chat_input_et)).setText("班会改到周四");
		click(chat, R.id.chat_send_tv);
		signIn("13000000002");
		EMConversation group = EMClient.getInstance().chatManager().getAllConversations().get("100001");
		assertEquals("班会改到周四", EaseCommonUtils.getMessageDigest(group.getLastMessage(), app()));
		assertEquals(EMConversation.EMConversationType.GroupChat, group.getType());
	}

	/**
	 * An incoming message leaves the conversation unread, and launching the chat screen for it
	 * brings the unread count to 0.
	 */
	@Test
	public void openingAChatClearsItsUnreadCount() {
		signIn("13000000002");
		EMMessage hello = EMMessage.createTxtSendMessage("老师好", "13800000002");
		signIn("13800000002");
		EMClient.getInstance().chatManager().sendMessage(hello);
		EMConversation conversation = EMClient.getInstance().chatManager().getAllConversations().get("13000000002");
		assertTrue(conversation.getUnreadMsgCount() > 0);
		launch(new Intent(app(), ChatActivity.class).putExtra("userId", "13000000002").putExtra("realName", "刘丽"));
		assertEquals(0, conversation.getUnreadMsgCount());
	}

	/**
	 * A long press on the last sent message recalls it at once: the row turns into the self-recall
	 * notice, and the receiver's copy carries the message_recall attribute.
	 */
	@Test
	public void aLongPressedSentMessageIsRecalledOnBothSides() {
		signIn("13800000003");
		ChatActivity chat = launch(new Intent(app(), ChatActivity.class).putExtra("userId", "13000000003").putExtra("realName", "赵军"));
		((EditText) chat.findViewById(R.id.chat_input_et)).setText("作业布置错了");
		click(chat, R.id.chat_send_tv);
		ListView list = (ListView) chat.findViewById(R.id.chat_message_lv);
		int last = list.getCount() - 1;
		list.getOnItemLongClickListener().onItemLongClick(list, null, last, last);
		// The row is rebuilt from the adapter, so the check sees the notice that replaced the
		// text.
		TextView notice = (TextView) list.getAdapter().getView(last, null, list).findViewById(R.id.text_content);
		assertEquals(app().getString(R.string.msg_recall_by_self), notice.getText().toString());
		signIn("13000000003");
		EMMessage copy = EMClient.getInstance().chatManager().getAllConversations().get("13800000003").getLastMessage();
		assertTrue(copy.getBooleanAttribute("message_recall", false));
	}
}
