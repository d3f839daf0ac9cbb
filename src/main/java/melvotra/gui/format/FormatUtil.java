package melvotra.gui.format;

import java.text.DecimalFormatSymbols;

import melvotra.Intl;

public class FormatUtil {
    /**
     * @return the decimal separator of the default locale
     */
    public static char getDecimalSeparator() {
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    /**
     * @return the message telling how many values a list must have
     */
    public static String formatLengthMessage(int min, int max) {
        if (min == max) {
            return String.format(Intl.intl("Exactly %d values are required."), min);
        } else if (max == Integer.MAX_VALUE) {
            return String.format(Intl.intl("At least %d values are required."), min);
        } else {
            return String.format(Intl.intl("Between %d and %d values are required."), min, max);
        }
    }
}
