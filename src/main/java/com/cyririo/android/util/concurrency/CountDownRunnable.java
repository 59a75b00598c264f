/*
 * Counts down calls and runs a stored Runnable when the count reaches zero.
 */
package com.cyririo.android.util.concurrency;

public class CountDownRunnable {

    private int count;
    private Runnable runnable;
    public Boolean isRegistered;
    public CountDownRunnable(int countNumber, Runnable runnable){
        this.count = countNumber;
        this.runnable = runnable;
        this.isRegistered = true;
    }

    synchronized public void countDown(){
        this.count--;
        // Fires only on reaching exactly zero, on the caller's thread while holding the lock; a
        // starting count of zero or below never fires.
        if( this.count == 0){
            runnable.run();
        }
    }

    public void unregister(){
        this.isRegistered = false;
    }

}
