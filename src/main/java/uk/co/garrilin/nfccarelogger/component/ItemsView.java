/*
 * Builds one list row for an assessment item: a large title that, when tapped, shows or hides its
 * option buttons or, for free-text items, opens an input dialog. Picking an option rewrites the
 * item's name as base-choice, stores the choice and its index, and opens an extra-value dialog
 * when that option's extra flag is 1. The item object holds the expanded flag, selection and name,
 * so a row rebuilt by the adapter shows the same state.
 */
package uk.co.garrilin.nfccarelogger.component;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import uk.co.garrilin.nfccarelogger.R;
import uk.co.garrilin.nfccarelogger.model.ItemOptsObject;

public class ItemsView extends LinearLayout {

	private TextView mTitle;

	private View expandView;

	private ItemOptsObject evaluationsItemOpts;

	private GarriLinListAdapter garriLinListAdapter;

	private RadioGroup radioGroup;
	private int newSelectedIndex = 0;
	/**
	 * Maps each radio button's view id to its option position, since the change listener receives
	 * only the id.
	 */
	private Map<Integer, Integer> rbIDIndexMap = new HashMap<Integer, Integer>();

	public ItemsView(final Context context, final ItemOptsObject evaluationsItemOpts, GarriLinListAdapter garriLinListAdapter) {
		super(context);
		
		this.evaluationsItemOpts = evaluationsItemOpts;
		this.garriLinListAdapter = garriLinListAdapter;
		this.setOrientation(LinearLayout.VERTICAL);
		
		mTitle = new TextView(context);
		mTitle.setTextSize(30);
		mTitle.setText(Html.fromHtml(this.evaluationsItemOpts.getName()));
		addView(mTitle, new LayoutParams(-1, -2));

		// Free-text items get no radio group, so expandView stays null; the touch listener uses
		// that null to open the input dialog.
		if (!evaluationsItemOpts.isInputValue()) {
			radioGroup = new RadioGroup(context);
			if (this.evaluationsItemOpts.getOpts() != null
					&& this.evaluationsItemOpts.getOpts().length > 0) {
				int defaultSecectedId = -1;
				for (int ii = 0; ii < this.evaluationsItemOpts.getOpts().length; ii++) {
					RadioButton rb = new RadioButton(context);
					rb.setText(this.evaluationsItemOpts.getOpts()[ii]);
					radioGroup.addView(rb, ii);
					// The id is read after addView, as RadioGroup gives a child without an id a
					// generated one when it is added.
					rbIDIndexMap.put(rb.getId(), ii);
					if (ii == this.evaluationsItemOpts.getSelectedOptindex()) {
						defaultSecectedId = rb.getId();
					}
				}

				if (defaultSecectedId != -1) {
					// This runs before the change listener is set, so restoring the saved choice
					// neither rewrites the name nor opens the extra dialog; a stored index outside
					// the options leaves none checked.
					radioGroup.check( defaultSecectedId);
				}
			}
			
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {

					newSelectedIndex = rbIDIndexMap.get(checkedId);
					
					// Buttons were added at their option index, so the child at that position is
					// the one checked.
					RadioButton radioButton = (RadioButton) group.getChildAt(newSelectedIndex);
					String selectedText = radioButton.getText().toString();
					StringBuffer sb = new StringBuffer();
					sb.append("<font color=\"red\">");
					// 需要的话在加上这两个标签<b> , <i>
					sb.append(evaluationsItemOpts.getName().split("-")[0]);
					sb.append("-");
					sb.append(selectedText);
					sb.append("</font>");
					mTitle.setText(Html.fromHtml(sb.toString()));
					// Only the text before the first hyphen is kept, so picking again replaces the
					// old choice instead of appending: Mobility-Good, then Poor, gives
					// Mobility-Poor.
					evaluationsItemOpts.setName( evaluationsItemOpts.getName().split("-")[0]+"-"+selectedText );
					evaluationsItemOpts.setSelectedOpt(selectedText);
					evaluationsItemOpts.setSelectedOptindex(newSelectedIndex);
					// The extras array is read at the option's index, so it needs at least as many
					// entries as the options.
					if(evaluationsItemOpts.getExtras()[newSelectedIndex].equals("1")) {
						ExtraValueDialog inputValueDialog = new ExtraValueDialog(context,
								evaluationsItemOpts);
						inputValueDialog.show();
					}
				}

			});
			expandView=radioGroup;

			addView(expandView, new LayoutParams(-1, -1));
			// Visibility comes from the item's stored flag, which is how a rebuilt row stays open
			// or closed.
			expandView.setVisibility(this.evaluationsItemOpts.isExpanded() ? View.VISIBLE : View.GONE);
		}

		mTitle.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger-up event acts, so one tap toggles once; the flag is written back
				// to the item so the next rebuild keeps it.
				if (event.getAction() == MotionEvent.ACTION_UP && expandView!=null && !evaluationsItemOpts.isInputValue()) {
					if (expandView.getVisibility() == View.VISIBLE) {
						expandView.setVisibility(View.GONE);
						evaluationsItemOpts.setExpanded(false);
					} else {
						expandView.setVisibility(View.VISIBLE);
						evaluationsItemOpts.setExpanded(true);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP && expandView==null){
					// Free-text items have no options view; ask for the value instead
					InputValueDialog inputValueDialog = new InputValueDialog(context, evaluationsItemOpts);
					inputValueDialog.show();
				}
				// Returning true claims every touch on the title, including the down event needed
				// to receive the up.
				return true;
			}
		});

	}

	public void setTitle(String title) {
		mTitle.setText(Html.fromHtml(title));
	}

	/**
	 * Changes only visibility; the item's expanded flag is left as it was.
	 */
	public void setExpanded(boolean expend) {
		if(expandView!=null){
			expandView.setVisibility(expend ? VISIBLE : GONE);
		}
		
	}


	
	/**
	 * Asks for a free-text extra to go with a chosen option and stores it as the item's selected
	 * extra, without redrawing the list.
	 */
	private class ExtraValueDialog extends Dialog {
		private ItemOptsObject evaluationsItemOpts;

		public ExtraValueDialog(Context context, ItemOptsObject evaluationsItemOpts) {
			super(context);
			this.evaluationsItemOpts = evaluationsItemOpts;

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.inputvaluedialog);
			setTitle(this.evaluationsItemOpts.getName());
			
			final EditText editText = (EditText)findViewById(R.id.EditTextInputValue);
			editText.setText(this.evaluationsItemOpts.getSelectedExtra());
			
			Button buttonYes = (Button)findViewById(R.id.button_save);
			buttonYes.setHeight(5);
			buttonYes.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					// Blank or spaces-only input is ignored and the previous extra kept; otherwise
					// the trimmed text is stored.
					String value = (editText.getText().toString().trim().equals("")) ? null : editText.getText().toString().trim();
					if (value != null) {						
						evaluationsItemOpts.setSelectedExtra(editText.getText().toString().trim());
					}
					dismiss();
				}
			});

			Button buttonNo = (Button)findViewById(R.id.button_cancel);
			buttonNo.setSingleLine(true);
			buttonNo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					dismiss();
				}
			});

		}
		
		@Override
		protected void onStop() {
			Log.d("TAG", "+++++++++++++++++++++++++++");
		}
	}
	
	/**
	 * Collects the value of a free-text item, prefilled with its current selection.
	 */
	private class InputValueDialog extends Dialog {
		private ItemOptsObject evaluationsItemOpts;

		public InputValueDialog(Context context, ItemOptsObject evaluationsItemOpts) {
			super(context);
			this.evaluationsItemOpts = evaluationsItemOpts;

		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.inputvaluedialog);
			setTitle(this.evaluationsItemOpts.getName());
			
			final EditText editText = (EditText)findViewById(R.id.EditTextInputValue);
			editText.setText(this.evaluationsItemOpts.getSelectedOpt());
			
			Button buttonYes = (Button)findViewById(R.id.button_save);
			buttonYes.setHeight(5);
			buttonYes.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					String value = (editText.getText().toString().trim().equals("")) ? null : editText.getText().toString().trim();
					if (value != null) {
						// The trimmed text becomes the selection and the name suffix, e.g.
						// Weight-72; the redraw then rebuilds the row, and the non-null selection
						// turns its title red.
						evaluationsItemOpts.setSelectedOpt(editText.getText().toString().trim());
						evaluationsItemOpts.setName( evaluationsItemOpts.getName().split("-")[0]+"-"+editText.getText().toString().trim() );
						garriLinListAdapter.notifyDataSetChanged();
					}
					dismiss();
				}
			});

			Button buttonNo = (Button)findViewById(R.id.button_cancel);
			buttonNo.setSingleLine(true);
			buttonNo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					
					dismiss();
				}
			});

		}
		
		@Override
		protected void onStop() {
			Log.d("TAG", "+++++++++++++++++++++++++++");
		}
	}

}
