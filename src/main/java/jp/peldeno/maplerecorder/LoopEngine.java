/*
 * Handler that calls the subclass's update() every delay milliseconds, 100 by default, on its
 * looper thread from start() until stop().
 */
package jp.peldeno.maplerecorder;

import android.os.Handler;
import android.os.Message;

public abstract class LoopEngine extends Handler {
	private long delay = 100; 
	private boolean isUpdate;

	public void start() {
		isUpdate = true;
		// The first update runs at once, on the caller's thread.
		handleMessage(new Message());
	}

	public void stop() {
		isUpdate = false;
	}

	public void setDelay(long ms) {
		this.delay = ms;
	}

	public abstract void update();

	// 更新中はupdate()を呼び、delay後に再度自身を呼び出す
	public void handleMessage(Message msg) {
		// Dropping any pending tick keeps a second start() from running two loops at once.
		removeMessages(0);
		if (isUpdate) {
			update();
			sendMessageDelayed(obtainMessage(0), delay);
		}
	}
}
