package com.calbenix.nodecore.edge;

import com.calbenix.nodecore.ControlPoint;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;

import java.util.ArrayList;

/**
 * Methods for controlling an edges control points.
 */
public class EdgePointMethods {
	/**
	 * Methods for an edge with just one control point. (like a linear edge)
	 */
	public static class JustOneParallel {
		/**
		 * Shared by every instance and thread. It holds a value only between the conversion and
		 * the copy that follows.
		 */
		private static float[] tmpCtlPt = new float[2];
		
		/**
		 * Returns the absolute coordinates of a hard control point. A
		 * hard control point is one that is part of the edge data.
		 * @param out output control point coordinates.
		 * @param id id of the control point.
		 * @param e edge.
		 */
		public void getHardCtlPt(float[] out, int id, Edge e) {
			// The id is ignored; only the first pair is ever read.
			out[0] = e.controlPts[0];
			out[1] = e.controlPts[1];
			// Passing out[0] and out[1] while writing to out works because they are copied into x
			// and y first.
			LinearParallel.parCtlSpaceToAbs(out, out[0], out[1], e);
		}
		
		/**
		 * Returns the absolute position of the control point.
		 * @param out output control point position.
		 * @param id id of the control point.
		 * @param e edge.
		 * @param hardCount number of hard control points that can exist for this edge.
		 * @return always 0.
		 */
		public float getControlPt(float[] out, int id, Edge e, int hardCount) {
			out[0] = e.controlPts[0];
			out[1] = e.controlPts[1];
			LinearParallel.parCtlSpaceToAbs(out, out[0], out[1], e);
			return 0;
		}
		
		/**
		 * Sets absolute position of a hard control point. (a control
		 * point that is already part of the domain object, it already has a location,
		 * and must not lose nor gain settings during the operation)
		 * @param id control point to set.
		 * @param pt absolute coordinates to convert new control point from.
		 * @param e edge to work with.
		 */
		public void setControlPt(int id, float[] pt, Edge e) {
			LinearParallel.parAbsSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
			e.controlPts[0] = tmpCtlPt[0];
			e.controlPts[1] = tmpCtlPt[1];	
		}
		
		/**
		 * Sets absolute position of a hard control point taking the possibility of it being
		 * a ghost control point into account.
		 * @param id control point to set.
		 * @param pt absolute coordinates to convert new control point from.
		 * @param e edge to work with.
		 * @param cpt ghost proxy object.
		 * @param hardCount number of hard control points that can exist for this edge.
		 */
		public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt, int hardCount) {
			LinearParallel.parAbsSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
			e.controlPts[0] = tmpCtlPt[0];
			e.controlPts[1] = tmpCtlPt[1];
		}

		/**
		 * Retrieves edge control point handles.
		 * @param ctlPts output control points.
		 * @param e edge.
		 * @param hardCount number of hard control points for this edge.
		 */
		public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e, int hardCount) {
			// One hard handle with id 0 and no ghosts.
			EdgePoint prev = new EdgePoint(e, 0, false, null, null);
			ctlPts.add(prev);
		}
		
		/**
		 * Gets the control point id to re-ghost.
		 * @param out resulting location.
		 * @param id id of the control point that should be removed.
		 * @param e edge.
		 * @param hardCount amount of hard control points.
		 * @return true if there is a valid ghost to re-enter, false otherwise.
		 */
		public boolean getReghostPt(float[] out, int id, Edge e, int hardCount) {
			// This edge type never re-ghosts.
			return false;
		}
	};
	
	/**
	 * The base class for a zig-zag edge. Control points are kept in absolute form
	 * when beyond the span between the edge's end nodes, and in relative form inside.
	 */
	public static class ZigZag {
		/** Scratch array for reuse. */
		protected static float[] tmpCtlPt = new float[2];
		
		public void getHardCtlPt(float[] out, int id, Edge e) {
			getHardCtlPt(out, id, e, null);
		}
		
		/**
		 * Gets the absolute position of a control point.
		 * @param out output control point position.
		 * @param id control point id.
		 * @param e edge.
		 * @param linfo line info of the edge, or null to use the node positions.
		 */
		public void getHardCtlPt(float[] out, int id, Edge e, Edge.LineInfo linfo) {
			// With at most one control point, the pair holds x,y. Otherwise slot id*2 holds a
			// direction flag and slot id*2+1 one coordinate, and the other coordinate comes from
			// the neighbours.
			if (e.getShape().numControlPts(e) <= 1) {
				ctlSpaceToAbs(out, e.controlPts[id * 2], e.controlPts[id * 2 + 1], e); 
			} else {
				if (isVertical(e, id)) {
					float y = e.controlPts[id * 2 + 1];
					out[1] = ctlSpaceToAbs(y, true, e);
					
					float x;
					if (id == 0) {
						if (linfo == null) {
							x = e.start.x;
						} else {
							x = linfo.pts[0];
						}
						// The other coordinate of an end point averages the node (or line) end
						// with the stored value of the next point, which runs on the other axis.
						x = (ctlSpaceToAbs(e.controlPts[3], false, e) + x) * 0.5f;;
					} else if (id >= e.getShape().numControlPts(e) - 1) {
						if (linfo == null) {
							x = e.end.x;
						} else {
							x = linfo.pts[2];
						}
						x = (ctlSpaceToAbs(e.controlPts[e.getShape().numControlPts(e) * 2 - 3], false, e) + x) * 0.5f;;
					} else {
						// An inner point sits midway between the stored values of the points
						// before and after it.
						x = (ctlSpaceToAbs(e.controlPts[id * 2 - 1], false, e) + ctlSpaceToAbs(e.controlPts[id * 2 + 3], false, e)) * 0.5f;
					}
					out[0] = x;
				} else {
					float x = e.controlPts[id * 2 + 1];
					out[0] = ctlSpaceToAbs(x, false, e); 
					
					float y;
					if (id == 0) {
						if (linfo == null) {
							y = e.start.y;
						} else {
							y = linfo.pts[1];
						}
						y = (ctlSpaceToAbs(e.controlPts[3], true, e) + y) * 0.5f;;
					} else if (id >= e.getShape().numControlPts(e) - 1) {
						if (linfo == null) {
							y = e.end.y;
						} else {
							y = linfo.pts[3];
						}
						y = (ctlSpaceToAbs(e.controlPts[e.getShape().numControlPts(e) * 2 - 3], true, e) + y) * 0.5f;;
					} else {
						y = (ctlSpaceToAbs(e.controlPts[id * 2 - 1], true, e) +
						     ctlSpaceToAbs(e.controlPts[id * 2 + 3], true, e)) * 0.5f;
					}
					out[1] = y;
					
				}
				
			}
		}

		/**
		 * Gets a hard or ghost control point.
		 * @param out output control point position.
		 * @param id control point id.
		 * @param e edge.
		 * @param hardCount number of hard control points.
		 * @return 0 for hard points, squared segment length for ghosts.
		 */
		public float getControlPt(float[] out, int id, Edge e, int hardCount) {
			Edge.LineInfo linfo = e.lineInfo();
			float ret;
			if (id < hardCount) {
				getHardCtlPt(out, id, e, linfo);
				ret = 0.0f;
			} else {
				// Ids past the hard points are ghosts: hardCount is the start ghost and any later
				// id is the end ghost.
				int nid = id - hardCount;
				int cpt;
				
				if (nid == 0) {
					cpt = 0;
				} else {
					// Offset so that cpt + 4 indexes the last inner line point. pts holds the
					// start at 0, the end at 2, and inner points from 4.
					cpt = linfo.getNumPts()*2-6;
				}
				nid *= 2;
				boolean isVert;
				if (e.getShape().numControlPts(e) <= 1) {
					isVert = linfo.startVertical;
				} else {
					isVert = isVertical(e, cpt / 2);	
				}
				// The ghost sits on the first or last segment. The endpoint gives one coordinate
				// and the midpoint the other, and the return is the squared segment length.
				if (isVert) {
					out[0] = linfo.pts[nid];
					out[1] = (linfo.pts[nid + 1] + linfo.pts[cpt + 5]) * 0.5f;
					ret = squared(linfo.pts[nid + 1] - linfo.pts[cpt + 5]);
				} else {
					out[0] = (linfo.pts[nid] + linfo.pts[cpt + 4]) * 0.5f;
					out[1] = linfo.pts[nid + 1];
					ret = squared(linfo.pts[nid] - linfo.pts[cpt + 4]);
					
				}
			}
			return ret;
		}

		/**
		 * Multiplies a value by itself.
		 * @param value value to be multiplied.
		 * @return value multiplied by itself.
		 */
		protected float squared(float value) {
			return value * value;
		}

		/**
		 * Converts a control point value to abolute position.
		 * @param value control point value.
		 * @param vertical true if vertical control point.
		 * @param e edge to work with.
		 * @return absolute x or y (depending on vertical flag).
		 */
		public float ctlSpaceToAbs(float value, boolean vertical, Edge e) {
			// Values in -0.5..0.5 interpolate from start to end. Beyond that range, the excess is
			// an absolute distance past the lower or upper bound. Example: start x 10 and end x 30
			// give 20 for 0, 40 for 10.5 and 0 for -10.5.
			float ret;
			if (!vertical) {
				float ax = e.start.x;
				float bx = e.end.x;
				
				if (value < -0.5f) {
					ret = Math.min(ax, bx) + (0.5f + value);
				} else if (value > 0.5f) {
					ret = Math.max(ax, bx) + (value - 0.5f);
				} else {
					ret = (bx - ax) * (0.5f + value) + ax; 
				}
			} else {
				float ay = e.start.y;
				float by = e.end.y;
				if (value < -0.5f) {
					ret = Math.min(ay, by) + (0.5f + value);
				} else if (value > 0.5f) {
					ret = Math.max(ay, by) + (value - 0.5f);
				} else {
					ret = (by - ay) * (0.5f + value) + ay; 
				}
			}
			
			return ret;
		}

		/**
		 * Converts a control point value to absolute position.
		 * @param out absolute position output.
		 * @param x control point x value.
		 * @param y control point y value.
		 * @param e edge.
		 */
		public void ctlSpaceToAbs(float[] out, float x, float y, Edge e) {
			float ax = e.start.x;
			float ay = e.start.y;
			float bx = e.end.x;
			float by = e.end.y;
			out[0] = bx - ax;
			out[1] = by - ay;
			
			if (x < -0.5f) {
				out[0] = Math.min(ax, bx) + (x + 0.5f);
			} else if (x > 0.5f) {
				out[0] = Math.max(ax, bx) + (x - 0.5f);
			} else {
				out[0] = out[0] * (x + 0.5f) + ax; 
			}
			
			if (y < -0.5f) {
				out[1] = Math.min(ay, by) + (y + 0.5f);
			} else if (y > 0.5f) {
				out[1] = Math.max(ay, by) + (y - 0.5f);
			} else {
				out[1] = out[1] * (y + 0.5f) + ay; 
			}
		}

		/**
		 * Converts an absolute position to a control point position.
		 * @param out resulting control point position.
		 * @param x real x position.
		 * @param y real y position.
		 * @param e edge.
		 */
		public void absSpaceToCtl(float[] out, float x, float y, Edge e) {
			float sx = e.start.x;
			float sy = e.start.y;
			float ex = e.end.x;
			float ey = e.end.y;
			float[] eline = new float[] { ex - sx, ey - sy };
			
			// Inverse of ctlSpaceToAbs: 40 with nodes at 10 and 30 gives 10.5. Only points
			// strictly past both nodes take the offset form.
			if (x > sx && x > ex) {
				out[0] = x - Math.max(sx, ex) + 0.5f;
			} else if (x < sx && x < ex) {
				out[0] = x - Math.min(sx, ex) - 0.5f;
			} else {
				// When the nodes are level on this axis (span under 0.0001), a point between them
				// maps to 0, the midpoint.
				if (Math.abs(eline[0]) < 0.0001) { 
					out[0] = 0;
				} else { 
					out[0] = (x - e.start.x) / eline[0] - 0.5f;
				}
			}

			if (y > sy && y > ey) {
				out[1] = y - Math.max(sy, ey) + 0.5f;
			} else if (y < sy && y < ey) {
				out[1] = y - Math.min(sy, ey) - 0.5f;
			} else {
				if (Math.abs(eline[1]) < 0.0001) { 
					out[1] = 0;
				} else { 
					out[1] = (y - sy) / eline[1] - 0.5f;
				}
			}
		}
		
		/**
		 * Determines if a certain control point is horizontal or vertical.
		 * @param e edge.
		 * @param id control point id.
		 * @return true if vertical.
		 */
		public boolean isVertical(Edge e, int id) {
			// A flag above zero means vertical. reverseCtlPts negates the flags to swap
			// orientation.
			return e.controlPts[id * 2] > 0.0f;
		}

		public void setControlPt(int id, float[] pt, Edge e) {
			absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
			if (e.getShape().numControlPts(e) > 1) {
				// Multi-point edges keep each point's flag and update only the one coordinate it
				// stores.
				if (isVertical(e, id)) {
					e.controlPts[id * 2 + 1] = tmpCtlPt[1];
				} else {
					e.controlPts[id * 2 + 1] = tmpCtlPt[0];
				}
			} else {
				e.controlPts[id * 2] = tmpCtlPt[0];
				e.controlPts[id * 2 + 1] = tmpCtlPt[1];
			}
		}

		/**
		 * Reverses the stored control points.
		 * @param e edge to work with.
		 */
		public void reverseCtlPts(Edge e) {
			int numCtlPts = e.numCtlPts;
			if (e.numCtlPts % 2 > 0) {
				// only an even number of control points gets its direction flags flipped.
				return;
			}
			// Only the flag slots are negated; the stored values stay.
			for (int i=0; i<numCtlPts; i++) {
				e.controlPts[i*2] = -e.controlPts[i*2];
			}
		}

		/**
		 * Determines if a ghost control point should be un-ghosted.
		 * @param id potential new control point id.
		 * @param pt absolute position.
		 * @param e edge.
		 * @param hardCount number of hard control points for this edge.
		 * @return true when control point should be un-ghosted.
		 */
		protected boolean shouldUnghost(int id, float[] pt, Edge e, int hardCount) {
			boolean result = false;
			Edge.LineInfo linfo = e.lineInfo();
			if (id - hardCount == 0) {
				if (linfo.startVertical) {
					if (pt[0] > e.start.bbox.right || pt[0] < e.start.bbox.left) {
						result = true;
					}
				} else {
					if (pt[1] > e.start.bbox.bottom || pt[1] < e.start.bbox.top) {
						result = true;
					}
				}
			} else {
				boolean isVert = linfo.startVertical;
				// With an even number of line points, the last segment runs across the axis of the
				// first.
				if (linfo.getNumPts() % 2 == 0) {
					if (isVert) {
						isVert = false;
					} else {
						isVert = true;
					}
				}
				if (isVert) {
					if (pt[0] > e.end.bbox.right || pt[0] < e.end.bbox.left) {
						result = true;
					}
				} else {
					if (pt[1] > e.end.bbox.bottom || pt[1] < e.end.bbox.top) {
						result = true;
					}
				}
			}
			
			return result;
		}

		/**
		 * Determines the id of the control point to be re-ghosted.
		 * @param out resulting position.
		 * @param id potential ghost control point id.
		 * @param e edge.
		 * @param hardCount number of hard control points.
		 * @return true when there is a valid control point id to be re-ghosted.
		 */
		public boolean getReghostPt(float[] out, int id, Edge e, int hardCount) {
			boolean result = false;
			if (hardCount <= 1) {
				return result;
			}
			
			Edge.LineInfo linfo = e.lineInfo();
			if (id <= 0 || id >= linfo.getNumPts() - 3) {
				int ptid;
				Node n;
				boolean isVert = linfo.startVertical;
				if (id == 0) {
					ptid = 4;
					n = e.start;
				} else {
					if (id % 2 > 0) {
						if (isVert) {
							isVert = false;
						} else {
							isVert = true;
						}
					}
					ptid = linfo.getNumPts() * 2 - 2;
					n = e.end;
				}
				
				// The re-ghost point lies on the adjacent line point, pulled 2 units inside the
				// node's box on the side facing it.
				if (isVert) {
					out[0] = linfo.pts[ptid];
					if (linfo.pts[ptid+1] > n.y) {
						out[1] = n.bbox.bottom - 2;
					} else {
						out[1] = n.bbox.top + 2;
					}
				} else {
					out[1] = linfo.pts[ptid + 1];
					if (linfo.pts[ptid] > n.x) {
						out[0] = n.bbox.right - 2;
					} else {
						out[0] = n.bbox.left + 2;
					}
				}
				result = true;
			}
			return result;
		}
		
		/**
		 * Determines if a control point should be ghosted.
		 * @param id potential ghost id.
		 * @param pt absolute position.
		 * @param e edge.
		 * @param hardCount number of hard control points that can exist for this edge.
		 * @return true if should be ghosted, false otherwise.
		 */
		protected boolean shouldGhost(int id, float[] pt, Edge e, int hardCount) {
			boolean result = false;
			if (hardCount <= 1) {
				return result;
			}
			
			Edge.LineInfo linfo = e.lineInfo();
			if (id <= 0 || id >= linfo.getNumPts() - 3) {
				Node n;
				if (id == 0) {
					n = e.start;
				} else {
					n = e.end;
				}
				
				// ghost once the point is moved back inside the node.
				if (isVertical(e, id)) {
					if (!(pt[1] > n.bbox.bottom || pt[1] < n.bbox.top)) {
						result = true;
					}
				} else { 
					if (!(pt[0] > n.bbox.right || pt[0] < n.bbox.left)) {
						result = true;
					}
				}
			}
			
			return result;
		}
		
		protected EdgePoint getChainStart(EdgePoint ref) {
			while (ref.prev != null) {
				ref = ref.prev;
			}
			return ref;
		}

		/**
		 * Moves a hard or ghost control point to a new location.
		 * @param id control point id.
		 * @param pt absolute position.
		 * @param e edge.
		 * @param cpt control point.
		 * @param hardCount number of hard control points that can exist for this edge.
		 */
		public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt, int hardCount) {
			// Ghost ids are hardCount for the start ghost and hardCount + 1 for the end ghost.
			if (cpt.ghost && cpt.id >= hardCount) {
				// check to see if it should be un-ghosted.
				if (shouldUnghost(id, pt, e, hardCount)) {
					// A single hard point first becomes a flagged one. If vertical, its y stays in
					// slot 1; otherwise x moves into slot 1 and the flag is -1.
					if (hardCount == 1) {
						if (e.lineInfo().startVertical) {
							e.controlPts[0] = 1;
						} else {
							e.controlPts[1] = e.controlPts[0];
							e.controlPts[0] = -1;
						}
					}
					// count included dummy of 1 for the "singletons".
					int place = id - hardCount;
					// The start ghost inserts at 0 and the end ghost appends after the last hard
					// point.
					if (place > 0) {
						place = hardCount;
					}
					absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
					boolean isVert;
					if (place == 0) {
						isVert = isVertical(e, 0);
					} else {
						isVert = isVertical(e, hardCount - 1);
					}
					// The new point takes the axis opposite its neighbour to keep the zig-zag
					// alternating. A -1 flag stores x and a 1 flag stores y.
					if (isVert) {
						e.insertControlPt(place, -1, tmpCtlPt[0]);
					} else {
						e.insertControlPt(place, 1, tmpCtlPt[1]);
					}
					
					// The chain head is found before unlinking, so the walk still reaches every
					// point when this ghost was the head.
					EdgePoint st = getChainStart(cpt);

					// Remove ghost from chain
					if (place < hardCount) {
						// only if it's still a chain.
						if (cpt.next != null) { cpt.next.prev = cpt.prev; }
						if (cpt.prev != null) { cpt.prev.next = cpt.next; }
		            }
		            
		            while (st != null) {
		            	if (st.id < 0) {
		            		st.id = -st.id;
		            	} else {
		                    // A hard point at the insert position gets the former ghost linked in
		                    // just before it.
		                    if (st.id == place) {
		                    	if (!st.ghost) {
		                    		if (st.prev != null) { st.prev.next = cpt; }
				                    cpt.prev = st.prev;
		                    		st.prev = cpt;
		                    		cpt.next = st;
		                    	}
		                    }
		                    // Every point at or past the insert position, later ghosts included,
		                    // shifts up by one.
		                    if (st.id >= place) {
		                    	st.id++;
		                    }
		            	}
		                st = st.next;
		            }
		            
		            cpt.ghost = false;
		            cpt.id = place;
					return;
				}
			} else {
				// check to see if it should be ghosted.
				if (shouldGhost(id, pt, e, hardCount)) {
					if (hardCount <= 2) {
						// collapse the remaining pair into a single control point.
						if (id == 0) {
							if (isVertical(e, 0)) {
								e.controlPts[0] = e.controlPts[3];
								if (!(e.controlPts[0] < -0.5f) && !(e.controlPts[0] > 0.5f)) {
									// With x inside the span, y goes to the smaller node y:
									// start.y 50 and end.y 10 give 0.5, which maps to 10. Outside
									// the span, 0 puts y midway.
									e.controlPts[1] = e.start.y > e.end.y ? 0.5f : -0.5f;
								} else {
									e.controlPts[1] = 0.0f;
								}
							} else {
								e.controlPts[0] = 0.0f;
								e.controlPts[1] = e.controlPts[3];
							}
						} else if (isVertical(e, 1)) {
							e.controlPts[0] = e.controlPts[1];
							if (!(e.controlPts[0] < -0.5f) && !(e.controlPts[0] > 0.5f)) {
								// Here y goes to the larger node y instead: start.y 10 and end.y
								// 50 give 0.5, which maps to 50.
								e.controlPts[1] = e.start.y < e.end.y ? 0.5f : -0.5f;
							} else {
								e.controlPts[1] = 0.0f;
							}
						} else {
							e.controlPts[0] = 0.0f;
						}
						// The merged x,y pair now sits in slot 0, so slot 1 is dropped in every
						// case.
						e.removeControlPt(1);
					} else {
						e.removeControlPt(id);
					}
					EdgePoint st = getChainStart(cpt);

	              // Ghost neighbours are marked by negating their id so the renumbering below
	              // skips them.
	              if (cpt.prev != null && cpt.prev.ghost) {
	            	  cpt.prev.id = -cpt.prev.id;
	              }
	              if (cpt.next != null && cpt.next.ghost) {
	            	  cpt.next.id = -cpt.next.id;
	              }
		            
		          while (st != null) {
		        	  if (st.id >= 0) {
		                  if (id < st.id) {
		                	  st.id -= 1;
		                  }
		        	  }
		              st = st.next;
		          }
		          
		          cpt.ghost = true;
		          
		          // Ghost ids follow the new hard count of hardCount - 1: the start ghost takes
		          // that count and the end ghost one more.
		          if (id == 0) {
		        	  cpt.id = hardCount - 1;
		          } else {
		        	  cpt.id = hardCount;
		          }
					
					return;
				}
				
				// hard control point, that should not become a ghost.
				absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
				if (e.getShape().numControlPts(e) > 1) {
					if (isVertical(e, id)) {
						e.controlPts[id * 2 + 1] = tmpCtlPt[1];
					} else {
						e.controlPts[id * 2 + 1] = tmpCtlPt[0];
					}
				} else {
					e.controlPts[id * 2] = tmpCtlPt[0];
					e.controlPts[id * 2 + 1] = tmpCtlPt[1];
				}
			}
		}

		/**
		 * Retrieves edge control point handles.
		 * @param ctlPts output control points.
		 * @param e edge.
		 * @param hardCount number of hard control points for this edge.
		 */
		public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e, int hardCount) {
			// With fewer than 2 hard points and a corner, the edge gets one hard handle and no
			// ghosts.
			if (hardCount < 2) {
				if (e.lineInfo().corner) {
					EdgePoint prev = new EdgePoint(e, 0, false, null, null);
					ctlPts.add(prev);
					return;
				}
			}
			// Handles are built in chain order: start ghost, hard points, end ghost. Each is given
			// the one before it as prev.
			EdgePoint prev = new EdgePoint(e, hardCount, true, null, null);
			ctlPts.add(prev);
			for (int i=0; i<hardCount; i++) {
				prev = new EdgePoint(e, i, false, prev, null);
				ctlPts.add(prev);
			}
			prev = new EdgePoint(e, hardCount + 1, true, prev, null);
			ctlPts.add(prev);
		}
	}
	
	/**
	 * Zig-zag edge point methods whose control points are relative to the
	 * bounding box of the edge's start node.
	 */
	public static class ZigZagLoop extends ZigZag {
		@Override
		public float getControlPt(float[] out, int id, Edge e, int hardCount) {
			Edge.LineInfo linfo = e.lineInfo();
			float ret;
			if (id < hardCount) {
				getHardCtlPt(out, id, e, linfo);
				ret = 0.0f;
			} else {
				int nid = id - hardCount;
				int cpt;
				
				if (nid == 0) {
					cpt = 0;
				} else {
					cpt = linfo.getNumPts()*2-6;
				}
				nid *= 2;
				boolean isVert;
				if (e.getShape().numControlPts(e) <= 1) {
					// Without flagged points, the end ghost runs on the axis opposite the start
					// ghost.
					if (nid == 0) {
						isVert = linfo.startVertical;
					} else {
						if (linfo.startVertical) {
							isVert = false;
						} else {
							isVert = true;
						}
					}
				} else {
					isVert = isVertical(e, cpt / 2);	
				}
				if (isVert) {
					out[0] = linfo.pts[nid];
					out[1] = (linfo.pts[nid + 1] + linfo.pts[cpt + 5]) * 0.5f;
					ret = squared(linfo.pts[nid + 1] - linfo.pts[cpt + 5]);
				} else {
					out[0] = (linfo.pts[nid] + linfo.pts[cpt + 4]) * 0.5f;
					out[1] = linfo.pts[nid + 1];
					ret = squared(linfo.pts[nid] - linfo.pts[cpt + 4]);
					
				}
			}
			return ret;
		}
		
		@Override
		protected boolean shouldUnghost(int id, float[] pt, Edge e, int hardCount) {
			boolean result = false;
			int i = id - hardCount;
			Edge.LineInfo linfo = e.lineInfo();
			// With fewer than 2 hard points and corner equal to startVertical, ghosts never
			// un-ghost.
			if (hardCount < 2 && linfo.corner == linfo.startVertical) {
				return result;
			}
			if (i == 0) {
				if (linfo.startVertical) {
					if (pt[0] > e.start.bbox.right || pt[0] < e.start.bbox.left) {
						result = true;
					}
				} else {
					if (pt[1] > e.start.bbox.bottom || pt[1] < e.start.bbox.top) {
						result = true;
					}
				}
			} else {
				boolean isVert = linfo.startVertical;
				if (linfo.getNumPts() % 2 == 0 || hardCount < 2) {
					if (isVert) {
						isVert = false;
					} else {
						isVert = true;
					}
				}
				if (isVert) {
					if (pt[0] > e.end.bbox.right || pt[0] < e.end.bbox.left) {
						result = true;
					}
				} else {
					if (pt[1] > e.end.bbox.bottom || pt[1] < e.end.bbox.top) {
						result = true;
					}
				}
			}
			
			return result;
		}
		
		@Override
		public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt, int hardCount) {
			if (cpt.ghost && cpt.id >= hardCount) {
				// check to see if it should be un-ghosted.
				if (shouldUnghost(id, pt, e, hardCount)) {
					// count included dummy of 1 for the "singletons".
					int place = id - hardCount;
					if (place > 0) {
						place = hardCount;
					}
					boolean isVert;
					// A single free point is first split into two flagged points. Slot 0 keeps one
					// coordinate and a new point at 1 takes the other. An end ghost then goes
					// after both, on the flipped axis.
					if (hardCount == 1) {
						isVert = e.lineInfo().startVertical;
						if (place == 0) {
							if (isVert) {
								e.insertControlPt(1, -1, e.controlPts[0]);
	        					e.controlPts[0] = 1;
							} else {
								e.insertControlPt(1, 1, e.controlPts[1]);
	        					e.controlPts[1] = e.controlPts[0];
	        					e.controlPts[0] = -1;
							}
						} else {
							if (isVert) {
								e.insertControlPt(1, -1, e.controlPts[0]);
	        					e.controlPts[0] = 1;
							} else {
								e.insertControlPt(1, 1, e.controlPts[1]);
	        					e.controlPts[1] = e.controlPts[0];
	        					e.controlPts[0] = -1;
							}
							place += 1;
							if (isVert) {
								isVert = false;
							} else {
								isVert = true;
							}
						}
					} else {
						if (place == 0) {
							isVert = isVertical(e, 0);
						} else {
							isVert = isVertical(e, hardCount - 1);
						}
					}
					absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
					if (isVert) {
						e.insertControlPt(place, -1, tmpCtlPt[0]);
					} else {
						e.insertControlPt(place, 1, tmpCtlPt[1]);
					}
					
					EdgePoint st = getChainStart(cpt);
					// Remove ghost from chain
					if (place < hardCount) {
						// only if it's still a chain.
						if (cpt.next != null) { cpt.next.prev = cpt.prev; }
						if (cpt.prev != null) { cpt.prev.next = cpt.next; }
		            }
		            
		            while (st != null) {
		            	if (st.id < 0) {
		            		st.id = -st.id;
		            	} else {
		                    if (st.id == place) {
		                    	if (!st.ghost) {
		                    		if (st.prev != null) { st.prev.next = cpt; }
				                    cpt.prev = st.prev;
		                    		st.prev = cpt;
		                    		cpt.next = st;
		                    	}
		                    }
		                    if (st.id >= place) {
		                    	st.id++;
		                    }
		            	}
		                st = st.next;
		            }
		            
		            cpt.ghost = false;
		            cpt.id = place;
					return;
				}
			} else {
				// check to see if it should be ghosted.
				if (shouldGhost(id, pt, e, hardCount)) {
					int newCount = hardCount - 1;
					// Three or fewer points collapse to one free x,y point built from the stored
					// values of the remaining points. Two points go, so newCount drops by two.
					if (hardCount <= 3) {
						boolean isVert = e.lineInfo().startVertical;
						if (id == 0) {
							if (isVert) {
								e.controlPts[2] = e.controlPts[3];
								e.controlPts[3] = e.controlPts[5];
							} else {
								e.controlPts[2] = e.controlPts[5];
							}
							// Slot 2 is removed before slot 0, so if removal shifts later points
							// down, index 2 still names the intended point.
							e.removeControlPt(2);
							e.removeControlPt(0);
							// The tip biases end up opposite each other. After ghosting the start,
							// the start bias becomes the opposite of startVertical; after ghosting
							// the end, it becomes the same.
							if (e.tips[Edge.START].verticalBias() == isVert) {
								e.tips[Edge.START].setVerticalBias(!isVert);
								e.tips[Edge.END].setVerticalBias(isVert);
							}
						} else {
							if (isVert) {
								e.controlPts[0] = e.controlPts[3];
							} else {
								e.controlPts[0] = e.controlPts[1];
								e.controlPts[1] = e.controlPts[3];
							}
							e.removeControlPt(2);
							e.removeControlPt(1);
							if (e.tips[Edge.START].verticalBias() != isVert) {
								e.tips[Edge.START].setVerticalBias(isVert);
								e.tips[Edge.END].setVerticalBias(!isVert);
							}
						}
						newCount -= 1;
					} else {
						e.removeControlPt(id);
					}
					
					EdgePoint st = getChainStart(cpt);

					  if (cpt.prev != null && cpt.prev.ghost) {
		            	  cpt.prev.id = -cpt.prev.id;
		              }
		              if (cpt.next != null && cpt.next.ghost) {
		            	  cpt.next.id = -cpt.next.id;
		              }
			            
			          while (st != null) {
			        	  if (st.id >= 0) {
			                  if (id < st.id) {
			                	  st.id -= 1;
			                  }
			        	  }
			              st = st.next;
			          }
			          
			          cpt.ghost = true;
			          
			          // Ghost ids continue from the new count: the start ghost is newCount and the
			          // end ghost newCount + 1.
			          if (id == 0) {
			        	  cpt.id = newCount;
			          } else {
			        	  cpt.id = newCount + 1;
			          }
						
					return;
				}
				
				// hard control point, that should not become a ghost.
				absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
				if (e.getShape().numControlPts(e) > 1) {
					if (isVertical(e, id)) {
						e.controlPts[id * 2 + 1] = tmpCtlPt[1];
					} else {
						e.controlPts[id * 2 + 1] = tmpCtlPt[0];
					}
				} else {
					e.controlPts[id * 2] = tmpCtlPt[0];
					e.controlPts[id * 2 + 1] = tmpCtlPt[1];
				}
			}
		}

		@Override
		public float ctlSpaceToAbs(float value, boolean vertical, Edge e) {
			// Loop edges measure control space across the start node's box. Example: left 0 and
			// width 40 give 20 for 0 and 40.25 for 0.75.
			return !vertical
					? value < -0.5f ? e.start.bbox.left + (0.5f + value)
							: value > 0.5f ? e.start.bbox.right + (value - 0.5f)
									: e.start.bbox.width() * (0.5f + value) + e.start.bbox.left
									: value < -0.5f ? e.start.bbox.top + (0.5f + value)
											: value > 0.5f ? e.start.bbox.bottom + (value - 0.5f)
													: e.start.bbox.height() * (0.5f + value) + e.start.bbox.top;
		}

		@Override
		public void ctlSpaceToAbs(float[] out, float x, float y, Edge e) {
			if (x < -0.5f) {
				out[0] = e.start.bbox.left + (x + 0.5f);
			} else if (x > 0.5f) {
				out[0] = e.start.bbox.right + (x - 0.5f);
			} else {
				out[0] = e.start.bbox.width() * (x + 0.5f) + e.start.bbox.left; 
			}
			
			if (y < -0.5f) {
				out[1] = e.start.bbox.top + (y + 0.5f);
			} else if (y > 0.5f) {
				out[1] = e.start.bbox.bottom + (y - 0.5f);
			} else {
				out[1] = e.start.bbox.height() * (y + 0.5f) + e.start.bbox.top; 
			}
		}

		@Override
		public void absSpaceToCtl(float[] out, float x, float y, Edge e) {
			float sx = e.start.bbox.left;
			float sy = e.start.bbox.top;
			float ex = e.start.bbox.right;
			float ey = e.start.bbox.bottom;

			if (x > ex) {
				out[0] = x - ex + 0.5f;
			} else if (x < sx) {
				out[0] = x - sx - 0.5f;
			} else {
				out[0] = (x - sx) / e.start.bbox.width() - 0.5f;
			} 

			if (y > ey) {
				out[1] = y - ey + 0.5f;
			} else if (y < sy) {
				out[1] = y - sy - 0.5f;
			} else {
				out[1] = (y - sy) / e.start.bbox.height() - 0.5f;
			}
		}
		
	};
	
	/**
	 * Methods for an edge whose control points are stored relative to the line
	 * between its end nodes, with ghost control points placed midway between
	 * consecutive points of the line.
	 */
	public static class LinearParallel {
		/** Minimum number of hard control points that can not be ghosted. */
		int minPts = 0;
		/**
		 * Kept apart from tmpCtlPt because shouldUnghost passes tmpCtlPt as the output of this
		 * method's caller getMidCtlPoint, which writes out and this array together.
		 */
		private static float[] tmpMidCtlPt = new float[2];
		/** Scratch array for re-use. */
		private static float[] tmpCtlPt = new float[2];
		
		public LinearParallel(int minPoints) {
			minPts = minPoints;
		}

		/**
		 * Gets the absolute position of a hard control point. A hard control
		 * point is one that is part of the edge data.
		 * @param out the absolute position [x,y].
		 * @param id id of the hard control point.
		 * @param e edge.
		 */
		public void getHardCtlPt(float[] out, int id, Edge e) {
			out[0] = e.controlPts[id * 2];
			out[1] = e.controlPts[id * 2 + 1];
			ctlSpaceToAbs(out, out[0], out[1], e);

		}

		/**
		 * Gets a hard or ghost control point.
		 * @param out output control point position.
		 * @param id control point id.
		 * @param e edge.
		 * @param hardCount number of hard control points.
		 * @return 0 for hard points, segment length for ghosts.
		 */
		public float getControlPt(float[] out, int id, Edge e, int hardCount) {
			float f;
			if (id < hardCount) {
				out[0] = e.controlPts[id * 2];
				out[1] = e.controlPts[id * 2 + 1];
				ctlSpaceToAbs(out, out[0], out[1], e);
			    f = 0.0f;
			} else {
				// Ghost k = id - hardCount sits between hard points k-1 and k. A -1 on either side
				// means the line start or end. Example: 2 hard points give ghost 2 (start to 0),
				// ghost 3 (0 to 1) and ghost 4 (1 to end).
				int end = id - hardCount;
				if (end >= hardCount) {
					end = -1;
				}
				f = getMidCtlPoint(out, id - hardCount - 1, end, e.lineInfo(), e);
			} 
			return f;
		}

		/**
		 * Gets the absolute position of a middle control point.
		 * @param out result position.
		 * @param sid first control point of pair to find mid control point between.
		 * @param eid second control point of pair to find mid control point between.
		 * @param linfo line info to take the points from.
		 * @param e edge.
		 * @return segment length as given by Segment.length2.
		 */
		public float getMidCtlPoint(float[] out, int sid, int eid, Edge.LineInfo linfo, Edge e) {
			if (sid < 0) {
				out[0] = linfo.pts[0];
				out[1] = linfo.pts[1];
			} else {
				// Hard point i is read from line point i*2+4, after the start and end pairs.
				out[0] = linfo.pts[sid * 2 + 4];
				out[1] = linfo.pts[sid * 2 + 5];
			}
			if (eid < 0) {
				tmpMidCtlPt[0] = linfo.pts[2];
				tmpMidCtlPt[1] = linfo.pts[3];
			} else {
				tmpMidCtlPt[0] = linfo.pts[eid * 2 + 4];
				tmpMidCtlPt[1] = linfo.pts[eid * 2 + 5];
			}
			// out holds the first endpoint until the midpoint is written over it.
			float len = Segment.length2(out, tmpMidCtlPt);
			out[0] = (out[0] + tmpMidCtlPt[0]) * 0.5f;
			out[1] = (out[1] + tmpMidCtlPt[1]) * 0.5f; 
			return len;
		}

		/**
		 * Converts control point space to real coordinates.
		 * @param out converted output position.
		 * @param x x control point value.
		 * @param y y control point value.
		 * @param e edge.
		 */
		public void ctlSpaceToAbs(float[] out, float x, float y, Edge e) {
			parCtlSpaceToAbs(out, x, y, e);
		}

		/**
		 * Converts real coordinates to control point space.
		 * @param out converted output position.
		 * @param x real x coordinate.
		 * @param y real y coordinate.
		 * @param e edge.
		 */
		public void absSpaceToCtl(float[] out, float x, float y, Edge e) {
			parAbsSpaceToCtl(out, x, y, e);
		}

		/**
		 * Converts control point space to real coordinates.
		 * @param out converted output position.
		 * @param x x control point value.
		 * @param y y control point value.
		 * @param e edge.
		 */
		public static void parCtlSpaceToAbs(float[] out, float x, float y, Edge e) {
			// y runs along the edge, -0.5 at the start and 0.5 at the end. x is a sideways offset
			// scaled by the edge length. Example: start (0,0), end (10,0), x 0.1 and y 0 give
			// (5,-1).
			out[0] = e.end.x - e.start.x; out[1] = e.end.y - e.start.y;
			float offsX = x * out[1]; float offsY = -x * out[0];
			float centerX = (y + 0.5f) * out[0] + e.start.x;
			float centerY = (y + 0.5f) * out[1] + e.start.y;

			out[0] = centerX + offsX; out[1] = centerY + offsY; 
		}
		
		/**
		 * Converts real coordinates to control point space.
		 * @param out converted output position.
		 * @param x real x coordinate.
		 * @param y real y coordinate.
		 * @param e edge.
		 */
		public static void parAbsSpaceToCtl(float[] out, float x, float y, Edge e) {
			float ex = e.end.x - e.start.x, ey = e.end.y - e.start.y;
			float cx = x - e.start.x, cy = y - e.start.y; 
			
			float elen2 = ex * ex + ey * ey;
			// This is the projection fraction along the edge. For the example edge, (5,-1) gives
			// 0.5 here and x 0.1, and the final y is 0.
			out[1] = (cx * ex + cy * ey) / elen2;
					
			// choose which axis the perpendicular offset is solved from
			if ((ey <= 0 && ey > ex) || (ey >= 0 && ey < ex)) {
				// Reached only when ey lies between 0 and ex, so ex is never zero here.
				out[0] = (out[1] * ey - cy) / ex;
			} else {
				// ey is zero here only when ex is zero too, that is for an edge of zero length.
				out[0] = (cx - out[1] * ex) / ey;
			}
			out[1] -= 0.5f;
		}

		/**
		 * Calculates the auto offset of a tip.
		 * @param out x, y auto point.
		 * @param e edge.
		 * @param tip Edge.START or Edge.END.
		 */
		public static void calcLinearAutoPt(float[] out, Edge e, int tip, Edge.LineInfo linfo) {
			if (tip == Edge.START) {
				// The start tip aims at the first inner line point, or at the line end when there
				// is none. The end tip aims at the last inner point, or at the line start.
				if (linfo.getNumPts() > 2) {
					e.start.getOffset(out, linfo.pts[4],linfo.pts[5],
									  e.style.tip[tip].offs, e.tips[tip].shift);	 
				} else {
					e.start.getOffset(out, linfo.pts[2],linfo.pts[3],
							  e.style.tip[tip].offs, e.tips[tip].shift);
				}
			} else {
				if (linfo.getNumPts() > 2) {
					// pts holds the start, the end, then the inner points, so with n points the
					// last one begins at n*2-2.
					int lastId = linfo.getNumPts()*2-2;
					e.end.getOffset(out, linfo.pts[lastId],linfo.pts[lastId+1],
									e.style.tip[tip].offs, e.tips[tip].shift);
				} else {
					e.end.getOffset(out, linfo.pts[0],linfo.pts[1],
							e.style.tip[tip].offs, e.tips[tip].shift);
				}
			}
		}

		/**
		 * Moves a control point to a new location.
		 * @param id control point to set.
		 * @param pt absolute coordinates to set to.
		 * @param e edge.
		 */
		public void setControlPt(int id, float[] pt, Edge e) {
			absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
			e.controlPts[id * 2] = tmpCtlPt[0];
            e.controlPts[id * 2 + 1] = tmpCtlPt[1];
		}

		/**
		 * Determines if a ghost could potentially be unghosted.
		 * @param id potential new hard pt position.
		 * @param pt absolute coordinates of ghost.
		 * @param e edge.
		 * @param hardCount number of hard control points.
		 * @return true if a ghost should be converted to a hard pt.
		 */
		private boolean shouldUnghost(int id, float[] pt, Edge e, int hardCount) {
			int end = id - hardCount;
			if (end >= hardCount) {
				end = -1;
			}
			getMidCtlPoint(tmpCtlPt, id - hardCount - 1, end, e.lineInfo(), e);
			float dist = Segment.length2(tmpCtlPt, pt);
			// Un-ghosts once Segment.length2 from the ghost's midpoint exceeds 2. shouldGhost uses
			// below 2, so exactly 2 does neither.
			return dist > 2.0;

		}

		/**
		 * Gets the control point id to re-ghost.
		 * @param out resulting location.
		 * @param id id of the control point that should be removed.
		 * @param e edge.
		 * @param hardCount amount of hard control points.
		 * @return true if there is a valid ghost to re-enter, false otherwise.
		 */
		public boolean getReghostPt(float[] out, int id, Edge e, int hardCount) {
			boolean result;
			if (hardCount > minPts) {
				int end = id + 1;
				if (end >= hardCount) {
					end = -1;
				}

				Edge.LineInfo linfo = e.lineInfo();
				// Dropping the first or last hard point takes the midpoint from a copy of the line
				// without that point, with its contact points recalculated.
				if (end < 0 || id <= 0) {
					Edge.LineInfo original = linfo;
					linfo = new Edge.LineInfo();
					linfo.setNumPts(original.getNumPts()-1);
					for (int i=0; i<linfo.getNumPts()*2; i+=2) {
						if (i >= id*2 + 4) {
							linfo.pts[i] = original.pts[i+2];
							linfo.pts[i+1] = original.pts[i+3];
						} else {
							linfo.pts[i] = original.pts[i];
							linfo.pts[i+1] = original.pts[i+1];
						}
					}
					e.getShape().calcContactPts(e, linfo);
					// Points after the removed one moved down one slot in the copy.
					if (end >= 0) {
						end -= 1;
					}
				}

				// The re-ghost point is the midpoint of the removed point's neighbours. Example: 3
				// hard points and id 1 give the midpoint of points 0 and 2.
				getMidCtlPoint(out, id - 1, end, linfo, e);

				result = true;
			} else {
				result = false;
			}
			return result;
		}

		/**
		 * Determines if a control point should be ghosted.
		 * @param id potential ghost id.
		 * @param pt absolute position.
		 * @param e edge.
		 * @return true if should be ghosted, false otherwise.
		 */
		private boolean shouldGhost(int id, float[] pt, Edge e, int hardCount) {
			boolean result = false;
			if (hardCount > minPts) {
				// The return value is not checked. With hardCount above minPts it is always true.
				getReghostPt(tmpCtlPt, id, e, hardCount);
				float dist = Segment.length2(tmpCtlPt, pt);
				if (dist < 2.0) {
					result = true;
				}
			}
			return result;
		}

		private EdgePoint getChainStart(EdgePoint ref) {
			while (ref.prev != null) {
				ref = ref.prev;
			}
			return ref;
		}

		/**
		 * Moves a hard or ghost control point to a new location.
		 * @param id control point id.
		 * @param pt new location of the control point.
		 * @param e edge.
		 * @param cpt proxy thats in control of this point.
		 * @param hardCount number of hard control points.
		 */
		public void setControlPt(int id, float[] pt, Edge e, EdgePoint cpt, int hardCount) {
			if (cpt.ghost && cpt.id >= hardCount) {
				// check to see if it should be unghosted.
				if (shouldUnghost(id, pt, e, hardCount)) {
					int place = id - hardCount;
					absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
					e.insertControlPt(place, tmpCtlPt[0], tmpCtlPt[1]);
					
					// The chain head is found before unlinking, so the walk still covers the whole
					// chain when this ghost was the head.
					EdgePoint st = getChainStart(cpt);

					// Remove ghost from chain
					if (place < hardCount) {
						// only if it's still a chain.
						if (cpt.next != null) { cpt.next.prev = cpt.prev; }
						if (cpt.prev != null) { cpt.prev.next = cpt.next; }
		            }
		            
		            while (st != null) {
		            	// Negative ids were set by an earlier ghosting and are restored here
		            	// without being renumbered.
		            	if (st.id < 0) {
		            		st.id = -st.id;
		            	} else {
		                    if (st.id == place) {
		                    	if (!st.ghost) {
		                    		if (st.prev != null) { st.prev.next = cpt; }
				                    cpt.prev = st.prev;
		                    		st.prev = cpt;
		                    		cpt.next = st;
		                    	}
		                    }
		                    if (st.id >= place) {
		                    	st.id++;
		                    }
		                    // Ghosts after the new point move up a second time, since both the
		                    // hard count and their place among the ghosts grew. Example: 2 hard
		                    // points with ghosts 2, 3 and 4; un-ghosting 3 at place 1 turns hard 1
		                    // into 2, ghost 2 into 3 and ghost 4 into 6, matching ghost ids 3..6
		                    // for 3 hard points.
		                    if (st.ghost && st.id > cpt.id) {
		                    	st.id++;
		                    }
		            	}
		                st = st.next;
		            }
		            
		            cpt.ghost = false;
		            cpt.id = place;
					return;
				}
			} else {
				// check to see if it should be ghosted.
				if (shouldGhost(id, pt, e, hardCount)) {
					e.removeControlPt(id);
					EdgePoint st = getChainStart(cpt);

	              // Ghost neighbours get a negated id so the renumbering loop skips them. They
	              // stay negative until a later un-ghost pass turns the negative ids in the chain
	              // back.
	              if (cpt.prev != null && cpt.prev.ghost) {
	            	  cpt.prev.id = -cpt.prev.id;
	              }
	              if (cpt.next != null && cpt.next.ghost) {
	            	  cpt.next.id = -cpt.next.id;
	              }
		            
		            while (st != null) {
		                if (st.id >= 0) {
		                    // Ghosts past the removed point drop by two in total: one for the
		                    // smaller hard count and one for the lost ghost slot.
		                    if (st.ghost && st.id > hardCount + id) {
		                          st.id -= 1;
		                    }
		                    if (st.id > id) {
		                    	st.id -= 1;
		                    }
		                }
		                st = st.next;
		            }
		            
		            cpt.ghost = true;
		            // The neighbouring ghosts were set aside with negated ids, so this ghost takes
		            // their slot among the ghosts of the smaller edge. Example: with 3 hard points
		            // and ghosts 3..6, ghosting point 1 turns ghost 3 into 2 and ghost 6 into 4,
		            // and gives this point id 3.
		            cpt.id = (hardCount - 1) + id;
					
					return;
				}
				
				// hard control point, that should not become a ghost.
				absSpaceToCtl(tmpCtlPt, pt[0], pt[1], e);
				e.controlPts[id * 2] = tmpCtlPt[0];
	            e.controlPts[id * 2 + 1] = tmpCtlPt[1];
			}
		}

		/**
		 * Retrieves edge control point handles.
		 * @param ctlPts output control points.
		 * @param e edge.
		 * @param hardCount number of hard control points for this edge.
		 */
		public void getControlPoints(ArrayList<ControlPoint> ctlPts, Edge e, int hardCount) {
			// There is one ghost more than there are hard points. The chain alternates ghost and
			// hard point, with ghost ids hardCount..2*hardCount.
			EdgePoint[] ghosts = new EdgePoint[hardCount + 1];
	        EdgePoint prev = new EdgePoint(e, hardCount, true, null, null);
	        ghosts[0] = prev; 
			for (int i=0; i<hardCount; i++) {
				EdgePoint point = new EdgePoint(e, i, false, prev, null);
				ctlPts.add(point);
				prev = new EdgePoint(e, hardCount + i + 1, true, point, null);
				ghosts[i + 1] = prev;
			}
			// add ghost control points last, after the hard control points
	        for (int i=0; i<ghosts.length; i++) {
	        	ctlPts.add(ghosts[i]);
	        }
		}
	};
	
	/**
	 * Relative to node positions of control points local to the node.
	 */
	public static class NodeRelative extends LinearParallel {
		/**
		 * Control points are offsets from the first node of an edge, scaled by
		 * the size of that node's bounding box.
		 */
		public NodeRelative(int minPoints) {
			super(minPoints);
		}
		
		/** Scratch point for re-ghosting. */
		private static float[] tmpRgPt = new float[2];
		
		/**
		 * Converts control point space to absolute space.
		 */
		@Override
		public void ctlSpaceToAbs(float[] out, float x, float y, Edge e) {
			out[0] = e.start.bbox.width();
			out[1] = e.start.bbox.height();
			
			// Control values are start-node offsets in box sizes. Example: width 40 and x 0.5 give
			// start.x + 20.
			out[0] = out[0] * x + e.start.x;
			out[1] = out[1] * y + e.start.y;
		}
		
		/**
		 * Converts absolute space to control point space.
		 */
		@Override
		public void absSpaceToCtl(float[] out, float x, float y, Edge e) {
			out[0] = e.start.bbox.width();
			out[1] = e.start.bbox.height();
			out[0] = (x - e.start.x) / out[0];
			out[1] = (y - e.start.y) / out[1];
		}
		
		@Override
		public boolean getReghostPt(float[] out, int id, Edge e, int hardCount) {
			boolean result;
			if (hardCount > minPts) {
				Edge.LineInfo linfo = e.lineInfo();
				// With two hard points, the re-ghost point lies midway between the auto point of
				// the removed side and the remaining hard point. That hard point's line point (6
				// for point 1, 4 for point 0) is the aim.
				if (hardCount == 2) {
					// auto point of the removed side, paired with the remaining hard point.
					if (id == 0) {
						this.calcSingleAutoPoint(out, e, Edge.START, linfo, 6);
						ctlSpaceToAbs(tmpRgPt, e.controlPts[2], e.controlPts[3], e);
					} else {
						this.calcSingleAutoPoint(out, e, Edge.END, linfo, 4);
						ctlSpaceToAbs(tmpRgPt, e.controlPts[0], e.controlPts[1], e);
					}
					// average for ghost control point.
					out[0] = (out[0] + tmpRgPt[0]) * 0.5f;
					out[1] = (out[1] + tmpRgPt[1]) * 0.5f;
				} else {
					int end = id + 1;
					if (end >= hardCount) {
						end = -1;
					}
	
					getMidCtlPoint(out, id - 1, end, linfo, e);
				}

				result = true;
			} else {
				result = false;
			}
			return result;
		}

		/**
		 * Calculate a single auto point, computed from one point of the line
		 * and the position and size of the start node.
		 *
		 * @param out output point.
		 * @param e edge.
		 * @param tip tip whose bias and offset are used.
		 * @param linfo line info.
		 * @param ptIdx index of the line point to aim from.
		 */
		private void calcSingleAutoPoint(float[] out, Edge e, int tip, Edge.LineInfo linfo, int ptIdx) {
			// Always the start node, even for the END tip. Only the tip's bias, offset and shift
			// differ.
			Node n = e.start;
			
			float mx = linfo.pts[ptIdx] - n.x;
			float my = linfo.pts[ptIdx+1] - n.y;
			float aspect = n.bbox.width() / n.bbox.height();
			float minNodeSz = Math.min(n.bbox.width(), n.bbox.height()) * 0.5f; 
			float dist = (float)Math.sqrt(mx * mx + my * my);
			// The turn is 60 degrees times 1 - minNodeSz/dist, floored at 0.1. Example: minNodeSz
			// 20 and dist 40 give 30 degrees. The floor gives 6 degrees, also when dist is 0 and
			// the node has a size.
			float angOffs = (float)(Math.PI / 3.0 * Math.max(1.0f - minNodeSz/dist, 0.1));
			// The y offset is scaled by the box aspect before the angle is taken.
			float ang = (float)Math.atan2(my*aspect, mx);
			if (e.tips[tip].verticalBias()) {
				angOffs = -angOffs; 
			}
			// A unit step from the node in that direction is the aim passed to getOffset.
			out[0] = (float)Math.cos(ang + angOffs);
			out[1] = (float)Math.sin(ang + angOffs);
			out[0] += n.x;
			out[1] += n.y;
			
			n.getOffset(out, out[0], out[1],
					    e.style.tip[tip].offs, e.tips[tip].shift);
		}

		/**
		 * Calculates the auto offset of a tip.
		 * @param out x, y auto point.
		 * @param e edge.
		 * @param tip Edge.START or Edge.END.
		 */
		public void calcAutoPoint(float[] out, Edge e, int tip, Edge.LineInfo linfo) {
			// Lines with more than 3 points aim at the nearest inner line point.
			if (linfo.getNumPts() > 3) {
				calcLinearAutoPt(out, e, tip, linfo);
			} else {
				// a single auto pt around the start node
				calcSingleAutoPoint(out, e, tip, linfo, 4);
			}
		}
	}
}
