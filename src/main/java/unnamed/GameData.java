/*
 * Holds the game's fixed tables and the helpers that share its mutable static state. The tables
 * cover layout pairs, spawn points, per-level enemy tables, level geometry, twenty level
 * configurations, music files and fonts. Saving runs beginWrite, then the write methods filling an
 * in-memory buffer, then writeRecord copying that buffer into a record. Loading runs readRecord,
 * which leaves a DataInputStream in the shared input field, then the read methods in the order the
 * values were written, then closeInput. initSound must run before playTrack can play anything, and
 * before vibrate has a midlet to use. Static fields initialise top to bottom, so any table used by
 * a later initialiser must stay declared above it.
 */
package unnamed;

import com.sonyericsson.app.game.alienscum.AlienScumMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all callers share one copy of each mutable field.
 */
public class GameData {

    // ──────────────────────────────────────────
    //  Data resource file lookup table (per language)
    // ──────────────────────────────────────────

    public static final String[] dataFiles = {
        "/english.dat",
        "/french.dat"
    };

    // ──────────────────────────────────────────
    //  Screen positions
    // ──────────────────────────────────────────

    public static final int[] buttonSizes = {40, 42};

    /**
     * These two-element pairs are separate arrays even where their numbers match, as dialogPos and
     * menuPos share a second value of 70, so editing one moves nothing else.
     */
    public static final int[] dialogPos     = {70, 70};
    public static final int[] startPos      = {10, 50};
    public static final int[] menuPos       = {10, 70};
    public static final int[] rightPos      = {120, 70};
    public static final int[] lowerLeftPos  = {10, 85};
    public static final int[] lowerRightPos = {120, 85};
    public static final int[] bottomPos     = {0, 80};
    public static final int[] topLeftPos    = {10, 10};
    public static final int[] cornerPos     = {40, 80};
    public static final int[] midPos        = {30, 75};
    public static final int[] originPos     = {0, 0};

    public static final int[] labelPos  = {10, 15};
    public static final int[] offsetPos = {70, 0};
    public static final int[] iconSize  = {40, 42};

    public static final int[][] slotPositions = {
        {42, 44}, {56, 44}, {90, 44}, {100, 44}
    };

    /**
     * This is slotPositions with the second value raised by 20 (44 to 64), except that the last
     * two first values are 4 higher (94 and 104 instead of 90 and 100).
     */
    public static final int[][] lowerSlotPositions = {
        {42, 64}, {56, 64}, {94, 64}, {104, 64}
    };

    /**
     * Three layouts of one pair each, whose first values step by 20: 116, 136, 156.
     */
    public static final int[][][] menuLayouts = {
        {
            {116, 0}
        },
        {
            {136, 0}
        },
        {
            {156, 0}
        }
    };

    public static final int[] scorePos   = {10,  0};
    public static final int[] livesPos   = {125, 0};
    public static final int[] bombsPos   = {145, 0};
    public static final int[] minesPos   = {165, 0};
    public static final int[] bottomBarPos = {0, 165};

    // ──────────────────────────────────────────
    //  Spawn points (x,y pairs)
    // ──────────────────────────────────────────

    public static final int[][] spawnPoints = {
        {-32, 24}, {-52, 24}, {-72, 24}, {-92, 24}, {-112, 24},
        {198, 24}, {218, 24}, {238, 24}, {258, 24}, {278, 24},
        {-32, 24}, {-52, 24}, {-72, 24}, {-92, 24}, {-112, 24},
        {198, 24}, {218, 24}, {238, 24}, {258, 24}, {278, 24},
        {-12, 24}
    };

    /**
     * This table is built like spawnPoints, with 21 pairs where entries 10 to 19 repeat 0 to 9 and
     * entry 20 stands alone. Here the first value is fixed at 12 or 164 and the second steps by
     * -20 from -34 or -32. In spawnPoints the second value is fixed at 24 and the first steps by
     * 20: from -32 down to -112, and from 198 up to 278.
     */
    public static final int[][] altSpawnPoints = {
        {12, -34}, {12, -54}, {12, -74}, {12, -94}, {12, -114},
        {164, -32}, {164, -52}, {164, -72}, {164, -92}, {164, -112},
        {12, -34}, {12, -54}, {12, -74}, {12, -94}, {12, -114},
        {164, -32}, {164, -52}, {164, -72}, {164, -92}, {164, -112},
        {12, -14}
    };

    // ──────────────────────────────────────────
    //  Enemy type tables, one per level
    // ──────────────────────────────────────────

    public static final int[][][] enemyTypesA = {
        {{3, 3, 3, 3, 3}, {0}},
        {{2, 2, 2, 2, 2}, {1}},
        {{1, 1, 1, 1, 1}, {2}},
        {{1, 1, 1, 1, 1}, {3}},
        {{11},            {4}}
    };

    /**
     * Each enemyTypes table has five rows, and each row is two arrays: five numbers (just {11} in
     * the fifth row) and a single number. The single numbers run 0 to 4 in A, D, G, J, M, P and S,
     * 5 to 9 in B, E, H, K, N, Q and T, and 10 to 14 in C, F, I, L, O and R.
     */
    public static final int[][][] enemyTypesB = {
        {{3, 3, 3, 3, 3}, {5}},
        {{2, 2, 2, 2, 2}, {6}},
        {{1, 1, 1, 1, 1}, {7}},
        {{1, 1, 1, 1, 1}, {8}},
        {{11},            {9}}
    };

    /**
     * The tables whose single numbers run 10 to 14 (C, F, I, L, O, R) are exactly the ones
     * levelConfigs pairs with altSpawnPoints.
     */
    public static final int[][][] enemyTypesC = {{
        {1, 1, 1, 1, 1},
        {10}
    }, {
        {1, 1, 1, 1, 1},
        {11}
    }, {
        {2, 2, 2, 2, 2},
        {12}
    }, {
        {3, 3, 3, 3, 3},
        {13}
    }, {
        {11},
        {14}
    }};

    public static final int[][][] enemyTypesD = {{
        {3, 3, 3, 3, 3},
        {0}
    }, {
        {2, 2, 2, 2, 2},
        {1}
    }, {
        {1, 10, 1, 10, 1},
        {2}
    }, {
        {1, 1, 1, 1, 1},
        {3}
    }, {
        {11},
        {4}
    }};

    public static final int[][][] enemyTypesE = {{
        {6, 6, 6, 6, 6},
        {5}
    }, {
        {5, 2, 5, 2, 5},
        {6}
    }, {
        {4, 1, 4, 1, 4},
        {7}
    }, {
        {4, 1, 4, 1, 4},
        {8}
    }, {
        {11},
        {9}
    }};

    public static final int[][][] enemyTypesF = {{
        {4, 4, 4, 4, 4},
        {10}
    }, {
        {4, 4, 4, 4, 4},
        {11}
    }, {
        {5, 5, 5, 5, 5},
        {12}
    }, {
        {6, 6, 6, 6, 6},
        {13}
    }, {
        {11},
        {14}
    }};

    public static final int[][][] enemyTypesG = {{
        {6, 6, 6, 6, 6},
        {0}
    }, {
        {5, 5, 5, 5, 5},
        {1}
    }, {
        {4, 4, 4, 4, 4},
        {2}
    }, {
        {4, 4, 4, 4, 4},
        {3}
    }, {
        {11},
        {4}
    }};

    public static final int[][][] enemyTypesH = {{
        {6, 6, 6, 6, 6},
        {5}
    }, {
        {5, 5, 5, 5, 5},
        {6}
    }, {
        {10, 4, 10, 4, 10},
        {7}
    }, {
        {4, 4, 4, 4, 4},
        {8}
    }, {
        {11},
        {9}
    }};

    public static final int[][][] enemyTypesI = {{
        {4, 4, 4, 4, 4},
        {10}
    }, {
        {5, 5, 5, 5, 5},
        {11}
    }, {
        {7, 7, 7, 7, 7},
        {12}
    }, {
        {6, 6, 6, 6, 6},
        {13}
    }, {
        {11},
        {14}
    }};

    public static final int[][][] enemyTypesJ = {{
        {9, 9, 9, 9, 9},
        {0}
    }, {
        {7, 7, 7, 7, 7},
        {1}
    }, {
        {8, 8, 8, 8, 8},
        {2}
    }, {
        {8, 8, 8, 8, 8},
        {3}
    }, {
        {11},
        {4}
    }};

    public static final int[][][] enemyTypesK = {{
        {9, 9, 9, 9, 9},
        {5}
    }, {
        {7, 7, 7, 7, 7},
        {6}
    }, {
        {8, 8, 8, 8, 8},
        {7}
    }, {
        {8, 8, 8, 8, 8},
        {8}
    }, {
        {11},
        {9}
    }};

    public static final int[][][] enemyTypesL = {{
        {8, 8, 8, 8, 8},
        {10}
    }, {
        {10, 10, 10, 10, 10},
        {11}
    }, {
        {7, 7, 7, 7, 7},
        {12}
    }, {
        {9, 9, 9, 9, 9},
        {13}
    }, {
        {11},
        {14}
    }};

    /**
     * M repeats J row for row, as N repeats K, and Q and S repeat them again. They are distinct
     * arrays, so changing one leaves its twins as they are.
     */
    public static final int[][][] enemyTypesM = {{
        {9, 9, 9, 9, 9},
        {0}
    }, {
        {7, 7, 7, 7, 7},
        {1}
    }, {
        {8, 8, 8, 8, 8},
        {2}
    }, {
        {8, 8, 8, 8, 8},
        {3}
    }, {
        {11},
        {4}
    }};

    public static final int[][][] enemyTypesN = {{
        {9, 9, 9, 9, 9},
        {5}
    }, {
        {7, 7, 7, 7, 7},
        {6}
    }, {
        {8, 8, 8, 8, 8},
        {7}
    }, {
        {8, 8, 8, 8, 8},
        {8}
    }, {
        {11},
        {9}
    }};

    public static final int[][][] enemyTypesO = {{
        {8, 8, 8, 8, 8},
        {10}
    }, {
        {8, 8, 8, 8, 8},
        {11}
    }, {
        {7, 7, 7, 7, 7},
        {12}
    }, {
        {9, 9, 9, 9, 9},
        {13}
    }, {
        {11},
        {14}
    }};

    public static final int[][][] enemyTypesP = {{
        {9, 9, 9, 9, 9},
        {0}
    }, {
        {10, 7, 10, 7, 10},
        {1}
    }, {
        {10, 10, 10, 10, 10},
        {2}
    }, {
        {8, 8, 8, 8, 8},
        {3}
    }, {
        {11},
        {4}
    }};

    public static final int[][][] enemyTypesQ = {{
        {9, 9, 9, 9, 9},
        {5}
    }, {
        {7, 7, 7, 7, 7},
        {6}
    }, {
        {8, 8, 8, 8, 8},
        {7}
    }, {
        {8, 8, 8, 8, 8},
        {8}
    }, {
        {11},
        {9}
    }};

    public static final int[][][] enemyTypesR = {{
        {8, 8, 8, 8, 8},
        {10}
    }, {
        {8, 8, 8, 8, 8},
        {11}
    }, {
        {7, 7, 7, 7, 7},
        {12}
    }, {
        {9, 9, 9, 9, 9},
        {13}
    }, {
        {11},
        {14}
    }};

    public static final int[][][] enemyTypesS = {{
        {9, 9, 9, 9, 9},
        {0}
    }, {
        {7, 7, 7, 7, 7},
        {1}
    }, {
        {8, 8, 8, 8, 8},
        {2}
    }, {
        {8, 8, 8, 8, 8},
        {3}
    }, {
        {11},
        {4}
    }};

    public static final int[][][] enemyTypesT = {{
        {9, 9, 9, 9, 9},
        {5}
    }, {
        {10, 10, 10, 10, 10},
        {6}
    }, {
        {10, 10, 10, 10, 10},
        {7}
    }, {
        {8, 8, 8, 8, 8},
        {8}
    }, {
        {11},
        {9}
    }};

    // ──────────────────────────────────────────
    //  Level geometry / part data
    // ──────────────────────────────────────────

    public static final int[][] levelGeometryA = {
        {47, 4, 0}, {-1, 178, 38}, {47, -4, 0}, {-1, -12, 52},
        {47, 4, 0}, {-1, 178, 66}, {47, -4, 0}, {1, -4, -56},
        {28, 4, 0}, {1, 0, 14}, {48, -4, 0}, {1, 0, 28},
        {48, 4, 0}, {1, 0, 42}, {48, -4, 0}
    };

    public static final int[][] levelGeometryB = {
        {0, 0, 4}, {0, 12, 66}, {46, 4, 0}, {-1, 164, -12},
        {0, 0, 4}, {0, 164, 52}, {46, -4, 0}, {-1, 12, -14},
        {0, 0, 4}, {0, 12, 38}, {46, 4, 0}, {-1, 164, -12},
        {0, 0, 4}, {0, 164, 24}, {46, -4, 0}, {-1, 178, 10},
        {28, -4, 0}
    };

    /**
     * After the first two rows, the rows starting with 1 or 2 have second and third values whose
     * absolute values always add up to 4. They sweep round in steps of 1, for example 3,1 then 2,2
     * then 1,3 then 0,4.
     */
    public static final int[][] levelGeometryC = {
        {0, 4, 0}, {0, 28, 24}, {1, 3, 1},
        {2, 2, 2}, {1, 1, 3}, {2, 0, 4},
        {1, -1, 3}, {2, -2, 2}, {1, -3, 1},
        {2, -4, 0}, {1, -3, -1}, {2, -2, -2},
        {1, -1, -3}, {2, 0, -4}, {1, 1, -3},
        {2, 2, -2}, {1, 3, -1}, {38, 4, 0},
        {-1, 178, 24}, {1, 0, 14}, {0, -4, 0},
        {0, 138, 38}, {1, -3, 1}, {2, -2, 2},
        {1, -1, 3}, {2, 0, 4}, {1, 1, 3},
        {2, 2, 2}, {1, 3, 1}, {2, 4, 0},
        {1, 3, -1}, {2, 2, -2}, {1, 1, -3},
        {2, 0, -4}, {1, -1, -3}, {2, -2, -2},
        {1, -3, -1}, {38, -4, 0}, {-1, -12, 24},
        {1, 0, 28}, {0, 4, 0}, {0, 28, 52},
        {1, 3, 1}, {2, 2, 2}, {1, 1, 3},
        {2, 0, 4}, {1, -1, 3}, {2, -2, 2},
        {1, -3, 1}, {2, -4, 0}, {1, -3, -1},
        {2, -2, -2}, {1, -1, -3}, {2, 0, -4},
        {1, 1, -3}, {2, 2, -2}, {1, 3, -1},
        {38, 4, 0}, {-1, 178, 24}, {1, 0, 42},
        {0, -4, 0}, {0, 138, 66}, {1, -3, 1},
        {2, -2, 2}, {1, -1, 3}, {2, 0, 4},
        {1, 1, 3}, {2, 2, 2}, {1, 3, 1},
        {2, 4, 0}, {1, 3, -1}, {2, 2, -2},
        {1, 1, -3}, {2, 0, -4}, {1, -1, -3},
        {2, -2, -2}, {1, -3, -1}, {38, -4, 0},
        {-1, -12, 10}, {28, 4, 0}
    };

    /**
     * There are fifteen strips in three groups of five, taken from levelGeometryA, levelGeometryC
     * and levelGeometryB, in that order. The fifth strip in each group starts from row 0 with the
     * largest last argument. The geometry arrays must stay declared above this array, or they
     * would still be null when these constructors run.
     */
    public static final ImageStrip[] levelParts = {
        new ImageStrip(levelGeometryA, 0, 0, 47),
        new ImageStrip(levelGeometryA, 9, 47, 48),
        new ImageStrip(levelGeometryA, 11, 95, 48),
        new ImageStrip(levelGeometryA, 13, 143, 48),
        new ImageStrip(levelGeometryA, 0, 0, 208),

        new ImageStrip(levelGeometryC, 0, 0, 72),
        new ImageStrip(levelGeometryC, 19, 72, 72),
        new ImageStrip(levelGeometryC, 39, 143, 72),
        new ImageStrip(levelGeometryC, 59, 216, 72),
        new ImageStrip(levelGeometryC, 0, 0, 303),

        new ImageStrip(levelGeometryB, 0, 0, 59),
        new ImageStrip(levelGeometryB, 4, 68, 56),
        new ImageStrip(levelGeometryB, 8, 131, 53),
        new ImageStrip(levelGeometryB, 12, 191, 50),
        new ImageStrip(levelGeometryB, 0, 0, 262)
    };

    // ──────────────────────────────────────────
    //  Level configuration table (20 levels)
    // ──────────────────────────────────────────

    public static final LevelData[] levelConfigs = {

        new LevelData(
        new int[] {3, 256, 8, 127, 1, 1, 0, 1},
        spawnPoints, enemyTypesA),

        new LevelData(
        new int[] {4, 256, 8, 127, 1, 1, 0, 1},
        spawnPoints, enemyTypesB),

        new LevelData(
        new int[] {4, 512, 8, 127, 1, 1, 0, 1},
        altSpawnPoints, enemyTypesC),

        new LevelData(
        new int[] {5, 512, 8, 127, 1, 1, 6, 1},
        spawnPoints, enemyTypesD),

        new LevelData(
        new int[] {5, 512, 7, 127, 1, 1, 0, 1},
        spawnPoints, enemyTypesE),

        new LevelData(
        new int[] {5, 512, 7, 127, 1, 1, 0, 1},
        altSpawnPoints, enemyTypesF),

        new LevelData(
        new int[] {6, 512, 7, 127, 1, 1, 0, 1},
        spawnPoints, enemyTypesG),

        new LevelData(
        new int[] {6, 512, 7, 127, 1, 1, 6, 2},
        spawnPoints, enemyTypesH),

        new LevelData(
        new int[] {6, 512, 6, 127, 1, 1, 0, 2},
        altSpawnPoints, enemyTypesI),

        new LevelData(
        new int[] {6, 768, 6, 127, 1, 1, 0, 2},
        spawnPoints, enemyTypesJ),

        new LevelData(
        new int[] {6, 768, 6, 63, 1, 1, 0, 2},
        spawnPoints, enemyTypesK),

        new LevelData(
        new int[] {7, 768, 6, 63, 1, 1, 6, 2},
        altSpawnPoints, enemyTypesL),

        new LevelData(
        new int[] {7, 768, 5, 63, 1, 1, 0, 2},
        spawnPoints, enemyTypesM),

        new LevelData(
        new int[] {7, 768, 5, 63, 1, 1, 0, 3},
        spawnPoints, enemyTypesN),

        new LevelData(
        new int[] {7, 768, 5, 63, 1, 1, 6, 3},
        altSpawnPoints, enemyTypesO),

        new LevelData(
        new int[] {7, 1024, 5, 63, 1, 1, 0, 3},
        spawnPoints, enemyTypesP),

        new LevelData(
        new int[] {7, 1024, 4, 31, 2, 1, 0, 3},
        spawnPoints, enemyTypesQ),

        new LevelData(
        new int[] {8, 1280, 4, 31, 2, 1, 6, 3},
        altSpawnPoints, enemyTypesR),

        new LevelData(
        new int[] {8, 1280, 3, 31, 2, 1, 0, 3},
        spawnPoints, enemyTypesS),

        new LevelData(
        new int[] {8, 1536, 3, 31, 2, 2, 0, 3},
        spawnPoints, enemyTypesT),
    };

    // ──────────────────────────────────────────
    //  Music files and lengths
    // ──────────────────────────────────────────

    public static final String[] musicFiles = {
        "/01alrock.mid",
        "/02abrock.mid",
        "/03actshi.mid",
        "/04loosel.mid",
        "/05bosdie.mid",
        "/06bonus.mid",
        "/07levcom.mid"
    };

    /**
     * Entry i belongs to musicFiles entry i, so the two arrays must keep the same seven-entry
     * order.
     */
    public static final int[] musicLengths = {
        180, 192, 186, 187, 390, 150, 522
    };

    // ──────────────────────────────────────────
    //  Fonts
    // ──────────────────────────────────────────

    public static final Font largeFont     = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Despite its name this font is medium-sized: the same proportional face as largeFont, but
     * bold.
     */
    public static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM);
    public static final Font smallFont     = Font.getFont(Font.FACE_MONOSPACE,    Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE,    Font.STYLE_BOLD,  Font.SIZE_SMALL);

    // ──────────────────────────────────────────
    //  Mutable shared state
    // ──────────────────────────────────────────

    public static Timer  timer;
    public static String appName;
    public static String appVersion;
    public static String phoneModel;

    /**
     * Picks the dataFiles entry for loadText, so only 0 and 1 name a file; any other index makes
     * loadText return false.
     */
    public static int languageIndex        = 0;
    /**
     * playTrack and vibrate test these two flags against 1, and any other value leaves the feature
     * on; boolToInt gives the matching 0/1 form.
     */
    public static int soundDisabled        = 0;
    public static int vibrationDisabled    = 0;

    public static String[] textLines;
    /**
     * readRecord points this at the bytes of the last record read, and every read method consumes
     * from it in sequence until closeInput.
     */
    public static DataInputStream input;

    /**
     * beginWrite creates this pair; the write methods append to output, and writeRecord copies
     * outputBuffer's bytes.
     */
    private static DataOutputStream     output;
    private static ByteArrayOutputStream outputBuffer;

    /**
     * Non-null and non-empty only after a readRecord that found data, and cleared again by
     * closeInput; hasRecord reports this.
     */
    private static byte[]  recordBytes;
    /**
     * True only when initSound created every player, including the tone player; otherwise
     * playTrack does nothing.
     */
    private static boolean soundReady;
    private static Player  currentPlayer = null;
    /**
     * Holds one player per musicFiles entry plus the tone player in the last slot.
     */
    private static Player[] players;

    /**
     * These must stay above toneSequence: its initialiser copies their values once, in declaration
     * order, so moving them below would copy zeros, and later changes to them never reach the
     * sequence.
     */
    private static byte toneOctave = 30;
    private static byte toneVolume = 8;
    private static byte toneTempo  = 60;
    private static byte toneEnd    = -1;

    /**
     * Set by initSound and used by vibrate to find the Display.
     */
    private static AlienScumMidlet midlet;
    private static boolean         soundInitialized;

    // ToneControl sequence for the extra tone player after the MIDI tracks
    private static byte[] toneSequence = {
        -2, 1, -3, GameData.toneOctave, -5, 0, GameData.toneTempo, GameData.toneVolume,
        GameData.toneEnd, GameData.toneVolume, -6, 0, -7, 0
    };

    // ──────────────────────────────────────────
    //  Sound
    // ──────────────────────────────────────────

    public static void initSound(AlienScumMidlet m) {
        // The midlet is refreshed on every call, even when loading is skipped, so vibrate always
        // uses the latest instance.
        midlet = m;
        // soundInitialized is set after the try whatever happens, so a failed first load is never
        // retried and soundReady stays false.
        if (soundInitialized) return;

        int count = musicFiles.length;
        soundReady = false;
        // One slot per MIDI file plus one at index count, which is 7 with the seven tracks listed,
        // for the tone player.
        players = new Player[count + 1];

        try {
            for (int i = 0; i < count; i++) {
                // The path starts with '/', so it is resolved from the resource root, whichever
                // class is used to look it up.
                InputStream stream = players.getClass().getResourceAsStream(musicFiles[i]);
                players[i] = Manager.createPlayer(stream, "audio/midi");
            }

            Player tonePlayer = Manager.createPlayer("device://tone");
            // A Player must be realized before getControl will hand out its ToneControl, so this
            // order is required.
            tonePlayer.realize();
            ((ToneControl) tonePlayer.getControl("ToneControl")).setSequence(toneSequence);
            players[count] = tonePlayer;
            // Reached only if all eight players were built; any exception above skips it.
            soundReady = true;
        } catch (Exception ignored) {}

        soundInitialized = true;
    }

    /**
     * Index 0 to 6 plays the matching musicFiles track and 7 plays the tone sequence. An
     * out-of-range index throws inside the try after the previous player has been stopped, and
     * leaves currentPlayer unchanged.
     */
    public static void playTrack(int index) {
        if (!soundReady || soundDisabled == 1) return;
        try {
            if (currentPlayer != null)
                currentPlayer.stop();
            currentPlayer = players[index];
            currentPlayer.start();
        } catch (Exception ignored) {}
    }

    /**
     * Vibrates for 500 ms through the Display of the midlet stored by initSound. Before initSound,
     * midlet is null, getDisplay throws, and the exception is swallowed.
     */
    public static void vibrate() {
        if (vibrationDisabled == 1) return;
        try {
            Display.getDisplay(midlet).vibrate(500);
        } catch (Exception ignored) {}
    }

    // ──────────────────────────────────────────
    //  RecordStore persistence
    // ──────────────────────────────────────────

    public static void ensureRecordStore(String storeName) {
        RecordStore rs = null;
        try {
            // Opening without create fails for a missing store and leaves rs null.
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ignored) {}
        try {
            if (rs == null) {
                // A new store gets three zero-length records, which MIDP numbers 1, 2 and 3; these
                // are the indexes the read, write and clear methods can use. The one-byte array
                // only satisfies the call, since a length of 0 stores nothing.
                byte[] defaultRecord = new byte[1];
                rs = RecordStore.openRecordStore(storeName, true);
                for (int i = 0; i < 3; i++)
                    rs.addRecord(defaultRecord, 0, 0);
            }
            closeStore(rs);
        } catch (Exception e) {
            closeStore(rs);
        }
    }

    /**
     * Returns true only when the store and record exist and the record holds at least one byte.
     * recordBytes is cleared first, so any failure leaves hasRecord false.
     */
    public static boolean readRecord(String storeName, int index) {
        RecordStore rs = null;
        recordBytes = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ignored) {}
        if (rs == null) return false;
        try {
            recordBytes = rs.getRecord(index);
            // MIDP returns null for a record with no data, such as the placeholders from
            // ensureRecordStore or a cleared record.
            if (recordBytes == null) {
                closeStore(rs);
                return false;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
            // The stream reads from the returned byte array, so the store can be closed straight
            // after.
            input = new DataInputStream(bais);
            closeStore(rs);
        } catch (Exception e) {
            closeStore(rs);
            return false;
        }
        // For a non-null empty array, input has already been set but the result is false.
        return recordBytes.length != 0;
    }

    /**
     * Accepts null and swallows errors, so every exit path can call it.
     */
    private static void closeStore(RecordStore rs) {
        try {
            if (rs != null)
                rs.closeRecordStore();
        } catch (Exception ignored) {}
    }

    /**
     * Keeps the record id and stores zero bytes in it, so a later readRecord on it returns false.
     */
    public static boolean clearRecord(String storeName, int index) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ignored) {}
        if (rs == null) return false;
        try {
            rs.setRecord(index, new byte[1], 0, 0);
            closeStore(rs);
            return true;
        } catch (Exception e) {
            closeStore(rs);
            return false;
        }
    }

    /**
     * Stores everything written since the last beginWrite. It needs an existing store that holds
     * the given id; if beginWrite never ran, outputBuffer is null and the catch returns false.
     */
    public static boolean writeRecord(String storeName, int index) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(storeName, false);
        } catch (Exception ignored) {}
        if (rs == null) return false;
        try {
            byte[] data = outputBuffer.toByteArray();
            rs.setRecord(index, data, 0, data.length);
            closeStore(rs);
            return true;
        } catch (Exception e) {
            closeStore(rs);
            return false;
        }
    }

    /**
     * recordBytes is cleared before anything can throw, so hasRecord turns false even if closing
     * fails.
     */
    public static void closeInput() {
        try {
            recordBytes = null;
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception ignored) {}
    }

    public static boolean hasRecord() {
        return recordBytes != null && recordBytes.length != 0;
    }

    // ──────────────────────────────────────────
    //  Binary serialization helpers
    // ──────────────────────────────────────────

    public static void beginWrite() {
        // Each call starts an empty buffer and discards earlier unsaved writes.
        outputBuffer = new ByteArrayOutputStream();
        output = new DataOutputStream(outputBuffer);
    }

    /**
     * Writes the element count, then each element through writeIntArray. For example, a Vector
     * holding {5} and {1, 2} becomes the ints 2, 1, 5, 2, 1, 2. An element that is not an int[]
     * throws and ends the write silently after the earlier data.
     */
    public static void writeVector(Vector v) {
        int size = v.size();
        try {
            output.writeInt(size);
            for (int i = 0; i < size; i++)
                writeIntArray((int[]) v.elementAt(i));
        } catch (Exception ignored) {}
    }

    /**
     * Writes a length prefix, then the values, so {7, 9} becomes 2, 7, 9. arr.length is read
     * outside the try, so a null array throws to the caller.
     */
    public static void writeIntArray(int[] arr) {
        int len = arr.length;
        try {
            output.writeInt(len);
            for (int i = 0; i < len; i++)
                output.writeInt(arr[i]);
        } catch (Exception ignored) {}
    }

    public static void writeInt(int value) {
        try {
            output.writeInt(value);
        } catch (Exception ignored) {}
    }

    /**
     * writeUTF puts a two-byte length before the characters; readString reads the same layout.
     */
    public static void writeString(String value) {
        try {
            output.writeUTF(value);
        } catch (Exception ignored) {}
    }

    /**
     * Mirrors writeVector. A negative count, which the Vector constructor rejects, or any array
     * that fails, makes the whole result null.
     */
    public static Vector readVector() {
        try {
            int size = input.readInt();
            Vector v = new Vector(size);
            for (int i = 0; i < size; i++) {
                int[] arr = readIntArray();
                if (arr == null) return null;
                v.addElement(arr);
            }
            return v;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A negative length throws when the array is created; that, end of data or a null input all
     * give null.
     */
    public static int[] readIntArray() {
        try {
            int len = input.readInt();
            int[] arr = new int[len];
            for (int i = 0; i < len; i++)
                arr[i] = input.readInt();
            return arr;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives -1 for any failure, including end of data or no input.
     */
    public static int readInt() {
        try {
            return input.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    public static String readString() {
        try {
            return input.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    // ──────────────────────────────────────────
    //  Utilities
    // ──────────────────────────────────────────

    public static int boolToInt(boolean b) {
        // Produces the 1/0 form that soundDisabled and vibrationDisabled are compared against.
        return b ? 1 : 0;
    }

    public static boolean isPositive(int n) {
        return n > 0;
    }

    /**
     * Reads the whole resource for languageIndex as UTF-8 in 1024-char chunks, then splits it on
     * '\r' into textLines. A missing resource, an index outside dataFiles or an empty file throws
     * inside the try, returns false and leaves textLines as it was.
     */
    public static boolean loadText() {
        StringBuffer sb = new StringBuffer(1024);
        try {
            InputStreamReader reader = new InputStreamReader(
                sb.getClass().getResourceAsStream(dataFiles[languageIndex]), "UTF-8");
            char[] buf = new char[1024];
            int count;
            while ((count = reader.read(buf, 0, buf.length)) != -1)
                sb.append(buf, 0, count);
            reader.close();
            sb.deleteCharAt(0); // drop the leading character
            textLines = split(sb.toString(), "\r");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works in two passes, first counting the pieces and then cutting them. A trailing separator
     * adds no empty last piece, but adjacent separators do: "a\rb" gives {"a","b"}, "a\r" gives
     * {"a"}, "\r\r" gives {"",""} and "" gives an empty array.
     */
    public static String[] split(String str, String sep) {
        int pos = 0;
        int count = 0;
        int sepLen = sep.length();
        int index;

        while ((index = str.indexOf(sep, pos)) >= 0) {
            count++;
            pos = index + sepLen;
        }

        // Text after the last separator counts as one more piece.
        if (pos < str.length()) count++;

        String[] parts = new String[count];
        pos = 0;

        for (int i = 0; i < count; i++) {
            int nextPos = str.indexOf(sep, pos);
            // Only the last piece may lack a following separator, so it takes the rest of the
            // string.
            if (i == count - 1 && nextPos == -1)
                parts[i] = str.substring(pos);
            else
                parts[i] = str.substring(pos, nextPos);
            pos = nextPos + sepLen;
        }
        return parts;
    }
}
