package wash.simulation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.evsavia.cs.util.Observable;

/**
 * The state of a simulated washing machine.
 * @see WashingSimulator
 *
 */
public class WashingState extends Observable {

    /**
     * All simulated time is wall time multiplied by this factor.
     */
    public final int speed;

    /*[Fields]***************************************************************/

    // Water level below which the tub counts as empty (we detect empty at
    // level < 1)
    private static final double MIN_WATER_LEVEL = 1.0;

    private static final double FULL_WATER_LEVEL = 14.0;

    private static final double ACTIVE_WATER_LEVEL = 6.0;

    private static final double AMBIENT_TEMP = 21.234;

    private static final int BOILING_TEMP = 100;

    /** Current temp above which we get overheat condition */
    public static final int OVERHEAT_TEMP = 100;

    private static final int SLOW_ALTERNATION_MILLIS = 90000;

    private double level = 0;  // Current water level
    private double temp = AMBIENT_TEMP;  // Current water temperature

    /**
     * Current spinning mode.
     * 1 = idle, 2 = clockwise, 3 = counter-clockwise, 4 = high-speed centrifuging
     */
    private int mode = 1;
    private long lastModeSwitch = System.currentTimeMillis();
    private double angleAtSwitch = 0;

    /**
     * Until the first button press, elapsed time counts from construction.
     */
    private long startTime = System.currentTimeMillis();

    private boolean isHeating = false;
    private boolean isFilling = false;
    private boolean isDraining = false;
    private boolean isLocked = false;

    private int currentProgram = 0;

    private int lastButtonPressed = -1;

    /** Error message, or null if the machine has not failed */
    private String error = null;

    private String errorExplanation = null;

    private boolean hasOverheated = false;
    private boolean hasOverflowed = false;
    private boolean hasMechanicalDamage = false;
    private boolean hasUserDanger = false;

    /** Have we broken the heating relay? */
    private boolean hasHeatingStuckOn = false;
    private boolean hasHeatingStuckOff = false;

    /** Nanosecond times at which clicks have occurred */
    private final List<Long> clickTimes = new ArrayList<>();

    private static final double WATER_HEAT_CAPACITY = 4184;
    private static final double WATER_VAPORIZATION_ENTHALPY = 2_257_000;

    // Water flow in while filling (per simulated second)
    private static final double FLOW_IN = 0.11345677;

    // Water flow out while draining (per simulated second)
    private static final double FLOW_OUT = 0.1926345;

    // 25 seconds until we have extraced 0.1 L
    private static final double FLOW_FROM_CENTRIFUGATION = 0.004;

    // Temperature of the incoming water
    private static final double COOL_WATER_TEMP = 7.893;
    // Heating power of the radiator
    private static final double RADIATOR_POWER = 2034.5;

    // Rate at which the water cools towards the ambient temperature
    private static final double COOLING_FACTOR = 4200.0;

    private static final double SPIN_MILLIS_NORMAL = 1500;
    private static final double SPIN_MILLIS_FAST = 500;


    /*[Constructor]**********************************************************/

    /**
     * Creates a new washing machine. The time quantity is scaled by the
     * provided speed quotient, so speed=2 means that the timer runs twice as
     * fast as the real time which has elapsed.
     * @param speed
     */
    public WashingState(int speed) {
        this.speed = speed;
    }

    /*[Methods]*************************************************************/

    /**
     * Turn heat on or off.
     * (Notifies the timer of the change.)
     */
    public void heat(boolean isHeating) {
        synchronized (this) {
            if (error == null &&  this.isHeating != isHeating) {
                this.isHeating = isHeating;
                if (isHeating) {  // add current time to click times
                    // A click is recorded only on an off-to-on transition; getRelayInterval
                    // measures these.
                    clickTimes.add(System.nanoTime());
                }
            }
        }
        // Listeners run outside the monitor and even when the call changed nothing, so a listener
        // can take this lock or block without stalling other callers.
        this.runStateChangeListeners();
    }

    /**
     * Turn filling on or off.
     * (Notifies the timer of the change.)
     */
    public void fill(boolean isFilling) {
        synchronized (this) {
            if (error == null && this.isFilling != isFilling) {
                this.isFilling = isFilling;
            }
        }
        this.runStateChangeListeners();
    }

    /**
     * Turn drainer on or off.
     * (Notifies the timer of the change.)
     */
    public void drain(boolean isDraining) {
        synchronized (this) {
            if (error == null && this.isDraining != isDraining) {
                this.isDraining = isDraining;
            }
        }
        this.runStateChangeListeners();
    }

    /**
     * Turn lock on or off.
     * (Notifies the timer of the change.)
     */
    public void lock(boolean isLocked) {
        synchronized (this) {
            if (error == null && this.isLocked != isLocked) {
                this.isLocked = isLocked;
            }
        }
        this.runStateChangeListeners();
    }

    /**
     * Set spin direction and speed.
     * (Notifies the timer of the change.)
     *
     * @param mode 1 = not spinning, 2 = slow clockwise, 3 = slow counter-
     * clockwise, 4 = fast centrifuging
     */
    public void setSpinMode(int mode) {
        // The error check before the stop delay skips the delay on a failed machine; it is made
        // again under the lock, so a failure during the delay also stops the mode change.
        if (error == null) {
            if (mode == 1) {  // short delay before stopping the barrel
                try {
                    // The delay applies whenever mode 1 is requested, even if the barrel is
                    // already idle. An interrupt cuts it short and the flag is restored.
                    Thread.sleep(20);
                    Thread.yield();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            synchronized (this) {
                if (error == null && this.mode != mode) {
                    // The angle must be captured before lastModeSwitch and mode change, because
                    // getBarrelRotationAngle reads the old mode and switch time; reordering would
                    // make the barrel jump.
                    this.angleAtSwitch = getBarrelRotationAngle();
                    this.lastModeSwitch = System.currentTimeMillis();
                    this.mode = mode;
                }
            }
            this.runStateChangeListeners();
        }
    }

    /**
     * Waits for a program button to be pressed. Throws an Error if the
     * machine has failed.
     *
     * @return The number of the button that was pressed
     */
    public synchronized int awaitButton() throws InterruptedException {
        // The loop guards against spurious wakeups; fail and submitButtonPress call notifyAll.
        while (lastButtonPressed < 0 && error == null) {
            wait();
        }
        // A pending button press is discarded once the machine has failed.
        if (error != null) {
            throw new Error(error + " (" + errorExplanation + ")");
        }
        int res = lastButtonPressed;
        // Each press is consumed once; presses made before a consumer waits overwrite each other.
        lastButtonPressed = -1;
        return res;
    }

    /**
     * Returns the current water level in the tub.
     *
     * @return The current water level
     */
    public synchronized double getWaterLevel() {
        return level;
    }

    /**
     * Returns the current water temperature in the tub.
     *
     * @return The current water temperature
     */
    public synchronized double getTemperature() {
        return temp;
    }

    /**
     * Check if water temperature is above a certain threshold
     * @param threshold
     * @return true if water temp is above provided argument.
     */
    public synchronized boolean waterHotterThan(int threshold) {
        // Below MIN_WATER_LEVEL this is false at any temperature.
        if (level >= MIN_WATER_LEVEL && temp > threshold) return true;
        return false;
    }

    /**
     * Check if both drain and fill are on
     * @return true if both fill and drain are on
     */
    public synchronized boolean bothDrainingAndFilling() {
        if (isDraining && isFilling) return true;
        return false;
    }

    /**
     * Check if bathtub will overflow if we continue water flow
     * @return true if water will overflow
     */
    public synchronized boolean isOverflowing() {
        // Overflow is detected above 20 liters while filling (FULL_WATER_LEVEL is 14.0)
        if (level > 20 && isFilling) return true;
        return false;
    }

    /**
     * Check if bathtub is practically empty
     * @return true there is less that MIN_WATER_LEVEL water in tub
     */
    public synchronized boolean isPracticallyEmpty() {
        if (level < MIN_WATER_LEVEL) return true;
        return false;
    }

    /**
     * Check if there is more than 6 liters but less than a full bath
     * @return true if there are between 6 (ACTIVE_WATER_LEVEL) and FULL_WATER_LEVEL liters
     */
    public synchronized boolean isAboutHalfFull() {
        if (level >= ACTIVE_WATER_LEVEL && level < FULL_WATER_LEVEL) return true;
        return false;
    }

    /**
     * Check if door is unlocked with water in the tub.
     * @return true if unlocked and there's water in the bathtub
     */
    public synchronized boolean isUnlockedWithWater() {
        // The test is strictly above MIN_WATER_LEVEL while isPracticallyEmpty is strictly below,
        // so a level of exactly 1.0 counts as neither.
        if (!isLocked && getWaterLevel() > MIN_WATER_LEVEL) return true;
        return false;
    }

    /**
     * Check if door is unlocked with a spinning barrel.
     * @return true if unlocked and barrel is spinning
     */
    public synchronized boolean isUnlockedWithSpinningBarrel() {
        if (!isLocked && mode != 1) return true;
        return false;
    }

    /**
     * Check is centrifugation is going on with water in the tub.
     * @return true if centrifuging with water in tub
     */
    public synchronized boolean isCentrifugingWithWater() {
        if (level > MIN_WATER_LEVEL && mode == 4) return true;
        return false;
    }

    /**
     * Check is heating is off.
     * @return true if not heating
     */
    public synchronized boolean isNotHeating() {
        return !isHeating;
    }

    /**
     * Check state of spinner
     * @return true if not spinning
     */
    public synchronized boolean isNotSpinning() {
        if (mode == 1) return true;
        return false;
    }

    /**
     * Check if bathtub spinning slowly
     * @return true if bathtub spinning slowly
     */
    public synchronized boolean isSpinningSlowly() {
        if (mode == 2 || mode == 3) return true;
        return false;
    }

    /**
     * Check if bathtub is spinning fast
     * @return true if bathtub is centrifuging
     */
    public synchronized boolean isSpinningFast() {
        if (mode == 4) return true;
        return false;
    }

    /**
     * Check if the spin mode is changed often enough
     * @return true if spin mode has been changed within the last
     * SLOW_ALTERNATION_MILLIS simulated milliseconds
     */
    public synchronized boolean isChangingSpinDirectionEveryMinute() {
        // Wall time is scaled by speed. Example: at speed 10 this holds for 9000 real ms after a
        // switch.
        if ((System.currentTimeMillis() - lastModeSwitch)*speed < SLOW_ALTERNATION_MILLIS) return true;
        return false;
    }

    /**
     * Check if all actuators are turned off, thus "Idle"
     * @return true if fill, drain, heat and barrel are off
     */
    public synchronized boolean allActuatorsIdle() {
        if (mode == 1 && !isHeating && !isDraining && !isFilling) return true;
        return false;
    }

    /**
     * Returns the current spin mode.
     * @return the spin mode
     */
    public synchronized int getSpinMode() {
        return mode;
    }

    public enum ErrorType {
        DANGER,
        MECHANICAL,
        OVERHEAT,
        OVERFLOW
    }

    /**
     * Fails the washing machine with an error message.
     * Sets all actuators to off state (except door lock)
     * Raises the specified error indicator.
     *
     * @param error Error specification
     */
    public synchronized void fail(String error, String explanation, ErrorType type) {
        // Only the first failure is kept; later calls are ignored. The door lock is deliberately
        // left as it is.
        if (this.error == null) {
            this.error = error;
            this.errorExplanation = explanation + ", at t=" + getElapsedTime();
            // The angle is frozen before mode becomes idle, for the same reason as in setSpinMode.
            angleAtSwitch = getBarrelRotationAngle();
            lastModeSwitch = System.currentTimeMillis();
            mode = 1;
            isHeating = isFilling = isDraining = false;
            switch (type) {
                case DANGER: hasUserDanger = true; break;
                case MECHANICAL: hasMechanicalDamage = true; break;
                case OVERFLOW: hasOverflowed = true; break;
                case OVERHEAT: hasOverheated = true; break;
                default: break;
            }
            // This wakes threads in awaitButton so that they throw.
            this.notifyAll();
        }
    }

    /**
     * Prints a warning but does not fail
     * @param messages Warning
     */
    public synchronized boolean warn(String... messages) {
        System.err.println("** WARNING [" + getElapsedTime() + "]");
        for (String msg : messages) {
            System.err.println("**   " + msg);
        }
        // This always returns false and never changes state.
        return false;
    }

    /**
     * Sets relay to stuck (at random)
     */
    public synchronized void setRelayDamaged() {
        // Chance of 75 % to get stuck on and 25 % to get stuck off
        if (Math.random() > 0.25 && !hasHeatingStuckOff) {
            // Once stuck off, later calls keep it stuck off. Stuck on is never cleared here, and
            // isHeating favours it if both are set.
            hasHeatingStuckOn = true;
        }
        else {
            hasHeatingStuckOff = true;
        }
    }

    public synchronized int getCurrentProgram() {
        return this.currentProgram;
    }

    public synchronized boolean isHeating() {
        // This reports the effective heater, while isNotHeating reports only the commanded value.
        if (hasHeatingStuckOn) return true;
        if (hasHeatingStuckOff) return false;
        return isHeating;
    }

    public synchronized boolean isFilling() {
        return this.isFilling;
    }

    public synchronized boolean isDraining() {
        return this.isDraining;
    }

    public synchronized boolean isLocked() {
        return this.isLocked;
    }

    public synchronized boolean isUnlocked() {
        return !this.isLocked;
    }

    /**
     * @return true if bathtub has overheated
     */
    public synchronized boolean hasOverheated() {
        return hasOverheated;
    }

    /**
     * @return true if bathtub has overflowed
     */
    public synchronized boolean hasOverflowed() {
        return hasOverflowed;
    }

    /**
     * @return true if bathtub has had mechanical damage
     */
    public synchronized boolean hasMechanicalDamage() {
        return hasMechanicalDamage;
    }

    /**
     * @return true if the machine has failed in a way dangerous to the user
     */
    public synchronized boolean hasUserDanger() {
        return hasUserDanger;
    }

    /**
     * @return true if either is true: hasHeatingStuckOn of hasHeatingStuckOff
     */
    public synchronized boolean isRelayDamaged() {
        return (hasHeatingStuckOff || hasHeatingStuckOn);
    }

    /**
     * Returns true if water is boiling
     * @return true if water is boiling
     */
    public synchronized boolean isBoiling() {
        if (temp == BOILING_TEMP) return true;
        return false;
    }

    /**
     * Returns the rotation angle in radians of the tub in relation to the
     * initial position.
     *
     * @return Rotation angle in radians
     */
    synchronized double getBarrelRotationAngle() {
        long runningTime = System.currentTimeMillis() - lastModeSwitch;
        switch (mode) {
            case 1:  // idle
                return angleAtSwitch;
            case 2:  // clockwise
                // Time here is wall-clock and is not scaled by speed. Example: mode 3 after 750 ms
                // adds π.
                return angleAtSwitch - 2*Math.PI*runningTime / SPIN_MILLIS_NORMAL;
            case 3:  // counter-clockwise
                return angleAtSwitch + 2*Math.PI*runningTime / SPIN_MILLIS_NORMAL;
            case 4:  // centrifuging
                return angleAtSwitch + 2*Math.PI*runningTime / SPIN_MILLIS_FAST;
            default:
                // Any mode outside 1..4 passed to setSpinMode makes this throw, including inside
                // fail and later mode switches.
                throw new IllegalStateException("bad spin mode: " + mode);
        }
    }

    /**
     * Forwards a button press to the washing machine model state.
     *
     * @param programCode A non-negative integer corresponding to the program code
     */
    synchronized void submitButtonPress(int programCode) {
        // Pressing the running program again is ignored.
        if (programCode != this.currentProgram && error == null) {
            this.lastButtonPressed = programCode;
            this.currentProgram = programCode;
            this.startTime = System.currentTimeMillis();
            if (programCode==1 || programCode==2) {
                // Restart the barrel rotation from angle 0 for programs 1 and 2
                lastModeSwitch = startTime;
                // This also resets the mode-switch timer used by
                // isChangingSpinDirectionEveryMinute.
                angleAtSwitch = 0;
            }
            // A new program clears relay damage.
            this.hasHeatingStuckOn = false;
            this.hasHeatingStuckOff = false;
            this.notifyAll();
        }
    }

    /**
     * Returns an integer describing the number of minutes that have elapsed
     * since the last button press.
     *
     * @return The number of elapsed minutes
     */
    synchronized int getElapsedMinutes() {
        // Example: at speed 60, one real minute counts as 60.
        return (int)(speed*(System.currentTimeMillis() - startTime)/60_000);
    }

    synchronized String getError() {
        return error;
    }

    /**
     * Returns a string describing the time that has elapsed since the last
     * button press. The format is H:MM:SS.TT where:
     * <ul>
     * <li> H = hours
     * <li> MM = minutes
     * <li> SS = seconds
     * <li> TT = hundredths of seconds
     * </ul>
     *
     * @return The elapsed time
     */
    public synchronized String getElapsedTime() {
        long millis = speed*(System.currentTimeMillis() - startTime);
        long elapsed = millis / 1000;
        long hours   = elapsed / 3600;
        long minutes = elapsed / 60 % 60;
        long seconds = elapsed % 60;
        // Example: 3_725_430 ms formats as "1:02:05.43".
        long hundreds = (millis % 1000) / 10;
        return String.format(
                Locale.US, "%d:%02d:%02d.%02d", hours, minutes, seconds, hundreds);
    }

    /**
     * Clears the recorded relay clicks.
     */
    public void resetRelay() {
        synchronized (this) {
            clickTimes.clear();
        }
        this.runStateChangeListeners();
    }

    /**
     * Returns the average number of simulated seconds between sequential
     * clicks, leaving out the shortest interval. If there are fewer than
     * three clicks, -1 is returned.
     *
     * @return The number of seconds between clicks, or -1 if this
     *         information is not yet available
     */
    public synchronized int getRelayInterval() {
        // Three clicks are needed so that at least one interval remains after the shortest is
        // dropped.
        if (clickTimes.size() >= 3) {
            long total = 0;
            long minInterval = Long.MAX_VALUE;
            for (int n = 1; n < clickTimes.size(); n++) {
                long interval = clickTimes.get(n) - clickTimes.get(n-1);
                total += interval;
                minInterval = Math.min(minInterval, interval);
            }

            // Dropping the shortest interval leaves size-2 intervals. Example: clicks at 0, 10, 12
            // and 22 s give intervals 10, 2 and 10, so (22-2)/2 = 10.
            return Math.round((total - minInterval)*speed/(1_000_000_000f*(clickTimes.size()-2)));
        } else {
            return -1;
        }
    }

    /*[Simulation driver]****************************************************/

    /**
     * Updates the washing machine state. Must be called repeatedly by the timer.
     *
     * @param nanos The number of nanoseconds that have elapsed since the
     * past call to update
     */
    void update(long nanos) {
        // Example: speed 10 and 200 ms of real time give 2 simulated seconds.
        double seconds = speed*((double)nanos)/1_000_000_000;

        synchronized (this) {
            // Add water and adjust temperature
            if (isFilling) {
                double addedAmount = FLOW_IN * seconds;
                // The mix uses the level before this fill step, so it must run before level is
                // increased. Example: 10 at 40° plus 0.5 at 7.893 gives about 38.47°.
                temp = (level*temp + addedAmount*COOL_WATER_TEMP) / (level + addedAmount);
                level += addedAmount;
            }
            // Centrifuging raises the level by FLOW_FROM_CENTRIFUGATION per simulated second, even
            // with no fill or drain.
            if (mode == 4) level += FLOW_FROM_CENTRIFUGATION * seconds;
            // Drain water
            if (isDraining) {
                level += - FLOW_OUT * seconds;
                if (level < 0) {  // cannot go below 0
                    level = 0;
                    // An empty tub drops to ambient at once, except while the heater is on.
                    if (!isHeating()) temp = AMBIENT_TEMP;
                }
            }
            // Cool down to room temperature
            temp -= seconds * (temp - AMBIENT_TEMP) /COOLING_FACTOR;
            // This uses the effective heater state, so a relay stuck on keeps heating after
            // heat(false).
            if (isHeating()) {
                if (level > 0) {
                    double consumedEnergy = seconds * RADIATOR_POWER;
                    // Energy is capped at what lifts the water to OVERHEAT_TEMP. Example: 10 at
                    // 99.99 needs 418.4 J of the 2034.5 J supplied in one second.
                    double usedEnergy = Math.min(consumedEnergy, (OVERHEAT_TEMP - temp)*(level * WATER_HEAT_CAPACITY));
                    temp = temp + usedEnergy/(level*WATER_HEAT_CAPACITY);
                    temp = Math.min(temp, OVERHEAT_TEMP);
                    // The surplus energy boils off water: 1616.1 J removes about 0.000716.
                    double vaporizedVolume = Math.max(0, (consumedEnergy - usedEnergy) / WATER_VAPORIZATION_ENTHALPY);
                    level = Math.max(0, level - vaporizedVolume);
                } else {
                    // Heating an empty tub makes the temperature jump far above boiling
                    temp = 232.77 + (Math.random()*50);
                }
            }
        }

        // Listeners run on every tick, outside the lock, even when nothing changed.
        runStateChangeListeners();
    }
}
