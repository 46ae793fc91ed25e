/*
 * Runs each driver job end to end. Before each test the in-memory dispatch replacement starts on
 * the port that the app's http_resource names. The app is then launched for DRIVER or dev-1002 and
 * driven through menus, buttons and dialogs, and the tests check its screen, texts, sounds and
 * taximeter. Server state that a job needs beforehand is set by orderSteps, which sends
 * checkorder.jsp requests as the driver before launch, so the app reads that state on its first
 * refresh. Each test gets a freshly loaded replacement, so steps taken in one test do not carry
 * into the next.
 */
package ru.zentano.android.eq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Each job of JOBS.md from the app's start, against the dispatch server's replacement. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppHarness {

    /**
     * JUnit runs the harness's guardMainThread first, so the main-thread network guard is already
     * in place when the replacement starts.
     */
    @Before
    public void start() throws Exception {
        startReplacement();
    }

    /** The driver's earlier steps on order 101, done before the app starts. */
    private static void orderSteps(int... actions) throws Exception {
        // Order matters, because the replacement refuses each step unless the one before went
        // through. Action 0 takes order 101 with five minutes to go, 2 marks arrival and 3
        // boarding, so orderSteps(0, 2, 3) leaves the driver on the trip.
        for (int action : actions) {
            // dispatch opens its connection with Proxy.NO_PROXY, so the harness's ProxySelector
            // guard does not fire for these requests even though they are made from the test
            // thread.
            dispatch("checkorder.jsp?deviceId=" + DRIVER + "&orderId=101&timego=5&action=" + action);
        }
    }

    @Test
    public void mainScreenShowsStateSectorMessagesAndRefreshes() throws Exception {
        // launch already settles the first server round, so the checks below need no further wait.
        MainActivity activity = launch(DRIVER);

        TextView line = (TextView) activity.findViewById(R.id.textView3);
        // The status line is the callsign in brackets followed by the state text; a free driver's
        // line is green.
        assertEquals("(Сокол-7)Свободен", line.getText().toString());
        assertEquals(Color.rgb(0, 200, 0), line.getCurrentTextColor());
        assertEquals("Центр", text(R.id.txtSectorCheckValue));
        // The replacement sends the driver's place in its sector's queue, counted from 1.
        assertEquals("1", text(R.id.txtSectorNumValue));
        // The replacement returns only the messages of the requesting device.
        assertEquals(2, ((ListView) activity.findViewById(R.id.messagesContainer)).getCount());
        assertEquals(3, activity.getSectors().size());

        // This check-in changes only the replacement's data; the screen keeps the old sector until
        // the MENU_UP refresh asks the server again.
        dispatch("sectors.jsp?deviceId=" + DRIVER + "&sectorId=2");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UP);
        settle();
        assertEquals("Север", text(R.id.txtSectorCheckValue));
    }

    @Test
    public void deviceIdDialogShowsTheDevicesId() {
        MainActivity activity = launch(DRIVER);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_ID);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("UID", shadowOf(dialog).getTitle());
        assertEquals(DRIVER, ((TextView) dialog.findViewById(R.id.orderDetailsTextView)).getText().toString());
    }

    @Test
    public void ordersListSwitchesShowAndSoundsOnlyForNewOrders() {
        launch(DRIVER);
        ListActivity list = openOrders();
        ListView view = (ListView) list.findViewById(R.id.orderListView);
        // soundPool is a private field of ListActivity; it is read by reflection so that its
        // shadow can report which sounds were played.
        SoundPool sounds = ReflectionHelpers.getField(list, "soundPool");

        assertEquals(2, view.getCount()); // the orders of the driver's sector
        assertEquals("16-12-2026 15:30, Центр, ул. Тверская, 7", view.getItemAtPosition(0).toString());
        // On the first load every order is new, so the alert plays.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.explosion));

        // Clearing before each step means each assertion sees only the sounds of that step.
        shadowOf(sounds).clearPlayed();
        // The test expects the alert again after switching to the on-time orders.
        shadowOf(list).clickMenuItem(ListActivity.MENU_ORDERS_ONTIME);
        settle();
        assertEquals(1, view.getCount());
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.explosion));

        shadowOf(sounds).clearPlayed();
        // An update that returns the same single order brings nothing new, so no sound plays.
        shadowOf(list).clickMenuItem(ListActivity.MENU_UPDATE);
        settle();
        assertEquals(1, view.getCount());
        assertFalse(shadowOf(sounds).wasResourcePlayed(R.raw.explosion));

        // All free orders, then back to the orders of the driver's own sector.
        shadowOf(list).clickMenuItem(ListActivity.MENU_ORDERS_ALL);
        settle();
        assertEquals(4, view.getCount());
        shadowOf(list).clickMenuItem(ListActivity.MENU_ORDERS);
        settle();
        assertEquals(2, view.getCount());
    }

    @Test
    public void takingAnOrderTextsItsClientAndShowsArrivedButton() {
        MainActivity activity = launch(DRIVER);
        ListActivity list = openOrders();
        shadowOf((ListView) list.findViewById(R.id.orderListView)).performItemClick(0);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title is the order's time, and its body is the sector and the address on two
        // lines.
        assertEquals("16-12-2026 15:30", shadowOf(dialog).getTitle());
        assertEquals("Сектор: Центр\nул. Тверская, 7",
                ((TextView) dialog.findViewById(R.id.orderDetailsTextView)).getText().toString());
        // Position 2 of the minutes list is what makes timeGo 10 below; when nothing is picked,
        // timeGo comes back as 7 (see RulesTest).
        shadowOf((ListView) dialog.findViewById(R.id.minListView)).performItemClick(2);
        // Confirming sends the take to the replacement. It answers checkedOrder 1 for a take that
        // went through, and the SMS to the client follows.
        tap(AlertDialog.BUTTON_POSITIVE);

        // A successful take closes the list.
        assertTrue(list.isFinishing());
        assertEquals("89161234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("К Вам едет ТАКСИ №: А123ВС77", sms().getLastSentTextMessageParams().getText());
        // openOrders paused MainActivity. Resuming it, as returning from the list would, and then
        // settling lets it fetch the new state before the checks.
        main.resume();
        settle();
        assertEquals("(Сокол-7)Принял заказ", text(R.id.textView3));
        assertEquals("Прибыл", text(R.id.btnCenter));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCenter).getVisibility());
        // Ten minutes: the value chosen at minutes-list position 2, sent as timego and echoed back
        // in the held order.
        assertEquals(10, app.getState().getOrder().getOrderEx().getTimeGo());
        assertEquals("ул. Тверская, 7", text(R.id.orderAdresValue));

        // The options menu is built by hand so its enabled flags can be read; the third item is
        // off while an order is held.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(2).isEnabled());
    }

    @Test
    public void arrivedTextsTheClientAndShowsBoarding() throws Exception {
        // State 1, order taken, so the centre button offers arrival.
        orderSteps(0);
        MainActivity activity = launch(DRIVER);
        activity.findViewById(R.id.btnCenter).performClick();
        assertEquals("Подтверждение прибытия", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        tap(AlertDialog.BUTTON_POSITIVE);

        // The replacement answers arrival with checkedOrder 1, which is why the client gets this
        // second text.
        assertEquals("К Вам подъехало ТАКСИ №: А123ВС77", sms().getLastSentTextMessageParams().getText());
        assertEquals("89161234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("(Сокол-7)На месте", text(R.id.textView3));
        assertEquals("Посадка", text(R.id.btnCenter));
        // The arrival time shown is the dtgo that the replacement set, formatted by OrderEx.
        assertEquals(app.getState().getOrder().getOrderEx().getDtGoF(), text(R.id.dtOrderMoveToValue));
    }

    @Test
    public void boardingStartsTheTaximeter() throws Exception {
        // State 2, arrived, so the centre button now means boarding.
        orderSteps(0, 2);
        MainActivity activity = launch(DRIVER);
        activity.findViewById(R.id.btnCenter).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);

        assertEquals("(Сокол-7)Выполнение заказа", text(R.id.textView3));
        assertEquals("Выполнен", text(R.id.btnCenter));
        // A value of 1 means the taximeter is counting.
        assertEquals(1, app.getMakeCalculatePath());
        assertEquals(app.getState().getOrder().getOrderEx().getDtSitF(), text(R.id.dtOrderSitValue));
        // Boarding is answered with checkedOrder 0, so no text goes out. launch cleared earlier
        // SMS params, so null here means no text was sent in this test.
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void doneStopsTheTaximeterAndFreesTheDriver() throws Exception {
        // State 3, on the trip; the centre button now closes the order.
        orderSteps(0, 2, 3);
        MainActivity activity = launch(DRIVER);
        activity.findViewById(R.id.btnCenter).performClick();
        assertEquals("Подтверждение выполнения заказа", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        tap(AlertDialog.BUTTON_POSITIVE);

        assertEquals("(Сокол-7)Свободен", text(R.id.textView3));
        // The taximeter is off and the boarding time is cleared.
        assertEquals(0, app.getMakeCalculatePath());
        assertEquals("", text(R.id.dtOrderSitValue));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnCenter).getVisibility());
    }

    @Test
    public void droppingAnOrderFreesItAgain() throws Exception {
        orderSteps(0);
        MainActivity activity = launch(DRIVER);
        // In the replacement, the drop releases order 101 back to the free orders.
        shadowOf(activity).clickMenuItem(MainActivity.MENU_DROP_ORDER);
        assertEquals("Отказ от заказа", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        tap(AlertDialog.BUTTON_POSITIVE);

        assertEquals("(Сокол-7)Свободен", text(R.id.textView3));
        // The count is back to two, because order 101 is free again in the sector list.
        assertEquals(2, ((ListView) openOrders().findViewById(R.id.orderListView)).getCount());
    }

    @Test
    public void checkingIntoASectorShowsItsNameAndQueueNumber() {
        // dev-1002 starts with no check-in, so the sector field is empty.
        MainActivity activity = launch("dev-1002");
        assertEquals("", text(R.id.txtSectorCheckValue));
        activity.findViewById(R.id.btnSectorSelect).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser lists sectors in the order the replacement loaded them.
        assertEquals("Север", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(0);
        settle();
        assertEquals("Центр", text(R.id.txtSectorCheckValue));
        assertEquals("2", text(R.id.txtSectorNumValue)); // behind dev-1001
    }

    @Test
    public void leavingTheSectorClearsTheCheckIn() {
        MainActivity activity = launch(DRIVER);
        activity.findViewById(R.id.btnSectorCancel).performClick();
        tap(AlertDialog.BUTTON_POSITIVE);

        assertEquals("", text(R.id.txtSectorCheckValue));
        // With no check-in, the replacement sends queue number 0 and an empty sector name.
        assertEquals("0", text(R.id.txtSectorNumValue));
    }

    @Test
    public void messagesListOwnInYellowAndSendingShowsTheNewOne() {
        MainActivity activity = launch(DRIVER);
        ListView list = (ListView) activity.findViewById(R.id.messagesContainer);
        // getView with no view to recycle inflates a fresh row, so its text colour shows how the
        // adapter styles each direction.
        View dispatcher = list.getAdapter().getView(0, null, list);
        View own = list.getAdapter().getView(1, null, list);
        // Row 0 is from dispatch (io 0), with white text and the dispatcher icon. Row 1 is the
        // driver's own (io 1), with yellow text and the taxi icon.
        assertEquals(Color.WHITE, ((TextView) dispatcher.findViewById(R.id.text1)).getCurrentTextColor());
        assertEquals(Color.YELLOW, ((TextView) own.findViewById(R.id.text1)).getCurrentTextColor());
        assertEquals(R.drawable.dispetcher, ((Map<?, ?>) list.getItemAtPosition(0)).get("icon"));
        assertEquals(R.drawable.taxi, ((Map<?, ?>) list.getItemAtPosition(1)).get("icon"));

        EditText edit = (EditText) activity.findViewById(R.id.editText1);
        edit.setText("Еду на Тверскую");
        // Sending goes to msg.jsp. The replacement stores the message as io 1 with the next id and
        // answers with all of the device's messages, so the list grows to three.
        activity.findViewById(R.id.btnMsgSend).performClick();
        settle();

        assertEquals(3, list.getCount());
        assertEquals("Еду на Тверскую", ((Map<?, ?>) list.getItemAtPosition(2)).get("text"));
        // A sent message clears the input; RulesTest checks that a failed send keeps it.
        assertEquals("", edit.getText().toString());
    }

    @Test
    public void taximeterCountsKmFareIdleAndShowsTheReportedSector() throws Exception {
        // The driver is on a trip, so location fixes feed the taximeter.
        orderSteps(0, 2, 3);
        launch(DRIVER);
        // fix moves the clock five seconds before each location and settles the requests the app
        // sends for it.
        fix(55.7558, 37.6173);
        fix(55.8158, 37.6173); // 0.06° north

        // Coordinates are shown longitude first, then latitude.
        assertEquals("37.6173 / 55.8158", text(R.id.txtLatValue));
        // 0.06° of latitude is about 6.7 km, which is shown as 7 км.
        assertEquals("7 км.", text(R.id.txtPathValue));
        assertEquals("170.05 руб.", text(R.id.txtMoneyValue));
        // The replacement picks the sector nearest the last reported point and sends it back as
        // mysector.
        assertEquals("Север", text(R.id.txtMySectorValue));

        // Backdating dtLast makes the next fix come three minutes after the last one.
        app.dtLast = new Date(new Date().getTime() - 3 * 60000);
        fix(55.8160, 37.6173); // 22 m in three minutes: standing
        // Three minutes of standing at 4 per minute, the rate that RulesTest also checks, give
        // 12.0.
        assertEquals("12.0", text(R.id.txtProstoiValue));
        assertEquals("182.0 руб.", text(R.id.txtSumValue));
    }

    @Test
    public void providerStatusChangeRefreshesTheOpenOrdersList() throws Exception {
        launch(DRIVER);
        // The sector list starts with two free orders.
        ListView view = (ListView) openOrders().findViewById(R.id.orderListView);
        // Another driver takes order 104 on the replacement, so it is no longer free.
        dispatch("checkorder.jsp?deviceId=dev-1002&orderId=104&action=0&timego=5");

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Calling the app's registered location listener with a status change is what makes the
        // open list reload.
        shadowOf(lm).getLocationUpdateListeners().get(0).onStatusChanged(LocationManager.GPS_PROVIDER, 1, null);
        settle();
        assertEquals(1, view.getCount());
    }
}
