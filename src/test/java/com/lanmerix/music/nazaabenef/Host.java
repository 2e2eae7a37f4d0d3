package com.lanmerix.music.nazaabenef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part, for the tests and the start: it creates and starts each service the app starts,
 * and runs the main looper, which delivers the local broadcasts.
 */
final class Host {
	// The support library's LocalBroadcastManager outlives a test: a service left running would
	// answer the next test's broadcasts.
	private static final List<ServiceController<?>> running = new ArrayList<ServiceController<?>>();

	private Host() {}

	/**
	 * The intent must name its component; each service gets one start command with start id 1.
	 */
	static ServiceController<? extends Service> start(final Intent intent) {
		try {
			final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			running.add(controller);
			return controller;
		} catch (final ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	static void stopAll() {
		// Destroyed in the order they were started.
		for (final ServiceController<?> controller : running) {
			controller.destroy();
		}
		running.clear();
	}

	/**
	 * Runs until done, about twenty seconds at the most; the services' own threads work meanwhile.
	 */
	static boolean runUntil(final BooleanSupplier done) {
		final Application app = RuntimeEnvironment.getApplication();
		// At most 2000 rounds, each sleeping 10 ms of real time, which gives the twenty seconds.
		for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
			// Moves the looper's clock 10 ms and runs what is due, which delivers queued local
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Intent started;
			// Robolectric only records startService calls; creating them here lets a service
			// started by another service run.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				start(started);
			}
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				// Keeps the interrupt flag set; the loop goes on to its limit.
				Thread.currentThread().interrupt();
			}
		}
		// Checked again so a condition met in the last round still counts.
		return done.getAsBoolean();
	}

	/**
	 * Records the local broadcasts of the given actions.
	 */
	static List<Intent> listen(final String... actions) {
		// Tests iterate and clear this list between looper runs; copy-on-write keeps an iteration
		// from failing if it grows meanwhile.
		final List<Intent> received = new CopyOnWriteArrayList<Intent>();
		final IntentFilter filter = new IntentFilter();
		for (final String action : actions) {
			filter.addAction(action);
		}
		// Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it; intents with
		// no category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	/**
	 * Runs until a broadcast of the action arrives and returns it, or null.
	 */
	static Intent await(final List<Intent> received, final String action) {
		// Gives null if nothing arrives within about twenty seconds.
		runUntil(() -> find(received, action) != null);
		return find(received, action);
	}

	/**
	 * Returns the earliest match, so a list must be cleared to see a fresh broadcast of an action
	 * seen before.
	 */
	static Intent find(final List<Intent> received, final String action) {
		for (final Intent intent : received) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}
}
