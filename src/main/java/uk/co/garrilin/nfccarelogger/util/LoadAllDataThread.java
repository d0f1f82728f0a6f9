/*
 * Walks the server's data tree in one background pass. run reads the stored area and product
 * settings, makes the top-level reads, then fans out over the ids found in the client, staff,
 * evaluation, assessment, note and social-care replies. Every read goes through call, which builds
 * an ordered parameter map and a fresh online HttpThread, or through rows, which splits that reply
 * into rows. The reads run one after another on this thread, and results reach the caller only as
 * messages on the given Handler.
 */
package uk.co.garrilin.nfccarelogger.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.GarriLinException;
import uk.co.garrilin.nfccarelogger.Home;
import uk.co.garrilin.nfccarelogger.HomeFragment;
import uk.co.garrilin.nfccarelogger.LocateFragment;
import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.WebServiceObject;

/**
 * Sync for offline use. Online, it makes the reads the screens make (same method, keys, order and
 * values), so that HttpThread caches each reply under the file name the screen reads offline. The
 * ids for the per-client, per-staff and per-item reads come from the earlier replies. Sends 2 with
 * "error" on a failure, then 3.
 */
public class LoadAllDataThread extends Thread
{
	private Handler handle;
	private Context context;
	private String url;
	private String nameSpace;

	public LoadAllDataThread(Handler handler, Home home, Context context)
	{
		handle = handler;
		this.context = context;
	}

	public void doStart()
	{
		this.start();
	}

	@Override
	public void run()
	{
		try
		{
			url = StringUtil.getUrl(context);
			nameSpace = context.getResources().getText(R.string.NAME_SPACE).toString();
			SharedPreferencesHelper sph = new SharedPreferencesHelper(context);

			// HomeFragment.initHomeData
			String areas = sph.getValue("userareas");
			String szArea = HomeFragment.szArea;
			if (areas != null)
			{
				// Turns the stored area list into a quoted list. For example, ":::A:::B:::"
				// becomes "','A','B','", and cutting two characters from each end gives "'A','B'".
				// A result of four characters or fewer is left uncut.
				szArea = areas.replace(":::", "','");
				if (szArea.length() > 4)
					szArea = szArea.substring(2, szArea.length() - 2);
			}
			LocateFragment.m_szProject = sph.getValue("productID");
			call("GetLicenceID", "Product", "CareLogger", "ID", HomeFragment.nLicenceID);
			// Sends the raw stored value, which is null when none was stored, not the quoted
			// szArea.
			call("W8NFCUsersByArea", "szArea", areas);
			// Column 1 of each client row and each staff row is the id used by the per-client and
			// per-staff reads below.
			String[][] clients = rows("AndroidDataInArea", "szAreas", szArea);
			String[][] staff = rows("AndroidStaffDataInArea", "szAreas", szArea);
			call("AndroidRelativeLogin");
			call("AndroidRAItems", "nEvalID", 34);
			call("GetCustomer");

			// AreaFragment; ClientsFragment; AssessmentsListFragment; BodyMapFragment
			call("GetAreas");
			call("WindowsCEAccidentDescriptions");
			call("AndroidRALabels");
			call("AndroidBodyMapAreas");
			// HandoverFragment tabs 0-2 and OnSiteFragment, with and without areas, as the
			// screen chooses by HomeFragment.szAreaRows at the time
			String[] szFunctions = new String[] {"AndroidHandover", "AndroidFalls", "AndroidCallLog", "AndroidOnSiteStaff"};
			for (int i = 0; i < szFunctions.length; i++)
			{
				call(szFunctions[i]);
				call(szFunctions[i] + "WithArea", "szAreas", szArea);
			}
			// DCMAssessmenListFragment, DCMAssessmenDetailsFragment
			String[][] dcm = rows("AndroidHealthAssessments");
			for (int i = 0; i < dcm.length; i++)
			{
				// Only the row named "Dementia Care Mapping" gets its items read, by the
				// evaluation id in column 1. A non-numeric id throws here.
				if ("Dementia Care Mapping".equals(dcm[i][0]))
					call("AndroidRAItems", "nEvalID", Integer.parseInt(dcm[i][1]));
			}
			// SocialCareListFragment, SocialCareTabsFragment, SocialCareTableFragment
			String[][] socialItems = rows("AndroidSocialCareItems");
			for (int i = 0; i < socialItems.length; i++)
			{
				// Column 1 of each item row and each section row is the id for the next level
				// down.
				String[][] sections = rows("AndroidSocialCareSections", "nItemID", Integer.valueOf(socialItems[i][1]));
				for (int j = 0; j < sections.length; j++)
					call("AndroidSocialCareQuestions", "nSectionID", Integer.valueOf(sections[j][1]));
			}

			// EmployeesFragment
			for (int i = 0; i < staff.length; i++)
				call("WindowsCEGeneralStaff", "nID", staff[i][1]);

			for (int i = 0; i < clients.length; i++)
			{
				String id = clients[i][1];
				int nID = Integer.parseInt(id);
				// ClientsFragment, MedicationFragment, Contracts, ReadingFragment, TasksFragment
				call("WindowsCEGeneral", "nID", id);
				call("WindowsCEMedical", "nID", id);
				call("WindowsCEClientImageFile", "nID", id);
				call("WindowsCEMedication", "nID", id);
				call("SymbianHomeCare", "nID", id);
				call("WindowsCELatestReadings", "nID", nID);
				call("AndroidChecks", "nID", nID);

				// EvaluationsFragment: one block per saved evaluation index, then per evaluation
				// the plans, items, answers and options
				call("WindowsCECarePlanLabels", "nID", id);
				// Index 0 is read up front because its first block lists the evaluations. For each
				// later evaluation j, the block for index j is read instead. When a second block
				// is present, it holds the item rows whose options are read.
				String[] blocks = StringUtil.getReturnedBlocks(call("AndroidEvaluationsBlock", "nID", id, "nIndex", 0));
				String[][] evals = blocks.length > 0 ? StringUtil.getReturnedRows(blocks[0]) : new String[0][];
				for (int j = 0; j < evals.length; j++)
				{
					if (j > 0)
						blocks = StringUtil.getReturnedBlocks(call("AndroidEvaluationsBlock", "nID", id, "nIndex", j));
					if (blocks.length > 1)
						loadEvalItemsOpts(evals[j][1], StringUtil.getReturnedRows(blocks[1]));
					// The problem name is sent with '/' replaced by '_', so "Eating/Drinking"
					// becomes "Eating_Drinking".
					String[][] plans = rows("AndroidCarePlans", "nID", id, "szProblem", evals[j][0].replace('/', '_'));
					String[][] items = rows("WindowsCEEvalItems", "nID", 0, "nEvalID", evals[j][1]);
					String nPlanID = "0";
					// The plan id comes from column 3 of the first plan only when that plan's
					// column 4 is not "0". With no plans, or with a "0" there, "0" is sent.
					if (plans.length > 0 && !plans[0][4].equals("0"))
						nPlanID = plans[0][3];
					call("AndroidEvalClientItems", "nID", id, "nEvalID", evals[j][1], "nPlanID", nPlanID);
					loadEvalItemsOpts(evals[j][1], items);
				}

				// AssessmentsListFragment, AssessmentTabsFragment: risk (k 0), then health
				for (int k = 0; k < 2; k++)
				{
					// Risk assessments (k 0) also read their assessment by the problem name in
					// column 0; health ones (k 1) read only items and client answers.
					String[][] assessments = rows(k == 0 ? "AndroidRiskAssessmentsWithFilter" : "AndroidHealthAssessmentsWithFilter", "clientId", nID);
					for (int j = 0; j < assessments.length; j++)
					{
						Integer nEvalID = Integer.valueOf(assessments[j][1]);
						call("AndroidRAItems", "nEvalID", nEvalID);
						call("AndroidRAClientItems", "nID", nID, "nEvalID", nEvalID);
						if (k == 0)
							call("AndroidRAAssessments", "nID", nID, "szProblem", assessments[j][0]);
					}
				}

				// BodyMapFragment, BodyMapCommentFragment
				String[][] notes = rows("AndroidBodyMapNotes", "nID", nID);
				for (int j = 0; j < notes.length; j++)
					call("AndroidBodyMapComments", "nNoteID", Integer.parseInt(notes[j][3]));

				// SocialCareTableFragment: answers and photo memories per item
				for (int j = 0; j < socialItems.length; j++)
				{
					Integer nItemID = Integer.valueOf(socialItems[j][1]);
					call("AndroidSocialCareClientQuestions", "nID", nID, "nItemID", nItemID);
					String[][] memories = rows("AndroidSocialCarePhotoMemories", "nID", nID, "nItemID", nItemID);
					for (int m = 0; m < memories.length; m++)
						call("AndroidSocialCarePhotos", "szPath", ASE.encrypt(memories[m][1]));
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a non-numeric id, skips every read after it.
			sendMessage(2, "error", ex.toString());
		}
		// Runs after both success and failure, so 3 is always the last message sent.
		sendMessage(3, "Success", "true");
	}

	// EvaluationsFragment.getEvaluationsItemOptData
	private void loadEvalItemsOpts(String nEvalID, String[][] items) throws GarriLinException
	{
		for (int i = 0; i < items.length; i++)
			call("AndroidEvalItemsOpts", "nID", "0", "nEvalID", nEvalID, "nOptID", items[i][1]);
	}

	// Calls the method with the parameters given as key, value, ... in the screen's order.
	private String call(String method, Object... params) throws GarriLinException
	{
		Map<String, Object> parameters = new LinkedHashMap<String, Object>();
		// Parameters pair up as key, value. An odd trailing key has no value and is dropped, and a
		// repeated key keeps its first position but takes the last value.
		for (int i = 0; i + 1 < params.length; i += 2)
			parameters.put((String) params[i], params[i + 1]);
		// A new HttpThread with bOnLine true is made for each read, and callWebService runs on
		// this thread.
		return new HttpThread(handle, context, true).callWebService(new WebServiceObject(url, method, nameSpace, parameters));
	}

	private String[][] rows(String method, Object... params) throws GarriLinException
	{
		return StringUtil.getReturnedRows(call(method, params));
	}

	private void sendMessage(int what, String key, String value)
	{
		Message message = handle.obtainMessage();
		Bundle bundle = new Bundle();
		message.what = what;
		bundle.putString(key, value);
		message.setData(bundle);
		handle.sendMessage(message);
	}
}
