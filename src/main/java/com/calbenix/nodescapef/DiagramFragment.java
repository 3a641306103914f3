/*
 * Diagram screen that inflates an ad-bearing layout and puts a smart banner into its ad container.
 * The banner's listener, AdFallback, swaps in a locally built SelfAd button when a network ad
 * fails and swaps back when one arrives. The adview, adfallback and adLayout fields are shared
 * with that inner listener, so buildAdView must run before the listener is attached and the load
 * starts. onDestroyView destroys the banner and clears its reference.
 */
package com.calbenix.nodescapef;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DiagramFragment extends com.calbenix.diagram.DiagramFragment {

    private AdView adview;
    private AdFallback adfallback;
    private LinearLayout adLayout;
    
    public DiagramFragment() { super(); }
    public DiagramFragment(boolean reframe) {
        super(reframe);
    }
        
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_diagram_ads,
                container, false);

        adLayout = (LinearLayout) rootView.findViewById(R.id.adlay);
        // buildAdView creates both adview and adfallback, so it must come before they are added to
        // the layout and used at setAdListener.
        buildAdView();
        // Clears whatever the container already holds, so a recreated view holds only the new
        // banner.
        adLayout.removeAllViews();
        adLayout.addView(adview);
        AdRequest adRequest = new AdRequest();
        adRequest.addTestDevice("B78C5E1C6D245AB1B34EDE64EF75C6EA");
        adRequest.addTestDevice("03C4486846A629DCA16AD1838A7DB1C4");
        adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
        adRequest.addTestDevice("E298E68748827D045C52A864B03CB529");
        // The listener is attached before loadAd, so the first success or failure callback reaches
        // the fallback logic.
        adview.setAdListener(adfallback);
        adview.loadAd(adRequest);

        return rootView;
    }
    
    @Override
    public void onDestroyView() {
        // Destroy runs at most once per created banner, because the field is set to null
        // afterwards.
        if(adview != null) {
            adview.destroy();
            adview = null;
        }
        super.onDestroyView();
    }

    public void buildAdView() {
        this.adfallback = new AdFallback();
        this.adview = new AdView(this.getActivity(), AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");
    }
    
    // Shows the built-in ad when the network ad fails, and hides it again once one arrives
    class AdFallback implements AdListener {
        /**
         * Created lazily on the first failed load, added to adLayout once, and then only shown or
         * hidden on later callbacks.
         */
        SelfAd backupadview = null;
        
        @Override
        public void onDismissScreen(Ad arg0) {}

        @Override
        public void onLeaveApplication(Ad arg0) {}

        @Override
        public void onPresentScreen(Ad arg0) {}

        @Override
        public void onReceiveAd(Ad arg0) {
            // Acts only when the fallback exists and is showing. Otherwise the banner was never
            // hidden.
            if(backupadview != null && backupadview.getVisibility() != View.GONE) {
                backupadview.setVisibility(View.GONE);
                adview.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
            Log.e("Ads", "Ad failed to load, showing internal one");

            // If building or adding the SelfAd throws, the field is reset to null, so the next
            // failure tries to create it again.
            try {
                if(backupadview == null) {
                    backupadview = new SelfAd(getActivity());
                    adLayout.addView(backupadview);
                }
                backupadview.setVisibility(View.VISIBLE);
                adview.setVisibility(View.GONE);
            } catch(Exception e) { backupadview = null; }
        }
    }

    public static final int MENU_FULL_VERSION = 13;
    
}
