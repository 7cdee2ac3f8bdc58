/*
 * Hosts the app's main screen: a four-tab pager of tone lists, a banner ad, and an interstitial ad
 * shown after a set number of calls. Default shared preferences hold its persistent state: the
 * online base address, the song-table flags, the runtime-permission flag, and the ad and rating
 * counters. onCreate refreshes the SongHelper table, creates the process-wide MediaPlayer, then
 * either runs init at once or requests storage permission; a granted result stores the flag and
 * posts message 0, whose handler runs init. The back key goes through a rating counter, and a
 * picked contact gets Const.selUrl as its custom ringtone.
 */
package com.example.ajay.myapplication.iRingtone;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.iRingtone.adapter.TabsPagerAdapter;
import com.example.ajay.myapplication.iRingtone.sqLite.SongHelper;
import com.example.ajay.myapplication.iRingtone.utils.Const;
import com.example.ajay.myapplication.iRingtone.utils.SetTone;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.gustavofao.materialtabs.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Code for the READ/WRITE_CONTACTS request; when both are granted, its result starts SetTone
     * for a contact.
     */
    private static final int REQUEST_CONTACT_PERMISSION = 1;
    /**
     * Code for the request made by getPermissionToRead, handled by the loop in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 5;

    /**
     * Static fields are shared per process. Each onCreate replaces the player, which onDestroy
     * releases, and each init replaces the adapter.
     */
    public static TabsPagerAdapter mAdapter;
    public static MediaPlayer mediaPlayer;
    AdView adView;
    InterstitialAd iad;
    /**
     * Holds the keys "url", "permission", "adCnt", "ratingCnt", "ratingGiven" and the insertedInDB
     * flags; editor is reassigned by showAd.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    SlidingTabLayout tabLayout;
    SongHelper songHelper;
    Fragment fragment;

    /**
     * Created when the activity is constructed, so it uses that thread's looper; message 0 reaches
     * PermissionHandlerCallback.
     */
    Handler handler = new Handler(new PermissionHandlerCallback());
    private ViewPager viewPager;

    /**
     * Uses Context.getColor on API 23 and later, and the older Resources lookup, which takes no
     * theme, below that.
     */
    public static int getColorWrapper(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The interstitial starts loading here so that showAd and showImediateAd can check
        // isLoaded later.
        iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.full));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("D5A1A0A3C4B291582E8968A64DDBF830").build();
        iad.loadAd(adRequest);
        adView = findViewById(R.id.adView);
        AdRequest adReq = new AdRequest.Builder().addTestDevice("D5A1A0A3C4B291582E8968A64DDBF830").build();
        adView.loadAd(adReq);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = prefs.edit();
        // The online tones' base address, the file name appended, until something else is stored.
        if (prefs.getString("url", null) == null) {
            editor.putString("url", getString(R.string.url)).apply();
        }
        // Refreshes the song table before any tab is built to read it.
        insertSongData();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.stop();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Below API 23 permissions are granted at install, so tabs are built at once; from API 23
        // on, a stored "permission" flag skips the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            init();
        } else {
            if (prefs.getBoolean("permission", false)) {
                init();
            } else {
                getPermissionToRead();
            }
        }

    }

    /**
     * Shows the interstitial once every AdClickCnt + 1 calls. For example, with AdClickCnt 3,
     * calls one to three raise adCnt from 0 to 3, and the fourth shows the ad if it is loaded and
     * resets adCnt to 0. The listener set here reloads the ad after it closes, and it is set even
     * when nothing was shown.
     */
    public void showAd() {
        if (prefs.getInt("adCnt", 0) == Const.AdClickCnt) {
            if (iad.isLoaded()) {
                iad.show();
            }
            iad.setAdListener(new AdCloseReloadListener());
            editor = prefs.edit();
            editor.putInt("adCnt", 0);
            editor.apply();
        } else {
            editor.putInt("adCnt", prefs.getInt("adCnt", 0) + 1);
            editor.apply();
        }
    }

    /**
     * Same show and reload as showAd, without reading or touching the adCnt counter.
     */
    public void showImediateAd() {
        if (iad.isLoaded()) {
            iad.show();
        }
        iad.setAdListener(new ImmediateAdCloseListener());
    }

    /**
     * When the app may not write system settings, it shows the settings dialog but still builds
     * the tabs, so the pager never waits for that choice.
     */
    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                openAndroidPermissionsMenu();
            }
        }
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setDistributeEvenly(true);
        viewPager = findViewById(R.id.pager);
        // The tab titles' order fixes each tab's position; the static field is replaced on each
        // run, so PageChangeListener always reads the newest adapter.
        mAdapter = new TabsPagerAdapter(getSupportFragmentManager(), new CharSequence[]{getResources().getString(R.string.iphone), getResources().getString(R.string.hot), getResources().getString(R.string.classic), getResources().getString(R.string.tiny)});
        viewPager.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        tabLayout.setViewPager(viewPager);
        // init can run more than once, from the handler and from the denial path, and each run
        // adds another listener to the same pager.
        viewPager.addOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public void onBackPressed() {
        // The back key never finishes directly; ratingDialog decides whether to finish or show the
        // rating prompt.
        ratingDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player made in onCreate; the static field keeps pointing at the released
        // instance.
        mediaPlayer.release();
    }

    /**
     * Flag checks run in order: a true insertedInDB or insertedInDBV2 clears the table and resets
     * that flag, then a missing insertedInDBV3 inserts the songs and sets it. For example, a
     * device with only insertedInDB true gets one delete, then one insert; later launches find
     * only V3 true and do nothing.
     */
    private void insertSongData() {
        SharedPreferences.Editor editor = prefs.edit();
        songHelper = new SongHelper(getApplicationContext());

        //Check if delete and insert required
        if (prefs.getBoolean("insertedInDB", false)) {
            songHelper.deleteAllSongs();
            editor = prefs.edit();
            editor.putBoolean("insertedInDB", false);
            editor.apply();
        }
        if (prefs.getBoolean("insertedInDBV2", false)) {
            songHelper.deleteAllSongs();
            editor = prefs.edit();
            editor.putBoolean("insertedInDBV2", false);
            editor.apply();
        }
        if (!prefs.getBoolean("insertedInDBV3", false)) {
            songHelper.insertSongs();
            editor = prefs.edit();
            editor.putBoolean("insertedInDBV3", true);
            editor.apply();
        }
    }

    /**
     * The request is asynchronous, so the init at the end runs only if the flag was stored
     * earlier; otherwise init comes from onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void getPermissionToRead() {
        int permissionWrite = checkSelfPermission("android.permission.WRITE_SETTINGS");
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
        if (prefs.getBoolean("permission", false)) {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CONTACT_PERMISSION: {
                if (grantResults.length > 0) {
                    // Index 0 and 1 follow the READ then WRITE order used in
                    // requestContactPermission.
                    boolean _permissionRead = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean _permissionWrite = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (_permissionRead && _permissionWrite) {
                        // Applies the chosen file and tone to a contact, using the stored base
                        // address.
                        new SetTone(Const.selFile, Const.selTone, prefs.getString("url", null), SetTone.CONTACT, MainActivity.this).execute("");
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        // Asked again only while the system still shows its dialog.
                        requestContactPermission();
                    }
                }
            }
            break;
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Each granted entry stores the flag and sends message 0, so init runs from the
                // handler rather than inside this callback. Each denied entry requests again
                // through getPermissionToRead while the system still shows its dialog; after
                // that, init runs without the flag, so the next launch asks again.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("permission", true);
                        editor.apply();
                        //permission granted
                        handler.sendEmptyMessage(0);
                    } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        //permission denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            getPermissionToRead();
                        } else {
                            init();
                        }
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void openAndroidPermissionsMenu() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.sys_permission));
        alertDialogBuilder.setMessage(getString(R.string.permission_msg));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new SettingsClickListener());
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new EmptyClickListener());
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Unless a rating was given, this shows the prompt on the first back press and then every
     * rateCnt presses. For example, with rateCnt 5, press one shows it and sets 1, presses two to
     * five count up to 5 and finish, and press six shows it again and resets to 1.
     */
    public void ratingDialog() {
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getBoolean("ratingGiven", false)) {
            finish();
        } else {
            if (prefs.getInt("ratingCnt", 0) == Const.rateCnt || prefs.getInt("ratingCnt", 0) == 0) {
                editor = prefs.edit();
                editor.putInt("ratingCnt", 1);
                editor.apply();
                dialogBox();
            } else {
                editor = prefs.edit();
                editor.putInt("ratingCnt", prefs.getInt("ratingCnt", 0) + 1);
                editor.apply();
                finish();
            }
        }
    }

    /**
     * OK goes to RatingClickListener and Later finishes; both buttons leave the activity.
     */
    public void dialogBox() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.rate) + " " + getResources().getString(R.string.app_name));
        alertDialogBuilder.setMessage(getResources().getString(R.string.rate_msg));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new RatingClickListener());
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean isNetworkAvailable() {
        return Const.isOnline(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 here is an activity result, the picked contact; permission results with the same
        // value arrive in onRequestPermissionsResult instead.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {

            try {
                // Only the first row of the returned contact is read, for its _id and display
                // name.
                Cursor cursor = getContentResolver().query(data.getData(), new String[]{"_id", "display_name"}, null, null, null);
                String contactId, contactName;
                try {
                    cursor.moveToFirst();
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                    contactName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
                } finally {
                    // Closes the cursor even when a column lookup throws.
                    cursor.close();
                }
                ContentValues values = new ContentValues();
                values.put("custom_ringtone", Const.selUrl);
                // Writes Const.selUrl into custom_ringtone for the contact row whose _id matches.
                getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, "_id = ?", new String[]{contactId});
                Toast.makeText(this, Const.selTone + " " + getString(R.string.success_contact_ring) + " " + contactName, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True only when both the read and write contact permissions are granted.
     */
    public boolean checkContactPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestContactPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT_PERMISSION);
    }

    class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Stops the shared player when the tab changes, then calls the new fragment's onResume
            // directly so it can refresh; getFragment may return null.
            mediaPlayer.stop();
            fragment = mAdapter.getFragment(position);
            if (fragment != null) {
                fragment.onResume();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    class PermissionHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Only message 0 is handled, and only once the permission flag is stored; returning
            // false passes the message on to the Handler's own handleMessage.
            if (msg.what == 0) {
                if (prefs.getBoolean("permission", false)) {
                    init();
                }
            }
            return false;
        }

    }

    class SettingsClickListener implements DialogInterface.OnClickListener {
        @TargetApi(value = Build.VERSION_CODES.M)
        public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The "package:" URI opens the write-settings screen for this app alone.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    class EmptyClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    }

    class RatingClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // ratingGiven is stored only when online, so tapping OK offline leaves the back-key
            // prompts in place.
            if (isNetworkAvailable()) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("ratingGiven", true);
                editor.apply();
            }
            try {
                // Tries the market URI first; if no app handles it, it opens the share-link
                // resource with the package name appended.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=iApp.Ringtone")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.menu_share_link) + getPackageName())));
            }
            finish();
        }
    }

    class AdCloseReloadListener extends AdListener {
        public void onAdOpened() {
            super.onAdOpened();
        }

        /**
         * Loads a fresh request after each close, without the test-device setting used in
         * onCreate.
         */
        public void onAdClosed() {
            AdRequest adReq = new AdRequest.Builder().build();
            iad.loadAd(adReq);
        }
    }

    class ImmediateAdCloseListener extends AdListener {
        public void onAdOpened() {
            super.onAdOpened();
        }

        /**
         * Reloads the interstitial once it closes, so the next call has one ready.
         */
        public void onAdClosed() {
            AdRequest adReq = new AdRequest.Builder().build();
            iad.loadAd(adReq);
        }
    }
}
