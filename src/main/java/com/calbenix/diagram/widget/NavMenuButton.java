/*
 * Button that opens a popup menu from a menu resource on every click and reports the picked item,
 * together with this button's own id, to one listener. The menu's delete item, when it has one, is
 * hidden and disabled if the delete preference is off or the current document has no valid backing
 * file. setMenuResource must be called before the first click, because menuRes starts at 0.
 */
package com.calbenix.diagram.widget;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.Button;

import com.calbenix.diagram.DiagramApp;
import com.calbenix.diagram.R;

public class NavMenuButton extends Button implements PopupMenu.OnMenuItemClickListener
{
    public interface OnItemPickedListener
    {
        boolean onMenuButtonItemPicked(int menuButtonId, int itemId);
    }

    private int buttonId;
    private int menuRes;
    private OnItemPickedListener listener = null;

    public NavMenuButton(Context context)
    {
        super(context);
        menuRes = 0;
    }

    public NavMenuButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        menuRes = 0;
    }

    public NavMenuButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        menuRes = 0;
    }

    public void setButtonId(int id)
    {
        buttonId = id;
    }

    public void setMenuResource(int res)
    {
        menuRes = res;
    }

    public void setOnItemPickedListener(OnItemPickedListener listen)
    {
        listener = listen;
    }

    /**
     * Calls super first so that click listeners and accessibility still run. Always returns true,
     * because the popup handles the click.
     */
    @Override
    public boolean performClick()
    {
        super.performClick();
        PopupMenu popup = new PopupMenu(getContext(), this);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(menuRes);
        if (!DiagramApp.prefs.SHOW_DELETE_DIAGRAM_ITEM || !DiagramApp.documents.getCurrent().hasValidBackingFile())
        {
            MenuItem delItem = popup.getMenu().findItem(R.id.delete);
            if (delItem != null)
            {
                delItem.setVisible(false).setEnabled(false);
            }
        }
        popup.show();
        return true;
    }

    /**
     * Returns false, meaning not handled, when no listener is set; otherwise returns the
     * listener's result.
     */
    @Override
    public boolean onMenuItemClick(MenuItem itm)
    {
        int itmId = itm.getItemId();
        return listener != null ? listener.onMenuButtonItemPicked(buttonId, itmId) : false;
    }
}
