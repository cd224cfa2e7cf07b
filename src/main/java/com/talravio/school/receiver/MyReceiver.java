/*
 * Handles broadcasts from the JPush push SDK. Every incoming intent has its extras logged, and
 * then its action decides what happens. When a notification arrives whose JSON extra has type
 * "friend", it is stored as an invite in ChatDatabase and announced with a local broadcast. When a
 * notification is tapped, its type is mapped to a page code and the matching screen opens; if no
 * target can be chosen, the splash or launcher screen opens instead. parseEntity turns the JSON
 * extra into a JpushEntity for both paths, and the lazily created localBroadcast field is the only
 * state kept between calls.
 */
package com.talravio.school.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.talravio.school.activity.IM.db.ChatDatabase;
import com.talravio.school.activity.IM.domain.ChatMessage;
import com.talravio.school.activity.IM.my.NewFriendsActivity;
import com.talravio.school.activity.SplashActivity;
import com.talravio.school.activity.parents.LeaveAddListActivity;
import com.talravio.school.activity.parents.MainParentsActivity;
import com.talravio.school.activity.parents.NotifyAllActivity;
import com.talravio.school.activity.parents.ParentsExamListActivity;
import com.talravio.school.activity.parents.ParentsNotifyActivity;
import com.talravio.school.activity.teacher.MainTeacherActivity;
import com.talravio.school.activity.teacher.TeacherNotifyActivity;
import com.talravio.school.core.ui.OActivityStack;
import com.talravio.school.core.util.Logger;
import com.talravio.school.core.util.NetworkUtils;
import com.talravio.school.core.util.StringUtils;
import com.talravio.school.entity.JpushEntity;
import com.talravio.school.utils.GsonUtil;
import com.talravio.school.utils.InputUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 自定义接收器
 * 
 */
public class MyReceiver extends BroadcastReceiver {
	/**
	 * Created on the first friend invite and reused by later invites handled by this same receiver
	 * instance.
	 */
	private LocalBroadcastManager localBroadcast;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any Exception below is printed and swallowed, so a bad push does not crash the receiver.
		// This includes a NullPointerException from printBundle when the intent carries no extras,
		// since getExtras then returns null.
		try {
			Bundle bundle = intent.getExtras();
			Logger.debugTagged("JPush", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
                String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
                Logger.debugTagged("JPush", "[MyReceiver] 接收Registration Id : " + regId);

            } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                Logger.debugTagged("JPush", "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));

            } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            	Logger.debugTagged("JPush", "[MyReceiver] 接收到推送下来的通知");
                int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
                Logger.debugTagged("JPush", "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
                // Invites are stored as soon as the notification arrives, without waiting for the
                // user to open it.
                handleFriendInvite(context, bundle);

            } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
                 Logger.debugTagged("JPush", "[MyReceiver] 用户点击打开了通知");
                 // Runs when the notification is tapped. Opening stores nothing, so a friend
                 // invite's row comes only from the received branch above.
                 openNotification(context, bundle);
            } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
                Logger.debugTagged("JPush", "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

            } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
                boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
                Logger.warnTagged("JPush", "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
            } else {
                Logger.debugTagged("JPush", "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
		} catch (Exception e){
			e.printStackTrace();
		}

	}


	/**
	 * Acts only on type "friend". It stores an invite message and passes 1 to setUnreadCount. It
	 * broadcasts only after saving, so listeners that reload from ChatDatabase see the new row.
	 */
	private void handleFriendInvite(Context context, Bundle bundle){
		// parseEntity falls back to an empty entity, so the null-type check below is what filters
		// out pushes without usable JSON.
		JpushEntity pushEntity = parseEntity(bundle);
		if(pushEntity != null && pushEntity.getType() != null){
			String type = pushEntity.getType();
			if("friend".equals(type)){
				ChatMessage msg = new ChatMessage();
				// The sender is a fixed display string, not a value taken from the push payload.
				msg.setFrom("来自星星的你");
				msg.setTime(System.currentTimeMillis());
				msg.setStatus(ChatMessage.InviteStatus.BEINVITEED);
				
				ChatDatabase db = new ChatDatabase(context);
				db.saveMessage(msg);
				
				db.setUnreadCount(1);
				
				if(localBroadcast == null){
					localBroadcast = LocalBroadcastManager.getInstance(context);
				}
				// Listeners must register for this exact action string on the same
				// LocalBroadcastManager to learn of the invite.
				localBroadcast.sendBroadcast(new Intent("action_friend_invited"));
			}
		}
	}

	/**
	 * Resolves the push type to a page code and then picks the screen. For example, "daka_later"
	 * gives 2, which opens ParentsNotifyActivity only if MainParentsActivity is on OActivityStack;
	 * otherwise SplashActivity starts. Every path passes the code and the entity as
	 * "intent.push.type" and "intent.push.data".
	 */
	@SuppressLint("NewApi")
	private void openNotification(Context context, Bundle bundle){
		// 获取推送数据
		JpushEntity pushEntity = parseEntity(bundle);

		if (pushEntity != null) {
			// 推送类型对应的页面代码
			int pushType = 0;
			if("award".equals(pushEntity.getType())){
				pushType = 4;
			}else if("exam".equals(pushEntity.getType())){
				pushType = 12;
			}else if("daka_normal".equals(pushEntity.getType())){
				pushType = 1;
			}else if("daka_later".equals(pushEntity.getType())){
				pushType = 2;
			}else if("daka_leave".equals(pushEntity.getType())){
				pushType = 3;
			}else if("school_notify".equals(pushEntity.getType())){
				pushType = 6;
			}else if("stu_daka_normal".equals(pushEntity.getType())){
				pushType = 7;
			}else if("stu_daka_later".equals(pushEntity.getType())){
				pushType = 8;
			}else if("stu_daka_leave".equals(pushEntity.getType())){
				pushType = 9;
			}else if("vacate".equals(pushEntity.getType())){
				pushType = 11;
			}else if("friend".equals(pushEntity.getType())){
				pushType = 13;
			}
			
			// Checks whether this app's process is running. If not, the tap goes to the launcher
			// path below.
			if(NetworkUtils.isProcessRunning(context, InputUtils.getProcessName(context))){
				Logger.infoTagged("JPush", "the app process is alive");
				Intent notifyIntent = null;
				// A blank type skips the switch, leaving notifyIntent null.
				if(!StringUtils.isBlank(pushEntity.getType())){
					switch (pushType) {
					case 1:
					case 2:
					case 3:
					case 4:
						if(OActivityStack.create().findActivity(MainParentsActivity.class) != null){
							notifyIntent = new Intent(context, ParentsNotifyActivity.class);
						}
						break;
					case 12:
						if(OActivityStack.create().findActivity(MainParentsActivity.class) != null){
							notifyIntent = new Intent(context, ParentsExamListActivity.class);
						}
						break;
					// School notices go to the parents' list when a parent main screen exists,
					// otherwise to the teacher's list. Parents win if both are on the stack.
					case 6:
						if(OActivityStack.create().findActivity(MainParentsActivity.class) != null){
							notifyIntent = new Intent(context, NotifyAllActivity.class);
						} else if(OActivityStack.create().findActivity(MainTeacherActivity.class) != null){
							notifyIntent = new Intent(context, TeacherNotifyActivity.class);
						}
						break;
					case 11:
						if(OActivityStack.create().findActivity(MainParentsActivity.class) != null){
							notifyIntent = new Intent(context, LeaveAddListActivity.class);
						} else if(OActivityStack.create().findActivity(MainTeacherActivity.class) != null){
							notifyIntent = new Intent(context, TeacherNotifyActivity.class);
						}
						break;
					case 7:
					case 8:
					case 9:
						if(OActivityStack.create().findActivity(MainTeacherActivity.class) != null){
							notifyIntent = new Intent(context, TeacherNotifyActivity.class);
						}
						break;
					// Friend invites open NewFriendsActivity for either role.
					case 13:
						if(OActivityStack.create().findActivity(MainParentsActivity.class) != null || OActivityStack.create().findActivity(MainTeacherActivity.class) != null){
							notifyIntent = new Intent(context, NewFriendsActivity.class);
						}
						break;
					default:
						break;
					}
				}

				// No role screen was found for this code, so the splash screen receives the code
				// and entity and has to route from there.
				if(notifyIntent == null){
					Intent splashIntent = new Intent(context, SplashActivity.class);
					// Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
					splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					splashIntent.putExtra("intent.push.type", pushType);
					splashIntent.putExtra("intent.push.data", pushEntity);
					context.startActivities(new Intent[]{splashIntent});
				} else {
					// Only this path copies the raw JPush extras. They are added first, so the two
					// keys set below replace any entries with the same names.
					notifyIntent.putExtras(bundle);
					notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notifyIntent.putExtra("intent.push.type", pushType);
					notifyIntent.putExtra("intent.push.data", pushEntity);
					context.startActivities(new Intent[]{notifyIntent});
				}
			} else {
				Logger.infoTagged("JPush", "the app process is dead");
				// If the package has no launch intent this is null and the next line throws, which
				// onReceive catches.
				Intent appIntent = context.getPackageManager().getLaunchIntentForPackage("com.talravio.school");
				// Uses the same flags a launcher uses, so the app opens in a new task or its
				// existing task is brought forward.
				appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				appIntent.putExtra("intent.push.type", pushType);
				appIntent.putExtra("intent.push.data", pushEntity);
				context.startActivity(appIntent);
			}
		}
	}
	
	/**
	 * Returns the parsed entity, or a freshly constructed empty JpushEntity when the bundle is
	 * null, the EXTRA_EXTRA string is blank, or the JSON or conversion fails. Parse errors are
	 * printed, not thrown.
	 */
	private JpushEntity parseEntity(Bundle bundle){
		JpushEntity pushEntity = new JpushEntity();
		try {
			// 获取推送的数据,字符串数据
			if (bundle != null) {
				// 获得推送的内容
				String content = bundle.getString(JPushInterface.EXTRA_EXTRA);

				if (!StringUtils.isBlank(content)) {
					pushEntity = (JpushEntity) GsonUtil.parseObject(new JSONObject(content), JpushEntity.class);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pushEntity;
	}
	

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		// Builds a debug string with one "\nkey:..., value:..." line per extra. The notification
		// id is read as an int and the connection flag as a boolean. Other keys are read as
		// strings, which prints null for non-string values.
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else if (key.equals(JPushInterface.EXTRA_EXTRA)) {
				if (TextUtils.isEmpty(bundle.getString(JPushInterface.EXTRA_EXTRA))) {
					Logger.infoTagged("JPush", "This message has no Extra data");
					// An empty extra adds no line, only a log entry.
					continue;
				}

				try {
					JSONObject json = new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA));
					@SuppressWarnings("rawtypes")
					Iterator it = json.keys();

					while (it.hasNext()) {
						String myKey = it.next().toString();
						// Adds one line per JSON field; for example, an extra of {"type":"exam"}
						// adds a line whose value is "[type - exam]".
						sb.append("\nkey:" + key + ", value: [" +
								myKey + " - " +json.optString(myKey) + "]");
					}
				} catch (JSONException e) {
					// Invalid JSON logs an error and drops that key's lines, and the loop goes on
					// with the other keys.
					Logger.errorTagged("JPush", "Get message extra JSON error!");
				}

			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
}
