/*
 * Counts a seconds value down once per second on the view's own message queue and shows it as
 * hours:minutes:seconds. beginRun starts ticking, and stopRun takes effect at the next tick.
 */
package com.elmetro.evercross.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ShowTiemTextView extends TextView implements Runnable{
    private boolean run = false;
    private int time;
    public void setTime(int time) {
        this.time = time;
    }
    public ShowTiemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public boolean isRun() {
        return run;
    }
    public ShowTiemTextView(Context context) {
        super(context);

    }
    /**
     * The first tick runs at once, so the shown value drops by one immediately; setTime should be
     * called before this.
     */
    public void beginRun(){
        run = true;
        run();
    }
    public void stopRun(){
        run = false;
    }
    @Override
    public void run() {
        if (run) {
            ComputeTime();
            // Fields are not zero-padded: 3725 seconds gives 3725/3600=1, (3725-3600)/60=2, and
            // 3725%60=5, so the text reads "1:2:5".
            setText(time / 3600 + ":" + (time - ((time / 3600) * 60 * 60)) / 60
                    + ":" + (time % 60));
            postDelayed(this, 1000);
        }
        else{
            removeCallbacks(this);
        }

    }

    private void ComputeTime() {
        time--;
        // At zero or below, the time is still shown and one more tick is posted; that tick only removes the
        // callbacks.
        if (time <= 0) {
            stopRun();
        }
    }
}
