/*
 * Shows the page at the HelpPath argument in a WebView on an olive-drab background; the
 * activities' newInstance methods set that argument.
 */
package uk.co.garrilin.nfccarelogger;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class HelpFragment extends Fragment
{
	private RelativeLayout rootView;
	WebView wvReport;
	String m_szPath = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View dataView = inflater.inflate(R.layout.help, container, false);

		// Without arguments, as when built by new HelpFragment() alone, getArguments() returns
		// null and this line throws.
		m_szPath = getArguments().getString("HelpPath");
		
		rootView = ((RelativeLayout) dataView.findViewById(R.id.help));
		rootView.setBackgroundResource(R.color.olivedrab);
        wvReport = ((WebView) dataView.findViewById(R.id.wvReport));
        wvReport.loadUrl(m_szPath);
		        		
		return dataView;
	}
}
