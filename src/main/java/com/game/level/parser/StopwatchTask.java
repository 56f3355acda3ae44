/*
 * A Runnable that reposts itself on the activity's Handler about every 90 ms while the timer is
 * active. Each run updates the seconds.tenths display unless the timer is paused or hidden. Unless
 * checks are paused or locked, it also ends the current screen through GameEngine once the
 * screen's duration has passed since startChecks. attach supplies the view and handler, and
 * disableTimer stops the reposting after the current run.
 */
package com.game.level.parser;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.alrizo.tmt.presentation.GameActivity;
import com.game.level.parser.Screen.CompleteType;

public final class StopwatchTask implements Runnable
{
	private TextView timerView;
	private long startTime = 0;
	private Handler handler;
	
	private boolean paused;
	private boolean hidden;
	
	private int seconds;
	private int tenths;
	private int millis;
	
	/**
	 * Checks start out paused, so no screen times out until startChecks is called.
	 */
	private boolean checksLocked = false;
	private boolean checksPaused = true;
	private boolean timerActive = true;
	
	private long runStart = 0;
	
	public final void hide()
	{
		if (timerView != null) timerView.setVisibility(View.GONE);
		paused = true;
		hidden = true;
	}
	
	public final void attach(GameActivity activity)
	{
		timerView = activity.timerText;
		handler = activity.handler;
		
		// Setting runStart to 0 makes the next run start counting again from that moment.
		runStart = 0;
		
		if (timerView != null) {
			timerView.setText(String.format("%d.%d", seconds, tenths));
			timerView.setVisibility(View.VISIBLE);
		}
		
		paused = false;
		hidden = false;
	}
	
	/**
	 * Zeroes the kept and the shown time.
	 */
	public final void clearDisplay()
	{
		seconds = 0;
		tenths = 0;
		millis = 0;
		if (timerView != null) timerView.setText("0.0");
	}
	
	public final void pause()
	{
		paused = true;
	}
	
	public final void resume()
	{
		paused = false;
	}
	
	public final void reset()
	{
		runStart = 0;
		paused = false;
		hidden = false;

		if (timerView != null) {
			timerView.setVisibility(View.VISIBLE);
		}
	}
	
	public final float getElapsedSeconds()
	{
		return seconds + (millis / 1000f);
	}
	
	public final void startChecks()
	{
		startTime = SystemClock.elapsedRealtime();
		checksPaused = false;
		checksLocked = false;
	}
	
	public final void lockChecks()
	{
		checksLocked = true;
	}
	
	public final void pauseChecks()
	{
		checksPaused = true;
	}
	
	public final void resumeChecks()
	{
		checksPaused = false;
	}
	
	public final void disableTimer()
	{
		timerActive = false;
	}
	
	public final void enableTimer()
	{
		timerActive = true;
	}

	public final void run()
	{
		if (timerActive) {
			long now;
			
			if (runStart == 0) runStart = SystemClock.elapsedRealtime();
			
			if (!(paused || hidden)) {
				now = SystemClock.elapsedRealtime() - runStart;
				
				// now is the elapsed time in milliseconds. For example, 12345 gives seconds 12,
				// tenths 123 - 120 = 3 and millis 345, shown as 12.3.
				seconds = (((int) now) / 1000);
				tenths = ((int) ((now / 100) - (seconds * 10)));
				millis = ((int) (now - (seconds * 1000)));
				if (timerView != null) {
					timerView.setText(seconds + "." + tenths);
				}
			}
			
			if (!(checksPaused || checksLocked)) {
				GameEngine ge = GameEngine.getInstance();
				Screen screen = ge.getCurrentScreen();
				if (screen != null) {
					if (screen.getDuration() > 0) {
						// The screen's duration in milliseconds is compared with the time since
						// startChecks, not since runStart, so pausing the display does not delay
						// the timeout.
						if (screen.getDuration() <= (SystemClock.elapsedRealtime() - startTime)) {
							if (screen.getOnDurationComplete() == CompleteType.COMPLETE_FAIL) {
								ge.failScreen();
							} else {
								ge.nextScreen();
							}
						}
					}
				}
			}
			
			if (handler != null) {
				handler.postDelayed(this, 90);
			}
		}
	}
}
