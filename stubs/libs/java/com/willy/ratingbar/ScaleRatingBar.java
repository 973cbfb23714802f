// Stand-in for the ratingbar library's ScaleRatingBar: a 5-star bar where the user picks 1 to 5 whole
// stars (orange filled, grey empty); setRating(-1) or 0 shows it empty.
package com.willy.ratingbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {

    public ScaleRatingBar(Context context) {
        this(context, null);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumStars(5);
        setStepSize(1f);
        setIsIndicator(false);
        setProgressTintList(ColorStateList.valueOf(0xFFF39200));
        setProgressBackgroundTintList(ColorStateList.valueOf(0xFFCCCCCC));
        setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            if (fromUser && rating < 1) {
                setRating(1);
            }
        });
    }
}
