/*
 * Turns a marked-up string into styled runs and lays them out for drawing on an Android Canvas.
 * set keeps the raw text, and parse strips the markup into displayText plus two parallel arrays:
 * parts holds the run offsets and types holds the flag bits for each run. Doubled asterisks,
 * apostrophes or underscores toggle bold, italic or underline, a backslash makes the next
 * character literal, and a line of four or more dashes becomes a rule. parse zeroes the layout
 * arrays. calculate must then run with the drawing Paint to fill xs, lws, hlineCache, width,
 * height and lineH, wrapping lines and reordering runs for mixed text direction. draw and
 * drawWBackground only read that layout, shifted by amult for alignment.
 */
package com.calbenix.nodecore;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calbenix.nodecore.shapes.Segment;
import com.calbenix.nodecore.utils.FontStore;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class BlockText
{
	/**
	 * Alignment codes for setAlign; any value other than LEFT or CENTER is treated as RIGHT.
	 */
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	/**
	 * Bit flags OR-ed into each types entry; parse sets NEWLINE through WRAPABLE, one combination
	 * per part.
	 */
	public static final int NEWLINE  = 0x01; 
	public static final int BOLD     = 0x02;
	public static final int ITALICS  = 0x04;
	public static final int UNDERLINE= 0x08;
	public static final int HLINE    = 0x10;
	public static final int WRAPABLE = 0x20;

	/**
	 * Set only by calculate, and cleared for every part at the start of each calculate, to mark a
	 * part that begins a wrapped line.
	 */
	public static final int WRAP_NL  = 0x40;

	/**
	 * parts[i] is where part i starts in displayText and parts[i+1] where it ends; the last entry
	 * is a sentinel equal to displayText's length, so n parts need n+1 entries, and types has the
	 * same length with a zero sentinel.
	 */
	public int[] parts;
	public int[] types;

	/**
	 * xs[i] is part i's x offset within its line before alignment and scale; lws[line] is each
	 * visual line's width.
	 */
	public float xs[];
	public float[] lws;

	/**
	 * Fraction of a width added to x to get the left edge: 0 for LEFT, -0.5 for CENTER (the
	 * starting value) and -1 for RIGHT.
	 */
	private float amult = -0.5f;

	private Paint.Align align = Paint.Align.LEFT;

	public float width;
	public float height;
	/**
	 * Height of one line, descent minus ascent of the Paint last passed to calculate.
	 */
	public float lineH;

	public String text = "";
	public String displayText = "";

	/**
	 * When true, calculate breaks lines before WRAPABLE parts to fit wrapWidth.
	 */
	public boolean wrapping = false;
    public int fontId = 0;

	/**
	 * Arrays are cloned so later set or calculate calls on either object leave the other's layout
	 * untouched.
	 */
	public BlockText(BlockText src)
	{
		parts = src.parts.clone();
		types = src.types.clone();
		xs = src.xs.clone();
		wrapping = src.wrapping;
		fontId = src.fontId;
		lws = src.lws.clone();
		amult = src.amult;
		lineH = src.lineH;
		width = src.width;
		height = src.height;
		align = src.align;
		text = new String(src.text);
		displayText = new String(src.displayText);
		hlineCache = (src.hlineCache == null) ? null : src.hlineCache.clone();
	}

	/**
	 * One empty part plus its sentinel and one zero-width line keep the arrays consistent before
	 * set is called.
	 */
	public BlockText()
	{
		parts = new int[2]; parts[0] = 0; parts[1] = 0;
		types = new int[2]; types[0] = 0; types[1] = 0;
		xs = new float[2]; xs[0] = 0; xs[1] = 0;
		lws = new float[1]; lws[0] = 0;
		lineH = 0;

		hlineCache = null;
		wrapping = false;
	}

    /**
     * The style index handed to FontStore is the bold and italic bits shifted down, giving 0 to 3.
     * Italic parts also get a -0.25 skew. When underline is false the Paint's underline setting is
     * left as it was.
     */
    public void updatePaint(Paint p, int flags, boolean underline)
    {
        p.setTypeface(FontStore.getTypeface(fontId, (flags & (BOLD | ITALICS)) >>> 1));
        if ((flags & ITALICS) > 0)
            p.setTextSkewX(-0.25f);
        else
            p.setTextSkewX(0.0f);

        if (underline)
        {
            p.setUnderlineText(((flags & UNDERLINE) > 0));
        }
    }

	public void cleanupPaint(Paint p)
	{
		//just reset skew
        p.setTextSkewX(0.0f);
	}

	public void draw(final Canvas canvas, final Paint paint, final float x, final float y, final float scale, final float linePad)
	{
		// Layout comes from the last calculate; an empty displayText draws nothing.
		if (displayText.length() < 1) return;

		paint.setTextAlign(align);
		paint.setStyle(Paint.Style.FILL);

		drawTextParts(canvas, paint, x, y, scale, true, linePad);
	}

	/**
	 * Returns in out the shift that moves the box off a line with direction dir: zero for pos 0,
	 * one side of the line for pos 1 and the opposite side for pos 2.
	 */
	public float[] offsetFromLine(float[] out, float[] dir, int pos)
	{
		if (pos == 0)
		{
			out[0] = 0;
			out[1] = 0;
		}
		else
		{
			float perX = 0;
			float perY = 0;

			// The three branches choose the perpendicular so that reversing dir gives the same
			// one; (1,0) and (-1,0) both yield (0,-1), and a near-vertical dir yields (|dir[1]|,
			// 0).
			if (dir[0] < -0.001)
			{
				perX = -dir[1];
				perY = dir[0];
			}
			else if (dir[0] < 0.001)
			{
				perX = Math.abs(dir[1]);
				perY = 0;
			}
			else
			{
				perX = dir[1];
				perY = -dir[0];
			}

			if (pos == 2)
			{
				perX = -perX;
				perY = -perY;
			}
			float perLen= Segment.length(perX, perY);
			perX /= perLen;
			perY /= perLen;

			// The distance is the box's half-extent projected on the unit normal; for width 40,
			// height 20, dir (1,0) and pos 1 the normal is (0,-1), dy becomes -10, and out is
			// (0,-10).
			float dx = width / 2;
			float dy = height / 2;
			if (perX < 0) dx = -dx;
			if (perY < 0) dy = -dy;

			out[1] = perX*dx + perY*dy;
			out[0] = out[1]*perX;
			out[1] *= perY;
		}

		return out;
	}

	/**
	 * Draws the text twice: first stroked in bgCol with width pad*scale to make a halo (only when
	 * the performance settings enable fills), then filled on top. bgReplace switches the halo pass
	 * to the view's replace transfer mode.
	 */
	public void drawWBackground(final Canvas canvas, final Paint paint, final float x, final float y, final int bgCol, final float pad,
                                final float scale, final boolean bgReplace, float linePad)
	{
        if (displayText.length() < 1) return;

		paint.setTextAlign(align);

        //draw the outline
        if (DiagramView.performance.DRAW_FILL)
        {
            int origCol = paint.getColor();

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(bgCol);
            paint.setStrokeWidth(pad*scale);

            Paint.Join origJ = paint.getStrokeJoin();

            // Round joins keep the stroked halo from showing spikes at glyph corners.
            if (DiagramView.performance.AA)
                paint.setStrokeJoin(Paint.Join.ROUND);

            if (bgReplace)
                paint.setXfermode(DiagramView.replaceMode);

            drawTextParts(canvas, paint, x, y, scale, false, linePad);

            // Join, transfer mode, stroke width and color are restored so the fill pass and later
            // users of the Paint see their earlier values.
            paint.setStrokeJoin(origJ);
            paint.setXfermode(null);

            paint.setStrokeWidth(0);
            paint.setColor(origCol);
        }

        //draw the text
        paint.setStyle(Paint.Style.FILL);
		drawTextParts(canvas, paint, x, y, scale, true, linePad);
	}

	/**
	 * Walks every part in order, styling the Paint per part and drawing each run at its laid-out
	 * x. The baseline of visual line n is y + (n+1)*lineH*scale plus the rule padding gathered so
	 * far.
	 */
	private void drawTextParts(final Canvas canvas, final Paint paint, final float x, final float y,
                               final float scale, boolean underline, final float linePad)
	{
		int currLine = 0;
		int currLineOffs = 0;

		int numParts = parts.length - 1;
		for (int i = 0; i < numParts; ++i)
		{
            updatePaint(paint, types[i], underline);

            //check for lines
			if ((types[i] & NEWLINE) > 0)
				++currLine;
			else if ((types[i] & WRAP_NL) > 0)
				++currLine;

			// The padding is added before drawing, so the part after a rule and every part after
			// it are pushed down by 2*linePad*scale.
			if ((types[i] & HLINE) > 0)
				currLineOffs += 2 * linePad * scale;

			// Each line is aligned by its own width: centered, with lws 80 and xs 10, the run
			// starts at x + (10 - 40)*scale.
			float xoffs = (xs[i] + amult*lws[currLine]) * scale;
			canvas.drawText(displayText, parts[i], parts[i+1], x + xoffs, currLineOffs + (((currLine + 1) * lineH) * scale + y), paint);
		}

		cleanupPaint(paint);
	}
	
	/**
	 * y is the top of the box; x is the anchor that amult offsets horizontally, as in drawing.
	 */
	public void getBox(final RectF out, final float x, final float y, final float scale)
	{
		float lft = (amult * width)*scale + x;
		out.set(lft, y, lft + (width*scale), y + (height*scale));
	}

	public void getBox(final RectF out, final float x, final float y, final float scale, Paint p)
	{
		// This version moves the box down by the Paint's descent.
		float b = p.descent();

		float lft = (amult * width)*scale + x;
		out.set(lft, y + b, lft + (width*scale), y + b + (height*scale));
	}

    /**
     * A single shared rectangle is reused, so drawBox allocates nothing per call.
     */
    private static RectF tmpDrawBox = new RectF();
    public void drawBox(final Canvas canvas, final float x, final float y, final float scale, Paint p)
    {
        getBox(tmpDrawBox, x, y, scale, p);

        canvas.drawRect(tmpDrawBox, p);
    }

	public void setAlign(int aln)
	{
		if (aln == LEFT)
			amult = 0;
		else if (aln == CENTER)
			amult = -0.5f;
		else
			amult = -1;
	}

	/**
	 * With newLines, a "\n" is put back before each part flagged NEWLINE; breaks made by wrapping
	 * are not included.
	 */
	public String getDisplayText(boolean newLines)
	{
		if (newLines)
		{
			StringBuilder out = new StringBuilder();
			
			int numParts = parts.length - 1;
			for (int i = 0; i < numParts; ++i)
			{
				if ((types[i] & NEWLINE) > 0)
					out.append("\n");
				
				out.append(displayText.substring(parts[i], parts[i+1]));
			}
			
			return out.toString();
		}
		
		return displayText;
	}

	/**
	 * Y positions of the rules, one per HLINE part in text order, filled by calculate.
	 */
	public float[] hlineCache;

	/**
	 * A character is only appended when the next one is read, through last. That way, when a
	 * second marker arrives, neither marker has been written: the first is skipped because the
	 * second sets no append, and the second because wasAdd blocks it.
	 */
	private void parse(String txt)
	{
		boolean bold = false;
		boolean ital = false;
		boolean under = false;

		ArrayList<Integer> tparts = new ArrayList<Integer>(); tparts.add(0);
		ArrayList<Integer> ttypes = new ArrayList<Integer>(); ttypes.add(0);

		displayText = "";
		
		StringBuilder dBuild = new StringBuilder();		
		char last = '\0';
		int dashcount = 0;
		int numLines = 1;
		int numHlines = 0;
		boolean add2 = false;
		boolean newline = false;
		boolean hline = false;
		boolean wrapReady = false;
		
		int txtLen = txt.length();
		for (int i = 0; i < txtLen; ++i)
		{
			// The character after a backslash is taken literally and clears all pending state; the
			// backslash itself is never written, except before a newline, where it is kept as
			// text.
			if (last == '\\' && txt.charAt(i) != '\n')
			{
				dBuild.append(txt.charAt(i));
				last = '\0';
				dashcount = 0;
				add2 = false;
				continue;
			}
			
			boolean wasAdd = add2;
			add2 = false;
			boolean append = false;
			
			switch (txt.charAt(i))
			{
			case '*':
				// A doubled marker toggles its style and ends the current part at the current
				// output length, so the style bits apply from the next part on.
				if (last == '*')
				{
					if (bold)
						bold = false;
					else
						bold = true;
					
					add2 = true;
				}
				else
					append = true;
				break;
			case '\'':
				if (last == '\'')
				{
					if (ital)
						ital = false;
					else
						ital = true;
					
					add2 = true;
				}
				else
					append = true;
				break;
			case '_':
				if (last == '_')
				{
					if (under)
						under = false;
					else
						under = true;
					
					add2 = true;
				}
				else
					append = true;
				break;
			// The newline is dropped from displayText and becomes the NEWLINE flag on the part
			// that follows.
			case '\n':
				append = true;
				newline = true;
				add2 = true;
				++numLines;
				break;
			// A run of spaces arms wrapReady; the first non-space after it starts a WRAPABLE part,
			// and the trailing space stays at the end of the previous part.
			case ' ':
				wrapReady = true;
				append = true;
				break;
			// Dashes count only when they start a line. On the fourth, the rest of the line is
			// checked for dashes and spaces alone; if so, i jumps to its newline and an HLINE part
			// is made, and otherwise the dashes are kept as text.
			case '-':
				if (last == '\n' || i == 0)
					dashcount = 1;
				else if (last == '-' && dashcount > 0)
				{
					++dashcount;

					if (dashcount >= 4)
					{
						//check that the rest of the line is only - and space
						boolean broken = false;
						for (int j = i; j < txt.length(); ++j)
						{
							if (txt.charAt(j) == '\n')
							{
								i = j;
								break;
							}
							else if (txt.charAt(j) != '-' && txt.charAt(j) != ' ')
							{
								broken = true;
								break;
							}
						}
						
						if (!broken)
						{
							hline = true;
							add2 = true;
						}
					}
				}
				else
					append = true;
				break;
			case '\\':
				append = true;
				break;
			default:
				append = true;
				break;
			}
			
			//add last character
			if (append && !wasAdd && last != '\0')
			{
				// The first dash of a pending run was never appended, so dashcount-1 dashes are
				// written back before last.
				if (dashcount > 0)
				{
					for (int h = 1; h < dashcount; ++h)
						dBuild.append('-');
					
					dashcount = 0;
				}
				
				dBuild.append(last);
			}
			
			//add part
			if (add2 || wrapReady && txt.charAt(i) != ' ')
			{
				tparts.add(dBuild.length());
				ttypes.add(	(newline ? NEWLINE : 0) | (bold ? BOLD : 0) | (ital ? ITALICS : 0) | 
                            (under ? UNDERLINE : 0) | (hline ? HLINE : 0) | (wrapReady ? WRAPABLE : 0));
				newline = false;
				
				if (hline) ++numHlines;
				hline = false;
				dashcount = 0;
			}
			
			last = txt.charAt(i);
			
			if (wrapReady && last != ' ')
				wrapReady = false;
		}
		
		// Flushes the final pending character, unless it was the second of a marker pair.
		if (!add2 && last != '\0')
		{
			if (dashcount > 0)
			{
				for (int h = 1; h < dashcount; ++h)
					dBuild.append('-');
			}
			
			dBuild.append(last);
		}
		
		//check for trailing hline
		int numParts = tparts.size();
		// A rule as the last part gets an empty part after it with the current styles when text or
		// a final newline follows the rule.
		if ((ttypes.get(numParts - 1) & HLINE) > 0)
		{
			//add another part (if the trailing hline has a part, or if there's a newline at the end)
			if (tparts.get(numParts - 1) < dBuild.length() || txt.charAt(txtLen - 1) == '\n')
			{
				tparts.add(tparts.get(numParts - 1));
				ttypes.add((bold ? BOLD : 0) | (ital ? ITALICS : 0) | (under ? UNDERLINE : 0));
			}
		}
		
		// The sentinel closes the last part, so parts[i+1] is valid for every real part.
		tparts.add(dBuild.length());
		ttypes.add(0);
		
		numParts = tparts.size();
		parts = new int[numParts];
		types = new int[ttypes.size()];
		xs = new float[tparts.size()];
		lws = new float[numLines];
		hlineCache = (numHlines < 0) ? null : new float[numHlines];
		
		for (int i = 0; i < numParts; ++i)
		{
			parts[i] = tparts.get(i);
			types[i] = ttypes.get(i);
			xs[i] = 0;
		}

		displayText = dBuild.toString();
	}

	/**
	 * Replaces the text and its parts; calculate must run again before drawing.
	 */
	public void set(String txt)
	{
		this.text = txt;
		parse(txt);
	}
	
	/**
	 * Copies into a new array that must be at least as long as in, since arraycopy copies all of
	 * in.
	 */
	private float[] resized(float[] in, int newSize)
	{
		float[] out = new float[newSize];
		
	    System.arraycopy(in, 0, out, 0, in.length);
	    
	    return out;
	}
	
	/**
	 * Lays out every part left to right, measuring with the Paint set to that part's style. It
	 * breaks lines at NEWLINE parts and, when wrapping, before WRAPABLE parts that would overflow.
	 * It then sums width and height and, for each visual line, reorders runs by text direction.
	 */
	public void calculate(final Paint p, final float linePad, final float wrapWidth)
	{
		if (displayText.length() < 1)
		{
			width = 0;
			height = 0;
			return;
		}

		width = 0;
		lws[0] = 0;
		// Width of each part's trailing space, which is kept out of a part's measured width and
		// added before the next part on the same line.
		float[] spaces = new float[parts.length - 1];
		
		int line = 0;

		int currLineOffs = 0;
		int currHline = 0;
		
		xs[0] = 0;
		
		int numParts = parts.length - 1;

        float lastSpace = 0;

        lineH = p.descent() - p.ascent();
        boolean firstPart = true;
		for (int i = 0; i < numParts; ++i)
		{
			//reset wrapped flag
			types[i] &= ~WRAP_NL;

            updatePaint(p, types[i], true);

			boolean endsInSpace = parts[i+1] > parts [i] && displayText.charAt(parts[i+1] - 1) == ' ';
			spaces[i] = endsInSpace ? p.measureText(displayText, parts[i+1]-1, parts[i+1]) : 0;

			if (wrapping)
			{				
				//check for a nearby wrapable point
				int wrapEnd = i+1;
				while (((types[wrapEnd] & (NEWLINE | WRAPABLE)) == 0) && wrapEnd < numParts)
					++wrapEnd;
				
				float partW = p.measureText(displayText, parts[i], parts[i+1] - (endsInSpace ? 1 : 0)); 
				float atomPartW = p.measureText(displayText, parts[i], parts[wrapEnd] - (endsInSpace ? 1 : 0));
				// Example: wrapWidth 100, line width 70, lastSpace 5 and chunk width 30 give 105,
				// so the part starts a new line; a chunk of 25 gives 100 and stays. firstPart,
				// true while the line has no width, keeps an overlong chunk from breaking onto an
				// empty line.
				if (((types[i] & WRAPABLE) > 0 && !firstPart && (lws[line] + atomPartW + lastSpace) > wrapWidth)|| 
                    (types[i] & NEWLINE) > 0)
				{
					xs[i] = 0;
					
					width = Math.max(width, lws[line]);
					line++;
					
					// lws starts at parse's line count, and wrapping can add lines; length 3 grows
					// to 3*13/10+1 = 4.
					if (line >= lws.length) lws = resized(lws, lws.length * 13/10 + 1);
					lws[line] = partW;
                    firstPart = lws[line] < 0.01;

					types[i] |= WRAP_NL;
				}
				else 
				{
					xs[i] = lws[line] + lastSpace;
					lws[line] += lastSpace + partW;
                    firstPart = lws[line] < 0.01;
				}

                lastSpace = spaces[i];
			}
			else
			{
                // Without wrapping, whole parts are measured with trailing spaces included and
                // only NEWLINE breaks lines.
                float partW = p.measureText(displayText, parts[i], parts[i+1]);
                if ((types[i] & NEWLINE) > 0)
                {
                    width = Math.max(width, lws[line]);
                    line++;

                    if (line >= lws.length) lws = resized(lws, lws.length * 13/10 + 1);
                    lws[line] = partW;

                    xs[i] = 0;
                }
                else
                {
                    xs[i] = lws[line];
                    lws[line] += partW;
                }
			}

			//if we have a line
			if ((types[i] & HLINE) > 0)
			{
				// newline + just a bit of padding then that again to space after the hline
                currLineOffs += 2 * linePad;

                float ypos = line;
                ypos = (lineH*ypos + currLineOffs - linePad + p.descent());

                hlineCache[currHline] = ypos;
                ++currHline;
			}
		}
		
		//if we end with a line, don't make room for the next one
		if ((types[numParts - 1] & HLINE) > 0)
			--line;
		
		width = Math.max(width, lws[line]);
		// Height is one lineH per line plus 2*linePad per rule.
		height = (lineH*(line+1)) + currLineOffs;

        cleanupPaint(p);

		//flip lines for rtl text
		line = 0;
		int currStart = 0;
		// The starting direction comes from the first strong character of the whole text.
		int lineDir = getDir(displayText, 0, displayText.length());

		while (currStart < numParts)
		{
			int endOfLine = findNext(NEWLINE | WRAP_NL, types, currStart+1, numParts);

			// At a hard line start, the direction is taken from the whole logical line up to the
			// next NEWLINE, across its wrapped pieces, and kept for those pieces; a line with no
			// strong character keeps the previous direction.
			if ((types[currStart] & NEWLINE) != 0)
			{
				//empty line?
				int endOfFullLine = endOfLine;
				if ((types[endOfFullLine] & NEWLINE) == 0)
					endOfFullLine = findNext(NEWLINE, types, endOfLine, numParts);
				
				//use the direction from the line we are reversing, kept for the wrapped lines that follow
				int newDir = getDir(displayText, parts[currStart], parts[endOfFullLine]);
				if (newDir != 0) lineDir = newDir;
			}
			
			// Parts currStart to endOfLine-1 form one visual line, and line tracks the matching
			// lws entry.
			if (lineDir < 0)
				findLTRinRTL(currStart, endOfLine-1, lws[line], spaces);
			else
				findRTLinLTR(currStart, endOfLine-1, lws[line], spaces);
			
			currStart = endOfLine;
			line++;
		}
	}
	
	/**
	 * Scans a left-to-right line for stretches of right-to-left parts and mirrors each in place.
	 * Neutral parts join a stretch they fall inside, so spaces between two right-to-left words
	 * flip with them. A stretch is flipped when a left-to-right part follows it, ending at that
	 * part's x minus the preceding space.
	 */
	private void findRTLinLTR(final int start, final int end, final float lineW, float[] spaces)
	{
		int leftStart = start;
		int currDir = 1;
		
		for (int i = start; true; ++i)
		{
			if (i > end) break;

			int dir = getDir(displayText, parts[i], parts[i+1]);
			
			if (dir < 0)
			{
				if (currDir != dir)
				{
					leftStart = i;
					currDir = dir;
				}
				
				continue;
			}
			if (dir > 0)
			{
				//if we switched directions
				if (dir != currDir)
					flipSection(xs, leftStart, i-1, xs[i], -spaces[i-1]);
				
				currDir = dir;
				leftStart = i;
				
				continue;
			}

			// A neutral part outside a right-to-left stretch marks where the next stretch may
			// start.
			if (currDir < 0) continue;
			
			leftStart = i;
		}
		
		// A stretch that runs to the end of the line is flipped against the line's right edge.
		if (currDir < 0)
			flipSection(xs, leftStart, end, spaces[end] + lineW, -spaces[end]);
	}
	
	//from the right side of the section, moves each element to the right side of the one to its left
	private static void flipSection(final float[] xs, int left, int right, float rightSide, float spaceOffs)
	{
		//position of first part
		float pos = xs[left] + spaceOffs;
		
		//handle each part
		for (int j = right; j >= left; --j)
		{
			//hold where it's at and set the new position
			float orig = xs[j];
			// Example: xs 0, 10, 25 with rightSide 40 (widths 10, 15, 15) become 30, 15, 0, so the
			// last part now sits first on the left.
			xs[j] = pos;
			
			//set next position
			pos = pos + (rightSide - orig);	
			
			//hold current right side
			rightSide = orig;
		}
	}


	/**
	 * Places a right-to-left line from the right edge leftward: each right-to-left or neutral part
	 * goes at the current rightSide minus its width. A left-to-right stretch keeps its inner order
	 * and is moved as a block to the left of what precedes it once right-to-left text resumes, or
	 * to x 0 if the line ends in it.
	 */
	private void findLTRinRTL(final int start, final int end, final float lineW, float[] spaces)
	{
		float rightSide = lineW;
		int currDir = -1;
		int ltrStart = start;
		
		for (int i = start; true; ++i)
		{
			if (i > end) break;

			int dir = getDir(displayText, parts[i], parts[i+1]);

            // A part's width is the next part's x minus its own, or the line width for the last
            // part.
            float rightX = (i != end) ? xs[i+1] : lineW;
			
			if (dir < 0)
			{
				// i is past start here, because currDir only turns positive after an earlier part,
				// so spaces[i-1] exists.
				if (dir != currDir)
				{
					//subtract the difference from the rightx from the previous section
					rightSide -= (xs[i] - xs[ltrStart]);
					float offs = rightSide - xs[ltrStart] + spaces[i-1];
					
					//offset all previous items
					for (int j = ltrStart; j < i; ++j)
						xs[j] += offs;
				}
				
				//offset current part	
				rightSide -= (rightX - xs[i]);					
				xs[i] = rightSide - ((i != end) ? 0 : spaces[end]);
			}
			else if (dir > 0)
			{					
				if (dir != currDir)
					ltrStart = i;
			}
			else
			{
				// A neutral part inside a left-to-right stretch stays with that stretch.
				if (currDir > 0) continue;
				
				//offset current part	
				rightSide -= (rightX - xs[i]);					
				xs[i] = rightSide - ((i != end) ? 0 : spaces[end]);
			}
			
			if(dir != 0)
				currDir = dir;
		}
		
		if (currDir > 0)
		{
			float offs = -xs[ltrStart];
						
			//offset current part	
			for (int j = ltrStart; j <= end; ++j)
				xs[j] += offs;	
		}
	}
		
	/**
	 * Returns the first index in [start, end) whose type has a bit of mask set, or end if none
	 * does.
	 */
	private static int findNext(int mask, int[] types, int start, int end)
	{
		int i;
		
		for (i = start; i < end; ++i)
		{
			if ((types[i] & mask) != 0)
				break;
		}
		
		return i;
	}

	/**
	 * Maps Unicode directionality to -1 for strong right-to-left, 1 for strong left-to-right and 0
	 * for all other classes.
	 */
	public static int getDir(int c)
	{
		int dir = Character.getDirectionality(c);
		if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
			dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
			dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
			dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
			return -1;

		if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT ||
			dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
			dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE)
			return 1;

		return 0;
	}

    	
	/**
	 * Same mapping for a char; the string version below uses this one.
	 */
	public static int getDir(char c)
	{
		int dir = Character.getDirectionality(c);
		if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
			dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
			dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
			dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
			return -1;
		
		if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT || 
			dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
			dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE)
			return 1;

		return 0;
	}
	
	//falls back to the direction of the default locale's display name
	public static int getDir(String s, int start, int end)
	{
		int dir;
		// Returns the direction of the first strong character in the range.
		for (int i = start; i < end; ++i)
		{
			if (getDir(s.charAt(i)) != 0)
			{
				dir = getDir(s.charAt(i));
				return dir;
			}
		}
		
		dir = getDir(Locale.getDefault().getDisplayName().charAt(0));
		return dir;
	}

	private static Random rand = new Random();
	
	//get random letter between strt (inclusive) and end (exclusive)
	public char getRndmChar(int strt, int end)
	{
		// Uniform over [strt, end); end must exceed strt, since nextInt needs a positive bound.
		int which = rand.nextInt(end - strt);
		return (char)(strt+which);
	}

	//use: compute the sum, and choose a random number between 0 and that sum. iterate weights, subtracting from the
	//	random number each time, and choose the letter when the random number is less than the weight
	
	public static final int[] weights = 
	{
		9,3,5,4,12,2,3,4,8,1,2,6,4,7,8,4,1,8,6,7,4,2,2,1,2,1
	};
	
	/**
	 * Example: a draw of 10 is not below weights[0] (9), becomes 1, and is below weights[1] (3),
	 * so 'b' is returned; the weights sum to 116, so every draw ends inside the loop.
	 */
	public char getRndmLower()
	{
		int which = rand.nextInt(116); //116 is the sum of weights array
		
		for (int i = 0; i < 26; ++i)
		{
			if (weights[i] > which)
				return (char)((int)'a' + i);
			
			which -= weights[i];
		}
		
		//We should never get to this point, but return e just in case we do
		return 'e';
	}
	
	/**
	 * Replaces each ASCII digit, uppercase letter and lowercase letter in text with a random one
	 * of the same kind, lowercase by weight; markup and other characters are kept, so styles and
	 * lines survive.
	 */
	public void obfuscate()
	{
		StringBuilder txt = new StringBuilder(text);

		for (int i = 0; i < txt.length(); ++i)
		{
			if (txt.charAt(i) > '/' && txt.charAt(i) < ':') //characters 0-9
				txt.setCharAt(i, getRndmChar('0', ':'));
			else if (txt.charAt(i) > '@' && txt.charAt(i) < '[') //characters A-Z
				txt.setCharAt(i, getRndmChar('A', '['));
			else if (txt.charAt(i) > '`' && txt.charAt(i) < '{') //characters a-z
				txt.setCharAt(i, getRndmLower());
		}
		
		// The result goes through set, so the parts are rebuilt and calculate must run again.
		String tmp = txt.toString();
		
		//now that it's obfuscated, set it, which will parse it all
		set(tmp);
	}
}
