/*
 * Lists the picture's frame states as numbers followed by a "+" row, and lets the user pick, add
 * or act on a state. The adapter rebuilds its rows from the keys of the picture's frame map when a
 * picture is set or update is called, and stays empty until a picture exists. Selecting writes the
 * active state into the picture and broadcasts "pic_state_changed" locally. A long tap passes the
 * state to the activity's context menu.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lansatro.fingerpaint.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.skeleton.BonePicture;

public class StatesFragment extends Fragment {

    private StatesListAdapter mAdapter = new StatesListAdapter();
    private ListView mList;
    private BonePicture mPicture;

    /**
     * This is the value of the "+" row. update appends it after sorting, so it stays last even
     * though -2 would sort before the real states.
     */
    private static final int ADD_SUBST = -2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.states_list, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns a boxed Integer, which is unboxed here. On "+", the number
                // returned by copyFrameOfState for the active state becomes the selection. The
                // refresh afterwards moves the highlight and lists any new state.
                int state = (int) mAdapter.getItem(position);
                selectState(state == ADD_SUBST
                        ? mPicture.copyFrameOfState(mPicture.mActiveState)
                        : state );
                mAdapter.update();
            }
        });

        mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int state = (int) mAdapter.getItem(position);
                showMoreContextMenu(view, state);

                return true;
            }
        });

    }

    /**
     * The state reaches the context menu only through the list's tag, which is set before the menu
     * opens. The anchor view is not used.
     */
    private void showMoreContextMenu(View anchor, int state) {
        mList.setTag(state);
        getActivity().registerForContextMenu(mList);
        getActivity().openContextMenu(mList);
    }

    /**
     * The active state is written before the broadcast so that listeners read the new value. The
     * list itself is not refreshed here.
     */
    public void selectState(int state) {
        mPicture.mActiveState = state;
        Intent updateCanvas = new Intent("pic_state_changed");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(updateCanvas);
    }

    public void setPicture(BonePicture pic) {
        mPicture = pic;
        mAdapter.update();
    }

    public void update() {
        mAdapter.update();
    }

    private class StatesListAdapter extends BaseAdapter {

        List<Integer> mStates = new LinkedList<>();

        @Override
        public int getCount() {
            return mStates.size();
        }

        @Override
        public Object getItem(int position) {
            return mStates.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh and convertView is ignored. The active state shows dark
            // grey text on white, and the other states show white text on dark grey.
            int state = (int) getItem(position);
            View root = LayoutInflater.from(getActivity()).inflate(R.layout.unit_select_state, null);
            TextView tw = (TextView) root.findViewById(R.id.unit_select_state_num);
            tw.setTextColor(mPicture.mActiveState == state ? getResources().getColor(R.color.dark_grey) : Color.WHITE);
            root.setBackgroundColor(mPicture.mActiveState != state ? getResources().getColor(R.color.dark_grey) : Color.WHITE);
            if (state == ADD_SUBST) {
                tw.setText("+");
            } else {
                tw.setText(""+state);
            }

            return root;
        }

        void update() {
            // Returning here keeps the list empty, so getView never reads mPicture while it is
            // null.
            if (mPicture == null) {
                return;
            }

            mStates.clear();
            mStates.addAll(mPicture.mFrames.keySet());
            Collections.sort(mStates);
            mStates.add(ADD_SUBST);
            notifyDataSetChanged();
        }

    }
}
