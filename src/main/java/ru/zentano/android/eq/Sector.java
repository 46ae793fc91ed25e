/*
 * Pairs a sector id with its name; toString gives only the name, which is what sector lists show.
 */
package ru.zentano.android.eq;

public class Sector {
	int id;
	String name;

	public Sector(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}

}
