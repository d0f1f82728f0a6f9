/*
 * Holds one assessment entry: an id, up to two questions and scores, a comment, and the client,
 * behaviour and ME ids. Which fields are filled depends on the constructor used. needSave is a
 * flag that only its setter changes.
 */
package uk.co.garrilin.nfccarelogger.model;

public class AssessmentObject
{
	private String id;
	private String qestion = "";
	private String score = "";
	private String score1 = "";
	private String comment = "";
	private String clientID = "";
	private String beheviouID = "";
	private String meID = "";
	/**
	 * Starts false, and only setNeedSave changes it.
	 */
	private boolean needSave = false;
	private String qestion1 = "";
	

	
	public String getScore1() 
	{
		return score1;
	}

	public void setScore1(String score1) 
	{
		this.score1 = score1;
	}

	public String getQestion1() 
	{
		return qestion1;
	}

	public void setQestion1(String qestion1) 
	{
		this.qestion1 = qestion1;
	}


	public String getBeheviouID() 
	{
		return beheviouID;
	}
	
	public String getMeID() 
	{
		return meID;
	}

	public void setQestion(String qestion) 
	{
		this.qestion = qestion;
	}

	public AssessmentObject(String id)
	{
		this.id = id;
	}
	
	public AssessmentObject(String id,String qestion)
	{
		this.id = id;
		this.qestion = qestion;
	}
	
	/**
	 * This constructor leaves id null and both questions empty.
	 */
	public AssessmentObject(String clientID,String beheviouID,String meID)
	{
		this.beheviouID = beheviouID;
		this.meID = meID;
		this.clientID = clientID;
	}
	
	public String getId() 
	{
		return id;
	}

	public String getQestion() 
	{
		return qestion;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	@Override
	public String toString() 
	{
		// Joins id and question with no separator. For example, id "7" and question "Mood" give
		// "7Mood". A null id gives "null" followed by the question.
		return id + qestion;
	}

	public boolean isNeedSave() {
		return needSave;
	}

	public void setNeedSave(boolean needSave) {
		this.needSave = needSave;
	}

	public String getClientID() 
	{
		return clientID;
	}
	
	
}
