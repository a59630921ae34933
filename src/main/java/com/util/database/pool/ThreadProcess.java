/*
 * Runs a parent's doingJob(type) on its own thread, once at start and then again after each sleep
 * of the interval until stopRun sets the done flag; an interval of 0 or less gives a single run.
 * startSchedule runs the same job on a java.util.Timer instead, independent of the thread.
 * Exceptions thrown by the job are printed and do not end the loop.
 */
package com.util.database.pool;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ThreadProcess extends Thread {
    public interface ThreadInterface {
        public void doingJob(long nType);
    }
    
    private ThreadInterface m_tiParent;
    private long    m_nType         = 0;
    private int     m_nInterval     = 0;
    /**
     * Volatile because run and the stopRun caller are on different threads.
     */
    private volatile boolean m_bThreadDone   = false; 
    private volatile boolean m_bRunning      = false;
    
    private Timer m_tm;

    public ThreadProcess(ThreadInterface tiParent, long nType, int nInterval) {
        m_tiParent = tiParent;
        m_nType = nType;
        m_nInterval = nInterval;
    }

    public ThreadProcess(ThreadInterface tiParent, int nInterval) {
        m_tiParent = tiParent;
        m_nInterval = nInterval;
    }
    
    public void setType(long nType) {
        m_nType = nType;
    }
    
    public void run() {
        m_bRunning = true; 
        doingJob();
        // An interrupt from stopRun ends the sleep early; the catch falls through, so the job runs
        // once more before the condition sees the done flag.
        while (m_nInterval > 0 && !m_bThreadDone) {
            try {
                sleep(m_nInterval);
            }
            catch (InterruptedException e) {
        
            }
            
            doingJob();
        }
        m_bRunning = false;
    }

    private void doingJob() {
        try {
            m_tiParent.doingJob(m_nType);
        }
        catch (Exception e) {
            e.printStackTrace();
        }        
    }
    
    /**
     * Marks the thread done; once run has started, also wakes it and waits at most lmsecs for it
     * to end.
     */
    public void stopRun(long lmsecs) {
        m_bThreadDone = true;
        // If run has not started yet, nothing is interrupted or joined; when run does start it
        // does its first job and then leaves the loop at once.
        if (m_bRunning) {
	        try {
	            interrupt();
	            join(lmsecs);	            
	        }
	        catch(InterruptedException e) {
	            // Keeps the calling thread's interrupt status after its own join was interrupted.
	            Thread.currentThread().interrupt();
	        }
	        catch(Exception e) {	    	    
	        }
        }
	}
    
    public void startSchedule(long lDelay, long lPeriod) {
        // Cancels any earlier timer so each object drives at most one schedule; tasks run on the
        // Timer's thread.
        stopSchedule();
        m_tm = new Timer();
        m_tm.schedule(new MyTimerTask(), lDelay, lPeriod);	        
    }

    public void startSchedule(Date dt, long lPeriod) {
        stopSchedule();
        m_tm = new Timer();
        m_tm.schedule(new MyTimerTask(), dt, lPeriod);	        
    }

    public void stopSchedule() {
        if(m_tm != null)
            m_tm.cancel();
    }    
    
    class MyTimerTask extends TimerTask {
	    public void run() {
	        doingJob();
	    }
	}     
}
