/*
 * Stand-in for the taxi dispatch server, which can't be had here: a small working replacement on
 * the JDK's built-in HTTP server. It keeps drivers, sectors, orders and messages in memory, loaded
 * from a data file (stubs/dispatch-data.txt), and answers the pages that the app asks for with the
 * XML elements that the app reads.
 *
 * Run: java stubs/DispatchServer.java [port] [data file]   (defaults: 8089, stubs/dispatch-data.txt)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {

    static class Driver {
        String id, callsign, gosnomer;
        int state;
        Order order;
        Sector checked, located;
    }

    static class Sector {
        int id;
        String name;
        double lat, lon;
        List<Driver> queue = new ArrayList<>();
    }

    static class Order {
        int id, timego;
        Date dat, dtfix, dtgo, dtsit, dtexec;
        Sector sector;
        String phone, adres, prim;
        boolean onTime, closed;
        Driver holder;
    }

    static class Message {
        String device, text;
        int id, io;
        Date dt;
    }

    /** Stands for a step that has not happened yet; the app needs text in every date element. */
    static final Date NONE = new Date(0);
    static final String CHECK_ORDER = "/checkorder.jsp";

    final Map<String, Driver> drivers = new HashMap<>();
    final Map<Integer, Sector> sectors = new LinkedHashMap<>();
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, args.length > 1 ? args[1] : "stubs/dispatch-data.txt");
        System.out.println("dispatch server replacement listening on 127.0.0.1:" + port);
    }

    public static HttpServer start(int port, String dataFile) throws IOException, ParseException {
        DispatchServer data = new DispatchServer();
        data.load(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", data::handle);
        server.start();
        return server;
    }

    void load(String dataFile) throws IOException, ParseException {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "driver":
                    Driver d = new Driver();
                    d.id = f[1];
                    d.callsign = f[2];
                    d.gosnomer = f[3];
                    drivers.put(d.id, d);
                    if (!f[4].isEmpty()) {
                        checkIn(d, sectors.get(Integer.valueOf(f[4])));
                    }
                    break;
                case "sector":
                    Sector s = new Sector();
                    s.id = Integer.parseInt(f[1]);
                    s.name = f[2];
                    s.lat = Double.parseDouble(f[3]);
                    s.lon = Double.parseDouble(f[4]);
                    sectors.put(s.id, s);
                    break;
                case "order":
                    Order o = new Order();
                    o.id = Integer.parseInt(f[1]);
                    o.dat = in.parse(f[2]);
                    o.sector = sectors.get(Integer.parseInt(f[3]));
                    o.phone = f[4];
                    o.adres = f[5];
                    o.prim = f[6];
                    o.onTime = f[7].equals("1");
                    orders.put(o.id, o);
                    break;
                case "message":
                    Message m = new Message();
                    m.device = f[1];
                    m.id = Integer.parseInt(f[2]);
                    m.io = Integer.parseInt(f[3]);
                    m.dt = in.parse(f[4]);
                    m.text = f[5];
                    messages.add(m);
                    break;
                default: // comments and blank lines
            }
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        Driver d = drivers.get(q.get("deviceId"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>");
        el(x, "deviceId", q.get("deviceId"));
        switch (ex.getRequestURI().getPath()) {
            case "/state.jsp":
                state(x, d);
                break;
            case "/orders.jsp":
                for (Order o : orders.values()) {
                    if (o.holder == null && !o.closed && shown(o, d, q.get("show"))) {
                        x.append("<entry>");
                        el(x, "id", o.id);
                        el(x, "dat", date(o.dat));
                        el(x, "sector", o.sector.name);
                        el(x, "adres", o.adres);
                        el(x, "ontime", o.onTime ? 1 : 0);
                        x.append("</entry>");
                    }
                }
                break;
            case CHECK_ORDER:
                int checked = d == null ? 0 : checkOrder(d, q);
                el(x, "mysector", d == null || d.located == null ? "" : d.located.name);
                el(x, "checkedOrder", checked);
                break;
            case "/sectors.jsp":
                if (d != null && q.containsKey("sectorId")) {
                    checkIn(d, sectors.get(Integer.valueOf(q.get("sectorId"))));
                }
                for (Sector s : sectors.values()) {
                    x.append("<entry>");
                    el(x, "id", s.id);
                    el(x, "name", s.name);
                    x.append("</entry>");
                }
                break;
            case "/msg.jsp":
                String text = q.getOrDefault("msg", "");
                if (d != null && !text.isEmpty()) { // an empty name element would stop the app's list
                    Message m = new Message();
                    m.device = d.id;
                    m.id = messages.stream().mapToInt(n -> n.id).max().orElse(0) + 1;
                    m.io = 1;
                    m.dt = new Date();
                    m.text = text;
                    messages.add(m);
                }
                for (Message m : messages) {
                    if (m.device.equals(q.get("deviceId"))) {
                        x.append("<entry>");
                        el(x, "id", m.id);
                        el(x, "io", m.io);
                        el(x, "dt", date(m.dt));
                        el(x, "name", m.text);
                        x.append("</entry>");
                    }
                }
                break;
            default:
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
        }
        byte[] body = x.append("</response>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    void state(StringBuilder x, Driver d) {
        if (d == null) {
            el(x, "state", -1);
            return;
        }
        el(x, "state", d.state);
        el(x, "callsign", d.callsign);
        el(x, "gosnomer", d.gosnomer);
        el(x, "mysector", d.located == null ? "" : d.located.name);
        el(x, "sectorCheckId", d.checked == null ? -1 : d.checked.id);
        el(x, "sectorCheckName", d.checked == null ? "" : d.checked.name);
        el(x, "sectorCheckNum", d.checked == null ? 0 : d.checked.queue.indexOf(d) + 1);
        Order o = d.order;
        if (o != null) {
            x.append("<order>");
            el(x, "id", o.id);
            el(x, "dat", date(o.dat));
            el(x, "sector", o.sector.name);
            el(x, "phone", o.phone);
            el(x, "adres", o.adres);
            el(x, "prim", o.prim);
            el(x, "orderexid", o.id);
            el(x, "dtfix", date(o.dtfix));
            el(x, "timego", o.timego);
            el(x, "dtgo", date(o.dtgo));
            el(x, "dtcall", date(o.dat));
            el(x, "dtsit", date(o.dtsit));
            el(x, "dtexec", date(o.dtexec));
            el(x, "primex", "");
            x.append("</order>");
        }
    }

    boolean shown(Order o, Driver d, String show) {
        if ("1".equals(show)) {
            return d != null && d.checked == o.sector;
        }
        return !"2".equals(show) || o.onTime;
    }

    /**
     * Moves the driver's state by the action. Answers 1 when a step that the app texts the client
     * about went through (taking the order, arriving), else 0.
     */
    int checkOrder(Driver d, Map<String, String> q) {
        int action = Integer.parseInt(q.getOrDefault("action", "-1"));
        if (action == 5) {
            double lt = Double.parseDouble(q.get("lt")), ln = Double.parseDouble(q.get("ln"));
            for (Sector s : sectors.values()) {
                if (d.located == null || dist(s, lt, ln) < dist(d.located, lt, ln)) {
                    d.located = s;
                }
            }
            return 0;
        }
        Order o = orders.get(Integer.valueOf(q.getOrDefault("orderId", "-1")));
        if (o == null || (action == 0 ? d.state != 0 || o.holder != null || o.closed : o != d.order)) {
            return 0;
        }
        Date now = new Date();
        switch (action) {
            case 0:
                o.holder = d;
                d.order = o;
                d.state = 1;
                o.dtfix = now;
                o.dtgo = o.dtsit = o.dtexec = NONE;
                o.timego = Integer.parseInt(q.getOrDefault("timego", "7"));
                return 1;
            case 1:
                o.holder = null;
                d.order = null;
                d.state = 0;
                return 0;
            case 2:
                if (d.state != 1) return 0;
                d.state = 2;
                o.dtgo = now;
                return 1;
            case 3:
                if (d.state != 2) return 0;
                d.state = 3;
                o.dtsit = now;
                return 0;
            case 4:
                if (d.state != 3) return 0;
                o.dtexec = now;
                o.closed = true;
                d.order = null;
                d.state = 0;
                return 0;
            default:
                return 0;
        }
    }

    void checkIn(Driver d, Sector s) {
        for (Sector other : sectors.values()) {
            other.queue.remove(d);
        }
        d.checked = s;
        if (s != null) {
            s.queue.add(d);
        }
    }

    static double dist(Sector s, double lat, double lon) {
        double dLon = (s.lon - lon) * Math.cos(Math.toRadians(lat));
        return (s.lat - lat) * (s.lat - lat) + dLon * dLon;
    }

    static String date(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0").format(d);
    }

    static void el(StringBuilder x, String name, Object value) {
        String v = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        x.append('<').append(name).append('>').append(v).append("</").append(name).append('>');
    }

    static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
