/*
 * Describes how a node's interior is painted: either a solid ARGB color or an image from the
 * diagram's image store. The fill methods draw a path, oval, rounded rect or rect with the solid
 * color through the caller's paint, or clip the image to that shape. fillPathSvg writes the same
 * choice as SVG tags. saveInstanceState and restoreInstanceState carry type, color and image id
 * through a Parcelable chain, and the image is looked up again by id on restore.
 */
package com.calbenix.nodecore.node;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.calbenix.nodecore.Diagram;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.utils.ImageStore;
import com.calbenix.nodecore.utils.XmlOutput;

import java.util.ArrayList;

/**
 * Fill represents the interior fill of a node
 */
public class Fill {
	public static final int NUM_TYPES = 2;
	public static final int SOLID = 0;
	public static final int IMAGE = 1;

	/**
	 * Shared scratch path for oval and rounded-rect image fills; it is rewound before each use, so
	 * its contents last for one call only.
	 */
	static protected Path tmpPath = new Path();

	public int type = SOLID;

	public int solidColor = 0;	// 0xAARRGGBB

	public ImageStore.Image img = null;

	public Fill() { }

	public void copyFrom(Fill f) {
		type = f.type;
		solidColor = f.solidColor;
		// The image is assigned by reference, so both fills point to the same image object.
		img = f.img;
	}

	@Override
	public boolean equals(Object o) {
		boolean res = false;
		if (o instanceof Fill) {
			Fill f = (Fill)o;
			if (type==f.type) {
				if (type==SOLID) {
					res = (solidColor==f.solidColor);
				} else if (type==IMAGE) {
					// Two image fills are equal only when they reference the same image object.
					res = (img==f.img);
				}
			}
		}
		// A different type, a type other than the two known ones, or an argument that is not a
		// Fill all give false.
		return res;
	}

	public boolean isVisible() {
		// A solid fill is visible only when its alpha byte is non-zero: 0x00FFFFFF is invisible,
		// 0x01000000 is visible.
		if (type==SOLID) return (solidColor & 0xff000000)!=0;	// non-zero alpha
		if (type==IMAGE) return img!=null;
		return false;
	}

	public boolean isImage() {
		return type==IMAGE;
	}

	public void setSolidColor(int c) {
		type = SOLID;
		solidColor = c;
	}


	/**
	 * A solid fill overwrites the paint's color and style. An image fill ignores the paint and
	 * draws nothing when DRAW_IMAGE is off or no image is set.
	 */
	public void fillPath(Canvas c, RectF bbox, Path path, Paint p) {
		if (type==SOLID) {
			p.setColor(solidColor);
			p.setStyle(Paint.Style.FILL);
			c.drawPath(path, p);
		} else if (type==IMAGE && DiagramView.performance.DRAW_IMAGE && img!=null) {
			fillPathImg(c, img, bbox, path);
		}
	}

	public void fillOval(Canvas c, RectF bbox, Paint p) {
		if (type==SOLID) {
			p.setColor(solidColor);
			p.setStyle(Paint.Style.FILL);
			c.drawOval(bbox, p);
		} else if (type==IMAGE && DiagramView.performance.DRAW_IMAGE && img!=null) {
			fillOvalImg(c, img, bbox);
		}
	}

	public void fillRoundRect(Canvas c, RectF bbox, float rx, float ry, Paint p)
	{
		if (type==SOLID) {
			p.setColor(solidColor);
			p.setStyle(Paint.Style.FILL);
			c.drawRoundRect(bbox, rx, ry, p);
		} else if (type==IMAGE && DiagramView.performance.DRAW_IMAGE && img!=null) {
			fillRoundRectImg(c, img, bbox, rx, ry);
		}
	}

	public void fillRect(Canvas c, RectF bbox, Paint p)
	{
		if (type==SOLID) {
			p.setColor(solidColor);
			p.setStyle(Paint.Style.FILL);
			c.drawRect(bbox, p);
		} else if (type==IMAGE && DiagramView.performance.DRAW_IMAGE && img!=null) {
			fillRectImg(c, img, bbox);
		}
	}


	public static void fillPathImg(Canvas c, ImageStore.Image img, RectF bbox, Path path) {
		// Save the current clip so it can be put back after drawing clipped to the path.
		c.save();
		// The image is drawn over the whole bbox, and the intersected clip limits what shows to
		// the path's interior.
		c.clipPath(path, Region.Op.INTERSECT);
		img.draw(c, bbox);
		c.restore();
	}
	public static void fillOvalImg(Canvas c, ImageStore.Image img, RectF bbox) {
		tmpPath.rewind();
		tmpPath.addOval(bbox, Path.Direction.CW);
		fillPathImg(c, img, bbox, tmpPath);
	}
	public static void fillRoundRectImg(Canvas c, ImageStore.Image img, RectF bbox, float rx, float ry) {
		tmpPath.rewind();
		tmpPath.addRoundRect(bbox, rx, ry, Path.Direction.CW);
		fillPathImg(c, img, bbox, tmpPath);
	}

	public static void fillRectImg(Canvas c, ImageStore.Image img, RectF bbox) {
		// A plain rectangle needs no clip, because the image is already drawn to exactly bbox.
		img.draw(c, bbox);
	}

	/** svg export functions **/

	public boolean fillPathSvg(SvgExport.SvgWriter out, RectF bbox, ArrayList<XmlOutput.Tag> svdat, XmlOutput.Attrs svgStyle,
							   String clip, boolean genClip, SvgExport exp)
	{
		// Returns true only when a clip element was written for an image fill; a solid fill
		// appends each tag with svgStyle added.
		boolean didclip = false;
		if (type==SOLID) {
			for (XmlOutput.Tag s: svdat) out.append(s.addClone(svgStyle));
		} else if (type==IMAGE) {
			if (genClip) {
				out.startClip(clip);
				for (XmlOutput.Tag s : svdat) out.append(s.addClone(svgStyle));
				out.endClip();
				didclip = true;
			}
			// The image reference is written even when genClip is false, using the clip name the
			// caller passed in.
			exp.useImage(out, img, bbox, clip);
		}
		return didclip;
	}

	/** State saving **/
	static class SavedState extends View.BaseSavedState {
		int typ;
		int col;
		int imgId;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
			// Fields are read in the order typ, imgId, col, the same order writeToParcel uses;
			// changing one order without the other would mix up the fields.
			typ = in.readInt();
			imgId = in.readInt();
			col = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(typ);
			out.writeInt(imgId);
			out.writeInt(col);
		}

		public static final Parcelable.Creator<SavedState> CREATOR =
			new Parcelable.Creator<SavedState>() {
				@Override
				public SavedState createFromParcel(Parcel in) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(int size) {
					return new SavedState[size];
				}
		};
	}


	public Parcelable saveInstanceState(Parcelable out) {
		SavedState s = new SavedState(out);
		s.typ = type;
		s.col = solidColor;
		if (img==null) {
			// -1 marks "no image"; restore treats any negative id as none.
			s.imgId = -1;
		} else {
			s.imgId = img.getId();
		}
		return s;
	}

	public Parcelable restoreInstanceState(Parcelable p, Diagram d) {
		if (p instanceof SavedState) {
			SavedState s = (SavedState)p;
			type = s.typ;
			solidColor = s.col;
			// Without a diagram the image cannot be looked up, so it is dropped even if an id was
			// saved.
			if (s.imgId<0 || d==null) {
				img = null;
			} else {
				img = d.imgStore.findImageById(s.imgId);
			}
			// The super state is returned so the caller can keep unwrapping the chain; a
			// Parcelable of any other class is returned unchanged.
			p = s.getSuperState();
		}
		return p;
	}

}
