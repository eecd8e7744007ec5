/*
 * Groups the fixed pixel sizes of the alarm clock and washing machine images into two nested
 * constant interfaces, so layout code can size digits, colons, the machine, its barrel and the
 * clothes.
 */
package se.evsavia.cs.concurrency_course;

/**
 * Provides image pixel dimensions.
 */
public interface ImageParameters {
    interface AlarmClock {
        int LARGE_DIGIT_WIDTH = 82;
        int LARGE_DIGIT_HEIGHT = 108;
        int LARGE_COLON_WIDTH = 31;
        int SMALL_DIGIT_HEIGHT = 54;
        int SMALL_DIGIT_WIDTH = 41;
        int SMALL_COLON_WIDTH = 15;
    }

    interface WashingMachine {
        int MACHINE_WIDTH = 454;
        int MACHINE_HEIGHT = 508;
        int BARREL_WIDTH = 207;
        int BARREL_HEIGHT = 221;
        int CLOTHES_WIDTH = 165;
        int CLOTHES_HEIGHT = 165;
    }
}
