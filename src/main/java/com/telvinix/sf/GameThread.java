package com.telvinix.sf;

import java.util.LinkedList;

/**
 * The one thread on which every call into the engine runs, in the order it was posted.
 */
public class GameThread extends Thread {
	private final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private boolean paused = false;
	private boolean running = false;
	private boolean exit = false;

	private GameView gameView;
	private TouchHandler touchHandler;

	public GameThread() {
		super("GameThread");
	}

	@Override
	public void run() {
		while (true) {
			Runnable runnable;
			synchronized (this) {
				// Clearing running and notifying between runnables is what lets
				// requestPauseAndWait return.
				running = false;
				notifyAll();
				// Pausing keeps queued work for later. Exit wins even over a non-empty queue, and
				// what is left is dropped.
				while (!exit && (paused || queue.isEmpty())) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
				if (exit)
					return;
				runnable = queue.removeFirst();
				running = true;
			}
			// This runs outside the lock so post and pause calls are not blocked by a long
			// runnable. An exception thrown here ends the thread.
			runnable.run();
		}
	}

	public synchronized void post(Runnable runnable) {
		queue.addLast(runnable);
		notifyAll();
	}

	/**
	 * Returns once the thread has finished the runnable it was running and takes no other.
	 */
	public synchronized void requestPauseAndWait() {
		paused = true;
		// This must not be called from a runnable on this thread: running stays true and the wait
		// never ends. isAlive stops the wait once the thread has ended.
		while (running && isAlive()) {
			try {
				wait();
			} catch (InterruptedException e) {}
		}
	}

	public synchronized void onResume() {
		paused = false;
		notifyAll();
	}

	public void requestExitAndWait() {
		synchronized (this) {
			exit = true;
			notifyAll();
		}
		// A thread cannot join itself, so exiting from a runnable only sets the flag.
		if (Thread.currentThread() != this) {
			try {
				join();
			} catch (InterruptedException e) {}
		}
	}

	public synchronized void onViewCreated(GameView view, TouchHandler handler) {
		gameView = view;
		touchHandler = handler;
	}
}
