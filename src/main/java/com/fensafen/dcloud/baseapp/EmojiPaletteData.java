package com.fensafen.dcloud.baseapp;

import java.util.ArrayList;

/**
 * Palette list of the D-Cloud app: ids and names run in parallel. Callers insert into and clear
 * the lists, so they are mutable and never null.
 */
public class EmojiPaletteData {
    public ArrayList<String> idList = new ArrayList<String>();
    public ArrayList<String> nameList = new ArrayList<String>();
    public int[] paletteTypeList = new int[0];
    public int[] publicList = new int[0];
    public int offset;
    public int size; // total number of palettes

    public EmojiPaletteData() {
    }
}
