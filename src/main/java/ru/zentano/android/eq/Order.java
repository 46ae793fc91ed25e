/*
 * Holds one taxi order as the app shows it: id, time, sector, phone, address, note, the on-time
 * text and an OrderEx object. The constructor fills every field with a placeholder, so a fresh
 * order can be formatted or shown before any setter runs. getDtF formats the time as dd-MM-yyyy
 * HH:mm, and toString builds on it.
 */
package ru.zentano.android.eq;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Order {
	int id;
	Date dt;
	String sector;
	String phone;
	String adres;
	String prim;
	String onTime; // заказ на время

	OrderEx orderEx;

	public Order() {
		  id=-1;
		  dt= new Date(1220227200);
		  sector="";
		  phone="";
		  adres="";
		  prim="";
		  onTime="";
		  orderEx = new OrderEx();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Date getDt() {
		return dt;
	}

	public String getDtF() {
		return (new SimpleDateFormat("dd-MM-yyyy HH:mm")).format(dt);
	}

	public void setDt(Date dt) {
		this.dt = dt;
	}

	public String getSector() {
		return sector;
	}

	public void setSector(String sector) {
		this.sector = sector;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAdres() {
		return adres;
	}

	public void setAdres(String adres) {
		this.adres = adres;
	}

	public void setPrim(String prim) {
		this.prim = prim;
	}

	public void setOnTime(String onTime) {
		this.onTime = onTime;
	}

	public OrderEx getOrderEx() {
		return orderEx;
	}

	public void setOrderEx(OrderEx orderEx) {
		this.orderEx = orderEx;
	}

	@Override
	public String toString() {
		// This is the text of an orders list row, e.g. "16-12-2026 15:30, Центр, ул. Тверская, 7".
		return getDtF() + ", " + sector + ", " + adres;
	}

}
