/*
 * Device keeps its own model of the task: ActivityControllers for the app's screens and Intents
 * for other apps', with each controller's lifecycle state kept in a map, plus the services it
 * created. Whatever the app asks of Android lands in Robolectric's queues of started activities
 * and services. settle drains those queues into the task, moves lifecycles, pumps the main looper
 * and waits for worker threads. Every user action ends with settle, so on return the app is idle
 * and screen, find and activity see a stable state.
 */
package com.selvara.essencemotards;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import stubserver.EssenceServer;
import stubserver.NewsServer;
import stubserver.PromobiServer;

/**
 * The device the app runs on (Robolectric is Android here): it starts the stand-in servers of
 * stubs/server on the development ports, carries out the activities, services and broadcasts the
 * app starts as Android would, has a position and acts as the user. Tests call its methods; main
 * runs it on commands from standard input (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Device {
	/**
	 * The command syntax run accepts; it is printed at the start and for an unknown command.
	 */
	private static final String HELP = "launch | tap ID-OR-TEXT [ROW] | type ID TEXT | tab N | menu ID|home | back | position LAT LNG"
			+ " | push MESSAGE | notification | install PACKAGE SCHEME | wait | screen | screenshot FILE.png | touch X Y";
	/**
	 * Ordered from gone to in front, so moveTo can compare states with < to know which lifecycle
	 * steps lie between.
	 */
	private static final int DESTROYED = 0, CREATED = 1, STOPPED = 2, PAUSED = 3, RESUMED = 4;

	/**
	 * Field initializers start the servers for each instance, which JUnit makes per test, and
	 * close stops them so the ports are free again.
	 */
	public EssenceServer essence = EssenceServer.start(8001);
	public NewsServer news = NewsServer.start(8002);
	public PromobiServer promobi = PromobiServer.start(8000);
	/** The intents of the activities started, the app's and other apps', in order. */
	public final List<Intent> started = new ArrayList<Intent>();
	private final Application app = RuntimeEnvironment.getApplication();
	/** The task, bottom first: the app's activities, and Intents for other apps' screens. */
	private final List<Object> task = new ArrayList<Object>();
	/**
	 * The lifecycle state of each controller the device created and has not yet destroyed. moveTo
	 * unboxes the entry, so one must exist for every controller passed to it.
	 */
	private final Map<Object, Integer> states = new HashMap<Object, Integer>();
	/** The running services by class name, and the id of the last start of each. */
	private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	private final Map<String, Integer> lastStartIds = new HashMap<String, Integer>();
	/**
	 * One counter for all services, so start ids never repeat across the device.
	 */
	private int startId = 0;
	private int toastsSeen = 0;

	public Device() throws Exception {
		// Grants the location permissions and the messaging permission without asking, and turns
		// both location providers on so that location requests get the fixes setPosition
		// simulates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				"com.google.android.c2dm.permission.SEND");
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the network is up: a receiver registered for it gets this sticky broadcast at once
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
	}

	public static void main(String[] args) {
		// Runs this class as a JUnit test, so run gets the Robolectric environment and its
		// fixture; the exit status is 0 only if it passed.
		System.exit(JUnitCore.runClasses(Device.class).wasSuccessful() ? 0 : 1);
	}

	/** Carries out the commands of standard input, one a line (" # ..." ends it), printing the screen after each. */
	@Test
	public void run() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		System.out.println("commands: " + HELP);
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			// Drops a trailing comment (a # preceded by whitespace) and appends a space so the
			// split always yields two parts: "tap list 3 # row" gives "tap" and "list 3".
			String[] words = (line.replaceAll("\\s+#.*", "").trim() + " ").split(" ", 2);
			// Splits the rest into a first word and the remainder, so "type title Hello world"
			// types "Hello world" into "title"; with one argument, args[1] does not exist and the
			// error is printed.
			String[] args = words[1].trim().split("\\s+", 2);
			try {
				switch (words[0]) {
				case "launch": launch(); break;
				case "tap": tap(words[1].trim()); break;
				case "type": type(args[0], args[1]); break;
				case "tab": tab(Integer.parseInt(args[0])); break;
				case "menu": menu(args[0]); break;
				case "back": back(); break;
				case "position": setPosition(Double.parseDouble(args[0]), Double.parseDouble(args[1])); break;
				case "push": push(words[1].trim()); break;
				case "notification": openNotification(); break;
				// install and screenshot change nothing shown, so they skip printing the screen,
				// as an unknown command does after the help line.
				case "install": installApp(args[0], args[1]); continue;
				case "wait": settle(); break;
				case "screen": break;
				case "screenshot": screenshot(new File(args[0])); continue;
				case "touch": touch(Float.parseFloat(args[0]), Float.parseFloat(args[1].trim())); break;
				default: System.out.println("commands: " + HELP); continue;
				}
				System.out.print(screen());
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
	}

	@After
	public void close() {
		essence.stop();
		news.stop();
		promobi.stop();
	}

	/** Starts the launcher activity, as the app's icon does. */
	public void launch() {
		// The package manager's launch intent gets FLAG_ACTIVITY_NEW_TASK, which Android requires
		// when an activity is started outside an activity.
		app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		settle();
	}

	/** Launches the app and passes the first start's two screens on the choices they open on. */
	public void firstStart() {
		launch();
		tap("Suivant");
		tap("Terminer");
	}

	/**
	 * Carries out what the app started and runs the main looper, with the work it delays by two
	 * seconds at most, until the services and workers are done and nothing happened for 30 ms.
	 */
	public void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// quiet counts passes in a row where nothing happened. Any activity sets it to -1, so the
		// increment brings it back to 0. Three quiet passes 10 ms apart end the loop, and 30 s of
		// real time is the limit.
		for (long end = System.currentTimeMillis() + 30000, quiet = 0; quiet < 3; quiet++) {
			// checked before the looper runs what they posted
			boolean busy = !services.isEmpty() || workersRunning();
			looper.idle();
			long next = looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
			// The single | drains every queue on each pass even when an earlier one had work. busy
			// keeps the loop going while services exist or workers run.
			if (startActivities() | startServices() | finishActivities() | stopServices() || busy) {
				quiet = -1;
			} else if (!looper.getNextScheduledTaskTime().isZero() && next <= 2000) {
				looper.idleFor(Duration.ofMillis(next));
				quiet = -1;
			}
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the app is still busy: " + services.keySet());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** True while a thread of the app's services, tasks or pools runs. */
	private static boolean workersRunning() {
		// Only RUNNABLE threads count, so a pool thread waiting for work does not keep settle
		// busy. The patterns match the names AsyncTask, the Executors default thread factory and
		// unnamed Threads give, plus ConcurrentIntentServiceThread.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getState() == Thread.State.RUNNABLE
					&& thread.getName().matches("ConcurrentIntentServiceThread|AsyncTask #\\d+|pool-\\d+-thread-\\d+|Thread-\\d+")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes one started intent per call and fits it into the task. It returns true whenever an
	 * intent was taken, unresolved or not, so settle looks again.
	 */
	private boolean startActivities() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return false;
		}
		started.add(intent);
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		Object top = task.isEmpty() ? null : top();
		if (info == null) {
			System.out.println("no activity for " + intent);
		} else if (!info.activityInfo.packageName.equals(app.getPackageName())) {
			moveTo(top, STOPPED);
			task.add(intent);
		} else {
			String name = info.activityInfo.name;
			boolean singleTop = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
					|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			// Runs only with FLAG_ACTIVITY_CLEAR_TOP and stops at the highest instance of the same
			// class. With task [A, B, C] and an intent for A, everything from A up is destroyed
			// and a new A is made; with single top, A stays and only B and C go.
			for (int i = task.size() - 1; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i >= 0; i--) {
				if (name(task.get(i)).equals(name)) {
					while (task.size() > (singleTop ? i + 1 : i)) {
						moveTo(task.remove(task.size() - 1), DESTROYED);
					}
					top = task.isEmpty() ? null : top();
					break;
				}
			}
			// name gives "" for null or an Intent, so an empty task or another app's screen on top
			// never matches.
			if (singleTop && name(top).equals(name)) {
				moveTo(top, PAUSED);
				((ActivityController<?>) top).newIntent(intent);
				moveTo(top, RESUMED);
				return true;
			}
			ActivityController<?> controller;
			try {
				controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// As on Android, the old top is paused before the new activity is created, and stopped
			// only after the new one is resumed.
			moveTo(top, PAUSED);
			task.add(controller);
			states.put(controller, CREATED);
			controller.create();
			// one that finishes in onCreate is never shown
			if (!controller.get().isFinishing()) {
				moveTo(controller, RESUMED);
				moveTo(top, STOPPED);
			}
		}
		return true;
	}

	/** Destroys a finished activity; when it was in front, the one below comes back. */
	private boolean finishActivities() {
		for (int i = task.size() - 1; i >= 0; i--) {
			if (task.get(i) instanceof ActivityController && ((ActivityController<?>) task.get(i)).get().isFinishing()) {
				Object finished = task.remove(i);
				moveTo(finished, PAUSED);
				// After the removal, i equal to the size means the finished one was on top, and i
				// > 0 means something below can be resumed; an Intent there is left as it is.
				if (i == task.size() && i > 0) {
					moveTo(top(), RESUMED);
				}
				moveTo(finished, DESTROYED);
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes an activity up to RESUMED, or down to a lower state through the states between; an
	 * Intent (another app's screen) or null stays as it is.
	 */
	private void moveTo(Object entry, int target) {
		if (!(entry instanceof ActivityController)) {
			return;
		}
		ActivityController<?> controller = (ActivityController<?>) entry;
		int state = states.get(controller);
		// CREATED is started and post-created, STOPPED restarted. So STOPPED to RESUMED runs
		// restart then resume, and RESUMED to DESTROYED runs pause, stop and destroy.
		if (target == RESUMED && state < PAUSED) {
			if (state == CREATED) {
				controller.start().postCreate(null);
			} else {
				controller.restart();
			}
		}
		if (target == RESUMED && state < RESUMED) {
			controller.resume();
			if (state == CREATED) {
				controller.visible();
			}
			state = RESUMED;
		}
		if (target < RESUMED && state == RESUMED) {
			controller.pause();
			state = PAUSED;
		}
		if (target < PAUSED && state == PAUSED) {
			controller.stop();
			state = STOPPED;
		}
		// DESTROYED drops the state entry, so the controller must not be moved again.
		if (target == DESTROYED) {
			controller.destroy();
			states.remove(controller);
		} else {
			states.put(controller, state);
		}
	}

	private Object top() {
		return task.get(task.size() - 1);
	}

	private static String name(Object entry) {
		return entry instanceof ActivityController ? ((ActivityController<?>) entry).get().getClass().getName() : "";
	}

	/** Creates a service at its first start and hands it each intent, with a new start id. */
	private boolean startServices() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			return false;
		}
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		// Intents for services outside the app start nothing; only the registration request gets
		// an answer.
		if (info == null || !info.serviceInfo.packageName.equals(app.getPackageName())) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
				// the messaging service registers the app and tells its receiver
				app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName())
						.putExtra("registration_id", "device-" + app.getPackageName()));
			}
			return true;
		}
		String name = info.serviceInfo.name;
		if (!services.containsKey(name)) {
			try {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		// Each start gets the next id, recorded as the service's last, so stopServices can tell
		// when stopSelf(id) names the latest start.
		lastStartIds.put(name, ++startId);
		services.get(name).get().onStartCommand(intent, 0, startId);
		return true;
	}

	/** Destroys a service that stopped itself with its last start id, or with no worker left. */
	private boolean stopServices() {
		for (String name : services.keySet()) {
			ShadowService service = shadowOf(services.get(name).get());
			// && binds before ||. A service stopped with its last start id goes at once; one
			// stopped by itself otherwise goes only when no worker thread runs.
			if (service.getStopSelfId() == lastStartIds.get(name) || service.isStoppedBySelf() && !workersRunning()) {
				// Returns right after the removal, since going on iterating the key set after
				// removing from the map would break the loop.
				services.remove(name).destroy();
				return true;
			}
		}
		return false;
	}

	/** The activity in front, or null under another app's screen or the home screen. */
	public Activity activity() {
		return task.isEmpty() || !(top() instanceof ActivityController) ? null : ((ActivityController<?>) top()).get();
	}

	private PopupWindow popup() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		return popup != null && popup.isShowing() ? popup : null;
	}

	/** The roots of the windows shown: the activity's, then its popup's. */
	private List<View> windows() {
		List<View> windows = new ArrayList<View>();
		if (activity() != null) {
			windows.add(activity().getWindow().getDecorView());
		}
		if (popup() != null) {
			windows.add(popup().getContentView().getRootView());
		}
		return windows;
	}

	/** The view shown with this id name or text, in the popup first; throws when there is none. */
	public View find(String idOrText) {
		// Windows are searched from the last one, the popup, back to the activity's.
		for (int i = windows().size() - 1; i >= 0; i--) {
			View view = find(windows().get(i), idOrText);
			if (view != null) {
				return view;
			}
		}
		throw new IllegalArgumentException("nothing shown as " + idOrText);
	}

	private static View find(View view, String idOrText) {
		// Hidden subtrees are skipped. A text must equal the view's text exactly, and the search
		// is depth first, so the first match in tree order wins.
		if (!view.isShown()) {
			return null;
		}
		if (view instanceof TextView && idOrText.equals(((TextView) view).getText().toString()) || idOrText.equals(idName(view))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), idOrText);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String idName(View view) {
		try {
			// Ids that are no resource entries make getResourceEntryName throw
			// Resources.NotFoundException, a RuntimeException, so such views have no id name.
			return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Taps the view with this id name or text, or a list or gallery row: by its text, or as "ID ROW"
	 * (a list's headers count as rows).
	 */
	public void tap(String what) {
		int space = what.lastIndexOf(' ');
		// "list 3" taps row 3 of the shown adapter view "list". When the part before the number
		// names another shown view, the whole string is looked up instead.
		if (space > 0 && what.substring(space + 1).matches("\\d+") && find(what.substring(0, space)) instanceof AdapterView) {
			tapRow((AdapterView<?>) find(what.substring(0, space)), Integer.parseInt(what.substring(space + 1)));
		} else {
			View view = find(what);
			// Climbs from the match to its first clickable ancestor, stopping below an adapter
			// view, so a text inside a list row is tapped as that row.
			while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
				view = (View) view.getParent();
			}
			if (!view.isClickable() && view.getParent() instanceof AdapterView) {
				tapRow((AdapterView<?>) view.getParent(), ((AdapterView<?>) view.getParent()).getPositionForView(view));
			} else {
				view.performClick();
			}
		}
		settle();
	}

	private static void tapRow(AdapterView<?> list, int position) {
		if (list instanceof AbsSpinner) {
			list.setSelection(position);
		}
		// The child index is the position minus the first visible one: row 7 with row 5 first
		// visible is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
	}

	/** Types the text into the field with this id name. */
	public void type(String id, String text) {
		((TextView) find(id)).setText(text);
		settle();
	}

	/** Chooses the action bar's tab at this position. */
	public void tab(int position) {
		((SherlockFragmentActivity) activity()).getSupportActionBar().getTabAt(position).select();
		settle();
	}

	/** Chooses the options menu item with this id name, or the action bar's home (Up) button. */
	public void menu(String id) {
		if ("home".equals(id)) {
			// Up arrives as an options item with android.R.id.home, the id the action bar's home
			// button uses.
			activity().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(android.R.id.home));
		} else {
			// The id name is looked up among the app's resources; getIdentifier gives 0 for an
			// unknown name.
			activity().getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, app.getResources().getIdentifier(id, "id", app.getPackageName()), 0);
		}
		settle();
	}

	/** Back: closes the popup, or leaves the screen in front. */
	public void back() {
		if (popup() != null) {
			popup().dismiss();
		} else if (activity() != null) {
			// onBackPressed by default finishes the activity; settle's finishActivities then
			// destroys it and resumes the one below.
			activity().onBackPressed();
		} else if (!task.isEmpty()) {
			// Another app's screen on top is dropped, and the screen below it resumed, or the home
			// screen shown once the task is empty.
			task.remove(task.size() - 1);
			moveTo(task.isEmpty() ? null : top(), RESUMED);
		}
		settle();
	}

	private LocationManager locationManager() {
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A new fix of the device's GPS. */
	public void setPosition(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(location);
		settle();
	}

	/** A news push message, delivered to the app's receiver as the messaging service does. */
	public void push(String message) {
		// The category is the app's package, as in the registration broadcast, so the app's
		// receiver gets the message.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", message));
		settle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Opens the latest notification, as a tap on it does. */
	public void openNotification() throws Exception {
		notifications().get(notifications().size() - 1).contentIntent.send();
		settle();
	}

	/** Installs an app whose activity views the URIs of this scheme (a navigation app, say). */
	public void installApp(String packageName, String scheme) {
		// Its component is packageName + ".Main", with a filter matching VIEW intents of this
		// scheme in the default category. startActivities then resolves such intents outside the
		// app, e.g. after "install com.example.maps geo", geo: links open it.
		ComponentName component = new ComponentName(packageName, packageName + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/** The texts shown: the screen in front and its popup, a new toast, the notifications. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		if (activity() == null) {
			// No activity in front while the task is not empty means the top is another app's
			// Intent, shown by its data URI.
			out.append(task.isEmpty() ? "[home screen]\n" : "[other app] " + ((Intent) top()).getDataString() + "\n");
		}
		for (View window : windows()) {
			// The activity's decor is the first window only when an activity is in front;
			// otherwise the only window is a popup.
			out.append(window == windows().get(0) && activity() != null ? "[" + activity().getClass().getSimpleName() + "]\n" : "[popup]\n");
			texts(window, out);
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		for (Notification notification : notifications()) {
			out.append("[notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		// Robolectric's web views have no size
		if (view instanceof WebView && view.isShown() && shadowOf((WebView) view).getLastLoadData() != null) {
			out.append("  ").append(page((WebView) view)).append('\n');
		}
		// Views with no visible area on screen are left out together with their children.
		if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.append("  ").append(((TextView) view).getText()).append('\n');
			}
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** Saves the screen in front, with its popup in the middle, as a PNG image. */
	public void screenshot(File file) throws Exception {
		// With the w360dp-h640dp-xhdpi configuration the bitmap is 720 × 1280 pixels.
		int width = app.getResources().getDisplayMetrics().widthPixels;
		int height = app.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (View window : windows()) {
			if (window == windows().get(0)) {
				// Only the activity's window is measured and laid out to fill the screen; a popup
				// keeps the size it was shown with.
				window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				window.layout(0, 0, width, height);
			}
			canvas.save();
			// Integer centring: a 600 × 400 popup on 720 × 1280 is drawn at (60, 440). The
			// activity's window is centred only horizontally.
			canvas.translate((width - window.getWidth()) / 2, window == windows().get(0) ? 0 : (height - window.getHeight()) / 2);
			window.draw(canvas);
			canvas.restore();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Lets this many seconds pass: the app's work due meanwhile runs. */
	public void pass(int seconds) {
		// Advances the main looper's clock by that much, running what falls due, then settles what
		// that work started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	/** Touches the screen in front at this point (in pixels from its top left corner), as a finger's tap. */
	public void touch(float x, float y) {
		long time = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart and sharing the down time, make a tap
		// for the view under that point.
		activity().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		activity().getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/**
	 * The activity in front made again, as Android does on a turn of the screen (its retained
	 * fragments kept), or, when the app was killed in the background, from its saved state.
	 */
	public void recreate(boolean killed) {
		// The top of the task must be one of the app's activities, or the cast fails.
		ActivityController<?> controller = (ActivityController<?>) top();
		if (killed) {
			Bundle state = new Bundle();
			moveTo(controller, STOPPED);
			controller.saveInstanceState(state);
			moveTo(controller, DESTROYED);
			// setup with the saved bundle creates, starts, restores and resumes a new instance of
			// the same class with the same intent, hence the RESUMED state.
			controller = Robolectric.buildActivity(controller.get().getClass(), controller.getIntent()).setup(state);
			task.set(task.size() - 1, controller);
			states.put(controller, RESUMED);
		} else {
			// Without a kill, the controller recreates the activity in place, and the task keeps
			// the same entry.
			controller.recreate();
		}
		settle();
	}

	/** The text of the page a web view was given (Robolectric's draw nothing), without its head. */
	private static String page(WebView view) {
		// The load data is URL-decoded, its head removed ((?s) lets . match across line breaks),
		// and the HTML turned into plain text.
		return Html.fromHtml(Uri.decode(shadowOf(view).getLastLoadData().data).replaceAll("(?s)<head>.*</head>", "")).toString().trim();
	}
}
