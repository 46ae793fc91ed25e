/*
 * Tracks a trip from GPS fixes and shows its position, speed, distance, fare and idle charge in
 * text views of the screen held in activity. getLocation subscribes locationListener. Each fix
 * goes to updateWithNewLocation, which adds the distFrom distance to calcPath while
 * makeCalculatePath is positive and recomputes the fare. A job is then queued on the single
 * requests thread that sends the fix to the server through saveGeoLocation and refreshes the
 * sector text. setActivity must be called before getLocation, because every fix looks up views
 * through activity.
 */
package ru.zentano.android.eq;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.Application;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * As the Application subclass, one instance lives for the whole process, so the screens share the
 * trip state through it.
 */
public class AppOrders extends Application {

    private static final long MIN_TIME_BW_UPDATES = 6000; // 6 seconds
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    private State state = new State();
    /**
     * Screen whose views show the trip values; every fix reads views through it, so it must be set
     * before fixes arrive.
     */
    private Activity activity;

    /**
     * When set, it must be a ListActivity, because onStatusChanged casts it to one to refresh the
     * order list.
     */
    private Activity activityOrders;
    // Запросы к серверу идут по очереди и не в потоке интерфейса
    final ExecutorService requests = Executors.newSingleThreadExecutor();
    // Declaring a Location Manager
    LocationManager locationManager;

    int makeCalculatePath = 0; // 0 - не пишем, 1 - пишем - можно начинать поездку только после активации интерфейса
    public int getMakeCalculatePath() {
        return makeCalculatePath;
    }

    public void setMakeCalculatePath(int makeCalculatePath) {
        this.makeCalculatePath = makeCalculatePath;
    }

    /**
     * Idle charge in rubles, grown by 4 for each whole minute of standing counted in
     * updateWithNewLocation.
     */
    int prostoi = 0;
    /**
     * Rounded standing minutes added since the last charge or since movement was last detected.
     */
    int prostoiSum = 0;
    /**
     * Start of the current interval used to measure standing time; reset on movement and after
     * each idle charge.
     */
    Date dtLast = new Date();

    /**
     * Distance travelled in meters; it is reset to 0 on any fix that arrives while
     * makeCalculatePath is 0.
     */
    double calcPath = 0d;

    public double getCalcPath() {
        return calcPath;
    }

    public void setCalcPath(double calcPath) {
        this.calcPath = calcPath;
    }

    // flag for GPS status
    boolean isGPSEnabled = false;

    // flag for network status
    boolean isNetworkEnabled = false;

    // flag for location availability
    boolean canGetLocation = false;

    Location location; // location
    double latitude = 0; // latitude
    double longitude = 0; // longitude

    /**
     * @return the state
     */
    public State getState() {
        return state;
    }

    /**
     * @param state the state to set
     */
    public void setState(State state) {
        this.state = state;
    }

    /**
     * @return the activity
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * @param activity the activity to set
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivityOrders() {
        return activityOrders;
    }

    public void setActivityOrders(Activity activityOrders) {
        this.activityOrders = activityOrders;
    }

    /**
    * @return the idle charge
    */
    public double getProstoi() {
        return prostoi;
    }

    /**
     * @param prostoi the idle charge to set
     */
    public void setProstoi(int prostoi) {
        this.prostoi = prostoi;
    }

    public int getProstoiSum() {
        return prostoiSum;
    }

    public void setProstoiSum(int prostoiSum) {
        this.prostoiSum = prostoiSum;
    }

    /**
     * Shows the last known GPS fix at once and subscribes locationListener to further GPS fixes.
     * Without location permission the location manager calls throw SecurityException.
     */
    public void getLocation() {

            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location == null) {
                System.out.println("$$$ is null");
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        1000 * 30,
                        100, locationListener);
                Log.d("GPS", "GPS Enabled");
            }
            // now update location
            updateWithNewLocation(location);

            // Fixes then arrive at most every 2 seconds and only after a move of 10 meters.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    2000,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);

            System.out.println("$$$" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

    }

    /**
     * Haversine great-circle distance: the radius is in miles, and the result is converted to
     * meters with 1609 meters per mile. For example, 0.001 degrees of latitude gives about 111
     * meters.
     */
    public static float distFrom(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 3958.75;
        double dLat = Math.toRadians(lat2-lat1);
        double dLng = Math.toRadians(lng2-lng1);
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
               Math.sin(dLng/2) * Math.sin(dLng/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double dist = earthRadius * c;

        int meterConversion = 1609;

        return (float)(dist * meterConversion);
    }

    /**
     * Writes views directly, so it must run on the UI thread. It keeps the previous fix in
     * latitude and longitude to measure each step.
     */
    private void updateWithNewLocation(Location location) {
        TextView ltText = (TextView)activity.findViewById(R.id.txtLatValue);
        TextView speedText = (TextView)activity.findViewById(R.id.txtSpeedValue);
        TextView pathText = (TextView)activity.findViewById(R.id.txtPathValue);
        TextView moneyText = (TextView)activity.findViewById(R.id.txtMoneyValue);
        TextView prostoiText = (TextView)activity.findViewById(R.id.txtProstoiValue);
        TextView sumText = (TextView)activity.findViewById(R.id.txtSumValue);

        double currPath = 0;

        if (location != null) {
            double lt = location.getLatitude();
            double ln = location.getLongitude();
            double speed = location.getSpeed();
            if (makeCalculatePath>0){
                // A latitude of 0 means there is no previous fix, so the first fix adds no
                // distance. A fix received while not tracking still becomes the start point for
                // the next step.
                if (latitude!=0) {
                    currPath = distFrom(latitude, longitude, lt, ln);
                }
            }else{
                calcPath = 0;
                setProstoi(0);
            }
            latitude = lt;
            longitude = ln;

            // Shows longitude first, then latitude, each rounded to 6 decimal places.
            ltText.setText( (double)Math.round(1000000*ln)/1000000+" / "+(double)Math.round(1000000*lt)/1000000);
            speedText.setText(""+speed);
            setCalcPath(getCalcPath() + (double)Math.round(1000000L*currPath)/1000000L);

            pathText.setText( Math.round(getCalcPath()/1000) + " км.");
            // тариф: 130 руб. до 4 км, далее 15 руб. за каждый км
            double _costCurr;
            // The kilometer count is rounded before the 4 km test but not in the per-km part. For
            // 4400 m, round(4.4)=4, so the fare is 130. For 6500 m, round(6.5)=7, so the fare is
            // 130+2.5*15=167.5.
            if (Math.round(getCalcPath()/1000d)<=4){
                _costCurr = 130;
            }else{
                _costCurr = 130+(getCalcPath()/1000d-4)*15;
            }
            double cost = Math.round(100*_costCurr)/100d;
            moneyText.setText(""+cost+" руб.");
            if (makeCalculatePath>0) {
                // Minutes since dtLast. Movement means more than 50 meters per minute, which is
                // above 3 km/h.
                double timeBetweenDt = (new Date().getTime() - dtLast.getTime()) / 60000d;
                System.out.println("+++++++++" + currPath + "; " + timeBetweenDt);
                boolean isCountProstoi = true;
                if ((currPath / timeBetweenDt) > 50) {
                    // понеслись
                    dtLast = new Date();
                    prostoiSum = 0;
                    isCountProstoi = false;
                }

                // Example: 1.6 minutes with 40 m moved is 25 m/min, so the car is standing. Since
                // 1.6>1, round(1.6)=2 adds 8 rubles to prostoi and starts a new interval.
                if (isCountProstoi) { // стоим
                    prostoiSum+=Math.round(timeBetweenDt);
                    if (timeBetweenDt>1){
                        setProstoi(prostoi+(int)Math.round(timeBetweenDt)*4);
                        prostoiSum = 0;
                        dtLast = new Date();
                    }
                }

                // Any exception, such as an order without times, skips the idle and total texts
                // for this fix.
                try{
                    // ограничение на 10 минут
                    long timeZ = getState().getOrder().getOrderEx().getDtSit().getTime() - getState().getOrder().getOrderEx().getDtGo().getTime();

                    // Minutes between the two order times beyond the first 10 cost 4 rubles each.
                    // For 15 minutes, (15-10)*4=20 is added to the shown idle charge and total,
                    // but not to prostoi.
                    if (timeZ>600000){
                        prostoiText.setText(getProstoi()+((int)timeZ/60000 - 10)*4+" руб.");
                        sumText.setText( Math.round(_costCurr) + (getProstoi()+((int)timeZ/60000 - 10)*4) + " руб.");
                    }else{
                        prostoiText.setText(""+getProstoi());
                        // cost = currentPrice + prostoi
                        sumText.setText(Math.round(_costCurr) + getProstoi() + " руб.");
                    }
                }catch(Exception e){
                    // order times not available yet
                }
            }
        }
    }

    /**
     * Reports the position with action=5 for the current order. The reply is read only on HTTP
     * 200, and only the first mysector element updates the state and the sector view. It blocks, so
     * it runs on the requests thread; the sector view is set on the UI thread.
     */
    public void saveGeoLocation(Location loc){
        URL url;
        // The base address and the endpoint path both come from string resources.
        String http = getString(R.string.http_resource)+getString(R.string.check_order);
        System.out.println("*********"+http);

        try {
            // The query carries the device id, the current order id, action 5 and the position.
            url = new URL(http + "?deviceId="+getState().getAndroidId()
                    +"&orderId="+getState().getOrder().getId() + "&action=5&ln="+loc.getLongitude()+"&lt="+loc.getLatitude());
            System.out.println("******" + http + "?deviceId=" + getState().getAndroidId() +
                    "&orderId=" + getState().getOrder().getId() + "&action=5&ln=" + loc.getLongitude() + "&lt=" + loc.getLatitude());
            URLConnection conn = url.openConnection();

            HttpURLConnection httpcon = (HttpURLConnection) conn;
            // Any other status is ignored, and the state is left unchanged.
            if (httpcon.getResponseCode()==HttpURLConnection.HTTP_OK) {
                InputStream is = httpcon.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded while parsing the server's reply.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(is);
                is.close();
                Element docEle = dom.getDocumentElement();
                NodeList nl;

                // The echoed deviceId is only logged.
                nl = docEle.getElementsByTagName("deviceId");
                if (nl != null && nl.getLength() > 0) {
                    Log.d(TAG, "#################" + nl.item(0).getTextContent());
                }

                nl = docEle.getElementsByTagName("mysector");
                if (nl != null && nl.getLength() > 0) {
                    System.out.println("mysector=" + nl.item(0).getTextContent());
                    getState().setMySector(nl.item(0).getTextContent());

                    final TextView txtSectorNum = (TextView) activity.findViewById(R.id.txtSectorNumValue);
                    activity.runOnUiThread(new Runnable() { public void run() {
                    // The sector view shows getSectorNum from the state, read after setMySector
                    // has stored the reply.
                    txtSectorNum.setText(""+getState().getSectorNum());
                    }});
                }
            }

        } catch (MalformedURLException ex) {
            // Each failure is logged and the method returns without retrying, so the next fix
            // reports again.
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException e) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, e);
        } catch (SAXException e) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Handles GPS events on the thread that registered it, which is expected to be the UI thread.
     */
    final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            System.out.println("$$$$1");

            // The screen is updated first and synchronously. Network work goes to the
            // single-thread executor, so reports leave in the order the fixes arrived.
            updateWithNewLocation(location);
            requests.execute(new Runnable() { public void run() {
            saveGeoLocation(location);

            final TextView mySectorText = (TextView) activity.findViewById(R.id.txtMySectorValue);

            // Runs after saveGeoLocation on the same worker thread. The text is then posted to the
            // UI thread because views can't be changed from the worker.
            getState().fillState();
            activity.runOnUiThread(new Runnable() { public void run() {
            mySectorText.setText(getState().getMySector());
            }});
            }});
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            System.out.println("$$$$5");
            // A provider status change triggers a refresh of the order list when that screen is
            // registered.
            if (getActivityOrders()!=null){
                ListActivity listActivity = (ListActivity)getActivityOrders();
                listActivity.refreshOrders();
            }
        }
        @Override
        public void onProviderEnabled(String provider) {
            System.out.println("$$$$3");
        }
        @Override
        public void onProviderDisabled(String provider) {
            System.out.println("$$$$4");
        }
    };
}
