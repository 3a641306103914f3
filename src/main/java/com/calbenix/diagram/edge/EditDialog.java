/*
 * Activity that edits one edge of the active diagram. onCreate takes the selection's active edge,
 * else the first selected edge, and fills the label field, the start and end tip fields and the
 * above-nodes box from it. The OK button turns the four values into a single EditEdge command. Any
 * other click, or finding no edge, finishes with RESULT_CANCELED and changes nothing. The undo
 * extra set by buildIntent decides whether the command goes through the diagram context's
 * runCommand or is applied with run() alone.
 */
package com.calbenix.diagram.edge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.R;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.command.EditEdge;
import com.calbenix.nodecore.edge.Edge;

/**
 * Edits the selected edge's label, its two tip texts and whether it is drawn above the nodes.
 */
public class EditDialog extends Activity implements View.OnClickListener {

	Button okBut;
	Button cancelBut;
	EditText txtField;
	EditText tipAField;
	EditText tipBField;
	CheckBox aboveCheck;

	DiagramContext dc;
	Edge edge;
	boolean doUndo;

	/**
	 * The "undo" extra is true when editing an existing edge and false for a new one.
	 */
	public static Intent buildIntent(Activity parent, boolean onNew){
		Intent out = new Intent(parent, EditDialog.class);
		out.putExtra("undo", onNew == false);
		return out;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.edit_edge));
		setContentView(R.layout.edgedialog);

		dc = DiagramApp.getActiveDiagram();
		Selection selection = dc.editor.getSelection();
		// A missing extra counts as true, so an intent not built by buildIntent edits through
		// runCommand.
		doUndo = getIntent().getBooleanExtra("undo", true);

		// Prefers the active edge, else the first selected one.
		edge = selection.activeEdge;
		if(edge == null && selection.hasEdges())
			edge = selection.edges.iterator().next();
		// With no edge, the activity finishes before any view is looked up or any listener is set.
		if(edge == null){
			doCancel();
			return;
		}

		okBut = (Button)findViewById(R.id.okbut);
		cancelBut = (Button)findViewById(R.id.cancelbut);
		txtField = (EditText)findViewById(R.id.edgeTxt);
		tipAField = (EditText)findViewById(R.id.tipAtxt);
		tipBField = (EditText)findViewById(R.id.tipBtxt);
		aboveCheck = (CheckBox)findViewById(R.id.abovechk);

		txtField.setText(edge.text.text);
		tipAField.setText(edge.tips[Edge.START].getText());
		tipBField.setText(edge.tips[Edge.END].getText());
		aboveCheck.setChecked(edge.aboveNodes());
		// EditEdge keeps the level of an offset edge.
		aboveCheck.setEnabled(!edge.isOffset());

		okBut.setOnClickListener(this);
		cancelBut.setOnClickListener(this);
	}

	private void doCancel(){
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v != okBut){
			doCancel();
			return;
		}
		// The checkbox becomes the level argument: 1 when checked, 0 when not.
		EditEdge cmd = new EditEdge(edge, txtField.getText().toString(),
				tipAField.getText().toString(), tipBField.getText().toString(),
				aboveCheck.isChecked() ? 1 : 0);
		if(doUndo)dc.runCommand(cmd);
		else cmd.run();

		setResult(Activity.RESULT_OK, new Intent());
		finish();
	}

}
