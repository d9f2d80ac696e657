/*
 * Builds the Android screens for acting on one trip booking held as a JSON object: starting the
 * trip, asking for or recording payments, giving reasons, confirming, assigning a vehicle, closing
 * the trip, and managing road charges and receipt photos. Each screen is a page from the team
 * screen. It is shown under the trips section, and its back action reopens the booking's detail
 * view. Most submit buttons post a JSON body that carries the booking's version to a path under
 * TeamTrips.path(b), and go back to the detail view on success. Closing a trip takes two calls: a
 * completion preview is posted first, and only the token it returns lets the trip be closed or a
 * final payment be recorded.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class TripActions {
    /**
     * Road charge kinds in a fixed order; roadPolicy reads its three spinners by index 0, 1, 2 as
     * toll, parking, permit, so this order must stay as it is.
     */
    private static final String[] ROAD = {"toll","parking","permit"};
    /**
     * Parallel lists where label i maps to key i. roadPolicy hides the last entry for
     * non-corporate bookings by taking a sublist, so the company billing mode must stay last.
     */
    private static final List<String> MODES = Arrays.asList("Guest pays directly","Prepaid by Tripwell","Included in fare","Add to trip","Bill to company"), MODE_KEYS = Arrays.asList("guest_direct","prepaid","included","add_to_trip","bill_company");
    /**
     * Parallel lists of labels and keys, indexed by spinner position. completionReview uses its
     * own four labels and indexes METHOD_KEYS by the chosen row, so the first four keys must stay
     * cash, upi, bank, card in that order.
     */
    private static final List<String> METHODS = Arrays.asList("Cash","UPI","Bank transfer","Card","Other"), METHOD_KEYS = Arrays.asList("cash","upi","bank","card","other");
    private final TeamScreen team; private final TeamTrips trips; private final MainActivity app; private final AppUi ui;
    /**
     * The activity and UI helper are taken from the team screen, so every page built here shares
     * its context.
     */
    TripActions(TeamScreen team, TeamTrips trips) { this.team=team; this.trips=trips; app=team.app; ui=team.ui; }
    /**
     * Reopens the booking's detail view by id; used both as the page back action and after most
     * successful saves.
     */
    private Runnable back(JSONObject booking) { return () -> trips.detail(booking.optString("id")); }
    private void show(LinearLayout page, JSONObject b) { team.show(page, "trips", back(b)); }
    /**
     * The start button stays disabled until an async journey check passes. When that check reports
     * a required PIN, the PIN button is revealed and its dialog opens at once, and the start
     * request is only sent once a four-digit PIN is held.
     */
    void start(JSONObject b) {
        LinearLayout page = team.page("Start trip", back(b));
        ui.line(page, b.optString("reference")); ui.line(page, "The opening time is recorded when you start.");
        // The odometer reading is mandatory only for bookings with a "positioning" entry (checked
        // in the save handler); otherwise an empty field is sent as JSON null.
        EditText km = team.edit(page, b.has("positioning") ? "Odometer at passenger pickup" : "Opening odometer (optional)", "Kilometres", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 11);
        // Single-element arrays let the lambdas below change the PIN and the PIN requirement after
        // this method returns.
        String[] pickupPin = {""}; boolean[] requiresPin = {false};
        // Created with a no-op action and hidden; the real listener is set further down, and it is
        // shown only when the journey check requires a PIN.
        Button confirmPin = ui.button("Enter passenger pickup PIN", false, () -> { });
        confirmPin.setVisibility(View.GONE); ui.add(page, confirmPin, 8);
        TextView status = team.note(page, ""); Button save = ui.button("Start trip", true, () -> { });
        save.setOnClickListener(v -> {
            try {
                String odometer = AppUi.value(km);
                if (b.has("positioning") && odometer.isEmpty()) throw new IllegalArgumentException("Enter the odometer at pickup.");
                // An empty field becomes JSON null. Any parse error, such as "1.2.3", is caught
                // below, where every exception shows the same odometer message.
                JSONObject body = DralevikApi.object("version", b.optInt("version"), "openingKm", odometer.isEmpty() ? JSONObject.NULL : Double.parseDouble(odometer));
                if (requiresPin[0]) {
                    // If a PIN is required but none has been entered yet, this opens the PIN
                    // dialog instead of saving; the user must press Start again after entering it.
                    if (pickupPin[0].isEmpty()) { confirmPin.performClick(); return; }
                    body.put("pickupCode", pickupPin[0]);
                }
                team.save(save, status, TeamTrips.path(b) + "/start", body, r -> back(b).run());
            } catch (Exception e) { status.setText("Enter a valid odometer reading."); }
        });
        confirmPin.setOnClickListener(v -> {
            LinearLayout content = ui.column(); ui.pad(content, 20, 4, 20, 4);
            EditText code = team.edit(content, "Passenger’s pickup PIN", "4 digits", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 4);
            // Keeps Android from saving and restoring the PIN text as part of the view's instance
            // state.
            code.setSaveEnabled(false);
            // The positive button gets a null listener here and is rewired once the dialog is
            // shown, so that invalid input does not close the dialog automatically.
            AlertDialog dialog = new AlertDialog.Builder(app).setTitle("Verify passenger at pickup").setView(content).setPositiveButton("Continue", null).setNegativeButton("Cancel", null).create();
            dialog.setOnShowListener(ds -> { code.requestFocus(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(ok -> {
                // Exactly four ASCII digits are accepted; "123" or "12a4" leave the dialog open
                // with an error on the field.
                String entered = AppUi.value(code); if (!entered.matches("[0-9]{4}")) { code.setError("Enter all four digits."); return; }
                // The PIN is only stored here; it is sent with the start request on the next save.
                pickupPin[0] = entered; confirmPin.setText("Change pickup PIN"); status.setText(""); dialog.dismiss();
            }); });
            // The window exists only after show(), so the keyboard mode must be set after that
            // call.
            dialog.show(); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        });
        // Save is disabled after the page is shown, so it cannot be used before the journey check
        // below finishes.
        ui.add(page, save, 9); show(page, b); save.setEnabled(false);
        // An anonymous Runnable so the retry button can call run() on this same check again.
        new Runnable() { public void run() {
            status.setText("Checking pickup details…");
            // Results are dropped if the page is no longer attached, for example after the user
            // has moved to another screen.
            app.async(() -> app.api.get(TeamTrips.path(b) + "/journey"), journey -> { if (!page.isAttachedToWindow()) return;
                requiresPin[0] = journey.optBoolean("requiresPin");
                // The arrival phase is checked only when a PIN is required; bookings without a PIN
                // can start from any phase the server allows.
                if (requiresPin[0] && !"arrived".equals(journey.optString("phase"))) {
                    status.setText("The driver must mark Arrived at pickup before starting this trip."); return; }
                status.setText(""); save.setEnabled(true);
                if (requiresPin[0]) { confirmPin.setVisibility(View.VISIBLE); confirmPin.performClick(); }
            }, error -> { if (!page.isAttachedToWindow()) return; status.setText(MainActivity.message(error)); Button retry = ui.button("Retry pickup check", false, () -> { });
                // The retry button removes itself before running the check again, so repeated
                // failures leave only one retry button at a time.
                retry.setOnClickListener(v -> { page.removeView(retry); run(); }); ui.add(page, retry, 8); });
        } }.run();
    }

    void requestPart(JSONObject b) {
        // A missing guestDuePaise reads as 0, and then no amount passes the range check below.
        LinearLayout page=team.page("Ask guest to pay Tripwell",back(b)); long due=b.optLong("guestDuePaise");
        ui.line(page,b.optString("reference")+" · Guest balance "+AppUi.money(due));
        EditText amount=team.edit(page,"Amount requested in rupees","0.00",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,10);
        TextView status=team.note(page,""); Button send=ui.button("Send payment request",true,()->{});
        // key[0] holds the last amount sent and key[1] its key, so repeated sends of one amount reuse
        // it. The amount must be from 100 paise up to the balance. With a 50000-paise balance, 0.50
        // (50 paise) is rejected.
        String[] key={"",""}; send.setOnClickListener(v->{try{long paise=TeamScreen.paise(amount); if(paise<100||paise>due) throw new IllegalArgumentException("Enter an amount within the guest balance."); if(!String.valueOf(paise).equals(key[0])){key[0]=String.valueOf(paise);key[1]=team.uuid();} team.save(send,status,TeamTrips.path(b)+"/request-part-payment",DralevikApi.object("version",b.optInt("version"),"amountPaise",paise,"requestKey",key[1]),r->back(b).run());}catch(Exception e){status.setText(MainActivity.message(e));}});
        ui.add(page,send,8); show(page,b);
    }
    /**
     * Both entry points share one form; the flag chooses the title, the limit, the endpoint and
     * whether the bank transfer option appears.
     */
    void ownerAdvance(JSONObject b){paymentForm(b,true);} void collect(JSONObject b){paymentForm(b,false);}
    private void paymentForm(JSONObject b,boolean owner) {
        boolean enquiry="enquiry".equals(b.optString("status")); LinearLayout page=team.page(owner?"Owner trip advance":enquiry?"Record advance":b.optBoolean("partPayments")?"Record part-payment":"Record payment",back(b));
        // The limit comes from partnerAdvance.limitPaise for owner advances, from balancePaise for
        // enquiries and from guestDuePaise otherwise. If it is zero or below, only a message is
        // shown and no form is built.
        long limit=owner?b.optJSONObject("partnerAdvance").optLong("limitPaise"):b.optLong(enquiry?"balancePaise":"guestDuePaise"); if(limit<=0){ui.line(page,"No guest payment remains for this trip."); show(page,b);return;}
        ui.line(page,(owner?b.optString("reference")+" · "+b.optJSONObject("partnerAdvance").optString("owner")+" · Payable ":"Remaining guest balance · ")+AppUi.money(limit));
        EditText amount=team.edit(page,owner?"Owner advance amount in rupees":"Amount received in rupees","0.00",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,10);
        Button date=team.dateField(page,"Payment date",TeamScreen.today()); Spinner method=team.picker(page,"Payment method",METHODS);
        EditText note=team.edit(page,"Payment reference or note","Optional",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,300);
        // body[0] holds the last encoded request and body[1] its request key.
        TextView status=team.note(page,""); Button save=ui.button(owner?"Record amount already paid":"Save payment",true,()->{}); String[] body={"",""};
        // The same request key is reused while the submitted payment stays unchanged.
        save.setOnClickListener(v->{try{long paise=TeamScreen.paise(amount); if(paise>limit) throw new IllegalArgumentException("Amount exceeds the remaining balance."); JSONObject request=DralevikApi.object("version",b.optInt("version"),"amountPaise",paise,"date",date.getText().toString(),"method",METHOD_KEYS.get(method.getSelectedItemPosition()),"note",AppUi.value(note)); String encoded=request.toString(); if(!encoded.equals(body[0])){body[0]=encoded;body[1]=team.uuid();} request.put("requestKey",body[1]); team.save(save,status,TeamTrips.path(b)+(owner?"/owner-advance":"/collection"),request,r->back(b).run());}catch(Exception e){status.setText(MainActivity.message(e));}});
        // Only the upper bound is checked in the save handler: with a limit of 20000 paise, 250.00
        // (25000 paise) is rejected, while 200.00 is sent.
        ui.add(page,save,8);
        // The transfer first posts for a payout plan and checks the amount against the plan's own
        // limit, from 100 paise up. It then hands the request, which carries the plan's party,
        // bank version and version, to the payout verification flow. Once a result arrives, both
        // the transfer and save buttons are disabled.
        if(owner){ Button transfer=ui.button("Transfer to approved bank",false,()->{}); transfer.setOnClickListener(v->{try{long paise=TeamScreen.paise(amount); team.save(transfer,status,"admin/payouts/trip-advance-plan",DralevikApi.object("bookingId",b.optString("id")),plan->{if(paise<100||paise>plan.optLong("limitPaise")){status.setText("Enter an amount within the payable balance.");return;} JSONObject request=DralevikApi.object("bookingId",b.optString("id"),"partyId",plan.optString("partyId"),"amountPaise",paise,"bankVersion",plan.optInt("bankVersion"),"version",plan.optInt("version")); team.office.verifyPayout(transfer,status,"admin/payouts/trip-advance",request,"Transfer "+AppUi.money(paise)+" · "+b.optString("reference")+" · bank ending "+plan.optString("bankLast4"),result->{status.setText("Bank transfer · "+result.optString("status")); transfer.setEnabled(false); save.setEnabled(false);});});}catch(Exception e){status.setText(MainActivity.message(e));}}); ui.add(page,transfer,8); }
        show(page,b);
    }
    /**
     * One page serves several actions, chosen by the action path segment; "cancel" adds a
     * cancellation type picker and "release" allows a longer reason.
     */
    void reason(JSONObject b,String action,String title) {
        LinearLayout page=team.page(title,back(b)); ui.line(page,b.optString("reference"));
        // Picker rows map by position to "review", "plans" and "service" in the save handler, so
        // the labels and that list must stay in the same order.
        Spinner cause="cancel".equals(action)?team.picker(page,"Cancellation type",Arrays.asList("Other reason · review the charge","Customer changed plans · use booked terms","Service or safety issue, or operator cancellation · no charge")):null;
        EditText note=team.edit(page,"Reason","Add a reason",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,"release".equals(action)?500:300);
        TextView status=team.note(page,""); Button save=ui.button(title,true,()->{});
        // A reason shorter than three characters is refused. The body normally sends the text as
        // both reason and note; for cancellation it is rebuilt without reason and with
        // cancellationReason. It is copied to request because a lambda can only capture a variable
        // that is not reassigned. A released booking goes back to the trip list, not its detail
        // view.
        save.setOnClickListener(v->{if(AppUi.value(note).length()<3){status.setText("Enter a reason before continuing.");return;} JSONObject body=DralevikApi.object("version",b.optInt("version"),"reason",AppUi.value(note),"note",AppUi.value(note)); if(cause!=null)body=DralevikApi.object("version",b.optInt("version"),"note",AppUi.value(note),"cancellationReason",Arrays.asList("review","plans","service").get(cause.getSelectedItemPosition())); JSONObject request=body; team.confirm(title,b.optString("reference"),title,()->team.save(save,status,TeamTrips.path(b)+"/"+action,request,r->{if("release".equals(action))trips.list();else back(b).run();}));});
        ui.add(page,save,9); show(page,b);
    }

    /**
     * With no advance object or a zero advance due, the booking is confirmed at once using the
     * caller's button and status. Any other value opens a page that confirms with
     * approveWithoutAdvance set and an optional waiver note.
     */
    void confirmBooking(JSONObject b,Button confirm,TextView status){long advanceDue=b.optJSONObject("advance")==null?0:b.optJSONObject("advance").optLong("duePaise");if(advanceDue==0)team.save(confirm,status,TeamTrips.path(b)+"/confirm",TeamScreen.version(b),r->back(b).run());else{LinearLayout page=team.page("Confirm without advance",back(b));ui.line(page,b.optString("reference")+" · Advance remaining "+AppUi.money(advanceDue));EditText waiver=team.edit(page,"Waiver note (optional)","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,300);TextView waiverStatus=team.note(page,"");Button waiverSave=ui.button("Confirm without advance",true,()->{});waiverSave.setOnClickListener(v->team.save(waiverSave,waiverStatus,TeamTrips.path(b)+"/confirm",DralevikApi.object("version",b.optInt("version"),"approveWithoutAdvance",true,"note",AppUi.value(waiver)),r->back(b).run()));ui.add(page,waiverSave,9);show(page,b);}}

    /**
     * Availability is posted with the booking version. Only vehicles marked defaultAvailable and
     * with a linked driver are offered, and rows and labels are filled together so the spinner
     * position picks the matching vehicle. The driver id is sent only for return-route vehicles.
     */
    void assign(JSONObject b){LinearLayout page=team.page("Assign vehicle",back(b));TextView status=team.note(page,"Checking availability…");show(page,b);app.async(()->app.api.post(TeamTrips.path(b)+"/availability",TeamScreen.version(b)),r->{if(!page.isAttachedToWindow())return;List<JSONObject> rows=new ArrayList<>();List<String> labels=new ArrayList<>();for(JSONObject vehicle:TeamScreen.rows(r,"vehicles"))if(vehicle.optBoolean("defaultAvailable")&&!vehicle.isNull("driverId")){rows.add(vehicle);String label=vehicle.optString("model")+" · "+vehicle.optString("name")+" · "+vehicle.optString("driverName");if(vehicle.optBoolean("returnPickup"))label+=" (return route)";labels.add(label);}if(rows.isEmpty()){status.setText("No vehicles have an available linked driver for these dates.");return;}status.setText("");Spinner choice=team.picker(page,"Vehicle and linked driver",labels);Button save=ui.button("Assign vehicle",true,()->{});save.setOnClickListener(v->{JSONObject vehicle=rows.get(choice.getSelectedItemPosition());JSONObject body=vehicle.optBoolean("returnPickup")?DralevikApi.object("version",b.optInt("version"),"vehicleId",vehicle.optString("id"),"driverId",vehicle.optString("driverId")):DralevikApi.object("version",b.optInt("version"),"vehicleId",vehicle.optString("id"));team.save(save,status,TeamTrips.path(b)+"/assignment",body,result->back(b).run());});ui.add(page,save,10);},e->team.fail(page,status,e));}
    /**
     * When a run exists without a recorded drop, the drop time is recorded first and copied into b
     * as endedAt before opening the close page. Otherwise the close page opens directly.
     */
    void finish(JSONObject b,TextView status){if(b.isNull("endedAt")&&!b.isNull("run")){team.confirm("Finish driving","Record the passenger drop time now?","Record drop",()->team.save(null,status,TeamTrips.path(b)+"/finish-readings",DralevikApi.object("version",b.optInt("version")),r->{try{b.put("endedAt",r.getString("endedAt"));complete(b);}catch(Exception e){status.setText(MainActivity.message(e));}}));return;}complete(b);}

    /**
     * Returns the road kinds whose billing mode is anything but guest_direct; a kind missing from
     * the policy counts as guest_direct. Example: toll prepaid, parking absent, permit add_to_trip
     * gives [toll, permit]. A missing policy gives an empty list.
     */
    static List<String> expenseKinds(JSONObject b){List<String> result=new ArrayList<>();JSONObject policy=b.optJSONObject("roadChargePolicy");if(policy!=null)for(String kind:ROAD)if(!"guest_direct".equals(policy.optString(kind,"guest_direct")))result.add(kind);return result;}

    /**
     * Without a run, the start is built from the booking date and time, defaulting to 08:00.
     * closingKmField is true for positioning bookings whose run has an opening odometer, and then
     * the kilometre field means the closing odometer instead of a distance.
     */
    void complete(JSONObject b){LinearLayout page=team.page("Close trip",back(b));JSONObject run=b.optJSONObject("run");String startedAt=run==null?b.optString("date")+"T"+b.optString("time","08:00"):run.optString("startedAt");ui.line(page,b.optString("reference"));String endedAt=b.optString("endedAt",TeamScreen.minute());boolean positioning=b.has("positioning"),closingKmField=positioning&&run!=null&&!run.isNull("openingKm");
        // substring(11,16) takes HH:mm from an ISO date-time such as "…T09:45:00". The closing
        // time takes everything after the "T" of endedAt. Saved closing readings prefill the
        // kilometre field that matches closingKmField, and the visited places.
        Button startTime=run==null?team.clockField(page,"Actual opening time · IST",startedAt.substring(11,16)):null;if(run!=null)ui.line(page,"Opened · "+TeamScreen.displayTime(startedAt));Button closingDate=b.isNull("endedAt")?team.dateField(page,"Closing date",TeamScreen.today()):null;Button endTime=b.isNull("endedAt")?team.clockField(page,"Closing time · IST",endedAt.substring(11)):null;if(!b.isNull("endedAt"))ui.line(page,"Drop recorded · "+TeamScreen.displayTime(endedAt));EditText km=team.edit(page,closingKmField?"Odometer at passenger drop":positioning?"Passenger kilometres driven":"Distance driven","Kilometres",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,11);if(run!=null&&!run.isNull("openingKm"))ui.line(page,"Opening odometer · "+run.optString("openingKm")+" km");EditText visited=team.edit(page,"Places visited or notes","Optional",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,1000);JSONObject savedReadings=b.optJSONObject("closingReadings");if(savedReadings!=null){String field=closingKmField?"closingKm":"totalKm";if(!savedReadings.isNull(field))km.setText(savedReadings.optString(field));visited.setText(savedReadings.optString("visitedPlaces",""));}
        // The daily duty panel exists only when daily times are required or optional. When they
        // are optional it is hidden behind a checkbox.
        List<DayHours> dailyControls=new ArrayList<>();boolean optional=b.optBoolean("dailyTimesOptional");CheckBox enterDutyTimes=new CheckBox(app);LinearLayout dailyPanel=b.optBoolean("requiresDailyTimes")||optional?ui.column():null;
        // The scheduled end is the start plus includedDutyMinutesPerDay, 720 by default: 08:00
        // gives 20:00, and 14:00 wraps to 02:00. The loop covers every day from date to endDate
        // inclusive. The first day has no start field and the last day no end field, because those
        // use the trip's own start and end; a one-day trip gets neither.
        if(dailyPanel!=null){if(optional){enterDutyTimes.setText("Enter actual daily duty times");ui.add(page,enterDutyTimes,8);dailyPanel.setVisibility(View.GONE);}ui.add(page,dailyPanel,4);String scheduledStart=b.optString("time","08:00");String scheduledEnd=LocalTime.parse(scheduledStart).plusMinutes(b.optInt("includedDutyMinutesPerDay",720)).toString();ui.add(dailyPanel,ui.heading("Daily duty hours",19),14);LocalDate first=LocalDate.parse(b.optString("date")),last=LocalDate.parse(b.optString("endDate"));for(LocalDate day=first;!day.isAfter(last);day=day.plusDays(1)){ui.add(dailyPanel,ui.text(day.toString(),15,AppUi.TEAL,true),10);Button dayStart=day.equals(first)?null:team.clockField(dailyPanel,"Start · IST",scheduledStart);Button dayEnd=day.equals(last)?null:team.clockField(dailyPanel,"End · IST",optional?scheduledEnd:"18:00");dailyControls.add(new DayHours(day.toString(),dayStart,dayEnd));}}
        // The "no expense" checkboxes are offered for kinds that are prepaid, or included once the
        // policy is confirmed (&& binds before ||), and that have no receipt with a photo. Each
        // box's tag holds its kind, which is sent when it is ticked.
        List<CheckBox> roadChecks=new ArrayList<>();JSONObject roadPolicy=b.optJSONObject("roadChargePolicy");if(roadPolicy!=null)for(String kind:ROAD){String mode=roadPolicy.optString(kind);if("prepaid".equals(mode)||"included".equals(mode)&&b.optBoolean("roadChargePolicyConfirmed")){boolean hasReceipt=false;for(JSONObject r:TeamScreen.rows(b,"roadReceipts"))if(kind.equals(r.optString("kind"))&&r.optBoolean("hasPhoto"))hasReceipt=true;if(!hasReceipt){CheckBox none=new CheckBox(app);none.setText("No "+kind+" expense was incurred");none.setTag(kind);roadChecks.add(none);ui.add(page,none,6);}}}
        if(!expenseKinds(b).isEmpty())ui.add(page,ui.button("Add expense slip",false,()->receipts(b)),8);
        // request[0] counts edits so that a preview answering an outdated request is ignored.
        TextView status=team.note(page,""); Button calculate=ui.button("Calculate from saved rates",true,()->{});ui.add(page,calculate,9);LinearLayout review=ui.column();ui.add(page,review,11);int[] request=new int[1];Runnable invalidate=()->{request[0]++;if(review.getChildCount()>0||!calculate.isEnabled()){review.removeAllViews();status.setText("Trip details changed. Calculate the fare again.");}};for(TextView input:Arrays.asList(startTime,closingDate,endTime,km,visited))if(input!=null)ui.changed(input,invalidate);for(DayHours hours:dailyControls){if(hours.start!=null)ui.changed(hours.start,invalidate);if(hours.end!=null)ui.changed(hours.end,invalidate);}if(optional)enterDutyTimes.setOnCheckedChangeListener((button,checked)->{dailyPanel.setVisibility(checked?View.VISIBLE:View.GONE);invalidate.run();});for(CheckBox check:roadChecks)check.setOnCheckedChangeListener((button,checked)->invalidate.run());
        // A changed opening time keeps the date part of startedAt, including the "T", and appends
        // the new HH:mm. parseDouble accepts "NaN" and "Infinity", so isFinite rejects them along
        // with negatives. When a day's end sorts before its start, it moves to the next day, so
        // 20:00 to 02:00 becomes a 6-hour day. This works because both are strings in the same ISO
        // form. The counter value taken before saving is compared on reply, so a preview for
        // edited details is discarded. An empty distance raises NumberFormatException and shows
        // the distance message.
        calculate.setOnClickListener(v->{try{String start=startTime==null?startedAt:startedAt.substring(0,11)+startTime.getText(),end=b.isNull("endedAt")?closingDate.getText()+"T"+endTime.getText():endedAt;double distance=Double.parseDouble(AppUi.value(km));if(!Double.isFinite(distance)||distance<0)throw new IllegalArgumentException("Enter the running kilometres.");JSONArray none=new JSONArray();JSONArray daily=new JSONArray();for(CheckBox check:roadChecks)if(check.isChecked())none.put(check.getTag());if(!optional||enterDutyTimes.isChecked())for(DayHours hours:dailyControls){String dayStart=hours.start==null?start:hours.date+"T"+hours.start.getText(),dayEnd=hours.end==null?end:hours.date+"T"+hours.end.getText();if(hours.end!=null&&dayEnd.compareTo(dayStart)<0)dayEnd=LocalDate.parse(hours.date).plusDays(1)+"T"+hours.end.getText();daily.put(DralevikApi.object("date",hours.date,"startedAt",dayStart,"closedAt",dayEnd));}JSONObject body=DralevikApi.object("version",b.optInt("version"),"startedAt",start,"closedAt",end,"totalKm",distance,"visitedPlaces",AppUi.value(visited),"withoutRoadExpense",none);if(closingKmField){body.remove("totalKm");body.put("closingKm",distance);}if(daily.length()>0)body.put("dailyTimes",daily);review.removeAllViews();int current=++request[0];team.save(calculate,status,TeamTrips.path(b)+"/completion-preview",body,result->{if(current==request[0]){completionReview(review,status,b,body,result);return;}status.setText("Trip details changed. Calculate the fare again.");});}catch(Exception e){status.setText(e instanceof NumberFormatException?"Enter the distance driven.":MainActivity.message(e));}});
        show(page,b);
    }

    /**
     * Payment and close actions appear only with a non-empty preview token and no road review
     * issue. With a balance due, one payment key is made for each rendered review. After a payment
     * or payment check, the trip is reloaded; if it is completed, the page goes back. Otherwise
     * the new version is written into the request and the preview is fetched and drawn again.
     */
    private void completionReview(LinearLayout page,TextView status,JSONObject b,JSONObject request,JSONObject preview){LinearLayout review=ui.card();ui.add(review,ui.heading(preview.isNull("totalPaise")?"Trip balance":"Final fare",19),0);if(!preview.isNull("totalPaise"))ui.add(review,ui.heading(AppUi.money(preview.optLong("totalPaise")),25),6);trips.moneyLine(review,"Your trip earnings",preview,"ownAmountPaise");trips.moneyLine(review,"Booking advance received",preview,"guestAdvancePaise");trips.moneyLine(review,"Other payments",preview,"guestOtherPaymentsPaise");trips.moneyLine(review,"Guest balance to collect",preview,"balancePaise");trips.moneyLine(review,"Bill to company",preview,"companyDuePaise");JSONObject actuals=preview.optJSONObject("actuals"),booked=preview.optJSONObject("positioning");for(JSONObject row:TeamScreen.rows(preview,"usageRows"))ui.line(review,row.optString("label")+" · "+row.optString("value"));trips.showTripDistances(review,booked,actuals,preview.optJSONObject("distanceFare"));if(actuals!=null)ui.line(review,(booked==null?actuals.optString("totalKm")+" km · ":"Duty time · ")+actuals.optString("totalMinutes")+" min");if(actuals!=null)for(JSONObject day:TeamScreen.rows(actuals,"dailyDuty")){String source=day.optString("source");String label="booked_schedule".equals(source)?" · scheduled":"scheduled_opening_actual_close".equals(source)?" · scheduled opening":"";ui.line(review,day.optString("date")+" · "+day.optInt("minutes")+" duty min · "+day.optInt("extraMinutes")+" extra min"+label);}if(!preview.isNull("roadReviewIssue"))ui.line(review,preview.optString("roadReviewIssue"));if("credit".equals(preview.optString("companyTerms")))ui.line(review,"Company credit · "+preview.optInt("creditDays")+" days");if("immediate".equals(preview.optString("companyTerms")))ui.line(review,"Company payment due at trip end");String token=preview.optString("token","");if(!token.isEmpty()&&preview.isNull("roadReviewIssue")){if(preview.optLong("balancePaise")>0){long due=preview.optLong("balancePaise");String paymentKey=team.uuid();Runnable refresh=()->team.get(page,status,TeamTrips.path(b),trip->{try{if("completed".equals(trip.getJSONObject("trip").optString("status"))){back(b).run();return;}request.put("version",trip.getJSONObject("trip").getInt("version"));team.save(null,status,TeamTrips.path(b)+"/completion-preview",request,refreshed->{page.removeAllViews();completionReview(page,status,b,request,refreshed);});}catch(Exception e){status.setText(MainActivity.message(e));}});
            // The chosen row indexes METHOD_KEYS directly, so "Internet banking / bank transfer"
            // is sent as bank. The amount is the whole previewed balance, and the close token ties
            // the payment to this preview. With no balance, closing first checks that this review
            // is still on the page. Any edit clears it through invalidate, so a confirm dialog
            // left open from an old preview does nothing.
            Button confirm=ui.button("Confirm payment received · "+AppUi.money(due),true,()->{});String[] methods={"Cash","UPI","Internet banking / bank transfer","Card"};confirm.setOnClickListener(v->new AlertDialog.Builder(app).setTitle("How did you receive "+AppUi.money(due)+"?").setItems(methods,(d,selected)->team.confirm("Confirm payment received","Confirm you received "+AppUi.money(due)+" by "+methods[selected]+" for "+b.optString("reference")+".","I received the payment",()->team.save(confirm,status,TeamTrips.path(b)+"/collection",DralevikApi.object("version",request.optInt("version"),"requestKey",paymentKey,"closeToken",token,"amountPaise",due,"method",METHOD_KEYS.get(selected),"date",TeamScreen.today(),"note","Direct payment received at trip end"),r->refresh.run()))).setNegativeButton("Back",null).show());ui.add(review,confirm,8);ui.line(review,"If the customer paid in the app, check the payment before closing.");ui.add(review,ui.button("Check app payment",false,()->team.save(null,status,TeamTrips.path(b)+"/payment-status",DralevikApi.object(),r->refresh.run())),6);}else{Button confirmClose=ui.button("Confirm and close trip",true,()->{});confirmClose.setOnClickListener(v->team.confirm("Close trip","Save the readings and the displayed final fare?","Close trip",()->{if(review.getParent()!=page)return;try{request.put("previewToken",token);team.save(confirmClose,status,TeamTrips.path(b)+"/complete",request,r->back(b).run());}catch(Exception e){status.setText(MainActivity.message(e));}}));ui.add(review,confirmClose,10);}}ui.add(page,review,0);app.scrollTo(page);}

    /**
     * A stored mode not found in MODE_KEYS gives index -1, which Math.max turns into the first
     * mode. Save maps each spinner position back through MODE_KEYS, in ROAD order.
     */
    void roadPolicy(JSONObject b){LinearLayout page=team.page("Road charge policy",back(b));List<String> choices=MODES.subList(0,b.optBoolean("corporate")?MODES.size():MODES.size()-1);JSONObject policy=b.optJSONObject("roadChargePolicy");List<Spinner> values=new ArrayList<>();for(String kind:ROAD){Spinner item=team.picker(page,TeamScreen.human(kind),choices);if(policy!=null)item.setSelection(Math.max(0,MODE_KEYS.indexOf(policy.optString(kind))));values.add(item);}TextView status=team.note(page,"");Button save=ui.button("Save policy",true,()->{});save.setOnClickListener(v->{JSONObject body=DralevikApi.object("toll",MODE_KEYS.get(values.get(0).getSelectedItemPosition()),"parking",MODE_KEYS.get(values.get(1).getSelectedItemPosition()),"permit",MODE_KEYS.get(values.get(2).getSelectedItemPosition()));team.save(save,status,TeamTrips.path(b)+"/road-policy",DralevikApi.object("version",b.optInt("version"),"roadChargePolicy",body),r->back(b).run());});ui.add(page,save,9);show(page,b);}
    /**
     * Existing receipts that need a photo they lack get upload and discard buttons. A new charge
     * takes its billing mode from the policy for the chosen kind and reuses its request key while
     * the body is unchanged. If the server wants a photo for it, save is disabled and an attach
     * button is added in place of going back.
     */
    void receipts(JSONObject b){LinearLayout page=team.page("Road charges",back(b));TextView status=team.note(page,"");for(JSONObject item:TeamScreen.rows(b,"roadReceipts")){LinearLayout card=ui.card();ui.add(card,ui.heading(TeamScreen.human(item.optString("kind"))+" · "+AppUi.money(item.optLong("amountPaise")),17),0);ui.line(card,item.optString("note"));String receiptPath=TeamTrips.path(b)+"/road-receipts/"+item.optString("id");if(!item.optBoolean("hasPhoto")&&item.optBoolean("photoRequired")){ui.add(card,ui.button("Upload receipt photo",true,()->receiptPhoto(receiptPath,status,back(b))),8);ui.add(card,ui.button("Discard draft",false,()->team.confirm("Discard receipt draft","Remove this unsaved road receipt?","Discard",()->team.save(null,status,receiptPath+"/discard",new JSONObject(),r->back(b).run()))),8);}else if(item.optBoolean("hasPhoto"))ui.line(card,"Receipt photo saved");ui.add(page,card,8);}List<String> kinds=expenseKinds(b);if(kinds.isEmpty()){show(page,b);return;}List<String> labels=new ArrayList<>();for(String kind:kinds)labels.add("permit".equals(kind)?"Interstate permit":TeamScreen.human(kind));Spinner kind=team.picker(page,"Expense",labels);JSONObject policy=b.optJSONObject("roadChargePolicy");EditText amount=team.edit(page,"Amount in rupees","0.00",InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL,10);EditText note=team.edit(page,"Note","Optional",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,300);Button save=ui.button("Record charge",true,()->{});String[] key={"",""};save.setOnClickListener(v->{try{JSONObject body=DralevikApi.object("kind",kinds.get(kind.getSelectedItemPosition()),"billingMode",policy.optString(kinds.get(kind.getSelectedItemPosition())),"amountPaise",TeamScreen.paise(amount),"note",AppUi.value(note));String encoded=body.toString();if(!encoded.equals(key[0])){key[0]=encoded;key[1]=team.uuid();}body.put("requestKey",key[1]);team.save(save,status,TeamTrips.path(b)+"/road-receipts",body,r->{if(r.optBoolean("photoRequired")&&!r.optBoolean("hasPhoto")){String receiptPath=TeamTrips.path(b)+"/road-receipts/"+r.optString("id");save.setEnabled(false);ui.add(page,ui.button("Attach receipt photo",true,()->receiptPhoto(receiptPath,status,back(b))),9);ui.line(page,"Receipt draft saved. Attach the photo to complete it.");}else back(b).run();});}catch(Exception e){status.setText(MainActivity.message(e));}});ui.add(page,save,9);show(page,b);}
    /**
     * Only JPEG, PNG and WebP files are accepted, and they are uploaded to the receipt's photo
     * path.
     */
    private void receiptPhoto(String path,TextView status,Runnable done){app.chooseReceiptPhoto(uri->upload(uri,new String[]{"image/jpeg","image/png","image/webp"},path+"/photo",status,done));}
    /**
     * The MIME type comes from the content resolver; a type of null or any unlisted type is
     * refused before reading. 5,242,880 is 5 × 1024 × 1024, passed as the size argument to
     * readFile. The done action runs only if the status view is still attached.
     */
    private void upload(Uri uri,String[] types,String path,TextView status,Runnable done){String mime=app.getContentResolver().getType(uri);if(!Arrays.asList(types).contains(mime)){status.setText("Choose a supported image file.");return;}status.setText("Uploading receipt…");app.async(()->app.api.upload(path,mime,app.readFile(uri,5_242_880)),result->{if(status.isAttachedToWindow())done.run();},e->team.fail(status,status,e));}
    /**
     * A null start means the day opens at the trip start, and a null end means it closes at the
     * trip end.
     */
    private static final class DayHours{final String date;final Button start,end;DayHours(String date,Button start,Button end){this.date=date;this.start=start;this.end=end;}}
}
