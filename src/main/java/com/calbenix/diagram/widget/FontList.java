/*
 * Shows every font pack from FontStore's shared list as a list row, with the pack name drawn once
 * in its regular typeface and once in its bold one. An ArrayAdapter wraps that list directly.
 * After the list changes, refresh() clears any checked row and redraws, and getSelected() reads
 * the checked row position from the ListView. Each row carries a FontListButton that is tagged
 * with its row position and wired to one shared click listener.
 */
package com.calbenix.diagram.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calbenix.diagram.R;
import com.calbenix.nodecore.utils.FontStore;

import java.util.ArrayList;

public class FontList extends ListView
{
    private View.OnClickListener buttonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            FontListButton button = (FontListButton)v;
        }
    };

    /**
     * Button that remembers the list position of the row it sits in; FontAdapter.getView sets that
     * position each time it builds a row.
     */
    public static class FontListButton extends Button
    {
        private int buttonId;

        public FontListButton(Context context, AttributeSet attrs, int defStyleAttr)
        {
            super(context, attrs, defStyleAttr);
        }

        public FontListButton(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

        public FontListButton(Context context)
        {
            super(context);
        }

        public void setButtonId(int id)
        {
            buttonId = id;
        }

        public int getButtonId()
        {
            return buttonId;
        }
    }

    public class FontAdapter extends ArrayAdapter<FontStore.FontPack>
    {
        public FontAdapter(Context ctx, ArrayList<FontStore.FontPack> vals)
        {
            super(ctx, R.layout.font_row, vals);
        }

        /**
         * Each call inflates a new font_row instead of reusing convertView. It fills both labels
         * from the pack at this position and tags the row button with that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View out = inflater.inflate(R.layout.font_row, null);
            String t = getItem(position).getName();
            TextView tv = (TextView) out.findViewById(R.id.txt);
            tv.setText(t);
            tv.setTypeface(getItem(position).getTypeface(0));
            TextView tvb = (TextView) out.findViewById(R.id.bold);
            tvb.setText(t);
            tvb.setTypeface(getItem(position).getTypeface(FontStore.BOLD));
            FontListButton bt = (FontListButton)out.findViewById(R.id.but);
            bt.setButtonId(position);
            bt.setClickable(true);
            // Keeping the button unfocusable leaves the row itself able to take the ListView's
            // item clicks and checked state.
            bt.setFocusable(false);
            bt.setButtonId(position);
            bt.setOnClickListener(buttonListener);

            return out;
        }
    }

    private FontAdapter fontAdapter = null;

    public FontList(Context context)
    {
        super(context);
        init(context);
    }

    public FontList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public FontList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx)
    {
        // The adapter holds FontStore.fontPacks itself, not a copy, so later changes to that list
        // appear once refresh() is called.
        fontAdapter = new FontAdapter(ctx, FontStore.fontPacks);
        setAdapter(fontAdapter);
    }

    public void refresh()
    {
        // Checked state is cleared first, because after the list changes a position may point at a
        // different pack.
        clearChoices();
        fontAdapter.notifyDataSetChanged();
        invalidate();
    }

    public int getSelected()
    {
        // Returns ListView.INVALID_POSITION when no row is checked.
        return getCheckedItemPosition();
    }
}
