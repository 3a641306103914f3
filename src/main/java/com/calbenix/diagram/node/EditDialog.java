/*
 * Lets the user edit one node of the active diagram: its text, wrapping, image, rotation in
 * quarter turns, and, for frame nodes (type 2), fixed width, fixed height and edge fitting.
 * onCreate finds the node, hides the controls that do not apply to it and fills the rest through
 * getNodeData. onClick tracks the chosen rotation. On OK it packs the control values into an
 * EditNode command and finishes with RESULT_OK. The image button opens ImageBrowser, and
 * onActivityResult swaps the pending image in currImg.
 */
package com.calbenix.diagram.node;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.calbenix.diagram.Constants;
import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.ImageBrowser;
import com.calbenix.diagram.R;
import com.calbenix.diagram.TutorialDialog;
import com.calbenix.diagram.widget.BlockEditText;
import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.command.EditNode;
import com.calbenix.nodecore.node.FrameNode;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.utils.ImageStore;

public class EditDialog extends Activity implements View.OnClickListener {

	Button okBut;
	ImageButton imgBut;
	BlockEditText txtField;
	CheckBox wrapCheck;
	TextView imgText;
	TextView rotTxt;
	LinearLayout rotLay;
	/**
	 * One toggle per quarter turn, where index i means i·π/2; the array stays null when the node
	 * cannot rotate, and onClick checks for that.
	 */
	ToggleButton rotButs[] = null;
	
	TextView frameTxt;
	RelativeLayout frameLay;
	CheckBox frameFixWCheck;
	CheckBox frameFixHCheck;
	CheckBox frameEdgeCheck;
	
	DiagramContext dc;
	Node node;
	/**
	 * Read from the "undo" extra; it chooses whether OK runs the command through dc.runCommand or
	 * calls run() on it directly.
	 */
	boolean doUndo;
	
	/**
	 * Pending edits that are applied only on OK: the chosen image (null for none) and the rotation
	 * index 0–3.
	 */
	ImageStore.Image currImg = null;
	int currRot = 0;
	
	/**
	 * The "undo" extra is the inverse of onNew, so a dialog opened for a new node runs its command
	 * directly rather than through dc.runCommand.
	 */
	public static Intent buildIntent(Activity parent, boolean onNew){
		Intent out = new Intent(parent, EditDialog.class);
		out.putExtra("undo", onNew == false);
		return out;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.edit_node));
		setContentView(R.layout.nodedialog);
		
		DiagramApp application = ((DiagramApp)getApplication());
		dc = DiagramApp.getActiveDiagram();
		Selection selection = dc.editor.getSelection();
		
		// Without a diagram or selection the activity finishes as cancelled; the return stops the
		// view setup below from running.
		if(dc.diagram == null || selection == null){
			Log.e("Node Edit Dialog", "Couldn't get diagram selection");
			doCancel();
			return;
		}
		
		// A missing extra counts as true.
		doUndo = getIntent().getBooleanExtra("undo", true);
		
		// Prefers the active node and falls back to the first node that the selection's node set
		// yields.
		node = selection.activeNode;
		if(node == null && selection.hasNodes())
			node = (Node)selection.nodes.iterator().next();
		if(node == null){
			Log.e("Node Edit Dialog", "Unable to get selected node");
			doCancel();
			return;
		}
		

		okBut = (Button)findViewById(R.id.okbut);
		imgBut = (ImageButton)findViewById(R.id.selimg);
		imgText = (TextView)findViewById(R.id.imgtxt);
		txtField = (BlockEditText)findViewById(R.id.nodeTxt);
		wrapCheck = (CheckBox)findViewById(R.id.wrapchk);
		// type 2 is a frame node
		if(node.type() == 2) wrapCheck.setVisibility(View.GONE);
		
		rotTxt = (TextView)findViewById(R.id.rottxt);
		rotLay = (LinearLayout)findViewById(R.id.rotlay);
		
		if(node.canRotate()){
			int rotLays[] = {R.id.rotbut0, R.id.rotbut90, R.id.rotbut180, R.id.rotbut270};
			rotButs = new ToggleButton[4];
			for(int i = 0; i < 4; i++){
				rotButs[i] = (ToggleButton)findViewById(rotLays[i]);
				rotButs[i].setOnClickListener(this);
			}
		}else{
			rotButs = null;
			rotLay.setVisibility(View.GONE);
			rotTxt.setVisibility(View.GONE);
		}
		
		frameTxt = (TextView)findViewById(R.id.frametxt);
		frameLay = (RelativeLayout)findViewById(R.id.framelay);
		frameFixWCheck = (CheckBox)findViewById(R.id.ffixw);
		frameFixHCheck = (CheckBox)findViewById(R.id.ffixh);
		frameEdgeCheck = (CheckBox)findViewById(R.id.fedge);
		
		if(node.type() == 2){
			frameLay.setVisibility(View.VISIBLE);
		}else{
			frameLay.setVisibility(View.GONE);
			frameTxt.setVisibility(View.GONE);
		}
		
		TutorialDialog.manager.launch(3, this);
		
		// Must run after the views are found and rotButs is set, since getNodeData writes into
		// them.
		getNodeData();
		
		okBut.setOnClickListener(this);
		imgBut.setOnClickListener(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	private void doCancel(){
		Intent intent = new Intent();
		setResult(Activity.RESULT_CANCELED, intent);
		finish();
	}
	
	/**
	 * Copies the node's current values into the controls and sets currImg and currRot from them.
	 */
	public void getNodeData(){
		currRot = getIntRot(node.rot);
		
		if(node.canRotate()){
			// Safe to index only because onCreate built rotButs under the same canRotate test.
			rotButs[currRot].setChecked(true);
		}
		
		if(node.type() == 2){
			frameFixWCheck.setChecked(((FrameNode)node).fixedW());
			frameFixHCheck.setChecked(((FrameNode)node).fixedH());
			frameEdgeCheck.setChecked(((FrameNode)node).fitEdges);
		}
		
		txtField.setText(node.text.text);
		// The whole text starts selected, so typing replaces it.
		txtField.selectAll();
		txtField.requestFocus();
		
		wrapCheck.setChecked(node.text.wrapping);
		
		currImg = node.img;
		if(currImg == null){
			imgBut.setImageResource(R.drawable.picknewimg);
			imgText.setText("");
		}else{
			imgBut.setImageResource(R.drawable.pickimg);
			imgText.setText(currImg.getPath().getDescription());
		}
	}
	
	/**
	 * Rounds node.rot to the nearest quarter turn: below π/4 gives 0, below 0.75π gives 1, below
	 * 1.25π gives 2, and anything else gives 3. For example, 2.0 rad ≈ 0.64π gives 1, 6.2 rad
	 * gives 3, and negative values give 0.
	 */
	public int getIntRot(float rot){
		int ir;
		if(node.rot < Math.PI / 4)ir = 0;
		else if(node.rot < 0.75f* Math.PI)ir = 1;
		else if(node.rot < 1.25f * Math.PI)ir = 2;
		else ir = 3;
		return ir;
	}

	@Override
	public void onClick(View v) {
		// The clicked rotation toggle sets currRot and every other toggle is unchecked, so at most
		// one stays lit.
		if(rotButs != null){
			for(int i = 0; i < 4; i++){
				if(v == rotButs[i]){
					currRot = i;
				}else{
					rotButs[i].setChecked(false);
				}
			}
		}
		
		if(v == okBut){
			EditNode.Values vals = new EditNode.Values();
			vals.text = txtField.getText().toString();
			// Turns the index back into radians, e.g. 2 → π.
			vals.rot = (currRot * (float)Math.PI) / 2.0f;
			
			// Frame flags are set only for frame nodes; for other nodes these fields keep their
			// defaults.
			if(node.type() == 2){
				vals.frameFixedW = frameFixWCheck.isChecked();
				vals.frameFixedH = frameFixHCheck.isChecked();
				vals.frameEdge = frameEdgeCheck.isChecked();
			}
			
			vals.img = currImg;
			vals.wrap = wrapCheck.isChecked();
			
			EditNode ncmd = new EditNode(dc.diagram, dc.editor.getSelection(), node, vals);
			
			if(doUndo)dc.runCommand(ncmd);
			else ncmd.run();
			
			Intent intent = new Intent();
			setResult(Activity.RESULT_OK, intent);
			finish();
		}else if(v == imgBut){
			// Opens the browser with the current image preselected; the choice comes back in
			// onActivityResult under REQUEST_IMAGE_BROWSE.
			Intent intent = ImageBrowser.buildIntent(EditDialog.this, 
					getResources().getString(R.string.image_), 
					currImg);
			startActivityForResult(intent, Constants.REQUEST_IMAGE_BROWSE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled browse leaves the pending image as it was.
		if(resultCode != Activity.RESULT_OK)return;
		if(requestCode == Constants.REQUEST_IMAGE_BROWSE){
			// A negative or missing id clears the image.
			int id = data.getIntExtra("id", -1);
			if(id < 0){
				currImg = null;
				imgBut.setImageResource(R.drawable.picknewimg);
				imgText.setText("");
			}
			else{
				currImg = dc.diagram.imgStore.findImageById(id);
				imgText.setText(currImg.getPath().getDescription());
				imgBut.setImageResource(R.drawable.pickimg);
			}
		}
	}
	
}
