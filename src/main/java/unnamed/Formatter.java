package unnamed;

import java.util.Calendar;
import java.util.Date;

/** Clock and date texts of the status bar and the file browser. */
public final class Formatter {
    /** formatDate parts: the date, the time; -1 asks for both. */
    private static final int DATE = 1;
    private static final int TIME = 2;

    /** The local time as "HH:mm". */
    public static String currentTime() {
        return formatDate(TIME, System.currentTimeMillis());
    }

    /** "yyyy-MM-dd", "HH:mm" or both, as the DATE and TIME bits of parts ask (-1: both). */
    public static String formatDate(int parts, long millis) {
        if (parts < 0) {
            parts = DATE | TIME;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(millis));
        StringBuffer buffer = new StringBuffer(16);
        if ((parts & DATE) != 0) {
            buffer.append(calendar.get(Calendar.YEAR)).append('-');
            appendTwoDigits(buffer, calendar.get(Calendar.MONTH) + 1).append('-');
            appendTwoDigits(buffer, calendar.get(Calendar.DAY_OF_MONTH));
        }
        if ((parts & TIME) != 0) {
            if (buffer.length() > 0) {
                buffer.append(' ');
            }
            appendTwoDigits(buffer, calendar.get(Calendar.HOUR_OF_DAY)).append(':');
            appendTwoDigits(buffer, calendar.get(Calendar.MINUTE));
        }
        return buffer.toString();
    }

    private static StringBuffer appendTwoDigits(StringBuffer buffer, int value) {
        if (value < 10) {
            buffer.append('0');
        }
        return buffer.append(value);
    }
}
