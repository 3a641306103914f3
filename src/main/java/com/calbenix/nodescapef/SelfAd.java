/*
 * Fallback ad view: a single button, scaled to the screen height, that opens a market page when
 * tapped.
 */
package com.calbenix.nodescapef;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class SelfAd extends LinearLayout implements View.OnClickListener {

    Context ctx;
    Button adBut;
    
    public SelfAd(Context c) {
        super(c);
        
        this.adBut = new Button(c);
        this.adBut.setText(R.string.ad_button);
        // setTextSize(float) takes scaled pixels, so dividing by density gives about 24 device
        // pixels at a font scale of 1.
        this.adBut.setTextSize(24.0f / c.getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getHeightForScreen(c));
        this.addView(this.adBut, params);
        this.adBut.setOnClickListener(this);
        this.ctx = c;
    }
    
    /**
     * Chooses a 32, 50 or 90 dp height from the screen height in dp, then converts back to pixels.
     * Example: 1280 px at density 2 is 640 dp, which gives 50 dp, or 100 px.
     */
    public static int getHeightForScreen(Context c) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        int screenDip = (int)(dm.heightPixels / dm.density);
        
        if(screenDip <= 400) {
            return (int)(32.0f * dm.density);
        } else if(screenDip <= 720) {
            return (int)(50.0f * dm.density);
        } else return (int)(90.0f * dm.density);
    }

    @Override
    public void onClick(View arg0) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.calbenix.diagram"));
        // Uses the context passed to the constructor, not the view's own.
        ctx.startActivity(i);
    }
    
}
