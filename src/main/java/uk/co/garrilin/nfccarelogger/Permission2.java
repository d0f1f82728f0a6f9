/*
 * Holds a named entry with a boolean state and a JF list of Permission3 items.
 */
package uk.co.garrilin.nfccarelogger;

import java.util.ArrayList;

final class Permission2 {
    public String Name;
	public boolean State;
	public ArrayList<Permission3> JF;
	
	public Permission2(){
		Name = "";
		State = false;
		JF = new ArrayList<Permission3>();
	}
}
