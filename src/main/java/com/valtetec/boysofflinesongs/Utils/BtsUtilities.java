package com.valtetec.boysofflinesongs.Utils;

public class BtsUtilities {

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    public static String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";


        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5, so "1:2:05". Only seconds are
        // zero-padded.
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to get Progress percentage
     * */
    public static int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = 0.0;

        // Both values are cut to whole seconds first. 90,500 of 181,999 ms gives 90/181, 49.7%,
        // returned as 49. A total under 1000 ms gives totalSeconds 0, so the result is 0 for a
        // current of 0 or Integer.MAX_VALUE otherwise.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to change progress to timer
     * returns current duration in milliseconds
     * */
    public static  int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        // progress is a percentage from 0 to 100, and the result is rounded down to whole seconds.
        // Progress 50 of 181,999 ms gives 181 s, then 90.5, then 90,000 ms.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

}
