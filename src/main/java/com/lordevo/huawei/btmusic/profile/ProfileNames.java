/*
 * Turns a numeric profile id into a readable profile label through one switch in getProfileName.
 * It accepts the ids that ProfileUuids.getProfileId produces, including that method's -1 result
 * for a UUID it does not know. The class keeps no state, so the lookup needs no setup or call
 * order.
 */
package com.lordevo.huawei.btmusic.profile;

import java.util.Arrays;
import java.util.HashSet;

public class ProfileNames {
    // Profile id groups are built here but not kept
    static {
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(112), Integer.valueOf(113), Integer.valueOf(115)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(114), Integer.valueOf(116)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(128), Integer.valueOf(129), Integer.valueOf(130), Integer.valueOf(131)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(126), Integer.valueOf(126), Integer.valueOf(134), Integer.valueOf(135), Integer.valueOf(136), Integer.valueOf(137)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(105)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(108)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(132), Integer.valueOf(133)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(110), Integer.valueOf(120)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(164), Integer.valueOf(165), Integer.valueOf(166)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(107)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(150), Integer.valueOf(149), Integer.valueOf(148)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(125), Integer.valueOf(123), Integer.valueOf(124)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(147)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(103)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(106), Integer.valueOf(109)}));
        new HashSet<>(Arrays.asList(new Integer[]{Integer.valueOf(161), Integer.valueOf(162), Integer.valueOf(163)}));
    }

    public ProfileNames() {
    }

    /**
     * Maps ids 1 to 24 to fixed labels and returns "Wrong Profile Name" for any other id except
     * -1, which returns null, so callers that display the result must handle null. Example:
     * getProfileId on the HFP_AG UUID gives 10, and getProfileName(10) gives "Hands-Free (HFP)";
     * an unrecognised UUID gives -1 and so null here, not the wrong-name text.
     */
    public static String getProfileName(int profileId) {
        // The empty start value is never returned, since every id reaches a labelled case, the
        // default or the -1 case.
        String lable = "";
        // Ids 5, 8, 9, 11, 12, 14, 16 and 21 have labels here although getProfileId never returns
        // them, so they are reached only when a caller passes such an id directly.
        switch(profileId) {
            case 1:
                lable = "Advanced Audio Distribution (A2DP)";
                break;
            case 2:
                lable = "Audio/Video Remote Control (AVRCP)";
                break;
            case 3:
                lable = "Basic Imaging (BIP)";
                break;
            case 4:
                lable = "Basic Printing";
                break;
            case 5:
                lable = "Device Identification (DI)";
                break;
            case 6:
                lable = "Dial-Up Network (DUN)";
                break;
            case 7:
                lable = "File Transfer (FTP)";
                break;
            case 8:
                lable = "Generic Audio/Video Distribution (GAVDP)";
                break;
            case 9:
                lable = "Generic Object (GOEP)";
                break;
            case 10:
                lable = "Hands-Free (HFP)";
                break;
            case 11:
                lable = "Hard Copy Cable Replacement (HCRP)";
                break;
            case 12:
                lable = "Health Device (HDP)";
                break;
            case 13:
                lable = "Headset (HSP)";
                break;
            case 14:
                lable = "Human Interface Device (HID)";
                break;
            case 15:
                lable = "Message Access (MAP)";
                break;
            case 16:
                lable = "Multi Specification (MPS)";
                break;
            case 17:
                lable = "Object Push (OPP)";
                break;
            case 18:
                lable = "Phone Book Access (PBAP)";
                break;
            case 19:
                lable = "Personal Area Network (PAN)";
                break;
            case 20:
                lable = "SIM Access (SAP)";
                break;
            case 21:
                lable = "Service Discovery Application (SDAP)";
                break;
            case 22:
                lable = "Serial Port (SPP)";
                break;
            case 23:
                lable = "Synchronization (SYNC)";
                break;
            case 24:
                lable = "Video Distribution (VDP)";
                break;
            // Ids 25 to 29 share the default branch, so they get the same text as any out-of-range
            // id such as 0 or 100.
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            default:
                lable = "Wrong Profile Name";
                break;
            // -1 is matched by value even though it is written after default, and as the last case
            // it needs no break; it yields null rather than a label.
            case -1:
                lable = null;
        }

        // Returns the label chosen above; null only for -1.
        return lable;
    }
}
