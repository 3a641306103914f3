/*
 * Wraps a multi-line EditText with a row of formatting buttons that insert text markers around or
 * at the current selection. The buttons to build are a bit mask read from a layout attribute
 * string in readProperties, and it must be read before init builds the bar. The bar stays hidden
 * until the field gains focus, and it is hidden again when the field loses focus or setEnabled
 * runs. onClick rewrites the whole text and shifts the selection so it still covers the same
 * characters. The field's own saved state travels nested inside SavedState.
 */
package com.calbenix.diagram.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calbenix.diagram.R;
import com.calbenix.ui.Utils;

/**
 * One instance handles clicks from every toolbar button and focus changes from the field.
 */
public class BlockEditText extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
    EditText field;
    LinearLayout buttonBar;
    View spacer;

    /**
     * Each button stays null unless its bit is set in buttonMask when init runs, so onClick never
     * matches a button that was not built.
     */
    Button boldBut = null;
    Button underBut = null;
    Button italicBut = null;
    Button escBut = null;
    Button hlineBut = null;
    Button numberBut = null;
    Button helpBut=null;

    /**
     * The flags are distinct powers of two so they can be combined in buttonMask and tested with a
     * bitwise AND.
     */
    final static private int B_BOLD = 1;
    final static private int B_UNDERLINE = 2;
    final static private int B_ITALIC = 4;
    final static private int B_ESC = 8;
    final static private int B_HLINE = 16;
    final static private int B_NUMBER = 32;
    final static private int B_HELP = 64;

    /**
     * Without a layout attribute the bar has bold, italic, underline, escape and help, but no
     * horizontal-line or number button.
     */
    int buttonMask = B_BOLD | B_ITALIC | B_UNDERLINE | B_ESC | B_HELP;

    public BlockEditText(Context context) {
        super(context);
        init(context);
    }

    public BlockEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Properties are read before init because init creates buttons from buttonMask; in the
        // other order the default bar would be built.
        final TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.com_calbenix_diagram_widget_BlockEditText);
        readProperties(styles);
        styles.recycle();

        init(context);
    }

    /**
     * Scans only the attributes actually set. When the index-0 attribute is present, buttonMask is
     * reset to 0 and each known character sets one flag, so "B?" gives bold and help only. Unknown
     * characters are skipped, repeats change nothing, and a null string leaves no buttons.
     */
    public void readProperties(TypedArray styles) {
        final int n = styles.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = styles.getIndex(i);

            switch (attr) {
                // button list attribute, one character per button
                case 0:
                    buttonMask = 0;

                    String tmp = styles.getString(attr);
                    if (tmp != null) {
                        for (int c = 0; c < tmp.length(); c++) {
                            switch (tmp.charAt(c)) {
                                case 'U':
                                    buttonMask |= B_UNDERLINE;
                                    break;
                                case 'B':
                                    buttonMask |= B_BOLD;
                                    break;
                                case 'I':
                                    buttonMask |= B_ITALIC;
                                    break;
                                case '\\':
                                    buttonMask |= B_ESC;
                                    break;
                                case '-':
                                    buttonMask |= B_HLINE;
                                    break;
                                case '#':
                                    buttonMask |= B_NUMBER;
                                    break;
                                case '?':
                                    buttonMask|=B_HELP;
                                    break;
                            }
                        }
                    }
            }
        }
    }

    /**
     * Creates a button labelled txt that reports clicks to this view and appends it to the bar, 60
     * wide as converted by Utils.sp2pxI. Buttons therefore appear in call order.
     */
    private Button makeBut(Context context, String txt){
        Button out;
        out=new Button(context);
        out.setOnClickListener(this);
        out.setText(txt);
        buttonBar.addView(out, new LinearLayout.LayoutParams(Utils.sp2pxI(60, this), LayoutParams.WRAP_CONTENT));

        return out;
    }
    /**
     * Must run after buttonMask is final. Buttons go into the bar in the fixed order B, I, U,
     * backslash, line, #, ?, whatever order the attribute characters had, and the field sits above
     * the bar.
     */
    public void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        //====Buttons====
        buttonBar = new LinearLayout(context);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        if((buttonMask&B_BOLD)>0){
            boldBut=makeBut(context,"B");
        }
        if((buttonMask&B_ITALIC)>0){
            italicBut=makeBut(context,"I");
        }
        if((buttonMask&B_UNDERLINE)>0){
            underBut=makeBut(context,"U");
        }
        if((buttonMask&B_ESC)>0){
            escBut=makeBut(context,"\\");
        }
        if((buttonMask&B_HLINE)>0){
            hlineBut=makeBut(context,"\u2015");
        }
        if((buttonMask&B_NUMBER)>0){
            numberBut=makeBut(context,"#");
        }
        if((buttonMask&B_HELP)>0){
            helpBut=makeBut(context,"?");
        }

        spacer = new View(context);
        // Hidden until the field gains focus; see onFocusChange.
        buttonBar.setVisibility(View.GONE);
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1.0f;

        //====Edit Field====
        field = new EditText(context);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        field.setText("");
        // Focus changes on the field drive the bar's visibility.
        field.setOnFocusChangeListener(this);
        addView(field, params);

        addView(buttonBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addTextChangedListener(TextWatcher watcher) {
        field.addTextChangedListener(watcher);
    }

    public String getText() {
        return field.getText().toString();
    }

    public void setText(String txt) {
        field.setText(txt);
        field.invalidate();
    }

    public void selectAll() {
        field.selectAll();
    }

    /**
     * Besides enabling or disabling the field, this always hides the bar and drops the field's
     * focus. Even after enabling, the bar returns only when the field is focused again.
     */
    public void setEnabled(boolean yes) {
        super.setEnabled(yes);
        field.setEnabled(yes);

        buttonBar.setVisibility(GONE);
        field.clearFocus();

        field.invalidate();
    }

    /**
     * Returns a new string with chars on both sides of start..end; e.g. "abc", 1, 2, "**" gives
     * "a**b**c". The indices need 0 <= start <= end <= length, or substring throws.
     */
    public String insertAround(String txt, int start, int end, String chars) {
        return txt.substring(0, start) + chars + txt.substring(start, end) + chars + txt.substring(end);
    }

    /**
     * Inserts chars before position pos; e.g. "abc", 1, "#" gives "a#bc".
     */
    public String insertAt(String txt, int pos, String chars) {
        return txt.substring(0, pos) + chars + txt.substring(pos);
    }

    public void onClick(View v) {
        int selStart = field.getSelectionStart();
        int selEnd = field.getSelectionEnd();

        // A negative value means the field reports no selection, and a reversed range is refused
        // too. The substring calls below therefore only get ordered indices.
        if (selStart < 0 || selEnd < 0 || selEnd < selStart) return;

        String txt = field.getText().toString();
        // Clamped to the text length so substring cannot run past the end.
        if (selEnd > txt.length()) selEnd = txt.length();

        if (v == boldBut) {
            field.setText(insertAround(txt, selStart, selEnd, "**"));
            // The selection moves past the two leading marker characters so it covers the same
            // text. For "abc" with 1..2 selected, the result "a**b**c" gets selection 3..4, which
            // is still "b".
            field.setSelection(selStart + 2, selEnd + 2);
        } else if(v==italicBut){
            field.setText(insertAround(txt, selStart, selEnd, "''"));
            field.setSelection(selStart + 2, selEnd + 2);
        } else if(v==underBut){
            field.setText(insertAround(txt, selStart, selEnd, "__"));
            field.setSelection(selStart + 2, selEnd + 2);
        } else if(v==escBut){
            // A single backslash goes before the selection start, and the selection shifts by one
            // to keep covering the same characters.
            field.setText(insertAt(txt, selStart, "\\"));
            field.setSelection(selStart + 1, selEnd + 1);
        } else if(v==hlineBut){
            // The line goes after the selection end, with a leading newline only when that point
            // is not already at a line start. E.g. "ab" with selEnd 2 becomes "ab\n----\n" and the
            // cursor lands at 6 + 2 = 8, just past the insert.
            String tmp="\n----\n";
            if(selEnd==0 || txt.charAt(selEnd-1)=='\n'){
                tmp="----\n";
            }
            field.setText(insertAt(txt, selEnd, tmp));
            field.setSelection(tmp.length() + selEnd, tmp.length() + selEnd);
        } else if(v==numberBut){
            field.setText(insertAt(txt, selStart, "#"));
            field.setSelection(selStart + 1, selEnd + 1);
        } else if(v==helpBut){
            showHelp();
        }
    }

    public void showHelp(){

    }

    /**
     * The bar is visible only while the field holds focus, since only the field has this listener
     * attached.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            buttonBar.setVisibility(VISIBLE);
        } else {
            buttonBar.setVisibility(GONE);
        }
    }

    /**
     * Carries the inner EditText's saved state alongside this layout's own state, so the field is
     * restored together with this view.
     */
    static class SavedState extends BaseSavedState {
        Parcelable editState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read in the same order writeToParcel writes; the two methods must stay in step.
            this.editState = in.readParcelable(null);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(editState, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * The field's state is nested here so onRestoreInstanceState can hand it back to the field.
     */
    protected Parcelable onSaveInstanceState() {
        Parcelable out = super.onSaveInstanceState();
        SavedState s = new SavedState(out);

        s.editState = field.onSaveInstanceState();

        return s;
    }

    protected void onRestoreInstanceState(Parcelable state) {
        // A state not built by onSaveInstanceState here goes straight to the superclass, and the
        // field is left untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());

        field.onRestoreInstanceState(s.editState);
    }
}
