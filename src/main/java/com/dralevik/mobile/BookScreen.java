/*
 * Drives the cab-booking flow. A planner page collects the service type, places, IST pickup date
 * and time, and extra options. A fare search posts the draft trip and lists vehicle options. A
 * checkout form gathers passenger contact details, and a submit step sends a booking request or
 * enquiry; separate pages handle payment returns and guest bookings. Planner choices live in
 * instance fields: plan() rebuilds the whole page and renderPlannerFields() rebuilds only the
 * form, and each rebuild bumps plannerRevision so late fare responses are dropped. The
 * MainActivity.OFFICE, CUSTOMER and BUSINESS flags choose which branches run.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateful controller whose fields outlive each page rebuild. Leaving the planner and returning
 * through plan() keeps the chosen places, dates and options; only home(), forAgency, forCompany,
 * forOffice, forCustomer and a successful send clear parts of that state.
 */
final class BookScreen {
    private final MainActivity app; private final AppUi ui;
    /**
     * NAMES, TAB, SERVICE_ICONS and SERVICES are parallel arrays indexed by the service constants
     * HOURLY (0) through MULTI_DAY (5). Reordering one means reordering all four, and
     * serviceButtons assumes TAB's length matches the number of services.
     */
    private static final String[] NAMES={"Hourly rental","City Pick / Drop","Airport Pick / Drop","Same-day return","One-way outstation","Multi-day package"};
    private static final String[] TAB={"Hourly\nrental","City\nPick / Drop","Airport\nPick / Drop","Same-day\nreturn","One-way\noutstation","Multi-day\npackage"};
    private static final String[] SERVICE_ICONS = {"clock","city","airport","return","route","calendar"};
    /**
     * SERVICES holds the tripType strings sent to the server and matched back in serviceName. CITY
     * and AIRPORT share one value, so an airport trip is recognised by the airportTransfer field
     * rather than by tripType.
     */
    private static final String[] SERVICES={"City Hourly","City Pick up/Drop","City Pick up/Drop","Out Station same day","Out station one way drop","Multi day Taxi package"};
    /**
     * SHORT_HOURLY_WINDOW is 2 hours in milliseconds.
     */
    private static final int HOURLY=0,CITY=1,AIRPORT=2,RETURN=3,ONE_WAY=4,MULTI_DAY=5,TEXT=InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,NUMBER=InputType.TYPE_CLASS_NUMBER,BOOK_TEAL=AppUi.TEAL,BOOK_LINE=AppUi.LINE,NAVY=AppUi.DARK;private static final long SHORT_HOURLY_WINDOW=7_200_000L;
    /**
     * Request keys for optional charges, sent as requestedInclusions. INCLUSION_LABELS and
     * includeCharge use the same index order.
     */
    private static final String[] INCLUSIONS={"toll","parking","permit"};
    private static final String[] INCLUSION_LABELS={"Toll","Parking","Interstate permit"};
    /**
     * DATE and CLOCK are for on-screen text only. TIME is the 24-hour format written into request
     * bodies and read back by LocalTime.parse; Locale.ROOT keeps its digits ASCII whatever the
     * device locale.
     */
    private static final DateTimeFormatter DATE=DateTimeFormatter.ofPattern("EEE, d MMM",Locale.ENGLISH),TIME=DateTimeFormatter.ofPattern("HH:mm",Locale.ROOT),CLOCK=DateTimeFormatter.ofPattern("h:mm a",Locale.ENGLISH);
    /**
     * Every "today" and "now" comparison for pickups uses this zone rather than the device zone,
     * so a phone set to another zone still schedules in India time. calendarMillis is the one
     * place that uses the device zone.
     */
    static final ZoneId IST=ZoneId.of("Asia/Kolkata");
    /**
     * withZone is required because an Instant carries no calendar fields. Formatting one with this
     * weekday/day/time pattern and no zone would throw.
     */
    private static final DateTimeFormatter OPENING_TIME=DateTimeFormatter.ofPattern("EEE, d MMM 'at' h:mm a 'IST'",Locale.ENGLISH).withZone(IST);

    /**
     * service starts on CITY. passengers only changes through choosePassengers, which limits it to
     * 1..100.
     */
    private int service=CITY,passengers=1;
    /**
     * airportPick true means the trip starts at the airport; false means it ends there. advanced
     * shows or hides the "Passengers & options" card for non-hourly, non-multi-day trips.
     */
    private boolean airportPick=true,advanced;
    /**
     * hourly and daily must be entries of hourlyPackages and dailyPackages; refreshConfig snaps
     * them back with activeValue. waiting holds the raw typed digits, and draft treats empty as
     * zero. confirmedFinalLeg stores the finalLegChoice key the user accepted, so the final-day
     * question stays hidden until the last stop or final drop changes.
     */
    private String hourly="6 hours / 60 km",daily="100 km / day",waiting="",confirmedFinalLeg="";
    private final boolean[] includeCharge=new boolean[INCLUSIONS.length];
    /**
     * via holds the intermediate stops for every service except MULTI_DAY. itinerary maps each
     * trip day to its ordered stops; changePickupDate and changeEndDate move its keys. requestIds
     * maps endpoint plus request body to an idempotency key and is shared by every checkout page.
     */
    private final List<PlaceSearch.Place> via=new ArrayList<>();
    private final Map<LocalDate,List<PlaceSearch.Place>> itinerary=new LinkedHashMap<>();
    private final Map<String,String> requestIds=new LinkedHashMap<>();
    /**
     * returnTime null means no return time is sent. returnTo null means the return trip ends at
     * the pickup. end is used only for MULTI_DAY but is kept one or more days after date as dates
     * shift.
     */
    private LocalDate date,end; private LocalTime time; private LocalTime returnTime; private PlaceSearch.Place pickup,destination,finalDrop,returnTo;
    /**
     * pickupPin is kept apart from pickup so searches can be biased toward it and it can be sent
     * as pickupPin. officeReserve is three-state: null lets checkout offer both actions, true
     * means a booking and false an enquiry. plannerRevision counts form changes. configChecked and
     * lastPickupAttempt are elapsed-realtime stamps used for throttling. The package arrays are
     * defaults until config replaces them.
     */
    private String agencyName, plannerFocus; private JSONObject company,contact,pickupPin,passengerRecovery; private Boolean officeReserve; private LinearLayout plannerFields; private Button plannerSearch; private TextView plannerStatus; private View plannerPage; private final OfficeBilling officeBilling; private final PlaceSearch places; private final PassengerContacts passengerContacts; private final PickupLocation devicePickup; private boolean pickupRequested,findingPickup,pickupPermissionPending,pickupTimeChosen,pickupDateChosen,showDays,whatsappUpdates; private long lastPickupAttempt,configChecked; private int plannerRevision,plannerScroll; private JSONArray hourlyPackages=new JSONArray(Arrays.asList("2 hours / 20 km","3 hours / 30 km","4 hours / 40 km","6 hours / 60 km","8 hours / 80 km","12 hours / 100 km","12 hours / 150 km")),dailyPackages=new JSONArray(Arrays.asList("100 km / day","150 km / day"));

    /**
     * Defaults the pickup to the next five-minute IST slot and the multi-day end to the following
     * day. officeBilling exists only in the OFFICE variant and devicePickup only in CUSTOMER or
     * OFFICE, so every use of devicePickup goes through a null check or pickupVisible.
     */
    BookScreen(MainActivity app){this.app=app;ui=app.ui;officeBilling=MainActivity.OFFICE?new OfficeBilling(app):null;LocalDateTime next=nextPickup(Instant.now());date=next.toLocalDate();time=next.toLocalTime();end=date.plusDays(1);places=new PlaceSearch(app);passengerContacts=new PassengerContacts(app);devicePickup=MainActivity.CUSTOMER||MainActivity.OFFICE?new PickupLocation(app):null;}
    /**
     * Truncates to the minute, then adds 1 to 5 minutes so the result is on a multiple of five and
     * strictly later. For example, 10:07:42 becomes 10:07 and 5-2=3 gives 10:10; exactly 10:05
     * gives 10:10; 23:58 rolls to 00:00 the next day.
     */
    static LocalDateTime nextPickup(Instant instant){LocalDateTime local=LocalDateTime.ofInstant(instant,IST).truncatedTo(ChronoUnit.MINUTES);int minutes=5-local.getMinute()%5;return local.plusMinutes(minutes);}
    /**
     * Keeps the default pickup moving forward while the user has not picked a time. The date goes
     * through changePickupDate so itinerary days and end shift with it. The date is left alone
     * once pickupDateChosen is set.
     */
    private void refreshDefaultPickup(){if(pickupTimeChosen)return;LocalDateTime next=nextPickup(Instant.now());if(!pickupDateChosen)changePickupDate(next.toLocalDate());time=next.toLocalTime();}
    void contactResult(Uri uri){passengerContacts.result(uri);}
    /**
     * Clearing pickupRequested stops a later preparePickup from forcing a GPS lookup the user no
     * longer wants.
     */
    void cancelSuggestions(){pickupRequested=false;places.cancel();}
    void close(){pausePickup();places.close();}
    /**
     * An automatic lookup runs only for a customer with no pickup yet, and at most once per 30 s.
     * An explicit request bypasses the throttle. Permission is requested only if the user hasn't
     * asked yet; the request code is matched in pickupPermission.
     */
    void preparePickup(){if(!pickupVisible()||!app.canUsePermissions()||findingPickup||pickupPermissionPending||!pickupRequested&&(!MainActivity.CUSTOMER||pickup!=null))return;if(!DeviceLocation.allowed(app)){if(!pickupRequested)pickupPermissionPending=DeviceLocation.requestOnce(app,PickupLocation.PERMISSION);return;}if(pickupRequested){findPickup(true);return;}long now=SystemClock.elapsedRealtime();if(lastPickupAttempt==0||now-lastPickupAttempt>=30_000L)findPickup(false);}
    /**
     * Runs for every permission result but only acts on the pickup request code. The pending flag
     * is cleared whatever the outcome; an explicit request that is still denied is dropped with a
     * toast instead of retried.
     */
    void pickupPermission(int req){if(req!=PickupLocation.PERMISSION)return;pickupPermissionPending=false;if(pickupRequested&&!DeviceLocation.allowed(app)){pickupRequested=false;app.toast("Location permission is needed to use your current pickup.");}}
    /**
     * Resetting lastPickupAttempt when a lookup was cut off lets the next preparePickup try again
     * at once, instead of waiting out the 30-second throttle.
     */
    void pausePickup(){if(devicePickup==null)return;devicePickup.cancel();if(findingPickup)lastPickupAttempt=0;findingPickup=false;}
    /**
     * A location result or lookup only matters while the planner form is on screen; a detached
     * plannerFields means the user has moved to another page.
     */
    private boolean pickupVisible(){return devicePickup!=null&&plannerFields!=null&&plannerFields.isAttachedToWindow();}
    /**
     * plan() rebuilds the planner so plannerFields is attached. preparePickup is posted because
     * pickupVisible needs that attachment, which happens only after layout. When requestOnce
     * declines to show the system dialog and returns false, the app settings screen is opened so
     * the user can grant location by hand.
     */
    private void useCurrentPickup(){plan();pickupRequested=true;if(!DeviceLocation.allowed(app)){if(!pickupPermissionPending)pickupPermissionPending=DeviceLocation.requestOnce(app,PickupLocation.PERMISSION);if(!pickupPermissionPending)app.open(DeviceLocation.appSettings(app));return;}plannerFields.post(this::preparePickup);}
    /**
     * force marks a user request: failures then show toasts, and the GPS result replaces any
     * pickup already chosen; an automatic lookup leaves an existing pickup alone. The raw GPS
     * point is used at once, then places.locate refines it. That callback checks pickup==found so
     * a newer choice is not overwritten, and re-renders only while the search button is enabled,
     * meaning no fare search is running.
     */
    private void findPickup(boolean force){if(!pickupVisible()||!app.canUsePermissions()||findingPickup)return;findingPickup=true;lastPickupAttempt=SystemClock.elapsedRealtime();devicePickup.find((location,address)->{findingPickup=false;if(!pickupVisible()||!app.canUsePermissions())return;pickupRequested=false;if(location==null){if(force)app.toast("Current location is unavailable. Check location services or enter a pickup.");return;}if(!force&&pickup!=null)return;PlaceSearch.Place found=PlaceSearch.Place.point(address==null?null:address.getAddressLine(0),location.getLatitude(),location.getLongitude());pickup=found;pickupPin=found.pin;renderPlannerFields();places.locate(found,confirmed->{if(pickup==found&&pickupVisible()){pickup=confirmed;if(plannerSearch.isEnabled())renderPlannerFields();}},reason->{if(force&&pickup==found&&pickupVisible())app.toast("Using the GPS pin. The address could not be confirmed.");});});}
    /**
     * In OFFICE, a team member without booking rights only gets the scroll and recovery state
     * cleared and no planner is shown. plan(true) passes restore to watchForPickup.
     */
    void home(){plannerScroll=0;plannerFocus=null;passengerRecovery=null;if(MainActivity.OFFICE&&!app.team().canBook())return;officeReserve=null;if(officeBilling!=null)officeBilling.reset();contact=null;company=null;agencyName=null;if(MainActivity.CUSTOMER)app.inbox.scope(false);plan(true);}
    void forAgency(String name){plannerScroll=0;plannerFocus=null;passengerRecovery=null;company=null;agencyName=name;app.inbox.scope(false);plan();}
    /**
     * Loads the company's booking options before showing the planner. An accountant role gets a
     * toast and no planner, and company stays whatever it was before.
     */
    void forCompany(){plannerScroll=0;plannerFocus=null;passengerRecovery=null;agencyName=null;app.inbox.scope(true);app.async(()->app.api.get("registration/corporate/booking-options"),value->{if("accountant".equals(value.optString("role"))){app.toast("This account has company billing access.");return;}company=value;plan(true);},error->app.toast(MainActivity.message(error)));}
    /**
     * officeBilling is non-null here because the office variant creates it in the constructor.
     */
    void forOffice(boolean reserve){officeBilling.reset();officeReserve=reserve;contact=null;company=null;agencyName=null;passengerRecovery=null;plannerScroll=0;plannerFocus=null;plan();}
    void forCustomer(JSONObject value){officeBilling.reset();officeReserve=null;plannerScroll=0;plannerFocus=null;passengerRecovery=null;agencyName=null;contact=value;plan();}
    /**
     * Runs at most once per 15 s, and a failure resets configChecked so the next plan() retries.
     * Previous selections are captured first; the form is re-rendered only when the package for
     * the active service was replaced, which avoids rebuilding the form under the user.
     */
    private void refreshConfig(){long now=SystemClock.elapsedRealtime();if(configChecked!=0&&now-configChecked<15_000)return;configChecked=now;app.async(()->app.api.get("config"),value->{String hourly=this.hourly;String daily=this.daily;hourlyPackages=configArray(value,"packages",hourlyPackages);dailyPackages=configArray(value,"dailyPackages",dailyPackages);this.hourly=activeValue(hourlyPackages,this.hourly);this.daily=activeValue(dailyPackages,this.daily);whatsappUpdates=value.optBoolean("whatsappUpdates");if(service==HOURLY&&!hourly.equals(this.hourly)||service==MULTI_DAY&&!daily.equals(this.daily))if(plannerFields!=null&&plannerFields.isAttachedToWindow())renderPlannerFields();},e->configChecked=0);}
    /**
     * A missing or empty server list keeps the current fallback, so the package choosers are never
     * left empty by config.
     */
    private static JSONArray configArray(JSONObject source,String key,JSONArray fallback){JSONArray found=source.optJSONArray(key);return found==null||found.length()==0?fallback:found;}
    /**
     * Keeps the selection if it is still offered; otherwise falls back to the first entry. For
     * example, "6 hours / 60 km" against a new list starting with "4 hours / 40 km" becomes that
     * entry. An empty list returns the selection unchanged.
     */
    private static String activeValue(JSONArray values,String selected){for(int i=0;i<values.length();i++)if(selected.equals(values.optString(i)))return selected;return values.optString(0,selected);}
    private void plan(){plan(false);}
    /**
     * plannerStatus and plannerSearch must exist before renderPlannerFields, because
     * invalidateSearch writes to both. The back action is trips for OFFICE, otherwise the agency
     * or company account page, or none. The account column is attached only for a signed-in
     * customer outside agency mode, and watchForPickup runs only in that case.
     */
    private void plan(boolean restore){refreshDefaultPickup();refreshConfig();LinearLayout page=ui.column();Runnable back=MainActivity.OFFICE?app::showTrips:agencyName!=null?app::showAgencyAccount:company==null?null:app::showCompanyAccount;if(MainActivity.OFFICE){ui.add(page,ui.button("Back to trips",false,back),0);ui.add(page,ui.heading(officeReserve==null?"New trip":officeReserve?"New booking":"New enquiry",28),12);}else ui.add(page,bookingHeader(),0);if(MainActivity.CUSTOMER&&!app.api.hasSession()&&app.api.hasGuestBookings())ui.add(page,ui.button("My guest bookings",false,this::guestBookings),8);LinearLayout account=ui.column();if(MainActivity.CUSTOMER&&agencyName==null&&app.api.hasSession())ui.add(page,account,0);if(officeBilling!=null)officeBilling.show(page);ui.add(page,serviceButtons(),10);if(agencyName!=null)ui.line(page,"Agency booking · "+agencyName);if(company!=null)ui.line(page,"Company trip · "+company.optString("company"));if(contact!=null)ui.line(page,contact.optString("name")+" · "+contact.optString("phone"));plannerFields=ui.column();ui.add(page,plannerFields,10);plannerStatus=ui.text("",14,-6215631,false);plannerStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);plannerStatus.setVisibility(View.GONE);ui.add(page,plannerStatus,8);Button button=ui.button("Search cabs",true,()->{});button.setTextSize(17);button.setOnClickListener(v->search(page,plannerStatus,button));plannerSearch=button;ui.add(page,button,12);if(MainActivity.CUSTOMER)ui.add(page,new CustomerOffers(app),12);renderPlannerFields();plannerPage=page;app.showBookingPlanner(page,back);restorePlannerPosition();if(account.getParent()!=null)app.watchForPickup(page,account,company!=null,restore);}
    /**
     * The account button label falls back from agency name, to company name, to app.accountName(),
     * then to accountLabel. The portrait appears only for a personal booking with a non-empty
     * portrait URL.
     */
    private LinearLayout bookingHeader(){LinearLayout row=ui.row();ui.wide(row,ui.heading("Where to?",26),0);row.addView(app.inbox.tools(false));JSONObject root=app.profile(),profile=root==null?null:root.optJSONObject("profile");String name=agencyName!=null?agencyName:company!=null?company.optString("company"):app.accountName();if(name.isEmpty())name=accountLabel(app.api.hasSession(),profile==null?"":profile.optString("name"));String customerPortrait=agencyName==null&&company==null?app.portraitUrl():"";if(!customerPortrait.isEmpty()){ImageView portrait=new ImageView(app);portrait.setScaleType(ImageView.ScaleType.CENTER_CROP);portrait.setBackground(ui.rounded(AppUi.LIGHT_TEAL,0,20));portrait.setClipToOutline(true);row.addView(portrait,new LinearLayout.LayoutParams(ui.dp(32),ui.dp(32)));ProfilePhotos.show(app,portrait,customerPortrait);portrait.setOnClickListener(v->app.showAccount());}Button account=ui.button(name,false,app::showAccount);account.setSingleLine(true);account.setMaxWidth(ui.dp(110));row.addView(account);return row;}
    /**
     * Returns "Sign in" when signed out, "Account" for a blank name or one containing "@", and
     * otherwise the first whitespace-separated word. For example, "  A B C " gives "A".
     */
    static String accountLabel(boolean signedIn,String name){if(!signedIn)return"Sign in";String cleanName=name==null?"":name.trim();if(cleanName.isEmpty()||cleanName.contains("@"))return"Account";return cleanName.split("\\s+",2)[0];}
    /**
     * Returns 0, meaning no booking window applies, unless the package starts with 1 to 5 hours.
     * "2 hours / 20 km" matches; "6 hours / 60 km" and "12 hours / 100 km" do not, because the
     * second character of "12" is not a space. Otherwise returns the pickup's epoch milliseconds
     * in IST.
     */
    static long shortHourlyPickup(String packageName,LocalDate pickupDate,LocalTime pickupTime){if(!packageName.matches("[1-5] hours?(?: / .*)?"))return 0;return pickupDate.atTime(pickupTime).atZone(IST).toInstant().toEpochMilli();}
    /**
     * Same test applied to a request body, so fares and checkout judge the window from the trip
     * that was actually searched rather than the current planner fields.
     */
    private static long shortHourlyPickup(JSONObject booking){if(!SERVICES[HOURLY].equals(booking.optString("tripType")))return 0;return shortHourlyPickup(booking.optString("hourlyPackage"),LocalDate.parse(booking.optString("date")),LocalTime.parse(booking.optString("time")));}
    /**
     * Returns empty text when booking is allowed. Example with pickup at 14:00: at 11:30 the
     * window opens at 12:00, so the message names 12:00 PM IST; at 12:30 the result is empty; from
     * 14:00 on, the pickup counts as passed.
     */
    static String bookingRestriction(long pickupAt,long now){if(pickupAt==0)return"";if(now>=pickupAt)return"Pickup time has passed. Choose a later pickup.";long opens=pickupAt-SHORT_HOURLY_WINDOW;return now<opens?"Booking opens "+OPENING_TIME.format(Instant.ofEpochMilli(opens))+".":"";}
    /**
     * The runnable removes its own pending copy, updates the notice and optional button, then
     * schedules itself for the next change: the opening moment if that is still ahead, otherwise
     * the pickup moment. Focus regain re-runs it because the clock may have moved while the app
     * was away. Detaching removes the listener and callback so no update outlives the view.
     */
    private void showBookingWindow(LinearLayout card,long pickupAt,Button action){if(pickupAt==0)return;TextView notice=ui.text("",15,AppUi.INK,false);notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);Runnable refresh=new Runnable(){public void run(){notice.removeCallbacks(this);long current=System.currentTimeMillis();String message=bookingRestriction(pickupAt,current);notice.setText(message);notice.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE);if(action!=null)action.setEnabled(message.isEmpty());long next=current<pickupAt-SHORT_HOURLY_WINDOW?pickupAt-SHORT_HOURLY_WINDOW:pickupAt;if(next>current)notice.postDelayed(this,next-current);}};ViewTreeObserver.OnWindowFocusChangeListener focus=has->{if(has)refresh.run();};notice.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View view){view.getViewTreeObserver().addOnWindowFocusChangeListener(focus);refresh.run();}public void onViewDetachedFromWindow(View view){view.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);view.removeCallbacks(refresh);}});ui.add(card,notice,8);}
    /**
     * Lays the six services out three per row, and the accessibility delegate presents each tile
     * as a checkable radio button. Switching to MULTI_DAY copies the destination into finalDrop
     * when that is empty; switching away from MULTI_DAY copies finalDrop back into an empty
     * destination.
     */
    private LinearLayout serviceButtons(){LinearLayout wrapper=ui.column();final LinearLayout[] buttons=new LinearLayout[TAB.length];LinearLayout row=null;for(int i=0;i<TAB.length;i++){if(i%3==0){row=ui.row();ui.add(wrapper,row,i==0?0:5);}LinearLayout button=ui.column();button.setGravity(Gravity.CENTER);button.setMinimumHeight(ui.dp(63));button.setFocusable(true);button.setContentDescription(NAMES[i]);button.setAccessibilityDelegate(new View.AccessibilityDelegate(){public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){super.onInitializeAccessibilityNodeInfo(host,info);info.setClassName("android.widget.RadioButton");info.setCheckable(true);info.setChecked(host.isSelected());}});int selected=i;button.setOnClickListener(v->{if(selected==service)return;if(selected==MULTI_DAY&&finalDrop==null)finalDrop=destination;if(service==MULTI_DAY&&destination==null)destination=finalDrop;service=selected;updateServiceButtons(buttons);renderPlannerFields();});buttons[i]=button;ui.wide(row,button,i%3==0?0:5);}updateServiceButtons(buttons);return wrapper;}
    /**
     * Each tile's children are removed and rebuilt so the icon and label colours follow the new
     * selection.
     */
    private void updateServiceButtons(LinearLayout[] buttons){for(int i=0;i<buttons.length;i++){LinearLayout button=buttons[i];boolean selected=service==i;button.setSelected(selected);button.setBackground(ui.touch(selected?-1968648:AppUi.WHITE,selected?-5645083:0,12));button.removeAllViews();button.addView(new AppIcon(app,SERVICE_ICONS[i],selected?BOOK_TEAL:-11114883),new LinearLayout.LayoutParams(ui.dp(20),ui.dp(20)));TextView label=ui.text(TAB[i],11,selected?-16752789:-11575693,selected);label.setGravity(Gravity.CENTER);label.setMaxLines(3);label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);labelParams.topMargin=ui.dp(4);button.addView(label,labelParams);}}
    /**
     * Starts with invalidateSearch so any fare result in flight is ignored. The drop date may be 1
     * to 59 days after pickup, and a rejected shortening shows changeEndDate's message. The hourly
     * notice is given no button, so the Search button stays enabled there. MULTI_DAY returns after
     * the inclusions card, so its form never shows via stops or trip options.
     */
    private void renderPlannerFields(){invalidateSearch();plannerFields.removeAllViews();LinearLayout card=ui.column();card.setBackground(ui.rounded(AppUi.WHITE,BOOK_LINE,18));card.setElevation(ui.dp(1));ui.pad(card,12,4,12,4);ui.add(plannerFields,card,0);if(service==AIRPORT){String current=airportPick?"Airport pick":"Airport drop";formRow(card,"airport","Transfer direction",current,()->chooseOption("Transfer direction",new JSONArray(Arrays.asList("Airport pick","Airport drop")),current,v->airportPick="Airport pick".equals(v)));}String pickupTitle=service==AIRPORT&&airportPick?"Pickup airport or terminal":"Pickup location";addPlaceRow(card,pickupTitle,pickup,"Enter pickup location",()->choosePickup());String dropTitle=service==MULTI_DAY?"Final drop location":service==RETURN?"Destination":service==AIRPORT&&!airportPick?"Drop-off airport or terminal":"Drop-off";if(service==MULTI_DAY)addPlaceRow(card,dropTitle,finalDrop,"Enter final drop location",()->pickPlace(dropTitle,finalDrop,p->{finalDrop=p;plan();}));else if(service!=HOURLY)addPlaceRow(card,dropTitle,destination,"Enter destination",()->pickPlace(dropTitle,destination,p->{destination=p;plan();}));ui.rule(card,0);addPickupSchedule(card);if(service==MULTI_DAY)formRow(card,"calendar","Drop date",end.format(DATE),()->chooseDate(end,date.plusDays(1),date.plusDays(59),d->{try{changeEndDate(d);renderPlannerFields();}catch(IllegalArgumentException e){app.toast(e.getMessage());}}));if(service==HOURLY){formRow(card,"clock","Hourly package",hourly,()->chooseOption("Hourly package",hourlyPackages,hourly,v->hourly=v));ui.line(card,"2–4 hour rentals open two hours before pickup.");showBookingWindow(card,shortHourlyPickup(hourly,date,time),null);}if(service==MULTI_DAY)formRow(card,"route","Daily kilometre package",daily,()->chooseOption("Daily kilometre package",dailyPackages,daily,v->daily=v));if(advanced||service==MULTI_DAY||service==HOURLY||passengers>1)formRow(card,"user","Passengers",String.valueOf(passengers),this::choosePassengers);if(service==MULTI_DAY){ui.add(plannerFields,ui.button(showDays?"Hide daily destinations":"Add daily destinations",false,()->{showDays=!showDays;renderPlannerFields();}),9);if(showDays)addItinerary(plannerFields);LinearLayout settings=ui.card();ui.add(settings,ui.text("Request package inclusions",14,NAVY,true),0);for(int i=0;i<INCLUSIONS.length;i++){CheckBox box=new CheckBox(app);box.setText(INCLUSION_LABELS[i]);box.setChecked(includeCharge[i]);int index=i;box.setOnCheckedChangeListener((b,value)->{includeCharge[index]=value;invalidateSearch();});ui.add(settings,box,2);}ui.add(plannerFields,settings,9);return;}renderStops(plannerFields,via,"Stop","route");Button add=ui.button("+ Add a stop",false,()->addPlace(via,"Add a stop"));add.setTag("add:route");if(service==HOURLY)ui.add(plannerFields,add,9);else{LinearLayout tools=ui.row();ui.wide(tools,add,0);ui.wide(tools,ui.button(advanced?"Hide options":"Passengers & options",false,()->{advanced=!advanced;renderPlannerFields();}),7);ui.add(plannerFields,tools,9);if(advanced)addTripOptions();}}
    /**
     * Only reached for CITY, AIRPORT, RETURN and ONE_WAY, because HOURLY has no options toggle and
     * MULTI_DAY returns earlier. RETURN gets the return place and time; the other three get
     * waiting minutes, which draft checks against 5-minute steps.
     */
    private void addTripOptions(){LinearLayout options=ui.card();if(service==RETURN){addPlaceRow(options,"Return drop-off",returnTo,"Same as pickup",()->pickPlace("Return drop-off",returnTo,p->{returnTo=p;plan();}));if(returnTo!=null)ui.add(options,ui.button("Return to pickup instead",false,()->{returnTo=null;renderPlannerFields();}),5);formRow(options,"clock","Return time",returnTime==null?"Optional":returnTime.format(CLOCK)+" IST",this::chooseReturnTime);if(returnTime!=null)ui.add(options,ui.button("Clear return time",false,()->{returnTime=null;renderPlannerFields();}),5);}else{EditText value=ui.edit("Optional",NUMBER,3);value.setText(waiting);ui.changed(value,()->{waiting=AppUi.value(value);invalidateSearch();});ui.field(options,"Waiting time · 5-minute steps",value);}ui.add(plannerFields,options,8);}
    private void addPlaceRow(LinearLayout parent,String title,PlaceSearch.Place place,String empty,Runnable action){formRow(parent,"pin",title,place!=null?place.address:empty,action);}
    /**
     * Puts a divider before every row except the first. Clickable rows are tagged "place:"+title
     * so rememberPlannerPosition and restorePlannerPosition can bring focus back after a rebuild.
     */
    private void formRow(LinearLayout parent,String iconName,String title,String value,Runnable action){if(parent.getChildCount()>0)ui.rule(parent,0);LinearLayout row=ui.row();row.setMinimumHeight(ui.dp(56));ui.pad(row,1,8,1,8);row.addView(ui.iconTile(iconName,BOOK_TEAL,AppUi.WHITE,34));LinearLayout text=ui.column();ui.add(text,ui.text(title,13,AppUi.MUTED,false),0);TextView valueView=ui.text(value,15,NAVY,true);valueView.setMaxLines(2);valueView.setEllipsize(TextUtils.TruncateAt.END);ui.add(text,valueView,3);ui.wide(row,text,11);if(action!=null){AppIcon caret=new AppIcon(app,"caret",-9732974);LinearLayout.LayoutParams arrow=new LinearLayout.LayoutParams(ui.dp(15),ui.dp(15));arrow.setMarginStart(ui.dp(6));row.addView(caret,arrow);row.setBackground(ui.touch(AppUi.WHITE,0,8));row.setFocusable(true);row.setTag("place:"+title);row.setContentDescription(title+", "+value);row.setOnClickListener(v->action.run());}ui.add(parent,row,0);}
    /**
     * Shortening merges the stops of every dropped day, and of the new last day, into the new last
     * day in date order. For example, moving the end from day 5 to day 3 joins the lists of days
     * 3, 4 and 5 onto day 3. The limit of 20 counts finalDrop unless it equals the merged last
     * stop. The check throws before anything changes; lengthening leaves itinerary untouched.
     */
    private void changeEndDate(LocalDate newEnd){if(newEnd.isBefore(end)){List<PlaceSearch.Place> moved=new ArrayList<>();for(LocalDate cursor=newEnd;!cursor.isAfter(end);cursor=cursor.plusDays(1)){List<PlaceSearch.Place> stops=itinerary.get(cursor);if(stops!=null)moved.addAll(stops);}PlaceSearch.Place resultingLastStop=moved.isEmpty()?null:moved.get(moved.size()-1);int resultingStops=moved.size()+(finalDrop==null||samePlace(finalDrop,resultingLastStop)?0:1);if(resultingStops>20)throw new IllegalArgumentException("Move some destinations to an earlier day before shortening the trip.");itinerary.keySet().removeIf(day->day.isAfter(newEnd));itinerary.put(newEnd,moved);}end=newEnd;}
    /**
     * Shifts every itinerary day and end by the same number of days, keeping the trip length and
     * each day's stops. For example, moving pickup from the 10th to the 12th moves an end on the
     * 14th to the 16th.
     */
    private void changePickupDate(LocalDate newDate){if(newDate.equals(date))return;long shift=ChronoUnit.DAYS.between(date,newDate);Map<LocalDate,List<PlaceSearch.Place>> moved=new LinkedHashMap<>();itinerary.forEach((day,stops)->moved.put(day.plusDays(shift),stops));itinerary.clear();itinerary.putAll(moved);end=end.plusDays(shift);date=newDate;}
    /**
     * Outside OFFICE, past days and months of the current month and year are left out of the
     * choices. Hours show on a 12-hour face with (h+11)%12+1, so 0 becomes 12 and 13 becomes 1.
     * Choosing an hour keeps the current half: hour 12 while in PM gives 0+12=12. Minutes are
     * ticks of five, so 10:07 shows tick 1 ("05"). java.time's withMonth clamps the day, so the
     * 31st moved to a 30-day month becomes the 30th.
     */
    private void addPickupSchedule(LinearLayout card){ui.add(card,ui.text("Pickup date · IST",14,AppUi.INK,true),9);LinearLayout dateRow=ui.row();LocalDate today=LocalDate.now(IST);int pickupYear=date.getYear(),pickupMonth=date.getMonthValue();scheduleChoice(dateRow,"Day",!MainActivity.OFFICE&&pickupYear==today.getYear()&&pickupMonth==today.getMonthValue()?today.getDayOfMonth():1,date.lengthOfMonth(),date.getDayOfMonth(),day->twoDigits(day),day->setPickupDay(date.withDayOfMonth(day)));scheduleChoice(dateRow,"Month",!MainActivity.OFFICE&&pickupYear==today.getYear()?today.getMonthValue():1,12,pickupMonth,month->Month.of(month).getDisplayName(TextStyle.SHORT,Locale.ENGLISH),month->setPickupDay(date.withMonth(month)));scheduleChoice(dateRow,"Year",MainActivity.OFFICE?Math.min(today.getYear(),pickupYear):today.getYear(),today.getYear()+2,pickupYear,year->String.valueOf(year),year->setPickupDay(date.withYear(year)));ui.add(card,dateRow,3);ui.add(card,ui.text("Pickup time · IST",14,AppUi.INK,true),9);LinearLayout timeRow=ui.row();scheduleChoice(timeRow,"Hour",1,12,(time.getHour()+11)%12+1,BookScreen::twoDigits,hour->setPickupClock(time.withHour(hour%12+(time.getHour()/12)*12)));scheduleChoice(timeRow,"Minute",0,11,time.getMinute()/5,tick->twoDigits(tick*5),tick->setPickupClock(time.withMinute(tick*5)));scheduleChoice(timeRow,"AM / PM",0,1,time.getHour()/12,half->half==0?"AM":"PM",half->setPickupClock(time.withHour(time.getHour()%12+half*12)));ui.add(card,timeRow,3);}
    /**
     * Clamps to today outside OFFICE and to two years ahead everywhere. Sets pickupDateChosen so
     * refreshDefaultPickup stops moving the date.
     */
    private void setPickupDay(LocalDate picked){LocalDate day=LocalDate.now(IST);if(!MainActivity.OFFICE&&picked.isBefore(day))picked=day;if(picked.isAfter(day.plusYears(2)))picked=day.plusYears(2);pickupDateChosen=true;changePickupDate(picked);renderPlannerFields();}
    private void setPickupClock(LocalTime picked){pickupTimeChosen=true;time=picked;renderPlannerFields();}
    private static String twoDigits(int value){return String.format(Locale.ROOT,"%02d",value);}
    /**
     * The dialog lists first..last through the label function and preselects selected-first; the
     * change callback gets first plus the chosen index.
     */
    private void scheduleChoice(LinearLayout row,String title,int first,int last,int selected,IntFunction<String> label,IntConsumer change){LinearLayout field=ui.column();ui.add(field,ui.text(title,12,AppUi.MUTED,false),0);String selectedValue=label.apply(selected);Button choice=ui.button(selectedValue,false,()->{int count=last-first+1;String[] values=new String[count];for(int i=0;i<count;i++)values[i]=label.apply(first+i);new AlertDialog.Builder(app).setTitle(title+" · IST").setSingleChoiceItems(values,selected-first,(d,which)->{d.dismiss();change.accept(first+which);}).setNegativeButton("Cancel",null).show();});choice.setContentDescription(title+", "+selectedValue);ui.add(field,choice,2);ui.wide(row,field,row.getChildCount()==0?0:5);}
    /**
     * Only opened from search's "pickup has passed" dialog, where a typed time replaces the
     * default.
     */
    private void choosePickupTime(){TripTimePicker.show(app,time,t->{pickupTimeChosen=true;time=t;renderPlannerFields();});}
    /**
     * Suggests pickup plus four hours; LocalTime wraps past midnight, and draft then rejects such
     * a time.
     */
    private void chooseReturnTime(){LocalTime value=returnTime==null?time.plusHours(4):returnTime;TripTimePicker.show(app,value,t->{returnTime=t;renderPlannerFields();});}
    /**
     * DatePickerDialog months are zero-based, hence m+1 in the callback and getMonthValue()-1 for
     * the initial value.
     */
    private void chooseDate(LocalDate value,LocalDate min,LocalDate max,Consumer<LocalDate> success){DatePickerDialog picker=new DatePickerDialog(app,(v,y,m,d)->success.accept(LocalDate.of(y,m+1,d)),value.getYear(),value.getMonthValue()-1,value.getDayOfMonth());if(min!=null)picker.getDatePicker().setMinDate(calendarMillis(min));if(max!=null)picker.getDatePicker().setMaxDate(calendarMillis(max));picker.show();}
    /**
     * Uses the device zone because DatePicker min and max dates are read against the device
     * calendar, unlike the IST used elsewhere.
     */
    private static long calendarMillis(LocalDate day){return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();}
    /**
     * clearFocus commits a value typed into the picker's text field before getValue reads it.
     */
    private void choosePassengers(){NumberPicker picker=new NumberPicker(app);picker.setMinValue(1);picker.setMaxValue(100);picker.setValue(passengers);picker.setWrapSelectorWheel(false);new AlertDialog.Builder(app).setTitle("Passengers").setView(picker).setNegativeButton("Cancel",null).setPositiveButton("Apply",(d,w)->{picker.clearFocus();passengers=picker.getValue();renderPlannerFields();}).show();}
    /**
     * selectedIndex stays -1 when the current value is not in the list, which shows the dialog
     * with nothing checked. The form is re-rendered after the success callback stores the choice.
     */
    private void chooseOption(String title,JSONArray values,String selected,Consumer<String> success){String[] labels=new String[values.length()];int selectedIndex=-1;for(int i=0;i<labels.length;i++){labels[i]=values.optString(i);if(selected.equals(labels[i]))selectedIndex=i;}new AlertDialog.Builder(app).setTitle(title).setNegativeButton("Cancel",null).setSingleChoiceItems(labels,selectedIndex,(d,w)->{d.dismiss();success.accept(labels[w]);renderPlannerFields();}).show();}

    /**
     * Finds the nearest ScrollView among plannerPage's ancestors, or returns null when the page is
     * not inside one.
     */
    private ScrollView plannerViewport(){if(plannerPage==null)return null;ViewParent parent=plannerPage.getParent();while(parent!=null){if(parent instanceof ScrollView)return(ScrollView)parent;parent=parent.getParent();}return null;}
    /**
     * Only String tags are remembered, matching the "place:", "stop:" and "add:" tags set on rows
     * and buttons.
     */
    private void rememberPlannerPosition(){ScrollView viewport=plannerViewport();if(viewport==null)return;plannerScroll=viewport.getScrollY();View focused=viewport.findFocus();plannerFocus=focused!=null&&focused.getTag() instanceof String?(String)focused.getTag():null;}
    /**
     * Posted so the rebuilt page is laid out before scrolling. Focus is restored only outside
     * touch mode, so keyboard and D-pad users land back on the same control. Nothing runs when no
     * position or focus was saved.
     */
    private void restorePlannerPosition(){ScrollView viewport=plannerViewport();if(viewport==null||plannerScroll==0&&plannerFocus==null)return;String focus=plannerFocus;int scroll=plannerScroll;View page=plannerPage;page.post(()->{if(!page.isAttachedToWindow())return;View match=focus==null?null:page.findViewWithTag(focus);if(match!=null&&!match.isInTouchMode())match.requestFocus();viewport.scrollTo(0,scroll);});}
    /**
     * Biases the place search toward pickupPin, or toward the pickup's near value when there is no
     * pin, then saves the scroll position so the planner can return to it.
     */
    private void pickPlace(String label,PlaceSearch.Place existing,Consumer<PlaceSearch.Place> success){rememberPlannerPosition();places.near(pickupPin==null&&pickup!=null?pickup.near:pickupPin);places.show(label,existing,this::plan,success,null);}
    /**
     * Selecting a pickup replaces pickupPin with the chosen place's pin, which may be null. The
     * current-location action is offered only when devicePickup exists.
     */
    private void choosePickup(){rememberPlannerPosition();places.near(pickupPin==null&&pickup!=null?pickup.near:pickupPin);places.show(service==AIRPORT&&airportPick?"Pickup airport or terminal":"Pickup location",pickup,this::plan,p->{pickup=p;pickupPin=p.pin;plan();},devicePickup==null?null:this::useCurrentPickup);}
    /**
     * Incrementing plannerRevision makes search's callbacks ignore any response for an earlier
     * form state. The button is reset in case a search was running.
     */
    private void invalidateSearch(){plannerRevision++;plannerStatus.setVisibility(View.GONE);plannerSearch.setText("Search cabs");plannerSearch.setEnabled(true);}
    /**
     * Math.max guards the -1 position that getPosition returns for a value not in the list, so the
     * spinner starts on the first entry.
     */
    private Spinner selector(JSONArray values,String selected,Consumer<String> change){String[] labels=new String[values.length()];for(int i=0;i<labels.length;i++)labels[i]=values.optString(i);Spinner spinner=new Spinner(app,Spinner.MODE_DROPDOWN);ArrayAdapter<String> adapter=new ArrayAdapter<>(app,android.R.layout.simple_spinner_item,labels);adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);spinner.setAdapter(adapter);spinner.setSelection(Math.max(0,adapter.getPosition(selected)));spinner.setMinimumHeight(ui.dp(49));spinner.setBackground(ui.rounded(AppUi.WHITE,BOOK_LINE,10));ui.pad(spinner,11,4,11,4);spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?> parent,View view,int position,long id){change.accept(labels[position]);}public void onNothingSelected(AdapterView<?> parent){}});return spinner;}

    /**
     * Returns null when the last trip day has no stops or no list yet.
     */
    private PlaceSearch.Place lastDayStop(){List<PlaceSearch.Place> stops=itinerary.get(end);return stops==null||stops.isEmpty()?null:stops.get(stops.size()-1);}
    /**
     * Returns empty when no question is needed: no last stop, no final drop, or the two are the
     * same place. Otherwise joins both places' JSON so any change to either makes a new key that
     * no longer equals confirmedFinalLeg.
     */
    private String finalLegChoice(){PlaceSearch.Place lastStop=lastDayStop();if(lastStop==null||finalDrop==null||samePlace(finalDrop,lastStop))return"";return lastStop.json().toString()+"|"+finalDrop.json().toString();}
    /**
     * Guards trip lengths of 2 to 60 days. computeIfAbsent makes sure every day has a list that
     * the add and remove buttons can change in place.
     */
    private void addItinerary(LinearLayout parent){ui.add(parent,ui.heading("Daily itinerary",20),17);ui.line(parent,"Add each sightseeing stop and your final drop in travel order.");if(ChronoUnit.DAYS.between(date,end)<1||ChronoUnit.DAYS.between(date,end)>59){ui.line(parent,"Choose dates for a trip of 2 to 60 days.");return;}for(LocalDate day=date;!day.isAfter(end);day=day.plusDays(1)){LinearLayout dayCard=ui.card();ui.add(dayCard,ui.text(day.format(DATE),16,AppUi.INK,true),0);List<PlaceSearch.Place> stops=itinerary.computeIfAbsent(day,d->new ArrayList<>());renderStops(dayCard,stops,"Destination",day.toString());Button add=ui.button("Add destination",false,()->addPlace(stops,"Add destination"));add.setTag("add:"+day);ui.add(dayCard,add,7);ui.add(parent,dayCard,8);}
        // "Finish at" makes the last stop the final drop, so the question disappears. "Continue"
        // records the key as confirmed; draft refuses to build until one of the two is chosen.
        String leg=finalLegChoice();if(leg.isEmpty()){confirmedFinalLeg="";return;}if(!leg.equals(confirmedFinalLeg)){PlaceSearch.Place lastStop=lastDayStop();ui.line(parent,"Where does the passenger leave the cab on the final day?");ui.add(parent,ui.button("Finish at "+lastStop.address,false,()->{finalDrop=lastStop;confirmedFinalLeg="";plan();}),6);ui.add(parent,ui.button("Continue to "+finalDrop.address+" after the last stop",false,()->{confirmedFinalLeg=leg;plan();}),6);}}
    /**
     * Each row gets a "stop:scope:i" tag. After a removal, focus goes to the stop that moved into
     * the same index, or to the "add:scope" button when the last one was removed. The scope values
     * match the "add:route" and "add:"+day tags.
     */
    private void renderStops(LinearLayout parent,List<PlaceSearch.Place> stops,String label,String scope){for(int i=0;i<stops.size();i++){PlaceSearch.Place stop=stops.get(i);LinearLayout line=ui.row();int position=i;View row=ui.iconLabel("pin",label+" "+(i+1),stop.address,()->pickPlace(label,stop,replacement->{stops.set(position,replacement);plan();}));row.setTag("stop:"+scope+":"+i);ui.wide(line,row,0);Button remove=ui.button("Remove",false,()->{rememberPlannerPosition();stops.remove(position);plannerFocus=position<stops.size()?"stop:"+scope+":"+position:"add:"+scope;renderPlannerFields();restorePlannerPosition();});remove.setContentDescription("Remove "+label.toLowerCase(Locale.ROOT)+" "+(position+1));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);params.setMarginStart(ui.dp(5));line.addView(remove,params);ui.add(parent,line,6);}}
    /**
     * Caps every stop list, via or a single day, at 20 entries before opening the place search.
     */
    private void addPlace(List<PlaceSearch.Place> stops,String label){if(stops.size()>=20){app.toast("Choose up to 20 stops.");return;}pickPlace(label,null,p->{stops.add(p);plan();});}

    /**
     * Throws IllegalArgumentException with a user-facing message for each rule, and search shows
     * it. Waiting "17" fails the 5-minute rule; empty passes as 0. A return of 01:00 after a 22:00
     * pickup gives -1260 minutes and is rejected. For MULTI_DAY, finalDrop is appended to the last
     * day unless it equals that day's last stop, with limits of 20 per day and 100 per trip; other
     * services send via as stops.
     */
    private JSONObject draft() throws Exception{if(pickup==null)throw new IllegalArgumentException("Choose a pickup location.");if(service!=HOURLY&&service!=MULTI_DAY&&destination==null)throw new IllegalArgumentException("Choose a destination.");JSONObject body=DralevikApi.object("tripType",SERVICES[service],"pickup",pickup.address,"pickupPlaceId",pickup.placeId,"date",date.toString(),"time",time.format(TIME),"passengers",Integer.toString(passengers),"previewMap",true,"verifyPickup",true);if(officeBilling!=null)officeBilling.apply(body);if(service==AIRPORT)body.put("airportTransfer",airportPick?"pickup":"drop");if(company!=null)body.put("account","corporate");else if(agencyName!=null)body.put("account","agent");if(pickupPin!=null)body.put("pickupPin",pickupPin);if(service==HOURLY)body.put("hourlyPackage",hourly);if(service!=HOURLY&&service!=MULTI_DAY)body.put("drop",destination.address).put("dropPlaceId",destination.placeId);if(destination!=null&&service!=HOURLY&&service!=MULTI_DAY&&destination.pin!=null)body.put("dropPin",destination.pin);if(service==RETURN){if(returnTo!=null){body.put("returnLocation",returnTo.address).put("returnPlaceId",returnTo.placeId);if(returnTo.pin!=null)body.put("returnPin",returnTo.pin);}if(returnTime!=null){if(ChronoUnit.MINUTES.between(time,returnTime)<=0)throw new IllegalArgumentException("Choose a return time after pickup on the same date.");body.put("returnTime",returnTime.format(TIME));}}if(service==CITY||service==AIRPORT||service==ONE_WAY){int wait=waiting.isEmpty()?0:Integer.parseInt(waiting);if(wait>720||wait%5!=0)throw new IllegalArgumentException("Choose waiting time in 5-minute steps, up to 720 minutes.");body.put("waitingMinutes",waiting);}if(service==MULTI_DAY){if(finalDrop==null)throw new IllegalArgumentException("Choose your final drop location.");String leg=finalLegChoice();if(!leg.isEmpty()&&!leg.equals(confirmedFinalLeg))throw new IllegalArgumentException("Choose where the passenger leaves the cab on the final day.");long days=ChronoUnit.DAYS.between(date,end)+1;if(days<2||days>60)throw new IllegalArgumentException("Choose a valid drop date.");JSONArray dailyStops=new JSONArray();JSONArray optionalCharges=new JSONArray();int totalStops=0;for(LocalDate day=date;!day.isAfter(end);day=day.plusDays(1)){List<PlaceSearch.Place> daily=itinerary.get(day);JSONArray stops=stops(daily);PlaceSearch.Place lastStop=daily==null||daily.isEmpty()?null:daily.get(daily.size()-1);if(day.equals(end)&&!samePlace(finalDrop,lastStop))stops.put(finalDrop.json());if(stops.length()>20)throw new IllegalArgumentException("Choose up to 20 destinations per day, including your final drop.");totalStops+=stops.length();dailyStops.put(DralevikApi.object("date",day.toString(),"stops",stops));}if(totalStops>100)throw new IllegalArgumentException("Choose up to 100 destinations for this trip.");for(int i=0;i<INCLUSIONS.length;i++)if(includeCharge[i])optionalCharges.put(INCLUSIONS[i]);body.put("dailyPackage",daily).put("endDate",end.toString()).put("days",dailyStops).put("finalDrop",finalDrop.address).put("dropPlaceId",finalDrop.placeId).put("requestedInclusions",optionalCharges);if(finalDrop.pin!=null)body.put("dropPin",finalDrop.pin);}else body.put("stops",stops(via));return body;}
    /**
     * Compares by place id when both have one, then by exact pin coordinates, then by trimmed,
     * case-insensitive address. A null second place never matches; first must not be null.
     */
    private static boolean samePlace(PlaceSearch.Place first,PlaceSearch.Place second){if(second==null)return false;if(!first.placeId.isEmpty()&&!second.placeId.isEmpty())return first.placeId.equals(second.placeId);if(first.pin!=null&&second.pin!=null)return first.pin.optDouble("lat")==second.pin.optDouble("lat")&&first.pin.optDouble("lng")==second.pin.optDouble("lng");return first.address.trim().equalsIgnoreCase(second.address.trim());}
    private static JSONArray stops(List<PlaceSearch.Place> places){JSONArray array=new JSONArray();if(places!=null)for(PlaceSearch.Place place:places)array.put(place.json());return array;}
    /**
     * Outside OFFICE, a past pickup opens a dialog instead of searching; "Use next available time"
     * clears both chosen flags, recomputes the default and searches again. Otherwise the revision
     * is bumped before posting, and a reply is applied only if the page is still attached and no
     * later edit changed plannerRevision.
     */
    private void search(LinearLayout page,TextView status,Button button){refreshDefaultPickup();if(!MainActivity.OFFICE&&!date.atTime(time).isAfter(LocalDateTime.now(IST))){new AlertDialog.Builder(app).setTitle("Choose a future pickup").setMessage("Your selected pickup time has passed.").setNegativeButton("Edit pickup",(dialog,which)->choosePickupTime()).setPositiveButton("Use next available time",(dialog,which)->{pickupDateChosen=false;pickupTimeChosen=false;refreshDefaultPickup();renderPlannerFields();search(page,status,button);}).show();return;}rememberPlannerPosition();JSONObject body;try{body=draft();}catch(Exception error){showStatus(status,MainActivity.message(error));return;}int revision=plannerRevision+1;plannerRevision=revision;button.setEnabled(false);button.setText("Checking your route…");status.setVisibility(View.GONE);app.hideKeyboard();app.async(()->app.api.post(MainActivity.OFFICE?"mobile/vehicle-fares":"vehicle-fares",body),response->{if(page.isAttachedToWindow()&&revision==plannerRevision)fares(body,response);},error->{if(page.isAttachedToWindow()&&revision==plannerRevision){showStatus(status,MainActivity.message(error));button.setText("Search cabs");button.setEnabled(true);}});}
    /**
     * The scroll is posted so it runs after the status becomes visible and is laid out.
     */
    private void showStatus(TextView status,String message){status.setText(message);status.setVisibility(View.VISIBLE);status.post(()->app.scrollTo(status));}

    /**
     * Builds the vehicle list from the searched body and response, not from the current planner.
     * The route preview's return callback re-renders this page with the same data, and "Edit trip"
     * goes back to plan(), which keeps every field.
     */
    private void fares(JSONObject body,JSONObject response){LinearLayout page=ui.column();Runnable edit=this::plan;ui.add(page,ui.button("Edit trip",false,edit),0);ui.add(page,ui.heading("Choose your cab",28),14);ui.line(page,serviceName(body,response)+(response.isNull("operatingCity")?"":" · "+response.optString("operatingCity"))+" · "+date.format(DATE)+" · "+time.format(CLOCK)+" IST");if(service==MULTI_DAY)ui.line(page,"Final passenger drop · "+body.optString("finalDrop"));showBookingWindow(page,shortHourlyPickup(body),null);if(response.optBoolean("demoFare"))ui.line(page,"Demo fares · route uses real roads.");if(response.optBoolean("inclusionsPending"))ui.line(page,"Dralevik will confirm the fare for your requested inclusions.");JSONObject route=response.optJSONObject("route");if(route!=null){String routeNote=response.optString("routeNote");if(!routeNote.isEmpty())ui.line(page,routeNote);ui.add(page,RoutePreview.card(app,route,()->RoutePreview.show(app,route,"book",()->fares(body,response))),14);}else if(response.optBoolean("requiresRoute")){LinearLayout unavailable=ui.card();ui.add(unavailable,ui.heading("Route could not be verified",18),0);String note=response.optString("routeNote");ui.line(unavailable,note.isEmpty()?"Check the pickup and stops or request a confirmed fare.":note);ui.add(page,unavailable,12);}List<JSONObject> vehicles=TeamScreen.rows(response,"options");if(vehicles.isEmpty())ui.line(page,"No cabs match this pickup time. Choose another pickup time or date.");else{ui.add(page,ui.heading("Available fares",20),17);for(JSONObject vehicle:vehicles)ui.add(page,vehicle(body,response,vehicle),8);}app.showBookingStep(page,edit);}
    /**
     * An airportTransfer value means the airport service, because CITY and AIRPORT share a
     * tripType. Otherwise the server's fareService, or the sent tripType, maps back to a display
     * name, and unknown values are shown as received.
     */
    private String serviceName(JSONObject body,JSONObject response){if(!body.optString("airportTransfer").isEmpty())return NAMES[AIRPORT];String saved=response.optString("fareService",body.optString("tripType"));for(int i=0;i<SERVICES.length;i++)if(SERVICES[i].equals(saved))return NAMES[i];return saved;}
    /**
     * An option counts as priced when its quote is available with a total, or carries an estimate.
     * Outside OFFICE, unavailableForTime disables the button. Quote-only or unpriced options ask
     * for a quote instead of naming the vehicle.
     */
    private LinearLayout vehicle(JSONObject body,JSONObject response,JSONObject option){LinearLayout card=ui.card();String name=option.optString("vehicle");JSONObject quote=option.optJSONObject("quote");boolean priced=quote!=null&&(quote.optBoolean("available")&&!quote.isNull("totalPaise")||!quote.isNull("estimatedTotalPaise"));LinearLayout heading=ui.row();heading.addView(ui.iconTile("car",AppUi.LIGHT_TEAL,NAVY,42));LinearLayout labels=ui.column();ui.add(labels,ui.text(name,16,AppUi.INK,true),0);ui.wide(heading,labels,9);TextView total=ui.text(price(quote),priced?17:12,NAVY,true);total.setGravity(Gravity.END);LinearLayout.LayoutParams money=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);money.setMarginStart(ui.dp(7));heading.addView(total,money);ui.add(card,heading,0);if(quote!=null&&!quote.optString("reason").isEmpty())ui.line(card,quote.optString("reason"));if(MainActivity.OFFICE&&option.has("availableForAssignment")&&!option.optBoolean("availableForAssignment"))ui.line(card,"No assignable cab in this category at the selected time.");for(String term:BookingFareTerms.rates(option))ui.line(card,term);for(String term:BookingFareTerms.forOption(option,response.optString("fareService",body.optString("tripType")),response.optJSONObject("route")))ui.line(card,term);addTerms(card,body,response,option);boolean unavailable=option.optBoolean("unavailableForTime")&&!MainActivity.OFFICE;Button action=ui.button(unavailable?"Unavailable for this time":option.optBoolean("quoteOnly")||!priced?"Request a quote":"Choose "+shortVehicle(name),priced,()->contact(body,response,option));action.setEnabled(!unavailable);ui.add(card,action,10);return card;}
    private void addTerms(LinearLayout card,JSONObject body,JSONObject response,JSONObject option){List<String> terms=BookingFareTerms.conditions(option);if(terms.isEmpty())return;String title=serviceName(body,response)+" terms and conditions";ui.add(card,ui.button(title,false,()->new AlertDialog.Builder(app).setTitle(title).setMessage(String.join("\n\n",terms)).setPositiveButton("Done",null).show()),6);}
    private static String shortVehicle(String name){return name.replace(" or similar","").replace(" - Dzire","");}
    /**
     * A firm total wins over an estimate, and amounts are in paise handed to AppUi.money.
     * Estimates get an " est." suffix; no quote at all gives the request text.
     */
    static String price(JSONObject quote){
        if(quote!=null&&quote.optBoolean("available")&&!quote.isNull("totalPaise"))return AppUi.money(quote.optLong("totalPaise"));
        if(quote!=null&&!quote.isNull("estimatedTotalPaise"))return AppUi.money(quote.optLong("estimatedTotalPaise"))+" est.";
        return "Quote on request";
    }
    /**
     * Checks run in order: an agent booking without a session goes to agent sign-in; a signed-in
     * customer with a cached profile goes straight to checkout; BUSINESS without a session signs
     * in and retries; a signed-in customer without a profile loads it first. An unauthorized reply
     * clears the session and offers sign-in, and guest checkout too except for BUSINESS and agent
     * bookings.
     */
    private void contact(JSONObject body,JSONObject response,JSONObject option){if("agent".equals(body.optString("account"))&&!app.api.hasSession()){app.agentSignIn(false);return;}if(MainActivity.CUSTOMER&&app.api.hasSession()&&app.profile()!=null){checkout(body,response,option,app.profile());return;}if(MainActivity.BUSINESS&&!app.api.hasSession()){app.signInForBooking(()->contact(body,response,option));return;}if(MainActivity.CUSTOMER&&app.api.hasSession()){LinearLayout loading=ui.column();Runnable back=()->fares(body,response);ui.add(loading,ui.button("Back to vehicles",false,back),0);ui.line(loading,"Loading your account details…");app.showBookingStep(loading,back);app.async(()->app.api.get("customer/me"),profile->{if(!loading.isAttachedToWindow())return;app.setProfile(profile);checkout(body,response,option,profile);},e->{if(!loading.isAttachedToWindow())return;if(!MainActivity.unauthorized(e)){ui.line(loading,MainActivity.message(e));ui.add(loading,ui.button("Try again",true,()->contact(body,response,option)),8);return;}app.api.forget();app.setProfile(null);ui.line(loading,"Sign in again to use your saved contact details.");ui.add(loading,ui.button("Sign in",true,()->app.signInForBooking(()->contact(body,response,option))),8);if(!MainActivity.BUSINESS&&!"agent".equals(body.optString("account")))ui.add(loading,ui.button("Continue as guest",false,()->checkout(body,response,option,null)),8);});return;}checkout(body,response,option,null);}
    /**
     * In savedTravellers, index 0 keeps "Myself" inputs and index 1 "Someone else" inputs; each
     * switch stores the current fields and loads the other set. passengerRecovery refills the form
     * after Change pickup. The loop offers Book only when bookable, skips the action the office
     * chose, and offers an enquiry only if booking is blocked. Submit checks pickup expiry, the
     * hourly window, name length, 8 to 15 phone digits and email, then copies the body and calls
     * send.
     */
    private void checkout(JSONObject body,JSONObject response,JSONObject option,JSONObject accountProfile){JSONObject company=this.company;String selectedVehicle=option.optString("vehicle");JSONObject selectedQuote=option.optJSONObject("quote");Runnable back=()->fares(body,response);LinearLayout page=ui.column();ui.add(page,ui.button("Back to vehicles",false,back),0);TextView heading=ui.heading(MainActivity.OFFICE?"Trip contact":"Passenger details",27);ui.add(page,heading,13);LinearLayout summary=ui.card();ui.add(summary,ui.text(selectedVehicle+" · "+price(selectedQuote),17,AppUi.INK,true),0);ui.line(summary,serviceName(body,response)+" · "+date.format(DATE)+" · "+time.format(CLOCK)+" IST");ui.line(summary,body.optString("pickup")+(body.optString("drop").isEmpty()?"":" → "+body.optString("drop")));ui.add(page,summary,10);LinearLayout form=ui.card();EditText name=ui.edit("Full name",TEXT,80);EditText phone=ui.edit("+91",InputType.TYPE_CLASS_PHONE,24);EditText email=ui.edit("Email address",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,254);name.setSingleLine(true);phone.setSingleLine(true);email.setSingleLine(true);name.setAutofillHints(View.AUTOFILL_HINT_NAME);phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);email.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);JSONObject savedPerson=accountProfile==null?null:accountProfile.optJSONObject("profile");boolean signedIn=accountProfile!=null;JSONObject corporateTraveller=company==null?null:company.optJSONObject("employee");String accountName=corporateTraveller!=null?corporateTraveller.optString("name"):savedPerson==null?"":savedPerson.optString("name");String savedMobile=savedPerson==null?"":savedPerson.optString("phone");String accountMobile=signedIn&&savedMobile.isEmpty()?accountProfile.optString("verifiedPhone"):savedMobile;String accountEmail=signedIn?accountProfile.optString("email"):"";boolean agentBooking="agent".equals(body.optString("account"));RadioGroup travellerChoice=new RadioGroup(app);travellerChoice.setOrientation(LinearLayout.HORIZONTAL);RadioButton myself=new RadioButton(app),someoneElse=new RadioButton(app);myself.setId(View.generateViewId());someoneElse.setId(View.generateViewId());myself.setText("Myself");someoneElse.setText("Someone else");travellerChoice.addView(myself);travellerChoice.addView(someoneElse);travellerChoice.check(agentBooking?someoneElse.getId():myself.getId());LinearLayout selfContact=ui.column();if(signedIn){ui.add(form,ui.heading(agentBooking?"Passenger contact":"Who is travelling?",18),0);if(!agentBooking)ui.add(form,travellerChoice,5);if(!accountName.isEmpty())ui.add(selfContact,ui.text(accountName,16,AppUi.INK,true),8);if(!accountMobile.isEmpty())ui.line(selfContact,accountMobile);if(!accountEmail.isEmpty())ui.line(selfContact,accountEmail);if(accountName.isEmpty()||accountMobile.isEmpty())ui.line(selfContact,"Add the missing details once to save them to your account.");ui.add(form,selfContact,0);}else if(MainActivity.OFFICE&&contact!=null){name.setText(contact.optString("name"));phone.setText(contact.optString("phone"));email.setText(contact.optString("email"));}boolean contactPicker=MainActivity.CUSTOMER&&signedIn&&!agentBooking&&company==null;boolean savedSelfCompleted=contactPicker&&!accountName.isEmpty()&&!accountMobile.isEmpty();Button pickContact=ui.button("Choose from contacts",false,()->passengerContacts.choose(values->{if(page.isAttachedToWindow()&&someoneElse.isChecked()){name.setText(values[0]);phone.setText(values[1]);email.setText("");}}));if(contactPicker)ui.add(form,pickContact,8);LinearLayout nameField=ui.column(),phoneField=ui.column(),emailField=ui.column();ui.field(nameField,"Passenger name",name);ui.field(phoneField,"Passenger mobile number",phone);boolean emailRequired=MainActivity.CUSTOMER&&!MainActivity.BUSINESS&&!signedIn&&!agentBooking&&company==null;ui.field(emailField,emailRequired?"Email for trip updates and account verification":"Passenger email (optional)",email);if(MainActivity.OFFICE){ui.add(form,phoneField,0);if(!"corporate".equals(body.optString("customerType")))officeCustomerLookup(form,phone,name,email);}ui.add(form,nameField,0);if(!MainActivity.OFFICE)ui.add(form,phoneField,0);ui.add(form,emailField,0);CheckBox walletCredit=new CheckBox(app);walletCredit.setText("If I cancel, credit my refund to my Dralevik wallet");LinearLayout walletPolicy=ui.column();ui.add(walletPolicy,walletCredit,0);ui.line(walletPolicy,"Leave unchecked for a refund to the original payment method.");ui.add(form,walletPolicy,8);Runnable syncUi=()->{boolean self=signedIn&&!someoneElse.isChecked();boolean walletVisible=!MainActivity.OFFICE&&!MainActivity.BUSINESS&&company==null&&!agentBooking&&!someoneElse.isChecked();walletPolicy.setVisibility(walletVisible?View.VISIBLE:View.GONE);if(!walletVisible)walletCredit.setChecked(false);if(contactPicker){heading.setText(self&&savedSelfCompleted?"Review booking":"Passenger details");pickContact.setVisibility(self?View.GONE:View.VISIBLE);}selfContact.setVisibility(self?View.VISIBLE:View.GONE);nameField.setVisibility(self&&!accountName.isEmpty()?View.GONE:View.VISIBLE);phoneField.setVisibility(self&&!accountMobile.isEmpty()?View.GONE:View.VISIBLE);emailField.setVisibility(self?View.GONE:View.VISIBLE);};String[][] savedTravellers={{"","",""},{"","",""}};travellerChoice.setOnCheckedChangeListener((group,id)->{boolean someone=id==someoneElse.getId();savedTravellers[someone?0:1]=new String[]{AppUi.value(name),AppUi.value(phone),AppUi.value(email)};name.setText(savedTravellers[someone?1:0][0]);phone.setText(savedTravellers[someone?1:0][1]);email.setText(savedTravellers[someone?1:0][2]);syncUi.run();});syncUi.run();List<JSONObject> billingAddresses=TeamScreen.rows(company,"registrations"),branches=TeamScreen.rows(company,"branches");Spinner billingAddress=null;if(company!=null){ui.add(form,ui.heading("Bill to "+company.optString("company"),18),13);JSONArray labels=new JSONArray();List<JSONObject> sources=billingAddresses.isEmpty()?branches:billingAddresses;if(billingAddresses.isEmpty())labels.put("Company billing address");for(JSONObject item:sources)labels.put(item.optString("name")+(billingAddresses.isEmpty()?"":" · "+item.optString("gstin")));billingAddress=selector(labels,labels.optString(0),choice->{});ui.field(form,"Billing address",billingAddress);}CheckBox updates=new CheckBox(app);updates.setText("WhatsApp trip updates");if(whatsappUpdates)ui.add(form,updates,6);if(passengerRecovery!=null){if(signedIn&&!agentBooking)travellerChoice.check(passengerRecovery.optBoolean("other")?someoneElse.getId():myself.getId());name.setText(passengerRecovery.optString("name"));phone.setText(passengerRecovery.optString("phone"));email.setText(passengerRecovery.optString("email"));updates.setChecked(passengerRecovery.optBoolean("whatsapp"));if(billingAddress!=null)billingAddress.setSelection(Math.min(billingAddress.getCount()-1,passengerRecovery.optInt("billingAddress")));}ui.add(page,form,11);addTerms(page,body,response,option);TextView status=ui.text("",14,AppUi.MUTED,false);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);ui.add(page,status,10);LinearLayout actions=ui.column();ui.add(page,actions,9);Spinner selectedBillingAddress=billingAddress;Runnable changePickup=()->{passengerRecovery=DralevikApi.object("name",AppUi.value(name),"phone",AppUi.value(phone),"email",AppUi.value(email),"other",someoneElse.isChecked(),"whatsapp",updates.isChecked(),"billingAddress",selectedBillingAddress==null?0:selectedBillingAddress.getSelectedItemPosition());plannerScroll=0;plannerFocus=null;plan();plannerStatus.setText("Choose a future pickup and tap Search cabs to check the fare again.");plannerStatus.setVisibility(View.VISIBLE);};ui.add(summary,ui.button("Change pickup",false,changePickup),6);Runnable changeExpiredPickup=()->new AlertDialog.Builder(app).setTitle("Pickup time has passed").setMessage("Choose a new pickup and search again to see current fares and available cabs. Your passenger details are kept for this booking.").setNegativeButton("Stay here",null).setPositiveButton("Change pickup",(dialog,which)->changePickup.run()).show();for(boolean reserve:new boolean[]{true,false}){boolean canBook=!option.optBoolean("quoteOnly")&&(MainActivity.OFFICE||selectedQuote!=null&&selectedQuote.optBoolean("available"));if(reserve&&!canBook)continue;if(MainActivity.OFFICE&&officeReserve!=null&&reserve!=officeReserve&&!(officeReserve&&!canBook))continue;
        // An enquiry is only offered when the trip cannot be booked right now.
        if(!reserve&&!MainActivity.OFFICE&&canBook&&bookingRestriction(shortHourlyPickup(body),System.currentTimeMillis()).isEmpty())continue;String action=reserve?MainActivity.OFFICE?"Save booking":"Book trip":"Send enquiry";Runnable submit=()->{if(!MainActivity.OFFICE&&!date.atTime(time).isAfter(LocalDateTime.now(IST))){changeExpiredPickup.run();return;}String restriction=bookingRestriction(shortHourlyPickup(body),System.currentTimeMillis());if(reserve&&!restriction.isEmpty()){status.setText(restriction);return;}boolean self=signedIn&&!someoneElse.isChecked();String travellerName=self&&!accountName.isEmpty()?accountName:AppUi.value(name),mobile=self&&!accountMobile.isEmpty()?accountMobile:AppUi.value(phone);if(travellerName.length()<2){name.setError("Enter the passenger’s name.");app.focus(name);return;}int digits=mobile.replaceAll("[^0-9]","").length();if(!mobile.matches("\\+?[0-9 ().-]+")||digits<8||digits>15){phone.setError("Enter a valid passenger mobile number.");app.focus(phone);return;}if(!self&&(emailRequired||!AppUi.value(email).isEmpty())&&!Patterns.EMAIL_ADDRESS.matcher(AppUi.value(email)).matches()){email.setError("Enter a valid email address.");app.focus(email);return;}try{JSONObject request=new JSONObject(body.toString());if(!response.isNull("routeToken"))request.put("routeToken",response.getString("routeToken"));request.put("vehicle",selectedVehicle).put("consent",true).put("checkedAvailability",!MainActivity.OFFICE).put("automaticUpdates",true);request.put("whatsappConsent",updates.isChecked());if(!self)request.put("customer",travellerName).put("phone",mobile).put("email",AppUi.value(email));if(signedIn)request.put("contactMode",self?"self":"other");if(reserve&&walletPolicy.getVisibility()==View.VISIBLE&&walletCredit.isChecked())request.put("refundToWallet",true);if(MainActivity.OFFICE)request.put("initialStatus","enquiry").put("bookingRequested",reserve);if(company!=null){int billingIndex=Math.max(0,selectedBillingAddress.getSelectedItemPosition());request.put("account","corporate").put("invoiceTraveller",travellerName);if(!billingAddresses.isEmpty())request.put("billingRegistrationId",billingAddresses.get(billingIndex).optString("id"));else if(billingIndex>0)request.put("branchId",branches.get(billingIndex-1).optString("id"));}send(request,reserve,status,actions,requestIds,self&&(accountName.isEmpty()||accountMobile.isEmpty())?DralevikApi.object("name",travellerName,"phone",mobile):null,changeExpiredPickup);}catch(Exception error){status.setText(MainActivity.message(error));}};Button button=ui.button(action,reserve,submit);ui.add(actions,button,8);if(reserve)showBookingWindow(page,shortHourlyPickup(body),button);}app.showBookingStep(page,back);}
    /**
     * Both ids must pass TeamTrips.validId, otherwise the normal booking page opens. Guest returns
     * read the booking saved on this device. Signed-in returns query payment status, adding the
     * account type for agent and corporate portals. An unauthorized reply turns the check button
     * into a sign-in that repeats this flow.
     */
    void paymentReturn(String tripId,String paymentId,String portal){if(tripId==null||paymentId==null||!TeamTrips.validId(tripId)||!TeamTrips.validId(paymentId)){app.showBook();return;}LinearLayout page=ui.column();TextView label=ui.text("Checking payment…",16,AppUi.INK,true);ui.add(page,ui.heading("Booking payment",24),0);ui.add(page,label,8);app.showBookingStep(page,app::showBook);if("guest".equals(portal)){app.async(()->app.api.guestBooking(tripId),booking->{if(!page.isAttachedToWindow())return;if(booking==null)label.setText("Open the original guest booking on the phone or browser where you booked.");else{label.setText(booking.optString("reference"));new BookingPayment(app,page,tripId,"",booking.optString("token"),"Retry payment").resumeReceipt(booking);}},e->label.setText(MainActivity.message(e)));return;}Runnable view=()->{if("agent".equals(portal))app.agencyTrip(tripId);else app.customerTrip(tripId,"corporate".equals(portal));};if(!app.api.hasSession()){app.signInForBooking(()->paymentReturn(tripId,paymentId,portal));return;}String query="agent".equals(portal)||"corporate".equals(portal)?"?account="+portal:"";Button check=ui.button("Check payment status",false,()->{});ui.add(page,check,8);ui.add(page,ui.button("View booking",true,view),8);Runnable checkPayment=()->{check.setEnabled(false);app.async(()->app.api.get("customer/trips/"+tripId+"/payment/"+paymentId+query),payment->{if(!page.isAttachedToWindow())return;check.setEnabled(true);switch(payment.optString("status")){case"paid":label.setText("Payment received.");check.setVisibility(View.GONE);break;case"review":label.setText("Dralevik is checking this payment.");break;case"expired":label.setText("Payment session expired. Open this booking to retry.");break;default:label.setText("Awaiting payment confirmation.");}},e->{if(!page.isAttachedToWindow())return;check.setEnabled(true);label.setText(MainActivity.message(e));if(MainActivity.unauthorized(e)){check.setText("Sign in to check payment");check.setOnClickListener(v->app.signInForBooking(()->paymentReturn(tripId,paymentId,portal)));}});};check.setOnClickListener(v->checkPayment.run());checkPayment.run();}
    /**
     * Lists bookings saved on this device, and each card resumes its own checkout through
     * BookingPayment.
     */
    private void guestBookings(){LinearLayout page=ui.column();ui.add(page,ui.heading("My guest bookings",24),0);app.showBookingStep(page,app::showBook);app.async(app.api::guestBookings,bookings->{if(!page.isAttachedToWindow())return;if(bookings.isEmpty())ui.line(page,"No upcoming guest bookings on this phone.");for(JSONObject booking:bookings){LinearLayout row=ui.card();ui.line(row,booking.optString("reference")+" · "+booking.optString("endDate"));BookingPayment payment=new BookingPayment(app,row,booking.optString("id"),"",booking.optString("token"),"Open checkout");ui.add(page,row,8);payment.resumeHistory(booking);}},e->ui.line(page,MainActivity.message(e)));}

    /**
     * Looks a customer up by phone 400 ms after typing stops, for 10 to 15 digits. Each keystroke
     * cancels the pending lookup and clears name or email only if they still hold the last
     * suggestion, so the user's own text stays. Replies for a number that has since changed, or
     * after the form is detached, are ignored.
     */
    private void officeCustomerLookup(LinearLayout parent,EditText phone,EditText name,EditText email){TextView status=ui.text("",14,AppUi.MUTED,false);status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);Handler handler=new Handler(Looper.getMainLooper());String[] suggestions={"",""};Consumer<String> lookup=value->{if(!value.equals(AppUi.value(phone))||!parent.isAttachedToWindow())return;app.async(()->app.api.get("mobile/office/booking-customer?phone="+Uri.encode(value)),found->{if(!value.equals(AppUi.value(phone))||!parent.isAttachedToWindow())return;JSONObject customer=found.optJSONObject("customer");if(customer==null||!found.optBoolean("matched")){status.setText(found.optBoolean("ambiguous")?"Confirm the customer’s registered email to match this number.":"No matching customer. Enter the passenger details.");return;}if(AppUi.value(name).isEmpty())name.setText(suggestions[0]=customer.optString("name"));if(AppUi.value(email).isEmpty())email.setText(suggestions[1]=customer.optString("email"));status.setText("Existing customer found.");},error->{if(value.equals(AppUi.value(phone))&&parent.isAttachedToWindow())status.setText(MainActivity.message(error));});};phone.addTextChangedListener(new TextWatcher(){Runnable waiting;public void beforeTextChanged(CharSequence text,int start,int count,int after){}public void onTextChanged(CharSequence text,int start,int before,int count){if(waiting!=null)handler.removeCallbacks(waiting);if(!suggestions[0].isEmpty()&&AppUi.value(name).equals(suggestions[0]))name.setText("");if(!suggestions[1].isEmpty()&&AppUi.value(email).equals(suggestions[1]))email.setText("");suggestions[0]="";suggestions[1]="";status.setText("");String value=AppUi.value(phone),digits=value.replaceAll("[^0-9]","");if(digits.length()<10||digits.length()>15)return;waiting=()->lookup.accept(value);handler.postDelayed(waiting,400);}public void afterTextChanged(Editable text){}});ui.add(parent,status,0);}
    /**
     * booking selects booking-requests over enquiries outside OFFICE. passengerProfile, when
     * present, is saved to the account before the trip is posted. change is run when the server
     * rejects the pickup date or time.
     */
    private void send(JSONObject body,boolean booking,TextView status,LinearLayout page,Map<String,String> idempotencyKeys,JSONObject passengerProfile,Runnable change){
        String endpoint=MainActivity.OFFICE?"mobile/create-trip":booking?"booking-requests":"enquiries";
        // The same endpoint and identical body reuse one key, so retrying after a failure cannot
        // create a second trip; any change to the body produces a new key.
        String idempotencyKey=idempotencyKeys.computeIfAbsent(endpoint+body,key->UUID.randomUUID().toString());
        // Disables every action button so a second tap cannot submit while the request runs; the
        // error path enables them again.
        for(int i=0;i<page.getChildCount();i++)page.getChildAt(i).setEnabled(false);
        status.setText(booking?"Reserving your cab…":"Sending your enquiry…");app.hideKeyboard();
        // Runs off the main thread. A returned paymentAccessToken marks a guest booking, saved
        // locally with its end date, or its pickup date for single-day trips, so guestBookings can
        // list it.
        app.async(()->{if(passengerProfile!=null)app.api.post("customer/profile",passengerProfile);JSONObject response=app.api.post(endpoint,body,idempotencyKey);String guestAccess=response.optString("paymentAccessToken","");if(!guestAccess.isEmpty())app.api.saveGuestBooking(response.optString("id"),DralevikApi.object("id",response.optString("id"),"reference",response.optString("reference"),"token",guestAccess,"endDate",body.optString("endDate",body.optString("date"))));return response;},result->{
            // A trip counts as reserved only for a non-credit enquiry with an advance due and a
            // reservedUntil still in the future. A reservedUntil that fails to parse leaves it
            // unreserved. The status line combines outcome, reference, company billing note and
            // the amount due.
            passengerRecovery=null;JSONObject advance=result.optJSONObject("advance");long pending=advance==null?0:advance.optLong("duePaise");boolean confirmed="confirmed".equals(result.optString("status"));boolean corporateCredit=result.optBoolean("corporateCredit");boolean reserved=false;String reserveUntil="";if(!result.isNull("reservedUntil")&&!corporateCredit&&pending>0&&"enquiry".equals(result.optString("status"))){try{Instant expiry=Instant.parse(result.getString("reservedUntil"));reserved=expiry.isAfter(Instant.now());reserveUntil=CLOCK.withZone(IST).format(expiry);}catch(JSONException|DateTimeException e){reserveUntil="";}}status.setText((confirmed?"Booking confirmed":reserved?"Cab reserved":booking?"Booking request received":"Enquiry received")+" · "+result.optString("reference")+(confirmed&&corporateCredit?"immediate".equals(result.optString("corporatePaymentTerms"))?"\nYour company pays after this trip.":"\nBilled to your company credit account.":"")+(reserved?"\nPay "+AppUi.money(pending)+" by "+reserveUntil+" IST to confirm.":""));page.removeAllViews();
            // Office staff get a link to the new trip, and the pre-filled customer contact is
            // cleared for the next booking.
            if(MainActivity.OFFICE){contact=null;ui.add(page,ui.button("Open trip",true,()->app.team().trips.detail(result.optString("id"))),0);}
            else{pickup=null;pickupPin=null;lastPickupAttempt=0;String tripId=result.optString("id"),paymentAccess=result.optString("paymentAccessToken","");boolean corporateBooking="corporate".equals(body.optString("account"));boolean travelAgent=result.optBoolean("travelAgent");
                // A reserved trip opens payment right away when online payment is available;
                // otherwise BookingPayment shows it as unavailable.
                if(reserved){BookingPayment payment=new BookingPayment(app,page,tripId,travelAgent?"agent":corporateBooking?"corporate":"",paymentAccess,"Retry payment");if(result.optBoolean("onlinePaymentAvailable"))payment.open();else payment.unavailable();}
                // The trip link is shown only without a guest payment token, and is the primary
                // button unless a payment is pending.
                if(paymentAccess.isEmpty())ui.add(page,ui.button("View trip",!reserved,()->{if(travelAgent)app.agencyTrip(tripId);else app.customerTrip(tripId,corporateBooking);}),6);
            }
        },error->{if(page.isAttachedToWindow()){String message=MainActivity.message(error);status.setText(message);for(int i=0;i<page.getChildCount();i++)page.getChildAt(i).setEnabled(true);if(!MainActivity.OFFICE&&(message.contains("future pickup time")||message.contains("today or a future date")))change.run();}});
    }
}
