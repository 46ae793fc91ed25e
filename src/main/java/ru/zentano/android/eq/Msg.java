/*
 * Carries one chat message between driver and dispatch: its id, direction flag io and text.
 */
package ru.zentano.android.eq;

public class Msg {
	int id;
	int io; // 1 - от водителя, 0 - от диспетчера
	String msg;

	public void setId(int id) {
		this.id = id;
	}

	public void setIo(int io) {
		this.io = io;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

}
