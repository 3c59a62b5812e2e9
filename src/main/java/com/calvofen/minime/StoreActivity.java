package com.calvofen.minime;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvofen.minime.adapter.StoreStyleCategoryPagerAdapter;
import com.calvofen.minime.helper.MiniMeOAuthClientHelper;
import com.calvofen.minime.view.LBSignInAvatarView;

import java.util.HashMap;

/**
 * Item store: the category strip, the chosen category's items from the server and the current
 * avatar, which wears an item when it is tapped. A bought item comes back from
 * StorePurchaseActivity (request 1001) and is then shown as bought.
 */
public class StoreActivity extends LBActivity {

    public static final int PURCHASE_REQUEST_CODE = 1001;

    private RecyclerView mStyleRecyclerView;
    private TextView mCreditsTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        HashMap<Integer, Integer> parseStylesId = (HashMap<Integer, Integer>) getIntent().getSerializableExtra(ProfileActivity.PARSE_STYLES_ID_KEY);
        HashMap<Integer, String> parseStylesColor = (HashMap<Integer, String>) getIntent().getSerializableExtra(ProfileActivity.PARSE_STYLES_COLOR_KEY);

        mCreditsTextView = (TextView) findViewById(R.id.textView_credits);
        LBSignInAvatarView signInAvatarView = new LBSignInAvatarView(this, false, false, parseStylesId, parseStylesColor, 0, 0);
        ((RelativeLayout) findViewById(R.id.store_avatar_container)).addView(signInAvatarView);

        mStyleRecyclerView = (RecyclerView) findViewById(R.id.style_recycler_view);
        mStyleRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        RecyclerView categoryRecyclerView = (RecyclerView) findViewById(R.id.category_recycler_view);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryRecyclerView.setAdapter(new StoreStyleCategoryPagerAdapter(this, mStyleRecyclerView, signInAvatarView, parseStylesId, parseStylesColor));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every return, after a purchase or from the credits screen.
        MiniMeOAuthClientHelper.getInstance(this).setOnUpdateCreditsReceivedListener(new MiniMeOAuthClientHelper.OnUpdateCreditsReceivedListener() {
            @Override
            public void OnUpdateCreditsReceived(String credits) {
                mCreditsTextView.setText(credits);
            }
        });
        MiniMeOAuthClientHelper.getInstance(this).updateCredits().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bought item's row is already updated; the list redraws it as bought, and the
        // profile reloads its credits only when the flag is set.
        if (requestCode == PURCHASE_REQUEST_CODE && resultCode == RESULT_OK && mStyleRecyclerView.getAdapter() != null) {
            mStyleRecyclerView.getAdapter().notifyDataSetChanged();
            mApp.setUpdateAvatarsFlag(true);
        }
    }

    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.coin_button:
            case R.id.add_coin_button:
                startActivity(new Intent(this, IABActivity.class));
                break;
            default:
                break;
        }
    }
}
