/*
 * Runs the game's front end: language choice, splash screens, the main, play and options menus,
 * help and version pages, high score tables, name entry, and confirm or purchase prompts. One byte
 * `state` decides both what update() does with the keys read each frame and what render() draws.
 * setState records the prior state, resets the cursor, marks the change so the next update ignores
 * that frame's keys, and then runs per-state entry work. queueAction stores a follow-up in
 * pendingAction, and the prompt states act on it when confirmed. load() must run before the menu
 * shows, and readAppProperties runs once a language is picked to fill demo and operator text from
 * MIDlet application properties.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuCanvas extends Scene {
    
    /**
     * Set when the Publish-Demo property is absent or does not match the expected value. In demo
     * mode level select, the score tables and score reset lead to the purchase prompt (state 43),
     * and load() wipes the score tables.
     */
    public static boolean isDemo = false;
    /**
     * Scratch buffer shared by every draw method. Each user clears it with setLength(0) before
     * appending, so no text carries over from one draw to the next.
     */
    private StringBuffer textBuffer = new StringBuffer(12);
    /**
     * Level titles for the current language, indexed from 0 by level. The level list prints the
     * index plus one in front of each title.
     */
    public static StringBuffer[] levelNames;
    private String appVersion = "";
    /**
     * Measured in text lines and recomputed by render() from the last wrapped page. update()
     * compares scrollOffset against maxScroll * font.height, so the limit always reflects the page
     * drawn on the previous frame.
     */
    private int maxScroll;
    /**
     * Pixel scroll of the help or version page, changed in steps of font.height; zero means the
     * top of the page.
     */
    private int scrollOffset;
    /**
     * Frames left before the held direction moves the level cursor again.
     */
    private int holdCounter;
    /**
     * Reload value for holdCounter. It shrinks by one after each move and is floored at 2, so a
     * held key speeds up from one move every 8 frames to one every 2.
     */
    private int holdStep;
    /**
     * Follow-up for the prompt states. It is usually a state id to go to next, but -2 starts the
     * exit splash, 125 opens operatorUrl and exits, and 125 and 126 also make drawPromptDialog
     * show the operator prompt text.
     */
    private byte pendingAction;
    /**
     * Current screen id. Ids 0, 1, 2 and 3 are the main, play, options and language menus, 20 the
     * score tables, 22 and 25 the scrolling text pages, 23 name entry, 30 level select, 40 to 43
     * prompts, 127 the logo screen, and -3 and -2 the splash screens.
     */
    public byte state;
    /**
     * Written by setState before each change. Back from an unlisted state and back from name entry
     * return to it.
     */
    private byte previousState;
    /**
     * Main-menu cursor row that triggers the operator link. The default of 50 can never equal the
     * cursor, so that action only exists after the operator layout sets it to 3. It is static, so
     * the change stays for the whole run.
     */
    private static byte optionExit = 50;
    /**
     * Main-menu row that opens the paged help screen (state 22). Back from that screen puts the
     * cursor on this row again.
     */
    private static byte optionSettings = 3;
    /**
     * Main-menu row that opens the version page (state 25). Back from that page puts the cursor on
     * this row again.
     */
    private static byte optionMoreGames = 4;
    /**
     * Reference resolution in which every menuLayout number is written. scaleLayout divides the
     * numbers by the rounded ratio of this size to the screen.
     */
    private int designWidth;
    private int designHeight;
    private int refSpacingX;
    private int refSpacingY;
    private int[] refOffsets;
    /**
     * Stops scaleLayout from dividing the layout a second time when load() runs again on the same
     * instance.
     */
    private boolean scaled;
    /**
     * Pixels left between the prompt body text and the line above it.
     */
    private int promptGap;
    /**
     * One row per menu id 0 to 3: [0] y of the first item, [1] y of the last item, [2] a
     * horizontal size scaled by width, [3] item count, [4] first index into menuLabels. Worked
     * example: on a 176x208 screen the scale is 10, so menu 0 runs from 70 to 165 with 5 items,
     * and the gap between items is (165 - 70) / 4 = 23.
     */
    private int[][] menuLayout;
    /**
     * Only element [1] is used here, as the vertical offset of a label inside its menu row.
     */
    private int[] textPadding;
    /**
     * Order matches languageIndex 0 to 4 and the en, fr, de, it and es suffixes of the property
     * names read in readAppProperties.
     */
    private String[] languageNames;
    /**
     * Score category (0 or 1) shown in state 20. Left and right wrap it between the two values.
     */
    private int selectedIndex;
    /**
     * Highlighted row of the current menu. On the language screen it is also the language index,
     * and in level select it is the level index.
     */
    private int cursor;
    /**
     * Set by setState so that the next update() returns right after sampling keys. Without it, the
     * key that caused a transition could also act in the new state. Direct assignments to `state`
     * skip this guard.
     */
    private boolean stateChanged;
    /**
     * Left soft-key label for each language. The language screen indexes it by cursor, so the
     * label follows the highlighted language before any strings are loaded.
     */
    private String[][] softKeyLabels;
    private boolean pendingRefresh;
    /**
     * Time the exit splash started; state -2 quits once 2000 ms have passed since then.
     */
    private long splashStartTime;
    /**
     * While false, load() calls loadResources and render() shows a progress bar for partial
     * progress.
     */
    public static boolean resourcesLoaded;
    /**
     * Help page number, kept between 0 and 4 by the left and right handling.
     */
    private int helpPage;
    /**
     * One pair {first entry, count} into helpLines per help page. For example, page 1 shows
     * entries 33 to 39.
     */
    public int[][] helpPageRanges;
    /**
     * Name typed on the entry screen, one byte per character. A zero byte marks an empty slot, and
     * the name has exactly eight slots to match the eight drawn underscores.
     */
    private byte[] enteredName;
    /**
     * Toggled every 8 ticks; when false, the underscore under the caret is hidden so the caret
     * blinks.
     */
    private boolean cursorBlink;
    /**
     * When not '\0', drawn at the caret slot in place of the stored letter.
     */
    private char pendingChar;

    /**
     * Every layout number here is in design units, and load() scales them once to the screen.
     */
    public MainMenuCanvas() {
        this.scrollOffset = 0;
        this.state = 0;
        this.previousState = 0;
        this.designWidth = 1760;
        this.designHeight = 2080;
        this.refSpacingX = 300;
        this.refSpacingY = 380;
        this.refOffsets = new int[] {1200, 300};
        this.scaled = false;
        this.promptGap = 5;
        // The rows are for the main, play, options and language menus. The last column gives the
        // first label index, so the options menu uses menuLabels 9 and 10.
        this.menuLayout = new int[][] {
            { 700, 1650, 200, 5, 2 }, { 600, 1000, 200, 2, 0 }, { 600, 1000, 200, 2, 9 }, { 550, 1500, 200, 5, 0 }
        };
        this.textPadding = new int[] { 22, 2, 14 };
        this.languageNames = new String[] { "english", "français", "deutsch", "italiano", "español" };
        this.selectedIndex = 0;
        this.cursor = 0;
        this.stateChanged = false;
        this.softKeyLabels = new String[][] {
            { "select" }, { "sélect." }, { "wählen" }, { "seleziona" }, { "seleccionar" }
        };
        // Five help pages. The ranges are not in entry order; for example, page 2 shows entries 15
        // to 29.
        this.helpPageRanges = new int[][] { { 0, 15 }, { 33, 7 }, { 15, 15 }, { 40, 3 }, { 43, 1 } };
        this.enteredName = new byte[8];
    }

    public final void load() {
        // The total matches the five GameLoop.progress() calls below. Once progressDone reaches
        // it, render() stops treating loading as in progress.
        GameBase.progressTotal = 5;
        GameBase.progressDone = 0;
        String demoProperty;
        // A missing Publish-Demo property means demo mode. The value is kept for the stricter
        // check made on reload.
        if ((demoProperty = midlet.getAppProperty("Publish-Demo")) == null) {
            isDemo = true;
        }
        // The background image is optional, so a failure here is ignored.
        try {
            loadImage("/bgf.png");
        } catch (Exception ex) {}
        preloadResources();
        // The first load pulls in the shared resources. Later loads only rebuild the off-screen
        // board image at the play-area size and compare the demo property with a fixed expected
        // value, where any other value also means demo.
        if (!resourcesLoaded) {
            loadResources();
        } else {
            boardImage = Image.createImage(areaWidth, areaHeight);
            backBuffer = boardImage.getGraphics();
            if (demoProperty == null) {
                isDemo = true;
            } else if (demoProperty.compareTo("11111111EE") != 0) {
                isDemo = true;
            }
        }
        GameLoop.progress();
        GameLoop.progress();
        // The menu sprite sheet is required for every menu row. If it fails, scores are saved and
        // the game quits instead of showing a menu it cannot draw.
        try {
            menuSheet = new SpriteSheet("/menu.csp", true);
        } catch (Exception ex) {
            exitGame();
            return;
        }
        GameLoop.progress();
        GameLoop.progress();
        GameLoop.progress();
        // Scale only once, because repeated division would shrink the layout again.
        if (!this.scaled) {
            this.scaleLayout();
        }
        this.applyOperatorLayout();
        // Demo mode resets scores, tips and unlocked levels on every load.
        if (isDemo) {
            this.clearHighScores();
        }
    }

    /**
     * Drops the splash image and the menu sheet, then asks for garbage collection twice with a
     * yield in between, so their memory can be reclaimed before the next scene loads. The menu
     * sheet must exist here, so this call must follow a successful load().
     */
    public final void unload() {
        splashImage = null;
        menuSheet.unload();
        menuSheet = null;
        System.gc();
        Thread.yield();
        System.gc();
    }

    /**
     * Reapplies the operator menu layout on later loads, once readAppProperties has run
     * (propertiesRead). The main menu grows to six rows, with row 3 as the operator link and the
     * help and version rows moved to 4 and 5. The first row moves up by one region-0 height so the
     * extra row fits.
     */
    private void applyOperatorLayout() {
        if (propertiesRead && operatorEnabled && operatorMode == 1) {
            optionExit = 3;
            optionSettings = 4;
            optionMoreGames = 5;
            this.menuLayout[0][3] = 6;
            this.menuLayout[0][0] = this.menuLayout[0][0] - menuSheet.getRegionHeight(0);
        }
        // Seeds the default names. For a name already in a table, insertScore replaces its stored
        // score with the seed value.
        this.populateDefaultScores();
    }

    /**
     * Stores the chosen language first, then loads the menu, prompt, level, label and help string
     * tables for it. The version text is a resource string with appVersion appended.
     */
    private void loadLanguage(int language) {
        languageIndex = (byte) language;
        menuTexts = loadStrings("/m", 2);
        promptTexts = loadStrings("/m", 3);
        loadStrings("/m", 4);
        levelNames = loadStrings("/l", 1);
        menuLabels = loadStrings("/m", 1);
        helpLines = loadStrings("/h", 1);
        this.appVersion = "0.12.0";
        versionText = loadResource("a", 1);
        versionText.append(this.appVersion);
    }

    private static String unescapeUnicode(final String s) {
        int index = 0;
        final int length = s.length();
        final StringBuffer buffer = new StringBuffer();
        while (index < length) {
            final char ch = s.charAt(index);
            if (ch == '\\' && index + 6 <= length && s.charAt(index + 1) == 'u') {
                buffer.append((char)Integer.parseInt(s.substring(index + 2, index + 6), 16));
                index += 6;
            } else {
                buffer.append(ch);
                ++index;
            }
        }
        return buffer.toString();
    }

    /**
     * Reads operator and demo text from the application properties for the chosen language.
     * Operator mode stays off unless Operator-Mode is present and non-zero. A value that is not a
     * number makes parseInt throw, and the caller's catch then skips the rest of this method.
     */
    private void readAppProperties() {
        operatorMode = 0;
        operatorEnabled = true;
        String value;
        if ((value = midlet.getAppProperty("Operator-Mode")) != null) {
            operatorMode = Integer.parseInt(value.trim());
        } else {
            operatorEnabled = false;
        }
        if (operatorMode == 0) {
            operatorEnabled = false;
        }
        // Demo text comes from the property for the current language. If nothing was appended, the
        // generic "-gn" property is used, and failing that a built-in English question.
        demoBanner = loadResource("/m", 8);
        if (languageIndex == 0) {
            if ((value = midlet.getAppProperty("Publish-DemoText-en")) != null) {
                demoMessage.append(value);
            }
        }
        else if (languageIndex == 1) {
            if ((value = midlet.getAppProperty("Publish-DemoText-fr")) != null) {
                demoMessage.append(value);
            }
        }
        else if (languageIndex == 2) {
            if ((value = midlet.getAppProperty("Publish-DemoText-de")) != null) {
                demoMessage.append(value);
            }
        }
        else if (languageIndex == 3) {
            if ((value = midlet.getAppProperty("Publish-DemoText-it")) != null) {
                demoMessage.append(value);
            }
        }
        else if (languageIndex == 4) {
            if ((value = midlet.getAppProperty("Publish-DemoText-es")) != null) {
                demoMessage.append(value);
            }
        }
        if (demoMessage == null || demoMessage.length() == 0) {
            if ((value = midlet.getAppProperty("Publish-DemoText-gn")) != null) {
                demoMessage.append(value);
            }
            else {
                demoMessage.append("Buy Full Version?");
            }
        }
        // Operator mode 1 replaces prompt text 9 with the operator prompt. Each string falls back
        // from the language property to the generic property to an English default.
        if (operatorMode == 1) {
            promptTexts[9].setLength(0);
            if (languageIndex == 0) {
                if ((value = midlet.getAppProperty("Operator-Prompt-en")) != null) {
                    promptTexts[9].append(unescapeUnicode(value.trim()));
                }
                else {
                    promptMissing = true;
                }
            }
            else if (languageIndex == 1) {
                if ((value = midlet.getAppProperty("Operator-Prompt-fr")) != null) {
                    promptTexts[9].append(unescapeUnicode(value.trim()));
                }
                else {
                    promptMissing = true;
                }
            }
            else if (languageIndex == 2) {
                if ((value = midlet.getAppProperty("Operator-Prompt-de")) != null) {
                    promptTexts[9].append(unescapeUnicode(value.trim()));
                }
                else {
                    promptMissing = true;
                }
            }
            else if (languageIndex == 3) {
                if ((value = midlet.getAppProperty("Operator-Prompt-it")) != null) {
                    promptTexts[9].append(unescapeUnicode(value.trim()));
                }
                else {
                    promptMissing = true;
                }
            }
            else if (languageIndex == 4) {
                if ((value = midlet.getAppProperty("Operator-Prompt-es")) != null) {
                    promptTexts[9].append(unescapeUnicode(value.trim()));
                }
                else {
                    promptMissing = true;
                }
            }
            // promptMissing only flags the language lookup failure for the fallback below, so it
            // is cleared once the fallback is applied.
            if (promptMissing) {
                promptMissing = false;
                if ((value = midlet.getAppProperty("Operator-Prompt-gn")) != null) {
                    promptTexts[9].append(unescapeUnicode(value.trim()));
                }
                else {
                    promptTexts[9].append(unescapeUnicode("This will exit the application, are you sure?".trim()));
                }
            }
            // The operator URL follows the same language-then-generic lookup. With no URL at all,
            // operator features are switched off, so the link row is never offered.
            if (languageIndex == 0) {
                if ((value = midlet.getAppProperty("Operator-URL-en")) != null) {
                    operatorUrl = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 1) {
                if ((value = midlet.getAppProperty("Operator-URL-fr")) != null) {
                    operatorUrl = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 2) {
                if ((value = midlet.getAppProperty("Operator-URL-de")) != null) {
                    operatorUrl = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 3) {
                if ((value = midlet.getAppProperty("Operator-URL-it")) != null) {
                    operatorUrl = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 4) {
                if ((value = midlet.getAppProperty("Operator-URL-es")) != null) {
                    operatorUrl = unescapeUnicode(value.trim());
                }
            }
            if (operatorUrl == null || operatorUrl.length() == 0) {
                if ((value = midlet.getAppProperty("Operator-URL-gn")) != null) {
                    operatorUrl = unescapeUnicode(value.trim());
                }
                else {
                    operatorEnabled = false;
                }
            }
            // The label of the operator menu row, with the same lookup chain and an English
            // default.
            if (languageIndex == 0) {
                if ((value = midlet.getAppProperty("Operator-Menu-en")) != null) {
                    moreGamesLabel = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 1) {
                if ((value = midlet.getAppProperty("Operator-Menu-fr")) != null) {
                    moreGamesLabel = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 2) {
                if ((value = midlet.getAppProperty("Operator-Menu-de")) != null) {
                    moreGamesLabel = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 3) {
                if ((value = midlet.getAppProperty("Operator-Menu-it")) != null) {
                    moreGamesLabel = unescapeUnicode(value.trim());
                }
            }
            else if (languageIndex == 4) {
                if ((value = midlet.getAppProperty("Operator-Menu-es")) != null) {
                    moreGamesLabel = unescapeUnicode(value.trim());
                }
            }
            if (moreGamesLabel == null || moreGamesLabel.length() == 0) {
                if ((value = midlet.getAppProperty("Operator-Menu-gn")) != null) {
                    moreGamesLabel = unescapeUnicode(value.trim());
                }
                else {
                    moreGamesLabel = unescapeUnicode("More Games".trim());
                }
            }
        }
        // Operator-Logo overrides logoPath. If the image cannot be created, logoImage keeps its
        // previous value and drawLogo falls back to text when it is null.
        String logoProperty;
        if ((logoProperty = midlet.getAppProperty("Operator-Logo")) != null) {
            logoPath = unescapeUnicode(logoProperty.trim());
        }
        try {
            logoImage = Image.createImage("/" + logoPath);
        }
        catch (Exception ex) {}
        // Demo mode overrides any operator settings read above.
        if (isDemo) {
            operatorMode = 0;
            operatorEnabled = false;
        }
        // Same layout change as applyOperatorLayout, done here because this runs after load() has
        // already applied the layout.
        if (operatorEnabled && operatorMode == 1) {
            optionExit = 3;
            optionSettings = 4;
            optionMoreGames = 5;
            this.menuLayout[0][3] = 6;
            this.menuLayout[0][0] = this.menuLayout[0][0] - menuSheet.getRegionHeight(0);
        }
        // Lets later calls of applyOperatorLayout know the operator settings are final.
        propertiesRead = true;
    }

    /**
     * Clears the play area to black and centres the logo. Without a logo it shows loadingText
     * wrapped to nine tenths of the width, 10 px below the top.
     */
    private void drawLogo(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
        if (logoImage != null) {
            graphics.drawImage(logoImage, areaX + areaWidth / 2, areaY + areaHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        this.textBuffer.setLength(0);
        this.textBuffer.append(loadingText);
        font.drawWrapped(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + 10, areaWidth - areaWidth / 10, 0, true, true);
    }

    /**
     * pendingAction must be stored before setState, because entering state 127 reads it at once
     * and may jump straight to it.
     */
    private void queueAction(final byte nextState, final byte pendingAction) {
        this.pendingAction = pendingAction;
        this.setState(nextState);
    }

    /**
     * previousState is captured before the overwrite, and the entry code runs last so it sees the
     * new state and cursor 0. Entry code may call setState again (for example -3 leads on to 40);
     * previousState then holds the intermediate state.
     */
    public final void setState(final byte newState) {
        this.previousState = this.state;
        this.state = newState;
        this.cursor = 0;
        this.stateChanged = true;
        this.runStateEntry(this.state);
    }

    /**
     * One-off work done on entering a state. States not listed need none.
     */
    private void runStateEntry(int stateId) {
        switch (stateId) {
            // Shows two splash images in turn, each drawn straight to the canvas, flushed and held
            // for 2 s on the calling thread. Each is released before the next, and a failure skips
            // that image. The sequence ends on the sound prompt, state 40.
            case -3:
                System.gc();
                try {
                    loadImage("/cm.png");
                    canvas.graphics.setColor(0);
                    canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.graphics.drawImage(splashImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    canvas.flushGraphics();
                    splashImage = null;
                    Thread.sleep(2000L);
                    System.gc();
                    Thread.yield();
                } catch (Exception ex) {}
                try {
                    loadImage("/splash.png");
                    canvas.graphics.setColor(0);
                    canvas.graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                    canvas.graphics.drawImage(splashImage, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    canvas.flushGraphics();
                    splashImage = null;
                    System.gc();
                    Thread.sleep(2000L);
                    System.gc();
                    Thread.yield();
                    loadImage("/bgf.png");
                } catch (Exception ex) {}
                System.gc();
                this.setState((byte) 40);
                return;
            // Shows an image while shared resources load, pauses one second, then opens the
            // language menu.
            case -1:
                try {
                    splashImage = Image.createImage("/ho.png");
                } catch (Exception ex) {}
                loadResources();
                canvas.flushGraphics();
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {}
                this.cursor = 0;
                this.stateChanged = true;
                this.setState((byte) 3);
                System.gc();
                Thread.yield();
                return;
            case 20:
                return;
            case 22:
                return;
            // Shows the table of the category just played. A score below the lowest entry skips
            // name entry and returns to the main menu by direct assignment, so no entry code runs
            // and stateChanged is not set.
            case 23:
                this.selectedIndex = scoreCategory;
                if (!qualifiesForRank(score, scoreCategory)) {
                    selectionLocked = false;
                    this.state = 0;
                    return;
                }
                beginNameEntry(this.enteredName, false);
                return;
            // With operator features off, the logo screen is skipped and the queued state is
            // entered at once.
            case 127:
                if (!operatorEnabled) {
                    this.setState(this.pendingAction);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scores are saved before shutdown so the latest table survives.
     */
    private static void exitGame() {
        saveHighScores();
        midlet.shutdownGame();
    }

    public final void update() {
        // Restarts menu music whenever nothing is playing, except while paused.
        if (sound.currentTrack == -1 && !paused) {
            playMusic(0);
        }
        // Keys are sampled once per frame into locals. States 41 and 43 query the soft keys again
        // because selectPressed merges fire with the left soft key.
        final boolean rightPressed = this.wasPressed(ScreenCanvas.RIGHT_PRESSED);
        final boolean leftPressed = this.wasPressed(ScreenCanvas.LEFT_PRESSED);
        final boolean upPressed = this.wasPressed(ScreenCanvas.UP_PRESSED);
        final boolean downPressed = this.wasPressed(ScreenCanvas.DOWN_PRESSED);
        // The left soft key acts as select and the right soft key as back.
        boolean selectPressed = this.wasPressed(ScreenCanvas.FIRE_PRESSED) || this.wasPressed(ScreenCanvas.SOFT_LEFT);
        final boolean backPressed = this.wasPressed(ScreenCanvas.SOFT_RIGHT);
        // The game A key mutes sound.
        if (this.wasPressed(ScreenCanvas.GAME_A_PRESSED) && sound.mode != 0) {
            sound.setMode(0);
        }
        // Drops the first frame after setState so the key that caused the change does nothing in
        // the new state.
        if (this.stateChanged) {
            this.stateChanged = false;
            return;
        }
        if (this.pendingRefresh) {
            this.pendingRefresh = false;
            this.redraw();
        }
        // Any key resumes the menu while it is suspended
        if (paused) {
            // Any direction, soft key or raw key code resumes from pause. selectPressed is cleared
            // so the waking key does not also pick a menu item.
            if ((rightPressed || leftPressed || upPressed || downPressed || selectPressed || backPressed || canvas.keyCode != 0) && paused) {
                paused = false;
                playMusic(0);
                canvas.keyLatched = false;
                canvas.keyHeld = false;
                selectPressed = false;
            }
            if (paused) {
                return;
            }
        }
        System.out.println("switch statements: state: " + this.state);
        // Back handling. Every target except the main menu's quit path restores the cursor to the
        // row that opened the screen. The states in the first group handle the right soft key
        // themselves or ignore it.
        if (backPressed) {
            switch (this.state) {
                case -2:
                case 3:
                case 40:
                case 43:
                case 127: {
                    break;
                }
                // Quitting asks for confirmation in state 42. In the full version, confirming
                // starts the exit splash (-2). In demo mode, confirming goes to purchase prompt 43
                // with pendingAction 42, whose right soft key then starts the exit splash.
                case 0: {
                    if (isDemo) {
                        this.queueAction((byte)42, (byte)43);
                        break;
                    }
                    this.queueAction((byte)42, (byte)(-2));
                    break;
                }
                case 1: {
                    this.setState((byte)0);
                    break;
                }
                case 2: {
                    this.setState((byte)0);
                    this.cursor = 1;
                    break;
                }
                // Back on the score tables only works while the category is not locked.
                case 20: {
                    if (!selectionLocked) {
                        this.setState((byte)0);
                        this.cursor = 2;
                    }
                    break;
                }
                case 22: {
                    this.setState((byte)0);
                    this.cursor = optionSettings;
                    break;
                }
                // Leaving name entry unlocks the category view and discards the entry.
                case 23: {
                    selectionLocked = false;
                    this.setState(this.previousState);
                    break;
                }
                case 25: {
                    this.setState((byte)0);
                    this.cursor = optionMoreGames;
                    break;
                }
                case 30: {
                    this.setState((byte)1);
                    this.cursor = 1;
                    break;
                }
                default: {
                    this.setState(this.previousState);
                    break;
                }
            }
        }
        // Up and down wrap in menus 0 to 2. Adding the item count first keeps the value
        // non-negative: with 5 items, up from 0 gives (0 + 5 - 1) % 5 = 4.
        switch (this.state) {
            case 0:
            case 1:
            case 2: {
                if (upPressed) {
                    this.cursor = (this.cursor + this.menuLayout[this.state][3] - 1) % this.menuLayout[this.state][3];
                }
                if (downPressed) {
                    this.cursor = (this.cursor + this.menuLayout[this.state][3] + 1) % this.menuLayout[this.state][3];
                }
                break;
            }
            default:
                break;
        }
        switch (this.state) {
            // Exit splash: quits once 2000 ms have passed since splashStartTime.
            case -2: {
                if (this.splashStartTime < System.currentTimeMillis() - 2000L) {
                    exitGame();
                    return;
                }
                return;
            }
            case 0: {
                if (selectPressed) {
                    // The play menu is entered by direct assignment, so no entry code runs and the
                    // next frame's keys are not dropped.
                    if (this.cursor == 0) {
                        this.previousState = this.state;
                        this.state = 1;
                        this.cursor = 0;
                        return;
                    }
                    if (this.cursor == 1) {
                        this.setState((byte)2);
                        return;
                    }
                    // The score tables are offered only in the full version; demo mode shows the
                    // purchase prompt, which returns to the main menu.
                    if (this.cursor == 2) {
                        if (!isDemo) {
                            this.setState((byte)20);
                            return;
                        }
                        this.queueAction((byte)43, (byte)0);
                        return;
                    }
                    if (this.cursor == optionSettings) {
                        this.scrollOffset = 0;
                        this.setState((byte)22);
                        return;
                    }
                    if (this.cursor == optionMoreGames) {
                        this.scrollOffset = 0;
                        this.setState((byte)25);
                        return;
                    }
                    // The operator link row does something only in the full version with operator
                    // mode 1. If promptMissing is set, it opens operatorUrl and quits at once, or
                    // shows the logo screen if the request throws. Otherwise it asks first in
                    // state 42 with pendingAction 125.
                    if (this.cursor == optionExit) {
                        if (!isDemo) {
                            if (operatorMode == 1) {
                                if (promptMissing) {
                                    try {
                                        GameBase.exitOnPause = true;
                                        GameBase.midlet.platformRequest(operatorUrl);
                                        exitGame();
                                        return;
                                    }
                                    catch (Exception ex) {
                                        this.queueAction((byte)127, (byte)0);
                                        return;
                                    }
                                }
                                this.queueAction((byte)42, (byte)125);
                                return;
                            }
                            return;
                        }
                        this.queueAction((byte)43, (byte)0);
                        return;
                    }
                }
                return;
            }
            // Row 0 starts a game in mode 0 at level 0. Row 1 opens level select with the cursor
            // on the highest unlocked level, or in demo mode the purchase prompt returning to the
            // play menu.
            case 1: {
                if (selectPressed) {
                    if (this.cursor == 1) {
                        if (!isDemo) {
                            this.state = 30;
                            this.cursor = unlockedLevel;
                            return;
                        }
                        this.queueAction((byte)43, (byte)1);
                        return;
                    }
                    if (this.cursor == 0) {
                        gameLoop.startGame(0, 0);
                        return;
                    }
                }
                return;
            }
            case 2: {
                switch (this.cursor) {
                    // Select, left or right toggles sound between modes 0 and 1, and the menu
                    // track is restarted so the change is heard at once.
                    case 0: {
                        if (!selectPressed && !leftPressed && !rightPressed) {
                            break;
                        }
                        if (sound.mode == 0) {
                            sound.setMode(1);
                        }
                        else {
                            sound.setMode(0);
                        }
                        playMusic(0);
                        break;
                    }
                    // Score reset needs confirmation in state 41. In demo mode the purchase prompt
                    // is shown instead, returning to options.
                    case 1: {
                        if (selectPressed) {
                            if (!isDemo) {
                                this.queueAction((byte)41, (byte)2);
                                break;
                            }
                            this.queueAction((byte)43, (byte)2);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 3: {
                // Moving the cursor also updates languageIndex straight away, before any strings
                // are loaded.
                if (upPressed) {
                    this.cursor = (this.cursor + this.menuLayout[this.state][3] - 1) % this.menuLayout[this.state][3];
                    languageIndex = (byte)this.cursor;
                }
                if (downPressed) {
                    this.cursor = (this.cursor + this.menuLayout[this.state][3] + 1) % this.menuLayout[this.state][3];
                    languageIndex = (byte)this.cursor;
                }
                // Loads the strings and properties for the chosen language. Any exception is
                // swallowed and the splash sequence starts regardless.
                if (selectPressed) {
                    try {
                        this.loadLanguage(this.cursor);
                        System.gc();
                        this.readAppProperties();
                    }
                    catch (Exception ex) {}
                    this.setState((byte)(-3));
                    return;
                }
                return;
            }
            case 20: {
                // Left and right move between the two categories unless they are locked. The range
                // check wraps -1 to 1 and 2 to 0.
                if (leftPressed && !selectionLocked) {
                    --this.selectedIndex;
                }
                else if (rightPressed && !selectionLocked) {
                    ++this.selectedIndex;
                }
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 1;
                }
                else if (this.selectedIndex > 1) {
                    this.selectedIndex = 0;
                }
                // A locked view waits for select, which unlocks it and returns to the main menu.
                if (selectionLocked && selectPressed) {
                    selectionLocked = false;
                    this.setState((byte)0);
                    return;
                }
                return;
            }
            case 22: {
                // Changing page resets the scroll to the top. The break falls through to the
                // shared scroll code below.
                if (leftPressed && this.helpPage > 0) {
                    --this.helpPage;
                    this.scrollOffset = 0;
                    break;
                }
                if (rightPressed && this.helpPage < 4) {
                    ++this.helpPage;
                    this.scrollOffset = 0;
                }
                break;
            }
            case 23: {
                // The key code is turned into a digit offset from KEY_NUM0. Keys 1 to 9 enter
                // their digit, while 0, '#' (offset -13) and '*' (offset -6) all enter 10.
                final int digit = canvas.keyCode - ScreenCanvas.KEY_NUM0;
                if (digit > 0 && digit <= 9) {
                    this.enterDigit(digit);
                    this.redraw();
                    return;
                }
                if (digit == -13 || digit == -6 || digit == 0) {
                    this.enterDigit(10);
                    this.redraw();
                }
                else if (leftPressed && canvas.keyCode != ScreenCanvas.KEY_NUM4) {
                    this.deleteChar();
                }
                else if (rightPressed && canvas.keyCode != ScreenCanvas.KEY_NUM6) {
                    cursorTime -= cursorPeriod;
                }
                // A name that is not blank is stored, the score is cleared, the table is saved,
                // and the scores screen is shown.
                if (selectPressed && canvas.keyCode != ScreenCanvas.KEY_NUM5 && this.hasNameText()) {
                    insertScore(this.enteredName, score, scoreCategory);
                    score = 0;
                    saveHighScores();
                    this.state = 20;
                }
                this.redraw();
                return;
            }
            case 25: {
                break;
            }
            // Hold-to-repeat level scrolling. From release (step 8, counter 0), the first press
            // moves at once, then moves follow after 8, 7, 6 and so on frames, down to one every 2
            // frames. The cursor is clamped to 0..unlockedLevel.
            case 30: {
                if (this.isDown(ScreenCanvas.UP_PRESSED)) {
                    --this.holdCounter;
                    if (this.holdCounter <= 0) {
                        this.holdCounter = this.holdStep;
                        --this.holdStep;
                        --this.cursor;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        }
                    }
                }
                else if (this.isDown(ScreenCanvas.DOWN_PRESSED)) {
                    --this.holdCounter;
                    if (this.holdCounter <= 0) {
                        this.holdCounter = this.holdStep;
                        --this.holdStep;
                        ++this.cursor;
                        if (this.cursor > unlockedLevel) {
                            this.cursor = unlockedLevel;
                        }
                    }
                }
                else {
                    this.holdStep = 8;
                    this.holdCounter = 0;
                }
                if (this.holdStep < 2) {
                    this.holdStep = 2;
                }
                // Starts a game in mode 1 at the highlighted level.
                if (selectPressed && this.cursor <= unlockedLevel) {
                    gameLoop.startGame(1, this.cursor);
                    return;
                }
                return;
            }
            // Select turns sound on and starts music, back turns it off. Both open the main menu
            // without setState, so their key is not dropped next frame.
            case 40: {
                if (selectPressed) {
                    sound.setMode(1);
                    playMusic(0);
                    this.cursor = 0;
                    this.state = 0;
                }
                if (backPressed) {
                    sound.setMode(0);
                    this.cursor = 0;
                    this.state = 0;
                    return;
                }
                return;
            }
            // Only the left soft key clears the scores. The right soft key or fire returns to
            // options and keeps them.
            case 41: {
                if (this.wasPressed(ScreenCanvas.SOFT_LEFT)) {
                    this.setState((byte)2);
                    this.clearHighScores();
                    return;
                }
                if (!backPressed && !this.wasPressed(ScreenCanvas.FIRE_PRESSED)) {
                    return;
                }
                this.setState((byte)2);
                return;
            }
            // Confirm prompt. Select runs the pendingAction code: -2 pauses and mutes music, notes
            // the time and shows the exit splash, quitting if its image fails; 126 goes to the
            // logo screen; 125 opens operatorUrl and quits either way. Any other value becomes the
            // next state, with 42 queued after it.
            case 42: {
                if (selectPressed) {
                    if (this.pendingAction == -2) {
                        sound.pauseMusic(true);
                        sound.setMode(0);
                        this.splashStartTime = System.currentTimeMillis();
                        try {
                            splashImage = Image.createImage("/ho.png");
                        }
                        catch (Exception ex) {
                            exitGame();
                            return;
                        }
                        this.setState((byte)(-2));
                        return;
                    }
                    if (this.pendingAction == 126) {
                        try {
                            this.queueAction((byte)127, (byte)0);
                            return;
                        }
                        catch (Exception ex) {
                            this.queueAction((byte)127, (byte)0);
                            return;
                        }
                    }
                    if (this.pendingAction == 125) {
                        try {
                            GameBase.exitOnPause = true;
                            GameBase.midlet.platformRequest(operatorUrl);
                            exitGame();
                            return;
                        }
                        catch (Exception ex) {
                            exitGame();
                            return;
                        }
                    }
                    this.queueAction(this.pendingAction, (byte)42);
                    return;
                }
                return;
            }
            // Purchase prompt. With pendingAction 42 the right soft key starts the exit splash;
            // otherwise it returns to the queued screen. The left soft key opens operatorUrl and
            // quits, or shows this prompt again returning to the main menu if the request throws.
            case 43: {
                if (this.wasPressed(ScreenCanvas.SOFT_RIGHT)) {
                    if (this.pendingAction == 42) {
                        sound.pauseMusic(true);
                        sound.setMode(0);
                        this.splashStartTime = System.currentTimeMillis();
                        try {
                            splashImage = Image.createImage("/ho.png");
                        }
                        catch (Exception ex) {
                            exitGame();
                            return;
                        }
                        this.setState((byte)(-2));
                        return;
                    }
                    this.setState(this.pendingAction);
                    return;
                }
                if (this.wasPressed(ScreenCanvas.SOFT_LEFT)) {
                    try {
                        GameBase.exitOnPause = true;
                        GameBase.midlet.platformRequest(operatorUrl);
                        exitGame();
                        return;
                    }
                    catch (Exception ex) {
                        this.queueAction((byte)43, (byte)0);
                        return;
                    }
                }
                return;
            }
            // Leaving the logo screen also clears the canvas key latches so the key does not carry
            // into the next state.
            case 127: {
                if (selectPressed) {
                    this.setState(this.pendingAction);
                    canvas.keyCode = 0;
                    canvas.keyLatched = false;
                    canvas.keyHeld = false;
                    this.resetInput();
                }
                return;
            }
            default:
                return;
        }
        // Scrolling for the help and about screens
        if (backPressed) {
            this.previousState = this.state;
            this.state = 0;
            this.cursor = 4;
        }
        // The help and version pages scroll one font line per frame while held, stopping at 0 and
        // at maxScroll lines.
        if (this.isDown(ScreenCanvas.UP_PRESSED)) {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= font.height;
            }
        }
        else if (this.isDown(ScreenCanvas.DOWN_PRESSED) && this.scrollOffset < this.maxScroll * font.height) {
            this.scrollOffset += font.height;
        }
    }

    /**
     * Finds the first slot that is not a space. The name counts as non-blank when that slot holds
     * a character rather than the zero end marker. For example, "  A" gives true, while all
     * spaces, or spaces then 0, give false.
     */
    private boolean hasNameText() {
        boolean hasText = false;
        for (int i = 0; i < this.enteredName.length; ++i) {
            if (this.enteredName[i] == 0) {
                hasText = false;
                break;
            }
            if (this.enteredName[i] != 32) {
                hasText = true;
                break;
            }
            hasText = false;
        }
        return hasText;
    }

    private static void playMusic(int track) {
        sound.playTrack(track, -1);
    }

    public final void render(final Graphics graphics) {
        // While loading is part done and shared resources are not yet loaded, only the progress
        // bar is drawn. For example, 2 of 5 steps gives 40%. If resources are already loaded,
        // nothing is drawn until loading completes.
        if (GameBase.progressDone < GameBase.progressTotal && GameBase.progressDone > 0) {
            if (!resourcesLoaded) {
                this.drawLoadingBar(graphics, GameBase.progressDone * 100 / GameBase.progressTotal);
                return;
            }
        }
        else {
            // Everything is clipped to the play area, with the splash image as the backdrop when
            // one is held.
            graphics.setClip(areaX, areaY, areaWidth, areaHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, areaX, areaY, 0);
            }
            switch (this.state) {
                case -2: {
                    graphics.setColor(0);
                    graphics.fillRect(areaX, areaY, areaWidth, areaHeight);
                    if (splashImage != null) {
                        graphics.drawImage(splashImage, areaX + (areaWidth >> 1), areaY + (areaHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    this.textBuffer.setLength(0);
                    this.textBuffer.append("\u00a9 2008 Example Studio, Inc.");
                    titleFont.drawWrapped(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + 2, areaWidth - 10, 0, true, true);
                    this.textBuffer.setLength(0);
                    this.textBuffer.append("www.studio.example");
                    titleFont.drawWrapped(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + areaHeight - 2 - (titleFont.height << 1), areaWidth - 10, 0, true, true);
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 3: {
                    this.drawMenuItems(graphics, this.state);
                    break;
                }
                // The arrow marks around the category name appear only while switching is allowed.
                // Label 4 is the heading, and the table is pushed 85 px down.
                case 20: {
                    this.textBuffer.setLength(0);
                    if (!selectionLocked) {
                        this.textBuffer.append("< ");
                    }
                    this.textBuffer.append(menuLabels[this.selectedIndex]);
                    if (!selectionLocked) {
                        this.textBuffer.append(" >");
                    }
                    font.draw(graphics, menuLabels[4], areaX + (areaWidth >> 1), areaY + (areaHeight >> 2), Graphics.HCENTER);
                    font.draw(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + (areaHeight >> 2) + font.height + 2, Graphics.HCENTER);
                    this.drawResultBox(graphics, 85);
                    break;
                }
                // Text box for states 22 and 25: one sixth in from the left, two thirds of the
                // width wide, with an eight-line window. The arrows above and below show that more
                // text lies in that direction.
                case 22:
                case 25: {
                    final int left = areaX + areaWidth / 6;
                    final int top = areaY + areaHeight / 4;
                    final int width = areaWidth / 3 * 2;
                    final int lineHeight = font.height + 2;
                    graphics.setColor(16774656);
                    if (this.scrollOffset != 0) {
                        graphics.drawLine(left + width / 2, top, left + width / 2 + 3, top + 3);
                        graphics.drawLine(left + width / 2, top, left + width / 2 - 3, top + 3);
                    }
                    if (this.scrollOffset != this.maxScroll * font.height) {
                        graphics.drawLine(left + width / 2, top + lineHeight * 8 + 4, left + width / 2 + 3, top + lineHeight * 8 + 4 - 3);
                        graphics.drawLine(left + width / 2, top + lineHeight * 8 + 4, left + width / 2 - 3, top + lineHeight * 8 + 4 - 3);
                    }
                    this.textBuffer.setLength(0);
                    if (this.state == 22) {
                        // Side arrows show whether a previous or next help page exists.
                        if (this.helpPage != 0) {
                            graphics.drawLine(left - 6, top + lineHeight * 8 / 2, left - 3, top + lineHeight * 8 / 2 + 3);
                            graphics.drawLine(left - 6, top + lineHeight * 8 / 2, left - 3, top + lineHeight * 8 / 2 - 3);
                        }
                        if (this.helpPage != 4) {
                            graphics.drawLine(left + width + 8, top + lineHeight * 8 / 2, left + width + 8 - 3, top + lineHeight * 8 / 2 + 3);
                            graphics.drawLine(left + width + 8, top + lineHeight * 8 / 2, left + width + 8 - 3, top + lineHeight * 8 / 2 - 3);
                        }
                        // Pages 0, 2 and 4 start with heading entries 45, 46 and 47.
                        switch (this.helpPage) {
                            case 4: {
                                this.textBuffer.append(helpLines[47]).append("\n");
                                break;
                            }
                            case 0: {
                                this.textBuffer.append(helpLines[45]).append("\n");
                                break;
                            }
                            case 2: {
                                this.textBuffer.append(helpLines[46]).append("\n");
                                break;
                            }
                        }
                        // Prints the page's range. Entries 8 to 13 are each followed by entry +40
                        // (48 to 53), and 26 to 29 by entry +28 (54 to 57); entry 23 gets an extra
                        // blank line. Page 4 adds entry 44 when operator features are on, and page
                        // 2 ends with entry 32.
                        for (int line = this.helpPageRanges[this.helpPage][0]; line < this.helpPageRanges[this.helpPage][0] + this.helpPageRanges[this.helpPage][1]; ++line) {
                            this.textBuffer.append(helpLines[line]).append("\n");
                            if (line >= 8 && line <= 13) {
                                this.textBuffer.append(helpLines[line + 40]).append("\n");
                            }
                            else if (line >= 26 && line <= 29) {
                                this.textBuffer.append(helpLines[line + 28]).append("\n");
                            }
                            else if (line == 23) {
                                this.textBuffer.append("\n");
                            }
                        }
                        if (operatorEnabled && this.helpPage == 4) {
                            this.textBuffer.append(helpLines[44]).append("\n");
                        }
                        if (this.helpPage == 2) {
                            this.textBuffer.append(helpLines[32]);
                        }
                    }
                    else {
                        this.textBuffer.append(versionText);
                    }
                    // Draws up to 8 lines starting at the line scrolled to, scrollOffset /
                    // font.height.
                    font.drawTextScrolled(graphics, this.textBuffer, left + 1, top + 4 - this.scrollOffset + 4, width - 2, this.scrollOffset / font.height, 8);
                    // Lines that do not fit the window. With font.height 12 the window is 14 * 8 -
                    // 17 = 95 px, which holds 7 lines, so a 30-line page gives maxScroll 23.
                    this.maxScroll = font.lineCount - (lineHeight * 8 - 1 - 16) / font.height;
                    this.textBuffer.setLength(0);
                    font.clear();
                    break;
                }
                case 23: {
                    this.drawNameEntry(graphics);
                    break;
                }
                case 30: {
                    try {
                        graphics.setColor(16774656);
                        if (this.cursor > 0) {
                            graphics.drawLine(areaX + areaWidth / 2, areaY + 35, areaX + areaWidth / 2 + 3, areaY + 35 + 3);
                            graphics.drawLine(areaX + areaWidth / 2, areaY + 35, areaX + areaWidth / 2 - 3, areaY + 35 + 3);
                        }
                        if (this.cursor < unlockedLevel) {
                            graphics.drawLine(areaX + areaWidth / 2, areaY + areaHeight - 3, areaX + areaWidth / 2 + 3, areaY + areaHeight - 3 - 3);
                            graphics.drawLine(areaX + areaWidth / 2, areaY + areaHeight - 3, areaX + areaWidth / 2 - 3, areaY + areaHeight - 3 - 3);
                        }
                        // Five rows around the selected level, reusing the main menu's top and row
                        // gap. The selected level sits on the third row, and rows outside
                        // 0..unlockedLevel are skipped, so at level 0 only the middle and lower
                        // rows appear.
                        final int firstY = this.menuLayout[0][0];
                        final int spacing = (this.menuLayout[0][1] - this.menuLayout[0][0]) / (this.menuLayout[0][3] - 1);
                        final int centerY = firstY + spacing * 2;
                        for (int offset = -2; offset < 3; ++offset) {
                            if (this.cursor + offset >= 0 && this.cursor + offset <= unlockedLevel) {
                                this.textBuffer.setLength(0);
                                this.textBuffer.append(this.cursor + offset + 1).append(". ").append(levelNames[this.cursor + offset]);
                                if (offset == 0) {
                                    // The selected level uses highlighted region 1 and the others
                                    // region 0. Both are centred on the width of region 0.
                                    menuSheet.drawRegion(graphics, 1, areaX + (areaWidth >> 1) - (menuSheet.getRegionWidth(0) >> 1), areaY + centerY + spacing * offset);
                                    this.drawText(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + centerY + spacing * offset + this.textPadding[1], Graphics.TOP | Graphics.HCENTER, font, menuStyle, true);
                                }
                                else {
                                    menuSheet.drawRegion(graphics, 0, areaX + (areaWidth >> 1) - (menuSheet.getRegionWidth(0) >> 1), areaY + centerY + spacing * offset);
                                    this.drawText(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + centerY + spacing * offset + this.textPadding[1], Graphics.TOP | Graphics.HCENTER, font, menuStyle, true);
                                }
                            }
                        }
                        break;
                    }
                    catch (Exception ex) {
                        canvas.flushGraphics();
                        break;
                    }
                }
                case 40:
                case 41:
                case 42:
                case 43: {
                    this.drawPromptDialog(graphics);
                    break;
                }
                case 127: {
                    this.drawLogo(graphics);
                    break;
                }
                default:
                    break;
            }
            // Soft-key labels are drawn over every state's content.
            this.drawSoftKeys(graphics);
        }
    }

    private void drawNameEntry(final Graphics graphics) {
        // Wraps the entry prompt near the top. Then eight slots, each a sixteenth of the width
        // plus 3 px, are centred under a box. For example, with areaWidth 176 each slot is 14 px
        // and the first is centred 39 px from the left.
        font.drawWrapped(graphics, promptTexts[15], areaX + 12, areaY + 31, areaWidth - 24);
        final int halfWidth = areaWidth >> 1;
        final int boxHeight = font.height << 1;
        final int baseY = areaY + (areaHeight >> 1) - boxHeight - (areaHeight >> 3) - 10 + 64;
        final int slotWidth = halfWidth / 8 + 3;
        final int startX = areaX + (areaWidth >> 1) - (slotWidth * 8 >> 1) + (slotWidth >> 1);
        graphics.setColor(0);
        graphics.drawRect(startX - 10, baseY - (font.height >> 1), 8 * slotWidth + 5, boxHeight);
        if (entryField == null) {
            return;
        }
        final byte fieldLength = (byte)entryField.length;
        short caret;
        // Once cursorPeriod has passed since cursorTime, the caret is shown one slot ahead. It is
        // clamped to 0..field length.
        if (cursorTime < tickCount - cursorPeriod) {
            caret = (byte)(cursorPos + 1);
        }
        else {
            caret = cursorPos;
        }
        if (caret < 0) {
            caret = 0;
        }
        else if (caret > fieldLength) {
            caret = fieldLength;
        }
        if (tickCount % 8L == 0L) {
            this.cursorBlink = !this.cursorBlink;
        }
        this.textBuffer.setLength(0);
        this.textBuffer.append('_');
        final int halfUnderscore = font.textWidth(this.textBuffer) >> 1;
        for (int slot = 0; slot < 8; ++slot) {
            // The caret's underscore blinks with cursorBlink, and every other underscore is always
            // drawn.
            if (slot != caret || this.cursorBlink) {
                font.drawChar(graphics, '_', startX + slot * slotWidth, baseY + 2);
            }
            if (slot == caret && this.pendingChar != '\0') {
                this.textBuffer.setLength(0);
                this.textBuffer.append(this.pendingChar);
                font.draw(graphics, this.textBuffer, startX + slot * slotWidth + halfUnderscore - (font.textWidth(this.textBuffer) >> 1), baseY, 0);
            }
            // A stored letter is drawn unless a pending character is shown over it at the caret.
            // Each character is centred on its underscore.
            if (this.enteredName[slot] != 0 && (caret != slot || this.pendingChar == '\0')) {
                this.textBuffer.setLength(0);
                this.textBuffer.append((char)this.enteredName[slot]);
                font.draw(graphics, this.textBuffer, startX + slot * slotWidth + halfUnderscore - (font.textWidth(this.textBuffer) >> 1), baseY, 0);
            }
        }
    }

    /**
     * The left label depends on the state: select in the menus, a per-language label on the
     * language screen, an accept label only when there is something to accept, and a logo-screen
     * label. States with no label leave the buffer empty.
     */
    private void drawSoftKeys(final Graphics graphics) {
        this.textBuffer.setLength(0);
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 30: {
                this.textBuffer.append(menuTexts[0]);
                break;
            }
            case 3: {
                this.textBuffer.append(this.softKeyLabels[this.cursor][0]);
                break;
            }
            case 20:
                if (selectionLocked) {
                    this.textBuffer.append(menuTexts[9]);
                }
                break;
            case 23:
                if (this.hasNameText()) {
                    this.textBuffer.append(menuTexts[9]);
                }
                break;
            case 127: {
                this.textBuffer.append(menuTexts[14]);
                break;
            }
            default:
                break;
        }
        this.drawText(graphics, this.textBuffer, areaX + 5, areaY + areaHeight - font.height - 2, 0, font, menuStyle, true);
        this.textBuffer.setLength(0);
        // The right label, right-aligned 5 px from the edge: label 1 on the main menu, label 2 as
        // back elsewhere, hidden while the score view is locked.
        switch (this.state) {
            case 0: {
                this.textBuffer.append(menuTexts[1]);
                break;
            }
            case 1:
            case 2:
            case 22:
            case 23:
            case 25:
            case 30: {
                this.textBuffer.append(menuTexts[2]);
                break;
            }
            case 20:
                if (!selectionLocked) {
                    this.textBuffer.append(menuTexts[2]);
                }
                break;
            default:
                break;
        }
        this.drawText(graphics, this.textBuffer, areaX + areaWidth - font.textWidth(this.textBuffer) - 5, areaY + areaHeight - font.height - 2, 0, font, menuStyle, true);
    }

    /**
     * Lists one category with names on the left and right-aligned scores. The block starts 60 px
     * above the box bottom, shifted by offsetY. For example, with areaHeight 208, font.height 12
     * and 6 rows, it starts at areaY + 12 + 160 - 72 - 60 + 85 = areaY + 125. Rows then advance by
     * the title font height.
     */
    private void drawResultBox(final Graphics graphics, final int offsetY) {
        final int left = areaX + 12;
        final int top = areaY + 12;
        final int width = areaWidth - 24;
        final int height = areaHeight - 48;
        final int lineHeight = titleFont.height;
        int y = top + height - font.height * rankNames[this.selectedIndex].length - 60 + offsetY;
        for (int i = 0; i < rankNames[this.selectedIndex].length; ++i) {
            font.draw(graphics, rankNames[this.selectedIndex][i], left, y, 0);
            this.textBuffer.setLength(0);
            this.textBuffer.append(rankScores[this.selectedIndex][i]);
            font.draw(graphics, this.textBuffer, left + width - font.textWidth(this.textBuffer), y, 0);
            y += lineHeight;
        }
    }

    /**
     * Rebuilds both 2x6 tables with empty names and zero scores, and resets the tip flags (all on
     * except classic index 2). It then reseeds the defaults, locks all levels but the first, and
     * saves.
     */
    private void clearHighScores() {
        rankNames = null;
        rankNames = new StringBuffer[2][6];
        rankScores = null;
        rankScores = new int[2][6];
        for (int i = 0; i < 2; ++i) {
            int j = rankNames[0].length;
            while (--j >= 0) {
                rankNames[i][j] = null;
                rankNames[i][j] = new StringBuffer();
            }
        }
        for (int k = 0; k < classicTips.length; ++k) {
            if (k == 2) {
                classicTips[k] = false;
                puzzleTips[k] = true;
            }
            else {
                classicTips[k] = true;
                puzzleTips[k] = true;
            }
        }
        this.populateDefaultScores();
        unlockedLevel = 0;
        saveHighScores();
    }

    /**
     * Six seed entries per category. On empty tables each fills the next empty slot, and the sort
     * orders them.
     */
    private void populateDefaultScores() {
        this.addHighScore("Ava", 100000, 0);
        this.addHighScore("Ben", 70000, 0);
        this.addHighScore("Cal", 50000, 0);
        this.addHighScore("Dot", 20000, 0);
        this.addHighScore("Eli", 10000, 0);
        this.addHighScore("Fay", 5000, 0);
        this.addHighScore("Gus", 90000, 1);
        this.addHighScore("Hal", 60000, 1);
        this.addHighScore("Ivy", 40000, 1);
        this.addHighScore("Jon", 30000, 1);
        this.addHighScore("Kay", 10000, 1);
        this.addHighScore("Liv", 4000, 1);
        saveHighScores();
    }

    /**
     * The tables stay sorted highest first, so the last entry is the lowest. A score equal to it
     * still qualifies.
     */
    private static boolean qualifiesForRank(final int points, final int category) {
        return points >= rankScores[category][rankScores[category].length - 1];
    }

    /**
     * Names longer than 8 characters are ignored. Others are zero-padded to 8 bytes, with each
     * char narrowed to a byte.
     */
    private void addHighScore(final String s, final int points, final int category) {
        if (s.length() > 8) {
            return;
        }
        final byte[] name = new byte[8];
        int length = name.length;
        while (--length >= 0) {
            name[length] = 0;
        }
        for (int i = 0; i < s.length(); ++i) {
            name[i] = (byte)s.charAt(i);
        }
        insertScore(name, points, category);
    }

    /**
     * Scores below the lowest entry are rejected. The name is rebuilt without its zero bytes, and
     * an existing entry with the same name gets the new score, whether higher or lower.
     */
    private static void insertScore(final byte[] name, final int points, final int category) {
        if (points < rankScores[category][rankScores[category].length - 1]) {
            return;
        }
        final StringBuffer buffer = new StringBuffer();
        boolean found = false;
        for (int k = 0; k < name.length; ++k) {
            if (name[k] != 0) {
                buffer.append((char)name[k]);
            }
        }
        int index;
        for (index = 0; index < 6; ++index) {
            if (buffer.toString().equals(rankNames[category][index].toString())) {
                found = true;
                break;
            }
        }
        // A new name takes the first empty slot. If there is none, it overwrites the first slot
        // holding the lowest score, which the scan finds by comparing against a start value of
        // 999999.
        if (!found) {
            boolean hasEmptySlot = false;
            int lowestScore = 999999;
            int lowestIndex = 0;
            int slot;
            for (slot = 0; slot < 6; ++slot) {
                if (rankScores[category][slot] < lowestScore) {
                    lowestScore = rankScores[category][slot];
                    lowestIndex = slot;
                }
                if (rankNames[category][slot].length() == 0) {
                    hasEmptySlot = true;
                    break;
                }
            }
            if (hasEmptySlot) {
                rankNames[category][slot].append(buffer);
                rankScores[category][slot] = points;
            }
            else {
                rankNames[category][lowestIndex].setLength(0);
                rankNames[category][lowestIndex].append(buffer);
                rankScores[category][lowestIndex] = points;
            }
        }
        else {
            rankScores[category][index] = points;
        }
        // Bubble sort, highest score first
        int length = rankScores[category].length;
        // Each pass moves the lowest remaining score towards the end, swapping names along with
        // scores through the scratch buffer. Passes compare 5, 4, ... 0 pairs for six entries.
        while (--length >= 0) {
            for (int n = 1; n <= length; ++n) {
                if (rankScores[category][n - 1] < rankScores[category][n]) {
                    final int swap = rankScores[category][n - 1];
                    rankScores[category][n - 1] = rankScores[category][n];
                    rankScores[category][n] = swap;
                    buffer.setLength(0);
                    buffer.append(rankNames[category][n - 1]);
                    rankNames[category][n - 1].setLength(0);
                    rankNames[category][n - 1].append(rankNames[category][n]);
                    rankNames[category][n].setLength(0);
                    rankNames[category][n].append(buffer);
                }
            }
        }
    }

    private void drawMenuItems(final Graphics graphics, final int menu) {
        try {
            // In demo mode the banner sits one banner height above the first item.
            if (isDemo && demoBanner != null) {
                bannerRenderer.draw(graphics, demoBanner, areaX + areaWidth / 2, areaY + this.menuLayout[menu][0] - bannerRenderer.height, Graphics.HCENTER);
            }
            final int top = this.menuLayout[menu][0];
            // The gap between rows is the span from first to last row divided by one less than the
            // count.
            final int spacing = (this.menuLayout[menu][1] - this.menuLayout[menu][0]) / (this.menuLayout[menu][3] - 1);
            for (int i = 0; i < this.menuLayout[menu][3]; ++i) {
                this.textBuffer.setLength(0);
                // The options row 0 shows its label plus the on or off text for the current sound
                // mode.
                if (menu == 2 && i == 0) {
                    this.textBuffer.append(menuLabels[this.menuLayout[menu][4] + i]);
                    if (sound.mode == 1) {
                        this.textBuffer.append(": ").append(menuTexts[12]);
                    }
                    else {
                        this.textBuffer.append(": ").append(menuTexts[13]);
                    }
                }
                else if (this.state == 0) {
                    // With operator mode on, row 3 shows the operator label and later rows use the
                    // label one index back, so six rows need only five menu labels.
                    if (i == 3) {
                        if (operatorEnabled && operatorMode == 1) {
                            this.textBuffer.append(moreGamesLabel);
                        }
                        else {
                            this.textBuffer.append(menuLabels[this.menuLayout[menu][4] + i]);
                        }
                    }
                    else if (i > 3) {
                        if (operatorEnabled && operatorMode == 1) {
                            this.textBuffer.append(menuLabels[this.menuLayout[menu][4] + i - 1]);
                        }
                        else {
                            this.textBuffer.append(menuLabels[this.menuLayout[menu][4] + i]);
                        }
                    }
                    else {
                        this.textBuffer.append(menuLabels[this.menuLayout[menu][4] + i]);
                    }
                }
                else if (this.state == 3) {
                    this.textBuffer.append(this.languageNames[i]);
                }
                else {
                    this.textBuffer.append(menuLabels[this.menuLayout[menu][4] + i]);
                }
                // The highlighted row uses region 1 and the others region 0. Both are centred on
                // region 0's width, so the two regions are expected to share a width.
                if (this.cursor == i) {
                    menuSheet.drawRegion(graphics, 1, areaX + (areaWidth >> 1) - (menuSheet.getRegionWidth(0) >> 1), areaY + top + spacing * i);
                    this.drawText(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + top + spacing * i + this.textPadding[1], Graphics.TOP | Graphics.HCENTER, font, menuStyle, true);
                }
                else {
                    menuSheet.drawRegion(graphics, 0, areaX + (areaWidth >> 1) - (menuSheet.getRegionWidth(0) >> 1), areaY + top + spacing * i);
                    this.drawText(graphics, this.textBuffer, areaX + (areaWidth >> 1), areaY + top + spacing * i + this.textPadding[1], Graphics.TOP | Graphics.HCENTER, font, menuStyle, true);
                }
            }
        }
        catch (Exception ex) {
            canvas.flushGraphics();
        }
    }

    private void drawPromptDialog(final Graphics graphics) {
        // Chooses the body text and soft-key labels by prompt. Operator prompts (pendingAction 125
        // or 126) use text 9 in promptFont, purchase prompt 43 uses demoMessage with labels from
        // 16, and states 40 to 42 use (state - 40) * 3, giving 0, 3 or 6. The body sits three
        // sevenths down the screen.
        final int width = areaWidth - areaWidth / 4;
        int textIndex;
        if (this.pendingAction != 126 && this.pendingAction != 125) {
            if (this.state == 43) {
                textIndex = 16;
                font.drawWrapped(graphics, demoMessage, areaX + areaWidth / 2, areaY + areaHeight * 3 / 7 - this.promptGap - font.height, width, 0, true, true);
            }
            else {
                textIndex = (this.state - 40) * 3;
                this.drawText(graphics, promptTexts[textIndex], areaX + areaWidth / 2, areaY + areaHeight * 3 / 7 - this.promptGap - font.height, font, menuStyle, true, width, true);
            }
        }
        else {
            textIndex = 9;
            promptFont.drawWrapped(graphics, promptTexts[9], areaX + areaWidth / 2, areaY + areaHeight * 3 / 7 - this.promptGap - promptFont.height, width, 0, true, true);
        }
        // The left label is the text after the body index; for example, state 41 shows body 3 and
        // labels 4 and 5.
        this.drawText(graphics, promptTexts[textIndex + 1], areaX + 5, areaY + areaHeight - font.height - 2, 0, font, menuStyle, true);
        // Except when it leads to the exit splash, the purchase prompt puts text 16 itself on the
        // right key.
        if (this.state == 43 && this.pendingAction != 42) {
            this.drawText(graphics, promptTexts[textIndex], areaX + areaWidth - font.textWidth(promptTexts[textIndex]) - 5, areaY + areaHeight - font.height - 2, 0, font, menuStyle, true);
            return;
        }
        this.drawText(graphics, promptTexts[textIndex + 2], areaX + areaWidth - font.textWidth(promptTexts[textIndex + 2]) - 5, areaY + areaHeight - font.height - 2, 0, font, menuStyle, true);
    }

    // Scales the layout from the design resolution to the screen size
    private void scaleLayout() {
        // Integer scale factors, rounded to nearest. For a 240x320 screen, 1760 / 240 is 7 with
        // remainder 80, below 120, so the x factor is 7. 2080 / 320 is 6 with remainder 160, not
        // below 160, so the y factor is 7, and the main menu then spans 100 to 235.
        int scaleX = this.designWidth / areaWidth;
        int scaleY = this.designHeight / areaHeight;
        if (this.designWidth % areaWidth >= areaWidth / 2) {
            scaleX++;
        }
        if (this.designHeight % areaHeight >= areaHeight / 2) {
            scaleY++;
        }
        // Vertical positions use the y factor and column [2] the x factor. Item counts and label
        // indexes stay unscaled.
        for (int i = 0; i < this.menuLayout.length; ++i) {
            this.menuLayout[i][0] /= scaleY;
            this.menuLayout[i][1] /= scaleY;
            this.menuLayout[i][2] /= scaleX;
        }
        this.refSpacingX /= scaleX;
        this.refSpacingY /= scaleY;
        this.refOffsets[0] /= scaleY;
        this.refOffsets[1] /= scaleY;
        this.scaled = true;
    }

    /**
     * Only sets the flag. update() then plays nothing until a key press resumes it and restarts
     * the music.
     */
    public final void pause() {
        if (!paused) {
            paused = true;
        }
    }
}
