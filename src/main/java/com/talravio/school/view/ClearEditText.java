/*
 * An EditText that shows a clear icon at its right end while it has focus and text, and empties
 * itself when a touch is released over that icon. The class listens to its own focus and text
 * changes to add or remove the icon. The clear tap works only while the right compound drawable is
 * present.
 */
package com.talravio.school.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.talravio.school.R;

/**
 * @Title: ClearEditText 
 * @Description: 要清空自定义的编辑框，点击清空按钮可以清空内容
 */
public class ClearEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
	private Drawable clearIcon;//删除按钮的引用  

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initClearIcon();
	}

	private void initClearIcon() {
		// Index 2 is the right drawable. One set in XML becomes the clear icon; otherwise the
		// default selector is used.
		clearIcon = getCompoundDrawables()[2];//获取删除图标  
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(R.drawable.css_clear_selector);
		}
		// setCompoundDrawables draws with the drawable's own bounds, so they must be set here or
		// the icon would have zero size.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());  
		
		// Hidden at start, so a right drawable from XML only shows once text and focus call for
		// it.
		setClearIconVisible(false);//初始化板删除图标不显示  
		setOnFocusChangeListener(this);//这是对焦事件  
		addTextChangedListener(this);//这是内容改变监听的事件thiswatcher  
	}

	/** 
     * 点击右侧删除图标时清空内容
     */  
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The right drawable is present only while the icon is visible, so a tap where the hidden
		// icon would be does not clear.
		if (getCompoundDrawables()[2] != null) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// The tap must fall in the icon's strip just left of the right padding. For
				// example, width 600, padding 20 and icon 48 give 532 < x < 580.
				boolean touchable = event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()
						&& (event.getX() < ((getWidth() - getPaddingRight())));
				if (touchable) {
					this.setText("");
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			setClearIconVisible(getText().length() > 0);
		} else {
			setClearIconVisible(false);
		}

	}

	/** 
     * 删除图标是否显示，调用setCompoundDrawables为其设置右侧图标 
     * @param visible 
     */ 
	protected void setClearIconVisible(boolean visible) {
		Drawable right = visible ? clearIcon : null;
		// Passes all four drawables back, so the left, top and bottom ones are kept.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], right, getCompoundDrawables()[3]);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs on every text change, including setText("") from the clear tap, which hides the
		// icon again.
		setClearIconVisible(s.length() > 0);
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

}
