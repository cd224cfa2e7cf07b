/*
 * Drives the messaging screens end to end, signing seed users in and out through ImTestBase so
 * that what one user sends shows up on the other user's side. Each test signs in and either
 * launches a screen or hosts LinkFragment in a bare FragmentActivity. It acts on views by id or by
 * the text a row shows, then checks views, started intents, notifications or rows on the test
 * server. A message meant to arrive is built while the sender is signed in, so it carries that
 * sender, and is sent only after the receiver signs in. It then lands in the receiver's
 * conversation as an incoming, unread message.
 */
package com.talravio.school.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.domain.EaseUser;
import com.talravio.school.R;
import com.talravio.school.activity.IM.db.ChatDatabase;
import com.talravio.school.activity.IM.my.AddFriendActivity;
import com.talravio.school.activity.IM.my.FriendInfoActivity;
import com.talravio.school.activity.IM.my.LinkFragment;
import com.talravio.school.activity.IM.my.MyGroupDetailsActivity;
import com.talravio.school.activity.IM.my.MyGroupPickContactsActivity;
import com.talravio.school.activity.IM.my.MyGroupsActivity;
import com.talravio.school.activity.IM.my.MyNewGroupActivity;
import com.talravio.school.activity.IM.my.NewFriendsActivity;
import com.talravio.school.activity.IM.my.SearchConversationActivity;
import com.talravio.school.activity.IM.ui.ChatActivity;
import com.talravio.school.entity.LoginBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The messaging jobs, as two users of the seed (teacher 王芳 13800000001, parent 陈刚 13000000001)
 * and a few others do them.
 */
public class ImJobsTest extends ImTestBase {

	/**
	 * The phone numbers are both the seed rows' telphone values and the IM user names, and imLogin
	 * also uses them as passwords.
	 */
	private static final String TEACHER = "13800000001", PARENT = "13000000001";

	/**
	 * Contacts tab shows the teacher's friends and the entries to requests and groups; after a
	 * recreate, the conversations tab shows one unread incoming message, and its row opens the
	 * chat.
	 */
	@Test
	public void messagesTabShowsUnreadConversationsAndContactsTabTheFriends() {
		signIn(PARENT);
		// Built while the parent is signed in, so the message's sender is the parent.
		EMMessage note = EMMessage.createTxtSendMessage("明天家长会", TEACHER);
		signIn(TEACHER);
		EMConversation old = EMClient.getInstance().chatManager().getAllConversations().get(PARENT);
		// Conversations last for the whole run, so anything already in this one is marked read;
		// the badge checked below then counts only the new message.
		if (old != null) old.markAllMessagesAsRead();
		EMClient.getInstance().chatManager().sendMessage(note);
		// One unread item in the local chat database is what makes the badge on the contact list
		// visible at the check below.
		new ChatDatabase(app()).setUnreadCount(1);
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = controller.get();
		LinkFragment link = hostLink(host);

		click(host, R.id.link_contact_ll);
		// The friend list is requested explicitly and then awaited, because the reply arrives
		// asynchronously.
		link.requestFriendList();
		// The contact list widget holds its ListView as its first child.
		ListView friends = (ListView) ((ViewGroup) host.findViewById(R.id.ease_contact_list)).getChildAt(0);
		// The two seed friends fill positions 1 and 2, after a leading row at 0.
		waitUntil(() -> friends.getAdapter().getCount() == 3);
		assertEquals("陈刚", ((EaseUser) friends.getItemAtPosition(1)).getNick());
		assertEquals("李强", ((EaseUser) friends.getItemAtPosition(2)).getNick());
		assertEquals(View.VISIBLE, friends.findViewById(R.id.unread_msg_number).getVisibility());
		click(host, R.id.application_item_ll);
		assertEquals(NewFriendsActivity.class.getName(), nextStarted(host).getComponent().getClassName());
		click(host, R.id.group_item_ll);
		assertEquals(MyGroupsActivity.class.getName(), nextStarted(host).getComponent().getClassName());

		// After recreate, the restored LinkFragment is fetched again by container id; exactly one
		// child fragment means the restore did not stack a second tab.
		host = controller.recreate().get();
		idle();
		link = (LinkFragment) host.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals(1, link.getChildFragmentManager().getFragments().size());
		click(host, R.id.link_conversation_ll);
		// Reloads the visible tab so the list picks up the message sent above.
		link.refreshCurrentTab();
		idle();
		ListView conversations = (ListView) host.findViewById(R.id.conversation_lv);
		View row = conversations.getChildAt(0);
		assertEquals("陈刚", ((TextView) row.findViewById(R.id.name)).getText().toString());
		// Reads 1 only because older messages were marked read before sending.
		assertEquals("1", ((TextView) row.findViewById(R.id.unread_msg_number)).getText().toString());
		assertEquals("明天家长会", ((TextView) row.findViewById(R.id.message)).getText().toString());
		clickRow(conversations, "陈刚");
		Intent chat = nextStarted(host);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat is keyed by the peer's phone number, passed as the userId extra.
		assertEquals(PARENT, chat.getStringExtra("userId"));
	}

	/**
	 * A text sent from the chat screen appears there and as the parent's latest message; a second
	 * one, arriving while the parent's messaging tab is open, posts a notification and raises the
	 * unread badge.
	 */
	@Test
	public void chatTextsReachTheOtherUserAndAnIncomingOneNotifies() {
		signIn(TEACHER);
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app(), ChatActivity.class).putExtra("userId", PARENT).putExtra("realName", "陈刚")).setup();
		ChatActivity chat = controller.get();
		((EditText) chat.findViewById(R.id.chat_input_et)).setText("周五提前放学");
		click(chat, R.id.chat_send_tv);
		ListView messages = (ListView) chat.findViewById(R.id.chat_message_lv);
		// The adapter builds the last row directly, since that row may not be laid out as a child
		// yet.
		assertTrue(shows(messages.getAdapter().getView(messages.getCount() - 1, null, messages), "周五提前放学"));
		// Built while the teacher is signed in, so this message comes from the teacher.
		EMMessage later = EMMessage.createTxtSendMessage("请准时接孩子", PARENT);
		controller.pause().stop().destroy();

		signIn(PARENT);
		FragmentActivity host = host();
		// The conversations tab is read without any tab click, so it is the tab the fragment shows
		// first.
		hostLink(host);
		ListView conversations = (ListView) host.findViewById(R.id.conversation_lv);
		assertEquals("周五提前放学", ((TextView) conversations.getChildAt(0).findViewById(R.id.message)).getText().toString());
		// Taken before the second message arrives; the badge must then read one more than this,
		// whatever earlier tests left unread.
		int unread = EMClient.getInstance().chatManager().getAllConversations().get(TEACHER).getUnreadMsgCount();
		EMClient.getInstance().chatManager().sendMessage(later);
		idle();
		NotificationManager notifications = (NotificationManager) app().getSystemService(NotificationManager.class);
		// Exactly one notification, the one for the incoming message.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		View row = conversations.getChildAt(0);
		assertEquals("请准时接孩子", ((TextView) row.findViewById(R.id.message)).getText().toString());
		assertEquals(String.valueOf(unread + 1), ((TextView) row.findViewById(R.id.unread_msg_number)).getText().toString());
	}

	/**
	 * A user searches a phone number, gets one masked result and sends that person a friend
	 * request from the profile; the searched user then sees it as waiting.
	 */
	@Test
	public void strangerFoundByPhoneGetsAFriendRequestTheyThenSee() {
		signIn("13000000003");
		AddFriendActivity search = launch(new Intent(app(), AddFriendActivity.class));
		// Searching with an empty field only shows the prompt toast.
		click(search, R.id.search_conv_search_tv);
		waitForToast(app().getString(R.string.add_friend_input_tel));
		((EditText) search.findViewById(R.id.search_conv_msg_et)).setText("13800000003");
		click(search, R.id.search_conv_search_tv);
		ListView results = (ListView) search.findViewById(R.id.search_conv_lv);
		waitUntil(() -> results.getChildCount() == 1);
		// The result keeps the first three and last four digits and masks the middle four.
		assertEquals("138****0003", ((TextView) results.getChildAt(0).findViewById(R.id.add_friend_item_tel)).getText().toString());
		clickRow(results, "张敏");

		FriendInfoActivity profile = launch(nextStarted(search));
		assertEquals(app().getString(R.string.friend_add_friend), text(profile, R.id.info_send_msg_tv));
		click(profile, R.id.info_send_msg_tv);
		waitForToast("发送成功，等待对方验证...");
		// The request row is stored on the server with status 0 right after sending.
		assertEquals("0", server.find("friend_requests", "from_user", "13000000003").get("status").getAsString());

		signIn("13800000003");
		NewFriendsActivity requests = launch(new Intent(app(), NewFriendsActivity.class));
		ListView list = (ListView) requests.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() == 1);
		assertTrue(shows(list.getChildAt(0), "赵军"));
		// The row shows the sender's name with the waiting text.
		assertTrue(shows(list.getChildAt(0), app().getString(R.string.invite_waiting)));
	}

	/**
	 * From a friend's profile, tapping the number asks for confirmation and then dials, and the
	 * send button opens a chat. Long-pressing a contact row and picking the menu's first item
	 * removes that friend here and on the server.
	 */
	@Test
	public void aFriendCanBeCalledMessagedAndDeleted() {
		signIn(TEACHER);
		FriendInfoActivity profile = launch(new Intent(app(), FriendInfoActivity.class).putExtra("username", PARENT));
		// The profile loads asynchronously; this waits for the full number to appear in the phone
		// field.
		waitUntil(() -> PARENT.equals(text(profile, R.id.info_tel_tv)));
		// With the permission already granted, tapping the number goes straight to the confirm
		// dialog.
		shadowOf(app()).grantPermissions(android.Manifest.permission.CALL_PHONE);
		click(profile, R.id.info_tel_tv);
		confirm();
		assertEquals("tel:" + PARENT, nextStarted(profile).getDataString());
		click(profile, R.id.info_send_msg_tv);
		assertEquals(PARENT, nextStarted(profile).getStringExtra("userId"));

		FragmentActivity host = host();
		LinkFragment link = hostLink(host);
		click(host, R.id.link_contact_ll);
		link.requestFriendList();
		ListView friends = (ListView) ((ViewGroup) host.findViewById(R.id.ease_contact_list)).getChildAt(0);
		waitUntil(() -> friends.getChildCount() == 3);
		friends.getChildAt(0).performLongClick();
		// Only the latest dialog is used, so the menu acted on is the one from row 1, the parent.
		friends.getChildAt(1).performLongClick();
		idle();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The first menu item removes the friend; the list drops from three rows to two.
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		waitUntil(() -> friends.getChildCount() == 2);
		assertEquals("李强", ((EaseUser) friends.getItemAtPosition(1)).getNick());
		// No server friends row pairs the teacher as a with the parent as b any more.
		assertTrue(server.where("friends", "b", PARENT).stream().noneMatch(f -> TEACHER.equals(f.get("a").getAsString())));
	}

	/**
	 * A third user sees a parent's gender and role, and the parent's two bound children; a
	 * teacher's profile shows gender and subject title, a class, and a masked number.
	 */
	@Test
	public void profilesShowAParentsChildrenAndATeachersTitleAndClass() {
		signIn("13000000002");
		FriendInfoActivity parent = launch(new Intent(app(), FriendInfoActivity.class).putExtra("username", PARENT));
		waitUntil(() -> "陈刚".equals(text(parent, R.id.info_name_tv)));
		assertEquals("男·家长", text(parent, R.id.info_role_tv));
		ListView children = (ListView) parent.findViewById(R.id.info_bind_child_lv);
		assertEquals(2, children.getAdapter().getCount());
		assertTrue(shows(children.getAdapter().getView(0, null, children), "陈小明"));

		FriendInfoActivity teacher = launch(new Intent(app(), FriendInfoActivity.class).putExtra("username", TEACHER));
		waitUntil(() -> "王芳".equals(text(teacher, R.id.info_name_tv)));
		assertEquals("女·语文老师", text(teacher, R.id.info_role_tv));
		assertFalse(text(teacher, R.id.info_teacher_class_tv).isEmpty());
		assertEquals("138****0001", text(teacher, R.id.info_tel_tv));
	}

	/**
	 * The teacher lists groups, opens the new-group picker from the list, picks one contact and
	 * saves a named group; the server holds its members and a group-changed local broadcast goes
	 * out.
	 */
	@Test
	public void ownerListsGroupsPicksContactsAndMakesAGroup() {
		signIn(TEACHER);
		MyGroupsActivity groups = launch(new Intent(app(), MyGroupsActivity.class));
		// Loads the list; the group appears at position 2, after two leading rows.
		groups.openContactList();
		ListView list = (ListView) groups.findViewById(R.id.list);
		waitUntil(() -> list.getChildCount() == 3);
		assertTrue(shows(list.getChildAt(2), "三年级一班家长群"));
		clickRow(list, app().getString(R.string.new_group_chat));
		MyGroupPickContactsActivity pick = launch(nextStarted(groups));
		ListView contacts = (ListView) pick.findViewById(R.id.list);
		// The picker offers the teacher's two friends.
		assertEquals(2, contacts.getChildCount());
		clickRow(contacts, "李强");
		assertEquals("1人", text(pick, R.id.group_pick_num));
		click(pick, R.id.group_pick_sure);

		MyNewGroupActivity form = launch(shadowOf(pick).getNextStartedActivity());
		// A one-element array, so the anonymous receiver can set the flag.
		final boolean[] changed = {false};
		// Registered before saving so the broadcast sent on success is caught.
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				changed[0] = true;
			}
		}, new IntentFilter("action_group_changed"));
		((EditText) form.findViewById(R.id.edit_group_name)).setText("数学兴趣组");
		((EditText) form.findViewById(R.id.edit_group_introduction)).setText("每周三活动");
		click(form, R.id.new_group_save_tv);
		waitForToast(app().getString(R.string.new_group_toast_succeed));
		String id = server.find("groups", "name", "数学兴趣组").get("id").getAsString();
		// One contact was picked, yet two member rows are expected for the new group.
		assertEquals(2, server.where("group_members", "g_id", id).size());
		assertTrue(form.isFinishing());
		// LocalBroadcastManager delivers through the main looper, so the flag is only set once the
		// looper runs.
		idle();
		assertTrue(changed[0]);
	}

	/**
	 * The owner sees the dissolve button, opens a member's profile with a tap and removes members
	 * with a long press, including one just added. The member sees no dissolve button and exits;
	 * the owner then dissolves the group.
	 */
	@Test
	public void groupDetailsOwnerRemovesAndDissolvesMemberExits() {
		LoginBean owner = signIn(TEACHER);
		// The group's members come from the contact load, so the details screen needs it first.
		loadContacts(host(), owner);
		MyGroupDetailsActivity details = launch(new Intent(app(), MyGroupDetailsActivity.class).putExtra("groupId", "100001"));
		assertEquals("3人", text(details, R.id.group_detail_member_num));
		assertEquals(View.VISIBLE, details.findViewById(R.id.group_detail_delete).getVisibility());
		android.widget.GridView grid = (android.widget.GridView) details.findViewById(R.id.group_detail_gv);
		grid.getChildAt(1).findViewById(R.id.new_group_head_iv).performClick();
		assertEquals(PARENT, nextStarted(details).getStringExtra("username"));
		// A long press opens no profile; it asks to remove that member, and confirming brings the
		// count from 3 to 2.
		hold(grid.getChildAt(2).findViewById(R.id.new_group_head_iv));
		assertNull(nextStarted(details));
		confirm();
		waitUntil(() -> "2人".equals(text(details, R.id.group_detail_member_num)));
		click(details, R.id.group_detail_add);
		// Plays the picker's reply with one new member, as the picker returns it.
		shadowOf(details).receiveResult(nextStarted(details), Activity.RESULT_OK, new Intent().putExtra("newmembers", new String[] {"13800000002"}));
		waitUntil(() -> "3人".equals(text(details, R.id.group_detail_member_num)));
		hold(grid.getChildAt(2).findViewById(R.id.new_group_head_iv));
		confirm();
		waitUntil(() -> "2人".equals(text(details, R.id.group_detail_member_num)));
		assertEquals(2, server.where("group_members", "g_id", "1").size());

		// Signing in logs the owner out, so the member's contacts are loaded before opening the
		// same group.
		LoginBean member = signIn(PARENT);
		loadContacts(host(), member);
		MyGroupDetailsActivity mine = launch(new Intent(app(), MyGroupDetailsActivity.class).putExtra("groupId", "100001"));
		assertEquals(View.GONE, mine.findViewById(R.id.group_detail_delete).getVisibility());
		click(mine, R.id.group_detail_exit);
		confirm();
		waitUntil(mine::isFinishing);
		assertEquals(1, server.where("group_members", "g_id", "1").size());

		signIn(TEACHER);
		// The owner's contacts are loaded again, since the last sign-in dropped them.
		loadContacts(host(), owner);
		MyGroupDetailsActivity again = launch(new Intent(app(), MyGroupDetailsActivity.class).putExtra("groupId", "100001"));
		click(again, R.id.group_detail_delete);
		confirm();
		waitUntil(again::isFinishing);
		assertTrue(server.where("groups", "id", "1").isEmpty());
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void hold(View view) {
		// ACTION_DOWN at time 0, then the main looper runs one second ahead. That is past
		// Android's default 500 ms long-press timeout, so the posted long-press check fires before
		// ACTION_UP arrives at 1000 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/**
	 * A chat search highlights the typed keyword in the matching message with a colour span, and
	 * tapping the result opens that chat.
	 */
	@Test
	public void searchFindsChatsByKeywordHighlightedAndOpensThem() {
		signIn(TEACHER);
		send("期中考试安排在下周", PARENT);
		SearchConversationActivity search = launch(new Intent(app(), SearchConversationActivity.class));
		((EditText) search.findViewById(R.id.search_conv_msg_et)).setText("考试安排");
		// Running the looper lets the search react to the typed text.
		idle();
		ListView results = (ListView) search.findViewById(R.id.search_conv_lv);
		TextView message = (TextView) results.getChildAt(0).findViewById(R.id.message);
		Spanned text = (Spanned) message.getText();
		ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
		// The first colour span covers exactly the keyword inside the longer message.
		assertEquals("考试安排", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		clickRow(results, "考试安排");
		assertEquals(PARENT, nextStarted(search).getStringExtra("userId"));
	}

	/**
	 * A login taken over by another device starts the teacher login screen with the conflict flag
	 * set.
	 */
	@Test
	public void forcedLogoutOpensTheRolesLoginWithItsReason() {
		// Only the IM login is done here, with role "2", the role signIn gives to teachers; the
		// role decides which login screen opens.
		imLogin("13900000008", "2");
		EMClient.getInstance().loginOnAnotherDevice("13900000008");
		idle();
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.talravio.school.activity.teacher.LoginTeacherActivity", login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("conflict", false));
	}
}
