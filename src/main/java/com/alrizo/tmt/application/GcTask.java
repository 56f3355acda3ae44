/*
 * Loops on whichever thread runs it, calling System.gc() and sleeping 5 seconds, for as long as
 * the shared current field still names that thread.
 */
package com.alrizo.tmt.application;

/**
 * The engine's game loop: asks for a garbage collection every few seconds until stop(). Each run
 * on a new thread takes over from the one before, so a later game's run works after a stop.
 */
public final class GcTask implements Runnable {

	/**
	 * Volatile so that a write by stop() or by a newer run on another thread is seen by the
	 * looping thread.
	 */
	private volatile Thread current;

	public void run() {
		Thread self = Thread.currentThread();
		current = self;
		// stop() takes effect only when the sleep ends, up to 5 seconds later; an interrupt ends
		// the loop at once.
		while (current == self) {
			System.gc();
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void stop() {
		current = null;
	}
}
