/*
 * A worker thread that only sleeps for timerValue milliseconds, so isAlive() acts as a countdown.
 */
package valrabex.tool.pkgdist.func;

class FirmwareTimer extends Thread {

    private final long timerValue;

    public FirmwareTimer(long timerValue) {
        this.timerValue = timerValue;
    }

    public void run() {
        try {
            Thread.sleep(timerValue);
        } catch (InterruptedException ex) {
        }
    }
}
