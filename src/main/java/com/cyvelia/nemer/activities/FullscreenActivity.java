/*
 * Shows one image, given as the "image" intent extra, on a full-screen view with pinch and zoom
 * from PhotoViewAttacher. Glide loads it with a placeholder and a fade-in.
 */
package com.cyvelia.nemer.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.cyvelia.nemer.R;

import uk.co.senab.photoview.PhotoViewAttacher;

public class FullscreenActivity extends AppCompatActivity {
    private ImageView imageView;
    private ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String image = getIntent().getStringExtra("image");
        setContentView(R.layout.activity_fullscreen);
        imageView = findViewById(R.id.image_preview);
        progressBar = findViewById(R.id.pbLoader);
        new PhotoViewAttacher(imageView);

        Glide.with(FullscreenActivity.this)
                .load(image)
                .placeholder(R.drawable.default_thumbnail)
                .animate(android.R.anim.fade_in)
                .into(imageView);

        // Swaps the progress bar for the image after a fixed 2500 ms, whether or not Glide has
        // finished loading by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }
        },2500);
    }
}
