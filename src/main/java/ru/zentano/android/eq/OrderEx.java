/*
 * Holds an order's id, mode, an extra text field, a minutes value and five timestamps, with
 * getters and setters for each. The *F methods format a timestamp as "HH:mm", except getDtCallF,
 * which uses the same "yyyy-MM-dd HH:mm:ss.0" pattern that ListActivity parses.
 */
package ru.zentano.android.eq;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderEx {
	int id=-1;

	 Date dtFix;
	 int timeGo;
	 
	 //доп поля
	 String dop;
		
	 Date dtSit;
	 int  	regim; // изначально -1
	 
	 Date dtCall;
	 Date dtGo;
	 Date dtExec;

	 public int getRegim() {
		return regim;
	}

	public void setRegim(int regim) {
		this.regim = regim;
	}

	/**
	 * Every field gets a value here, so no getter returns null and the *F formatters work on a
	 * fresh object; all five dates share one fixed Date value, and id and regim start at -1.
	 */
	public  OrderEx() {
		  dtFix= new Date(1220227200);
		  dtSit= new Date(1220227200);
		  dtCall = new Date(1220227200);
		  dtGo = new Date(1220227200);
		  dtExec = new Date(1220227200);
		  timeGo=0;
		  dop="";
		  id=-1;
		  regim=-1;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDtFix() {
		return dtFix;
	}
	
	public String getDtFixF() {
		return (new SimpleDateFormat("HH:mm")).format(dtFix);
	}

	public void setDtFix(Date dtFix) {
		this.dtFix = dtFix;
	}

	
	public int getTimeGo() {
		return timeGo;
	}

	public void setTimeGo(int timeGo) {
		this.timeGo = timeGo;
	}

	public String getDop() {
		return dop;
	}

	public void setDop(String dop) {
		this.dop = dop;
	}

	public Date getDtSit() {
		return dtSit;
	}
	
	public String getDtSitF() {
		return (new SimpleDateFormat("HH:mm")).format(dtSit);
	}

	public void setDtSit(Date dtSit) {
		this.dtSit = dtSit;
	}

	
	public Date getDtCall() {
		return dtCall;
	}
	
	public String getDtCallF() {
		// Full timestamp in the pattern the order list parses, so a value formatted here can be
		// parsed back by that code.
		return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0")).format(dtCall);
	}

	public void setDtCall(Date dtCall) {
		this.dtCall = dtCall;
	}

	public Date getDtGo() {
		return dtGo;
	}
	public String getDtGoF() {
		return (new SimpleDateFormat("HH:mm")).format(dtGo);
	}
	
	public void setDtGo(Date dtGo) {
		this.dtGo = dtGo;
	}

	public Date getDtExec() {
		return dtExec;
	}
	
	public String getDtExecF() {
		return (new SimpleDateFormat("HH:mm")).format(dtExec);
	}

	public void setDtExec(Date dtExec) {
		this.dtExec = dtExec;
	}

}
