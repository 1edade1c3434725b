/*
 * Runs a rate-this-game prompt over three Menu forms, set up by platform properties 10 to 12 and a
 * launch counter kept in record "pc". The constructor decides whether the prompt is active and
 * which form comes first, and onCommand switches forms on commands 2 and 4. step is polled with
 * each input: it builds the forms on first use, shows or polls the current one, and returns 4 when
 * the user dismisses the prompt. Choosing the link or quitting ends the app through destroyApp.
 */
import javax.microedition.lcdui.Image;

public final class RatingPrompt implements Runnable {
    Menu menu;
    private Menu[] forms;
    int formIndex = 0;
    private String linkUrl;
    int spare;
    int timeoutMs;
    boolean active;
    boolean finished;
    boolean done;
    private Image[] icons;
    private int launchCount;
    private int launchLimit;
    private boolean linkEnabled;

    public RatingPrompt() {
        linkUrl = Platform.getProp(10);
        // With property 10 absent, every public method takes its inactive branch: step returns 2,
        // onCommand returns false and getLink returns null.
        active = (linkUrl != null);
        linkEnabled = !"nolink".equals(linkUrl);
        String timeoutProp;
        if ((timeoutProp = Platform.getProp(11)) != null) {
            // The property is in seconds, so "5" gives 5000.
            timeoutMs = Integer.parseInt(timeoutProp) * 1000;
        }
        String limitProp;
        if ((limitProp = Platform.getProp(12)) != null) {
            launchLimit = Integer.parseInt(limitProp);
            // A limit of 0 leaves the launch counter neither read nor saved.
            if (launchLimit != 0) {
                byte[] bs;
                if ((bs = Platform.readRecord("pc")) != null) {
                    // The counter is one signed byte, so after 127 launches it reads back
                    // negative.
                    launchCount = bs[0];
                } else {
                    bs = new byte[1];
                }
                launchCount++;
                bs[0] = (byte) launchCount;
                Platform.saveRecord("pc", bs, 1);
                // Example: with limit 3, the first launch finds no record and saves 1; the fourth
                // saves 4, and since 4 > 3 the prompt opens on form 1 instead of the intro.
                if (launchCount > launchLimit) {
                    formIndex = 1;
                }
            }
        }
    }

    /**
     * Returns true only when it handled the command. Command 2 picks the start form again by the
     * same launch test as the constructor; command 4 jumps to the link form and clears finished.
     */
    public final boolean onCommand(int cmd) {
        if (!active) {
            return false;
        }
        if (cmd == 2) {
            Platform.clearCommands();
            if (launchCount > launchLimit) {
                formIndex = 1;
            } else {
                formIndex = 0;
            }
            return true;
        }
        if (cmd == 4) {
            finished = false;
            formIndex = 2;
            return true;
        }
        return false;
    }

    public final int step(int command) {
        if (!active) {
            return 2;
        }
        if (done) {
            return 0;
        }
        int result = 0;
        // Forms are built lazily because a result sets them back to null below.
        if (forms == null) {
            buildForms();
        }
        // The first call after a form change only shows that form and returns 0; later calls poll
        // it.
        if ((menu != null) && (menu == forms[formIndex])) {
            int[] ev;
            if ((ev = menu.poll(command)) != null) {
                // Events 1 and 5 dismiss with result 4. Event 24 opens linkUrl and event 6 quits;
                // both set done, so every later call returns 0.
                if (ev[1] == 1) {
                    finished = true;
                    result = 4;
                } else if (ev[1] == 24) {
                    GameMidlet.openLink(linkUrl);
                    done = true;
                } else if (ev[1] == 5) {
                    finished = true;
                    result = 4;
                } else if (ev[1] == 6) {
                    done = true;
                }
            }
        } else {
            menu = forms[formIndex];
            menu.show();
        }
        // After a dismissal the prompt drops its forms and starts again from form 0.
        if (result != 0) {
            formIndex = 0;
            Platform.clearCommands();
            menu = null;
            forms = null;
        }
        if (done) {
            // Any exception from destroyApp is ignored, and step still returns its result.
            try {
                GameMidlet.game.destroyApp(false);
            } catch (Exception e) {}
        }
        return result;
    }

    public final void run() {
    }

    public final void buildForms() {
        icons = new Image[] { ImageLoader.load(65566) };
        String introText = Platform.getText(426);
        String prompt;
        if (launchLimit > 0) {
            // Appends the launches left, counting the current one: with limit 3, launch 1 shows 3
            // and launch 3 shows 1.
            introText += ("\\n" + Platform.format(Platform.getText(427), new String[] { "" + (launchLimit - launchCount + 1) }));
            if (launchCount > launchLimit) {
                prompt = Platform.getText(428);
            } else {
                prompt = Platform.getText(429);
            }
        } else {
            prompt = Platform.getText(429);
        }
        String rateText;
        String linkText;
        if (linkEnabled) {
            // Link command 24 is registered here and also attached to forms 1 and 2.
            Platform.addCommand(24, 430, null, 0);
            rateText = prompt + "\\n" + Platform.getText(431);
            linkText = Platform.getText(432);
        } else {
            linkText = Platform.getText(433);
            rateText = prompt + "\\n" + linkText;
        }
        // Form 0 is the intro with command 1 and form 1 the rating request with quit command 6.
        // Form 2 holds the link text and ends with 6 once the limit is passed, or with 5 before
        // that.
        forms = new Menu[3];
        String title = Platform.getText(434);
        forms[0] = new Menu();
        forms[0].setup(1, 2, 1);
        forms[0].setTitle(title, null, 1);
        forms[0].addItem(0, 1, null, icons, 0);
        forms[0].addItem(1, 1, introText, null, 0);
        forms[0].setCommand(1, 0);
        forms[0].setSize(Platform.getWidth(), Platform.getHeight());
        forms[1] = new Menu();
        forms[1].setup(1, 2, 1);
        forms[1].setTitle(title, null, 1);
        forms[1].addItem(0, 1, null, icons, 0);
        forms[1].addItem(1, 1, rateText, null, 0);
        if (linkEnabled) {
            forms[1].setCommand(24, 0);
        }
        forms[1].setCommand(6, 1);
        forms[1].setSize(Platform.getWidth(), Platform.getHeight());
        forms[2] = new Menu();
        forms[2].setup(1, 2, 1);
        forms[2].setTitle(title, null, 1);
        forms[2].addItem(0, 1, null, icons, 0);
        forms[2].addItem(1, 1, linkText, null, 0);
        if (linkEnabled) {
            forms[2].setCommand(24, 0);
        }
        if (launchCount > launchLimit) {
            forms[2].setCommand(6, 1);
        } else {
            forms[2].setCommand(5, 1);
        }
        forms[2].setSize(Platform.getWidth(), Platform.getHeight());
    }

    /**
     * Ignores linkUrl and returns platform text 44.
     */
    public final String getLink() {
        if (!active) {
            return null;
        }
        return Platform.getText(44);
    }

    /**
     * Returns the same codes as step's inactive case: 4 when active, 2 when not.
     */
    public final int getMenuKind() {
        if (active) {
            return 4;
        }
        return 2;
    }
}
