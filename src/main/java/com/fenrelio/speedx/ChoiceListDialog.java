/*
 * Dialog built on GameDialog that shows a UserChoiceState as a list and hands control back to the
 * StateController after a pick. onCreate builds the ListView from the state's title and choice
 * list and registers the dialog itself as the item click listener. getDefaultFocus points focus at
 * the first row.
 */
package com.fenrelio.speedx;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrelio.speedx.dialog.GameDialog;
import com.ixrilia.zc.ui.UserChoiceState;

/**
 * Lists the UserChoiceState's choices. Picking one selects it, closes the dialog, then shows the
 * state it led to.
 */
final class ChoiceListDialog extends GameDialog
     implements android.widget.AdapterView.OnItemClickListener
{

	private ListView listView;
    public ChoiceListDialog(StateController statecontroller, GameActivity gameactivity, UserChoiceState userchoicestate)
    {
        super(gameactivity, false);
        controller = statecontroller;
        choiceState = userchoicestate;
    }

    protected final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(choiceState.getTitle());
		listView = new ListView(getContext());
		listView.setBackgroundColor(Color.rgb(34, 34, 34));
		// The adapter shows each choice's toString through the choice_list_item layout, in the
		// order getChoiceList returns.
		listView.setAdapter(new ArrayAdapter(getContext(), R.layout.choice_list_item, choiceState.getChoiceList()));
		listView.setOnItemClickListener(this);
		addContent(listView);
    }

    public final void onItemClick(AdapterView parent, View view, int position, long id)
    {
        // The selection is recorded before dismiss, so resumeCurrentState shows the chosen item's state.
        choiceState.select(position);
        dismiss();
        controller.resumeCurrentState();
    }

	@Override
	protected final View getDefaultFocus()
	{
		// getChildAt(0) is null while no rows are laid out, for example with an empty choice list.
		return listView.getChildAt(0);
	}

    private UserChoiceState choiceState;
    private StateController controller;
}
