/*
 * Stand-in for the ad network: it shows a plain placeholder where a banner would be and loads no ads.
 */
package com.obvivio.soysongaudioluna;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AdManager
{
    static void
    showBanner(Activity activity,
               LinearLayout layout)
    {
        final TextView placeholder = new TextView(activity);

        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(activity.getResources().getColor(R.color.ad_background));
        layout.addView(placeholder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    static void
    onActivityCreated()
    {
    }
}
