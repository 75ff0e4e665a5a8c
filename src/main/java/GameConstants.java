/**
 * Menu tables, track tables and constants shared by RaceCanvas and RaceScreen. Item and option
 * values are indices into the strings table (RaceCanvas.texts); option -2 is a bar (0..250), -1 a
 * number, 47 (an empty text) an action row.
 */
public interface GameConstants {
    int[] titleItems = {4, 5, 6, 7, 8, 9};
    int[] modeItems = {3, 2, 0, 1, 129};
    int[] exitItems = {114, 115};
    int[] newChampionshipItems = {114, 115};
    int[] championshipItems = {157, 158};

    /** Pause menu: resume, music, main menu. */
    int[] pauseItems = {131, 116, 133};
    /**
     * One option list per pause item, in the same order; the rows holding only 47 are actions.
     */
    int[][] pauseOptionValues = {{47}, {40, 41}, {47}};

    /** Settings: music, hints, rival aggression, rival skill, name. */
    int[] settingsItems = {116, 117, 37, 38, 198};
    /**
     * The aggression and skill rows have three options, and the chosen index 0..2 is what
     * Rival.aggression and Rival.skill hold.
     */
    int[][] settingsOptionValues = {{40, 41}, {40, 41}, {42, 43, 44}, {42, 43, 44}, {47}};

    /** Race setup: acceleration, brakes, difficulty, rivals, reset. */
    int[] raceSetupItems = {48, 49, 50, 36, 39};
    /**
     * The two -2 rows are bars.
     */
    int[][] raceSetupOptionValues = {{-2}, {-2}, {51, 52}, {40, 41}, {47}};

    /** Quick-race setup: the laps row, then the race setup rows. */
    int[] quickRaceItems = {118, 48, 49, 50, 36, 39};
    /**
     * The laps row comes first, so every later row's index is one higher than in raceSetupItems.
     */
    int[][] quickRaceOptionValues = {{119, 120, 121, 122}, {-2}, {-2}, {51, 52}, {40, 41}, {47}};

    /** Track info under the map: length, country, stars, wins, points, races, best lap. */
    int[] trackInfoItems = {58, 59, 14, 15, 16, 17, 202};
    /**
     * The -1 rows are numbers shown for the chosen track.
     */
    int[][] trackInfoOptionValues = {{60}, {78}, {-1}, {-1}, {-1}, {-1}, {-1}};

    /** Pages of the pre-race screens: track info, race setup. */
    int[] championshipPages = {56, 57};
    int[] quickRacePages = {56, 57};
    int[] practicePages = {56, 57};

    /**
     * One name per track, 18 in all; CIRCUIT_FILES and BEST_TIME_PER_TRACK use the same track
     * index 0..17 and must keep the same length.
     */
    int[] trackNames = {18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};

    /** Names the circuits' entries (5 + track) of /levels.lib go by. */
    String[] CIRCUIT_FILES = {
        "/c00", "/c01", "/c02", "/c03", "/c04", "/c05", "/c06", "/c07", "/c08",
        "/c09", "/c10", "/c11", "/c12", "/c13", "/c14", "/c15", "/c16", "/c17",
    };

    /**
     * Each track's qualifying target for 2 laps, in ms: the time of a clean ride on the circuit
     * from a standing start, kept to the road centre with no drifting.
     */
    int[] BEST_TIME_PER_TRACK = {
        36720, 37920, 38960, 40160, 41240, 42440, 43640, 44680, 45960,
        47000, 48200, 49280, 50520, 51720, 52680, 54000, 55000, 56280,
    };

    /** Height of the pause panel; the race is drawn below it. */
    int PAUSE_PANEL_HEIGHT = 56;

    /** sin(degrees) * 256, for 0..359 degrees. */
    int[] SINE_TABLE = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62,
        66, 71, 75, 79, 83, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124,
        128, 132, 136, 139, 143, 147, 150, 154, 158, 161, 165, 168, 171, 175, 178,
        181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
        222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246,
        247, 248, 249, 250, 251, 252, 253, 254, 254, 255, 255, 255, 256, 256, 256,
        256, 256, 256, 256, 255, 255, 255, 254, 254, 253, 252, 251, 250, 249, 248,
        247, 246, 245, 243, 242, 241, 239, 237, 236, 234, 232, 230, 228, 226, 224,
        222, 219, 217, 215, 212, 210, 207, 204, 202, 199, 196, 193, 190, 187, 184,
        181, 178, 175, 171, 168, 165, 161, 158, 154, 150, 147, 143, 139, 136, 132,
        128, 124, 120, 116, 112, 108, 104, 100, 96, 92, 88, 83, 79, 75, 71,
        66, 62, 58, 53, 49, 44, 40, 36, 31, 27, 22, 18, 13, 9, 4,
        0, -4, -9, -13, -18, -22, -27, -31, -36, -40, -44, -49, -53, -58, -62,
        -66, -71, -75, -79, -83, -88, -92, -96, -100, -104, -108, -112, -116, -120, -124,
        -128, -132, -136, -139, -143, -147, -150, -154, -158, -161, -165, -168, -171, -175, -178,
        -181, -184, -187, -190, -193, -196, -199, -202, -204, -207, -210, -212, -215, -217, -219,
        -222, -224, -226, -228, -230, -232, -234, -236, -237, -239, -241, -242, -243, -245, -246,
        -247, -248, -249, -250, -251, -252, -253, -254, -254, -255, -255, -255, -256, -256, -256,
        -256, -256, -256, -256, -255, -255, -255, -254, -254, -253, -252, -251, -250, -249, -248,
        -247, -246, -245, -243, -242, -241, -239, -237, -236, -234, -232, -230, -228, -226, -224,
        -222, -219, -217, -215, -212, -210, -207, -204, -202, -199, -196, -193, -190, -187, -184,
        -181, -178, -175, -171, -168, -165, -161, -158, -154, -150, -147, -143, -139, -136, -132,
        -128, -124, -120, -116, -112, -108, -104, -100, -96, -92, -88, -83, -79, -75, -71,
        -66, -62, -58, -53, -49, -44, -40, -36, -31, -27, -22, -18, -13, -9, -4,
    };
}
