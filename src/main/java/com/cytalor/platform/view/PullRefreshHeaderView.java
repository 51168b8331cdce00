/*
 * Builds a pull-to-refresh header in code: bold, medium-size text centred in the view, 10 dp of
 * padding above and below, and a small indeterminate progress bar that starts GONE. It sets no
 * text or state itself. Callers fetch the child views through the getters and change their text
 * and visibility as the refresh proceeds.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.Tools;

public class PullRefreshHeaderView extends RelativeLayout{

    private TextView pull_to_refresh_text;
    private ProgressBar pull_to_refresh_progress;
    private ImageView pull_to_refresh_image;
    private Context context;

    public PullRefreshHeaderView(Context context){
        super(context);
        this.context = context;
        initView();
    }

    private void initView(){
        LayoutParams layout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layout.addRule(CENTER_IN_PARENT);
        this.setLayoutParams(layout);
        pull_to_refresh_text = new TextView(context);
        layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layout.addRule(CENTER_IN_PARENT);
        // The platform medium text appearance sets size and colour, and the bold typeface is
        // applied on top of it.
        pull_to_refresh_text.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        pull_to_refresh_text.setLayoutParams(layout);
        pull_to_refresh_text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.addView(pull_to_refresh_text);
        this.setPadding(0, Tools.dip2px(context, 10), 0, Tools.dip2px(context, 10));
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // progressBarStyleSmall is passed as the default style attribute, so the spinner takes the
        // platform's small size.
        pull_to_refresh_progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        pull_to_refresh_progress.setPadding(Tools.dip2px(context, 30), 0, Tools.dip2px(context, 30), 0);
        pull_to_refresh_progress.setIndeterminate(true);
        pull_to_refresh_progress.setLayoutParams(layoutParams2);
        pull_to_refresh_progress.setVisibility(View.GONE);
        this.addView(pull_to_refresh_progress);
    }

    public TextView getTextView(){
        return pull_to_refresh_text;
    }

    public ProgressBar getProgressBar(){
        return pull_to_refresh_progress;
    }

    public ImageView getImageView(){
        return pull_to_refresh_image;
    }
}
