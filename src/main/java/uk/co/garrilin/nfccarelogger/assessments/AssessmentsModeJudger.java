/*
 * A lazily created, process-wide instance that holds a single mutable isSingle flag, which callers
 * set and later read.
 */
package uk.co.garrilin.nfccarelogger.assessments;

public class AssessmentsModeJudger {
	
	private boolean isSingle;
	private static AssessmentsModeJudger assessmentsModeJudger; 
	
	public boolean isSingle() {
		return isSingle;
	}
	
	public void setIsSingle(boolean isSingle) {
		this.isSingle = isSingle;
	}
	
	private AssessmentsModeJudger() {
		
	}
	
	public static AssessmentsModeJudger getInstance() {
		if (assessmentsModeJudger==null) {
			assessmentsModeJudger = new AssessmentsModeJudger();
		}
		return assessmentsModeJudger;
	}

}
