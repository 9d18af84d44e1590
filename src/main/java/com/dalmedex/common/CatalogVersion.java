/*
 * Parses and compares catalog version strings of the form year.month.dayType, where the first two
 * characters of the third part are the day and the rest is an installer type. For example,
 * "2015.3.07ab" gives year 2015, month 3, day 7 and type "ab", and toString prints it back as
 * "2015.03.07ab".
 */
package com.dalmedex.common;

import java.text.NumberFormat;
import java.util.StringTokenizer;

public class CatalogVersion implements Comparable<CatalogVersion> {

    private int year;
    private int month;
    private int day;
    private String installerType;

    public CatalogVersion(int year, int month, int day, String installerType) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.installerType = installerType;
    }

    public CatalogVersion(String version) {
        setCatalogVersionValues(version);

    }

    public void setCatalogVersionValues(String version) {
        // Needs three dot-separated tokens, with at least two leading digits in the third;
        // otherwise parsing throws.
        StringTokenizer tokenizer = new StringTokenizer(version, ".");
        int year = Integer.parseInt(tokenizer.nextToken());
        int month = Integer.parseInt(tokenizer.nextToken());
        String lastValue = tokenizer.nextToken();
        int day = Integer.parseInt(lastValue.substring(0, 2));
        String installerType = lastValue.substring(2);
        this.year = year;
        this.month = month;
        this.day = day;
        this.installerType = installerType;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public String getInstallerType() {
        return installerType;
    }

    @Override
    public int compareTo(CatalogVersion version) {
        // The order is reversed from the usual convention: a positive result means the argument is
        // later, so 2015.03.07 compared to 2016.01.01 returns 1.
        if (version.getYear() > year)
            return 1;
        else if (version.getYear() < year)
            return -1;
        if (version.getMonth() > month)
            return 1;
        else if (version.getMonth() < month)
            return -1;
        if (version.getDay() > day)
            return 1;
        else if (version.getDay() < day)
            return -1;
        // The installer type never affects the result, since both branches return 0.
        if (installerType.equals(version.getInstallerType()))
            return 0;
        else {
            return 0;
        }
    }

    @Override
    public String toString() {
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumIntegerDigits(2);
        return year + "." + format.format(month) + "." + format.format(day) + installerType;
    }

}
