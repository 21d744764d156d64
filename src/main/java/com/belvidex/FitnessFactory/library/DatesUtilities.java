/*
 * Static helpers that turn database-style strings (yyyy-MM-dd, yyyy-MM-dd HH:mm:ss, HH:mm:ss) into
 * display strings and compute month boundaries and neighbouring months with Calendar. All methods
 * share the formatter fields declared at the top. The converters return an empty string when the
 * input does not parse, and month arguments and results are 0-based Calendar months.
 */
package com.belvidex.FitnessFactory.library;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatesUtilities {

    private static SimpleDateFormat simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
    private static SimpleDateFormat simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");

    private static SimpleDateFormat simpleDateFormatDateTimeDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat simpleDateFormatDateTimeDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm");

    private static SimpleDateFormat simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat simpleDateFormatHourDisplay = new SimpleDateFormat("HH:mm");

    private static SimpleDateFormat simpleDateFormatDateMonth = new SimpleDateFormat("MM-yyyy");

    /**
     * The extended formats hold the quoted literals 'de' and 'às'; month names come from the
     * default locale.
     */
    private static SimpleDateFormat simpleDateFormatDateTimeDisplayExt = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy 'às' HH:mm");

    private static SimpleDateFormat simpleDateFormatDateDisplayExt = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

//  public method
    public static String getFirstDayOfMonth(int year, int month){
        Calendar calendar = Calendar.getInstance();

        if(month == -1){
            month = calendar.get(Calendar.MONTH);
        }

        if(year == -1){
            year = calendar.get(Calendar.YEAR);
        }

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        calendar = Calendar.getInstance();
        calendar.set(year, month, 1, 0, 0, 0);

        return  simpleDateFormatDateDataBase.format(calendar.getTime());
    }

    /**
     * A month or year of -1 means the current one; returns the last day of the month as
     * yyyy-MM-dd.
     */
    public static String getLastDayOfMonth(int year, int month){
        Calendar calendar = Calendar.getInstance();

        if(month == -1){
            month = calendar.get(Calendar.MONTH);
        }

        if(year == -1){
            year = calendar.get(Calendar.YEAR);
        }

        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        // The day is set to 1 before getActualMaximum so the maximum is read for the requested
        // month; e.g. on the 31st with month 1 (February), the lenient calendar would otherwise
        // roll into March first.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DATE));

        return simpleDateFormatDateDataBase.format(calendar.getTime());
    }

    /**
     * Returns {month, year}, the reverse of the argument order; month 11 gives {0, year + 1}.
     */
    public static int[] getNextMonth(int year, int month){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, 1);

        return new int[]{calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)};
    }

    /**
     * Returns {month, year}; month 0 gives {11, year - 1}.
     */
    public static int[] getPreviousMonth(int year, int month){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1, 0, 0, 0);
        calendar.add(Calendar.MONTH, -1);

        return new int[]{calendar.get(Calendar.MONTH), calendar.get(Calendar.YEAR)};
    }

    /**
     * Round-trips through MM-yyyy to get a Date at midnight on the 1st of the month with the other
     * fields dropped; returns null if the parse fails.
     */
    public static Date getDateMonthFormat(int year, int month){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, 1, 0, 0, 0);

        String dataFormated = simpleDateFormatDateMonth.format(calendar.getTime());

        Date dateParsed = null;
        try{
            dateParsed = simpleDateFormatDateMonth.parse(dataFormated);
        }catch (ParseException e){
            e.printStackTrace();
        }
        return dateParsed;
    }

    public static String convertDate(String sourceDate){
        String finalDate = "";
        try {
            Date d = simpleDateFormatDateDataBase.parse(sourceDate);
            finalDate = simpleDateFormatDateDisplay.format(d);
        } catch (ParseException e) {}

        return finalDate;
    }

    /**
     * Tries date and time first and falls back to the date-only format, so "yyyy-MM-dd" input
     * still gives dd-MM-yyyy.
     */
    public static String convertDateTime(String sourceDate){
        String finalDate = "";
        try {
            Date d = simpleDateFormatDateTimeDataBase.parse(sourceDate);
            finalDate = simpleDateFormatDateTimeDisplay.format(d);
        } catch (ParseException e) {}

        if(finalDate.equals("")){
            try {
                Date d = simpleDateFormatDateDataBase.parse(sourceDate);
                finalDate = simpleDateFormatDateDisplay.format(d);
            } catch (ParseException e) {}
        }

        return finalDate;
    }

    public static String convertDateToHour(String sourceDate){
        String finalDate = "";
        try {
            Date d = simpleDateFormatDateTimeDataBase.parse(sourceDate);
            finalDate = simpleDateFormatHourDisplay.format(d);
        } catch (ParseException e) {}

        return finalDate;
    }

    /**
     * Turns HH:mm:ss into HH:mm, e.g. "14:30:00" gives "14:30".
     */
    public static String convertHour(String sourceDate){
        String finalDate = "";
        try {
            Date d = simpleDateFormatHourDataBase.parse(sourceDate);
            finalDate = simpleDateFormatHourDisplay.format(d);
        } catch (ParseException e) {}
        return finalDate;
    }

    /**
     * Replaces the "##" placeholder with an English ordinal suffix for days; for non-English
     * locales it is always "th". Days 11-18 get "th"; otherwise the last digit decides: 21 gives
     * "st", 22 "nd", 23 "rd", 19 "th".
     */
    public static String convertFormatToEnglishFormat(String format, int days){
        String finalFormat = format.replace("##", "th");

        if (!Locale.getDefault().getLanguage().equals("en")){
            return finalFormat;
        }

        if(days > 10 && days < 19){
            finalFormat = format.replace("##", "th");
        }else{
            switch (days % 10) {
                case 1: finalFormat = format.replace("##", "st");
                    break;
                case 2: finalFormat = format.replace("##", "nd");
                    break;
                case 3: finalFormat = format.replace("##", "rd");
                    break;
                default: finalFormat = format.replace("##", "th");
            }
        }
        return finalFormat;
    }

    public static String convertDateTimeToExt(String sourceDate){
        String finalDate = "";
        try {
            Date d = simpleDateFormatDateTimeDataBase.parse(sourceDate);
            finalDate = simpleDateFormatDateTimeDisplayExt.format(d);
        } catch (ParseException e) {}

        return finalDate;
    }

    public static String convertDateToExt(String sourceDate){
        String finalDate = "";
        try {
            Date d = simpleDateFormatDateDataBase.parse(sourceDate);
            finalDate = simpleDateFormatDateDisplayExt.format(d);
        } catch (ParseException e) {}

        return finalDate;
    }
}
