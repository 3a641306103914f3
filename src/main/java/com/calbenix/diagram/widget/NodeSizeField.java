/*
 * Button that shows a node's width and height as text and, when clicked, opens a dialog to edit
 * them. The dialog has a Preview that resizes a copy of the node style by dragging, an aspect
 * spinner and two sliders. All three write into PopupView.tmpSize and keep each other in step. OK
 * copies tmpSize into nodeSize and notifies the OnNodeSizeChangeListener with fromUser true;
 * Cancel drops the edit, and the next opening reloads from nodeSize. setStyle must be called
 * before the first popup, and a StylePreview must exist before any Preview so that
 * StylePreview.settings is set.
 */
package com.calbenix.diagram.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.R;
import com.calbenix.nodecore.DiagramRenderer;
import com.calbenix.nodecore.DiagramView;
import com.calbenix.nodecore.StandardRenderer;
import com.calbenix.nodecore.ViewTransform;
import com.calbenix.nodecore.node.NodeStyle;
import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.NumberSlider;

public class NodeSizeField extends Button
{
    /**
     * Draws a node style at a size that a drag changes, optionally held to an aspect ratio, and
     * reports each change to its listener. PAD, SCALE, DAMPING and the Paint are static, so every
     * Preview shares them and each init() rewrites them.
     */
    public static class Preview extends View
    {
        public static float PAD = 0;
        public static float SCALE = 0;
        public static Paint p = new Paint();
        private DiagramView.DrawContext draw;
        private DiagramRenderer rend;

        public static interface OnPreviewChangeListener
        {
            public void previewChanged(View v, float x, float y);
        }

        OnPreviewChangeListener listener = null;
        NodeStyle ns = null;
        public static float DAMPING = .5f;

        /**
         * These hold the touch point and the size at ACTION_DOWN, and the size being edited. curr
         * is what onDraw renders and what listeners receive.
         */
        float[] down = {0, 0};
        float[] orig = {0, 0};
        float[] curr = {0, 0};

        public Preview(Context context)
        {
            super(context);
            init();
        }

        public Preview(Context context, AttributeSet attr)
        {
            super(context, attr);
            init();
        }

        public void init()
        {
            // StylePreview.settings must be non-null here; the preview pads by half of its
            // padding.
            PAD = StylePreview.settings.STYLE_PADDING / 2;
            SCALE = StylePreview.settings.SCALE;
            ns = new NodeStyle(true);
            p.setColor(DiagramView.theme.getColor(DiagramView.Theme.TEXT));
            p.setTextSize(Utils.sp2px(16, this));
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            p.setAntiAlias(true);
            rend = new StandardRenderer();
            int bgCol = DiagramApp.getActiveDiagram().diagram.bgColor;
            // The DrawContext starts without a canvas; onDraw attaches one only for the length of
            // a draw.
            draw = new DiagramView.DrawContext(null, new ViewTransform(), bgCol);
        }

        public void setOnPreviewChangeListener(OnPreviewChangeListener l)
        {
            listener = l;
        }

        /**
         * The hint text is drawn until the first drag move clears it.
         */
        boolean showMsg = true;
        /**
         * Drawing area inside PAD on each side, replaced in onSizeChanged once the view has a real
         * size.
         */
        float W = 10;
        float H = 10;
        /**
         * Holds one of the ASP_ constants. PopupView passes the spinner position straight in, so
         * the spinner entries must follow this order.
         */
        int aspectMode = 0;
        float targetAspect = 1;
        public static final int ASP_FREE = 0;
        public static final int ASP_SQUARE = 1;
        public static final int ASP_GOLD = 2;
        public static final int ASP_LOCK = 3;
        public static final int ASP_IMAGE = 4;

        /**
         * Works on a temporary copy, so dragging never changes the caller's style; with
         * dynamicName the copy's name is rebuilt as its default text. defaultSize gets its own
         * array, which onDraw overwrites on every frame.
         */
        public void setStyle(NodeStyle style, boolean dynamicName)
        {
            ns = style.tempCopy(dynamicName);
            if (dynamicName)
            {
                ns.name = ns.buildDefaultText(0);
            }
            ns.defaultSize = new float[]{curr[0], curr[1]};
            ns.fixedAspect = false;
        }


        @Override
        public void onSizeChanged(int w, int h, int ow, int oh)
        {
            super.onSizeChanged(w, h, ow, oh);
            if (w != ow || h != oh)
            {
                W = w - PAD * 2;
                H = h - PAD * 2;
            }
        }

        /**
         * Sets the target ratio (width / height) for the mode and grows curr to match it. With
         * callback true it reports the result, so PopupView's sliders and tmpSize follow. ASP_FREE
         * leaves targetAspect as it was, but applyAspect ignores it in that mode. ASP_LOCK takes
         * the current ratio, so curr does not change.
         */
        public void setAspectMode(int mode, boolean callback)
        {
            aspectMode = mode;
            if (mode == ASP_SQUARE)
            {
                targetAspect = 1;
            }
            else if (mode == ASP_GOLD)
            {
                targetAspect = 1.618f;
            }
            else if (mode == ASP_LOCK)
            {
                targetAspect = curr[0] / curr[1];
            }
            else if (mode == ASP_IMAGE)
            {
                targetAspect = ns.bgFill.img.aspect();
            }
            applyAspect(curr);
            if (callback && listener != null)
            {
                listener.previewChanged(this, curr[0], curr[1]);
            }
            invalidate();
        }

        /**
         * Changes dims in place and only ever grows a side. If dims is wider than the target, the
         * height is raised to width / target; otherwise the width is raised to height * target.
         * For example, 100x40 at target 1 becomes 100x100, and 50x50 at target 1.618 gets a width
         * of 80.9.
         */
        public void applyAspect(float[] dims)
        {
            if (aspectMode != ASP_FREE)
            {
                float currAsp = dims[0] / dims[1];
                if (currAsp > targetAspect)
                {
                    dims[1] = dims[0] / targetAspect;
                }
                else
                {
                    dims[0] = dims[1] * targetAspect;
                }
            }
        }

        public void setNodeSize(float x, float y)
        {
            curr[0] = x;
            curr[1] = y;
            invalidate();
        }

        /**
         * Returns true for every event so that move and up events keep arriving after the down.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e)
        {
            super.onTouchEvent(e);
            switch(e.getAction())
            {
                // Later moves are measured from this touch point and starting size, not from the
                // previous move.
                case MotionEvent.ACTION_DOWN:
                    down[0] = e.getX(0);
                    down[1] = e.getY(0);
                    orig[0] = curr[0];
                    orig[1] = curr[1];
                    break;
                case MotionEvent.ACTION_UP:
                // On up or cancel the final size is reported once more.
                case MotionEvent.ACTION_CANCEL:
                    if (listener != null)
                    {
                        listener.previewChanged(this, curr[0], curr[1]);
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float x = e.getX(0);
                    float y = e.getY(0);

                        // Free mode adds half the drag distance (DAMPING) to each side and keeps
                        // each side at least 2. From 50x30, a drag of dx 20, dy -10 gives 60x25.
                        if (aspectMode == ASP_FREE)
                        {
                            curr[0] = orig[0] + (x - down[0]) * DAMPING;
                            curr[1] = orig[1] + (y - down[1]) * DAMPING;
                            if (curr[0] < 2)
                            {
                                curr[0] = 2;
                            }
                            if (curr[1] < 2)
                            {
                                curr[1] = 2;
                            }
                        }
                        else
                        {
                            // In a fixed-aspect mode the diagonal (dx + dy) / 4 is the height
                            // change, and width changes by targetAspect times that. dx 40, dy 40
                            // at target 2 adds 20 to height and 40 to width. Neither side goes
                            // below 2; the smallest size keeps the aspect.
                            float mag = (x - down[0] + (y - down[1])) / 4;
                            if (targetAspect < 0)
                            {
                                mag /= targetAspect;
                            }
                            curr[0] = orig[0] + (targetAspect * mag);
                            curr[1] = orig[1] + (mag);
                            if (curr[0] < 2 || curr[1] < 2)
                            {
                                curr[0] = Math.max(2, 2 * targetAspect);
                                curr[1] = curr[0] / targetAspect;
                            }
                        }

                    // Every move reports the size, so the sliders follow the drag as it happens.
                    if (listener != null)
                    {
                        listener.previewChanged(this, curr[0], curr[1]);
                    }
                    showMsg = false;
                    invalidate();
                    break;
            }
            return true;
        }

        @Override
        public void onDraw(Canvas canvas)
        {
            // The background follows the active diagram on every draw.
            int bgCol = DiagramApp.getActiveDiagram().diagram.bgColor;

            canvas.drawColor(bgCol);

            // Copying curr into the style copy's default size makes the renderer draw the node at
            // the edited size.
            ns.defaultSize[0] = curr[0];
            ns.defaultSize[1] = curr[1];

            draw.canvas = canvas;
            draw.bgColor = bgCol;
            rend.drawNodeStyle(draw, ns, PAD, PAD, W, H, SCALE);
            // The canvas is dropped after drawing, so draw does not keep this frame's Canvas.
            draw.canvas = null;

            if (showMsg)
            {
                Context ctx = getContext();
                // The hint is centred across the drawing area, one text height plus 8 sp down from
                // the top.
                canvas.drawText(ctx.getResources().getString(R.string.drag_adjust_size), W / 2 + PAD, p.getTextSize() + Utils.sp2px(8, this), p);
            }
        }
    }

    /**
     * Dialog content for one NodeSizeField. build() creates the views once, and init() reloads
     * tmpSize, the preview and the sliders from the field's committed size each time the dialog
     * reopens. Edits stay in tmpSize until apply().
     */
    public class PopupView extends LinearLayout implements NumberSlider.OnValueChangeListener, Preview.OnPreviewChangeListener, AdapterView.OnItemSelectedListener
    {
        Dialog win;
        LinearLayout aspectBlock;
        Spinner aspectSelect;
        NumberSlider xSlider;
        NumberSlider ySlider;
        Preview pview;
        Button okBut;
        /**
         * Working size of the dialog. It is still 0x0 during build(), so the preview gets its real
         * size only in init().
         */
        float[] tmpSize = {0, 0};

        public PopupView(Context context)
        {
            super(context);
            build(context);
            init();
        }

        public void init()
        {
            // The aspect mode and spinner choice are not reset here, so they carry over from the
            // previous opening.
            tmpSize[0] = nodeSize[0];
            tmpSize[1] = nodeSize[1];

            // The style is copied into the preview again, so changes made to it since the last
            // opening show up.
            pview.setStyle(style, dynamicName);
            pview.setNodeSize(tmpSize[0], tmpSize[1]);

            xSlider.setValue(tmpSize[0]);
            ySlider.setValue(tmpSize[1]);
        }

        public void build(Context ctx)
        {
            setOrientation(VERTICAL);

            pview = new Preview(ctx);
            addView(pview, LayoutParams.MATCH_PARENT, (int)Utils.sp2pxI(220, this));
            pview.setStyle(style, dynamicName);
            pview.setNodeSize(tmpSize[0], tmpSize[1]);

            aspectBlock = new LinearLayout(ctx);
            aspectBlock.setOrientation(HORIZONTAL);
            addView(aspectBlock, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            TextView aspLabel = new TextView(ctx);
            aspLabel.setText(ctx.getResources().getString(R.string.aspect_));
            aspectBlock.addView(aspLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            aspectSelect = new Spinner(ctx);
            aspectBlock.addView(aspectSelect, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            aspectSelect.setOnItemSelectedListener(this);

            // Styles with an image fill bind the aspect_select_img array instead of aspect_select.
            // Either way, the chosen position is used as the Preview mode.
            if (style.bgFill.isImage())
            {
                Utils.bindSpinner(aspectSelect, R.array.aspect_select_img, ctx);
            }
            else
            {
                Utils.bindSpinner(aspectSelect, R.array.aspect_select, ctx);
            }

            xSlider = new NumberSlider(ctx, 10f, 200f, 1f, 4, 1, nodeSize[0]);
            ySlider = new NumberSlider(ctx, 10f, 200f, 1f, 4, 1, nodeSize[1]);

            addView(xSlider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addView(ySlider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


            xSlider.setOnValueChangeListener(this);
            ySlider.setOnValueChangeListener(this);
            pview.setOnPreviewChangeListener(this);
        }

        /**
         * Commits the working size to the field, notifies its listener with fromUser true, then
         * updates the button text.
         */
        public void apply()
        {
            nodeSize[0] = tmpSize[0];
            nodeSize[1] = tmpSize[1];

            if (mNodeSizeListener != null)
            {
                mNodeSizeListener.onNodeSizeChanged(nodeSize[0], nodeSize[1], NodeSizeField.this, true);
            }

            refreshText();
        }

        /**
         * Only user moves count. The moved slider sets its own side; in a fixed aspect mode the
         * other side is derived and its slider moved. For example, at target 2 an x of 100 gives a
         * height of 50. The preview then shows the new size.
         */
        @Override
        public void onValueChanged(float value, boolean fromUser, View v)
        {
            if (fromUser)
            {
                if (v == xSlider)
                {
                    tmpSize[0] = xSlider.getValue();
                }
                else if (v == ySlider)
                {
                    tmpSize[1] = ySlider.getValue();
                }

                if (pview.aspectMode != Preview.ASP_FREE)
                {
                    if (v == xSlider)
                    {
                        tmpSize[1] = tmpSize[0] / pview.targetAspect;
                        ySlider.setValue(tmpSize[1]);
                    }
                    else if (v == ySlider)
                    {
                        tmpSize[0] = tmpSize[1] * pview.targetAspect;
                        xSlider.setValue(tmpSize[0]);
                    }
                }

                pview.setNodeSize(tmpSize[0], tmpSize[1]);
            }
        }

        /**
         * Preview drags and aspect changes arrive here and become the working size and the slider
         * positions.
         */
        @Override
        public void previewChanged(View v, float w, float h)
        {
            xSlider.setValue(w);
            ySlider.setValue(h);
            tmpSize[0] = w;
            tmpSize[1] = h;
        }

        /**
         * The spinner position is used as the aspect mode. The callback sends the adjusted size
         * back through previewChanged.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
        {
            pview.setAspectMode(pos, true);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {

        }
    }

    private OnNodeSizeChangeListener mNodeSizeListener = null;

    //========== EXTERNAL CALLBACKS

    public static interface OnNodeSizeChangeListener
    {
        void onNodeSizeChanged(float w, float h, View v, boolean fromUser);
    }

    public void setOnNodeSizeChangeListener(OnNodeSizeChangeListener l) {mNodeSizeListener = l;}

    //=======================================
    public static String urarrow = "";

    public NodeSizeField(Context context)
    {
        super(context);
        init(context);
    }

    public NodeSizeField(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }


    public NodeSizeField(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Committed size, width then height. Only setNodeSize, apply and state restore change it.
     */
    private float[] nodeSize = new float[]{10, 10};

    private void init(Context context)
    {
        // urarrow is static, so every init reloads the one shared string that refreshText appends.
        urarrow = context.getResources().getString(R.string.urarr);
        refreshText();
    }

    private PopupView popupView = null;
    private Dialog dlog = null;

    private NodeStyle style = null;
    /**
     * Passed with style to the preview copy and saved with instance state; the style itself is not
     * saved.
     */
    private boolean dynamicName = false;

    public void setStyle(NodeStyle style, boolean dynamicName)
    {
        this.style = style;
        this.dynamicName = dynamicName;
    }

    private void refreshText()
    {
        // A size of 50x30 gives "50.0x30.0 " followed by urarrow. String.format uses the default
        // locale, so the decimal mark can be a comma.
        setText(String.format("%.1fx%.1f " + urarrow, nodeSize[0], nodeSize[1]));
        invalidate();
    }

    /**
     * Returns a copy, so callers cannot change nodeSize through it.
     */
    public float[] getNodeSize()
    {
        return nodeSize.clone();
    }

    /**
     * out needs at least two entries.
     */
    public void getNodeSize(float[] out)
    {
        out[0] = nodeSize[0];
        out[1] = nodeSize[1];
    }

    /**
     * A null array is ignored. Otherwise the first two entries are taken and the listener is
     * notified with fromUser false; state restore also goes through this path.
     */
    public void setNodeSize(float[] size)
    {
        if (size != null)
        {
            nodeSize[0] = size[0];
            nodeSize[1] = size[1];
            if (mNodeSizeListener != null)
            {
                mNodeSizeListener.onNodeSizeChanged(nodeSize[0], nodeSize[1], NodeSizeField.this, false);
            }
            refreshText();
        }
    }

    /**
     * The view and the dialog are built on the first call and reused after that; later calls only
     * reload the view through init(). Cancel does nothing, which leaves nodeSize unchanged.
     */
    public void showPopup()
    {
        if (popupView == null)
        {
            popupView = new PopupView(getContext());
        }
        else
        {
            popupView.init();
        }

        if (dlog == null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(popupView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    popupView.apply();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {

                }
            });
            dlog = builder.create();
        }

        dlog.show();
        // Once show() has run the window exists, so its soft input mode can be set to keep the
        // keyboard hidden.
        dlog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Lets the superclass run click listeners and returns its result, then opens the dialog.
     */
    @Override
    public boolean performClick()
    {
        boolean res = super.performClick();
        showPopup();
        return res;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }


    /**
     * Parcel layout is the super state, then width, height, and dynamicName as 1 or 0. The Parcel
     * constructor must read in the same order writeToParcel writes.
     */
    static class SavedState extends BaseSavedState
    {
        float sx;
        float sy;
        boolean dynName;

        SavedState(Parcelable superState)
        {
            super(superState);
        }

        private SavedState(Parcel in)
        {
            super(in);
            sx = in.readFloat();
            sy = in.readFloat();
            dynName = in.readInt() > 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            super.writeToParcel(out, flags);
            out.writeFloat(sx);
            out.writeFloat(sy);
            out.writeInt(dynName ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            public SavedState createFromParcel(Parcel in)
            {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size)
            {
                return new SavedState[size];
            }
        };
    }

    /**
     * Android saves state only for views that have an id. Only the size and dynamicName go into
     * the saved state, not the style.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable out = super.onSaveInstanceState();
        NodeSizeField.SavedState s = new NodeSizeField.SavedState(out);
        s.sx = nodeSize[0];
        s.sy = nodeSize[1];
        s.dynName = dynamicName;
        return s;
    }

    /**
     * A state from elsewhere goes straight to super. Our own state restores dynamicName and then
     * the size, which notifies the listener with fromUser false.
     */
    @Override
    public void onRestoreInstanceState(Parcelable p)
    {
        if (!(p instanceof SavedState))
        {
            super.onRestoreInstanceState(p);
        }
        else
        {
            NodeSizeField.SavedState s = (NodeSizeField.SavedState) p;
            super.onRestoreInstanceState(s.getSuperState());
            dynamicName = s.dynName;
            setNodeSize(new float[]{s.sx, s.sy});
        }
    }
}
