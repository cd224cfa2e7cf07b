/*
 * A contact-list row that inflates em_widget_contact_item into itself, shows an avatar and name
 * taken from XML attributes, and has an unread-count badge. Both constructors go through initView,
 * which reads the attributes, inflates the layout and then binds the child views. The badge text
 * and the badge visibility are set by separate calls, so callers set the count and then show or
 * hide it.
 */
package com.talravio.school.activity.IM.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talravio.school.R;

public class ContactItemView extends LinearLayout{
    private TextView unreadCountView;
    
    public ContactItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initView(context, attrs);
    }

    public ContactItemView(Context context) {
        super(context);
        
        initView(context, null);
    }
    
    private void initView(Context context, AttributeSet attrs){
        // With the code-only constructor attrs is null, so neither value is found and the avatar
        // keeps its layout default.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ContactItemView);
        // Indices follow the order of the ContactItemView styleable: 0 is the avatar drawable and
        // 1 is the name string.
        String name = ta.getString(1);
        Drawable avatar = ta.getDrawable(0);
        ta.recycle();
        
        LayoutInflater.from(context).inflate(R.layout.em_widget_contact_item, this);
        
        ImageView avatarView = (ImageView) this.findViewById(R.id.avatar);
        unreadCountView = (TextView) findViewById(R.id.unread_msg_number);
        TextView nameView = (TextView) this.findViewById(R.id.name);
        
        // The layout's avatar is replaced only when one was given; the name is set even when it is
        // null.
        if(avatar != null){
            avatarView.setImageDrawable(avatar);
        }
        nameView.setText(name);
    }
    
    public void setUnreadCount(int count){
        unreadCountView.setText(String.valueOf(count));
    }
    
    public void showUnreadCount(){
        unreadCountView.setVisibility(View.VISIBLE);
    }
    
    public void hideUnreadCount(){
        // INVISIBLE hides the badge but keeps its space, so the name does not shift when the badge
        // toggles.
        unreadCountView.setVisibility(View.INVISIBLE);
    }
}
