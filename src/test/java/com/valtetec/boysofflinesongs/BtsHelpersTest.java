/*
 * Plain JUnit checks, without an Android runtime, of the static time conversions in BtsUtilities
 * and of BtsDataModel.ClearDataModel, which the launcher calls before reading the catalogue.
 */
package com.valtetec.boysofflinesongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtetec.boysofflinesongs.Models.BtsDataModel;
import com.valtetec.boysofflinesongs.Utils.BtsUtilities;

import org.junit.Test;

/** The rules that the song list and the player bar rest on. */
public class BtsHelpersTest {
    @Test
    public void timerTextShowsHoursOnlyWhenThereAreAndPadsSeconds() {
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s: hours and minutes stay unpadded and seconds
        // take two digits; 215000 ms has no hours, so it shows as 3:35.
        assertEquals("1:2:05", BtsUtilities.milliSecondsToTimer(3725000));
        assertEquals("3:35", BtsUtilities.milliSecondsToTimer(215000));
    }

    @Test
    public void progressAndTimeConvertInWholeSeconds() {
        // Both times count in whole seconds: 90 of 181 is 49.7 %, cut to 49; 50 % of 181 s is 90.5
        // s, cut to 90 s, so 90000 ms.
        assertEquals(49, BtsUtilities.getProgressPercentage(90500, 181999));
        assertEquals(90000, BtsUtilities.progressToTimer(50, 181999));
    }

    @Test
    public void clearingTheDataModelEmptiesEveryList() {
        BtsDataModel.songName.add("Song");
        BtsDataModel.songPathName.add("song");
        BtsDataModel.songImagePathName.add("cover.png");
        BtsDataModel.songArtist.add("Artist");

        BtsDataModel.ClearDataModel();

        assertTrue(BtsDataModel.songName.isEmpty() && BtsDataModel.songPathName.isEmpty()
                && BtsDataModel.songImagePathName.isEmpty() && BtsDataModel.songArtist.isEmpty());
    }
}
