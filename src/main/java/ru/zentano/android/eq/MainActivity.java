/*
 * Drives the main driver screen: four tabs for sector, order, meter and messages, a centre button
 * whose label and click action follow the order state, and menu and dialog flows that report order
 * steps to a server. Each server exchange is an HTTP request with an XML reply parsed through DOM.
 * It runs as a Runnable on app.requests, and any view changes are posted back with runOnUiThread.
 * onCreate must store a State holding the device id in AppOrders before any request runs, because
 * every request sends app.getState().getAndroidId() as deviceId. update() is the refresh hub: it
 * reloads the state, redraws the order tab and the messages, and runs again after each confirmed
 * order step or sector change.
 */
package ru.zentano.android.eq;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Keeps the sector list and the message rows as fields shared between worker tasks and UI
 * callbacks. The fetch methods replace their contents from a fresh server reply rather than
 * editing single rows.
 */
public class MainActivity extends Activity {

    ArrayAdapter<Order> aa;
    /**
     * Shared application object holding the State, the request executor, the location objects and
     * the makeCalculatePath flag. Worker tasks reassign it from getApplicationContext(), which
     * returns the same application object.
     */
    AppOrders app;

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the dialog for an id, and
     * onPrepareDialog sets its text. A new id needs a case in onCreateDialog, and also in
     * onPrepareDialog if its text must change.
     */
    static final int ORDER_DIALOG = 1;
    static final int UID_DIALOG = 2;
    static final int DROP_ORDER_DIALOG = 3;
    static final int MOVETO_ORDER_DIALOG = 4;
    static final int SIT_ORDER_DIALOG = 5;
    static final int EXECUTE_ORDER_DIALOG = 6;
    static final int CHECK_SECTOR_DIALOG = 7;
    Button btnCenter;
    Button btnSectorSelect;
    Button btnSectorCancel;
    Button btnMsgSend;

    ListView sectorListView;
    /**
     * Sector choices for the check-in dialog. fillSectors clears and refills this list on a worker
     * thread. showDialogCheckSector copies it into a new adapter each time it opens, so the dialog
     * shows whatever has loaded by then.
     */
    ArrayList<Sector> sectors = new ArrayList<Sector>();
    ArrayAdapter<Sector> adpSector;

    ListView msgListView;
    /**
     * Rows behind the message list. Each map must hold TEXTKEY, DT and IMGKEY for the adapter
     * columns, plus IOKEY, which getView reads to pick the text colour. Only UI-thread code
     * changes it, by clearing it and adding a finished reply list.
     */
    ArrayList<HashMap<String, Object>> msgs = new ArrayList<HashMap<String, Object>>();
    SimpleAdapter adapter;
    /**
     * Scratch reference reused by both message parsers. Each entry gets a new map, which is added
     * to the reply list, so reassigning this field does not alter rows already added.
     */
    HashMap<String, Object> hm;
    /**
     * Options-menu item ids, matched in onOptionsItemSelected. They share numbers with the dialog
     * ids, but the two sets are never compared with each other.
     */
    static final int MENU_UP   = 3;
    static final int MENU_ID   = 4;
    static final int MENU_ORDERS = 5;
    static final int MENU_DROP_ORDER = 6;
    /**
     * Keys of one message row. The adapter binds TEXTKEY, DT and IMGKEY to text1, text2 and img in
     * that order, and only getView reads IOKEY.
     */
    private static final String TEXTKEY = "text";
    private static final String IOKEY = "io";
    private static final String IMGKEY = "icon";
    private static final String DT = "dt";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        
        Resources res = getResources(); 
        // setup() must run before addTab when the TabHost is found with findViewById rather than
        // hosted by a TabActivity.
        TabHost tabs=(TabHost)findViewById(android.R.id.tabhost);
        tabs.setup();
        // Each tab shows an existing view from the main layout by id. The tags tag1 to tag4 are
        // what setCurrentTabByTag selects by, and tag2 is the tab shown first.
        TabHost.TabSpec spec=tabs.newTabSpec("tag1");
 
        spec.setContent(R.id.tvTab1);
        spec.setIndicator("Сектор", res.getDrawable(R.drawable.point)); 
        tabs.addTab(spec);
 
        spec=tabs.newTabSpec("tag2");
        spec.setContent(R.id.tvTab2);
        spec.setIndicator("Заказ", res.getDrawable(R.drawable.order));
        tabs.addTab(spec);
        
        spec=tabs.newTabSpec("tag3");
        spec.setContent(R.id.tvTab3);
        
        spec.setIndicator("Таксометр", res.getDrawable(R.drawable.metter));
        tabs.addTab(spec);	  
        
        spec=tabs.newTabSpec("tag4");
        spec.setContent(R.id.tvTab4);
        
        spec.setIndicator("Сообщения", res.getDrawable(R.drawable.msg));
        tabs.addTab(spec);          
        tabs.setCurrentTabByTag("tag2");
        
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            
            public void onTabChanged(String tabId) 
            {
            }
        });
		
		
		
		
        // The secure ANDROID_ID becomes the deviceId parameter of every server request and is the
        // text shown in the UID dialog.
        String android_id = Settings.Secure.getString(getContentResolver(),
                                              Settings.Secure.ANDROID_ID); 		
		
		
		// The State must be stored in AppOrders before fillSectors below, because that method's
		// worker task reads the device id from it.
		State state = new State(this);		
		app = (AppOrders) getApplicationContext();
		app.setState(state);
		app.getState().setAndroidId(android_id);

        
        btnCenter = (Button)findViewById(R.id.btnCenter);
        // Stays hidden until update() sees state result 1, 2 or 3, which also gives it a label and
        // a listener.
        btnCenter.setVisibility(View.INVISIBLE);
        
        
        btnSectorSelect = (Button)findViewById(R.id.btnSectorSelect);
        // Both sector buttons open confirmation dialogs. update() disables them while the state
        // result is 1, 2 or 3 and enables them again at 0.
        View.OnClickListener btnSectorSelectClick=new View.OnClickListener() {

			
			public void onClick(View v) {
            showDialogCheckSector();	
			}
        };
        btnSectorSelect.setOnClickListener(btnSectorSelectClick);
        
        btnSectorCancel = (Button)findViewById(R.id.btnSectorCancel);
        View.OnClickListener btnSectorCancelClick=new View.OnClickListener() {

			
			public void onClick(View v) {
            showDialogCancelSector();	
			}
        };
        btnSectorCancel.setOnClickListener(btnSectorCancelClick);
        
        btnMsgSend = (Button)findViewById(R.id.btnMsgSend);
        View.OnClickListener btnMsgSendClick=new View.OnClickListener() {

			
			public void onClick(View v)
			{
            // sendMsg only queues the POST. The list is redrawn again and the field cleared in
            // sendMsg's UI callback once the reply arrives, so the notify below runs before that
            // reply exists.
            EditText txtMgs = (EditText)findViewById(R.id.editText1);
            sendMsg(txtMgs.getText().toString());
            adapter.notifyDataSetChanged();
			}
        };
        btnMsgSend.setOnClickListener(btnMsgSendClick);
        
        
        msgListView = (ListView)findViewById(R.id.messagesContainer);        

        // Binds each row map's TEXTKEY, DT and IMGKEY values to text1, text2 and img in
        // R.layout.msglist.
        adapter = new SimpleAdapter(this, msgs, R.layout.msglist,
        	new String[] { TEXTKEY, DT, IMGKEY },
        	new int[] { R.id.text1, R.id.text2, R.id.img })
        {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds the three columns first, and this override then only recolours
            // text1. Both branches set a colour because a recycled view would otherwise keep the
            // colour of its previous row.
            View v = super.getView(position, convertView, parent);
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            TextView text1 = (TextView) v.findViewById(R.id.text1);

        	// The io value is stored as the String read from XML. "1" gives yellow text, matching
        	// the taxi icon chosen by the parsers; any other value gives white text.
        	if (item.get(IOKEY).toString().equals("1")){
        		text1.setTextColor(Color.YELLOW);
        	}else{
        		text1.setTextColor(Color.WHITE);
        	}            
            return v;
          }
        };        
        
        msgListView.setAdapter(adapter);
        
		// fillSectors is private and called only here, so the sector list is downloaded once per
		// onCreate.
		app.setActivity(this);
		app.getLocation();
        fillSectors();
	}
	
    public ArrayList<Sector> getSectors() {
        return sectors;
    }

    /**
     * Replaces the list object itself, so fillSectors and showDialogCheckSector use the new list
     * from the next time they read the field.
     */
    public void setSectors(ArrayList<Sector> sectors) {
        this.sectors = sectors;
    }
	
	  /**
	   * One centre-button listener per order state. update() swaps the matching one onto
	   * btnCenter, so a tap opens the confirm dialog for the current step: state 1 opens MOVETO, 2
	   * opens SIT and 3 opens EXECUTE.
	   */
	  View.OnClickListener onClickBtnCenter_MoveTo =
		      new View.OnClickListener() {	
		  	    	
		  	    	
		  			public void onClick(View v) {
		  		  showDialog(MOVETO_ORDER_DIALOG);
		  			}
		  		  };	
	  View.OnClickListener onClickBtnCenter_Sit =
			      new View.OnClickListener() {		  	    	
			  	    	
			  			public void onClick(View v) {
			  		  showDialog(SIT_ORDER_DIALOG);
			  			}
			  		  };	
	  View.OnClickListener onClickBtnCenter_Execute =
			      new View.OnClickListener() {		  	    	
			  	    	
			  			public void onClick(View v) {
			  		  showDialog(EXECUTE_ORDER_DIALOG);
			  			}
			  		  };		  
	  
	
    /**
     * Refreshes the whole screen from the server. The worker task first calls fillState, then
     * posts every view change to the UI thread, then loads messages with fillMsgs on the same
     * worker, so its network calls stay off the UI thread. It is called from onResume, the refresh
     * menu item, both sector changes and each confirmed order dialog.
     */
    private void update() {
        app.requests.execute(new Runnable() { public void run() {

    	System.out.println("!!! UPADTE !!!");
    	
        // fillState must finish before the UI runnable is posted, because every view below reads
        // the state it filled.
        app.getState().fillState();
        runOnUiThread(new Runnable() { public void run() {
        
        TextView myTextView = (TextView)findViewById(R.id.textView3);
        // The status line is the call sign in brackets followed by the state's result text. The
        // state checks below set its colour.
        myTextView.setText("(" + app.getState().getCallSign() + ")" + app.getState().getStateResultString());
        
        TextView txtMySector= (TextView)findViewById(R.id.txtMySectorValue);
        txtMySector.setText( app.getState().getMySector());        
        

        TextView txtSectorCheck= (TextView)findViewById(R.id.txtSectorCheckValue);
        txtSectorCheck.setText( app.getState().getSectorCheck());                
 
        
        TextView txtSectorNum= (TextView)findViewById(R.id.txtSectorNumValue);
        txtSectorNum.setText( app.getState().getSectorNum() + "");               
        
        
        //Заказ
        TextView dtValue = (TextView)findViewById(R.id.orderDtValue);
        // The order date is shown only when its time value is above this fixed threshold;
        // otherwise the field is blanked. For example, a time of 0 leaves it empty.
        if (app.getState().getOrder().getDt().getTime() > 1249027000){
        	dtValue.setText( "" +  app.getState().getOrder().getDtF());
        }else{
        	dtValue.setText("");
        }
        
        TextView orderSectorValue = (TextView)findViewById(R.id.orderSectorValue);        
        
        orderSectorValue.setText( "" +  app.getState().getOrder().getSector());
        
        
        TextView orderAdresValue = (TextView)findViewById(R.id.orderAdresValue);
        orderAdresValue.setText( "" +  app.getState().getOrder().getAdres());        
        
        
        // State -1 changes only the status colour, so the buttons keep whatever the previous state
        // left.
        if (app.getState().getStateResult() == -1){
        	myTextView.setTextColor(Color.rgb(200, 200, 200));
        }
        
        
        // State 0 hides the centre button, enables both sector buttons again and blanks the three
        // step-time fields that states 1 to 3 filled.
        if (app.getState().getStateResult() == 0){
        	myTextView.setTextColor(Color.rgb(0, 200, 0));
        	btnCenter.setText("Заказы");
        	btnCenter.setVisibility(View.INVISIBLE);
        	
            btnSectorSelect.setEnabled( true);
            btnSectorCancel.setEnabled( true);   
            
            TextView dtOrderGetValue = (TextView)findViewById(R.id.dtOrderGetValue);
            dtOrderGetValue.setText("");
            
            TextView dtOrderMoveToValue = (TextView)findViewById(R.id.dtOrderMoveToValue);
            dtOrderMoveToValue.setText("");   
            
            TextView dtOrderSitValue = (TextView)findViewById(R.id.dtOrderSitValue);
            dtOrderSitValue.setText("");                      
        }        
    	
        
        
        
        // States 1 to 3 each show the centre button with the next step's label and listener and
        // disable the sector buttons. Each state also fills one more step-time field from OrderEx
        // than the state before: 1 fills the fix time, 2 adds the go time and 3 adds the sit time.
        if (app.getState().getStateResult() == 1){
        	myTextView.setTextColor(Color.rgb(200, 200, 0));
        	btnCenter.setVisibility(View.VISIBLE);
        	btnCenter.setText("Прибыл");
        	btnCenter.setOnClickListener(onClickBtnCenter_MoveTo);
        	
            btnSectorSelect.setEnabled( false);
            btnSectorCancel.setEnabled( false);   
            TextView dtOrderGetValue = (TextView)findViewById(R.id.dtOrderGetValue);
            dtOrderGetValue.setText( "" +  app.getState().getOrder().getOrderEx().getDtFixF());            
            
                 
            
        }
        
        if (app.getState().getStateResult() == 2){
        	myTextView.setTextColor(Color.rgb(100, 60, 250));        	
        	btnCenter.setVisibility(View.VISIBLE);
        	btnCenter.setText("Посадка");
        	btnCenter.setOnClickListener(onClickBtnCenter_Sit);
        	
            btnSectorSelect.setEnabled( false);
            btnSectorCancel.setEnabled( false);   
            TextView dtOrderGetValue = (TextView)findViewById(R.id.dtOrderGetValue);
            dtOrderGetValue.setText( "" +  app.getState().getOrder().getOrderEx().getDtFixF());               
            TextView dtOrderMoveToValue = (TextView)findViewById(R.id.dtOrderMoveToValue);
            dtOrderMoveToValue.setText( "" +  app.getState().getOrder().getOrderEx().getDtGoF());              
        }     
        
        if (app.getState().getStateResult() == 3){
        	myTextView.setTextColor(Color.rgb(200, 0, 0));        	
        	btnCenter.setVisibility(View.VISIBLE);
        	btnCenter.setText("Выполнен");
        	btnCenter.setOnClickListener(onClickBtnCenter_Execute);
        	// Every redraw in state 3 sets makeCalculatePath to 1, the same value the SIT dialog's
        	// OK sets. The EXECUTE and drop confirmations set it back to 0.
        	app.setMakeCalculatePath(1);
        	
            btnSectorSelect.setEnabled( false);
            btnSectorCancel.setEnabled( false);   
            TextView dtOrderGetValue = (TextView)findViewById(R.id.dtOrderGetValue);
            dtOrderGetValue.setText( "" +  app.getState().getOrder().getOrderEx().getDtFixF());               
            TextView dtOrderMoveToValue = (TextView)findViewById(R.id.dtOrderMoveToValue);
            dtOrderMoveToValue.setText( "" +  app.getState().getOrder().getOrderEx().getDtGoF());              
            TextView dtOrderSitValue = (TextView)findViewById(R.id.dtOrderSitValue);
            dtOrderSitValue.setText( "" +  app.getState().getOrder().getOrderEx().getDtSitF());                        
        }        
        }});
        
        
		// This call is still on the worker thread. fillMsgs does blocking network I/O and posts
		// its own list update to the UI thread, so the messages may redraw after the state views.
		fillMsgs();          
        }});
    }
	/**
	 * Refreshes on every return to the foreground, including the first one right after onCreate.
	 */
	protected void onResume() {
        super.onResume();
        update();
	}
	@Override
	protected void onDestroy() {
        super.onDestroy();
        app.locationManager.removeUpdates(app.locationListener); // GPS не нужен после выхода
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item order matters, because onPrepareOptionsMenu finds MENU_ORDERS by position 2.
        // Inserting an item before it would change which item gets enabled or disabled.
        menu.add(0, MENU_UP , 0, R.string.menu_up);
        menu.add(0, MENU_ID , 0, R.string.menu_id);
        menu.add(0, MENU_ORDERS , 0, R.string.menu_a2);
        menu.add(0, MENU_DROP_ORDER , 0, R.string.menu_drop_order);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The order list is disabled whenever the state result is above 0, which covers states 1
        // to 3 where update() shows the centre button. States -1 and 0 leave it enabled.
        if (app.getState().getStateResult() > 0 ){
        	menu.getItem(2).setEnabled(false);
        }else{
        	menu.getItem(2).setEnabled(true);
        }
        
        return true;
    }
    


	/**
	 * Returns false for unknown ids, so the event is not reported as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean result = true;
        switch (item.getItemId())
        {
            case MENU_UP:
            	update();
                break;	
            case MENU_ID:
                // Shows the device id that every request sends.
                showDialog(UID_DIALOG);
                break;                
            // Reachable only while onPrepareOptionsMenu has left this item enabled.
            case MENU_ORDERS:
            	Intent intent;
                intent = new Intent(this,ListActivity.class);
                startActivity(intent);
                break;
            case MENU_DROP_ORDER:
                showDialog(DROP_ORDER_DIALOG);
                break;                            
                
            default:
                result = false;
        }
        return result;
    }
    
    /**
     * Builds a single-choice list from the current sectors each time it opens. Picking one sends
     * that sector's id to checkToSector and closes the dialog. If no sectors have loaded yet, the
     * list is empty and only Cancel does anything.
     */
    private void showDialogCheckSector() {
    	
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Укажите сектор:");
    
        final ArrayAdapter<Sector> arrayAdapter = new ArrayAdapter<Sector>(this, android.R.layout.select_dialog_singlechoice);
        for (int i =0;i< sectors.size();i++){
        	arrayAdapter.add( sectors.get(i));
        }
        
        builderSingle.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

            

        	public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

        	public void onClick(DialogInterface dialog, int which) {
                // Prefixing with "" turns the numeric id into the String that becomes the sectorId
                // parameter; for example, id 7 is sent as "7".
                String sectorId  = "" + arrayAdapter.getItem(which).getId();
                checkToSector(sectorId);

                dialog.dismiss();

            }
            });
        builderSingle.show();
    }
    
    /**
     * Asks for confirmation before leaving the sector. OK calls cancelFromSector, which sends
     * sectorId=-1.
     */
    private void showDialogCancelSector() {
    	
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setIcon(R.drawable.ic_launcher);
        builderSingle.setTitle("Снятие с сектора");
    
        
        builderSingle.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {

            

        	public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    

        builderSingle.setPositiveButton("ОК", new DialogInterface.OnClickListener() {

        	public void onClick(DialogInterface dialog, int which) {
                cancelFromSector();

                dialog.dismiss();

            }
            });
        builderSingle.show();
    }
    
	/**
	 * Managed-dialog hook called the first time showDialog runs for an id. After that the same
	 * dialog object is reused and only onPrepareDialog runs. Each case inflates
	 * R.layout.quake_details so that onPrepareDialog can find orderDetailsTextView in it. An id
	 * with no case returns null.
	 */
	public Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		AlertDialog.Builder orderDialog; 

		LayoutInflater li;
		View orderDetailsView;
		switch (id) {
		// Формируем стандартный диалог
		case CHECK_SECTOR_DIALOG:
			li = LayoutInflater.from(this);
		orderDetailsView = li.inflate(R.layout.quake_details, null);
		orderDialog = new AlertDialog.Builder(this);
		orderDialog.setTitle( "Список секторов");
		orderDialog.setView(orderDetailsView);
		orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog = orderDialog.create();
		break;

		case UID_DIALOG:
			li = LayoutInflater.from(this);
		orderDetailsView = li.inflate(R.layout.quake_details, null);
		orderDialog = new AlertDialog.Builder(this);
		orderDialog.setTitle( "uid");
		orderDialog.setView(orderDetailsView);
		orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog = orderDialog.create();
		break;		

		case DROP_ORDER_DIALOG:
			li = LayoutInflater.from(this);
		orderDetailsView = li.inflate(R.layout.quake_details, null);
		orderDialog = new AlertDialog.Builder(this);
		orderDialog.setTitle( "Заказ");
		orderDialog.setView(orderDetailsView);
		orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		// Both buttons share one listener, which tells them apart by its which argument. The three
		// step dialogs below follow the same pattern.
		orderDialog.setPositiveButton("ОК", getOrderClickListener);				
		orderDialog.setNegativeButton("Отмена", getOrderClickListener);		
		dialog = orderDialog.create();
		break;			
	
		case MOVETO_ORDER_DIALOG:
			//Inflater - это "раздуватель" разметки
		//создаем наш кастомный view (разметка)
		li = LayoutInflater.from(this);
		orderDetailsView = li.inflate(R.layout.quake_details, null);
		orderDialog = new AlertDialog.Builder(this);
		orderDialog.setTitle( "Прибыл");
		orderDialog.setView(orderDetailsView);
		orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		orderDialog.setPositiveButton("ОК", getMoveToOrderClickListener);				
		orderDialog.setNegativeButton("Отмена", getMoveToOrderClickListener);		
		dialog = orderDialog.create();
		break;	
		
		case SIT_ORDER_DIALOG:
			//Inflater - это "раздуватель" разметки
		//создаем наш кастомный view (разметка)
		li = LayoutInflater.from(this);
		orderDetailsView = li.inflate(R.layout.quake_details, null);
		orderDialog = new AlertDialog.Builder(this);
		orderDialog.setTitle( "Посадка");
		orderDialog.setView(orderDetailsView);
		orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		orderDialog.setPositiveButton("ОК", getSitOrderClickListener);				
		orderDialog.setNegativeButton("Отмена", getSitOrderClickListener);		
		dialog = orderDialog.create();
		break;				
		case EXECUTE_ORDER_DIALOG:
			//Inflater - это "раздуватель" разметки
		//создаем наш кастомный view (разметка)
		li = LayoutInflater.from(this);
		orderDetailsView = li.inflate(R.layout.quake_details, null);
		orderDialog = new AlertDialog.Builder(this);
		orderDialog.setTitle( "Выполнено");
		orderDialog.setView(orderDetailsView);
		orderDialog.setIcon(android.R.drawable.ic_dialog_info);
		orderDialog.setPositiveButton("ОК", getExecuteOrderClickListener);				
		orderDialog.setNegativeButton("Отмена", getExecuteOrderClickListener);		
		dialog = orderDialog.create();
		break;				
		}
		return dialog;
		}

	/**
	 * Runs before every display, so titles and texts set here replace those from onCreateDialog.
	 * The UID dialog reads the device id again each time.
	 */
	public void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog orderDialog;
		TextView tv;
		switch (id) {
		case CHECK_SECTOR_DIALOG:
			break;		
		
		case UID_DIALOG:
			orderDialog = (AlertDialog) dialog;
		orderDialog.setTitle("UID");
		tv = (TextView)orderDialog.findViewById(R.id.orderDetailsTextView);
		tv.setText(app.getState().getAndroidId());
		break;			
			
		case DROP_ORDER_DIALOG:
			orderDialog = (AlertDialog) dialog;
		orderDialog.setTitle("Отказ от заказа");
		tv = (TextView)orderDialog.findViewById(R.id.orderDetailsTextView);
		tv.setText("Вы желаете отказаться от заказа");
		break;		

		case MOVETO_ORDER_DIALOG:
			orderDialog = (AlertDialog) dialog;
			orderDialog.setTitle("Подтверждение прибытия");
		tv = (TextView)orderDialog.findViewById(R.id.orderDetailsTextView);
		tv.setText("Подтвердите прибытие на заказ");
		break;		
		case SIT_ORDER_DIALOG:
			orderDialog = (AlertDialog) dialog;
			orderDialog.setTitle("Посадка клиента");
			tv = (TextView)orderDialog.findViewById(R.id.orderDetailsTextView);
		tv.setText("Подтвердите посадку клиента");
		break;	
			
		case EXECUTE_ORDER_DIALOG:
			orderDialog = (AlertDialog) dialog;
			orderDialog.setTitle("Подтверждение выполнения заказа");
			tv = (TextView)orderDialog.findViewById(R.id.orderDetailsTextView);
		tv.setText("Подтвердите выполнение заказ");
		break;			
		}
		}

	/**
	 * OK on the drop dialog resets makeCalculatePath to 0, sends action 1 for the current order
	 * and refreshes; Cancel only logs. checkOrder and update both queue work on app.requests, with
	 * checkOrder's task submitted first.
	 */
	DialogInterface.OnClickListener getOrderClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Log.d(TAG, "Отказ от заказа");
				app.setMakeCalculatePath(0);
				checkOrder(1);
				update();
				break;
			case Dialog.BUTTON_NEGATIVE:
				Log.d(TAG, "Отмена");
				break;
			}
		}

	};	
	
	/**
	 * OK on the MOVETO dialog sends action 2 and then queues a refresh.
	 */
	DialogInterface.OnClickListener getMoveToOrderClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Log.d(TAG, "Прибыл на заказ");
				checkOrder(2);
				update();
				break;
			case Dialog.BUTTON_NEGATIVE:
				Log.d(TAG, "Отмена");
				break;
			}
		}

	};		


	/**
	 * OK sets makeCalculatePath to 1 before sending action 3. Cancel sets it back to 0 without
	 * contacting the server.
	 */
	DialogInterface.OnClickListener getSitOrderClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Log.d(TAG, "Посадка");
				app.setMakeCalculatePath(1);
				checkOrder(3);
				update();
				break;
			case Dialog.BUTTON_NEGATIVE:
				app.setMakeCalculatePath(0);
				Log.d(TAG, "Отмена");
				break;
			}
		}

	};		
	
	/**
	 * OK resets makeCalculatePath to 0, sends action 4 and queues a refresh.
	 */
	DialogInterface.OnClickListener getExecuteOrderClickListener = new DialogInterface.OnClickListener() {
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				Log.d(TAG, "Заказ выполнен");
				app.setMakeCalculatePath(0);
				checkOrder(4);
				update();
				break;
			case Dialog.BUTTON_NEGATIVE:
				Log.d(TAG, "Отмена");
				break;
			}
		}

	};		
	

    
    /**
     * Reports an order step as a GET with deviceId, the current order id and an action code: 1
     * comes from the drop dialog, 2 from MOVETO, 3 from SIT and 4 from EXECUTE. A 200 reply
     * returns before the error toast. A non-200 status or any of the four caught exceptions falls
     * through to it.
     */
    public void checkOrder(int check) {
        app.requests.execute(new Runnable() { public void run() {
    	
        app = (AppOrders) getApplicationContext();
		String http = getString(R.string.http_resource) + getString(R.string.check_order);     	
		HttpURLConnection httpConnection;
        int responseCode;
        try {
            URL url = new URL(http + "?deviceId=" + app.getState().getAndroidId()  + "&orderId=" +  app.getState().getOrder().getId() + "&action=" + check);
            Log.d(TAG, "******" + http + "?deviceId=" + app.getState().getAndroidId() + "&orderId=" +  app.getState().getOrder().getId() + "&action=" + check);
            URLConnection connection = url.openConnection();
            httpConnection = (HttpURLConnection) connection;            
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                // A new DocumentBuilder reads the whole reply before the stream is closed. The
                // lookups below then search all descendants of the root.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();                
				// The deviceId in the reply is only logged, and only its first occurrence.
				NodeList nl = docEle.getElementsByTagName("deviceId");
				if (nl != null && nl.getLength() > 0) {						
					Log.d(TAG, "#################" + nl.item(0).getTextContent());
				}
				
				
				nl = docEle.getElementsByTagName("checkedOrder");
				// When checkedOrder reads "1", an SMS with fixed text and the state's
				// getGosNomer() value goes to the order's phone, but only if that number has at
				// least 11 characters. For example, "79001234567" (11) gets the SMS and "1234567"
				// (7) is skipped.
				if (nl != null && nl.getLength() > 0 && nl.item(0).getTextContent().equals("1")) {
					String sendTo = app.getState().getOrder().getPhone();
					if (sendTo.length() >= 11){
				    	SmsManager smsManager = SmsManager.getDefault();
				    	String msg =  "К Вам подъехало ТАКСИ №: " + app.getState().getGosNomer();
				    	smsManager.sendTextMessage(sendTo , null,  msg, null, null);
					}
				}

				// The success path returns here, so the error toast below is shown only on
				// failure.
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
        // Reached after a caught exception or a non-200 status. The toast must be posted to the UI
        // thread because this code runs on the worker.
        runOnUiThread(new Runnable() { public void run() {
        Toast.makeText(MainActivity.this, "Ошибка связи с сервером", Toast.LENGTH_LONG).show();
        }});
        }});
    }	
    
    private void addNewSector(Sector sector) {
        sectors.add(sector);
    }


    /**
     * Downloads the sector list from sectors.jsp with only deviceId, turning each entry's id and
     * name texts into a Sector. The list is cleared at the start of the task, so a failed or empty
     * reply leaves it empty.
     */
    private void fillSectors() {    
        app.requests.execute(new Runnable() { public void run() {
    	sectors.clear();
        app = (AppOrders) getApplicationContext();
		String http = getString(R.string.http_resource) + "sectors.jsp";     	
		HttpURLConnection httpConnection;
        int responseCode;

        try {
            URL url = new URL(http + "?deviceId=" + app.getState().getAndroidId());
            Log.d(TAG, "******" + http + "?deviceId=" + app.getState().getAndroidId());
            URLConnection connection = url.openConnection();
            httpConnection = (HttpURLConnection) connection;            
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();  
				NodeList nl = docEle.getElementsByTagName("entry");
				if (nl != null && nl.getLength() > 0) {					
					// Each entry must have id and name children with text, and the id must parse
					// as an integer for Integer.valueOf.
					for (int i = 0; i < nl.getLength(); i++) {                        
						Element entry = (Element) nl.item(i);
                        Element eId = (Element) entry.getElementsByTagName("id")
                                    .item(0);
                        Element eName = (Element) entry.getElementsByTagName("name")
                                    .item(0);
                        String id = eId.getFirstChild().getNodeValue();
                        String name = eName.getFirstChild().getNodeValue();
                     
                     Sector sector = new Sector(Integer.valueOf(id), name);
                     addNewSector(sector);
					}
				}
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
        }});
    }
    
	/**
	 * Builds a form-encoded body: each name and value is URL-encoded as UTF-8 and the pairs are
	 * joined with &, with no leading separator. For example, [(deviceId, "a b"), (msg, "x&y")]
	 * gives "deviceId=a+b&msg=x%26y", and an empty list gives an empty string.
	 */
	private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
	{
	    StringBuilder result = new StringBuilder();
	    boolean first = true;

	    for (NameValuePair pair : params)
	    {
	        if (first)
	            first = false;
	        else
	            result.append("&");

	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
	        result.append("=");
	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
	    }

	    return result.toString();
	}	
    
    /**
     * Posts the message text with deviceId as a form body to msg.jsp. The reply carries the
     * message list, which replaces msgs and clears the input field on the UI thread. Unlike
     * fillMsgs, a failure here shows a toast.
     */
    private void sendMsg(String msgText) {    
        app.requests.execute(new Runnable() { public void run() {
    	final ArrayList<HashMap<String, Object>> replyMsgs = new ArrayList<HashMap<String, Object>>(); // список сменится в потоке интерфейса
        app = (AppOrders) getApplicationContext();
		String http = getString(R.string.http_resource) + "msg.jsp";     	
        int responseCode;

        try {
            URL url = new URL(http);
            
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // These timeouts limit how long the worker can block: 15 s to connect and 10 s waiting
            // on reads.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);            
		    List<NameValuePair> params = new ArrayList<NameValuePair>();
		    params.add(new BasicNameValuePair("deviceId", app.getState().getAndroidId()));
		    params.add(new BasicNameValuePair("msg", msgText));
		    

		    // The body is written and both streams closed before getResponseCode, which waits for
		    // the server's status.
		    OutputStream os = conn.getOutputStream();
		    BufferedWriter writer = new BufferedWriter(
		            new OutputStreamWriter(os, "UTF-8"));
		        writer.write(getQuery(params));
		        writer.flush();
		        writer.close();
		        os.close();            
            conn.connect();
            
            
            
			responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();  
				// Each entry needs id, io, dt and name children with text, and id and io must
				// parse as integers.
				NodeList nl = docEle.getElementsByTagName("entry");
				if (nl != null && nl.getLength() > 0) {					
					for (int i = 0; i < nl.getLength(); i++) {                        
						Element entry = (Element) nl.item(i);
                        Element eId = (Element) entry.getElementsByTagName("id")
                                    .item(0);
                        Element eIo = (Element) entry.getElementsByTagName("io")
                                .item(0);

                        Element eDt = (Element) entry.getElementsByTagName("dt")
                        		.item(0);                        
                        
                        Element eName = (Element) entry.getElementsByTagName("name")
                                    .item(0);                        
                        String id = eId.getFirstChild().getNodeValue();
                        String io = eIo.getFirstChild().getNodeValue();
                        String dt = eDt.getFirstChild().getNodeValue();
                        String name = eName.getFirstChild().getNodeValue();
                                             
                        
                        Msg msg = new Msg();
                        msg.setId(Integer.valueOf(id));
                        msg.setIo(Integer.valueOf(io));
                        msg.setMsg(name);
                        
						hm = new HashMap<String, Object>();
						hm.put(TEXTKEY, name);
						hm.put(IOKEY, io);
						hm.put(DT, dt);
						
						// The icon follows the same rule as the colour in getView: io "1" gets
						// R.drawable.taxi, and any other value gets R.drawable.dispetcher.
						if (io.equals("1")){
					        hm.put(IMGKEY, R.drawable.taxi);
						}else{
							hm.put(IMGKEY, R.drawable.dispetcher);
						}
                        

						
						replyMsgs.add(hm);	  
					}
				}
				// The finished list goes into msgs only on the UI thread, so the adapter never
				// sees a half-filled list.
				runOnUiThread(new Runnable() { public void run() {
				msgs.clear();
				msgs.addAll(replyMsgs);
				adapter.notifyDataSetChanged();
				((EditText)findViewById(R.id.editText1)).setText(""); // отправлено: поле ввода очищается
				}});
				// Returning skips the failure toast, which a non-200 status still reaches.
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
        runOnUiThread(new Runnable() { public void run() {
        Toast.makeText(MainActivity.this, "Сообщение не отправлено: ошибка связи с сервером", Toast.LENGTH_LONG).show();
        }});
        }});
		
    }    
    

    /**
     * Loads the message list with a GET to msg.jsp and replaces msgs on the UI thread. Its network
     * call runs on the calling thread, so it must be called off the UI thread; update() calls it
     * from its worker task. Failures are only logged and leave the current rows in place.
     */
    private void fillMsgs() {    
    	final ArrayList<HashMap<String, Object>> replyMsgs = new ArrayList<HashMap<String, Object>>(); // список сменится в потоке интерфейса
        app = (AppOrders) getApplicationContext();
		String http = getString(R.string.http_resource) + "msg.jsp";     	
		HttpURLConnection httpConnection;
        int responseCode;

        try {
            URL url = new URL(http + "?deviceId=" + app.getState().getAndroidId());
            Log.d(TAG, "******" + http + "?deviceId=" + app.getState().getAndroidId());
            URLConnection connection = url.openConnection();
            httpConnection = (HttpURLConnection) connection;            
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();  
				NodeList nl = docEle.getElementsByTagName("entry");
				if (nl != null && nl.getLength() > 0) {					
					for (int i = 0; i < nl.getLength(); i++) {                        
						Element entry = (Element) nl.item(i);
                        Element eId = (Element) entry.getElementsByTagName("id")
                                    .item(0);
                        Element eIo = (Element) entry.getElementsByTagName("io")
                                .item(0);

                        Element eDt = (Element) entry.getElementsByTagName("dt")
                        		.item(0);                        
                        
                        Element eName = (Element) entry.getElementsByTagName("name")
                                    .item(0);                        
                        String id = eId.getFirstChild().getNodeValue();
                        String io = eIo.getFirstChild().getNodeValue();
                        String dt = eDt.getFirstChild().getNodeValue();
                        String name = eName.getFirstChild().getNodeValue();
                                             
                        
                        Msg msg = new Msg();
                        msg.setId(Integer.valueOf(id));
                        msg.setIo(Integer.valueOf(io));
                        msg.setMsg(name);
                        
						hm = new HashMap<String, Object>();
						hm.put(TEXTKEY, name);
						hm.put(IOKEY, io);
						hm.put(DT, dt);
						
						if (io.equals("1")){
					        hm.put(IMGKEY, R.drawable.taxi);
						}else{
							hm.put(IMGKEY, R.drawable.dispetcher);
						}
                        

						
						replyMsgs.add(hm);	  
					}
				}
				// A 200 reply with no entries still posts this update, which empties the list.
				runOnUiThread(new Runnable() { public void run() {
				msgs.clear();
				msgs.addAll(replyMsgs);
				adapter.notifyDataSetChanged();
				}});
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
    }    
    
    private static class OnLoadCompleteListenerImpl implements android.content.Loader.OnLoadCompleteListener {

        public OnLoadCompleteListenerImpl() {
        }

            
        public void onLoadComplete(Loader loader, Object data) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

    }
    
    /**
     * Checks the driver into the chosen sector through sectors.jsp with deviceId and sectorId. The
     * reply's deviceId and any failure are only logged, with no toast. update() is called right
     * after queuing, so its refresh task is submitted after this request.
     */
    private void checkToSector(String sectorId) {
        app.requests.execute(new Runnable() { public void run() {
    	
        app = (AppOrders) getApplicationContext();
		String http = getString(R.string.http_resource) + "sectors.jsp";     	
		HttpURLConnection httpConnection;
        int responseCode;
        try {
            // The sector id arrives already as a string, for example sectorId=7. cancelFromSector
            // uses the same endpoint with -1.
            URL url = new URL(http + "?deviceId=" + app.getState().getAndroidId()  + "&sectorId=" + sectorId);
            Log.d(TAG, "******" + http + "?deviceId=" + app.getState().getAndroidId() + "&sectorId=" + sectorId);
            URLConnection connection = url.openConnection();
            httpConnection = (HttpURLConnection) connection;            
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();                
				NodeList nl = docEle.getElementsByTagName("deviceId");
				if (nl != null && nl.getLength() > 0) {						
					Log.d(TAG, "####" + nl.item(0).getTextContent());
				}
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
        }});
        update();
    }    
    

    /**
     * Sends the same request as checkToSector but with sectorId fixed at -1, and then queues a
     * refresh the same way.
     */
    private void cancelFromSector() {
        app.requests.execute(new Runnable() { public void run() {
    	
        app = (AppOrders) getApplicationContext();
		String http = getString(R.string.http_resource) + "sectors.jsp";     	
		HttpURLConnection httpConnection;
        int responseCode;
        try {
            URL url = new URL(http + "?deviceId=" + app.getState().getAndroidId()  + "&sectorId=-1");
            Log.d(TAG, "******" + http + "?deviceId=" + app.getState().getAndroidId() + "&sectorId=-1");
            URLConnection connection = url.openConnection();
            httpConnection = (HttpURLConnection) connection;            
            responseCode = httpConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = httpConnection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(in);
                in.close();
                Element docEle = dom.getDocumentElement();                
				NodeList nl = docEle.getElementsByTagName("deviceId");
				if (nl != null && nl.getLength() > 0) {						
					Log.d(TAG, "####" + nl.item(0).getTextContent());
				}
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
        }});
        update();
    }       
    
}
