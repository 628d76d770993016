package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The device side of an audio screen's test: opens the screen from the launcher, binds it to
 * the real AudioService and AudioCacheService, hands each service start the app asks for to the
 * real service, as the system would, and serves the tracks on 127.0.0.1.
 */
class ScreenHost {
	static final String P = "com.mivorio.dev455392.app663027.";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Fields initialize in order, so services must exist before these two calls.
	 */
	final AudioService audio = service(AudioService.class);
	final AudioCacheService cache = service(AudioCacheService.class);
	ActivityController<? extends Activity> controller;
	Activity screen;

	/**
	 * The tracks' hosts (stubs/TrackHostsServer): a .wav file is answered once holdDownload
	 * opens, the statistics page gives statsPages, when set, in turn, the last one repeating.
	 */
	private TrackHostsServer server;
	String base;
	volatile String[] statsPages;
	final AtomicInteger statsAsked = new AtomicInteger();
	final CountDownLatch downloadAsked = new CountDownLatch(1);
	volatile CountDownLatch holdDownload = new CountDownLatch(0);

	ScreenHost() {
		// every track the player opens lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		// Binds for AudioService get the audio instance's binder, so the screen and the test share
		// it.
		shadowApp.setComponentNameAndServiceForBindService(start.getComponent(), audio.onBind(start));
		Intent bindCache = new Intent(app, AudioCacheService.class);
		// The cache bind is matched by its intent, with no action, as the screen sends it.
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
	}

	ScreenHost serve() throws IOException {
		server = new TrackHostsServer() {
			@Override
			protected String statsPage() {
				// Counts every request; the index stops at the last page, so that page repeats.
				int asked = statsAsked.getAndIncrement();
				return statsPages == null ? super.statsPage() : statsPages[Math.min(asked, statsPages.length - 1)];
			}

			@Override
			protected void fileAsked() throws IOException {
				downloadAsked.countDown();
				try {
					// Holds the request until holdDownload opens. The latch starts open, with a
					// count of 0. An interruption is rethrown as IOException, the only checked
					// exception fileAsked may throw.
					holdDownload.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		};
		base = server.base;
		return this;
	}

	/** Reaches the shipped tracks' hosts through the server, as a proxy. */
	void proxy() {
		server.proxy();
	}

	@SuppressWarnings("unchecked")
	private <T extends Service> T service(Class<T> type) {
		Service service = services.get(type.getName());
		// a job service that stopped itself is created anew for the next start, as on a device
		if (service == null || service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
			service = Robolectric.buildService(type).create().get();
			services.put(type.getName(), service);
		}
		return (T) service;
	}

	/** Taps the screen's entry in the launcher, starts the activity it asks for and waits for the list. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T open(Class<T> type, Intent extras) throws InterruptedException {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		// The tap position comes from screen_classes, so the test follows the launcher's order.
		String[] classes = app.getResources().getStringArray(R.array.screen_classes);
		shadowOf((ListView) launcher.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(type.getName()));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The caller's extras are added to the launcher's intent before the screen starts.
		controller = Robolectric.buildActivity(type, intent.putExtras(extras)).setup();
		screen = controller.get();
		waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() > 0);
		return (T) screen;
	}

	/** Turns the screen: the activity is destroyed and made anew from its saved state. */
	void recreate() {
		controller.recreate();
		screen = controller.get();
		runServices();
	}

	/** Hands each service start the app has asked for to its service, until none is left. */
	void runServices() {
		idle();
		for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; idle()) {
			// Robolectric lists the screens' binds among the starts
			if (intent.filterEquals(new Intent(app, AudioCacheService.class)) || P.concat("audio.action.START").equals(intent.getAction())) {
				continue;
			}
			try {
				// The service is found or made by its class name, then given the start as the
				// system would.
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main thread, the services and the background tasks until done() holds. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 2000 rounds of 10 ms, about 20 s, before the final assertion.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			runServices();
		}
		assertEquals(true, done.getAsBoolean());
	}

	/**
	 * Ends the screen, the services and the server; the support LocalBroadcastManager outlives a
	 * test, and their receivers would hear the next one's broadcasts.
	 */
	void close() {
		// Skips a screen the test has already destroyed.
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
		for (Service service : services.values()) {
			service.onDestroy();
		}
		idle();
		// Opens holdDownload, so a server thread waiting in fileAsked can finish before the server
		// stops.
		holdDownload.countDown();
		if (server != null) {
			server.stop();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	RecyclerView list() {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	TextView row(int position) {
		// The RecyclerView binds rows only once measured and laid out; findViewByPosition gives
		// null for rows outside 480x1600.
		list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list().layout(0, 0, 480, 1600);
		return (TextView) list().getLayoutManager().findViewByPosition(position);
	}

	/** Taps the row and waits for its track to play. */
	void tap(int position) throws InterruptedException {
		row(position).performClick();
		waitFor(() -> audio.isPlaying());
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of a dialog's view, null when the view is hidden. */
	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		runServices();
	}

	/** The entries of the row's context menu, as a long press opens it. */
	private List<MenuItem> contextMenu(int position) {
		// Built as a long press would build it, asking the row for its entries.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			items.add(menu.getItem(i));
		}
		return items;
	}

	/** The groups of the row's context menu entries. */
	List<Integer> groups(int position) {
		List<Integer> groups = new ArrayList<>();
		for (MenuItem item : contextMenu(position)) {
			groups.add(item.getGroupId());
		}
		return groups;
	}

	/** Selects the row's context menu entry of the group. */
	void select(int position, int group) {
		for (MenuItem item : contextMenu(position)) {
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				runServices();
				return;
			}
		}
		throw new AssertionError("no entry of group " + group + " in " + groups(position));
	}

	/** Closes the track-info dialog; Robolectric prepares a managed dialog only when it creates it. */
	void closeInfo() {
		ShadowDialog.getLatestDialog().dismiss();
		// Removing dialog 2 makes the next show create it again, so its contents are prepared
		// afresh.
		screen.removeDialog(2);
	}

	/** The local broadcasts of the actions heard from now on, without the package prefix. */
	List<String> heard(String... actions) {
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(P + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver stays registered, so the returned list keeps filling as broadcasts arrive
		// after this call.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction().substring(P.length()));
			}
		}, filter);
		return heard;
	}
}
