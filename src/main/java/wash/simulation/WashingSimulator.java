package wash.simulation;

import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.SwingAccess;

import wash.io.WashingIO;
import wash.supervision.WashingSupervisor;

/**
 * A simulator for a washing machine. It runs the simulation thread, sets up
 * the view and hands out a WashingIO that forwards to the simulated state.
 */
public class WashingSimulator {

    /*[Static constructor]***************************************************/

    static {
        GraphicsAcceleration.enable();
    }

    /*[Fields]***************************************************************/

    /** A thread used to run the simulation */
    private final Thread simulationThread;

    /** The state of the washing machine. */
    private final WashingState state;

    /** The supervisor. */
    private final WashingSupervisor supervisor;

    /** The view. */
    private final WashingView view;

    /*[Constructor]**********************************************************/

    /**
     * Creates a simulation using the specified speed factor.
     */
    public WashingSimulator(int speed) {
        this.simulationThread = new Thread(this::runSimulation);
        this.state = new WashingState(speed);
        this.supervisor = new WashingSupervisor(state);
        this.view = SwingAccess.getConfined(() -> new WashingView(state, supervisor).startRefreshTimer());
    }

    /*[Methods]**************************************************************/

    public WashingIO startSimulation() {
        // A Thread can be started only once, so a second call throws IllegalThreadStateException.
        simulationThread.start();
        return io;
    }

    private final WashingIO io = new WashingIO() {
        /*[User actions]******************************************************/
        public void heat(boolean isHeating) {
            state.heat(isHeating);
        }

        public void fill(boolean isFilling) {
            state.fill(isFilling);
        }

        public void drain(boolean isDraining) {
            state.drain(isDraining);
        }

        public void lock(boolean isLocked) {
            state.lock(isLocked);
        }

        public void setSpinMode(int mode) {
            state.setSpinMode(mode);
        }

        public int awaitButton() throws InterruptedException {
            return state.awaitButton();
        }

        /*[Monitor requests]***********************************************/
        public double getWaterLevel() {
            return state.getWaterLevel();
        }

        public double getTemperature() {
            return state.getTemperature();
        }

        /*[Diagnostics]****************************************************/
        @Override
        public String toString() {
            return supervisor.getStatusReport();
        }
    };

    private void runSimulation() {
        // Sleep period in nanoseconds, shortened by the speed factor but never below 10 microseconds
        int totalSleepNs = Math.max(200_000_000 / state.speed, 10_000);
        int sleepMs = totalSleepNs / 1_000_000;
        // The remainder keeps the nanosecond argument within 0..999999, as Thread.sleep requires.
        int sleepNs = totalSleepNs % 1_000_000;

        // Maximum priority helps keep simulation ticks regular while UI and control threads
        // compete.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        try {
            long previous = System.nanoTime();
            // Once fail sets an error the loop ends, and the state is never updated again.
            while (state.getError() == null) {
                Thread.sleep(sleepMs, sleepNs);
                long now = System.nanoTime();
                // This passes the measured interval rather than the nominal sleep, so oversleeping
                // is still simulated; update applies the speed factor.
                state.update(now - previous);
                previous = now;
            }
        } catch (InterruptedException e) {
            // Interruption ends the simulation thread with an Error instead of continuing with a
            // stale clock.
            throw new Error("unexpected interruption");
        }
    }
}
