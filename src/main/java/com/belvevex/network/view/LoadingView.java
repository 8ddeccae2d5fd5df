/*
 * A LinearLayout that inflates view_loading into itself; show and hide toggle its own visibility,
 * and isLoading reports whether it is visible.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taotronics.router.R;

public class LoadingView  extends LinearLayout{
    ProgressBar progressBar;
    TextView textView;
    public LoadingView(Context context, AttributeSet attrs){
        super(context, attrs);
        View view = LayoutInflater.from(context).inflate(R.layout.view_loading,this,true);
        progressBar = (ProgressBar)view.findViewById(R.id.view_loading_progress);
        textView = (TextView)view.findViewById(R.id.view_loading_text);
    }

    public void hide(){
        setVisibility(GONE);
    }
    public void show(){
        // Each call also makes the spinner visible and resets the label to the loading string.
        setVisibility(VISIBLE);
        progressBar.setVisibility(VISIBLE);
        textView.setText(getResources().getString(R.string.loading));
    }

    public boolean isLoading(){
        return getVisibility()==VISIBLE;
    }
    public void release(){

    }
}
