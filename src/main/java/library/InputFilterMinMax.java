/*
 * Android InputFilter that accepts an edit only when the field's resulting text, with dots
 * stripped, parses to an int that lies in the range or can still reach it as more digits are
 * typed. Otherwise it returns "" so the typed text is dropped. The two bounds may be given in
 * either order.
 */
package library;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilterMinMax implements InputFilter {
    private int min;
    private int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
//             Remove the string out of destination that is to be replaced.
            String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
//             Add the new string in.
            newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
            // Stripping dots lets grouped text such as "1.500" parse as 1500. Empty text, a lone
            // sign or an int overflow throws and falls through to return "".
            int input = Integer.parseInt(newVal.replace(".", ""));
            if (isInRange(min, max, input) || canReachRange(min, max, input))
                return null;
        } catch (NumberFormatException nfe) {
        }
        return "";
    }

    private boolean canReachRange(int a, int b, int c) {
        long lo = Math.min(a, b), hi = Math.max(a, b);
        // Appending k digits to c gives values from c*10^k up to c*10^k+10^k-1. For the range
        // 100..500 and c=4, the loop checks 4..4, then 40..49, then 400..499, and returns true. A
        // c of zero or below never passes.
        for (long v = c, span = 1; c > 0 && v <= hi; v *= 10, span *= 10) {
            if (v + span - 1 >= lo)
                return true;
        }
        return false;
    }

    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }
}
