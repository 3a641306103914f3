/*
 * Base class for undoable editor commands: run performs the action once, and undo and redo reverse
 * and replay it. FrameChange snapshots frame bounding boxes so that commands can restore them or
 * replay them.
 */
package com.calbenix.nodecore.command;

import android.graphics.RectF;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramData;
import com.calbenix.nodecore.node.FrameNode;

import java.util.ArrayList;

public abstract class Command {
	/**
	 * Keeps index-aligned lists: before[i] and after[i] are copies of frames[i].bbox, taken at
	 * construction and at recordChanges respectively.
	 */
	public static class FrameChange {
		ArrayList<RectF> before = null;
		ArrayList<RectF> after = null;
		ArrayList<FrameNode> frames = null;
		
		FrameChange(Diagram diagram) {
			frames = new ArrayList<FrameNode>();
			// Frames from every layer, top layer first, are collected into a single list.
			for (int l = diagram.layerCount() - 1; l >= 0; l--) {
				diagram.layer(l).getFrames(frames, true);
			}
			
			before = new ArrayList<RectF>(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				before.add(new RectF(frames.get(i).bbox));
			}
		}
		
		FrameChange(DiagramData data) {
			frames = new ArrayList<FrameNode>();
			data.getFrames(frames, true);
			
			before = new ArrayList<RectF>(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				before.add(new RectF(frames.get(i).bbox));
			}
		}
		
		FrameChange(ArrayList<FrameNode> frameLst) {
			frames = frameLst;
			
			before = new ArrayList<RectF>(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				before.add(new RectF(frames.get(i).bbox));
			}
		}
		
		void restore() {
			for (int i = 0; i < frames.size(); i++) {
				frames.get(i).bbox.set(before.get(i));
			}
		}
		
		void recordChanges() {
			after = new ArrayList<RectF>(frames.size());
			for (int i = 0; i < frames.size(); i++) {
				after.add(new RectF(frames.get(i).bbox));
			}
		}
		
		/**
		 * recordChanges must be called first, because after is null until then.
		 */
		void reapplyChanges() {
			for (int i = 0; i < frames.size(); i++) {
				frames.get(i).bbox.set(after.get(i));
			}
		}
	}
	
	public String name = "";
	/**
	 * Set by run when there is nothing to do.
	 */
	public boolean noOp = false;
	
	public Command(String aName) {
		name = aName;
	}
	
	public abstract void undo();
	public abstract void redo();
	public abstract void run();
	
	/**
	 * Matches the exact runtime class only, so a subclass of type does not match.
	 */
	public boolean isType(Class<? extends Command> type) {
		return getClass() == type;
	}
}
