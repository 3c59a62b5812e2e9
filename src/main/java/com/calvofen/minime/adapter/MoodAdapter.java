/*
 * Lists one image per mood string, finding each image as a drawable named after the lower-cased
 * mood. Tapping an image records the mood, writes it into the supplied text view, passes the
 * mood's index to the avatar view's changeMood and enables the update button. getCurrentMood
 * returns the last tapped mood.
 */
package com.calvofen.minime.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvofen.minime.R;
import com.calvofen.minime.view.LBSignInAvatarView;

public class MoodAdapter extends BaseAdapter {

    private static final String TAG = "MoodAdapter";
    public class ViewHolder {
        ImageView moodImageView;
    }
    private Context mContext;
    private String[] mMoods;
    private TextView mMoodTextView;
    private LBSignInAvatarView mLBSignInAvatarView;
    private Button mUpdateMoodButton;
    private String currentMood;

    public MoodAdapter(Context context, String[] moodArray, TextView moodTextView, LBSignInAvatarView signInAvatarView, Button updateMoodbutton) {

        mContext = context;
        mMoods = moodArray;
        mMoodTextView = moodTextView;
        mLBSignInAvatarView = signInAvatarView;
        mUpdateMoodButton = updateMoodbutton;
    }

    @Override
    public int getCount() {
        // A null mood array is treated as an empty list.
        return mMoods != null ? mMoods.length : 0;
    }

    @Override
    public String getItem(int position) {
        return mMoods != null ? mMoods[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // The first inflation creates a holder and stores it in the view's tag, so recycled views
        // skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_mood, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.moodImageView = (ImageView) convertView.findViewById(R.id.item_image);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image's tag holds the position it is bound to now, so the click handler reads the
        // current item even after the view is recycled.
        holder.moodImageView.setTag(position);
        String mood = getItem(position);
        // The drawable for each mood is named after the lower-cased mood
        int resID = mContext.getResources().getIdentifier(mood.toLowerCase(), "drawable", mContext.getPackageName());
        holder.moodImageView.setImageDrawable(mContext.getResources().getDrawable(resID));
        holder.moodImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label comes from R.array.mood, not mMoods, at the tapped index, so the array
                // given to the constructor must be in the same order as that resource.
                final int position = (Integer) v.getTag();
                String[] moodArray = mContext.getResources().getStringArray(R.array.mood);
                setCurrentMood(moodArray[position]);
                mMoodTextView.setText(moodArray[position]);
                mLBSignInAvatarView.changeMood(position);
                mUpdateMoodButton.setEnabled(true);
            }
        });

        return convertView;
    }

    private void setCurrentMood(String item) {
        this.currentMood = item;
    }

    /**
     * Null until the user has tapped a mood.
     */
    public String getCurrentMood() {
        return currentMood;
    }
}
