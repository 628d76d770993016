package com.mivorio.dev455392.app663027;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device side of an audio screen's test: opens the screen from the launcher, binds it to
 * the real AudioService and AudioCacheService, and hands each service start the app asks for to
 * the real service, as the system would.
 */
class ScreenHost {
	static final String P = "com.mivorio.dev455392.app663027.";

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, Service> services = new HashMap<>();
	final AudioService audio = service(AudioService.class);
	final AudioCacheService cache = service(AudioCacheService.class);

	ScreenHost() {
		// every track the player opens lasts 3 s
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		shadowApp.setComponentNameAndServiceForBindService(start.getComponent(), audio.onBind(start));
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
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

	/** Taps the screen's entry in the launcher and starts the activity the launcher asks for. */
	<T extends Activity> ActivityController<T> open(Class<T> screen, Intent extras) {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		String[] classes = app.getResources().getStringArray(R.array.screen_classes);
		shadowOf((ListView) launcher.findViewById(R.id.screens)).performItemClick(Arrays.asList(classes).indexOf(screen.getName()));
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent.putExtras(extras)).setup();
		runServices();
		return controller;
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
				service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, 1);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main thread, the services and the background tasks until done() holds. */
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			runServices();
		}
		assertEquals(true, done.getAsBoolean());
	}

	/** Ends the screen and the services, whose receivers would otherwise hear the next test's broadcasts. */
	void close(ActivityController<?> screen) {
		if (screen != null && !screen.get().isDestroyed()) {
			screen.pause().stop().destroy();
		}
		for (Service service : services.values()) {
			service.onDestroy();
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
