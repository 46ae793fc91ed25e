/*
 * Shows a list of orders fetched from a server and lets the user accept one of them. refreshOrders
 * runs on app.requests, requests orders.jsp with the device id and the showOrders filter, and
 * parses each XML "entry" into an Order. It swaps the results into the adapter's list on the UI
 * thread and plays a sound when an id is missing from the previous snapshot. Tapping a row stores
 * selectedOrder and opens ORDER_DIALOG, which onPrepareDialog fills along with a minutes list that
 * sets timeGo. The positive button calls checkOrder, which sends the acceptance and finishes the
 * activity once the server answers. Menu items change showOrders and refresh.
 */
package ru.zentano.android.eq;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

public class ListActivity extends Activity {

    /**
     * Set by a row tap; read by onPrepareDialog and by checkOrder's background task, so a row must
     * be tapped before either runs.
     */
    Order selectedOrder;
    /**
     * Backing list of aa itself, so clear/addAll followed by notifyDataSetChanged is enough to
     * redraw the view.
     */
    ArrayList<Order> orders = new ArrayList<Order>();
    /**
     * Sent as the "show" query parameter; the menu sets 1, 0 or 2, and it starts at 1.
     */
    int showOrders=1;
    ListView orderListView;
    ArrayAdapter<Order> aa;
    AppOrders app;
    /**
     * Minutes sent as "timego" when an order is accepted; the minutes list in the order dialog
     * overwrites it, and nothing resets it between dialogs.
     */
    int timeGo=7; // 7 мин это время по умолчанию
    private SoundPool soundPool;
    /**
     * Id returned by soundPool.load, passed to play for the new-order alert.
     */
    private int soundID1;
    static final int ORDER_DIALOG = 1;
    static final int UID_DIALOG = 2;
    public int getShowOrders() {
        return showOrders;
    }

    public void setShowOrders(int showOrders) {
        this.showOrders = showOrders;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The adapter and soundPool are set up before refreshOrders, because its background task
        // calls aa.notifyDataSetChanged and soundPool.play.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.orderlist);
       	orderListView = (ListView) this.findViewById(R.id.orderListView);

		//---listen for item selection---
        orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> _av, View _v, int _index, long _id) {
            	selectedOrder = orders.get(_index);
            	showDialog(ORDER_DIALOG);
            }
		});
		
		//---set list adapter to our array list---
        int layoutID = android.R.layout.simple_list_item_1;
		aa = new ArrayAdapter<Order>(this, layoutID,orders);
		orderListView.setAdapter(aa);
		// The application object supplies the request executor and the shared state (device id,
		// sector, accepted order) used by both network methods.
		app = (AppOrders)getApplicationContext();
	    app.setActivityOrders(this);
	     
		 // для уведомления

	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // Up to 10 simultaneous streams on the music stream, which is also the stream the volume
	    // keys control here.
	    soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	    soundID1 = soundPool.load(this, R.raw.explosion, 1);
	    
       refreshOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release(); // звук уведомлений больше не нужен
    }
    //вобщемто это нужно для самого первоначального загруза и обновления
    public void refreshOrders(){
    	 // The whole fetch, parse and compare runs inside one task on app.requests, off the UI
    	 // thread.
    	 app.requests.execute(new Runnable() { public void run() {
   	 	 
  	 	 // Shallow snapshot of the list before this refresh, used as the "already seen" set when
  	 	 // looking for new orders.
  	 	 ArrayList<Order> ordersOld = (ArrayList<Order>) orders.clone();
   	 	 // Built only on the worker thread and then handed whole to the UI thread; it is final so
   	 	 // the inner runnable can capture it.
   	 	 final ArrayList<Order> ordersNew = new ArrayList<Order>(); // список сменится в потоке интерфейса
   	 	 boolean find = false;
    	 // Request URL is http_resource + "orders.jsp?deviceId=<android id>&show=<showOrders>",
    	 // e.g. show=2 after the on-time menu item.
    	 String query = getString(R.string.http_resource);    	   	  
    	 query = query + "orders.jsp";
    	
    	 
    	  Log.d(TAG,"+++" + query +"?"
    			  +"deviceId="+app.getState().getAndroidId()
   				  		+"&show="+getShowOrders());

    	 try {
    	
    		  URL url1 = new URL(query +"?"
    				  +"deviceId="+app.getState().getAndroidId()
    				  		+"&show="+getShowOrders());
    		  URLConnection connection1 = url1.openConnection();
    	      HttpURLConnection httpConnection = (HttpURLConnection)connection1;
    	      
    	      int responseCode = httpConnection.getResponseCode();
    	      // On any other status nothing is parsed or shown, ordersNew stays empty, and the
    	      // new-order loop below does nothing.
    	      if(responseCode == HttpURLConnection.HTTP_OK){
    	         InputStream in = httpConnection.getInputStream();
    	         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	         DocumentBuilder db = dbf.newDocumentBuilder();
    	         Document dom = db.parse(in);
    	         in.close();
    	         Element docEle = dom.getDocumentElement();
    		      NodeList nl = docEle.getElementsByTagName("entry");
    		      if (nl!=null && nl.getLength() > 0) {
    		            for (int i = 0 ; i<nl.getLength();i++) {
    		            // Each entry is expected to have id, dat, sector, adres and ontime
    		            // children with text, because getFirstChild() is dereferenced directly; id
    		            // must also parse as an int.
    		            Element entry = (Element)nl.item(i);
    	                Element eId = (Element)entry.getElementsByTagName("id").item(0);
    	                Element eDat = (Element)entry.getElementsByTagName("dat").item(0);
    	                Element eSector = (Element)entry.getElementsByTagName("sector").item(0);
    	                Element eAdres = (Element)entry.getElementsByTagName("adres").item(0);
    	                Element eOnTime = (Element)entry.getElementsByTagName("ontime").item(0);
    		            			          
    	                String id=  eId.getFirstChild().getNodeValue();
    	                String dt=  eDat.getFirstChild().getNodeValue();
    	                String sector=  eSector.getFirstChild().getNodeValue();
    	                String adres=  eAdres.getFirstChild().getNodeValue();
    	                String ontime=  eOnTime.getFirstChild().getNodeValue();
    	                
           	                // The ".0" is matched literally after the seconds; if dat does not
           	                // parse, qdate keeps the GregorianCalendar(0, 0, 0) fallback instead
           	                // of aborting the entry.
           	                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");
                            Date qdate= new GregorianCalendar(0, 0, 0).getTime();
                            
                            try {
                                qdate = sdf.parse(dt);
                            } catch (ParseException ex) {
                                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                            }
                           
    	                Order o = new Order();
    	                o.setId(Integer.parseInt(id));
    	                o.setDt(qdate);
    	                o.setSector(sector);
    	                o.setAdres(adres);
    	                o.setOnTime(ontime);
    	                ordersNew.add(o);
    		           }
    		         } 
    	      // The list is replaced and the adapter notified on the UI thread, because the
    	      // adapter reads orders there.
    	      runOnUiThread(new Runnable() { public void run() {
    	      orders.clear();
    	      orders.addAll(ordersNew);
    	      aa.notifyDataSetChanged();
    	      }});
    	      }
    	      // Проверим на новые ордера
    	      // Если хоть один не найден в старых значит 
    	      //выведем уведомление
    	      for (int i=0 ;i< ordersNew.size();i++) {
    	    	  // For each new order, scan every old one by id. Example: old ids {3, 5}, new ids
    	    	  // {3, 5, 8}; 3 and 5 are found, 8 is not, so the sound plays. On the first load
    	    	  // the old list is empty, so any non-empty result plays it.
    	    	  find = false;
    	    	  
    		      for (int i2=0 ;i2< ordersOld.size();i2++) {

    		    	  // получается что найден!!!
    		    	  if(ordersNew.get(i).getId() == ordersOld.get(i2).getId()){
    		    		find =true;
    		    		break;
    		    	  }
    		      }
    		      // старых ордеров с такими не найдено
    		      if(!find){
    		    	  // Full volume on both channels, priority 1, no loop, normal rate; the return
    		    	  // limits the alert to one per refresh even when several orders are new.
    		    	  soundPool.play(soundID1, 1, 1, 1, 0, 1f);
    		    	  return;
    		      }
    	      }

    	} catch (MalformedURLException ex) {
            // Each caught failure is only logged; the displayed list keeps its previous contents.
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);          
        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    	 }});
     }
    
    
    /**
     * Sends http_resource + check_order + "?deviceId=..&orderId=<selectedOrder
     * id>&action=0&timego=<minutes>" on app.requests. On HTTP 200 the reply is parsed and the
     * activity finishes; a non-200 status or a caught exception falls through to the error toast.
     */
    public void checkOrder(int timego) {
    	 app.requests.execute(new Runnable() { public void run() {
		    
		 String query = getString(R.string.http_resource);
		 query = query + getString(R.string.check_order);
    	 try {
			// selectedOrder is read here on the worker thread, after the dialog that set it was
			// answered.
			URL url2 = new URL(query+"?deviceId="+app.getState().getAndroidId()
				  	+"&orderId="+selectedOrder.getId()+"&action=0"+"&timego="+timego);   
			Log.d(TAG,"******"+query+"?deviceId="+app.getState().getAndroidId()
		 		  	+"&orderId="+selectedOrder.getId()+"&action=0"+"&timego="+timego);
   		URLConnection connection2 = url2.openConnection();
     	
  	        HttpURLConnection httpConnection = (HttpURLConnection)connection2;
  	        int responseCode = httpConnection.getResponseCode();
  	     
  	        if(responseCode == HttpURLConnection.HTTP_OK){
  	           InputStream in = httpConnection.getInputStream();
  	           
  	           DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  	           DocumentBuilder db = dbf.newDocumentBuilder();
  		      Document dom = db.parse(in);
  		      in.close();
  		      Element docEle = dom.getDocumentElement();
  		      // Получим содержимое тэгов deviceId, mysector, checkedOrder
  		      
  		      NodeList nl = docEle.getElementsByTagName("deviceId");
  		      // deviceId in the reply is only logged.
  		      if (nl!=null && nl.getLength() > 0) {
  		          Log.d(TAG,"#################"+nl.item(0).getTextContent());}

  		      nl = docEle.getElementsByTagName("mysector");
  		      if (nl!=null && nl.getLength() > 0) {
  		    	  System.out.println("mysector="+nl.item(0).getTextContent());
  		    	  // The sector from the reply is stored in the shared app state for other screens.
  		    	  app.getState().setMySector(nl.item(0).getTextContent());
  		    	  }
  		     
  		      nl = docEle.getElementsByTagName("checkedOrder");
  		      if (nl!=null && nl.getLength() > 0) {
  		    	  System.out.println("checkedOrder="+nl.item(0).getTextContent());
  		    	  // Only the exact text "1" triggers the SMS; any other value still reaches
  		    	  // finish() below without sending one.
  		    	  if(nl.item(0).getTextContent().equals("1")){
  		    		  	//отсылаем клиенту смс-ку если заказ удачно приян
  		    		  app.getState().fillState(); // телефон только что принятого заказа
  		    		  String sendTo = app.getState().getOrder().getPhone();
 	    			 // Numbers shorter than 11 characters are skipped; e.g. an 11-digit number
 	    			 // passes.
 	    			 if (sendTo.length() >= 11){
 	    			 SmsManager smsManager = SmsManager.getDefault(); 
	    		      String msg = ("К Вам едет ТАКСИ \u2116: "+
	    		    		  app.getState().getGosNomer() );
 	    		      // No sent or delivery intents are given, so the outcome of the SMS is not
 	    		      // reported back.
 	    		      smsManager.sendTextMessage(sendTo, null, msg, null, null);
 	    			 }
  		    		  		    		  
  		    	  }
  		      	}
 
		      
  	        runOnUiThread(new Runnable() { public void run() {
  	        finish(); // сервер ответил: назад к главному экрану
  	        }});
  	        // Returning here is what keeps the error toast from showing after a successful reply.
  	        return;
  	     }
    	 } catch (MalformedURLException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);          
        } catch (IOException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ParserConfigurationException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SAXException ex) {
            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
        }
    	 // Reached after a non-200 status or any caught exception.
    	 runOnUiThread(new Runnable() { public void run() {
    	 Toast.makeText(ListActivity.this, "Заказ не принят: ошибка связи с сервером", Toast.LENGTH_LONG).show();
    	 }});
    	 }});
							 
    }
	    
	    
		 // Add the order to the array.
	 private void addNewOrder(Order o) {
		 // Changes the adapter's backing list directly, so it has to be called on the UI thread.
		 orders.add(o);
		 aa.notifyDataSetChanged();

	 }
		 
	
	/**
	 * Builds each dialog shell once per id; the content that changes per order is filled in
	 * onPrepareDialog. An unknown id returns null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		// LayoutInflater - это мощный класс, имеющий метод inflate(), который распознает
	    //   наполнение контента в xml файле и генерирует соответствующие View
	    //   объекты для каждого узла в файле.
	    
	    LayoutInflater factory = null;
	    // AlertDialog.Builder позволяет строить интерактивный диалог
	    AlertDialog.Builder orderDialog = null;
	    // AlertDialog является результатом AlertDialog.Builder.create();
	    AlertDialog ad = null;
	    View orderDetailsView = null;
		switch (id) {
	      case ORDER_DIALOG:
	    	  		 factory = LayoutInflater.from(this);
		             orderDetailsView = factory.inflate( R.layout.dlg_order, null);
		             // Создание AlertDialog.Builder позволяет построить диалог...
		             orderDialog = new AlertDialog.Builder(this);
		             orderDialog.setTitle("Заказ");
		             orderDialog.setView(orderDetailsView);
		             orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		             // Both buttons share one listener, which tells them apart by whichButton.
		             orderDialog.setPositiveButton("Принять",getOrderClickListener);
		             orderDialog.setNegativeButton("Отмена",getOrderClickListener);
		             ad = orderDialog.create();
	    		break;           
	      case UID_DIALOG:
	    	  			factory = LayoutInflater.from(this);
	    	  			// The UID dialog gets no buttons, only the view whose text onPrepareDialog
	    	  			// sets.
	    	  			orderDetailsView = factory.inflate( R.layout.quake_details, null);
	    	  			orderDialog = new AlertDialog.Builder(this);
	    	  			orderDialog.setTitle("uid");
	    	  			orderDialog.setView(orderDetailsView);
	    	  			orderDialog.setIcon(android.R.drawable.ic_dialog_info);
	    	  			ad = orderDialog.create();
	    	  			break;
	      default:
	    	  ad = null;
		}
	    return ad;
	    		
				
	}
	
	// Этот метод вызывается перед каждым показом диалога,
	   // созданного в onCreateDialog(id), и заполняет его данными.
	
	@Override
	public void onPrepareDialog(int id, Dialog d){
		String delimiter  = "\n";
		SimpleDateFormat sdf;
		TextView tv;
		AlertDialog ad;
		switch (id) {
		
	      case ORDER_DIALOG:
	    	  // The title shows the order time as dd-MM-yyyy HH:mm, and the body shows the sector
	    	  // and address on two lines.
	    	  sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	    	  // используем время
	    	  String dateString = sdf.format(selectedOrder.getDt());
	    	  
	    	  String orderText = "Сектор: " + selectedOrder.getSector() +delimiter+selectedOrder.getAdres();
			  ad = (AlertDialog) d;
		      ad.setTitle(dateString);
		      // Both dialog layouts are expected to contain orderDetailsTextView; the same id is
		      // looked up in each case.
		      tv = (TextView)ad.findViewById(R.id.orderDetailsTextView);
		      tv.setText(orderText);
		     
		     // Здесь обрабатываем ListView: инициализация
		     //с установкой переменных
		      // 1 Установка переменных
		      // 1.1 Присвоение id ListView
		      ListView timeGoListView = (ListView)ad.findViewById(R.id.minListView);
		      // 1.2 Режим
		      timeGoListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		      
		      // 1.3 Источник данных
		      //--------------данные в массиве ресурсов timego-----------------
		      String[] timego = getResources().getStringArray(R.array.timego);
			     
		      
		      ArrayAdapter<String> arrayAdapter =     
		     		new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, timego);
		      timeGoListView.setAdapter(arrayAdapter); 
		      // A new adapter and listener are attached on every preparation; the checked row is
		      // not restored from timeGo.
		      timeGoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {    
		    	  @Override    
		    	  public void onItemClick(AdapterView<?> myAdapter, View myView,    
		    	  int myItemInt, long mylng) {    	
		    		  // чтобы нумерация совпала с порядком в  строкае
		    		  switch (myItemInt+1) 
		    		  {
		    		  
		    		  // Row position + 1 maps to minutes 1→5, 2→7, 3→10, 4→15, and anything else
		    		  // gives 7. Example: tapping the third row (position 2) sets timeGo to 10.
		    		  // The mapping assumes R.array.timego lists its labels in this order.
		    		  case(1):
		    			  timeGo =5;
		    			  break;
		    		  case(2):
		    			  timeGo =7;
		    			  break;
		    		  case(3):				  
		    			  timeGo =10;
		    			  break;
		    		  case(4):
		    			  timeGo =15;
		    			  break;
		    		  default:
		    			  timeGo =7;
		    			  break;
		    			 
		    		  }
		    	  } 
		      }); 
		      
	    	  break;
	      case UID_DIALOG:
	    	  // The id is read straight from Settings.Secure rather than from app state.
	    	  String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
	    	  
	    	  ad = (AlertDialog) d;
	    	  
	    	  ad.setTitle("UID");
	    	  
	    	  tv = (TextView)ad.findViewById(R.id.orderDetailsTextView);
	    	  tv.setText(deviceId);
	    	  break;
	      default:
	    	  ;
	      }
	        
	   }
	
	   DialogInterface.OnClickListener getOrderClickListener = 
		     new DialogInterface.OnClickListener() {
		     // Accept sends checkOrder with whatever timeGo holds at that moment (7 if no row was
		     // ever tapped); Cancel only logs.
		     public void onClick(DialogInterface dialog, int whichButton) {

		         // Здесь надо продумать как сделать чтобы данная активити убивалась первой пли финишилась

		         switch (whichButton) {
		         case AlertDialog.BUTTON_POSITIVE:
		            Log.d(TAG, ">>>>>>>>>>>>>>>"+selectedOrder.getDt());
		            checkOrder(timeGo);
		         break;
		         case AlertDialog.BUTTON_NEGATIVE:
		           Log.d(TAG, "Отмена");
		         break;
		         }
		     }
		};
		
		
	 // Набор констант для обозначения пунктов меню
	  static final int MENU_UPDATE = Menu.FIRST;
	  /**
	   * Item ids are consecutive from Menu.FIRST and are matched in onOptionsItemSelected.
	   */
	  static final int MENU_ORDERS = Menu.FIRST+1;
	  static final int MENU_ORDERS_ALL = Menu.FIRST+2;
	  static final int MENU_ORDERS_ONTIME = Menu.FIRST+3;
	  
	  // Обработка нажатий на пункты меню
	   
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	      super.onOptionsItemSelected(item);
	      // Each filter item sets showOrders before refreshing, so the new request already carries
	      // it; MENU_UPDATE keeps the current filter.
	      switch (item.getItemId()) {
	      case MENU_UPDATE:
	       refreshOrders();
	        return true;

	      case MENU_ORDERS:
	        setShowOrders(1);
	       refreshOrders();
	        return true;

	      case MENU_ORDERS_ALL:
		        setShowOrders(0);
		        refreshOrders();
		        return true;
	        
	      case MENU_ORDERS_ONTIME:
		        setShowOrders(2);
		        refreshOrders();
		        return true;
	        
	      }

	      // Unhandled item ids report false.
	      return false;
	  }
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	      // All four items use group 0 and order 0, so they appear in the order they are added.
	      super.onCreateOptionsMenu(menu);
	      // Создаем меню, указываем сами тексты для элементов меню
	      menu.add(0, MENU_UPDATE, 0, R.string.menu_update);
	      menu.add(0, MENU_ORDERS, 0, R.string.menu_orders);
	      menu.add(0, MENU_ORDERS_ALL, 0, R.string.menu_orders_all);
	      menu.add(0, MENU_ORDERS_ONTIME, 0, R.string.menu_orders_ontime);
	       
	       return true;
	   }
	
}
