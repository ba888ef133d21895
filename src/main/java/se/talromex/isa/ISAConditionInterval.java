/*
 * Describes when a conditional rule applies and decides that for a given date. Each byte field is
 * -1 when unset. appliesTo checks the date range, then up to two time-of-day windows, then a day
 * category, then a weekday range, and returns false at the first set condition that fails. The day
 * categories rely on isHolidayOrSunday, which checks Sundays, fixed-date holidays and holidays
 * placed relative to the Easter date computed by easter. Dates are read through
 * Calendar.getInstance, so the default time zone and locale apply.
 */
package se.talromex.isa;

import java.util.Calendar;
import java.util.Date;

public class ISAConditionInterval {
    
    /**
     * Values for weekDayType; any other non-negative value passes the category check without
     * rejecting anything.
     */
    public final static byte DAY_SUN_HOLIDAY = 9;
    public final static byte DAY_WEEKDAY = 8;
    public final static byte DAY_WEEKDAYS_EXCEPT_DAY_BEFORE_SUN_HOLIDAY = 10;
    public final static byte DAY_WEEKDAY_BEFORE_SUN_HOLIDAY = 11;
    
    /**
     * A negative value marks a condition as unset, and appliesTo skips it.
     */
    public byte weekDayType = -1;
    public byte startWeekDay = -1;
    public byte endWeekDay = -1;
    public byte startHour1 = -1;
    public byte endHour1 = -1;
    public byte startMinutes1 = -1;
    public byte endMinutes1 = -1;
    public byte startHour2 = -1;
    public byte endHour2 = -1;
    public byte startMinutes2 = -1;
    public byte endMinutes2 = -1;
    public byte startDateMonth = -1;
    public byte startDateDay = -1;
    public byte endDateMonth = -1;
    public byte endDateDay = -1;
    
    /**
     * Valid when at least one of category, start weekday, start month or first start hour is above
     * zero.
     */
    public boolean isValid() {
        return 
            weekDayType > 0 || 
            startWeekDay > 0 ||
            startDateMonth > 0 ||
            startHour1 > 0
        ;
    }
    
    public boolean appliesTo(Date date) {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        // Month is 1-based here to match the stored months, unlike the 0-based month in
        // isHolidayOrSunday.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        
        // The range is inclusive at both ends and applied only when all four date fields are set.
        if (startDateMonth < 0 || startDateDay < 0 || endDateMonth < 0 || endDateDay < 0) {
            //NOTE: do nothing for "-1" values
        } 
        else if (endDateMonth >= startDateMonth) {
        
            if (month < startDateMonth || 
                (month == startDateMonth && day < startDateDay) || 
                month > endDateMonth || 
                (month == endDateMonth && day > endDateDay)
            ) {
                return false;
            }
        }
        else {
            
            // The range wraps past year end, so only dates both before the start and after the end
            // are rejected; with November 15 to February 10, December 1 and January 5 pass, March
            // 1 fails.
            if (
                (month < startDateMonth || 
                 (month == startDateMonth && day < startDateDay)) && 
                (month > endDateMonth || 
                 (month == endDateMonth && day > endDateDay))
            ) {
                return false;
            }
        }
        
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);
        
        // Windows are inclusive; a time outside the first is rejected unless a second window is
        // set and holds it, so 07:00-09:00 plus 16:00-18:00 accepts 17:30 and rejects 12:00.
        if (startHour1 >= 0 && startMinutes1 >= 0) {
            
            boolean valid = 
                (hour > startHour1 || (hour == startHour1 && minutes >= startMinutes1)) && 
                (hour < endHour1 || (hour == endHour1 && minutes <= endMinutes1));
            
            if (!valid && (startHour2 < 0 || startMinutes2 < 0 || 
                    hour < startHour2 || (hour == startHour2 && minutes < startMinutes2)
                    || hour > endHour2 || (hour == endHour2 && minutes > endMinutes2))) {
                return false;
            }
            
        }
                
        if (weekDayType >= 0) {

            boolean saturday = 
                    cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
            boolean holidayOrSunday = isHolidayOrSunday(date);
            // Forced false on a Sunday or holiday, so such a day never also counts as the day
            // before one.
            boolean dayBeforeHolidayOrSunday = !holidayOrSunday && isDayBeforeHolidayOrSunday(date);

            switch (weekDayType) {

                case DAY_SUN_HOLIDAY:           
                    if (!holidayOrSunday) {
                        return false;
                    }
                    break;
                // Saturdays, Sundays and holidays fail all weekday categories.
                case DAY_WEEKDAY:           
                    if (saturday || holidayOrSunday) {
                        return false;
                    }
                    break;
                case DAY_WEEKDAY_BEFORE_SUN_HOLIDAY:        
                    if (saturday || holidayOrSunday || !dayBeforeHolidayOrSunday) {
                        return false;
                    }
                    break;
                case DAY_WEEKDAYS_EXCEPT_DAY_BEFORE_SUN_HOLIDAY:        
                    if (saturday || holidayOrSunday || dayBeforeHolidayOrSunday) {
                        return false;
                    }
                    break;
            }
        }
        
        if (startWeekDay >= 0) {
            
            // Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7; with the inclusive
            // check, 1 to 5 accepts Monday to Friday.
            int wDay = cal.get(Calendar.DAY_OF_WEEK) - 1;
            if (wDay == 0) {
                wDay = 7; //Sunday
            }
            if (wDay < startWeekDay || wDay > endWeekDay) { 
                return false;
            }
        }

        return true;        
    }
    
    /**
     * Tests the following calendar day, so a Saturday always returns true.
     */
    public static boolean isDayBeforeHolidayOrSunday(Date date) {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);  
        return isHolidayOrSunday(cal.getTime());
    }    
    
    /**
     * Fixed dates are compared with the 0-based month. Movable dates come from setting the same
     * Calendar to March plus a day offset, and its lenient handling rolls offsets past 31 into
     * April or later.
     */
    public static boolean isHolidayOrSunday(Date date) {
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {  //Sunday
            return true;
        }
        
        int month = cal.get(Calendar.MONTH);  //0=January
        int day = cal.get(Calendar.DAY_OF_MONTH);
        
        if ((month == Calendar.JANUARY && day == 1) || //New Year's Day
            (month == Calendar.JANUARY && day == 6)) { //Epiphany
            return true;
        }
        
        int e = easter(cal.get(Calendar.YEAR));
        
        //Easter
        cal.set(Calendar.MONTH, Calendar.MARCH);
        // easter(2024) returns 31, giving March 31; an offset of 35 would give April 4.
        cal.set(Calendar.DATE, e);
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //Good Friday
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY) {
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //Easter Monday
        cal.set(Calendar.MONTH, Calendar.MARCH);
        cal.set(Calendar.DATE, e+1);
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //May 1
        if (month == Calendar.MAY && day == 1)  {
            return true;
        }
        
        //Ascension Day
        cal.set(Calendar.MONTH, Calendar.MARCH);
        // Three days before Easter plus six weeks is 39 days after Easter, a Thursday.
        cal.set(Calendar.DATE, e-3);
        cal.add(Calendar.WEEK_OF_YEAR, 6);
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //Whitsunday
        cal.set(Calendar.MONTH, Calendar.MARCH);
        cal.set(Calendar.DATE, e);
        // Seven weeks after Easter Sunday, 49 days later; one day back gives the Saturday before.
        cal.add(Calendar.WEEK_OF_YEAR, 7);
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        cal.add(Calendar.DAY_OF_YEAR, -1); //Day before Whitsunday
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //National Day
        if (month == Calendar.JUNE && day == 6) {
            return true;
        }
        
        //Midsummer
        cal.set(Calendar.MONTH, Calendar.JUNE);
        // First Saturday from June 20 on, so it falls between June 20 and 26, and the day before
        // between June 19 and 25.
        cal.set(Calendar.DAY_OF_MONTH, 20);
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        cal.add(Calendar.DAY_OF_YEAR, -1); //Day before Midsummer
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //All Saints' Day
        cal.set(Calendar.MONTH, Calendar.OCTOBER);
        // First Saturday from October 31 on, so it falls between October 31 and November 6.
        cal.set(Calendar.DAY_OF_MONTH, 31);
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }
        if (month == cal.get(Calendar.MONTH) && day == cal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        
        //Christmas Day
        if (month == Calendar.DECEMBER && day == 25) {
            return true;
        }
        
        //Boxing Day
        if (month == Calendar.DECEMBER && day == 26) {
            return true;
        }
        
        return false;
    }
    
    // Day of Easter Sunday counted from March 1 (values above 31 fall in April)
    private static int easter(int year) {
        
        // Traced for 2024: a=11, b=21, c=3, k=1, e=2517, h=19, l=25, and 25+7-(2542 mod 7) = 31.
        int a = year % 19 + 1;
        int b = year / 100 + 1;
        int c = 3*b/4-12;
        int k = (8*b+5)/25-5;
        int e = 5*year/4-c-10;
        int h = (11*a+20+k-c)%30;
        
        if (h == 24 || (h == 25 && a > 11)) h++;
        
        int l = 44 - h;
        // Keeps l within 21 to 50, so the result lies between 22 and 57, that is March 22 to April
        // 26.
        if (l < 21) l += 30;
        
        return l+7-(e+l)%7;
    }
}
