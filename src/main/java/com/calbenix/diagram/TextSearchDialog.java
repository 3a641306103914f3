/*
 * Shows a small dialog that selects the diagram's nodes and edges whose text contains a typed
 * phrase, then focuses the view on the matches. The last phrase and checkbox states are kept in
 * static fields, so the next dialog opens with them. The search button runs performSearchSelect
 * and closes the dialog.
 */
package com.calbenix.diagram;

import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.calbenix.nodecore.DiagramContext;
import com.calbenix.nodecore.Selection;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.node.Node;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class TextSearchDialog  extends DialogFragment implements View.OnClickListener{
	/**
	 * Remembered across dialog instances and overwritten at the start of each search.
	 */
	private static String prevSearch = "";
	private static boolean prevNodesOn = true;
	private static boolean prevEdgesOn = true;
	private static boolean prevCaseSens = false;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.dialog_text_search, container, false);
		
		srchTxtField = (EditText) root.findViewById(R.id.srchtxt);
		srchEdgeCheck = (CheckBox) root.findViewById(R.id.srchedges);
		srchNodeCheck = (CheckBox) root.findViewById(R.id.srchnodes);
		caseSensCheck = (CheckBox) root.findViewById(R.id.casesense);
		srchButton = (Button) root.findViewById(R.id.srchbut);

		srchButton.setOnClickListener(this);
		
		srchTxtField.setText(prevSearch);
		srchNodeCheck.setChecked(prevNodesOn);
		srchEdgeCheck.setChecked(prevEdgesOn);
		caseSensCheck.setChecked(prevCaseSens);
		
		// requestFeature has to come before the dialog's content is set, which DialogFragment does
		// after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Posted so the text is selected and focused once the view is attached.
		root.post(new Runnable() {public void run() {srchTxtField.selectAll();srchTxtField.requestFocus();}});
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		
		return root;
	}
	
	EditText srchTxtField;
	CheckBox srchEdgeCheck;
	CheckBox srchNodeCheck;
	CheckBox caseSensCheck;
	Button srchButton;
	
	private boolean check(Pattern needle,String subject){
		return needle.matcher(subject).find();
	}
	private static final Pattern spaceMatch = Pattern.compile("[\n ]");
	/**
	 * Backslashes are doubled twice, for Java and for replaceAll, leaving \E[ \n]\Q in the
	 * pattern.
	 */
	private static final String spaceReplace = "\\\\E[ \n]\\\\Q";
	/**
	 * Matches the needle literally, except that a space or newline in it matches either. For "a
	 * b", quote gives \Qa b\E, and the replacement splits the quoted block around the space,
	 * giving \Qa\E[ \n]\Qb\E.
	 */
	private Pattern buildPattern(String needle,boolean caseSensitive){
		String prePat = Pattern.quote(needle);
		// let a space or newline in the needle match either one
		prePat = spaceMatch.matcher(prePat).replaceAll(spaceReplace);
		
		Pattern out;
		if(caseSensitive) out = Pattern.compile(prePat);
		else out = Pattern.compile(prePat,Pattern.CASE_INSENSITIVE);
		return out;
	}
	/**
	 * Nodes come from allNodesFrames. An edge matches on its own text or, failing that, either
	 * tip's text, so it is collected at most once. find makes any substring a match.
	 */
	private void performSearchSelect(String needle,boolean inclNodes,boolean inclEdges,boolean caseSensitive){
		prevSearch = needle; prevNodesOn = inclNodes; prevEdgesOn = inclEdges; prevCaseSens = caseSensitive;
		Pattern pattern = buildPattern(needle,caseSensitive);
		
		ArrayList<Node> nodes = null;
		ArrayList<Edge> edges = null;
		if(inclNodes) nodes = new ArrayList<Node>();
		if(inclEdges) edges = new ArrayList<Edge>();
		int total = 0;
		DiagramContext dc = DiagramApp.getActiveDiagram();
		
		if(inclNodes){
			for(Node n : dc.diagram.allNodesFrames()){
				if(check(pattern,n.text.getDisplayText(true))) nodes.add(n);
			}
			total+=nodes.size();
		}
		if(inclEdges){
			for(Edge e : dc.diagram.allEdges()){
				if(check(pattern,e.text.getDisplayText(true))) edges.add(e);
				else if(e.tips[Edge.START].hasText() && check(pattern,e.tips[Edge.START].text.getDisplayText(true))) edges.add(e);
				else if(e.tips[Edge.END].hasText() && check(pattern,e.tips[Edge.END].text.getDisplayText(true))) edges.add(e);
			}
			total+=edges.size();
		}
		// Cleared even when nothing matches, so a failed search leaves an empty selection.
		Selection selection = dc.editor.getSelection();
		selection.clear();
		if(total > 0){
			if(inclEdges) selection.addEdges(edges,!inclNodes);
			if(inclNodes) selection.addNodes(nodes, true);
			
			// The box starts from the selection bounds and grows by each selected edge's extrema.
			// While it is still empty the first edge replaces it outright, so an empty start box
			// is never unioned in.
			RectF b = new RectF(selection.bounds);
			for(Edge e : selection.edges){
				if(b.isEmpty()) b.set(e.getExtrema(true));
				else b.union(e.getExtrema(true));
			}
			dc.viewXform.focusBox(b, dc.viewXform.scale());
			dc.updateVisible();
		}else{
			Toast t = Toast.makeText(getActivity(), R.string.no_matches, Toast.LENGTH_SHORT);
			t.show();
		}
		// Listeners are told of the selection change in both outcomes.
		dc.emitSelectionChange();
	}
	@Override
	public void onClick(View v) {
		if(v==srchButton){
			performSearchSelect(srchTxtField.getText().toString(),srchNodeCheck.isChecked(),srchEdgeCheck.isChecked(),caseSensCheck.isChecked());
			dismiss();
		}
	}
}
