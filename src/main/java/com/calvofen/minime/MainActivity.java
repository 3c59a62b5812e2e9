/*
 * Start screen logic. On the first start it seeds the item database from a bundled JSON file, then
 * refreshes the lock list. It shows the tutorial once and records whether the screen was started
 * with link data. On every resume, a stored migme token and user id together send the user on to
 * ProfileActivity. The buttons lead to the avatar editor, the migme login screen in login mode, or
 * a web sign-in through MIGSession, which stores the token and user id before opening the profile.
 */
package com.calvofen.minime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calvofen.minime.application.LBApplication;
import com.calvofen.minime.helper.LBDataBaseController;
import com.calvofen.minime.migme.MIGSession;
import com.calvofen.minime.util.LBLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Start screen. Seeds the bundled items on the first start, shows the tutorial on first use,
 * opens the profile when signed in to migme, and otherwise offers to create an avatar or sign in.
 */
public class MainActivity extends LBActivity {

    /**
     * Log tag used when seeding fails.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        LBDataBaseController lbDataBaseController = new LBDataBaseController(this);
        // Short-circuit: addLocalItems runs only when isInit() is false. So seeded is false both
        // for an already initialised database and for a failed seed.
        boolean seeded = !lbDataBaseController.isInit() && addLocalItems(lbDataBaseController);
        // Runs on every start, whether or not seeding happened.
        lbDataBaseController.addedLockItemsToArrayList();
        // Freshly seeded items are all owned; the lock list stays locked until the user signs in.
        if (seeded) {
            lbDataBaseController.PurchasedDataBaseItem(0);
        }

        if (mApp.getFirstTimeUseFlag()) {
            // The flag is cleared before the tutorial starts, so later starts skip it.
            mApp.setFirstTimeUseFlag(false);
            startActivity(new Intent(this, TutorialActivity.class));
        }

        // Only the minime://link/migme filter hands this screen any data; other starts leave link mode.
        mApp.setFromMigmeLink(getIntent().getData() != null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both values must be present. Because this runs on each resume, the profile opens again
        // whenever this screen comes back to the front while signed in.
        if (mApp.getMigmeAccessToken() != null && mApp.getMigmeUserID() != null) {
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

    /**
     * Inserts the bundled items of res/raw/local_items.json.
     */
    private boolean addLocalItems(LBDataBaseController lbDataBaseController) {
        // Any failure (missing resource, bad JSON, missing key) is logged and returns false, so no
        // ownership update follows.
        try {
            InputStream in = getResources().openRawResource(R.raw.local_items);
            // The \A delimiter makes Scanner return the whole stream as one token. An empty file
            // makes next() throw, which is caught below.
            JSONArray items = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            // Rows are inserted one at a time. A bad entry part way through leaves the rows before
            // it in the table and returns false.
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Each JSON object must have id, price, priority, purchased, category, name and
                // status, or getInt/getString throws. The fields the file does not hold are passed
                // as null.
                lbDataBaseController.addValuesIntoTable(item.getInt("id"), item.getInt("price"), item.getInt("priority"), null,
                        item.getInt("purchased"), item.getString("category"), item.getString("name"), null, null, null, null,
                        item.getInt("status"));
            }
            return true;
        } catch (Exception e) {
            LBLog.v(TAG, "addLocalItems failed = " + e.toString());
            return false;
        }
    }

    public void onClickHandler(View view) {
        switch (view.getId()) {
            case R.id.button_create_avatar:
                startActivity(new Intent(this, EditAvatarActivity.class));
                break;
            case R.id.button_sign_in_migme:
                Intent loginIntent = new Intent(this, LoginMigmeActivity.class);
                Bundle bundle = new Bundle();
                // ACTION_KEY set to login tells LoginMigmeActivity which action to run.
                bundle.putInt(LoginMigmeActivity.ACTION_KEY, LoginMigmeActivity.login);
                loginIntent.putExtras(bundle);
                startActivity(loginIntent);
                break;
            case R.id.button_sign_in_web:
                new MIGSession().authorize(this, LBApplication.MIGME_MINIBLOG_PROFILE_SCOPE, new MIGSession.AccessTokenCallback() {
                    @Override
                    public void onComplete(String accessToken, String userid, int expires_in) {
                        // Token and user id are stored before ProfileActivity starts, so onResume
                        // finds both on the next return.
                        mApp.setMigmeAccessToken(accessToken);
                        mApp.setMigmeUserID(userid);
                        startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                    }
                });
                break;
            default:
                break;
        }
    }
}
