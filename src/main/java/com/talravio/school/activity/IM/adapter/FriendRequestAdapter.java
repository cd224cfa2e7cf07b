/*
 * ArrayAdapter that fills an em_row_invite_msg row for each ChatMessage friend request with the
 * name, phone, a status text and the avatar, reusing recycled rows.
 */
package com.talravio.school.activity.IM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.activity.IM.domain.ChatMessage;
import com.talravio.school.core.manager.ImageLoader2;

import java.util.List;

/**
 * Rows of received friend requests: avatar, name, phone and how the request stands.
 */
public class FriendRequestAdapter extends ArrayAdapter<ChatMessage> {

    public FriendRequestAdapter(Context context, int resource, List<ChatMessage> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; a new one is inflated with attachToRoot false because
        // the list attaches it itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.em_row_invite_msg, parent, false);
        ChatMessage request = getItem(position);
        ((TextView) view.findViewById(R.id.name)).setText(request.getName());
        ((TextView) view.findViewById(R.id.message)).setText(request.getPhone());
        TextView status = (TextView) view.findViewById(R.id.status);
        // AGREED and REFUSED each get their own text; BEINVITEED and a null status both fall
        // through to the waiting text.
        if (request.getStatus() == ChatMessage.InviteStatus.AGREED) {
            status.setText(R.string.Has_agreed_to_your_friend_request);
        } else if (request.getStatus() == ChatMessage.InviteStatus.REFUSED) {
            status.setText(R.string.Has_refused_to);
        } else {
            status.setText(R.string.invite_waiting);
        }
        // The default avatar is passed for both drawable slots.
        ImageLoader2.display(request.getAvatar(), (ImageView) view.findViewById(R.id.avatar),
                R.drawable.em_default_avatar, R.drawable.em_default_avatar);
        return view;
    }
}
