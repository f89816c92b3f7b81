/*
 * A compound view that shows the time left until an end date on four labelled cards: days, hours,
 * minutes and seconds. setCountdownEnd stores the listener and, when the date object changes,
 * starts or stops the loop. updateTimer redraws the cards and, while isRunning is set, posts
 * itself again through the shared Handler. When the end passes while the loop is running, the
 * timer stops the Handler and notifies the listener once.
 */
package com.selvono.goosechase.widgets.CountdownTimer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.selvono.goosechase.R;
import com.selvono.goosechase.listeners.CountdownListener;

import java.util.Date;

public class CountdownTimer extends LinearLayout{

    /**
     * Delay in milliseconds between redraws. Half a second keeps the seconds card no more than 500
     * ms behind the real value.
     */
    private final int interval = 500;
    private final Handler handler = new Handler();

    private CountdownCard dayCard;
    private CountdownCard hourCard;
    private CountdownCard minuteCard;
    private CountdownCard secondCard;

    private boolean isRunning;

    private Date endDate;
    private CountdownListener listener;

    public CountdownTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        inflate(getContext(), R.layout.countdown_timer, this);
        dayCard = findViewById(R.id.dayCard);
        hourCard = findViewById(R.id.hourCard);
        minuteCard = findViewById(R.id.minuteCard);
        secondCard = findViewById(R.id.secondCard);

        dayCard.cardLabel.setText("d");
        hourCard.cardLabel.setText("h");
        minuteCard.cardLabel.setText("m");
        secondCard.cardLabel.setText("s");
    }

    public void setCountdownEnd(CountdownListener listener, Date endDate){
        this.listener = listener;

        // This compares references, so a new Date with the same time still restarts the check,
        // while passing the same object again does nothing. The listener is replaced either way.
        if(this.endDate != endDate){
            this.endDate = endDate;
            Date currentDate = new Date();

            // A null end date or one not after now stops the loop instead of starting it.
            if(this.endDate != null && this.endDate.after(currentDate)){
                startTimer();
            }else{
                stopTimer();
            }
        }
    }

    private final Runnable runnable = new Runnable() {
        public void run() {
            updateTimer();
        }
    };

    private void updateTimer(){
        Date currentDate = new Date();

        // Example: diff 90061000 ms gives 1 day (86400000), which leaves 3661000 and gives 1 h,
        // then 61000 gives 1 m, then 1000 gives 1 s.
        if(endDate.after(currentDate)){
            long diff = endDate.getTime() - currentDate.getTime();

            long days = diff / (24 * 60 * 60 * 1000);
            diff -= days * (24 * 60 * 60 * 1000);

            long hours = diff / (60 * 60 * 1000);
            diff -= hours * (60 * 60 * 1000);

            long minutes = diff / (60 * 1000);
            diff -= minutes * (60 * 1000);

            long seconds = diff / 1000;

            dayCard.cardValue.setText(String.valueOf(days));
            hourCard.cardValue.setText(String.valueOf(hours));
            minuteCard.cardValue.setText(String.valueOf(minutes));
            secondCard.cardValue.setText(String.valueOf(seconds));

            // Leading zero units are hidden with INVISIBLE, so they keep their layout space. At 0
            // d 0 h 5 m only minutes and seconds show.
            dayCard.setVisibility(days == 0 ? View.INVISIBLE : View.VISIBLE);
            hourCard.setVisibility(days == 0 && hours == 0 ? View.INVISIBLE : View.VISIBLE);
            minuteCard.setVisibility(days == 0 && hours == 0 && minutes == 0 ? View.INVISIBLE : View.VISIBLE);
            secondCard.setVisibility(View.VISIBLE);

            // The loop continues only while isRunning is true. stopTimer clears the flag and drops
            // any pending post.
            if(isRunning) handler.postDelayed(runnable, interval);
        }else{
            dayCard.setVisibility(INVISIBLE);
            hourCard.setVisibility(INVISIBLE);
            minuteCard.setVisibility(INVISIBLE);
            secondCard.setVisibility(View.VISIBLE);

            secondCard.cardValue.setText("0");
            // isRunning is cleared inside stopTimer, so the listener fires once per run, not on
            // every later redraw.
            if(isRunning){
                stopTimer();
                if(listener != null){
                    listener.countdownFinished();
                }
            }
        }
    }

    private void startTimer(){
        // This guard stops a second call from starting a parallel chain of posts.
        if(!isRunning){
            isRunning = true;
            updateTimer();
        }
    }

    public void stopTimer(){
        isRunning = false;
        // A null token removes every pending callback and message on this Handler.
        handler.removeCallbacksAndMessages(null);
    }

    public void recycleView(){
        stopTimer();
    }
}
