/*
 * Keeps an app-wide online flag that network code consults, plus a test mode that turns the flag
 * off and on at random. Reported timeouts and goOffline clear the flag; only goOnline sets it
 * again and resets the timeout count. Random switching happens lazily inside isOnline, so nothing
 * changes until a caller asks.
 */
package com.cyririo.android.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyririo.android.CyriRioApplication;

import java.util.Random;

import org.joda.time.DateTime;

public class OfflineManager {

	private final Context mContext;
	private final Handler handler;

	private int timeoutCount = 0;
	/**
	 * With a threshold of 1, the first reported timeout already takes the app offline.
	 */
	private static final int TIMEOUT_COUNT_THRESHOLD = 1;

    private Boolean randomMode = false;
    /**
     * Compared against a draw from 0 to 100; randomInterval is in minutes.
     */
    private int randomChance = 10;
    private int randomInterval = 2;
    private Random randomGenerator;
    private DateTime randomOfflineIntervalStart;


	private Boolean artificialOffline = false;


	private boolean online = true;


	private OfflineManager(Context context) {
		this.mContext = context;
	    this.handler = new Handler(Looper.getMainLooper());

        randomGenerator = new Random(System.currentTimeMillis());
        randomOfflineIntervalStart = new DateTime();
	}

	/**
	 * Holder class, so the instance is created on the first getInstance call.
	 */
	private static class OfflineManagerWrapper {
		public static final OfflineManager INSTANCE = new OfflineManager(CyriRioApplication.getInstance().getApplicationContext());
	}

	public boolean isOnline() {

        if (randomMode) {

            if (online) {

                // Example: with randomInterval 2 this fires after 120000 ms; with randomChance 10,
                // draws 10 to 100 (91 of 101 values) go offline.
                if (new DateTime().getMillis() - randomOfflineIntervalStart.getMillis() > (randomInterval * (60 * 1000))) {

                    randomOfflineIntervalStart = new DateTime();

                    if (randomGenerator.nextInt(101) >= randomChance) {

                        randomOfflineIntervalStart = new DateTime();
                        artificialOffline = true;
                        goOffline();

                    }
                }
            } else {

                // Only an outage that random mode caused is lifted here; timeout outages wait for
                // goOnline.
                if (artificialOffline) {
                    if (new DateTime().getMillis() - randomOfflineIntervalStart.getMillis() > (randomInterval * (60 * 1000))) {

                        randomOfflineIntervalStart = new DateTime();
                        artificialOffline = false;
                        goOnline();
                    }
                }
            }
        }

		return online;
	}

	public Boolean isArtificialOffline() {

		return artificialOffline;
	}


    public Boolean getRandomMode() {

        return randomMode;
    }

	public void setRandomMode(Boolean randomMode) {

        // Toggling the mode drops the artificial marker but leaves the online flag unchanged.
        this.artificialOffline = false;
		this.randomMode = randomMode;
	}

	public static OfflineManager getInstance() {
		return OfflineManagerWrapper.INSTANCE;
	}

	public void addTimeout() {

		this.timeoutCount++;

		if (this.timeoutCount >= TIMEOUT_COUNT_THRESHOLD) {
			goOffline();

		}
	}

	public synchronized void goOffline() {


		if (online) {
			online = false;
		}
	}

	public synchronized void goOnline() {
		online = true;
		timeoutCount = 0;
	}



    public int getRandomChance() {

        return randomChance;
    }


    public void setRandomChance(int randomChance) {

        this.randomChance = randomChance;
    }

    public int getRandomInterval() {

        return randomInterval;
    }


    public void setRandomInterval(int randomInterval) {

        this.randomInterval = randomInterval;
    }

}
