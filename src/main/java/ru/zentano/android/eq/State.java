/*
 * Fetches a device's working state and current order from the server and keeps them in memory for
 * the rest of the program. fillState builds the request URL from a string resource, "state.jsp"
 * and androidId, then parses the XML reply with DOM. It copies each known tag into a field and
 * builds an Order with an OrderEx for each "order" element. Context and androidId must be set
 * before fillState is called. Network and XML failures reset stateResult to -1 and callSign to a
 * placeholder, while the getters expose whatever the last call left behind.
 */
package ru.zentano.android.eq;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class State {

    /**
     * Starts at -1, the same value fillState writes on failure, so getStateResultString returns
     * its default label until a "state" tag is read.
     */
    int stateResult = -1;
    String callSign = "";
    String gosNomer = "";
    String mySector = "";
    /**
     * Keeps -1 until a reply carries a "sectorCheckId" tag, and keeps its old value if a later
     * reply omits that tag.
     */
    int sectorIdCheck = -1;
    String sectorCheck = "0";
    int sectorNum = 0;
    /**
     * Sent as the deviceId query parameter; if it was never set, string concatenation puts the
     * literal text "null" into the URL.
     */
    String androidId;

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
    /**
     * fillState replaces this object for every "order" element it reads, so after a reply with
     * several orders only the last one remains.
     */
    Order order = new Order();
    /**
     * fillState calls getString on this, so a State built with the no-argument constructor needs
     * setContext first or fillState throws NullPointerException.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public State() {
    }

    public State(Context context){
        this.context = context;
    }

    public int getStateResult() {
        return stateResult;
    }

    /**
     * Maps the numeric state to a fixed Russian label; for example, stateResult 2 selects the
     * third case, while -1 or any value above 3 matches no case and keeps the initial label.
     */
    public String getStateResultString(){
        String result = "Не определено";
        switch (stateResult) {
            case 0:
                result = "Свободен";
                break;
            case 1:
                result = "Принял заказ";
                break;
            case 2:
                result = "На месте";
                break;
            case 3:
                result = "Выполнение заказа";
                break;
        }
        return result;
    }

    public void setStateResult(int stateResult) {
        this.stateResult = stateResult;
    }

    public String getCallSign() {
        return callSign;
    }

    public void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public String getMySector() {
        return mySector;
    }

    public void setMySector(String mySector) {
        this.mySector = mySector;
    }

    public String getSectorCheck() {
        return sectorCheck;
    }

    public void setSectorCheck(String sectorCheck) {
        this.sectorCheck = sectorCheck;
    }

    public int getSectorNum() {
        return sectorNum;
    }

    public void setSectorNum(int sectorNum) {
        this.sectorNum = sectorNum;
    }

    public int getSectorIdCheck() {
        return sectorIdCheck;
    }

    public void setSectorIdCheck(int sectorIdCheck) {
        this.sectorIdCheck = sectorIdCheck;
    }

    public String getGosNomer() {
        return gosNomer;
    }

    public void setGosNomer(String gosNomer) {
        this.gosNomer = gosNomer;
    }

    /**
     * Blocks on a single HTTP request and updates fields in reply order, so an exception partway
     * through leaves earlier fields updated and later ones unchanged.
     */
    public void fillState() {
        URL location;
        InputStream in;
        String http = context.getString(R.string.http_resource);
        // "state.jsp" is appended with no separator, so the resource string must already end with
        // a slash.
        http += "state.jsp";

        try {
            System.out.println(http + "?deviceId=" + getAndroidId());
            location = new URL(http + "?deviceId=" + getAndroidId());
            URLConnection urlConnection = location.openConnection();
            HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
            // Only a 200 reply is parsed; any other status returns quietly and leaves every field
            // as it was.
            int rsp = httpConnection.getResponseCode();
            if (rsp == HttpURLConnection.HTTP_OK) {
                in = httpConnection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try {
                    // External entities are turned off where the parser allows it; a parser that
                    // rejects these features is still used, with entity expansion disabled by the
                    // next call.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                    // the parser does not support these features
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();

                NodeList nl;

                // The device id in the reply is only logged; it is not compared with androidId.
                nl = docEle.getElementsByTagName("deviceId");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("device_id = " + nl.item(0).getTextContent());
                }
                // Each lookup searches all descendants and takes the first match. A missing tag
                // keeps the previous value, and non-numeric text makes Integer.valueOf throw
                // NumberFormatException, which none of the catches below handle.
                nl = docEle.getElementsByTagName("state");
                if (nl != null && nl.getLength() > 0) {
                    setStateResult(Integer.valueOf(nl.item(0).getTextContent()));
                }
                nl = docEle.getElementsByTagName("callsign");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("callsign=" + nl.item(0).getTextContent());
                    setCallSign(nl.item(0).getTextContent());
                }
                nl = docEle.getElementsByTagName("gosnomer");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("gosnomer=" + nl.item(0).getTextContent());
                    setGosNomer(nl.item(0).getTextContent());
                }
                nl = docEle.getElementsByTagName("mysector");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("mysector=" + nl.item(0).getTextContent());
                    setMySector(nl.item(0).getTextContent());
                }
                nl = docEle.getElementsByTagName("sectorCheckId");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("sectorCheckId=" + nl.item(0).getTextContent());
                    // Like "state", this and "sectorCheckNum" must hold plain integers or the
                    // method ends with an uncaught NumberFormatException.
                    setSectorIdCheck(Integer.valueOf(nl.item(0).getTextContent()));
                }
                nl = docEle.getElementsByTagName("sectorCheckName");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("sectorCheckName=" + nl.item(0).getTextContent());
                    setSectorCheck(nl.item(0).getTextContent());
                }
                nl = docEle.getElementsByTagName("sectorCheckNum");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("sectorCheckNum=" + nl.item(0).getTextContent());
                    setSectorNum(Integer.valueOf(nl.item(0).getTextContent()));
                }
                // Each order element replaces the order field instead of being collected, so the
                // loop effectively keeps only the last entry.
                nl = docEle.getElementsByTagName("order");
                if (nl != null && nl.getLength() > 0) {
                    for (int i = 0; i < nl.getLength(); i++) {
                        Element entry = (Element) nl.item(i);
                        // item(0) gives null when a child tag is absent, so every one of these
                        // tags must exist inside the order element, or the getFirstChild calls
                        // below throw NullPointerException.
                        Element eId = (Element) entry.getElementsByTagName("id").item(0);
                        Element eDat = (Element) entry.getElementsByTagName("dat").item(0);
                        Element eSector = (Element) entry.getElementsByTagName("sector").item(0);
                        Element ePhone = (Element) entry.getElementsByTagName("phone").item(0);
                        Element eAdres = (Element) entry.getElementsByTagName("adres").item(0);
                        Element ePrim = (Element) entry.getElementsByTagName("prim").item(0);

                        Element exId = (Element) entry.getElementsByTagName("orderexid").item(0);
                        Element exDtFix = (Element) entry.getElementsByTagName("dtfix").item(0);
                        Element exTimeGo = (Element) entry.getElementsByTagName("timego").item(0);
                        Element exDtGo = (Element) entry.getElementsByTagName("dtgo").item(0);
                        Element exDtCall = (Element) entry.getElementsByTagName("dtcall").item(0);
                        Element exDtSit = (Element) entry.getElementsByTagName("dtsit").item(0);
                        Element exDtExec = (Element) entry.getElementsByTagName("dtexec").item(0);
                        Element exPrim = (Element) entry.getElementsByTagName("primex").item(0);

                        // Id and date need text; an empty element has no first child, so
                        // getNodeValue is called on null.
                        String id = eId.getFirstChild().getNodeValue();
                        String dt = eDat.getFirstChild().getNodeValue();
                        // The text fields sector, phone, adres and prim may be empty elements and
                        // then default to an empty string.
                        String sector = "";
                        if (eSector.getFirstChild() != null) {
                            sector = eSector.getFirstChild().getNodeValue();
                        }
                        String phone = "";
                        if (ePhone.getFirstChild() != null) {
                            phone = ePhone.getFirstChild().getNodeValue();
                        }
                        String adres = "";
                        if (eAdres.getFirstChild() != null) {
                            adres = eAdres.getFirstChild().getNodeValue();
                        }
                        String prim = "";
                        if (ePrim.getFirstChild() != null) {
                            prim = ePrim.getFirstChild().getNodeValue();
                        }

                        // All extended fields except primex must have text content; only primex
                        // falls back to an empty string.
                        String idS = exId.getFirstChild().getNodeValue();
                        String dtFixS = exDtFix.getFirstChild().getNodeValue();
                        String timeGoS = exTimeGo.getFirstChild().getNodeValue();
                        String dtGoS = exDtGo.getFirstChild().getNodeValue();
                        String dtCallS = exDtCall.getFirstChild().getNodeValue();
                        String dtSitS = exDtSit.getFirstChild().getNodeValue();
                        String dtExecS = exDtExec.getFirstChild().getNodeValue();
                        String primS = "";
                        if (exPrim.getFirstChild() != null) {
                            primS = exPrim.getFirstChild().getNodeValue();
                        }

                        // The pattern ends with a literal ".0", so timestamp text without that
                        // trailing fraction fails to parse and falls back to the sentinel date
                        // below.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");

                        order = new Order();
                        order.setId(Integer.parseInt(id));
                        // The fallback is built from year 0, month 0, day 0; the lenient calendar
                        // rolls day 0 back into the previous month, giving a far-past sentinel
                        // instead of null when parsing fails.
                        Date qdate = new GregorianCalendar(0, 0, 0).getTime();
                        try {
                            qdate = sdf.parse(dt);
                        } catch (ParseException ex) {
                            // Parse failures are only logged, under a logger named after
                            // MainActivity, and the order is still built with the sentinel date.
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        order.setDt(qdate);
                        order.setSector(sector);
                        order.setPhone(phone);
                        order.setAdres(adres);
                        order.setPrim(prim);

                        OrderEx orderEx = new OrderEx();
                        // Integer.parseInt on non-numeric text throws NumberFormatException, which
                        // is not caught here or below, unlike date errors.
                        orderEx.setId(Integer.parseInt(idS));
                        
                        // Each timestamp below repeats the same parse-or-sentinel pattern with the
                        // shared formatter, so one bad date does not stop the others.
                        Date dtFix = new GregorianCalendar(0, 0, 0).getTime();
                        try {
                            dtFix = sdf.parse(dtFixS);
                        } catch (ParseException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        orderEx.setDtFix(dtFix);

                        // timegoes straight to an int with no fallback, so it must be numeric.
                        orderEx.setTimeGo(Integer.parseInt(timeGoS));
                        
                        Date dtGo = new GregorianCalendar(0, 0, 0).getTime();
                        try {
                            dtGo = sdf.parse(dtGoS);
                        } catch (ParseException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        orderEx.setDtGo(dtGo);
                        
                         Date dtCall = new GregorianCalendar(0, 0, 0).getTime();
                        try {
                            dtCall = sdf.parse(dtCallS);
                        } catch (ParseException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        orderEx.setDtCall(dtCall);
                        
                         Date dtSit = new GregorianCalendar(0, 0, 0).getTime();
                        try {
                            dtSit = sdf.parse(dtSitS);
                        } catch (ParseException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        orderEx.setDtSit(dtSit);
                        
                         Date dtExec = new GregorianCalendar(0, 0, 0).getTime();
                        try {
                            dtExec = sdf.parse(dtExecS);
                        } catch (ParseException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        orderEx.setDtExec(dtExec);
                        
                        // The primex text is stored through setDop.
                        orderEx.setDop(primS);

                        // Linking the extended details last means a failure above leaves a new
                        // Order without its OrderEx in the order field.
                        order.setOrderEx(orderEx);
                    }
                }
            }

        } catch (MalformedURLException ex) {
            // Every handled failure writes the same pair: state -1, which maps to the default
            // label, and a placeholder call sign; the other fields keep their earlier values.
            setStateResult(-1);
            setCallSign("Не установлен");
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            // An IOException covers both a failed connection and a failed read of the reply body
            // while parsing.
            setStateResult(-1);
            setCallSign("Не установлен");
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            setStateResult(-1);
            setCallSign("Не установлен");
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            // Malformed XML ends here with the same reset as a network error.
            setStateResult(-1);
            setCallSign("Не установлен");
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
