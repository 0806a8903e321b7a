/*
 * Keeps one shared watchdog that watches the main thread for stalls, passes the stack trace text
 * of a detected stall to a caller's listener, and then reacts according to a response code. Listen
 * must run first; SetResponce and SetTimeOut change fields its callbacks read later, and SpawnANR
 * blocks the main thread to trigger detection.
 */
package com.github.anrwatchdog;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class HeartbeatWatchdog {
    ANRWatchDog anrWatchDog;
    private int _responce=0;
    private int _timeOut=0;

    private static final String LOG_TAG = "HeartbeatWatchdog";
    private static HeartbeatWatchdog instance;
    private String  _namePrefix;

    public static HeartbeatWatchdog instance()
    {
        if (instance==null)
            instance = new HeartbeatWatchdog();
        return  instance;
    }

    public void Listen(ANRStringListener handler,int timeOut,int responce) {
        // Only the first call sets up the watchdog; later calls return here, so the setters are
        // the way to change settings afterwards.
        if (anrWatchDog != null)
            return;
        _responce = responce;
        _timeOut = timeOut;
        (anrWatchDog = new ANRWatchDog(500)).setANRListener(new ANRWatchDog.ANRListener() {
            @Override
            public void onAppNotResponding(ANRError error) {
                Log.e(LOG_TAG, "Detected Application Not Responding!");
                if (handler!=null) {
                    String stack=Log.getStackTraceString(error);
                    handler.onAppNotResponding(stack);
                }

                Log.i(LOG_TAG, "Error was successfully serialized");

                // Code 1 rethrows the error, 2 exits the VM, 3 kills the process, 4 sends
                // SIGNAL_KILL to it; any other value only logs.
                if (_responce==1)
                    throw error;
                else if (_responce==2)
                    System.exit(1);
                else if (_responce==3)
                    android.os.Process.killProcess(android.os.Process.myPid());
                else if (_responce==4)
                    android.os.Process.sendSignal(android.os.Process.myPid(),android.os.Process.SIGNAL_KILL);
            }
        });
        anrWatchDog.setANRInterceptor(new ANRWatchDog.ANRInterceptor() {
            @Override
            public long intercept(long duration) {
                // Returns the time left until _timeOut; for example, _timeOut 5000 and duration
                // 2000 give 3000.
                return _timeOut - duration;
            }
        });
        anrWatchDog.start();
    }
    public interface ANRStringListener {
        void onAppNotResponding(String stack);
    }
    public HeartbeatWatchdog(){
    }
    public void SetResponce(int value)
    {
        _responce=value;
    }
    public void SetTimeOut(int value)
    {
        _timeOut=value;
    }
    public void SpawnANR(){
        // Force a event queue blockage
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Spins forever so the main looper never handles another message.
                while (true) {}
            }
        });
    }
}
