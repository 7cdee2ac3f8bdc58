/*
 * Robolectric tests of playing and setting tones, in bundled tab 0 and online tab 1. Before each
 * test a ToneServer serves stubs/tones on a free port, and its url is written to the "url"
 * preference that the online tones are fetched from. Playback is checked through the static
 * MainActivity.mediaPlayer and its shadow. Setting tones is checked through Settings.System, the
 * MediaStore title at the stored uri, and the files in the app folder that SetTone writes.
 * Const.selUrl is static, so it is cleared before each test, and the server is stopped after each
 * one.
 */
package com.example.ajay.myapplication.iRingtone;

import static com.example.ajay.myapplication.Start.idle;
import static com.example.ajay.myapplication.Start.idleUntil;
import static com.example.ajay.myapplication.Start.launch;
import static com.example.ajay.myapplication.Start.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.Start;
import com.example.ajay.myapplication.iRingtone.utils.Const;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import toneserver.ToneServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Playing tones and setting them, in the bundled tab 0 and the online tab 1 (Dance Loop, Hot Beat,
 * Bass Drop), with the tone server stand-in on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same folder SetTone uses: the app name under external storage.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
	private ToneServer server;

	@Before
	public void serveTones() throws Exception {
		// Port 0 lets the system pick a free port, and server.url() reports the address.
		server = new ToneServer(new File("stubs/tones"), 0);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url", server.url()).commit();
		// Cleared so the contact test waits for a value set during that test, not one left from an
		// earlier test.
		Const.selUrl = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Clicks a view inside a row, then idles so the click's posted work and redraw happen.
	 */
	private static void tap(int tab, int position, int view) {
		row(tab, position).findViewById(view).performClick();
		idle();
	}

	private static int icon(int tab, int position) {
		// The resource the play button's drawable was created from, so ic_play and ic_pause can be
		// told apart.
		return shadowOf(((ImageView) row(tab, position).findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId();
	}

	private static boolean equalizer(int tab, int position) {
		return row(tab, position).findViewById(R.id.equalizer_view).getVisibility() == View.VISIBLE;
	}

	private static void selectTab(MainActivity activity, int tab) {
		((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(tab).performClick();
		idle();
	}

	@Test
	public void aBundledTonePlaysAndStopsAndAnotherStopsIt() throws Exception {
		launch();
		// The first bundled tone plays from its raw resource, and its row switches to pause with
		// the equalizer shown.
		tap(0, 0, R.id.btn_play);
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.raw.morning_bell, shadowOf(MainActivity.mediaPlayer).getSourceResId());
		assertEquals(R.drawable.ic_pause, icon(0, 0));
		assertTrue(equalizer(0, 0));

		// Playing another row moves the player to that row's tone and resets the first row's icon
		// and equalizer.
		tap(0, 1, R.id.btn_play);
		assertEquals(R.raw.soft_chime, shadowOf(MainActivity.mediaPlayer).getSourceResId());
		assertEquals(R.drawable.ic_play, icon(0, 0));
		assertFalse(equalizer(0, 0));
		assertEquals(R.drawable.ic_pause, icon(0, 1));

		// Tapping the playing row again stops it.
		tap(0, 1, R.id.btn_play);
		assertFalse(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_play, icon(0, 1));
		assertFalse(equalizer(0, 1));
	}

	@Test
	public void anOnlineToneStreamsAndStopsAndATabChangeStopsIt() throws Exception {
		MainActivity activity = launch();
		selectTab(activity, 1);
		tap(1, 1, R.id.btn_play);
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		// The source is the server url plus the file name, with its space written as %20.
		assertEquals(DataSource.toDataSource(server.url() + "hot%20beat.wav"), shadowOf(MainActivity.mediaPlayer).getDataSource());
		assertEquals(R.drawable.ic_pause, icon(1, 1));
		assertTrue(equalizer(1, 1));

		tap(1, 1, R.id.btn_play);
		assertFalse(MainActivity.mediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_play, icon(1, 1));

		// Start playing again, so the tab change has something to stop.
		tap(1, 1, R.id.btn_play);
		selectTab(activity, 2);
		assertFalse(MainActivity.mediaPlayer.isPlaying());
	}

	@Test
	public void aSavedOnlineTonePlaysFromTheAppFolder() throws Exception {
		MainActivity activity = launch();
		folder.mkdirs();
		File saved = new File(folder, "dance_loop.wav");
		// A copy of the tone already in the app folder is expected to be played from its path
		// instead of the server.
		Files.copy(new File("stubs/tones/dance_loop.wav").toPath(), saved.toPath());
		selectTab(activity, 1);
		tap(1, 0, R.id.btn_play);
		assertTrue(MainActivity.mediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(saved.getPath()), shadowOf(MainActivity.mediaPlayer).getDataSource());
	}

	@Test
	public void withoutANetworkAnOnlineToneShowsNoNet() throws Exception {
		MainActivity activity = launch();
		// With no active network info, Const.isOnline returns false.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		selectTab(activity, 1);
		tap(1, 0, R.id.btn_play);
		assertFalse(MainActivity.mediaPlayer.isPlaying());
		// The message is searched for in the window's views, not in a toast.
		assertTrue(shows(activity.getWindow().getDecorView(), context.getString(R.string.no_net)));
	}

	/**
	 * Depth-first search of the view tree for a TextView showing exactly this text.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void theInterstitialShowsOnEveryFourthPlay() throws Exception {
		MainActivity activity = launch();
		List<Integer> shownOn = new ArrayList<>();
		for (int play = 1; play <= 8; play++) {
			// play % 2 alternates rows 1 and 0. An interstitial that is unloaded right after the
			// click is taken as one just shown. With AdClickCnt 3 that happens on every fourth
			// play, so plays 4 and 8.
			row(0, play % 2).findViewById(R.id.btn_play).performClick();
			if (!activity.iad.isLoaded()) {
				shownOn.add(play);
			}
			idle();
			// Idling loads the interstitial again before the next play.
			assertTrue(activity.iad.isLoaded());
		}
		assertEquals(Arrays.asList(4, 8), shownOn);
	}

	@Test
	public void theActionsSetTheDefaultTonesFromBundledAndOnlineTones() throws Exception {
		MainActivity activity = launch();
		// Opening header 0 puts its action row at position 1.
		tap(0, 0, R.id.relativeFull);
		// Paired by index: each action with the Settings.System key it is expected to write.
		int[] actions = {R.id.relativeViewAlaram, R.id.relativeViewNotification, R.id.relativeViewRingtone};
		final String[] settings = {Settings.System.ALARM_ALERT, Settings.System.NOTIFICATION_SOUND, Settings.System.RINGTONE};
		for (int i = 0; i < actions.length; i++) {
			final String setting = settings[i];
			tap(0, 1, actions[i]);
			// SetTone runs as an AsyncTask, so the test waits for the setting to appear.
			idleUntil(() -> setting(setting) != null);
			assertEquals("Morning Bell", title(setting(setting)));
		}
		// The ringtone action runs last, so its toast is the latest: display name, set_as, then
		// the ringtone string.
		assertEquals("Morning Bell set as Ringtone", ShadowToast.getTextOfLatestToast());
		// The bundled raw tone was copied into the app folder.
		assertTrue(new File(folder, "morning_bell.wav").exists());

		// Kept so the online run can be detected by the ringtone setting changing.
		final String bundledRingtone = setting(Settings.System.RINGTONE);
		selectTab(activity, 1);
		// Opening Hot Beat, at position 1, puts its actions at position 2.
		tap(1, 1, R.id.relativeFull);
		tap(1, 2, R.id.relativeViewRingtone);
		idleUntil(() -> !bundledRingtone.equals(setting(Settings.System.RINGTONE)));
		assertEquals("Hot Beat", title(setting(Settings.System.RINGTONE)));
		// The downloaded copy keeps the file name with its space and matches the served bytes
		// exactly.
		assertArrayEquals(Files.readAllBytes(new File("stubs/tones/hot beat.wav").toPath()), Files.readAllBytes(new File(folder, "hot beat.wav").toPath()));
	}

	private String setting(String name) {
		return Settings.System.getString(context.getContentResolver(), name);
	}

	/**
	 * The title of the tone in MediaStore at this uri.
	 */
	private String title(String uri) {
		// The setting holds a MediaStore uri, and the TITLE column there is SetTone's display
		// name.
		try (Cursor cursor = context.getContentResolver().query(Uri.parse(uri), new String[]{MediaStore.MediaColumns.TITLE}, null, null, null)) {
			cursor.moveToFirst();
			return cursor.getString(0);
		}
	}

	@Test
	public void theContactActionAsksForContactsThenSetsThePickedContactsRingtone() throws Exception {
		MainActivity activity = launch();
		tap(0, 0, R.id.relativeFull);
		// The contact action asks for both contacts permissions before anything else.
		tap(0, 1, R.id.relativeViewContact);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);
		// a denial that the system won't ask again ends there, and the next tap asks again
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		// A second tap asks again.
		tap(0, 1, R.id.relativeViewContact);
		request = shadowOf(activity).getLastRequestedPermission();
		// The grant must be recorded in the app as well as reported in the result.
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// SetTone stores the uri in selUrl and then starts the contact picker.
		idleUntil(() -> Const.selUrl != null);

		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A contact added to the contacts provider that Start set up, to be returned as the pick.
		Uri contact = Start.contacts.add("Ann");
		// Delivering the pick makes the activity write selUrl into that contact's custom_ringtone.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
		assertEquals(Const.selUrl, Start.contacts.get(contact, "custom_ringtone"));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Ann"));
	}

	@Test
	public void withoutTheSettingsGrantTheActionsShowItsDialog() throws Exception {
		MainActivity activity = launch();
		// Denies the write-settings app op, so the action shows its dialog instead of setting
		// anything.
		shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		tap(0, 0, R.id.relativeFull);
		tap(0, 1, R.id.relativeViewAlaram);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The positive button opens the system screen for granting the write-settings permission.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		// The alarm setting stays unset.
		assertNull(setting(Settings.System.ALARM_ALERT));
	}

	@Test
	public void aFailedDownloadSetsNothing() throws Exception {
		// The base url now points at a path the server does not serve, so the download fails.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("url", server.url() + "missing/").commit();
		MainActivity activity = launch();
		selectTab(activity, 1);
		tap(1, 0, R.id.relativeFull);
		// With Dance Loop open at row 0, its actions are at row 1.
		tap(1, 1, R.id.relativeViewRingtone);
		// The failure is reported by SetTone's toast after its background work, so the test waits
		// for any toast.
		idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(context.getString(R.string.check_net), ShadowToast.getTextOfLatestToast());
		assertNull(setting(Settings.System.RINGTONE));
		// SetTone deletes the partly written file when the download fails.
		assertFalse(new File(folder, "dance_loop.wav").exists());
	}
}
