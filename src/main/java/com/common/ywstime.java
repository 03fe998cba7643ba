/*
 * Converts between date strings, Date objects and millisecond values, and checks whether a
 * validity range string has not yet expired. getvalidtime builds an end-of-day timestamp from the
 * range's second half, parses it with getDate, and compares it with the current time through
 * getTimeCompareSize.
 */
package com.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//自己需要的日期转换类
public class ywstime {
    //String类型转Date类型
    //注意format的格式要与日期String的格式相匹配
    public static Date getDate(String sDate) {
        // A new SimpleDateFormat is made on each call. Unparseable text prints an error and
        // returns null, so callers must check for null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(sDate);
        } catch (ParseException e) {
            System.out.println("输入的日期格式有误！");
            e.printStackTrace();
        }
        return date;
    }
    //把Date类型转成Long类型
    public static long DateToLong(Date date) {
        return date.getTime();
    }
    //把date类型转换成String类型
    public static String DateToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Expects exactly one "-" separating two dot-separated dates such as yyyy.MM.dd-yyyy.MM.dd;
     * any other count of parts returns false. The end date is made valid through 23:59:59 of that
     * day. The result is true while that moment is at or after now, and false if the end date
     * cannot be parsed.
     */
    public static boolean getvalidtime(String sdays)
    {
        String[] arr = sdays.split("-"); // 按"-"拆分字符, 然后把结果交给arr数组
        if(arr.length != 2)
        {
            return false;
        }
        String endtime = arr[1].replace(".","-") + " 23:59:59";
        Date date = ywstime.getDate(endtime);
        if(date != null && 0 <= ywstime.getTimeCompareSize(date, new Date()))
        {
            return true;
        }
        return false;
    }



    //String类型转Date类型
    //注意format的格式要与日期String的格式相匹配
    public static Date getDatefromchinaword(String sDate) {
        // Parses dates written with the Chinese year, month and day characters; like getDate, it
        // returns null on bad input.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        Date date = null;
        try {
            date = sdf.parse(sDate);
        } catch (ParseException e) {
            System.out.println("输入的日期格式有误！");
            e.printStackTrace();
        }
        return date;
    }




    /** * 时间比较大小 * @param: stime * @
    param:etime * @return:  0两时间相等   1 stime晚于etime  -1 stime早于etime */
        public static int getTimeCompareSize(Date stime, Date etime) {
        // 返回值定义
        int i = 0;//相等

        // Both arguments must be non-null because getTime is called on each.
        if (etime.getTime() < stime.getTime()) {
            i = 1;//大于
        } else if (etime.getTime() == stime.getTime()) {
            i = 0;//相等
        } else if (etime.getTime() > stime.getTime()) {
            i = -1;//小于
        }
        return i;
    }
}
