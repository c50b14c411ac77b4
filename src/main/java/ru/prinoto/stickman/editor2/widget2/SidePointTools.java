/*
 * A side panel that inflates four point buttons and sends all their clicks to one listener, which
 * picks the action by view id. The next and previous buttons do nothing. Copy and delete only post
 * ModelUpdated(true) on the default EventBus, so that event's subscribers are notified without any
 * change to the selected command.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class SidePointTools extends FrameLayout implements View.OnClickListener {

	private Button mNextPoint;
	private Button mPrevPoint;
	private Button mCopy;
	private Button mDelete;
	
	private BezierCommand selected() {
		return ToolsManager.selectedBC();
	}
	
	public SidePointTools(Context context) {
		super(context);
		initView();
	}

	public SidePointTools(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);		
		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.side_point_tool, this);	
		
		mNextPoint = (Button) findViewById(R.id.point_next);
		mPrevPoint = (Button) findViewById(R.id.point_prev);
		mCopy = (Button) findViewById(R.id.point_copy);
		mDelete = (Button) findViewById(R.id.point_del);
		
		// All four buttons share this view as their listener, so each tap reaches the onClick
		// below.
		for (View v : new View[] { mNextPoint, mPrevPoint, mCopy, mDelete }) {
			v.setOnClickListener(this);
		}
	}
	
	/**
	 * Has an empty body, so calling it leaves the buttons as they are.
	 */
	public void updateWidgets() {}
	
	@Override
	public void onClick(View v) { 
		int i = v.getId();
		if (i == R.id.point_next || i  == R.id.point_prev) {
			// navigation buttons have no action
		} else if (i  == R.id.point_copy) {
			EventBus.getDefault().post(new ModelUpdated(true));
		} else if (i  == R.id.point_del) {
    		EventBus.getDefault().post(new ModelUpdated(true));
		}
	}
}
