/*
 * Static helpers that turn bearings, distances with an accuracy, dates, time differences, paces,
 * durations, coordinates and prices into short display strings, and parse paces, durations and
 * coordinates back into numbers. The class holds no instance state. The only shared state is the
 * two public static arrays at the end, which supply the default labels for bearings and relative
 * times; overloads that take a String array use that array in their place. Overloads chain down to
 * one worker each: range(m) to range(m, accuracy) to range(m, accuracy, unitName), and
 * dateDifference(Date, Date) to dateDifference(long).
 */
package se.talromex.common;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class Formatting {

    /**
     * A fraction, not a percentage: 0.1 means the accuracy may be up to 10% of the value before
     * range() shows a span instead of one number.
     */
    public static final float RANGE_ACCURACY_PERCENTAGE_THRESHOLD = 0.1f;

    public static String bearingAsHalfCardinal(float bearing) {
        return bearingAsHalfCardinal(bearing, cardinalStrings);
    }

    /**
     * Splits the circle into eight 45° sectors centred on the labels, with each upper bound
     * inclusive: 22.5 gives cardinals[0], 22.6 gives cardinals[1], and 337.6 to 360 wrap back to
     * cardinals[0]. The array needs at least eight entries, in clockwise order from north.
     */
    public static String bearingAsHalfCardinal(float bearing, String [] cardinals) {
        if (0 <= bearing && bearing <= 22.5)
            return cardinals[0];
        else if (bearing <= 67.5)
            return cardinals[1];
        else if (bearing <= 112.5)
            return cardinals[2];
        else if (bearing <= 157.5)
            return cardinals[3];
        else if (bearing <= 202.5)
            return cardinals[4];
        else if (bearing <= 247.5)
            return cardinals[5];
        else if (bearing <= 292.5)
            return cardinals[6];
        else if (bearing <= 337.5)
            return cardinals[7];
        else if (bearing <= 360)
            return cardinals[0];
        // Reached for values above 360 and for NaN, since every comparison above is false for
        // them.
        return null;
    }

    /**
     * The single-value branch shows one decimal only below 9.95 and only for non-integers, e.g.
     * 4.37 gives "4.4m" but 12.6 gives "13m". With zero accuracy and m = 0 the relative test is
     * skipped by the first condition, so no division by zero decides the branch.
     */
    public static String range(double m, float accuracy, String unitName) {
        double inaccuracy = accuracy;
        if (inaccuracy < 1e-5 || inaccuracy / m <= RANGE_ACCURACY_PERCENTAGE_THRESHOLD) {
            // The inaccuracy is so small it can be neglected
            if (m < 9.95 && Math.abs(m - Math.round(m)) >= 1e-5) // Not an integer value
                return String.format(Locale.US, "%.1f%s", m, unitName);
            // Math.round(m) returns a long, which %d needs; this format uses the default locale
            // while the one-decimal forms force Locale.US.
            return String.format("%d%s", Math.round(m), unitName);
        } else {
            // A span of m ± accuracy, e.g. m = 50, accuracy = 20 gives 20/50 = 0.4 > 0.1, so low
            // 30, high 70 and "30-70m".
            double low = m - inaccuracy, high = m + inaccuracy;
            // The lower end is clamped so a large accuracy never shows a negative distance.
            if (low < 0) low = 0;
            // Integer ends are used from 9.95 up or when both ends are already whole, e.g. m =
            // 2.5, accuracy 1.5 gives "1-4m"; otherwise m = 2.5, accuracy 0.7 gives "1.8-3.2m".
            if (m >= 9.95 || (Math.abs(low - Math.round(low)) < 1e-5 && Math.abs(high - Math.round(high)) < 1e-5))
                return String.format("%d-%d%s", Math.round(low), Math.round(high), unitName);
            return String.format(Locale.US, "%.1f-%.1f%s", low, high, unitName);
        }
    }

    /**
     * Switches to kilometres only when the whole span lies above 1000 m, e.g. m = 1500, accuracy
     * 100 gives 1.5 km ± 0.1, and 0.1/1.5 ≈ 0.067 is within the threshold, so "1.5km".
     */
    public static String range(double m, float accuracy) {
        if (m - accuracy > 1000) {
            double km = m / 1000;
            float inaccuracyKm = accuracy / 1000;
            return range(km, inaccuracyKm, "km");
        }
        // With a real accuracy both values are rounded to whole metres first, so the one-decimal
        // form can only appear for a span whose m is below 9.95; with no accuracy the raw value
        // passes through, so 3.7 stays "3.7m".
        if (accuracy > 1e-5)
            return range(Math.round(m), Math.round(accuracy), "m");
        else
            return range(m, accuracy, "m");
    }

    public static String range(double m) {
        return range(m, 0);
    }

    /**
     * Compares calendar days as yyyy-MM-dd strings in the default time zone, so the time of day is
     * ignored. A new formatter is built per call.
     */
    public static boolean dateIsToday(Date aDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (sdf.format(new Date()).equals(sdf.format(aDate))) return true;
        return false;
    }

    /**
     * Drops the year when previousDate is in the same year, giving "MM-dd" instead of
     * "yyyy-MM-dd"; with no previousDate the full date is returned.
     */
    public static String datePart(Date date, Date previousDate) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String formatted = sdf.format(date);
        if (previousDate != null) {
            String previousDateStr = sdf.format(previousDate);
            // The first five characters are the year and its dash, so a match means the same year
            // and substring(5) removes exactly that prefix.
            if (formatted.startsWith(previousDateStr.substring(0, 10 - 5)))
                // THIS YEAR: the same year string part
                formatted = formatted.substring(5);
        }
        return formatted;
    }

    /**
     * Shortens the timestamp against previousDate: same day leaves only the time, same year leaves
     * "MM-dd HH:mm", anything else or a null previousDate keeps the full form. A null date gives
     * the literal text "null".
     */
    public static String date(Date date, Date previousDate, boolean includeSeconds) {
        if (date == null) return "null";
        String format = "yyyy-MM-dd HH:mm";
        if (includeSeconds) format += ":ss";
        if (previousDate != null) {
            String formatted = new SimpleDateFormat(format).format(date);
            String previousDateStr = new SimpleDateFormat(format).format(previousDate);
            // The first eleven characters are the date plus the following space, so a match means
            // the same day and substring(11) leaves "HH:mm" or "HH:mm:ss".
            if (formatted.startsWith(previousDateStr.substring(0, 10 + 1))) // TODAY: the same year-month-day string part
                formatted = formatted.substring(10 + 1);
            else if (formatted.startsWith(previousDateStr.substring(0, 10 - 5)))
                // THIS YEAR: the same year string part
                formatted = formatted.substring(5);
            return formatted;
        }
        return new SimpleDateFormat(format).format(date);
    }

    public static String dateDifference(long diff) {
        return dateDifference(diff, dateTimeStrings);
    }

    /**
     * A negative diff picks a past phrase from strings[0..11], anything else a future phrase from
     * strings[12..23], so the array needs 24 entries in the order of dateTimeStrings. A diff of
     * exactly 0 falls through to the future side and gives strings[12]. The {0} placeholders get
     * the magnitude rounded half up in the chosen unit, e.g. -150_000 ms is 2.5 minutes, rounded
     * to 3, so "3 minutes ago".
     */
    public static String dateDifference(long diff, String[] strings) {
        if (diff < 0) { // Past
            // Boundaries are exclusive on this side, so exactly -1000 ms already counts as "a
            // second".
            if (diff > -1_000)
                return strings[0];
            if (diff > -1_500)
                return strings[1];
            if (diff > -59_500)
                // between 1s and 59.5s ==> "{0} seconds ago"
                return MessageFormat.format(strings[2], Math.round(-diff / 1e3));
            if (diff > -90_000)
                // between 59.5s and 1.5 min...
                return strings[3];
            if (diff > -3_600_000)
                return MessageFormat.format(strings[4], Math.round(-diff / 60e3));
            if (diff > -5_400_000)
                return strings[5];
            // 1.746e8 ms is 48.5 hours, so counts in hours run up to 48 before days take over.
            if ((double) diff > -1.746e8) // under 2 days
                // between 1.5 hrs and 2 days ==> "{0} hours ago"
                return MessageFormat.format(strings[6], Math.round(-diff / 3600e3));
            if ((double) diff > -1.2528e9) // less than 14.5 days
                return MessageFormat.format(strings[7], Math.round(-diff / 86400e3));
            // 5.184e9 ms is 60 days; between 14.5 and 60 days the count is in weeks, e.g. -20 days
            // is 1.728e9 ms, 2.857 weeks, rounded to 3.
            if (diff > -5.184e9)
                return MessageFormat.format(strings[8], Math.round(-diff / 604800e3));
            // Months here are 30-day blocks (2592e6 ms) up to 365 days.
            if (diff > -31536000000L) // 12 months = 31536000000 ms
                return MessageFormat.format(strings[9], Math.round(-diff / 2592e6));
            // 47260800000 ms is 547 days; between 365 and 547 days the fixed "a year" text is
            // used, beyond that whole 365-day years.
            if (diff > -47260800000L)   // 18 months
                return strings[10];
            return MessageFormat.format(strings[11], Math.round(-diff / 31536e6));
        }

        // Future
        if (diff < 1_000)
            return strings[12];
        if (diff < 1_500)
            return strings[13];
        if (diff < 59_500)
            // between 1s and 59.5s ==> "in {0} seconds"
            return MessageFormat.format(strings[14], Math.round(diff / 1e3));
        if (diff < 90_000)
            // between 59.5s and 1.5 min...
            return strings[15];
        if (diff < 3_600_000)
            return MessageFormat.format(strings[16], Math.round(diff / 60e3));
        if (diff < 5_400_000)
            return strings[17];
        if ((double) diff < 1.746e8) // under 2 days
            // between 1.5 hrs and 2 days ==> "in {0} hours"
            return MessageFormat.format(strings[18], Math.round(diff / 3600e3));
        if ((double) diff < 1.2528e9) // less than 14.5 days
            return MessageFormat.format(strings[19], Math.round(diff / 86400e3));
        if (diff < 5.184e9)
            return MessageFormat.format(strings[20], Math.round(diff / 604800e3));
        if (diff < 31536000000L) // 12 months = 31536000000 ms
            return MessageFormat.format(strings[21], Math.round(diff / 2592e6));
        if (diff < 47260800000L)   // 18 months
            return strings[22];
        return MessageFormat.format(strings[23], Math.round(diff / 31536e6));
    }

    public static String dateDifference(Date date, Date otherDate) {
        return dateDifference(date, otherDate, dateTimeStrings);
    }

    public static String dateDifference(Date date, Date otherDate, String[] strings) {
        if (date == null || otherDate == null) return "(null)";
        // date minus otherDate, so a date earlier than otherDate produces a past phrase.
        long diffMillis = date.getTime() - otherDate.getTime();
        return dateDifference(diffMillis, strings);
    }

    /**
     * Formats a signed difference as hh:mm:ss. Milliseconds are truncated toward zero first, so
     * -500 gives "00:00:00" without a minus sign. Hours are not wrapped at 24 and may print with
     * more than two digits.
     */
    public static String elapsedTime(long diffMillis) {
        long sec = diffMillis / 1000;
        boolean isNeg = sec < 0;
        if (isNeg) sec = -sec;
        // The sign was removed above so the splitting works on a non-negative count, e.g. 3725
        // seconds gives 1 hour, 2 minutes, 5 seconds and "01:02:05".
        int hours = (int) Math.floor(sec / 3600), minutes = (int) Math.floor((sec - hours * 3600) / 60), seconds = (int) sec - hours * 3600 - 60 * minutes;
        if (isNeg)
            return String.format("-%02d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * Subtracts aDate2 from aDate1, so a later aDate1 gives a positive result; neither date may be
     * null.
     */
    public static String elapsedTime(Date aDate1, Date aDate2) {
        long diffMillis = aDate1.getTime() - aDate2.getTime();
        return elapsedTime(diffMillis);
    }

    /**
     * Takes 1000 divided by the input and splits it into whole sixties and a rounded remainder,
     * e.g. 2.5 gives 400, so 6 and 40 and "6:40".
     */
    public static String pace(float metersPerHour) {
        if (metersPerHour < 1e-3) return "--:--";
        // Values below 1e-3 were rejected above, so this division never runs on zero.
        float avgMinPerKm = 1 / (metersPerHour / 1000);
        int minutes = (int) Math.floor(avgMinPerKm / 60);
        int seconds = Math.round((avgMinPerKm - 60 * minutes));
        // Rounding the remainder can reach 60, e.g. 59.6; it is carried into the minutes so "m:60"
        // never appears.
        if (seconds == 60) {
            minutes += 1;
            seconds = 0;
        }
        // Results of 100 or more minutes, i.e. inputs below about 0.1667, are shown as the same
        // placeholder as a zero input.
        if (minutes >= 100) return "--:--";
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Inverse of pace(): "m:ss" becomes 1000 / (60m + s), so "6:40" gives 1000/400 = 2.5, and a
     * plain number is read as minutes, so "5" gives 1000/300. Unparsable numbers yield null.
     */
    public static Float parsePace(String paceStr) {
        try {
            if (!paceStr.contains(":"))
                return 1000 / (60 * Float.parseFloat(paceStr));
            String[] pparts = paceStr.split(":");
            return 1000 / (60 * (Float.parseFloat(pparts[0]) + Float.parseFloat(pparts[1]) / 60));
        } catch (NumberFormatException x) {
            return null;
        }
    }

    /**
     * Calculates the difference between the paces.
     *
     * @param pace   The first pace.
     * @param pace0  The second pace.
     * @return  A formatted string of the pace difference, in minutes and seconds (m:ss).
     */
    public static String paceDifference(float pace, float pace0) {
        // Each pace is turned into 1000/pace as in pace(), and the difference is split into
        // minutes and seconds the same way; e.g. pace 2.5 and pace0 2.0 give 400 - 500 = -100 and
        // "-1:40".
        float minPerKmNew = 1000 / pace;
        float minPerKmOld = 1000 / pace0;
        float diff = minPerKmNew - minPerKmOld;
        float absDiff = Math.abs(diff);
        int minutes = (int) Math.floor(absDiff / 60);
        int seconds = Math.round((absDiff - 60 * minutes));
        if (seconds == 60) {
            minutes += 1;
            seconds = 0;
        }
        if (minutes >= 100) return "--:--";
        // The sign comes from the unrounded difference, so a tiny nonzero difference still shows
        // "+0:00" or "-0:00"; only an exact zero gives "0:00".
        if (diff > 0)
            return String.format("+%d:%02d", minutes, seconds);
        else if (diff < 0)
            return String.format("-%d:%02d", minutes, seconds);
        else
            return "0:00";
    }

    /**
     * @param latitude in degrees
     * @throws IllegalArgumentException if the magnitude of the value is > 90
     */
    public static String latitudeDMS(double latitude) {
        // Works on the magnitude and adds N or S at the end, e.g. 12.5 gives 12°, 0.5 × 60 = 30
        // minutes, 0 seconds and "12°30'00N".
        double lat = Math.abs(latitude);
        if (lat > 90) throw new IllegalArgumentException("Value of latitude too large");
        int deg = (int) Math.floor(lat);
        double rest = lat - deg;
        int minutes = (int) (Math.floor(rest * 60));
        double restRest = rest - minutes / 60.0;
        // Seconds are rounded, so the carries below can ripple up: 10.99999 gives 59 minutes and
        // 59.96 seconds, rounded to 60, which becomes 60 minutes and then "11°00'00N".
        int seconds = (int) Math.round(restRest * 3600);
        if (seconds == 60) {
            seconds = 0;
            minutes += 1;
        }
        if (minutes == 60) {
            minutes = 0;
            deg += 1;
        }
        return String.format("%02d°%02d'%02d%s", deg, minutes, seconds, (latitude >= 0) ? "N" : "S");
    }

    /**
     * @param longitude in degrees
     * @throws IllegalArgumentException if the magnitude of the value is > 180
     */
    public static String longitudeDMS(double longitude) {
        double lng = Math.abs(longitude);
        if (lng > 180) throw new IllegalArgumentException("Value of longitude too large");
        int deg = (int) Math.floor(lng);
        double rest = lng - deg;
        int minutes = (int) (Math.floor(rest * 60));
        double restRest = rest - minutes / 60.0;
        int seconds = (int) Math.round(restRest * 3600);
        if (seconds == 60) {
            seconds = 0;
            minutes += 1;
        }
        if (minutes == 60) {
            minutes = 0;
            deg += 1;
        }
        // Degrees from 100 up print three digits; the hemisphere is E for zero and positive
        // values, W for negative.
        if (deg >= 100)
            return String.format("%03d°%02d'%02d%s", deg, minutes, seconds, (longitude >= 0) ? "E" : "W");
        else
            return String.format("%02d°%02d'%02d%s", deg, minutes, seconds, (longitude >= 0) ? "E" : "W");
    }

    /**
     * @param latStr the latitude in decimal degrees or as degrees, minutes and seconds,
     *               optionally prefixed or suffixed with N or S
     * @return latitude in decimal degrees
     * @throws IllegalArgumentException if the magnitude of the value is > 90, or if minute or second values > 60
     */
    public static double parseLatitude(String latStr) {
        // Only one hemisphere letter is removed, checking prefix before suffix and N before S. A
        // decimal point selects plain decimal parsing; otherwise the digits are read right to left
        // in pairs as seconds, then minutes, and the rest as degrees. Leftover characters such as
        // a double quote make Integer.parseInt throw NumberFormatException, a subclass of
        // IllegalArgumentException.
        double lat, sign = 1;
        latStr = latStr.trim();
        if (latStr.startsWith("N") || latStr.startsWith("n")) latStr = latStr.substring(1);
        else if (latStr.endsWith("N") || latStr.endsWith("n")) latStr = latStr.substring(0, latStr.length() - 1);
        else if (latStr.startsWith("S") || latStr.startsWith("s")) {
            sign = -1;
            latStr = latStr.substring(1);
        } else if (latStr.endsWith("S") || latStr.endsWith("s")) {
            sign = -1;
            latStr = latStr.substring(0, latStr.length() - 1);
        }
        if (latStr.contains(".")) {
            // The letter only sets the sign factor, so "-12.5S" gives +12.5.
            lat = sign * Double.parseDouble(latStr);
        } else {
            latStr = latStr.replaceAll("°", "");
            latStr = latStr.replaceAll("'", "");
            latStr = latStr.replaceAll(" ", "");
            int deg, minutes;
            int seconds = 0;
            minutes = 0;
            // With six or more digits the last two are seconds; with four or five remaining the
            // next two are minutes. E.g. "12°30'00S" becomes "123000", giving 0 seconds, 30
            // minutes, 12 degrees and -12.5; "1230" gives 12.5; "12345" gives 123°45' and is then
            // rejected by the range check.
            if (latStr.length() >= 6) {
                seconds = Integer.parseInt(latStr.substring(latStr.length() - 2));
                latStr = latStr.substring(0, latStr.length() - 2);
            }
            if (latStr.length() >= 4) {
                minutes = Integer.parseInt(latStr.substring(latStr.length() - 2));
                latStr = latStr.substring(0, latStr.length() - 2);
            }
            // A value of exactly 60 is accepted and simply adds a whole unit to the next field.
            if (minutes > 60) {
                throw new IllegalArgumentException("Minute value of latitude too large");
            }
            if (seconds > 60) {
                throw new IllegalArgumentException("Second value of latitude too large");
            }
            deg = Integer.parseInt(latStr);
            double minuteFraction = (double) minutes / 60;
            double secondFraction = (double) seconds / 3600;
            lat = sign * (deg + minuteFraction + secondFraction);
        }
        // Checked after the sign is applied, for both the decimal and the degree-minute-second
        // paths.
        if (lat > 90 || lat < -90) {
            throw new IllegalArgumentException("Value of latitude too large");
        }
        return lat;
    }

    /**
     * @param lonStr the longitude in decimal degrees or as degrees, minutes and seconds,
     *               optionally prefixed or suffixed with E or W
     * @return longitude in decimal degrees
     * @throws IllegalArgumentException if the magnitude of the value is > 180, or if minute or second values > 60
     */
    public static double parseLongitude(String lonStr) {
        // Same parsing as parseLatitude with E/W for the sign and a ±180 limit.
        double lon, sign = 1;
        lonStr = lonStr.trim();
        if (lonStr.startsWith("E") || lonStr.startsWith("e")) lonStr = lonStr.substring(1);
        else if (lonStr.endsWith("E") || lonStr.endsWith("e")) lonStr = lonStr.substring(0, lonStr.length() - 1);
        else if (lonStr.startsWith("W") || lonStr.startsWith("w")) {
            sign = -1;
            lonStr = lonStr.substring(1);
        } else if (lonStr.endsWith("W") || lonStr.endsWith("w")) {
            sign = -1;
            lonStr = lonStr.substring(0, lonStr.length() - 1);
        }
        if (lonStr.contains(".")) {
            lon = sign * Double.parseDouble(lonStr);
        } else {
            lonStr = lonStr.replaceAll("°", "");
            lonStr = lonStr.replaceAll("'", "");
            lonStr = lonStr.replaceAll(" ", "");
            int deg, minutes;
            int seconds = 0;
            minutes = 0;
            // Three-digit degrees still work because the pairs are taken from the right, e.g.
            // "1233000" gives 0 seconds, 30 minutes and 123 degrees, so 123.5.
            if (lonStr.length() >= 6) {
                seconds = Integer.parseInt(lonStr.substring(lonStr.length() - 2));
                lonStr = lonStr.substring(0, lonStr.length() - 2);
            }
            if (lonStr.length() >= 4) {
                minutes = Integer.parseInt(lonStr.substring(lonStr.length() - 2));
                lonStr = lonStr.substring(0, lonStr.length() - 2);
            }
            if (minutes > 60) {
                throw new IllegalArgumentException("Minute value of longitude too large");
            }
            if (seconds > 60) {
                throw new IllegalArgumentException("Second value of longitude too large");
            }
            deg = Integer.parseInt(lonStr);
            double minuteFraction = (double) minutes / 60;
            double secondFraction = (double) seconds / 3600;
            lon = sign * (deg + minuteFraction + secondFraction);
        }
        if (lon > 180 || lon < -180) {
            throw new IllegalArgumentException("Value of longitude too large");
        }
        return lon;
    }

    /**
     * Places the separator only between items; String.valueOf turns null items into the text
     * "null".
     */
    public static <T> String join(Iterable<T> items, String separator) {
        Iterator<T> iterator = items.iterator();

        // So if we have no items at all, we just return an empty String
        if (!iterator.hasNext())
            return "";

        // Okay, at least one item. Let's create a buffer ...
        StringBuilder buffer = new StringBuilder(String.valueOf(iterator.next()));

        // And start the loop here ...
        while (iterator.hasNext()) {
            // Append the separator ...
            buffer.append(separator);

            // ... and append the next item.
            buffer.append(String.valueOf(iterator.next()));
        }

        // Finally let's return what we have
        return buffer.toString();
    }

    /**
     * Formats minutes for display: whole hours as "2", odd multiples of 30 as a decimal such as
     * "1.5" for 90, other values of an hour or more as "1:35", and under an hour as ":45";
     * negative values get a leading minus, e.g. -30 gives "-:30".
     */
    public static String durationMinutes(int minutes) {
        StringBuilder b = new StringBuilder();
        if (minutes < 0) {
            b.append("-");
            minutes = Math.abs(minutes);
        }
        if (minutes >= 60) {
            if (minutes % 60 == 0)
                b.append(String.format("%d", minutes / 60));
            else if (minutes % 30 == 0)
                b.append(Math.round((float) (10 * minutes) / (float) 60) / 10f);
            else
                b.append(String.format("%d:%02d", minutes / 60, minutes - 60 * (minutes / 60)));
        } else {
            // The leading colon marks the number as minutes, which parseDurationMinutesStrict
            // reads back through its ":" prefix case.
            b.append(String.format(":%02d", minutes));
        }
        return b.toString();
    }

    /**
     * Unlike the strict variant, a NumberFormatException becomes null, so null covers empty,
     * unparsable and negative input alike.
     */
    public static Integer parseDurationMinutes(String durationStr) {
        try {
            return parseDurationMinutesStrict(durationStr);
        } catch (NumberFormatException x) {
            return null;
        }
    }

    /**
     * Accepts ":45" as 45 minutes, "1:35" as 95, "45m" or "45min" by the digits before the first
     * "m", and otherwise a decimal hour count with comma or point, e.g. "1,5 h" becomes "1.5" and
     * 90. The float result is truncated, so "0.01" gives 0. Negative results return null.
     */
    public static Integer parseDurationMinutesStrict(String durationStr) throws NumberFormatException {
        if (durationStr == null || durationStr.length() == 0) return null;
        int minutes;
        if (durationStr.startsWith(":")) minutes = Integer.parseInt(durationStr.substring(1));
        else if (durationStr.contains(":")) {
            String[] dstrs = durationStr.split(":");
            int minutes1 = Integer.parseInt(dstrs[1]);
            int hours1 = Integer.parseInt(dstrs[0]);
            minutes = 60 * hours1 + minutes1;
        } else if (durationStr.trim().endsWith("m") || durationStr.trim().endsWith("min")) {
            minutes = Integer.parseInt(durationStr.substring(0, durationStr.indexOf("m")));
        } else
            minutes = (int) (60 * Float.parseFloat(durationStr.replaceAll(",", ".").replaceAll("[^\\-\\+\\d\\.]", "")));
        if (minutes < 0) return null;
        return minutes;
    }

    /**
     * Prefers longName, then name, then nameAlt; shortName() prefers name before shortName, so the
     * two differ only in the first two choices. "??" is returned when all three are null.
     */
    public static String longName(String name, String longName, String nameAlt) {
        if (longName != null) return longName;
        if (name != null) return name;
        if (nameAlt != null) return nameAlt;
        return "??";
    }

    public static String shortName(String name, String shortName, String nameAlt) {
        if (name != null) return name;
        if (shortName != null) return shortName;
        if (nameAlt != null) return nameAlt;
        return "??";
    }

    /**
     * The value is in hundredths and is divided by 100 for display: 2500 gives "25", 1250 gives
     * "12.50", and a fractional 1250.5 gives "12.5050". The decimal forms use the default locale's
     * separator.
     */
    public static String price(Double price) {
        if (price == null) return "";
        // Both tests are needed: the fraction check makes sure the value is whole, and the modulo
        // on the truncated integer makes sure it is a whole number of units.
        if (price.intValue() % 100 == 0 && Math.abs(price - price.intValue()) < 1e-5) {
            return Integer.toString(price.intValue() / 100);
        } else {
            if (Math.abs(price - price.intValue()) < 1e-5)
                return String.format("%.02f", price / 100.0);
            return String.format("%.04f", price / 100.0);
        }
    }

    /**
     * Default labels for bearingAsHalfCardinal(), clockwise from north in 45° steps; being public
     * and mutable, changing an entry alters the output for every caller of the one-argument
     * overload.
     */
    public static String[] cardinalStrings = new String [] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * Exactly 24 entries: twelve past phrases at indices 0–11 and their future counterparts in the
     * same order at 12–23, as dateDifference() indexes them. The {0} slots are MessageFormat
     * placeholders that receive the rounded count.
     */
    public static String [] dateTimeStrings = new String [] {
            "less than a second ago",
            "a second ago",
            "{0} seconds ago",
            "a minute ago",
            "{0} minutes ago",
            "an hour ago",
            "{0} hours ago",
            "{0} days ago",
            "{0} weeks ago",
            "{0} months ago",
            "a year ago",
            "{0} years ago",
            "in less than a second",
            "in a second",
            "in {0} seconds",
            "in a minute",
            "in {0} minutes",
            "in an hour",
            "in {0} hours",
            "in {0} days",
            "in {0} weeks",
            "in {0} months",
            "in a year",
            "in {0} years"
    };
}
