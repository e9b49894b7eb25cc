/*
 * Represents one LED or the buzzer, addressed by a one-bit mask and the color the device reports
 * for it. turn checks the requested color against what that LED supports, then sends a set-status
 * request with the color id and the mask. blink sends the color, mask, timing data and iteration
 * count without any color check. The package-private constructor ties each instance to a module
 * handle.
 */
package Pr22.Control;

import PrIns.Core;
import PrIns.Exceptions.General;
import PrIns.Exceptions.InvalidFunction;
import PrIns.Exceptions.InvalidParameter;
import PrIns.Exceptions.ProgramFault;
import PrIns.PrIns_2;

import com.sun.jna.Memory;

public class StatusLed {
    final Color _color;

    final int mask;

    final Core.gxModule ApiHandle;

    /**
     * Each constant carries the numeric id sent to the device. OG and ORG are multi-color LEDs
     * whose allowed colors turn checks.
     */
    public enum Color {
        Off(0),
        OG(2),
        ORG(3),
        System(16),
        Green(129),
        Red(130),
        Orange(131),
        Blue(132),
        Auto(172),
        On(255),
        Buzzer(192);

        private final int id;

        Color(int id) {
            this.id = id;
        }

        /**
         * Searches the values linearly, and an id with no matching constant yields On, so
         * fromInteger(7) returns On.
         */
        public static Color fromInteger(int value) {
            for (Color e : Color.values()) {
                if (e.id == value)
                    return e;
            }
            return Color.On;
        }
    }

    StatusLed(Core.gxModule ApiHandle, Color color, int mask) {
        this.ApiHandle = ApiHandle;
        _color = color;
        this.mask = mask;
    }

    /*
     * Return the color of the LED supported by the reader
     *
     */
    public Color getLight() {
        return _color;
    }

    /**
     * Turns the LED to the given color.
     *
     * @throws General
     */
    public void turn(Color color) throws General {
        // System and Buzzer LEDs are refused first, with different exceptions, before the
        // requested color is looked at.
        if (_color == Color.System)
            throw new ProgramFault("[pr22] This led is controlled by the system!");
        if (_color == Color.Buzzer)
            throw new InvalidFunction("[pr22] Buzzer state cannot set!");
        // Off and On pass for every other LED. Otherwise an OG LED takes Orange or Green, an ORG
        // LED takes Orange, Red or Green, and any other LED takes only its own color. For example,
        // turning a Red LED Green throws InvalidParameter.
        switch (color) {
            case Off:
            case On:
                break;
            default:
                switch (_color) {
                    case OG:
                        if ((color != Color.Orange) && (color != Color.Green))
                            throw new InvalidParameter("[pr22] Invalid color!");
                        break;
                    case ORG:
                        if ((color != Color.Orange) && (color != Color.Red) && (color != Color.Green))
                            throw new InvalidParameter("[pr22] Invalid color!");
                        break;
                    default:
                        if (color != _color)
                            throw new InvalidParameter("[pr22] Invalid color!");
                        break;
                }
                break;
        }

        PrIns_2.prSETSTATUSLED pSetStatusLED = new PrIns_2.prSETSTATUSLED();
        pSetStatusLED.Color = color.id;
        pSetStatusLED.LedMask = mask;
        // The request is only written to native memory, and nothing is read back after the call.
        Memory outMem = pSetStatusLED.Create();

        ApiHandle.Call(537444362, outMem);
    }

    /**
     * Turns on the LED.
     *
     * @throws General
     */
    public void turn() throws General {
        turn(Color.On);
    }

    /**
     * Make blink the LED.
     *
     * @param color
     * @param data
     * @param iterations
     * @throws General
     */
    public void blink(Color color, int[] data, int iterations) throws General {
        PrIns_2.prBLINKSTATUS pBlinkStatus = new PrIns_2.prBLINKSTATUS();
        pBlinkStatus.Type = color.id;
        pBlinkStatus.Mask = mask;
        // Coding is fixed at 1. data must not be null, because its length fills DataLength.
        pBlinkStatus.Coding = 1;
        pBlinkStatus.Iteration = iterations;

        pBlinkStatus.DataLength = data.length;
        pBlinkStatus.Data = data;

        Memory outMem = pBlinkStatus.Create();
        ApiHandle.Call(537444363, outMem);
    }

    /**
     * Make blink the LED.
     *
     * @param data
     * @param iterations
     * @throws General
     */
    public void blink(int[] data, int iterations) throws General {
        // Blinks with the On color id.
        blink(Color.On, data, iterations);
    }
}
