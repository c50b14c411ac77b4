/*
 * RecyclerView adapter that lists promo channels read once from the Firebase node promo_channels,
 * and shows a progress row until they arrive. The constructor starts the load, which at once fills
 * the list with a single nameless placeholder. getItemViewType turns any empty name into type 1, a
 * plain ProgressBar row. When the snapshot arrives, the list is replaced by the shuffled channels
 * and the host RecyclerView is made visible. Each channel row shows a Glide-loaded banner that
 * opens the channel's YouTube page, plus a country flag taken from assets.
 */
package ru.prinoto.stickman.firebase;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.inap.animation.a3danimation.R;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ChannelAdapter";

    public ProgressBar mProgress;

    private Activity mHostActivity;
    private RecyclerView mHostRecycleView;

    /**
     * Backing list for every row. Item count, view type and binding all read it, so each change to
     * it is followed by notifyDataSetChanged.
     */
    private List<Channel> mChannels = new LinkedList<Channel>();

    /**
     * The load starts before the host fields are set. Its synchronous part only touches the list
     * and notifies. The Firebase callback, which uses mHostRecycleView, is delivered
     * asynchronously.
     */
    public ChannelAdapter(FragmentActivity activity, RecyclerView list) {
        try {
            populateChannels();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mHostActivity = activity;
        mHostRecycleView = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 0 is a real channel. Any other type (only 1 is produced) becomes a bare ProgressBar
        // as wide as the list.
        if (viewType == 0) {
            holder = new ChannelViewHolder(LayoutInflater.from(mHostActivity).inflate(com.animation.animator.videocreator.R.layout.channel_adapter, null));
        } else {
            ProgressBar pb = new ProgressBar(mHostActivity);
            pb.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            holder = new ProgressViewHolder(pb);
        }
        return holder;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rholder, int position) {
        // Only channel rows are bound. Progress rows have nothing to fill.
        if (getItemViewType(position) != 1) {
            ChannelViewHolder cholder = (ChannelViewHolder) rholder;
            final Channel channel = mChannels.get(position);
            Glide.with(mHostActivity).load(channel.thumb).into(cholder.mBanner);
            // The banner is forced to the RecyclerView's current width with a wrapped height,
            // instead of the size from the inflated layout.
            cholder.mBanner.setLayoutParams(new FrameLayout.LayoutParams(mHostRecycleView.getWidth(), FrameLayout.LayoutParams.WRAP_CONTENT));
            cholder.mBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The URL is built from the yt id and opened by whatever app handles
                    // ACTION_VIEW for it.
                    mHostActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/channel/" + channel.yt)));
                }
            });

            final String country = channel.country;

            try {
                // The flag is an asset named after the country value, e.g. "ru" reads
                // flags/ru.png. A missing asset throws and the catch hides the flag. Success sets
                // it visible again, which matters because holders are reused.
                InputStream is = mHostActivity.getAssets().open("flags/" + country + ".png");
                Bitmap bm = BitmapFactory.decodeStream(is);
                cholder.mFlag.setVisibility(View.VISIBLE);
                cholder.mFlag.setImageBitmap(bm);
            } catch (Exception e) {
               cholder.mFlag.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public int getItemViewType(int position) {
        // TextUtils.isEmpty counts null as empty. So the no-arg placeholder (name null), and any
        // channel stored without a name, gives type 1.
        return TextUtils.isEmpty(mChannels.get(position).name) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return mChannels.size();
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar mProgress;

        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private ImageView mBanner;
        private ImageView mFlag;

        ChannelViewHolder(View v) {
            super(v);
            mBanner = (ImageView) v.findViewById(com.animation.animator.videocreator.R.id.channels_banner);
            mFlag = (ImageView) v.findViewById(com.animation.animator.videocreator.R.id.channels_flag);
        }
    }

    private void populateChannels() {
        doLoadChannels();
    }

    @IgnoreExtraProperties
    private static class Channel {
        public Channel() {}
        public Channel(Long id, String name, String country, String thumb, String yt) {
            this.id = id;
            this.name = name;
            this.country = country;
            this.thumb = thumb;
            this.yt = yt;
        }
        public Long id;
        public String name;
        public String country;
        public String yt;
        public String thumb;
    }

    private void doLoadChannels() {
        // A single-value listener reads the node once and does not watch for later changes.
        Query channelsQuery = FirebaseDatabase.getInstance().getReference().child("promo_channels");
        channelsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                mHostRecycleView.setVisibility(View.VISIBLE);
                // Clearing drops the placeholder before the real rows are added.
                mChannels.clear();
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    Channel c = postSnapshot.getValue(Channel.class);
                    mChannels.add(c);
                    Log.e(TAG, "Got " + c.name);
                }
                // Order is shuffled on every load.
                Collections.shuffle(mChannels);
                notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancel the list is left as it is, so the placeholder progress row stays.
                Log.e(TAG, "onCancelled", databaseError.toException());
            }
        });

        // placeholder item with an empty name is shown as a progress row until data arrives
        mChannels.clear();
        // This runs right after the listener is registered, so the callback's later clear() is
        // what removes it.
        mChannels.add(new Channel());
        notifyDataSetChanged();
    }
}
