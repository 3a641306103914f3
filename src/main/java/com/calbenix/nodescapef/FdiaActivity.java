/*
 * Adds handling for the full-version menu item, opening a market page. Any other item goes to the
 * shared activity's handler.
 */
package com.calbenix.nodescapef;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

public class FdiaActivity extends com.calbenix.diagram.FdiaActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        // The intent is started without checking for a handler.
        if(item.getItemId() == R.id.fullvers) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=com.calbenix.nodescape"));
            startActivity(i);
            handled = true;
        } else handled = super.onOptionsItemSelected(item);
        
        return handled;
    }

}
