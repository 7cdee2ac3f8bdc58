package com.example.ajay.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.ajay.myapplication.iRingtone.MainActivity;

import contacts.ContactsProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import toneserver.ToneServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app in Robolectric, its host here, as Android's launcher does, and prints
 * what the screen shows. The device's parts (a player that knows every tone, a connected network,
 * a contacts provider) are the host's and are set here, outside the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static ContactsProvider contacts;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new ToneServer(new File("stubs/tones"), Uri.parse(app.getString(R.string.url)).getPort());
		MainActivity activity = launch();
		System.out.println(activity.getSupportActionBar().getTitle());
		System.out.println(String.join(" | ", tabs(activity)));
		for (String title : headers(0)) {
			System.out.println("  > " + title);
		}
	}

	/**
	 * Starts the manifest's launcher activity on a device, and answers its permission request as a
	 * user who allows it.
	 */
	public static MainActivity launch() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// Frames, and the playing tones with them, move on only as idle() lets the time pass.
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(app).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		idle();
		return activity;
	}

	/**
	 * Lets ten frames pass on the main thread: what it has posted runs, and what changed is laid
	 * out.
	 */
	public static void idle() {
		for (int frame = 0; frame < 10; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		}
	}

	/**
	 * Idles the main thread until done holds, while work on other threads (an AsyncTask, a
	 * filter) finishes; ten seconds at most.
	 */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	public static List<String> tabs(MainActivity activity) {
		ViewGroup tabLayout = activity.findViewById(R.id.tabLayout);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			titles.add(((TextView) tabLayout.getChildAt(i)).getText().toString());
		}
		return titles;
	}

	public static RecyclerView list(int tab) {
		return MainActivity.mAdapter.getFragment(tab).getView().findViewById(R.id.list);
	}

	/**
	 * The view that a tab's list shows at this position.
	 */
	public static View row(int tab, int position) {
		return list(tab).findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * The titles of the headers that a tab's list shows.
	 */
	public static List<String> headers(int tab) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list(tab).getAdapter().getItemCount(); i++) {
			TextView title = row(tab, i).findViewById(R.id.header_title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}
}
