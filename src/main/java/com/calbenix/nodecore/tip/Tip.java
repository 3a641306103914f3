/*
 * Tip keeps the state of one end of an edge: a terminal id with a packed vertical-bias flag, the
 * chosen tip shape, and optional text with its offset from the tip point. recalc fills ptCache
 * from the edge shape, resolves the shape and text properties from the overrides or the edge
 * style, and, when asked to reposition, sends the text to one of three placement routines that
 * write txtCoords. calcTextPos then adds that offset to the cached point. Tip shapes live in the
 * static shapes array, indexed by the shape constants, and initShapes must have run before text is
 * placed because placement reads actualTipSize from it.
 */
package com.calbenix.nodecore.tip;

import android.graphics.Paint;
import android.graphics.Path;
import android.util.FloatMath;

import com.calbenix.nodecore.BlockText;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.edge.Edge;
import com.calbenix.nodecore.edge.EdgeStyle;
import com.calbenix.nodecore.io.SvgExport;
import com.calbenix.nodecore.node.Node;
import com.calbenix.nodecore.shapes.Segment;
import com.calbenix.nodecore.utils.SvgPath;
import com.calbenix.nodecore.utils.XmlOutput;

import java.util.ArrayList;

/**
 * Edge tip data.
 */
public class Tip {
  public static abstract class Shape {
    static Path path = new Path();
    /**
     * Turns the path into SVG tags and appends each one with the style attributes from
     * exp.getTagStyle, using the caller's mode with the 4 bit set.
     */
    public final static void renderPathSvg(SvgExport.SvgWriter out, EdgeStyle es, SvgPath spth, int mode, SvgExport exp) {
      ArrayList<XmlOutput.Tag> svdat = spth.toSVGData();
      XmlOutput.Attrs svgStyle = exp.getTagStyle(es, mode | 4, null);

      for(XmlOutput.Tag s : svdat) {
        out.append(s.add(svgStyle));
      }
    }

    public abstract void draw(DiagramView.DrawContext canvas, float[] ptdir, EdgeStyle style, float scale, int tip);
    public abstract void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp);
    /**
     * Maps a style tip size to how far the tip reaches along the line; text placement adds this to
     * the padding so labels clear the tip.
     */
    public abstract float actualTipSize(float tipsize);
  }

  public static class Settings {
    float TRIANGLE_WIDTH = 0.3f;

    public Settings() {
      setDefaults();
    }

    public void setDefaults() {

    }

    public void setDeviceScale(float f) {
      setDefaults();
    }
  }
  
  /**
   * These values index shapes, and the order in initShapes matches them.
   */
  public static final int NO_TIP = 0, ARROW_FILL = 1, ARROW_SCRATCH = 2, DOT = 3, CIRCLE = 4,
      ARROW_HOLLOW = 5, DIAMOND_HOLLOW = 6, DIAMOND_FILL = 7;
  public static Shape[] shapes = null;
  public static final int NUM_TIP_SHAPES = 8;
  public static Settings settings;

  public static void initShapes() {
    shapes = new Shape[NUM_TIP_SHAPES];
    shapes[0] = new NoTip();
    shapes[1] = new FilledArrow();
    shapes[2] = new Arrow();
    shapes[3] = new Dot();
    shapes[4] = new Circle();
    shapes[5] = new HollowArrow();
    shapes[6] = new HollowDiamond();
    shapes[7] = new FilledDiamond();
  }

  private static float[] tmpCoords = {0, 0, 0, 0};
  // Negative values store the terminal id as -id - 1 and mark a vertical bias
  private int terminal = 0;

  /**
   * Text offset from the tip point as x, y and a rotation angle in degrees.
   */
  public float[] txtCoords = {0, 0, 0};
  /**
   * Tip point in slots 0 and 1 and a second point in slots 2 and 3; the difference between them is
   * the line direction used for text.
   */
  public float[] ptCache = new float[4];
  public float shift = 0;
  public BlockText text = null;
  /**
   * Negative means take the shape from the edge style; textPropOvr works the same way with null.
   */
  public int shapeOvr = -1;
  public int shape = 0;
  public EdgeStyle.TextProps textPropOvr = null;
  public EdgeStyle.TextProps textProps = null;

  /**
   * Raw values 0 and -1 both decode to terminal 0, so this is true only for a nonzero terminal id.
   */
  public boolean atTerminal() {
    return terminal != 0 && terminal != -1;
  }

  /**
   * Keeps the current bias: with terminal -1, setTerminal(3) stores -4, which getTerminal decodes
   * as 3.
   */
  public void setTerminal(int i) {
    if (terminal < 0) {
      terminal = -i - 1;
    } else {
      terminal = i;
    }
  }

  public int getTerminal() {
    return terminal < 0 ? -terminal - 1 : terminal;
  }

  public int getRawTerminal() {
    return terminal;
  }

  public void setRawTerminal(int i) {
    terminal = i;
  }

  public boolean verticalBias() {
    return terminal < 0;
  }

  /**
   * The map t to -t - 1 is its own inverse, so applying it once sets or clears the flag: 2 becomes
   * -3 and back.
   */
  public void setVerticalBias(boolean vb) {
    if (vb && terminal >= 0) {
      terminal = -terminal - 1;
    } else if (!vb && terminal < 0) {
      terminal = -terminal - 1;
    }
  }

  public void recalc(Edge e, int tip, boolean reposition, Edge.LineInfo linfo) {
    e.getShape().getTip(ptCache, tip, linfo, e);

    float[] ipts = ptCache;

    if (shapeOvr >= 0) {
      shape = shapeOvr;
    } else {
      shape = e.style.tip[tip].shape;
    }

    if (textPropOvr != null) {
      textProps = textPropOvr;
    } else {
      textProps = e.style.text;
    }

    // Offsets are recomputed only on request and when text exists; otherwise the previous
    // txtCoords stay.
    if (reposition && text != null) {
      float offsetY;
      Paint tp = e.style.getPaint(EdgeStyle.Mode.TEXT, 1f);

      text.calculate(tp, 0f, 0f);

      // offsetY is the full height for pos 1, zero for pos 2 and half the height otherwise; only
      // rotated placement uses it.
      if (textProps.pos == 1) {
        offsetY = text.height;
      } else if (textProps.pos == 2) {
        offsetY = 0f;
      } else {
        offsetY = text.height / 2f;
      }

      if (textProps.rot < 1) {
        if (textProps.place == 1) {
          calcTextAgainstNode(e, tip, ipts);
        } else {
          calcHorizText(e, tip, ipts);
        }
      } else {
        calcRotatedText(e, tip, ipts, offsetY);
      }
    }
  }

  public boolean hasText() {
    return text != null && text.text.length() >= 1;
  }

  public boolean textIsRotated() {
    return textProps.rot >= 1;
  }

  /**
   * True at a nonzero terminal, or once shift reaches pi.
   */
  public boolean isFixed() {
    return ((terminal != 0 && terminal != -1) || shift >= Math.PI);
  }

  /**
   * Fractional position inside the node box: a point at left plus a quarter width and mid-height
   * gives (0.25, 0.5).
   */
  public float[] getPosOnNode(float[] pt, Node n) {
    return new float[] { (pt[0] - n.bbox.left) / n.bbox.width(),
        (pt[1] - n.bbox.top) / n.bbox.height() };
  }

  /**
   * Scales so the larger component has magnitude 1, e.g. (3, -1) gives (1, -0.333).
   */
  public float[] rectNormalized(float x, float y) {
    float len = Math.max(Math.abs(x), Math.abs(y));

    return new float[] { x / len, y / len };
  }

  /**
   * Scales so the absolute components sum to 1, e.g. (3, -1) gives (0.75, -0.25).
   */
  public float[] diamondize(float x, float y) {
    float len = Math.abs(x) + Math.abs(y);

    return new float[] { x / len, y / len };
  }

  /**
   * Vector length
   */
  public float vlen(float x, float y) {
    return FloatMath.sqrt(x * x + y * y);
  }

  /**
   * The y direction is stretched by the aspect ratio before the half-extents are weighted. For 40
   * by 10 text, a horizontal line gives 20 and a vertical one gives 5, before tip size and padding
   * are added.
   */
  public float getTxtDist(float[] ipts, float tipSize) {
    float asp = text.width / text.height;
    float[] dir = rectNormalized(ipts[2] - ipts[0], (ipts[3] - ipts[1]) * asp);

    float txtPad = Edge.settings.TEXT_PAD;
    float dist = vlen(Math.abs(dir[0]) * (text.width / 2f), Math.abs(dir[1]) * (text.height / 2f));

    return dist + tipSize + txtPad;
  }

  public void calcTextAgainstNode(Edge e, int tip, float[] ipts) {
    int tipPos = textProps.place;
    float tipSize = shapes[shape].actualTipSize(e.style.tip[tip].size);
    float txtPad = Edge.settings.TEXT_PAD;
    Node n;

    if (tip == Edge.START) {
      n = e.start;
    } else {
      n = e.end;
    }

    if (tipPos == 1) {
      tipSize = 0;
    }

    // The node outline normal at the tip point sets the side of the node the text goes on.
    float[] nnor = n.style.getShape().getNormal(n, ipts[0], ipts[1], ipts[2] - ipts[0],
        ipts[3] - ipts[1]);

    Segment.normalized(txtCoords, nnor[0], nnor[1]);

    nnor = rectNormalized(nnor[0], nnor[1]);

    // The unit normal is scaled by pad plus tip size. Half the width is added along the
    // square-normalized normal, and y shifts by 0 for a downward normal or by the full height for
    // an upward one, so the box clears the point.
    txtCoords[0] = txtCoords[0] * (txtPad + tipSize) + nnor[0] * .5f * text.width;
    txtCoords[1] = txtCoords[1] * (txtPad + tipSize) + (nnor[1] * .5f - .5f) * text.height;

    // Mirrors the box to the other side of the point; a y offset of 0 becomes -height.
    if (tipPos == 1) {
      txtCoords[0] = -txtCoords[0];
      txtCoords[1] = -text.height - txtCoords[1];
    }

    float joffs = 0;

    // Justify 0 moves the box left by half its width, 2 moves it right, and other values leave it.
    if (textProps.justify == 0) {
      joffs = -.5f;
    } else if (textProps.justify == 2) {
      joffs = .5f;
    }

    txtCoords[0] += text.width * joffs;
    txtCoords[2] = 0;
  }

  public void calcHorizText(Edge e, int tip, float[] ipts) {
    float tipSize = shapes[shape].actualTipSize(e.style.tip[tip].size);
    float dist = getTxtDist(ipts, tipSize);

    // Offsets sideways from the line by pos, then moves dist along the line direction before
    // centring vertically.
    offsetText(txtCoords, dist, ipts, textProps.pos);

    txtCoords[1] -= text.height / 2f;

    if (textProps.justify == 0) {
      txtCoords[0] -= text.width / 2f;
    } else if (textProps.justify == 2) {
      txtCoords[0] += text.width / 2f;
    }

    txtCoords[2] = 0;
  }

  public void calcRotatedText(Edge e, int tip, float[] ipts, float offsetY) {
    int tipPos = textProps.place;
    float tipSize = shapes[shape].actualTipSize(e.style.tip[tip].size);
    float txtPad = Edge.settings.TEXT_PAD;
    float ang, txtShiftX = -1;

    txtCoords[0] = text.width * .5f;
    txtCoords[1] = 0;

    Node n;

    if (tip == Edge.START) {
      n = e.start;
    } else {
      n = e.end;
    }

    if (tipPos == 1) {
      float[] nnor = n.style.getShape().getNormal(n, ipts[0], ipts[1], ipts[2] - ipts[0],
          ipts[3] - ipts[1]);

      // Angle of the node normal in degrees; for other placements the line direction is used
      // instead.
      ang = (float) Math.toDegrees(Math.atan2(nnor[1], nnor[0]));

      // Folds the angle so the text does not read upside down: 135 becomes -45. At exactly 90 or
      // -90, END tips also turn by 180 so both ends of a vertical edge differ.
      if (ang > 90) {
        ang -= 180;
      } else if (ang < -90) {
        ang -= 180;
      } else if ((ang == 90 || ang == -90) && tip == Edge.END) {
        ang -= 180;
      }

      // When the direction points right, the text and its shift go to the other side.
      if (nnor[0] > 0) {
        txtCoords[0] = -txtCoords[0];
        txtShiftX = -txtShiftX;
      }
    } else {
      ang = (float) Math.toDegrees(Math.atan2(ipts[3] - ipts[1], ipts[2] - ipts[0]));

      if (ang > 90) {
        ang -= 180;
      } else if (ang < -90) {
        ang -= 180;
      } else if ((ang == 90 || ang == -90) && tip == Edge.END) {
        ang -= 180;
      }

      if (ipts[2] > ipts[0]) {
        txtCoords[0] = -txtCoords[0];
        txtShiftX = -txtShiftX;
      } else if (ipts[2] == ipts[0] && tip == Edge.START) {
        txtCoords[0] = -txtCoords[0];
        txtShiftX = -txtShiftX;
      }
    }

    // Place 0 puts the text beyond the tip by tip size plus pad; any other place shifts it the
    // other way by the pad only.
    if (tipPos == 0) {
      txtCoords[0] = -txtCoords[0];
      txtShiftX *= (tipSize + txtPad);
    } else {
      txtShiftX *= -txtPad;
    }

    float joffs = 0;

    if (textProps.justify == 0) {
      joffs = -.5f;
    } else if (textProps.justify == 2) {
      joffs = .5f;
    }

    txtCoords[0] += text.width * joffs;

    float f = tipPos == 1 ? text.height / 2f : offsetY;

    txtCoords[1] -= f;
    txtCoords[0] += txtShiftX;
    txtCoords[2] = ang;
  }

  /**
   * Valid only after recalc has filled ptCache and txtCoords.
   */
  public void calcTextPos(float[] out) {
    out[0] = ptCache[0] + txtCoords[0];
    out[1] = ptCache[1] + txtCoords[1];
    out[2] = txtCoords[2];
  }

  public String getText() {
    return text == null ? "" : text.text;
  }

  public void setText(String txt) {
    // An empty string drops the text so hasText turns false; otherwise the existing BlockText is
    // reused.
    if (txt.length() < 1) {
      text = null;
    } else {
      if (text == null) {
        text = new BlockText();
      }

      text.set(txt);
    }
  }

  public void copyFrom(Tip t) {
    terminal = t.terminal;
    shift = t.shift;

    // When t has no text, this tip keeps its current text.
    if (t.text != null) {
      text = new BlockText(t.text);
    }

    // The override is copied so later edits do not reach t; without one, textProps is shared with
    // t.
    if (t.textPropOvr != null) {
      textPropOvr = new EdgeStyle.TextProps();
      textPropOvr.copyFrom(t.textPropOvr);
      textProps = textPropOvr;
    } else {
      textPropOvr = null;
      textProps = t.textProps;
    }

    shapeOvr = t.shapeOvr;
    shape = t.shape;
  }

  public void offsetText(float[] out, float dist, float[] ipts, int pos) {
    // dir is the unit line direction; offsetFromLine fills out for the given pos, then dist pushes
    // it along the line.
    float[] dir = Segment.normalized(ipts[2] - ipts[0], ipts[3] - ipts[1]);

    text.offsetFromLine(out, dir, pos);
    out[0] += dir[0] * dist;
    out[1] += dir[1] * dist;
  }

  /**
   * Draws and exports nothing and has zero size, so text sits only the padding away from the
   * point.
   */
  public static class NoTip extends Shape {
    @Override
    public void draw(DiagramView.DrawContext canvas, float[] ipts, EdgeStyle style, float txtSize, int tip) {}

    @Override
    public void renderSvg(SvgExport.SvgWriter out, Edge e, int tip, SvgExport exp) {}

    @Override
    public float actualTipSize(float sz) {
      return 0;
    }
  }
}
