/*
 * Checks how the app handles odd or failing server replies. Some tests run the shared replacement
 * and stop it partway through. Others bind their own HttpServer on the same port, answering
 * state.jsp with a reply built here; its code and body can change between requests. Each test
 * launches the app for DRIVER and then reads the screen, toasts, texts or held order.
 */
package ru.zentano.android.eq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {

    /**
     * This is the status code for state.jsp; a test may change it after launch, and the next
     * request uses the new value.
     */
    private int code = 200;
    /**
     * The handler reads this on every request, so replacing it changes what the next refresh
     * receives.
     */
    private String body;

    /** A dispatch server that answers state.jsp with the test's own reply, other pages with 404. */
    private void serveState(String state, String order) throws Exception {
        // The reply carries only state, callsign, gosnomer and the given order XML, under a root
        // named r.
        body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><r><state>" + state
                + "</state><callsign>Тест-1</callsign><gosnomer>Т001ТТ77</gosnomer>" + order + "</r>";
        // This binds the port that the app's http_resource names; the harness stops the server
        // after the test.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean page = ex.getRequestURI().getPath().equals("/state.jsp");
            // A length of -1 tells HttpServer there is no body, so every other page gets a bare
            // 404.
            ex.sendResponseHeaders(page ? code : 404, page ? bytes.length : -1);
            if (page) {
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
        server.start();
    }

    /**
     * Builds an order element with id 7, taken at 11:50 with five minutes to go; dat, the optional
     * elements, dtgo and dtsit come from the caller.
     */
    private static String order(String dat, String optional, String dtgo, String dtsit) {
        return "<order><id>7</id><dat>" + dat + "</dat>" + optional + "<orderexid>7</orderexid>"
                + "<dtfix>2026-12-16 11:50:00.0</dtfix><timego>5</timego><dtgo>" + dtgo + "</dtgo>"
                + "<dtcall>2026-12-16 11:45:00.0</dtcall><dtsit>" + dtsit + "</dtsit>"
                + "<dtexec>1970-01-01 00:00:00.0</dtexec><primex/></order>";
    }

    @Test
    public void orderWithEmptyOptionalFieldsAndBadDateShowsNoDate() throws Exception {
        // dat uses dots instead of the yyyy-MM-dd form of the other dates, and the optional
        // elements are empty.
        serveState("1", order("16.12.2026 12:00", "<sector/><phone/><adres/><prim/>",
                "1970-01-01 00:00:00.0", "1970-01-01 00:00:00.0"));
        launch(DRIVER);

        assertEquals("(Тест-1)Принял заказ", text(R.id.textView3));
        // An unparsable dat leaves the date field empty, while the rest of the reply still shows.
        assertEquals("", text(R.id.orderDtValue));
        assertEquals("", text(R.id.orderAdresValue));
        // dtfix is shown as hours and minutes only.
        assertEquals("11:50", text(R.id.dtOrderGetValue));
        assertEquals("", app.getState().getOrder().getPhone());
    }

    @Test
    public void nonOkReplyKeepsTheEarlierState() throws Exception {
        serveState("2", "");
        MainActivity activity = launch(DRIVER);
        // Later replies fail with 500 and name another callsign.
        code = 500;
        body = body.replace("Тест-1", "Другой");
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UP);
        settle();

        // The earlier reply stays on screen; the callsign Другой from the 500 reply never appears.
        assertEquals("(Тест-1)На месте", text(R.id.textView3));
    }

    @Test
    public void unreachableServerOnRefreshShowsFailureValuesGreyed() throws Exception {
        startReplacement();
        MainActivity activity = launch(DRIVER);
        // Stopping the replacement after the first good load makes the refresh fail to connect.
        server.stop(0);
        shadowOf(activity).clickMenuItem(MainActivity.MENU_UP);
        settle();

        TextView line = (TextView) activity.findViewById(R.id.textView3);
        // This is the same failure line and grey that MainScreenTest sees when no server answers
        // at start.
        assertEquals("(Не установлен)Не определено", line.getText().toString());
        assertEquals(Color.rgb(200, 200, 200), line.getCurrentTextColor());
    }

    @Test
    public void failedTakeOrSendKeepsTheDriversInputAndSaysSo() throws Exception {
        startReplacement();
        MainActivity activity = launch(DRIVER);
        ListActivity list = openOrders();
        // The list is already on screen, so only the take request meets the stopped server.
        server.stop(0);

        shadowOf((ListView) list.findViewById(R.id.orderListView)).performItemClick(0);
        tap(AlertDialog.BUTTON_POSITIVE);
        // A failed take leaves the list open.
        assertFalse(list.isFinishing());
        assertEquals("Заказ не принят: ошибка связи с сервером", ShadowToast.getTextOfLatestToast());

        EditText edit = (EditText) activity.findViewById(R.id.editText1);
        edit.setText("Еду на Тверскую");
        activity.findViewById(R.id.btnMsgSend).performClick();
        settle();
        // The typed text stays, and the list still holds its two messages.
        assertEquals("Еду на Тверскую", edit.getText().toString());
        assertEquals(2, ((ListView) activity.findViewById(R.id.messagesContainer)).getCount());
        assertEquals("Сообщение не отправлено: ошибка связи с сервером", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shortPhoneGetsNoSmsAndNoChoiceMeansSevenMinutes() throws Exception {
        startReplacement();
        launch(DRIVER);
        ListActivity list = openOrders();
        shadowOf((ListView) list.findViewById(R.id.orderListView)).performItemClick(1); // 104, phone 12345
        // Confirms without picking any minutes.
        tap(AlertDialog.BUTTON_POSITIVE);
        main.resume();
        settle();

        // No text goes to a phone this short.
        assertNull(sms().getLastSentTextMessageParams());
        assertEquals("Неглинная ул., 4", text(R.id.orderAdresValue));
        // With no minutes chosen, the held order comes back with 7.
        assertEquals(7, app.getState().getOrder().getOrderEx().getTimeGo());
    }

    @Test
    public void waitOverTenMinutesIsChargedAsIdle() throws Exception {
        // State 3, with arrival at 12:00 and boarding at 12:15: fifteen minutes of waiting.
        serveState("3", order("2026-12-16 11:45:00.0", "<sector>Центр</sector><phone/><adres>Тверская, 7</adres><prim/>",
                "2026-12-16 12:00:00.0", "2026-12-16 12:15:00.0"));
        launch(DRIVER);
        // A single fix is enough for the taximeter fields to be filled for the held order.
        fix(55.7558, 37.6173);

        assertEquals("20.0 руб.", text(R.id.txtProstoiValue)); // (15 - 10) min * 4
        assertEquals("150.0 руб.", text(R.id.txtSumValue));
    }
}
