/*
 * Tests WashingSimulator through the WashingIO it returns and through the buttons of its Swing
 * window, with the test acting as the controller. start creates the simulator and sets io, which
 * every helper reads. press finds a button by its exact text in the open window and clicks it on
 * the event thread. await polls a condition for up to 20 seconds. The io report string is searched
 * for the current step, its percentage, the outputs and the clothes damage. After each test every
 * frame is disposed, so the next test finds only its own window.
 */
package wash.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.evsavia.cs.util.SwingAccess;
import wash.io.WashingIO;
import wash.supervision.WashingSupervisor;

class WashingSimulatorTest {
    private WashingIO io;

    private void start(int speed) {
        // The io set here is shared by all helpers, so start must run before any of them;
        // program1RunsThroughAllItsSteps sets it directly instead.
        io = new WashingSimulator(speed).startSimulation();
    }

    @AfterEach
    void closeWindow() throws Exception {
        // Frames are disposed on the event thread. This leaves them non-displayable, and button
        // skips non-displayable frames.
        SwingUtilities.invokeAndWait(() -> {
            for (Frame frame : Frame.getFrames()) {
                frame.dispose();
            }
        });
    }

    /** The button with this text in the open window. */
    private static AbstractButton button(String text) {
        // The search goes only through the first displayable frame and gives null when no button
        // matches, and press then fails with a NullPointerException.
        return SwingAccess.getConfined(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isDisplayable()) {
                    return find(frame, text);
                }
            }
            return null;
        });
    }

    private static AbstractButton find(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            // The search goes depth first: each child container is searched before the next
            // sibling.
            AbstractButton found = c instanceof Container ? find((Container) c, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(String text) throws Exception {
        AbstractButton button = button(text);
        // invokeAndWait returns only after the click has been handled on the event thread.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The wait is 20,000 ms of real time, polled every millisecond, and the test fails with
        // "timed out".
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(1);
        }
    }

    private boolean atStep(String name) {
        // The report is taken to show the current step as ": NAME (" followed by its progress.
        return io.toString().contains(": " + name + " (");
    }

    private void lockAndFill(double level) throws InterruptedException {
        // The door is locked first because filling while it is unlocked fails with DOOR UNLOCKED,
        // as eachFailureStopsTheMachine shows.
        io.lock(true);
        io.fill(true);
        await(() -> io.getWaterLevel() > level);
        io.fill(false);
    }

    /**
     * Turns the barrel left and right every 40 simulated seconds (at speed 2000) and, when heating,
     * keeps the water at 38.7 to 39.5 degrees, until the condition holds.
     */
    private void wash(boolean heating, BooleanSupplier until) throws InterruptedException {
        // 5 - mode swaps between 2 and 3. A switch comes after 20,000,000 ns, which is 20 ms of
        // real time and gives the 40 simulated seconds at speed 2000.
        int mode = 2;
        long lastSwitch = System.nanoTime();
        while (!until.getAsBoolean()) {
            if (System.nanoTime() - lastSwitch > 20_000_000) {
                mode = 5 - mode;
                io.setSpinMode(mode);
                lastSwitch = System.nanoTime();
            }
            // The heater turns on below 38.7 and off above 39.5, and is left as it is in between.
            // When heating is false, the heater is only ever turned off.
            if (heating && io.getTemperature() < 38.7) {
                io.heat(true);
            } else if (io.getTemperature() > 39.5) {
                io.heat(false);
            }
            Thread.sleep(1);
        }
    }

    @Test
    void programButtonsReachTheController() throws Exception {
        start(50);
        press("\u25b6 1");
        // awaitButton gives the number of the pressed button: 1 here, 0 after the button at 365
        // and 3 after the one at 368.
        assertEquals(1, io.awaitButton());
        await(() -> atStep("WASH 40\u00b0"));
        press("\u25fc");
        assertEquals(0, io.awaitButton());
        await(() -> atStep("READY"));
        press("\u25b6 3");
        assertEquals(3, io.awaitButton());
        await(() -> atStep("DRAIN"));
    }

    @Test
    void controllerDrivesTheMachineAndReadsItsStatus() throws Exception {
        start(1000);
        lockAndFill(5);
        io.heat(true);
        double temperature = io.getTemperature();
        // The starting temperature is captured first, so the wait is for a rise of more than one
        // degree.
        await(() -> io.getTemperature() > temperature + 1);
        io.heat(false);
        io.setSpinMode(3);
        io.drain(true);
        await(() -> io.getWaterLevel() < 4);
        String report = io.toString();
        assertTrue(report.contains("heat off, fill off, drain on, lock on"), report);
        assertTrue(report.contains("spin mode 3"), report);
        // Spin mode 3 must show in the window as the selected Spin RIGHT button.
        AbstractButton spinRight = button("Spin RIGHT");
        assertTrue(SwingAccess.getConfined(spinRight::isSelected));
    }

    @Test
    void program1RunsThroughAllItsSteps() throws Exception {
        WashingSimulator simulator = new WashingSimulator(2000);
        io = simulator.startSimulation();
        press("\u25b6 1");
        // Program 1 needs water above 10 and a heated wash until RINSE, then an unheated wash
        // until SPIN. After that it needs draining below 0.5 and spin mode 4 until UNLOCK, and
        // then everything is turned off.
        lockAndFill(10);
        wash(true, () -> atStep("RINSE"));
        io.heat(false);
        wash(false, () -> atStep("SPIN"));
        io.drain(true);
        await(() -> io.getWaterLevel() < 0.5);
        io.setSpinMode(4);
        await(() -> atStep("UNLOCK"));
        io.setSpinMode(1);
        io.drain(false);
        io.lock(false);
        await(() -> io.toString().contains("all steps done"));
        assertTrue(io.toString().contains("clothes damage 0%"));
        // The supervisor is a private field of WashingSimulator, so it is read through reflection.
        Field supervisor = WashingSimulator.class.getDeclaredField("supervisor");
        supervisor.setAccessible(true);
        assertEquals(100, ((WashingSupervisor) supervisor.get(simulator)).getWashingProgress());
    }

    @Test
    void washingStepGainsNothingWhileTheWaterIsCold() throws Exception {
        start(2000);
        press("\u25b6 1");
        lockAndFill(10);
        // 300 ms of real time is 600 simulated seconds at speed 2000, by the 20 ms to 40 s ratio
        // in wash.
        long end = System.nanoTime() + 300_000_000;
        wash(false, () -> System.nanoTime() > end);
        assertTrue(atStep("WASH 40\u00b0") && io.toString().contains("(0%)"), io.toString());
    }

    @Test
    void heatingTooOftenWearsTheRelayOut() throws Exception {
        start(1000);
        press("\u25b6 1");
        lockAndFill(2);
        // Four on/off pairs in quick succession must disable the Heat button.
        for (int i = 0; i < 4; i++) {
            io.heat(true);
            io.heat(false);
        }
        AbstractButton heat = button("Heat");
        await(() -> !SwingAccess.getConfined(heat::isEnabled));
    }

    @Test
    void tooHotWaterDamagesTheClothes() throws Exception {
        start(1000);
        press("\u25b6 1");
        lockAndFill(2);
        io.heat(true);
        // Heating above 50 degrees must change the damage from 0%.
        await(() -> io.getTemperature() > 50);
        assertFalse(io.toString().contains("clothes damage 0%"), io.toString());
    }

    private void assertFails(String error, Runnable misuse) throws Exception {
        start(1000);
        misuse.run();
        Error e = assertTimeoutPreemptively(Duration.ofSeconds(20),
                () -> assertThrows(Error.class, io::awaitButton));
        assertTrue(e.getMessage().startsWith(error + " ("), e.getMessage());
        assertTrue(io.toString().contains("(-1%)"), io.toString());
        closeWindow();
    }

    @Test
    void eachFailureStopsTheMachine() throws Exception {
        // The door is locked and filling starts and is never stopped, so the level keeps rising.
        assertFails("OVERFLOW", () -> {
            io.lock(true);
            io.fill(true);
        });
        // The heater is turned on with no fill before it.
        assertFails("OVERHEAT", () -> io.heat(true));
        assertFails("MECHANICAL DAMAGE", () -> {
            try {
                lockAndFill(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Spin mode 4 is set while the barrel holds water above level 2.
            io.setSpinMode(4);
        });
        // Filling and spinning are each tried on a door that was never locked.
        assertFails("DOOR UNLOCKED", () -> io.fill(true));
        assertFails("DOOR UNLOCKED", () -> io.setSpinMode(2));
    }
}
