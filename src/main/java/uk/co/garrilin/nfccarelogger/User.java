/*
 * Holds one user's data: integer fields named after app sections, identity and login strings, and
 * the Area and JF permission lists. The constructor sets every number to 0, every string to "" and
 * both lists to new empty lists. As a result, no field of a new User is null, even though Area and
 * JF are declared null.
 */
package uk.co.garrilin.nfccarelogger;

import java.util.ArrayList;

final class User {
	public int DID;
	public int CarePlans;
	public int RiskAssessments;
	public int HealthAssessments;
	public int BodyMap;
	public int SocialCare;
	public int Readings;			
	public int StaffDetails;
	public int DCM;
	public int Rota;
	public int Evaluations;
	public int Messages;
	public int ID;
	public int Optimised;
	public String Password;
	public String Name;
	public String SETID;
	public String Online;
	public String szArea;
	public String szJF;
			
	public  ArrayList<Permission2> Area = null;
	public  ArrayList<Permission3> JF = null;
	
	public User() {
		Name = "";
		ID = 0; 
		SETID = "";
		DID = 0;
		Online = "";
		Password = "";
		Area = new ArrayList<Permission2>();
		JF = new ArrayList<Permission3>();
		CarePlans = 0;
		RiskAssessments = 0;
		HealthAssessments = 0;
		BodyMap = 0;
		SocialCare = 0;
		Readings = 0;				
		StaffDetails = 0;
		DCM = 0;
		Rota = 0;
		Evaluations = 0;		
		Messages = 0;		
		Optimised = 0;
		szArea = "";
		szJF = "";
	}
	
};
