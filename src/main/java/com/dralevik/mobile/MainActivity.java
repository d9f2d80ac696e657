/*
 * Hosts every screen of the app in one activity: it builds a fixed frame of header, scrolling
 * content area and bottom navigation, and the screen helpers call show() to swap a page into that
 * frame along with its back action and selected tab. Sign-in, sign-out, push and app links,
 * payment returns, picker and camera results, and permission answers all arrive here and are
 * routed to the matching screen. Driver duty is shown through a header switch that mirrors
 * DriverDutyService state. Background work runs on two thread pools, and results are delivered on
 * the UI thread only while the activity is not destroyed.
 */
package com.dralevik.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MainActivity extends Activity {
	/**
	 * Compile-time flags built from fixed strings decide which screens are created and which
	 * navigation is shown; with APP as written, CUSTOMER is true and OFFICE and OWNER are false.
	 */
	static final String APP = "customer";
	static final boolean BUSINESS = "com.dralevik.cabs.business".equals("com.dralevik.cabs.business");
	static final String PUSH_AUDIENCE = BUSINESS ? "business" : "customer";
	static final boolean CUSTOMER = "customer".equals(APP);
	static final boolean OFFICE = "office".equals(APP);
	static final boolean OWNER = "owner".equals(APP);
	/**
	 * Request codes for results handled in onActivityResult and onRequestPermissionsResult; they
	 * share those callbacks with codes from other screens, so each value must be unique.
	 */
	private static final int SELECT_DOCUMENT = 302;
	private static final int EXPORT_DOCUMENT = 303;
	private static final int CAPTURE_RECEIPT = 304;
	private static final int DUTY_LOCATION_PERMISSION = 314;
	/**
	 * Set in onResume and cleared in onPause only if it still points at this instance, so the
	 * static callbacks below reach just the visible activity and never keep a destroyed one alive.
	 */
	private static WeakReference<MainActivity> active = new WeakReference<>(null);
	/**
	 * Map work and general calls each get their own pool, so a burst of map requests cannot hold
	 * up account or trip requests, and the reverse.
	 */
	private final ExecutorService mapWorkers = Executors.newFixedThreadPool(3);
	private final ExecutorService workers = Executors.newFixedThreadPool(4);
	AppUi ui;
	DralevikApi api;
	PushAlerts push;
	AlertInbox inbox;
	private AccountScreen accounts;
	BusinessScreen business;
	private TripsScreen trips;
	private TeamScreen team;
	private BookScreen booking;
	private Switch dutySwitch;
	/**
	 * pendingPassengerShare holds a sharing session that is waiting for the location permission
	 * answer; onRequestPermissionsResult starts it or drops it.
	 */
	PassengerPickupSharing passengerSharing, pendingPassengerShare;
	private LinearLayout nameArea, navigation; private TextView nameLabel;
	private ImageView headerPhoto; private String currentPhoto = "";
	private JSONObject profile;
	/**
	 * Run by onBackPressed before any other rule; each show() call replaces it, and null falls
	 * through to the tab-based rules.
	 */
	private Runnable back;
	private String tab;
	/**
	 * Holds the caller's handler across the picker or camera round trip; each result path reads it
	 * and clears it, so a handler fires at most once.
	 */
	private Consumer<Uri> fileResult;
	private Uri receiptCapture;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate, so an export started before the
	 * activity is recreated can still be copied when the document result arrives.
	 */
	private String exportPath, exportType;
	/**
	 * closed is set in onDestroy and makes submit drop late results; resumed is true only between
	 * onResume and onPause.
	 */
	private boolean closed, resumed;
	/**
	 * askingDutyPermission records the member key while the duty location prompt is open; on a
	 * grant it moves to requestedDuty, which preparePermissions consumes once.
	 */
	private String askingDutyPermission, requestedDuty;
	/**
	 * Action to run after the next sign-in; resumeAgency is compared by identity to tell an agency
	 * sign-in from a booking continuation.
	 */
	private Runnable afterBookingSignIn;
	private FrameLayout content;
	private ScrollView scroll;
	private View standardHeader; private View headerRule;
	/**
	 * Registered with DriverDutyService on resume and removed on pause; it must be this one
	 * instance so removeObserver matches what observe added.
	 */
	private final Runnable dutyChanged = () -> {
		updateDutySwitch();
		if (team != null)
			team.home.dutyChanged();
	};
	// Single instance so a pending agency sign-in can be recognised by identity.
	private final Runnable resumeAgency = this::showAgencyAccount;
	ScrollView drivingViewport() {
		return scroll;
	}
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		ui = new AppUi(this);
		api = new DralevikApi(this);
		push = new PushAlerts(this);
		inbox = new AlertInbox(this);
		accounts = new AccountScreen(this);
		if (BUSINESS)
			business = new BusinessScreen(this);
		trips = CUSTOMER ? new TripsScreen(this, saved) : null;
		team = CUSTOMER ? null : new TeamScreen(this);
		exportPath = saved == null ? null : saved.getString("exportPath");
		exportType = saved == null ? null : saved.getString("exportType");
		setupFrame();
		booking = CUSTOMER || OFFICE ? new BookScreen(this) : null;
		// Puts back the same resumeAgency instance, so the identity check below and in signedIn
		// recognises the restored agency sign-in.
		if (CUSTOMER && saved != null && saved.getBoolean("agencySignIn"))
			afterBookingSignIn = resumeAgency;
		if (BUSINESS && api.hasSession())
			refreshProfile();
		if (openAppLink(getIntent()))
			return;
		if (afterBookingSignIn == resumeAgency) {
			accounts.signIn(false, true);
			return;
		}
		if (CUSTOMER)
			showBook();
		else
			team.enter();
	}
	private void setupFrame() {
		getWindow().setStatusBarColor(Color.WHITE);
		getWindow().setNavigationBarColor(Color.WHITE);
		getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
						| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		LinearLayout app = ui.column();
		app.setBackgroundColor(Color.WHITE);
		// From Android 15 the root pads itself by the system bar and cutout insets. The bottom
		// takes the larger of the navigation bar and the keyboard, e.g. a 48 px bar with an 800 px
		// keyboard pads 800 px, which keeps fields above the keyboard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
			app.setOnApplyWindowInsetsListener((view, insets) -> {
				Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
						| WindowInsets.Type.displayCutout());
				Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
				view.setPadding(bars.left, bars.top, bars.right,
						Math.max(bars.bottom, keyboard.bottom));
				return insets;
			});
		setContentView(app);
		// Asked again after setContentView, so the listener runs now that the root is attached.
		app.requestApplyInsets();
		LinearLayout header = ui.column();
		header.setBackgroundColor(CUSTOMER ? Color.WHITE : AppUi.DARK);
		ui.pad(header, 14, 8, 14, 8);
		LinearLayout brand = ui.row();
		ui.add(header, brand, 0);
		ImageView mark = new ImageView(this);
		mark.setImageResource(R.drawable.dralevik_mark);
		mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		brand.addView(mark, new LinearLayout.LayoutParams(ui.dp(35), ui.dp(35)));
		TextView name = ui.heading(getString(R.string.app_name), 24);
		if (!CUSTOMER)
			name.setTextColor(Color.WHITE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			name.setAccessibilityHeading(false);
		LinearLayout.LayoutParams nameWeight =
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		nameWeight.setMarginStart(ui.dp(6));
		nameArea = ui.row();
		nameLabel = name;
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		headerPhoto = new ImageView(this);
		headerPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		headerPhoto.setBackground(ui.rounded(AppUi.LIGHT_TEAL, 0, 24));
		headerPhoto.setClipToOutline(true);
		headerPhoto.setVisibility(View.GONE);
		LinearLayout.LayoutParams photoSize =
				new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32));
		photoSize.setMarginEnd(ui.dp(6));
		nameArea.addView(headerPhoto, photoSize);
		nameArea.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		brand.addView(nameArea, nameWeight);
		// The duty switch exists only in team apps that are not office apps, and stays hidden
		// until updateDutySwitch finds a driving member. Below 520 dp width it goes on its own
		// line under the brand row instead of beside the name.
		if (!CUSTOMER && !OFFICE) {
			dutySwitch = new Switch(this);
			dutySwitch.setTextSize(14);
			dutySwitch.setTextColor(Color.WHITE);
			dutySwitch.setSwitchPadding(ui.dp(8));
			dutySwitch.setMinimumHeight(ui.dp(48));
			dutySwitch.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
			// A ColorStateList uses the first state set that matches, so the checked entry must
			// come before the empty fallback set.
			dutySwitch.setTrackTintList(new ColorStateList(
					new int[][] { { android.R.attr.state_checked }, new int[0] },
					new int[] { 0xFF039A9B, 0xFF506283 }));
			dutySwitch.setVisibility(View.GONE);
			dutySwitch.setOnClickListener(ignored -> toggleDuty());
			if (getResources().getConfiguration().screenWidthDp < 520)
				header.addView(dutySwitch, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			else
				brand.addView(dutySwitch);
		}
		if (!BUSINESS)
			brand.addView(inbox.tools(false));
		app.addView(header);
		ui.rule(app, 0);
		// The last child of app right after ui.rule is kept as headerRule, so show() and
		// customerTripViewport can hide it together with the header.
		standardHeader = header;
		headerRule = app.getChildAt(app.getChildCount() - 1);
		scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.setBackgroundColor(Color.WHITE);
		content = new FrameLayout(this);
		// Lets show() move focus onto the container, so focus and the keyboard leave fields of the
		// page being replaced.
		content.setFocusableInTouchMode(true);
		ui.pad(content, 17, 18, 17, 25);
		scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 makes the scroll area take all space between the header and
		// the navigation bar.
		app.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		ui.rule(app, 0);
		navigation = ui.row(); ui.pad(navigation, 5, 5, 5, 4);
		app.addView(navigation);
	}
	void businessSignIn(boolean agency) {
		accounts.signIn(false, agency);
	}
	void showBook() {
		// With a session the customer home loads the profile first to pick personal or company
		// booking; without one the public booking home opens.
		if (BUSINESS) { business.enter(); return; }
		afterBookingSignIn = null;
		if (booking == null)
			return;
		if (CUSTOMER && api.hasSession())
			openCustomerHome(null);
		else
			booking.home();
	}
	void showAgencyAccount() { if (CUSTOMER) new AgencyScreen(this).open(); }
	/**
	 * Marks the sign-in as an agency one, so signedIn opens the agency account afterwards instead
	 * of the booking home.
	 */
	void agentSignIn(boolean register) { afterBookingSignIn = resumeAgency; if (register) accounts.agencyRegister(); else accounts.signIn(false, true); }
	void showAgencyBookings() { if (CUSTOMER) trips.agencyList(); }
	void newAgencyTrip(String agency) { if (CUSTOMER) booking.forAgency(agency); }
	void agencyTrip(String id) { if (CUSTOMER) trips.agencyDetails(id); }
	void showCompanyAccount() { if (trips != null) trips.company(); }
	void newCompanyTrip() { if (CUSTOMER) booking.forCompany(); }
	void customerTrip(String id, boolean corporate) { trips.details(id, corporate); }
	void notificationSettings() {
		LinearLayout page = ui.column();
		ui.add(page, ui.button("Back to account", false,
				this::showAccount), 0);
		ui.add(page, ui.heading("Notifications", 28), 12);
		// The page passes itself as the refresh callback, so any change in the push control
		// rebuilds this screen with the new state.
		push.control(page, this::notificationSettings);
		if (PushAlerts.permissionGranted(this))
			ui.add(page, ui.button("Android notification settings", false,
					() -> push.enable(this::notificationSettings)), 8);
		show(page, "account", this::showAccount);
	}
	void showCustomerWallet() { if (trips != null) trips.wallet(); }
	void newOfficeTrip(boolean receipt) { if (OFFICE && team.canBook()) booking.forOffice(receipt); }
	void newTripFor(JSONObject customer) { if (OFFICE && team.canBook()) booking.forCustomer(customer); }
	void showTrips() { afterBookingSignIn = null; if (BUSINESS) business.bookings(); else if (CUSTOMER) trips.list(); else team.trips.list(); }
	void showAccount() { afterBookingSignIn = null; if (BUSINESS) business.account(); else if (CUSTOMER) accounts.home(); else team.account(); }
	void accountSettings() { accounts.settings(); }
	void showBookingStep(LinearLayout page, Runnable back) {
		show(page, "book", back);
	}
	void showBookingPlanner(LinearLayout page, Runnable back) {
		show(page, "book", back, CUSTOMER);
	}
	/**
	 * Maps 0 to "book", 1 to "trips" and any other value to "account". The scroll offset is posted
	 * because the new page has not been laid out yet, so scrolling now would be clamped.
	 */
	void show(LinearLayout page, int section, int scroll) {
		show(page, section == 0 ? "book" : section == 1 ? "trips" : "account", null);
		if (scroll != 0)
			this.scroll.post(() -> this.scroll.scrollTo(0, scroll));
	}
	void show(LinearLayout page, String tab, Runnable back) {
		show(page, tab, back, false);
	}
	private void show(LinearLayout page, String tab, Runnable back,
			boolean full) {
		// Full pages keep pickup tracking running, since the planner stays on the booking flow;
		// every other page pauses it.
		if (booking != null) {
			booking.cancelSuggestions();
			if (!full)
				booking.pausePickup();
		}
		hideKeyboard();
		boolean chooser = BUSINESS && "workspace-chooser".equals(tab);
		standardHeader.setVisibility(full || chooser ? View.GONE : View.VISIBLE);
		headerRule.setVisibility(full || chooser ? View.GONE : View.VISIBLE);
		scroll.setBackgroundColor(Color.WHITE);
		// Padding by page kind: none for the workspace chooser, tight for full pages and "home",
		// and the standard frame padding otherwise.
		if (chooser)
			ui.pad(content, 0, 0, 0, 0);
		else if (full)
			ui.pad(content, 12, 9, 12, 23);
		else if ("home".equals(tab))
			ui.pad(content, 4, 2, 4, 6);
		else
			ui.pad(content, 17, 18, 17, 25);
		// A view can have only one parent, and addView throws IllegalStateException otherwise, so
		// a page reused from another container is detached first.
		ViewGroup parent = (ViewGroup) page.getParent();
		if (parent != null)
			parent.removeView(page);
		content.removeAllViews();
		content.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		content.requestFocus();
		this.back = back;
		this.tab = tab;
		updateIdentity();
		inbox.paint();
		updateDutySwitch();
		updateNavigation();
		// Reset once now and again after layout, since the first call can run against the old
		// content height; the second is skipped if the page was already replaced.
		scroll.scrollTo(0, 0);
		scroll.post(() -> {
			if (page.isAttachedToWindow())
				scroll.scrollTo(0, 0);
		});
		if (full)
			page.post(this::preparePermissions);
	}
	int workspaceHeight() {
		return scroll.getHeight();
	}
	/**
	 * Hides the header and strips the side padding without changing the tab or back action; the
	 * caller then controls scrolling through the returned view.
	 */
	ScrollView customerTripViewport() {
		standardHeader.setVisibility(View.GONE);
		headerRule.setVisibility(View.GONE);
		ui.pad(content, 0, 0, 0, 16);
		return scroll;
	}
	boolean canUsePermissions() {
		// Permission prompts and dialogs are shown only while the activity is resumed, focused and
		// not finishing.
		return resumed && hasWindowFocus() && !isFinishing();
	}
	/**
	 * Shows at most one system prompt per pass. When push permission is requested, the pass stops,
	 * and later passes from onResume, focus changes and permission results move on to pickup
	 * location, the duty explanation and a pending duty start.
	 */
	private void preparePermissions() {
		if (!canUsePermissions())
			return;
		if (push.requestPermissionOnce())
			return;
		if (booking != null)
			booking.preparePickup();
		if (team != null && team.drives() && api.hasSession())
			offerDutyPermission();
		// requestedDuty is consumed once and starts duty only if the same member is still signed
		// in, e.g. after an account switch during the prompt it is dropped.
		if (requestedDuty != null && team != null && team.drives()) {
			String member = requestedDuty;
			requestedDuty = null;
			if (member.equals(team.memberKey()))
				startDuty();
		}
	}
	/**
	 * Stops a running duty service when it belongs to another member or the current member no
	 * longer drives, then refreshes the switch and any pending prompts.
	 */
	void driverAccessChanged() {
		if (dutySwitch == null)
			return;
		String active = DriverDutyService.member();
		if (!active.isEmpty() && (!team.drives()
				|| !active.equals(team.memberKey())))
			DriverDutyService.stop();
		updateDutySwitch();
		preparePermissions();
	}
	/**
	 * current means the service runs for this member. Not current gives an enabled, unchecked "Off
	 * duty"; current but not yet on duty gives a disabled "Starting…"; current and on duty gives
	 * an enabled, checked "On duty".
	 */
	private void updateDutySwitch() {
		if (dutySwitch == null || team == null)
			return;
		String member = team.memberKey();
		boolean visible = team.drives() && api.hasSession() && !member.isEmpty();
		dutySwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (!visible)
			return;
		boolean current = DriverDutyService.member().equals(member);
		boolean onDuty = current && DriverDutyService.onDuty();
		dutySwitch.setChecked(onDuty);
		dutySwitch.setEnabled(!current || onDuty);
		dutySwitch.setText(onDuty ? "On duty" : current ? "Starting…" : "Off duty");
	}
	void enableJourneyLocation() {
		// Does nothing when already on duty or when the service is starting for this member, so
		// repeated journey requests do not toggle duty off.
		if (team == null || !team.drives() || DriverDutyService.onDuty()
				|| team.memberKey().equals(DriverDutyService.member()))
			return;
		toggleDuty();
	}
	/**
	 * Counts every gesture start in the window; interactionCount exposes the running total.
	 */
	private long touches;
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
			touches++;
		return super.dispatchTouchEvent(event);
	}
	long interactionCount() { return touches; }
	void watchForPickup(View button, LinearLayout journey,
			boolean offerWalking, boolean manual) {
		trips.watchApproach(button, true, offerWalking, journey, manual);
	}
	private void toggleDuty() {
		// A Switch flips its own checked state before the click listener runs, so the switch is
		// first reset from the service state and then changed only through the service.
		updateDutySwitch();
		if (!team.drives())
			return;
		if (DriverDutyService.onDuty()) {
			DriverDutyService.stop(true);
			return;
		}
		if (DeviceLocation.allowed(this)) {
			startDuty();
			return;
		}
		if (offerDutyPermission())
			return;
		new AlertDialog.Builder(this)
				.setMessage(
						"Turn on location access to go on duty.")
				.setPositiveButton("Settings", (dialog, which) -> open(
						DeviceLocation.appSettings(this)))
				.setNegativeButton("Cancel", null).show();
	}
	/**
	 * Shown at most once per install: the flag is stored before the dialog appears, so dismissing
	 * with "Later" also counts. Returns true when the dialog was shown, which ends toggleDuty's
	 * fallback.
	 */
	private boolean offerDutyPermission() {
		SharedPreferences memory = getSharedPreferences("dralevik_location",
				MODE_PRIVATE);
		if (memory.getBoolean("duty_explained", false))
			return false;
		memory.edit().putBoolean("duty_explained", true).apply();
		new AlertDialog.Builder(this)
				.setTitle("Location for driving")
				.setMessage(
						"While you’re on duty, dispatch can see your location, including in the background. "
						+ "Your assigned passenger can see it after you head to pickup and during their trip. "
						+ "You start off duty.")
				.setPositiveButton(DeviceLocation.allowed(this) ? "Got it"
						: "Allow location", (dialog, which) -> {
					if (!DeviceLocation.allowed(this))
						DeviceLocation.requestOnce(this,
								DUTY_LOCATION_PERMISSION);
				})
				.setNegativeButton("Later", null).show();
		return true;
	}
	private void startDuty() {
		if (!team.drives() || !api.hasSession())
			return;
		// The member key is kept so the permission result can resume duty for that member. When
		// requestOnce reports it cannot ask again, the app settings open instead.
		if (!DeviceLocation.allowed(this)) {
			askingDutyPermission = team.memberKey();
			if (!DeviceLocation.requestOnce(this,
					DUTY_LOCATION_PERMISSION)) {
				askingDutyPermission = null;
				toast("Allow location in Android settings to go on duty.");
				open(DeviceLocation.appSettings(this));
			}
			return;
		}
		LocationManager manager =
				getSystemService(LocationManager.class);
		// Permission alone is not enough; the device location services must also be on before the
		// service starts.
		if (!DeviceLocation.enabled(manager)) {
			toast("Turn on your phone’s location services to go on duty.");
			open(new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			return;
		}
		DriverDutyService.start(this, team.memberKey());
	}
	/**
	 * Tab ids are compared with the current tab in addTab to mark the selected item, and the bar
	 * hides when no tab was added, as on the workspace chooser.
	 */
	private void updateNavigation() {
		navigation.removeAllViews();
		if (BUSINESS) {
			if (!"workspace-chooser".equals(tab)) {
				if (api.hasSession()) {
					addTab("Workspace", "home", "book", business::enter);
					addTab("Bookings", "calendar", "trips", business::bookings);
					addTab("Account", "user", "account", business::account);
				} else
					addTab("Switch workspace", "user", "switch", business::chooser);
			}
		} else if (CUSTOMER) {
			addTab("Home", "home", "book", this::showBook);
			addTab("My trips", "calendar", "trips", this::showTrips);
			addTab("Account", "user", "account", this::showAccount);
		} else
			team.navigation();
		navigation.setVisibility(
				navigation.getChildCount() == 0 ? View.GONE : View.VISIBLE);
	}
	void addTab(String text, String icon, String id, Runnable action) {
		// Each item gets weight 1, so all tabs share the bar width equally.
		boolean selected = id.equals(tab);
		LinearLayout item = ui.column();
		item.setGravity(Gravity.CENTER);
		ui.pad(item, 2, 3, 2, 4);
		item.setBackground(ui.touch(Color.WHITE, 0, 12));
		item.setMinimumHeight(ui.dp(51));
		item.addView(ui.iconTile(icon, selected ? AppUi.LIGHT_TEAL : Color.WHITE,
				selected ? AppUi.TEAL : AppUi.MUTED, 33));
		TextView label = ui.text(text, 12, selected ? AppUi.TEAL : AppUi.MUTED,
				selected);
		label.setGravity(Gravity.CENTER);
		item.addView(label);
		item.setSelected(selected);
		item.setContentDescription(text);
		item.setFocusable(true);
		item.setOnClickListener(ignored -> action.run());
		navigation.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}
	void scrollTo(View target) {
		// offsetDescendantRectToMyCoords throws for a view outside the scroll tree, so detached
		// targets are skipped; the target's top is then converted into scroll coordinates.
		if (!target.isAttachedToWindow())
			return;
		Rect position = new Rect(0, 0,
				target.getWidth(), target.getHeight());
		scroll.offsetDescendantRectToMyCoords(target, position);
		scroll.smoothScrollTo(0, position.top);
	}
	void focus(View field) {
		field.requestFocus();
		// The 160 ms delay lets focus settle before the keyboard is asked for, and it is skipped
		// if the field was removed or lost focus meanwhile.
		field.postDelayed(() -> {
			if (field.isAttachedToWindow() && field.hasFocus())
				((InputMethodManager) getSystemService(
						INPUT_METHOD_SERVICE)).showSoftInput(field,
								InputMethodManager.SHOW_IMPLICIT);
		}, 160);
	}
	void hideKeyboard() {
		View field = getCurrentFocus();
		if (field != null)
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}
	JSONObject profile() { return profile; }
	/**
	 * Priority: no session gives ""; team apps use the team name; a business agency uses
	 * agencyName; a corporate profile uses the company; otherwise the first name from firstName,
	 * falling back to profile.name.
	 */
	String accountName() {
		if (!api.hasSession())
			return "";
		if (!CUSTOMER)
			return team == null ? "" : team.displayName();
		if (profile == null)
			return "";
		JSONObject company = profile.optJSONObject("corporate");
		if (BUSINESS && business.agency())
			return profile.optString("agencyName");
		if (company != null)
			return company.optString("company");
		JSONObject person = profile.optJSONObject("profile");
		return ProfilePhotos.firstName(profile.optString("firstName",
				person == null ? "" : person.optString("name")));
	}
	String portraitUrl() {
		if (!api.hasSession())
			return "";
		if (!CUSTOMER)
			return team == null ? "" : team.photoUrl();
		// isNull catches a JSON null photoUrl, for which optString would return the text "null".
		if (profile == null || BUSINESS || profile.optJSONObject("corporate") != null
				|| profile.isNull("photoUrl"))
			return "";
		return profile.optString("photoUrl");
	}
	private void updateIdentity() {
		String text = accountName();
		// An empty name falls back to the app name at size 24 and makes the name area inert. The
		// photo is reloaded only when the URL differs from the last one shown.
		nameLabel.setText(text.isEmpty() ? getString(R.string.app_name) : text);
		nameLabel.setTextSize(text.isEmpty() ? 24 : 20);
		nameArea.setOnClickListener(text.isEmpty() ? null : view -> showAccount());
		nameArea.setFocusable(!text.isEmpty());
		String url = portraitUrl();
		if (!url.equals(currentPhoto)) {
			currentPhoto = url;
			ProfilePhotos.show(this, headerPhoto, url);
		}
	}
	void setProfile(JSONObject value) {
		profile = value;
		updateIdentity();
	}
	TeamScreen team() { return team; }
	private void refreshProfile() {
		// Errors are ignored, so the header keeps its previous identity.
		async(() -> api.get("customer/me"), this::setProfile, ignored -> {});
	}
	void signedIn(boolean openTrips) {
		// Business sign-in resets push registration and runs a pending booking continuation, but
		// not the agency marker, which only customer sign-in handles.
		if (BUSINESS) {
			push.clear();
			push.refresh(true);
			Runnable pending = afterBookingSignIn; afterBookingSignIn = null;
			if (pending != null && pending != resumeAgency) pending.run();
			else business.enter();
			refreshProfile();
			return;
		}
		inbox.reset();
		inbox.poll();
		push.refresh(true);
		if (!CUSTOMER) {
			team.enter();
			return;
		}
		// A pending agency sign-in opens the agency account; any other pending action runs after
		// the profile loads; otherwise trips or the customer home.
		Runnable pending = afterBookingSignIn;
		afterBookingSignIn = null;
		if (pending == resumeAgency) {
			showAgencyAccount();
			return;
		}
		if (pending != null) {
			openCustomerHome(pending);
			return;
		}
		if (openTrips) {
			showTrips();
			refreshProfile();
			return;
		}
		openCustomerHome(null);
	}
	private void openCustomerHome(Runnable pending) {
		LinearLayout page = ui.column();
		TextView text = ui.text("Loading your booking account…", 16,
				AppUi.MUTED, false);
		ui.add(page, text, 10);
		show(page, "book", null);
		async(() -> api.get("customer/me"), account -> {
			// The result is ignored if the user has already moved to another page.
			if (page.getParent() != content)
				return;
			setProfile(account);
			JSONObject company = account.optJSONObject("corporate");
			// Company accounts ignore the pending action and route by role: accountants see the
			// company account, everyone else books a company trip.
			if (company == null && pending != null) {
				pending.run();
				return;
			}
			if (company == null)
				booking.home();
			else if ("accountant".equals(company.optString("role")))
				showCompanyAccount();
			else
				newCompanyTrip();
		}, error -> {
			if (page.getParent() != content)
				return;
			// A 401 drops the stored session and shows the signed-out booking home; other errors
			// show the message with a retry that keeps the same pending action.
			if (unauthorized(error)) {
				api.forget();
				profile = null;
				booking.home();
			} else {
				text.setText(message(error));
				ui.add(page, ui.button("Try again", true,
						() -> openCustomerHome(pending)), 8);
			}
		});
	}
	void signInForTrips() {
		afterBookingSignIn = null;
		if (BUSINESS) {
			business.enter();
			return;
		}
		accounts.signIn(true);
	}
	void signIn() {
		afterBookingSignIn = null;
		accounts.signIn(false);
	}
	void signInForBooking(Runnable next) {
		afterBookingSignIn = next;
		accounts.signIn(false, BUSINESS && business.agency());
	}
	void signOut(View screen, TextView status) {
		status.setText("Signing out…");
		if (team != null)
			team.stopSharing();
		// The push token is taken before local state is cleared, so the server call can still
		// unregister it.
		String token = push.clear();
		// Local cleanup runs whether the server call succeeds or fails, and navigation happens
		// only if the sign-out screen is still showing.
		Runnable local = () -> {
			GoogleLogin.clear(this);
			api.forget();
			inbox.reset();
			if (trips != null)
				trips.clearApproach();
			profile = null;
			if (team != null)
				team.signedOut();
			if (screen.isAttachedToWindow()) {
				if (BUSINESS) business.chooser();
				else accounts.signIn(false);
			}
		};
		async(() -> {
			push.unregister(token);
			String nativePath = OFFICE ? "office-auth/" : "account-auth/";
			return api.post(nativePath + "sign-out", DralevikApi.object("app", APP));
		}, ignored -> local.run(), ignored -> local.run());
	}
	boolean isForeground() { return resumed && !isFinishing(); }
	/**
	 * Runs on the caller's thread and forwards only while the activity is in the foreground and
	 * the member drives.
	 */
	static void driverLocationChanged(Location location) {
		MainActivity activity = active.get();
		if (activity != null && activity.isForeground()
				&& activity.team != null && activity.team.drives())
			activity.team.home.locationChanged(location);
	}
	static void receivedDriverOffer(String offer) {
		MainActivity activity = active.get();
		if (activity != null)
			activity.runOnUiThread(() -> {
				if (activity.isForeground() && activity.team != null
						&& activity.team.drives())
					activity.team.home.incoming(offer);
			});
	}
	<T> void mapAsync(Callable<T> work, Consumer<T> show,
			Consumer<Exception> fail) {
		submit(mapWorkers, work, show, fail);
	}
	<T> void async(Callable<T> work, Consumer<T> show, Consumer<Exception> fail) {
		submit(workers, work, show, fail);
	}
	/**
	 * Work submitted after onDestroy is dropped. Results and any exception from the work are
	 * posted to the UI thread and dropped if the activity closed in the meantime.
	 */
	private <T> void submit(ExecutorService pool, Callable<T> work,
			Consumer<T> show, Consumer<Exception> fail) {
		if (closed)
			return;
		pool.submit(() -> {
			try {
				T value = work.call();
				runOnUiThread(() -> { if (!closed) show.accept(value); });
			} catch (Exception error) {
				runOnUiThread(() -> { if (!closed) fail.accept(error); });
			}
		});
	}
	static String message(Exception error) {
		// Request errors and IllegalArgumentException, such as readFile's size limit, carry text
		// meant for the user; connection failures and anything else get fixed wording.
		if (error instanceof DralevikApi.RequestError
				|| error instanceof IllegalArgumentException)
			return error.getMessage();
		if (error instanceof IOException)
			return "Could not connect to Dralevik. Please try again.";
		return "Dralevik could not load this information. Please try again.";
	}
	static boolean unauthorized(Exception error) {
		return error instanceof DralevikApi.RequestError
				&& ((DralevikApi.RequestError) error).status == 401;
	}
	/**
	 * English-India formatting with at most one decimal, e.g. 12.34 becomes "12.3" and 3.0 becomes
	 * "3".
	 */
	static String distance(double kilometres) {
		NumberFormat format = NumberFormat
				.getNumberInstance(new Locale("en", "IN"));
		format.setMaximumFractionDigits(1);
		return format.format(kilometres);
	}
	void dial(String raw) {
		// Removes parentheses, spaces, dots and hyphens, then needs an optional plus and 7 to 16
		// digits, e.g. "(022) 555-0100" becomes "0225550100"; anything else is ignored silently.
		String number = raw.replaceAll("[() .-]", "");
		if (number.matches("\\+?[0-9]{7,16}"))
			open(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
	void open(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException error) {
			toast("No app is available for that action.");
		}
	}
	void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	void chooseFile(String[] types, Consumer<Uri> resultHandler) {
		fileResult = resultHandler;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
		startActivityForResult(intent, SELECT_DOCUMENT);
	}
	void chooseReceiptPhoto(Consumer<Uri> resultHandler) {
		new AlertDialog.Builder(this).setTitle("Expense slip")
				.setItems(new String[] { "Take a photo", "Choose an image" },
						(dialog, choice) -> {
					// Choice 1 reuses the document picker with image types; choice 0 has the
					// camera write into a new cache file exposed through the app's ".receipts"
					// FileProvider authority.
					if (choice == 1) {
						chooseFile(new String[] { "image/jpeg",
								"image/png", "image/webp" },
								resultHandler);
						return;
					}
					try {
						File directory = new File(getCacheDir(),
								"receipt-photos");
						if (!directory.isDirectory()
								&& !directory.mkdirs())
							throw new IOException(
									"Cannot save the camera photo.");
						File file = File.createTempFile("receipt-",
								".jpg", directory);
						receiptCapture = FileProvider.getUriForFile(this,
								getPackageName() + ".receipts", file);
						Intent camera = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE)
								.putExtra(MediaStore.EXTRA_OUTPUT,
										receiptCapture)
								.addFlags(Intent
										.FLAG_GRANT_READ_URI_PERMISSION
										| Intent
												.FLAG_GRANT_WRITE_URI_PERMISSION);
						// Grant flags apply to the intent's data or clip data, so the output URI
						// is also set as clip data for the camera app to receive write access.
						camera.setClipData(ClipData.newRawUri(
								"Receipt photo", receiptCapture));
						fileResult = resultHandler;
						startActivityForResult(camera, CAPTURE_RECEIPT);
					} catch (Exception error) {
						// Any failure clears the pending state, so a later result cannot reach
						// this handler.
						receiptCapture = null;
						fileResult = null;
						toast("Camera unavailable. Choose an image to "
								+ "attach the slip.");
					}
				}).show();
	}
	/**
	 * Reads in 8 KB blocks and fails as soon as the total would pass maximum, e.g. with a
	 * 10,000-byte limit a 12,000-byte file fails on its second block.
	 */
	byte[] readFile(Uri uri, int maximum) throws IOException {
		try (InputStream input = getContentResolver().openInputStream(uri);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			if (input == null)
				throw new IOException("File unavailable.");
			byte[] block = new byte[8192];
			int read;
			while ((read = input.read(block)) != -1) {
				if (bytes.size() + read > maximum)
					throw new IllegalArgumentException("This file exceeds the upload limit.");
				bytes.write(block, 0, read);
			}
			return bytes.toByteArray();
		}
	}
	/**
	 * Only the source path and type are kept; the copy starts when the document result comes back
	 * in onActivityResult.
	 */
	void exportFile(String path, String name, String type) {
		exportPath = path;
		exportType = type;
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.setType(type);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.putExtra(Intent.EXTRA_TITLE, name);
		startActivityForResult(intent, EXPORT_DOCUMENT);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		openAppLink(intent);
	}
	/**
	 * Handles push trip extras, payment-return links and verification links, in that order. Each
	 * handled intent is replaced with a plain one, so recreating the activity does not handle it
	 * again; false lets onCreate open the default screen.
	 */
	private boolean openAppLink(Intent intent) {
		if (intent != null && intent.hasExtra("dralevik_trip")) {
			if (BUSINESS) {
				setIntent(new Intent(this, MainActivity.class));
				business.bookings();
				return true;
			}
			String id = intent.getStringExtra("dralevik_trip");
			// An empty id means the alerts list rather than one trip; an id that fails validation
			// leaves the intent unhandled.
			if (id != null && (id.isEmpty()
					|| TeamTrips.validId(id))) {
				boolean company = intent.getBooleanExtra(
						"dralevik_corporate", false);
				String leave = intent.getStringExtra(
						"dralevik_leave_request");
				String event = intent.getStringExtra("dralevik_alert_event");
				inbox.mark(event, company);
				setIntent(new Intent(this, MainActivity.class));
				// Without a session, sign-in comes first. Otherwise an empty id with a company
				// billing event opens the company account, an empty id opens alerts, an agency
				// billing event for this trip opens the agency trip, and the rest open trip
				// details or the team target.
				if (!api.hasSession())
					accounts.signIn(CUSTOMER);
				else if (CUSTOMER && company && id.isEmpty() && event != null && event.startsWith("billing-company-"))
					showCompanyAccount();
				else if (CUSTOMER && id.isEmpty())
					trips.alerts(company);
				else if (CUSTOMER && event != null && event.startsWith("billing-agency-" + id + "-"))
					agencyTrip(id);
				else if (CUSTOMER)
					trips.details(id, company);
				else
					team.openPushTarget(id, leave,
							intent.getBooleanExtra(
									"dralevik_driver_request", false));
				return true;
			}
			return false;
		}
		Uri link = intent == null ? null : intent.getData();
		if (CUSTOMER && link != null && "https".equals(link.getScheme())
				&& "www.cabs-app.example".equals(link.getHost())) {
			String path = BUSINESS ? "/mobile/business/payment-return/" : "/mobile/customer/payment-return/";
			if (path.equals(link.getPath())) {
				setIntent(new Intent(this, MainActivity.class));
				String account = link.getQueryParameter("account");
				// Business payment returns are handled only for corporate or agent accounts; other
				// values just enter the workspace.
				if (BUSINESS && !"corporate".equals(account) && !"agent".equals(account)) { business.enter(); return true; }
				if (BUSINESS) business.restorePaymentWorkspace(account);
				booking.paymentReturn(link.getQueryParameter("trip"),
						link.getQueryParameter("payment"), account);
				return true;
			}
		}
		AccountScreen.Verification verification =
				AccountScreen.Verification.from(link);
		if (verification == null)
			return false;
		accounts.setPassword(verification.email, verification.code, false);
		setIntent(new Intent(this, MainActivity.class));
		return true;
	}
	@Override
	protected void onActivityResult(int request, int result,
			Intent response) {
		super.onActivityResult(request, result, response);
		// Cancelled or empty results give null, which every branch below treats as nothing chosen.
		Uri data = result == RESULT_OK && response != null
				? response.getData() : null;
		// These codes, and the permission code below, come from other screens and must stay
		// distinct from the codes declared above.
		if (booking != null && request == PassengerContacts.PICK_PHONE)
			booking.contactResult(data);
		if (trips != null && request == 301)
			trips.saveInvoice(result, response);
		if (request == CAPTURE_RECEIPT) {
			Uri captured = receiptCapture;
			Consumer<Uri> resultHandler = fileResult;
			receiptCapture = null;
			fileResult = null;
			// Camera access to the file is revoked once it returns, whatever the result, and the
			// handler gets the URI only on success.
			if (captured != null)
				revokeUriPermission(captured,
						Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (result == RESULT_OK && captured != null
					&& resultHandler != null)
				resultHandler.accept(captured);
		}
		if (request == SELECT_DOCUMENT) {
			Consumer<Uri> resultHandler = fileResult;
			fileResult = null;
			if (data != null && resultHandler != null)
				resultHandler.accept(data);
		}
		if (request == EXPORT_DOCUMENT) {
			String path = exportPath;
			String type = exportType;
			exportPath = null;
			exportType = null;
			if (data == null || path == null)
				return;
			Uri destination = data;
			// The exported file streams from the API into the chosen document on a worker thread,
			// in 8 KB blocks, without being held in memory whole.
			async(() -> {
				try (InputStream input =
						api.openFile(path, type);
						OutputStream output =
								getContentResolver()
								.openOutputStream(destination)) {
					if (output == null)
						throw new IOException(
								"Could not save file.");
					byte[] block = new byte[8192];
					int read;
					while ((read = input.read(block)) != -1)
						output.write(block, 0, read);
				}
				return true;
			}, ignored -> toast("File saved."),
					error -> toast(message(error)));
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Only the agency marker survives recreation; other pending continuations cannot be stored
		// in a Bundle.
		state.putBoolean("agencySignIn", afterBookingSignIn == resumeAgency);
		if (trips != null) trips.saveState(state);
		state.putString("exportPath", exportPath);
		state.putString("exportType", exportType);
		super.onSaveInstanceState(state);
	}
	@Override
	public void onBackPressed() {
		// A page's own back action comes first. Then the business chooser exits, signed-out
		// business returns to the chooser, customer tabs return to Home, and drivers return to
		// their home screen before the app exits.
		if (back != null)
			back.run();
		else if (BUSINESS && "workspace-chooser".equals(tab))
			super.onBackPressed();
		else if (BUSINESS && !api.hasSession())
			business.chooser();
		else if (CUSTOMER && !"book".equals(tab))
			showBook();
		else if (team != null && team.drives()
				&& !"home".equals(tab))
			team.home.open();
		else
			super.onBackPressed();
	}
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		active = new WeakReference<>(this);
		if (!BUSINESS) inbox.resume();
		if (dutySwitch != null)
			DriverDutyService.observe(dutyChanged);
		updateDutySwitch();
		push.refresh(false);
		// Posted so the prompt runs after resume completes; canUsePermissions still needs window
		// focus, and onWindowFocusChanged gives a second chance.
		getWindow().getDecorView().post(this::preparePermissions);
	}
	@Override
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		if (focused && push != null)
			preparePermissions();
	}
	@Override
	protected void onPause() {
		resumed = false;
		if (passengerSharing != null)
			passengerSharing.stop();
		if (active.get() == this)
			active.clear();
		inbox.pause();
		if (dutySwitch != null)
			DriverDutyService.removeObserver(dutyChanged);
		if (booking != null)
			booking.pausePickup();
		super.onPause();
	}
	@Override
	public void onRequestPermissionsResult(int request,
			String[] permissions, int[] results) {
		super.onRequestPermissionsResult(request, permissions,
				results);
		push.permission(request);
		if (request == PassengerPickupSharing.PERMISSION && pendingPassengerShare != null) {
			PassengerPickupSharing sharing = pendingPassengerShare;
			pendingPassengerShare = null;
			if (DeviceLocation.allowed(this))
				sharing.start();
			else
				toast("Location sharing is off.");
		}
		if (booking != null)
			booking.pickupPermission(request);
		if (request == DUTY_LOCATION_PERMISSION) {
			// A grant hands the waiting member to requestedDuty, which the posted
			// preparePermissions pass then starts.
			if (DeviceLocation.allowed(this))
				requestedDuty = askingDutyPermission;
			else if (askingDutyPermission != null)
				toast("Location permission is needed while on duty.");
			askingDutyPermission = null;
		}
		getWindow().getDecorView().post(this::preparePermissions);
	}
	@Override
	protected void onDestroy() {
		// closed is set first so results already queued are dropped; shutdownNow also interrupts
		// work still running.
		closed = true;
		if (booking != null) booking.close();
		mapWorkers.shutdownNow();
		workers.shutdownNow();
		super.onDestroy();
	}
}
