/*
 * Declares Bluetooth service UUIDs as ParcelUuid constants, groups them into one set per profile,
 * and classifies a UUID by profile through getProfileId. All constants and sets are built once in
 * the static initializer when the class is first loaded, so they are ready before any call to
 * getProfileId. getProfileId tests the sets in a fixed order and returns the numeric id that
 * ProfileNames.getProfileName turns into a label, or -1 when no set holds the UUID.
 */
package com.lordevo.huawei.btmusic.profile;

import android.os.ParcelUuid;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Declared final, so it cannot be subclassed; everything it offers is static.
 */
public final class ProfileUuids {
    /**
     * Each constant is assigned exactly once in the static block below, and the compiler rejects a
     * missing or repeated assignment, so adding a constant means adding its fromString line there
     * too.
     */
    public static final ParcelUuid AUDIO_SOURCE;
    public static final ParcelUuid AUDIO_SINK;
    public static final ParcelUuid A2DP;
    public static final ParcelUuid PBAP;
    public static final ParcelUuid PBAP_PCE;
    public static final ParcelUuid SAP;
    public static final ParcelUuid DIRECT_PRINTING_REFERENCE_OBJECTS;
    public static final ParcelUuid DUN;
    public static final ParcelUuid DIRECT_PRINTING;
    public static final ParcelUuid VIDEO_SINK;
    public static final ParcelUuid VIDEO_SOURCE;
    public static final ParcelUuid VIDEO_DISTRIBUTION;
    public static final ParcelUuid OPP;
    public static final ParcelUuid MAS;
    public static final ParcelUuid MAP;
    public static final ParcelUuid IMAGING_RESPONDER;
    public static final ParcelUuid HFP;
    public static final ParcelUuid HFP_AG;
    public static final ParcelUuid BASIC_PRINTING;
    public static final ParcelUuid HSP;
    public static final ParcelUuid HSP_AG;
    public static final ParcelUuid NAP;
    public static final ParcelUuid PANU;
    public static final ParcelUuid GN;
    public static final ParcelUuid IRMC_SYNC_COMMAND;
    public static final ParcelUuid IMAGING;
    public static final ParcelUuid IRMC_SYNC;
    public static final ParcelUuid AVRCP_CONTROLLER;
    public static final ParcelUuid PRINTING_STATUS;
    public static final ParcelUuid AVRCP_TARGET;
    public static final ParcelUuid REFLECTED_UI;
    public static final ParcelUuid IMAGING_REFERENCED_OBJECTS;
    public static final ParcelUuid SERIAL_PORT;
    public static final ParcelUuid FTP;
    public static final ParcelUuid MNS;
    public static final ParcelUuid PBAP_PSE;
    public static final ParcelUuid IMAGING_AUTOMATIC_ARCHIVE;
    /**
     * Each set holds the constants for one profile and backs one branch of getProfileId; lookups
     * in them depend on ParcelUuid equality rather than object identity, so a ParcelUuid parsed
     * from the same string elsewhere still matches.
     */
    public static HashSet<ParcelUuid> dunUuids;
    public static HashSet<ParcelUuid> hfpUuids;
    public static HashSet<ParcelUuid> hspUuids;
    public static HashSet<ParcelUuid> mapUuids;
    public static HashSet<ParcelUuid> oppUuids;
    public static HashSet<ParcelUuid> panUuids;
    public static HashSet<ParcelUuid> pbapUuids;
    public static HashSet<ParcelUuid> sapUuids;
    public static HashSet<ParcelUuid> sppUuids;
    public static HashSet<ParcelUuid> syncUuids;
    public static HashSet<ParcelUuid> bipUuids;
    public static HashSet<ParcelUuid> bppUuids;
    public static HashSet<ParcelUuid> vdpUuids;
    public static HashSet<ParcelUuid> a2dpUuids;
    public static HashSet<ParcelUuid> avrcpUuids;
    public static HashSet<ParcelUuid> ftpUuids;

    static {
        // ParcelUuid.fromString parses through java.util.UUID, so hex letters match in either
        // case; a malformed literal here throws while the class initializes, and every later use
        // of ProfileUuids then fails with a class initialization error.
        A2DP = ParcelUuid.fromString("0000110D-0000-1000-8000-00805F9B34FB");
        AUDIO_SINK = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        AUDIO_SOURCE = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        // UUIDs parsed without being kept
        ParcelUuid.fromString("0000112C-0000-1000-8000-00805F9B34FB");
        AVRCP_CONTROLLER = ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB");
        AVRCP_TARGET = ParcelUuid.fromString("0000110C-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000000f-0000-1000-8000-00805F9B34FB");
        BASIC_PRINTING = ParcelUuid.fromString("00001122-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001001-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001128-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001109-0000-1000-8000-00805F9B34FB");
        DUN = ParcelUuid.fromString("00001103-0000-1000-8000-00805F9B34FB");
        DIRECT_PRINTING = ParcelUuid.fromString("00001118-0000-1000-8000-00805F9B34FB");
        DIRECT_PRINTING_REFERENCE_OBJECTS = ParcelUuid.fromString("00001120-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001301-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001300-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001302-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001111-0000-1000-8000-00805F9B34FB");
        GN = ParcelUuid.fromString("00001117-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001203-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001202-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001201-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001204-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001126-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001127-0000-1000-8000-00805F9B34FB");
        HFP = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
        HFP_AG = ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001125-0000-1000-8000-00805F9B34FB");
        HSP = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
        HSP_AG = ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001124-0000-1000-8000-00805F9B34FB");
        IMAGING = ParcelUuid.fromString("0000111A-0000-1000-8000-00805F9B34FB");
        IMAGING_REFERENCED_OBJECTS = ParcelUuid.fromString("0000111C-0000-1000-8000-00805F9B34FB");
        IMAGING_AUTOMATIC_ARCHIVE = ParcelUuid.fromString("0000111D-0000-1000-8000-00805F9B34FB");
        IMAGING_RESPONDER = ParcelUuid.fromString("0000111B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001110-0000-1000-8000-00805F9B34FB");
        IRMC_SYNC = ParcelUuid.fromString("00001104-0000-1000-8000-00805F9B34FB");
        IRMC_SYNC_COMMAND = ParcelUuid.fromString("00001107-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001102-0000-1000-8000-00805F9B34FB");
        MAP = ParcelUuid.fromString("00001134-0000-1000-8000-00805F9B34FB");
        MAS = ParcelUuid.fromString("00001132-0000-1000-8000-00805F9B34FB");
        MNS = ParcelUuid.fromString("00001133-0000-1000-8000-00805F9B34FB");
        NAP = ParcelUuid.fromString("00001116-0000-1000-8000-00805F9B34FB");
        FTP = ParcelUuid.fromString("00001106-0000-1000-8000-00805F9B34FB");
        OPP = ParcelUuid.fromString("00001105-0000-1000-8000-00805F9B34FB");
        PANU = ParcelUuid.fromString("00001115-0000-1000-8000-00805F9B34FB");
        PBAP = ParcelUuid.fromString("00001130-0000-1000-8000-00805F9B34FB");
        PBAP_PCE = ParcelUuid.fromString("0000112E-0000-1000-8000-00805F9B34FB");
        PBAP_PSE = ParcelUuid.fromString("0000112F-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001200-0000-1000-8000-00805F9B34FB");
        PRINTING_STATUS = ParcelUuid.fromString("00001123-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001002-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001119-0000-1000-8000-00805F9B34FB");
        REFLECTED_UI = ParcelUuid.fromString("00001121-0000-1000-8000-00805F9B34FB");
        SAP = ParcelUuid.fromString("0000112D-0000-1000-8000-00805F9B34FB");
        SERIAL_PORT = ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001000-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000112A-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000112B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001206-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001205-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110F-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001129-0000-1000-8000-00805F9B34FB");
        VIDEO_DISTRIBUTION = ParcelUuid.fromString("00001305-0000-1000-8000-00805F9B34FB");
        VIDEO_SINK = ParcelUuid.fromString("00001304-0000-1000-8000-00805F9B34FB");
        VIDEO_SOURCE = ParcelUuid.fromString("00001303-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001113-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001114-0000-1000-8000-00805F9B34FB");
        // These lines must stay after the assignments above, because the set contents read the
        // constants and Java's definite-assignment rules reject reading a blank static final by
        // simple name before it is set.
        dunUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{DUN}));
        hfpUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{HFP, HFP_AG}));
        hspUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{HSP, HSP_AG}));
        mapUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{MAS, MNS, MAP}));
        oppUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{OPP}));
        panUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{GN, PANU, NAP}));
        pbapUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{PBAP, PBAP_PSE, PBAP_PCE}));
        sapUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{SAP}));
        sppUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{SERIAL_PORT}));
        syncUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{IRMC_SYNC, IRMC_SYNC_COMMAND}));
        bipUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{IMAGING, IMAGING_RESPONDER, IMAGING_REFERENCED_OBJECTS, IMAGING_AUTOMATIC_ARCHIVE}));
        bppUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{DIRECT_PRINTING, DIRECT_PRINTING, DIRECT_PRINTING_REFERENCE_OBJECTS, REFLECTED_UI, BASIC_PRINTING, PRINTING_STATUS}));
        vdpUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{VIDEO_SOURCE, VIDEO_SINK, VIDEO_DISTRIBUTION}));
        // a2dpUuids holds the source, sink and A2DP UUIDs, so any of the three classifies as id 1.
        a2dpUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{AUDIO_SOURCE, AUDIO_SINK, A2DP}));
        avrcpUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{AVRCP_TARGET, AVRCP_CONTROLLER}));
        ftpUuids = new HashSet<>(Arrays.asList(new ParcelUuid[]{FTP}));
    }

    /**
     *  method of identifying bluetooth profile; returns -1 for an unknown uuid
     */
    public static int getProfileId(Parcelable parcelUuid) {
        // Starts at -1 so a UUID found in no set comes back as -1, which
        // ProfileNames.getProfileName turns into null. The parameter is typed Parcelable, but only
        // an object equal to one of the stored ParcelUuid values can match, and a null argument
        // also gives -1 because HashSet.contains reports false for null when no null was added.
        int result = -1;
        /**
         *  use uuid to identify
         */
        if(a2dpUuids.contains(parcelUuid)) {
            // As built in the static block, the sets share no UUID, so at most one branch matches
            // and the order of the checks doesn't change the result; if two sets ever overlapped,
            // the earlier check would win. Example: HFP_AG fails the a2dp, avrcp, bip, bpp, dun
            // and ftp tests, is found in hfpUuids and yields 10.
            result = 1;
        } else if(avrcpUuids.contains(parcelUuid)) {
            result = 2;
        } else if(bipUuids.contains(parcelUuid)) {
            result = 3;
        } else if(bppUuids.contains(parcelUuid)){
            result = 4;
         }else if(dunUuids.contains(parcelUuid)) {
            // The ids jump from 4 to 6 because they follow the case numbers in
            // ProfileNames.getProfileName, where 5 is Device Identification, which no set here
            // covers.
            result = 6;
        } else if(ftpUuids.contains(parcelUuid)) {
            result = 7;
        } else if(hfpUuids.contains(parcelUuid)) {
            result = 10;
        } else if(hspUuids.contains(parcelUuid)) {
            result = 13;
        } else if(mapUuids.contains(parcelUuid)) {
            // mapUuids takes MAS, MNS and MAP together, so any of the three gives 15.
            result = 15;
        } else if(oppUuids.contains(parcelUuid)) {
            result = 17;
        } else if(pbapUuids.contains(parcelUuid)) {
            result = 18;
        } else if(panUuids.contains(parcelUuid)) {
            // panUuids holds GN, PANU and NAP, which all map to 19, the Personal Area Network
            // label.
            result = 19;
        } else if(sapUuids.contains(parcelUuid)) {
            result = 20;
        } else if(sppUuids.contains(parcelUuid)) {
            result = 22;
        } else if(syncUuids.contains(parcelUuid)) {
            result = 23;
        } else if(vdpUuids.contains(parcelUuid)) {
            // This is the last check; a UUID missing from vdpUuids as well leaves result at -1.
            result = 24;
        }

        // Each branch sets result once, so the value is the id of the single matching set or the
        // starting -1.
        return result;
    }


}
