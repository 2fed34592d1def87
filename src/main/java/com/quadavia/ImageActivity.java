/*
 * Builds its single view in code: a black, full-screen ImageView showing a bitmap loaded from the
 * path extra, which the activity closes when tapped.
 */
package com.quadavia;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quadavia.Utils.ImageUtils;

/**
 * Shows the picture file named by the "path" extra full screen, scaled to fit. A tap closes it.
 */
public class ImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER scales the whole picture into the screen and keeps its aspect ratio, leaving
        // black bars.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String path = getIntent().getStringExtra("path");
        // Without a "path" extra, the screen stays black but still closes on a tap.
        if (path != null)
            imageView.setImageBitmap(ImageUtils.loadBitmap(path));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
    }
}
