/*
 * A LinearLayout that fades itself out and then leaves the layout. The fade comes from the fade
 * animation resource, and its length from the hideDuration attribute, which defaults to 300 ms.
 * hide() sets the hidden flag and starts the fade; the shared listener turns the panel GONE when
 * the fade ends. The flag is kept across instance-state saves, so a restored hidden panel goes
 * GONE at once with no fade replayed.
 */
package com.obvivio.soysongaudioluna;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Panel that hides itself when its animation ends.
 */
public class SlidingPanel extends LinearLayout {
    /**
     * Fallback length of the fade in milliseconds; the constructor always overwrites it with the
     * attribute value or the same 300.
     */
    private int hideDuration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        TypedArray attr = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);

        // The value is passed to Animation.setDuration, so it is in milliseconds; leaving the
        // attribute out gives 300.
        hideDuration = attr.getInt(R.styleable.SlidingPanel_hideDuration, 300);

        // The TypedArray goes back to the pool here, so any new attribute read must come before
        // this line.
        attr.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Replaces whatever duration the fade resource declares, so the XML attribute decides the
        // length.
        fadeAnimation.setDuration(hideDuration);
        // animationListener is a field initializer, which runs right after super() and before this
        // body, so it is already non-null here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    /**
     * Fades the panel out; the listener sets it GONE when the fade ends.
     */
    public void hide() {
        hidden = true;
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // Stored as an int (1 or 0) because SavedState writes the flag with Parcel.writeInt.
        state.savedValue = hidden ? 1 : 0;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state coming from onSaveInstanceState above.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        hidden = savedState.savedValue != 0;
        // A restored hidden panel is made GONE directly rather than faded again.
        if (hidden)
            setVisibility(GONE);
    }


    Animation.AnimationListener animationListener = new Animation.AnimationListener(){
        @Override
        public final void onAnimationEnd(Animation animation){
            // Runs at the end of any animation given this listener; here only fadeAnimation is
            // given it.
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation){}

        @Override
        public final void onAnimationStart(Animation animation){}
    };

    static class SavedState extends View.BaseSavedState{
        int savedValue;

        SavedState(Parcelable superState){
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: the parent state first, then the int flag.
         */
        private SavedState(Parcel in){
            super(in);
            savedValue = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags){
            super.writeToParcel(out, flags);
            out.writeInt(savedValue);
        }

        /**
         * The framework uses this creator to rebuild the state from a Parcel when it is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>(){
            @Override
            public SavedState createFromParcel(Parcel in){
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size){
                return new SavedState[size];
            }
        };
    }
}
