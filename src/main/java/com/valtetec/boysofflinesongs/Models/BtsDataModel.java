/*
 * Loads the song catalogue from the SongList.json asset into static lists that the player service
 * reads by index. JsonReader appends one entry to each of four parallel lists for each element of
 * the "SongList" array, so position i in every list describes the same song. ClearDataModel
 * empties the lists; run it before a reload, because JsonReader only appends and would otherwise
 * repeat entries.
 */
package com.valtetec.boysofflinesongs.Models;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtsDataModel{
    public static   ArrayList<String> songName = new ArrayList<>();

    public static   ArrayList<String> songPathName = new ArrayList<>();

    public static   ArrayList<String> songImagePathName = new ArrayList<>();

    public static  ArrayList<String> songArtist = new ArrayList<>();
    public static  List<Integer> songArray = new ArrayList<>();

    Context context;
    /**
     * Stores the context that JsonReader later passes to loadJSONFromAsset.
     */
    public BtsDataModel(Context context){
        this.context = context;
    }

    /**
     * Reads the whole asset into a buffer sized by available() with one read call, decodes it as
     * UTF-8, and returns null when opening or reading throws.
     */
    public String loadJSONFromAsset(Context context) {
        String json = null;
        try {
            InputStream is = context.getAssets().open("SongList.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return json;
    }

    public void JsonReader(){
        try {
            JSONObject obj = new JSONObject(loadJSONFromAsset(context));
            JSONArray SongListArray = obj.getJSONArray("SongList");

            for (int i = 0; i < SongListArray.length(); i++) {
                JSONObject ObjAttr = SongListArray.getJSONObject(i);
                // A missing key throws JSONException, which ends the loop and keeps the songs
                // already added; a throw partway through one element can leave the lists with
                // different lengths.
                songName.add(ObjAttr.get("SongName").toString());
                songPathName.add(ObjAttr.get("SongPathName").toString());
                songImagePathName.add(ObjAttr.get("SongImagePathName").toString());
                songArtist.add(ObjAttr.get("SongArtist").toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Empties all five lists, including songArray, which no method here fills.
     */
    public static void ClearDataModel(){
        songPathName.clear();
        songName.clear();
        songImagePathName.clear();
        songArtist.clear();
        songArray.clear();

    }
}
