/*
 * Builds a two-column popup menu from a table of string resource ids and places it horizontally
 * centred on a point relative to a parent view. showMenu creates a fresh ColumnList each time and
 * stores the callback, so buildButton depends on showMenu having run first. A tap dismisses the
 * shared PopupWindow and reports the item as (row index, item index within that row).
 */
package com.calbenix.diagram;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calbenix.ui.Utils;
import com.calbenix.ui.widget.ColumnList;

public class MiscMenu {

  public static interface Callback {
    boolean onMiscMenuItemSelected(int group, int id);
  }

  Context context;
  Callback callback;
  ColumnList popupView;
  private final PopupWindow window;

  public MiscMenu(Context ctx) {
    context = ctx;
    popupView = null;
    // One window is created per MiscMenu and reused by every showMenu call, which only swaps its
    // content view.
    window = new PopupWindow(ctx);
    // Dismiss when touched outside the popup.
    window.setTouchInterceptor(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // ACTION_OUTSIDE reaches this listener only because showMenu sets the window
        // outside-touchable; returning false lets every other touch reach the menu items.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
          window.dismiss();
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Dismisses before calling back so the handler can open another window or menu; the callback's
   * boolean result is ignored.
   */
  private void itemSelected(int cat, int id) {
    window.dismiss();
    if (callback != null) callback.onMiscMenuItemSelected(cat, id);
  }

  public View buildButton(int id, final int cat, final int i) {
    // popupView must already hold the ColumnList made by showMenu, or this dereference fails.
    TextView tb = (TextView) popupView.defaultMenuItem(id);
    tb.setText(id);
    tb.setSingleLine();
    tb.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View v){
        itemSelected(cat, i);
      }
    });
    return tb;
  }

  /**
   * Each data row is one block: element 0 is the header string id and the rest are item string
   * ids. For {{H1, A, B}, {H2, C}}, tapping C reports (1, 0) because item indexes skip the header.
   */
  public void showMenu(View parent, int[][] data, Callback c, int xOff, int yOff) {
    callback = c;
    popupView = new ColumnList(context);
    popupView.setMaxColumns(2);

    // Each row of data: header resource first, then item resources.
    for (int i = 0; i < data.length; i++) {
      popupView.addBlock(popupView.defaultHeader(data[i][0]));
      for (int j = 1; j < data[i].length; j++) {
        popupView.addItem(buildButton(data[i][j], i, j-1), i);
      }
    }

    window.setTouchable(true);
    window.setFocusable(true);
    window.setOutsideTouchable(true);
    window.setContentView(popupView);

    int[] pos = new int[2];
    // The popup is measured before showing so its width can centre it. With the parent at x=100,
    // xOff=50 and listW=300, the left edge lands at 100+50-150=0.
    parent.getLocationOnScreen(pos);
    int appW = Utils.getAppSize(context)[0];
    // Column layout is limited to the app width minus 40 px.
    popupView.setReferenceWidth(appW-40);
    popupView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    int listW = popupView.getMeasuredWidth();

    window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    window.showAtLocation(parent, 0, pos[0]+xOff-(listW/2), pos[1]+yOff);
  }
}
