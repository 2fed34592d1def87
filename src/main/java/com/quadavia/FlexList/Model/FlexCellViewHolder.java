/*
 * Holds the views of one list row, looked up by id in its inner layout; views missing from that
 * layout leave their fields null. Text edits are forwarded to whatever cell boundCell points to,
 * and are dropped while it is null.
 */
package com.quadavia.FlexList.Model;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadavia.R;

public class FlexCellViewHolder extends RecyclerView.ViewHolder
{
    /**
     * The outer view becomes itemView, but every view is looked up inside innerView.
     */
    public FlexCellViewHolder(View outerView, View innerView)
    {
        super(outerView);
        this.innerView = innerView;

        progressBar = innerView.findViewById(R.id.progress);
        image = innerView.findViewById(R.id.image);
        editText = innerView.findViewById(R.id.editText);

        text1 = innerView.findViewById(R.id.text1);
        text2 = innerView.findViewById(R.id.text2);
        webView = innerView.findViewById(R.id.webview);
        prepareItemView();
    }

    public View getOuterView()
    {
        return this.itemView;
    }

    public View innerView;
    public ProgressBar progressBar;
    public ImageView image;
    public EditText editText;
    public TextView text1, text2;
    public WebView webView;
    /**
     * The cell that receives edit notifications from editText.
     */
    public FlexCellDesc boundCell = null;

    void prepareItemView()
    {
        if (editText != null)
        {
            editText.addTextChangedListener(new TextWatcher()
            {
                // Forwards the full text after each change so the cell can update Subtitle.
                public void afterTextChanged(Editable s)
                {
                    if (boundCell != null)
                        boundCell.onEditFieldChanged(s);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void  onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });

            // Returning false leaves editor actions to the default handling.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    return false;
                }
            });
        }
    }
}
