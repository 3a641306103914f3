/*
 * A button that shows the chosen font's name, drawn in that font; a click opens a dialog with a
 * font list and an open button. The dialog and its FontView are created on the first click and
 * reused, and they are rebound to this field's two listeners each time. Picking a row makes its
 * position the font id through setFontId, which updates the label and notifies the
 * OnFontPickListener. The open button only forwards onFontAddPicked. The font id survives
 * recreation through SavedState.
 */
package com.calbenix.diagram.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calbenix.diagram.R;
import com.calbenix.nodecore.utils.FontStore;

public class FontField extends Button{
    /**
     * Created by the first showPopup and kept for later clicks.
     */
    private FontView popupView = null;
    /**
     * Used both as the FontStore index and as the row preselected in the popup.
     */
    private int fontId;
    OnFontPickListener listener=null;
    /**
     * Built on the first showPopup; both listeners dismiss it, which works because they only fire
     * once it is shown.
     */
    private Dialog dlog=null;

    /**
     * The dialog's content: a FontList with an open button beneath it, both full width.
     */
    public static class FontView extends LinearLayout{
        FontField cRef=null;
        Dialog dlg;
        FontList fontList;
        Button addBut;
        /**
         * Kept so init can detach and reattach the item listener, and so build can apply listeners
         * that were set earlier.
         */
        AdapterView.OnItemClickListener listener;
        OnClickListener addListen;

        public FontView(Context context) {
            super(context);
            build(context);
        }

        public FontView(Context context, AttributeSet attrs) {
            super(context, attrs);
            build(context);
        }

        public FontView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            build(context);
        }

        /**
         * Stores both listeners and attaches them to the existing children.
         */
        public void setListeners(AdapterView.OnItemClickListener itemListener, OnClickListener clickListener){
            listener=itemListener;
            if(fontList!=null)fontList.setOnItemClickListener(itemListener);

            addListen=clickListener;
            if(addBut!=null)addBut.setOnClickListener(clickListener);
        }

        /**
         * Marks fontId as the current row through performItemClick with the item listener
         * detached, so this preselection neither changes the font nor closes the dialog.
         */
        public void init(int fontId){
            fontList.setOnItemClickListener(null);
            fontList.performItemClick(fontList.getAdapter().getView(fontId, null, null), fontId, 0);
            fontList.setOnItemClickListener(listener);
        }
        public void build(Context ctx){
            fontList = new FontList(ctx);
            setOrientation(LinearLayout.VERTICAL);
            addView(fontList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            fontList.setOnItemClickListener(listener);

            addBut = new Button(ctx);
            addBut.setText(R.string.open__);
            addView(addBut, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            addBut.setOnClickListener(addListen);
        }

        public void setDialog(Dialog dialog){
            dlg=dialog;
        }
    }

    /**
     * A row's position is taken as the font id, and the dialog closes after the field has updated.
     */
    AdapterView.OnItemClickListener pickListen=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
            setFontId(pos);
            dlog.dismiss();
        }
    };

    /**
     * Leaves the font unchanged; it only tells the listener the open button was pressed, then
     * closes the dialog.
     */
    OnClickListener addListen=new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(listener!=null)listener.onFontAddPicked(FontField.this);
            dlog.dismiss();
        }
    };

    public FontField(Context context) {
        super(context);
        init();
    }

    public FontField(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontField(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        fontId=0;
    }

    /**
     * On the first call, the preselection runs before any listener is attached, and on later calls
     * init detaches them itself, so opening never fires pickListen. Once the dialog is shown, the
     * soft keyboard is kept hidden.
     */
    public void showPopup(){
        if(popupView==null){
            popupView=new FontView(getContext());
        }
        popupView.init(fontId);
        if(dlog==null){
            dlog=new Dialog(getContext());
            dlog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlog.setContentView(popupView);
            dlog.setCancelable(true);
        }
        popupView.setDialog(dlog);
        popupView.cRef=this;
        popupView.setListeners(pickListen, addListen);
        dlog.show();
        dlog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Normal click handling and any OnClickListener run first, then the popup opens. The result
     * still reports whether a click listener was called.
     */
    @Override
    public boolean performClick(){
        boolean res=super.performClick();
        showPopup();
        return res;
    }

    public void setOnFontPickListener(OnFontPickListener pickListener){
        listener=pickListener;
    }

    public int getFontId(){
        return fontId;
    }
    /**
     * Used both for user picks and for state restore, so the listener also fires when a saved id
     * is restored.
     */
    public void setFontId(int fontId){
        this.fontId=fontId;
        setTypeface(FontStore.getTypeface(fontId, 0));
        setText(FontStore.getFontPack(fontId).getName());
        invalidate();
        if(listener!=null)listener.onFontPicked(this, fontId);
    }

    public static interface OnFontPickListener{
        public void onFontPicked(View view, int fontId);
        public void onFontAddPicked(View view);
    }

    /**
     * Only the font id is saved; the label and typeface are rebuilt from it on restore.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable out = super.onSaveInstanceState();
        SavedState s = new SavedState(out);
        s.fontId = fontId;
        return s;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());

        // Going through setFontId makes the label, typeface and listener all follow the restored
        // id.
        setFontId(s.fontId);
    }

    static class SavedState extends BaseSavedState {
        int fontId;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Read as one int, in the same order writeToParcel writes it.
            this.fontId = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(fontId);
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
}
