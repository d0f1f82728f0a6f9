/*
 * Holds a named entry with an integer ID and an integer state.
 */
package uk.co.garrilin.nfccarelogger;

final class Permission3 {
    public String Name;
    public int ID;
	public int State;
	
	public Permission3(){
		Name = "";
		ID = 0;
		State = 0;
	}
}
