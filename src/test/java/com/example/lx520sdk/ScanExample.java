/*
 * Scans the address in the scan_ip system property, defaulting to 127.0.0.1. It then runs the
 * Robolectric main looper until the scan is over and prints each found ID with its IP and reply
 * length.
 */
package com.example.lx520sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scans as a caller does and prints the devices found:
 * mvn -B test -Dtest=ScanExample -Dscan_ip=127.0.0.1
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() {
        Scan_LX520 scan = new Scan_LX520();
        scan.Scan(System.getProperty("scan_ip", "127.0.0.1"));
        while (!scan.Is_Scan_Over()) {
            // Runs the main looper in 5 ms steps with no time limit, so this waits for as long as
            // the scan runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        for (int i = 0; i < scan.Get_Scan_Id().size(); i++) {
            System.out.println("LX520 " + scan.Get_Scan_Id().get(i) + " at " + scan.Get_Scan_Ip().get(i)
                    + ", reply of " + scan.Get_Scan_Info().get(i).length + " bytes");
        }
        scan.Close();
    }
}
