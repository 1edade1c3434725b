/*
 * Keeps the five best scores of each level of the game, saves them as record "hs" and shows them
 * in Menu forms. Static arrays hold the table shared by the static save, load and record methods.
 * dims holds the level count, the slots per rank, the level being shown and a flag for one level
 * or mode 1. buildForms must run before recordScore, which reads gameNames, and before showScores,
 * which uses forms[1].
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ScoreTable {
    Menu shownForm;
    boolean hasFlag;
    static int[] dims;
    static String[][] gameNames;
    static int[][][] scores;
    Menu[] forms;
    int[] offsets;

    public ScoreTable() {
        dims = new int[5];
        dims[0] = GameMidlet.game.getLevelNames().length;
        dims[1] = 1;
        // One slot per rank; the array holds 6 ranks but only 5 are saved and loaded.
        scores = new int[dims[0]][6][dims[1]];
        loadScores();
    }

    /**
     * dims[3] becomes 1 for a one-level game or for mode 1. Returns false for modes 1 and 2 and
     * true for any other mode.
     */
    public final boolean setMode(int mode) {
        hasFlag = (mode == 1);
        if ((dims[0] == 1) || (hasFlag)) {
            dims[3] = 1;
        } else {
            dims[3] = 0;
        }
        return (mode != 2) && (mode != 1);
    }

    /**
     * row counts from 1 and reads rank row-1 of the level in dims[2]; row 1 with a best of 900
     * gives "1. 900 ". kind is not read.
     */
    static String formatLine(int kind, int row) {
        String text = row + ". ";
        for (int k = 0; k < 1; k++) {
            text += scores[dims[2]][row - 1][0];
            if (row != 0) text += " ";
        }
        return text;
    }

    static void saveScores() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // The write order of level, rank, slot must match loadScores exactly, or the
            // record will be read back wrongly.
            for (int lvl = 0; lvl < dims[0]; lvl++) {
                for (int rank = 0; rank < 5; rank++) {
                    for (int slot = 0; slot < dims[1]; slot++) {
                        data.writeInt(scores[lvl][rank][slot]);
                    }
                }
            }
            // Any exception is swallowed here, so the caller gets no sign of a failed write.
            Platform.saveRecord("hs", bytes.toByteArray(), 0);
            data.close();
            bytes.close();
        } catch (Exception e) {}
    }

    /**
     * Puts the score of the patience game that has just ended (GameConfig.scoreUpdated) among the
     * five best of its game, found by its name in the list; the sixth rank takes it in.
     */
    static void recordScore(int score) {
        if (GameConfig.scoreUpdated) {
            GameConfig.scoreUpdated = false;
            int level = 0;
            // The search matches by name, so the game's messages[0] must equal one of the level
            // names.
            while (!gameNames[level][0].equals(BaseGame.game.messages[0])) {
                level++;
            }
            int[][] best = scores[level];
            best[5][0] = score;
            // One insertion pass: the new score climbs while it is greater than the one above.
            // Ranks 900, 500, 300, 0, 0 with a new 400 end as 900, 500, 400, 300, 0. A tie stays
            // below the older score.
            for (int rank = 5; rank > 0 && best[rank][0] > best[rank - 1][0]; rank--) {
                int[] t = best[rank];
                best[rank] = best[rank - 1];
                best[rank - 1] = t;
            }
            saveScores();
        }
    }

    /** Shows the five best scores of a game in forms[1]. */
    final void showScores(int level) {
        // dims[2] passes the level on to formatLine.
        dims[2] = level;
        String text = formatLine(0, 1);
        for (int row = 2; row <= 5; row++) {
            text += "\\n" + formatLine(0, row);
        }
        shownForm = forms[1];
        shownForm.setTitle(GameMidlet.game.getLevelName(level), null, 1);
        shownForm.addItem(0, 1, text, null, 0);
        shownForm.setSize(Platform.getWidth(), Platform.getHeight());
        shownForm.show();
    }

    private static void loadScores() {
        try {
            byte[] bs;
            // With no record the table stays all zeros. A record that is too short stops at the
            // first missing int and keeps what was already read.
            if ((bs = Platform.readRecord("hs")) != null) {
                ByteArrayInputStream in = new ByteArrayInputStream(bs);
                DataInputStream data = new DataInputStream(in);
                for (int lvl = 0; lvl < dims[0]; lvl++) {
                    for (int rank = 0; rank < 5; rank++) {
                        for (int slot = 0; slot < dims[1]; slot++) {
                            scores[lvl][rank][slot] = data.readInt();
                        }
                    }
                }
                data.close();
                in.close();
            }
        } catch (Exception e) {}
    }

    public final void buildForms() {
        gameNames = GameMidlet.game.getLevelNames();
        forms = new Menu[2];
        offsets = new int[2];
        // The level list form is built only when there is more than one level.
        if (dims[0] != 1) {
            forms[0] = new Menu();
            offsets[0] = -7;
            forms[0].setup(0, dims[0], 0);
            forms[0].setTitle(Platform.getText(42), null, 1);
            for (int i = 0; i < dims[0]; i++) {
                forms[0].addItem(i, 0, gameNames[i][0], null, i);
            }
            forms[0].setCommand(0, 0);
            forms[0].setCommand(5, 1);
            forms[0].setSize(Platform.getWidth(), Platform.getHeight());
        }
        // forms[1] starts empty; showScores sets its title and text.
        forms[1] = new Menu();
        forms[1].setup(1, 1, 0);
        forms[1].setCommand(5, 1);
    }
}
