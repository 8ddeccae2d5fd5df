// Stand-in for the OTA SDK's transfer pacer (com.realsil.sdk.core.speed.Throttle), written from its
// caller DfuThread: start() before a packet, block() after it; when enabled with a speed > 0, block()
// sleeps until the packet has taken at least packetSize / speed. The code does not imply the unit of
// speed; here it is bytes per second.
package com.realsil.sdk.core.speed;

public class Throttle {
    private final int packetSize;
    private final int speed;
    private final boolean enabled;
    private long startTime;

    public Throttle(int packetSize, int speed, boolean enabled) {
        this.packetSize = packetSize;
        this.speed = speed;
        this.enabled = enabled;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void block() {
        if (!enabled || speed <= 0) {
            return;
        }
        long wait = startTime + (packetSize * 1000L) / speed - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
