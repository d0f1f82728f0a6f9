/*
 * Keeps one boolean per item in selected, and the check-box dialog both shows and updates that
 * array. Closing the dialog, by OK or by cancelling, runs onCancel. onCancel writes the chosen
 * names, or the default text, as the spinner's only entry, then passes the flags to the listener.
 * setItems must be called before the first click.
 */
package uk.co.garrilin.nfccarelogger.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A Spinner whose click opens a list of check boxes, so several items can be chosen; the choice is
 * reported to the listener as one flag per item when the list closes.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
		DialogInterface.OnCancelListener {

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items;
	private boolean[] selected;
	private String defaultText;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which is the item's index in items, so it indexes selected directly.
		selected[which] = isChecked;
	}

	public void onCancel(DialogInterface dialog) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				if (text.length() > 0)
					text.append(", ");
				text.append(items.get(i));
			}
		}
		// For example, with items A, B, C and A and C ticked, the spinner shows "A, C"; with none
		// ticked, it shows the text given to setItems.
		showText(text.length() > 0 ? text.toString() : defaultText);
		listener.onItemsSelected(selected);
	}

	@Override
	public boolean performClick() {
		if (items == null)
			return false;
		new AlertDialog.Builder(getContext())
				.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling rather than dismissing makes OK run onCancel too.
						dialog.cancel();
					}
				})
				.setOnCancelListener(this)
				.show();
		return true;
	}

	public void setItems(List<String> items, String allText, MultiSpinnerListener listener) {
		this.items = items;
		this.defaultText = allText;
		this.listener = listener;
		selected = new boolean[items.size()];
		showText(allText);
	}

	private void showText(String text) {
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
				new String[] { text }));
	}
}
