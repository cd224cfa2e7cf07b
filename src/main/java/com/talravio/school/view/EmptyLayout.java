/*
 * A placeholder overlay for lists, switched between states by setErrorType: 1 is network error, 2
 * is loading spinner, 3 is no data and 4 is hidden. Each visible state sets the message through
 * setTvNoDataContent, toggles the image and spinner, and sets whether taps on the image reach the
 * listener from setOnLayoutClickListener. setVisibility is overridden so that hiding by any route
 * records state 4, keeping getErrorState in step with what is shown. A new instance inflates its
 * content and starts hidden.
 */
package com.talravio.school.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talravio.school.R;
import com.talravio.school.core.util.NetworkUtil;
import com.talravio.school.core.util.StringUtils;

/**
 * @Title: EmptyLayout 
 * @Description: gridview、listview没有数据时触发在另一个载体上显示的view（公共）
 */
public class EmptyLayout extends LinearLayout implements View.OnClickListener {

	private View.OnClickListener clickListener;//点击事件响应
	public ImageView errorImage;//错误状态时显示的图片
	public Button errorButton;
	private TextView errorMessage;//提示文字
	private TextView errorSubTitle;
	private ProgressBar progressBar;//进度条圈

	/**
	 * Holds 1 to 4 as above. Any other value passed to setErrorType makes the view visible without
	 * changing this state.
	 */
	private int errorState;//都有的状态，默认为“空”状态
	/**
	 * False only while loading (state 2).
	 */
	private boolean clickable;//是否能点击
	/**
	 * When non-empty, this replaces the built-in text for every state, the loading state included.
	 */
	private String noDataText;

	public EmptyLayout(Context context, AttributeSet attris) {
		super(context, attris);
		// 初始话状态
		this.errorState = 4;
		this.clickable = true;
		this.noDataText = "";

		initViews();
	}

	public EmptyLayout(Context context) {
		super(context);

		// 初始话状态
		this.errorState = 4;
		this.clickable = true;
		this.noDataText = "";

		initViews();
	}
	
	/**   
	* 初始化时显示的布局实例（用控件的方式）
	*/
	private void initViews() {
		//得到一个空的布局（在xml中被定义）
		View view = View.inflate(getContext(), R.layout.public_view_error_layout, null);
		this.errorImage = ((ImageView) view.findViewById(R.id.img_error_layout));
		this.errorMessage = ((TextView) view.findViewById(R.id.tv_error_layout));
		this.errorSubTitle = ((TextView) view.findViewById(R.id.tv2_error_layout));
		this.errorButton = ((Button) view.findViewById(R.id.tips_btn));
		this.progressBar = ((ProgressBar) view.findViewById(R.id.animProgress));
		setBackgroundColor(Color.WHITE);
		setErrorType(this.errorState);//设置错误状态为空状态
		// Taps reach the listener only through the image, and only while clickable is true.
		this.errorImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (clickable && clickListener != null) {
					clickListener.onClick(v);
				}
			}
		});
		addView(view);//将xml里现在的xml加到布局里面（添加子布局）
	}

	@Override
	public void onClick(View v) {
		if (clickable && clickListener != null) {
			clickListener.onClick(v);
		}
	}

	public void hide() {
		this.errorState = 4;
		// setVisibility(GONE) below also resets the state to 4.
		setVisibility(GONE);
	}

	public int getErrorState() {
		return this.errorState;
	}

	public void setErrorMessage(String msg) {
		this.errorMessage.setText(msg);
    }
	
	//设置提示文字的颜色
	public void setErrorMessageColor(int colorId) {
		// The argument goes to setTextColor, so it must be a colour value, not a resource id.
		this.errorMessage.setTextColor(colorId);
	}

	public void setErrorSubTitle(String msg) {
		this.errorSubTitle.setText(msg);
		// setErrorType never hides the subtitle, so once set it stays shown across state changes.
		this.errorSubTitle.setVisibility(VISIBLE);
	}

	/**
	 * 设置错误图标的显示
	 */
	public void setErrorImag(int imgResource) {
		try{
			// A failure such as an unknown resource id is ignored, and the current image stays.
			this.errorImage.setBackgroundResource(imgResource);
		}catch(Exception e){
		}
	}

	public Button getErrorBtn() {
		return this.errorButton;
	}

	public void setNoDataContent(String noDataContent) {
		this.noDataText = noDataContent;
	}
	
	public void setOnLayoutClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setTvNoDataContent(int type) {
		// Types other than 1, 2 and 3 leave the message unchanged.
		if (StringUtils.isEmpty(this.noDataText)){
			if(type == 1){//网络失败
				this.errorMessage.setText(getContext().getString(R.string.empty_nerwork_error));
			}else if(type == 3){//无数据
				this.errorMessage.setText(getContext().getString(R.string.empty_nodata_error));
			}else if(type == 2){//进度条
				this.errorMessage.setText(getContext().getString(R.string.progress_public_list));
			}
		}else{
			this.errorMessage.setText(this.noDataText);
		}
	}

	/** 
	* 设置错误的状态（初始状态为隐藏）
	*/
	public void setErrorType(int errorType) {
		// Made visible first; case 4 then hides it again.
		setVisibility(VISIBLE);//显示布局
		switch (errorType) {
		case 2://有动画圈，不可点
			this.errorState = 2;
			setTvNoDataContent(2);
			this.progressBar.setVisibility(VISIBLE);//旋转的圈显示
			this.errorImage.setVisibility(GONE);
			this.clickable = false;
			break;
		case 1://网络异常时，可点
			this.errorState = 1;
			setTvNoDataContent(1);
			// The network image is set only while no network is available. Otherwise the image
			// keeps whatever background it had.
			if(!NetworkUtil.isNetworkAvailable(getContext())){
				this.errorImage.setBackgroundResource(R.drawable.cs_pub_network_exception);
			}
			this.errorImage.setVisibility(VISIBLE);
			this.progressBar.setVisibility(GONE);
			this.clickable = true;
			break;
		case 3://无数据，可点
			this.errorState = 3;
			setTvNoDataContent(3);
			this.errorImage.setVisibility(VISIBLE);
			this.progressBar.setVisibility(GONE);
			this.clickable = true;
			break;
		case 4://隐藏。什么都没有
			hide();
			break;
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		// Any GONE, whether from this class or from outside, sets the state to 4; INVISIBLE keeps
		// the old state.
		if (visibility == GONE)
			this.errorState = 4;
		super.setVisibility(visibility);
	}
}
