/*
 * Robolectric tests of MainActivity, driven through Start's helpers. launch starts the activity
 * and grants its permission request. tabs, headers, list and row read the pager's fragments
 * through the static MainActivity.mAdapter. The tests cover tab setup after a denial, expanding
 * and collapsing tone headers, the one-time filling of the catalogue table and its refill for
 * older preference flags, searching an online tab, and the rating prompt on Back. They share state
 * through the default SharedPreferences, which the tests edit directly to imitate older installs.
 */
package com.example.ajay.myapplication.iRingtone;

import static com.example.ajay.myapplication.Start.headers;
import static com.example.ajay.myapplication.Start.idle;
import static com.example.ajay.myapplication.Start.idleUntil;
import static com.example.ajay.myapplication.Start.launch;
import static com.example.ajay.myapplication.Start.list;
import static com.example.ajay.myapplication.Start.row;
import static com.example.ajay.myapplication.Start.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.ajay.myapplication.R;
import com.example.ajay.myapplication.iRingtone.sqLite.SongHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the activity reads, so the tests can set its flags before a
	 * launch.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	@Test
	public void startsWithFourTabsAndTheBundledTones() throws Exception {
		// a user who denies the storage permission, which the system won't ask again, gets the tabs
		MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup makes the activity ask for a permission, and this request is answered as denied.
		ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
		denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		idle();
		// The same request object still being the last one shows the denial caused no second
		// request.
		assertSame(request, shadowOf(denied).getLastRequestedPermission());
		assertEquals(Arrays.asList("iPhone", "Hot", "Classic", "Tiny"), tabs(denied));

		// A second launch, this time with the permission granted, shows the same four tabs.
		MainActivity activity = launch();
		assertEquals(Arrays.asList("iPhone", "Hot", "Classic", "Tiny"), tabs(activity));
		assertEquals(Arrays.asList("Morning Bell", "Soft Chime", "Old Phone"), headers(0));

		ViewGroup tabLayout = activity.findViewById(R.id.tabLayout);
		// The tab strip's children are the tab views, so child 3 is the fourth tab.
		tabLayout.getChildAt(3).performClick();
		idle();
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(tabLayout.getChildAt(3).isSelected());
		assertFalse(tabLayout.getChildAt(0).isSelected());
		assertEquals(Arrays.asList("Beep", "Click", "Pop"), headers(3));
	}

	@Test
	public void aHeaderTapShowsItsActionsAndAnotherHeaderClosesThem() throws Exception {
		launch();
		// Tapping header 0 inserts its child row at position 1.
		row(0, 0).findViewById(R.id.relativeFull).performClick();
		idle();
		// Three headers plus one open child make 4 rows.
		assertEquals(4, list(0).getAdapter().getItemCount());
		assertEquals("Morning Bell", ((TextView) row(0, 1).findViewById(R.id.txt)).getText().toString());
		assertNotNull(row(0, 1).findViewById(R.id.relativeViewContact));

		// Position 2 is now the Soft Chime header. Tapping it closes the first child and opens its
		// own, giving Morning Bell, Soft Chime, its child at 2, then Old Phone.
		row(0, 2).findViewById(R.id.relativeFull).performClick();
		idle();
		assertEquals(Arrays.asList("Morning Bell", "Soft Chime", "Old Phone"), headers(0));
		assertEquals("Soft Chime", ((TextView) row(0, 2).findViewById(R.id.txt)).getText().toString());

		// Soft Chime's header has moved back to position 1, and tapping the open header collapses
		// it to 3 rows.
		row(0, 1).findViewById(R.id.relativeFull).performClick();
		idle();
		assertEquals(3, list(0).getAdapter().getItemCount());
	}

	@Test
	public void theCatalogueIsInsertedOnceAndRefilledOnceForEachOldFlag() throws Exception {
		// Two launches still leave 12 rows, so the second launch does not insert the catalogue
		// again (that would give 24).
		launch();
		launch();
		assertEquals(12, songs());

		for (String oldFlag : new String[]{"insertedInDB", "insertedInDBV2"}) {
			// an install of an older version: its rows are there, its flag is set, V3 is not
			prefs.edit().putBoolean(oldFlag, true).putBoolean("insertedInDBV3", false).commit();
			launch();
			assertEquals(12, songs());
			assertFalse(prefs.getBoolean(oldFlag, true));
			assertTrue(prefs.getBoolean("insertedInDBV3", false));
		}
	}

	/**
	 * Counts the songs table's rows through a fresh helper, which is closed after counting.
	 */
	private long songs() {
		try (SongHelper songHelper = new SongHelper(context)) {
			return DatabaseUtils.queryNumEntries(songHelper.getReadableDatabase(), "songs");
		}
	}

	@Test
	public void searchLeavesTheMatchingFileNames() throws Exception {
		MainActivity activity = launch();
		// Tab 1's fragment is reached through the pager adapter's record of live pages.
		EditText search = MainActivity.mAdapter.getFragment(1).getView().findViewById(R.id.search);
		// The uppercase query is expected to match only Hot Beat, by its file name.
		search.setText("BEAT");
		// Filtering finishes off the main thread, so the test waits for the count to drop rather
		// than idling a fixed time.
		idleUntil(() -> list(1).getAdapter().getItemCount() == 1);
		assertEquals(Arrays.asList("Hot Beat"), headers(1));

		// An empty query restores all three rows in catalogue order.
		search.setText("");
		idleUntil(() -> list(1).getAdapter().getItemCount() == 3);
		assertEquals(Arrays.asList("Dance Loop", "Hot Beat", "Bass Drop"), headers(1));

		// selecting the tab refreshes it to all its rows, and the last one opens
		search.setText("BEAT");
		idleUntil(() -> list(1).getAdapter().getItemCount() == 1);
		((ViewGroup) activity.findViewById(R.id.tabLayout)).getChildAt(1).performClick();
		idle();
		// After the refresh Bass Drop is back at position 2, and opening it makes 3 + 1 = 4 rows.
		row(1, 2).findViewById(R.id.relativeFull).performClick();
		idle();
		assertEquals(4, list(1).getAdapter().getItemCount());
	}

	@Test
	public void backAsksForARatingOnTheFirstAndEverySixthPressUntilOneIsGiven() throws Exception {
		MainActivity activity = launch();
		// The first Back shows the rating dialog and does not finish the activity.
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// Presses 2 to 5 show no dialog, and by then Back has finished the activity.
		for (int press = 2; press <= 5; press++) {
			activity.onBackPressed();
		}
		assertTrue(activity.isFinishing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		// The sixth press is the next one after rateCnt + 1 presses, so a second dialog shows.
		activity.onBackPressed();
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean("ratingGiven", false));
		// Six more presses would reach the next prompt, yet the shown count stays at 2.
		for (int press = 1; press <= 6; press++) {
			activity.onBackPressed();
		}
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}
}
