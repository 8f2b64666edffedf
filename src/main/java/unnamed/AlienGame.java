/*
 * Runs the game on its own thread. run() waits on this object's monitor until setActive or stop
 * notifies it, then playLevel plays rounds, tallies the bonus and advances levels until the game
 * ends or is interrupted. Each frame moves the player, steps ten sprite layers, resolves
 * collisions and prunes expired sprites, then repaints at about 60 ms per frame. Key events from
 * another thread set bits in inputFlags, and handleInput reads them at the next frame. Pausing
 * parks the game thread in waitForFrame; resume, setActive and stop wake it with notify.
 * saveState, loadState, getState and setState keep one fixed field order.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlienGame implements Runnable, Layer {
    /**
     * Cleared only by stop(). run, playLevel and waitForFrame test it so the game thread can leave
     * its loops.
     */
    private boolean alive;
    /**
     * False makes the next frame loop park in waitForFrame. pause() clears it; resume, reset and
     * setState set it.
     */
    private boolean running;

    private Player2 player;

    /**
     * Layers are stepped, pruned and drawn in this field order. Changes in rocketLayer's active
     * count also feed shotsMissed.
     */
    private ShotPool rocketLayer;
    private ShotPool mineLayer;
    private ShotPool bombLayer;
    private Stage unitLayer;
    private ShotPool unitShotLayer;
    private ShotPool crawlerLayer;
    private ShotPool alienShotLayer;
    private ShotPool alienBombLayer;
    private ShotPool explosionLayer;
    private ShotPool pickupLayer;

    /**
     * One frame is drawn per paint, chosen by frameIndex.
     */
    public Image[] backgroundImages;
    /**
     * Height of the wrapped band at the top of the scrolling background, from 0 to clipHeight - 1.
     */
    private int scrollOffset;

    /**
     * Level banner drawn during the entry sequence; null draws nothing.
     */
    private String message;

    /**
     * Zero-based level index, shown to the player as level + 1 and used to index
     * GameData.levelConfigs.
     */
    private int level;
    /**
     * Bonus points not yet added to the score. Zero means finishLevel has not started the tally,
     * so it computes a new one.
     */
    private int bonusTimer;
    private int percent;
    /**
     * Set by setActive. When true, the game thread drops the current game at its next check and
     * returns to run's wait.
     */
    private boolean loopRunning;
    /**
     * Bit set read by paint and playLevel: 1 play field, 2 bonus HUD, 4 pause overlay with credit
     * lines, 8 game-over text, 16 help lines after the last level.
     */
    private int drawFlags;
    /**
     * Frames shown so far on the game-over or help screen, which ends at 30. It is saved, so a
     * restored end screen keeps its place.
     */
    private int stepCounter;
    /**
     * Set when the game thread parks in waitForFrame. Cleared again only by run and reset, so it
     * stays true after a resume.
     */
    private boolean frameWaiting;

    private GameCanvas canvas;
    private HighScoreScreen scoreScreen;

    private String scoreText;
    private String livesText;
    private String minesText;
    private String bombsText;

    /**
     * Set when lives, bombs or mines may have changed, so updateTexts rebuilds those three
     * strings.
     */
    private boolean textDirty;
    /**
     * Bits from keyPressed and keyReleased: 1 left, 2 right, 4 mine, 8 bomb, 16 rocket.
     */
    private int inputFlags;
    /**
     * True while finishLevel counts the bonus. keyPressed clears it on FIRE to end the count
     * early.
     */
    private boolean countingBonus;

    /**
     * Counts rockets and mines launched (kinds 3 and 6) on the current level; loadLevel zeroes it
     * and the bonus percentage divides by it.
     */
    public static int shotsFired;
    /**
     * Grows by the rockets that vanish from rocketLayer during its update.
     */
    public static int shotsMissed;
    public static int seed;
    /**
     * Static, but every AlienGame constructor replaces it.
     */
    private static Random random;

    /**
     * Scratch buffer that formatNumber empties after each use.
     */
    private StringBuffer textBuffer;
    /**
     * Drawn under drawFlags bit 16, one line every 10 pixels; creditLines go in the pause box
     * under bit 4.
     */
    private String[] helpLines;
    private String[] creditLines;

    /**
     * Size of the scrolling background area, narrower and shorter than the 176 by 180 screen,
     * which leaves room for the footer.
     */
    private int clipWidth;
    private int clipHeight;
    /**
     * Index into backgroundImages, stepped once per frame and wrapped to 0.
     */
    private int frameIndex;

    public AlienGame(GameCanvas canvas, HighScoreScreen scoreScreen) {
        this.canvas = canvas;
        this.scoreScreen = scoreScreen;
        // Layers are built once here and later only cleared and refilled, so one AlienGame serves
        // every game played.
        player = new Player2();
        rocketLayer = new ShotPool(3, 3);
        mineLayer = new ShotPool(6, 1);
        bombLayer = new ShotPool(5, 4);
        unitLayer = new Stage();
        unitShotLayer = new ShotPool(4, 8);
        crawlerLayer = new ShotPool(1, 2);
        alienShotLayer = new ShotPool(0, 5);
        alienBombLayer = new ShotPool(2, 2);
        explosionLayer = new ShotPool(8, 5);
        pickupLayer = new ShotPool(7, 6);
        random = new Random();

        backgroundImages = Resources.alienImages;

        clipWidth = 176;
        clipHeight = 173;

        // Bit 1 selects play. loopRunning true makes run's first pass notify before it waits.
        drawFlags = 1;
        textDirty = true;
        loopRunning = true;
        textBuffer = new StringBuffer(20);
        alive = true;

        scoreText = "";
        livesText = "";
        minesText = "";
        bombsText = "";

        loadStrings();
    }

    public void loadStrings() {
        helpLines = GameData.split(GameData.textLines[18], "\\n");
        creditLines = GameData.split(GameData.textLines[19], "\\n");
    }

    public void run() {
        // Registers this object with Sprite and SpriteManager before any level is played.
        Sprite.setWorld(this);
        SpriteManager.setGame(this);

        // Both start false. A game only plays unpaused once reset or setState sets running before
        // the notify that starts playLevel.
        frameWaiting = false;
        running = false;

        try {
            while (alive) {
                try {
                    synchronized (this) {
                        // After playLevel, loopRunning means setActive(true) unwound a paused game,
                        // and this notify releases setActive, which is waiting for it. The game
                        // thread then idles here until setActive or stop notifies it; as the
                        // notify and the wait share one lock, setActive's next notify finds it
                        // waiting.
                        if (loopRunning) {
                            this.notify();
                        }
                        this.wait();
                    }
                } catch (InterruptedException e) {
                }
                // Returns when a game ends, when loopRunning or alive interrupts it, or when
                // waitForFrame gives up. The loop then waits for the next notify.
                playLevel();
            }
        } catch (Exception e) {
        }
    }

    public void playLevel() {
        // Cleared on entry, so only a setActive call made after this point can stop the game.
        loopRunning = false;

        while (level < 20) {
            boolean completed;

            // Bit 1 plays a round. Bit 2 alone means a saved game was restored during the bonus
            // count, so finishLevel resumes with the saved bonusTimer.
            if ((drawFlags & 1) != 0) {
                completed = playRound();

                if (!completed) {
                    // A lost round, or one left through waitForFrame, gets the game-over screen.
                    // In the second case loopRunning or alive usually makes the check below return
                    // first.
                    drawFlags = 8;
                } else {
                    finishLevel();
                }
                stepCounter = 0;
            } else if ((drawFlags & 2) != 0) {
                finishLevel();
            }

            // Leaves before the end screen or the next level when setActive asked for a new or
            // loaded game, or stop was called.
            if (loopRunning || !alive) {
                return;
            }

            // 8 after a lost round and 16 after level 19's bonus both show an end screen for 30
            // frames, about 1.8 seconds at 60 ms each.
            if (drawFlags == 8 || drawFlags == 16) {
                while (stepCounter < 30) {
                    long startTime = System.currentTimeMillis();
                    // A paused game waits here. A false return means it was asked to stop or start
                    // over.
                    if (!running && !waitForFrame()) {
                        return;
                    }
                    advanceAnimation();
                    stepCounter++;
                    canvas.repaint();
                    // Each frame aims at 60 ms: the time spent so far is measured and only the
                    // remainder is slept, and a slow frame sleeps nothing.
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed < 60) {
                        sleep((int) (60 - elapsed));
                    }
                }

                frameWaiting = false;
                running = false;
                // The score goes to the high-score screen with the one-based level, and the canvas
                // then gets menu action 1.
                scoreScreen.addScore(Stage.points, level + 1);
                canvas.onMenuAction(1);
                return;
            } else {
                // Only reached with drawFlags 1, after a completed level below 19.
                level++;
                loadLevel(level);
            }
        }
    }

    public void finishLevel() {
        sleep(300);

        if (bonusTimer == 0) {
            // percent is the share of rockets and mines fired that did not miss. Example: 40 shots
            // with 10 missed gives 75 percent and a bonus of 375. 20 percent gives exactly 100,
            // which is halved to 50.
            percent = (shotsFired - shotsMissed) * 100 / shotsFired;
            // The bonus is five points per percent, so 100 percent gives 500.
            bonusTimer = percent * 5;
            if (bonusTimer == 100) {
                bonusTimer >>= 1;
            }
            // Switches paint from the play field to the bonus HUD, because bit 1 is no longer set.
            drawFlags = 2;
            canvas.repaint();
            sleep(300);
            // Set only after the pause, so FIRE cannot end a count that has not begun.
            countingBonus = true;
        }

        // Each frame moves 10 points from bonusTimer to the score. For 375, 37 frames add 370 and
        // leave 5. The 38th adds 10 and drives bonusTimer to -5, so the clamp below takes 5 back,
        // and exactly 375 is added.
        while (countingBonus && bonusTimer > 0) {
            long startTime = System.currentTimeMillis();
            if (!running && !waitForFrame()) {
                return;
            }
            advanceAnimation();
            bonusTimer -= 10;
            Stage.points += 10;
            Stage.repaint = true;
            updateTexts();

            if (bonusTimer < 0) {
                bonusTimer = 0;
                Stage.points -= 5;
            }

            // Track 7 plays on every tally step.
            GameData.playTrack(7);
            canvas.repaint();
            long elapsed = System.currentTimeMillis() - startTime;

            if (elapsed < 60) {
                sleep((int) (60 - elapsed));
            }
        }

        countingBonus = false;

        // Reached with a remainder when FIRE cut the tally short; the rest is paid in one step.
        if (bonusTimer > 0) {
            Stage.points += bonusTimer;
            bonusTimer = 0;
            Stage.repaint = true;
        }

        canvas.repaint();
        sleep(300);

        // Levels 0 to 18 go on to the next round. After level 19, bit 16 shows the help lines and
        // ends the game.
        if (level < 19) {
            drawFlags = 1;
        } else {

            drawFlags = 16;
        }
    }

    public boolean playRound() {
        // Brings the footer strings up to date before the first frame is drawn.
        updateTexts();

        // Entry sequence, run while player.rise() is true. Pausing clears the banner, so it is
        // rebuilt afterwards.
        while (player.rise()) {
            long startTime = System.currentTimeMillis();

            if (message == null) {
                // Builds textLines[13] followed by the two-digit level, so level 0 shows that text
                // and "01".
                message = formatNumber(level + 1, 2, '0', "", GameData.textLines[13]);
            }

            if (!running) {
                message = null;
                if (!waitForFrame()) {
                    return false;
                }
            }

            advanceAnimation();
            canvas.repaint();

            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 60) {
                sleep((int) (60 - elapsed));
            } else {
                // A frame that ran 60 ms or more still sleeps a fixed 10 ms.
                sleep(10);
            }
        }

        message = null;

        // One step per frame. The loop ends when unitLayer.updateSprites() returns false, when
        // checkDone() fails with energy left, or when energy is gone and no lives remain.
        while (true) {
            long startTime = System.currentTimeMillis();

            // A paused game parks here. A false return from waitForFrame abandons the round, and
            // playLevel treats that as a loss.
            if (running || waitForFrame()) {
                advanceAnimation();
                handleInput();

                // Ends play when unitLayer.updateSprites(), returned through stepObjects, is
                // false.
                if (!stepObjects()) {
                    break;
                }

                applyCollisions();

                // Enemy shots, crawlers and bombs can hurt the player only while player.isReady()
                // is true.
                if (player.isReady()) {
                    unitShotLayer.resolveCollisions(player);
                    crawlerLayer.resolveCollisions(player);
                    alienShotLayer.resolveCollisions(player);
                    alienBombLayer.resolveCollisions(player);
                }

                if (!checkDone()) {
                    if (player.health <= 0) {
                        // Explosion kind 3 is placed 5 pixels left of and 10 above the player's
                        // position.
                        explosionLayer.fireOfKind(player.x - 5, player.y - 10, 3);
                        textDirty = true;

                        if (player.hasLives()) {
                            // With a life left, the player is launched again with
                            // Resources.frameCount and the round goes on. Otherwise the death
                            // sequence below runs.
                            player.launch(Resources.frameCount);
                            textDirty = true;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                return false;
            }

            updateTexts();
            canvas.repaint();
            long elapsed = System.currentTimeMillis() - startTime;

            if (elapsed < 60) {
                sleep((int) (60 - elapsed));
            }
        }

        if (player.health <= 0) {
            // After a death, the world keeps running for frameCount + 1 frames (frame 0 through
            // frameCount) so the explosion plays. The round then reports a loss.
            for (int frame = 0; frame <= Resources.frameCount; frame++) {
                long startTime = System.currentTimeMillis();
                if (!running && !waitForFrame()) {
                    return false;
                }
                advanceAnimation();
                stepObjects();
                applyCollisions();
                checkDone();
                updateTexts();
                canvas.repaint();
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 60) {
                    sleep((int) (60 - elapsed));
                }
            }
            sleep(120);
            return false;
        }

        // A round that ends with the player alive plays track 6, then runs the fly-off animation
        // until player.flyOff() returns false.
        GameData.playTrack(6);

        while (player.flyOff()) {
            long startTime = System.currentTimeMillis();
            if (!running && !waitForFrame()) {
                return false;
            }
            advanceAnimation();
            stepObjects();
            applyCollisions();
            checkDone();
            updateTexts();
            canvas.repaint();
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 60) {
                sleep((int) (60 - elapsed));
            }
        }

        // mineLayer, unitLayer and explosionLayer are kept; the loop below runs until
        // explosionLayer.updateSprites() returns false.
        rocketLayer.clearSprites();
        bombLayer.clearSprites();
        unitShotLayer.clearSprites();
        crawlerLayer.clearSprites();
        alienShotLayer.clearSprites();
        alienBombLayer.clearSprites();
        pickupLayer.clearSprites();

        // The layer is updated before each frame's wait check, so an explosion advances even on
        // the frame that parks.
        while (explosionLayer.updateSprites()) {
            long startTime = System.currentTimeMillis();
            if (!running && !waitForFrame()) {
                return false;
            }
            advanceAnimation();
            canvas.repaint();
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 60) {
                sleep((int) (60 - elapsed));
            }
        }

        // True sends playLevel to finishLevel and the bonus tally.
        return true;
    }

    private void updateTexts() {
        // Strings are rebuilt only when a flag says a value changed, so most frames build no new
        // String. Each flag is cleared after its rebuild.
        if (Stage.repaint) {
            // Six digits padded with zeros: 1234 becomes "001234". Longer numbers are not cut.
            scoreText = formatNumber(Stage.points, 6, '0', "", "");
            Stage.repaint = false;
        }

        if (textDirty) {
            // Lives below zero are shown as 00.
            int lives = Player2.lives >= 0 ? Player2.lives : 0;

            livesText = formatNumber(lives, 2, '0', "", "");
            bombsText = formatNumber(Player2.bombs, 2, '0', "", "");
            minesText = formatNumber(Player2.mines, 2, '0', "", "");

            textDirty = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void advanceAnimation() {
        // scrollOffset runs 0 to 172 with clipHeight 173, then wraps to 0. frameIndex cycles
        // through the background frames the same way.
        if (scrollOffset + 1 >= clipHeight) {
            scrollOffset = 0;
        } else {
            scrollOffset++;
        }
        if (frameIndex + 1 >= backgroundImages.length) {
            frameIndex = 0;
        } else {
            frameIndex++;
        }
    }

    /**
     * Synchronized so paint never draws a half-cleared world. It also sets running and drawFlags
     * 1, so the next playLevel starts a fresh round unpaused.
     */
    public synchronized void reset() {
        level = 0;
        percent = 0;
        bonusTimer = 0;
        countingBonus = false;
        stepCounter = 0;
        scrollOffset = 0;
        frameIndex = 0;
        inputFlags = 0;
        textDirty = true;

        player.resetGame();
        rocketLayer.clearSprites();
        mineLayer.clearSprites();
        bombLayer.clearSprites();
        unitLayer.clearSprites();
        unitShotLayer.clearSprites();
        crawlerLayer.clearSprites();
        alienShotLayer.clearSprites();
        alienBombLayer.clearSprites();
        explosionLayer.clearSprites();
        pickupLayer.clearSprites();

        frameWaiting = false;
        drawFlags = 1;
        running = true;
    }

    /**
     * active true starts a new game, and false loads the saved one. In both cases the final notify
     * releases the game thread waiting in run, which then plays from the new state.
     */
    public void setActive(boolean active) {

        GameData.clearRecord("alienscum.dat", 2);

        loopRunning = active;

        if (active) {
            // A game parked in waitForFrame is woken first. Since loopRunning is now true,
            // waitForFrame returns false and the game unwinds to run. run's notify then releases
            // the wait below, and the game thread sits in run's wait while reset and loadLevel
            // rebuild the world.
            if (frameWaiting) {
                drawFlags &= ~4;
                running = true;

                synchronized (this) {
                    this.notify();
                    try {
                        this.wait();
                    } catch (Exception e) {
                    }
                }
            }
            // Runs whether or not a game was parked.
            reset();
            loadLevel(0);
        } else if (!frameWaiting) {
            // No game is parked, so the game thread is waiting in run. The saved state is loaded
            // and the footer strings rebuilt before the notify below starts playLevel.
            loadState();
            textDirty = true;
            Stage.repaint = true;
            updateTexts();
        } else {
            // Loading while a game is parked only clears the overlay and sets running. With
            // loopRunning false, the woken waitForFrame returns true and the same game continues.
            drawFlags &= ~4;
            running = true;
        }

        synchronized (this) {
            this.notify();
        }
    }

    public void loadLevel(int levelIndex) {
        // The hit counts start at zero for each level, so the bonus percentage covers this level
        // only.
        level = levelIndex;
        shotsFired = 0;
        shotsMissed = 0;

        LevelData data = GameData.levelConfigs[levelIndex];
        int[][][] rows = data.rows;
        int[][] positions = data.positions;

        player.respawn();

        // Level parameters go into static fields of Unit and Alien, so they apply to every unit,
        // and the last level loaded wins.
        Unit.hitRange = data.hitRange;
        Unit.speedTick = data.speedTick;
        Unit.speedReload = data.speedReload;
        Unit.speedCounter = data.speedReload;
        Unit.mask = 15;
        Unit.frameCounter = 0;

        Alien.speedBits = data.speedBits;
        Alien.moveThreshold = data.moveThreshold;
        Alien.fireThreshold = data.fireThreshold;
        Alien.stepTarget = data.stepTarget;
        Alien.pendingCount = data.pendingCount;

        int index = 0;
        int rowCount = rows.length;
        // positions is read with one running index, so rows of 3 and 4 kinds use entries 0 to 6 in
        // order.
        unitLayer.reset();

        for (int row = 0; row < rowCount; row++) {
            // rows[row][0] holds the unit kinds and rows[row][1][0] the row's spawn path.
            // positions is read with one running index across all rows, so it needs as many
            // entries as all rows together.
            int path = rows[row][1][0];
            int cellCount = rows[row][0].length;

            for (int col = 0; col < cellCount; col++) {
                unitLayer.spawn(positions[index][0], positions[index][1], rows[row][0][col], row, path);
                index++;
            }
        }

        // Bits from keys held across the level change are cleared, so such a key must be pressed
        // again.
        inputFlags = 0;
    }

    public void addShot(int x, int y, int kind) {
        // turnRight is false here; addShotFacing passes it only for kind 1.
        addShotFacing(x, y, false, kind);
    }

    public void addShotFacing(int x, int y, boolean turnRight, int kind) {
        // Only kinds 3 and 6 count toward shotsFired and thus the bonus percentage; other kind
        // values are ignored.
        switch (kind) {
        case 0:
            alienShotLayer.fireAt(x, y);
            break;

        case 1:
            crawlerLayer.fire(x, y, turnRight);
            break;

        case 2:
            alienBombLayer.fireAt(x, y);
            break;

        case 3:
            shotsFired++;
            rocketLayer.fireAt(x, y);
            break;

        case 4:
            unitShotLayer.fireAt(x, y);
            break;

        case 5:
            bombLayer.fireAt(x, y);
            break;

        case 6:
            shotsFired++;
            mineLayer.fireAt(x, y);
            break;
        }
    }

    public int getUnitShotCount() {
        return unitShotLayer.activeCount();
    }

    public int getCrawlerCount() {
        return crawlerLayer.activeCount();
    }

    public int getAlienBombCount() {
        return alienBombLayer.activeCount();
    }

    public void addExplosion(int x, int y, int kind) {
        explosionLayer.fireOfKind(x, y, kind);
    }

    public void addPickup(int x, int y, int kind) {
        pickupLayer.fireOfKind(x, y, kind);
    }

    /**
     * key is compared with Canvas game-action constants, so callers pass game actions and not raw
     * key codes.
     */
    public void keyPressed(int key) {
        // During the tally only FIRE acts, and it ends the count.
        if (countingBonus) {
            if (key == Canvas.FIRE) {
                countingBonus = false;
            }
        } else {
            // Game actions map to inputFlags bits: LEFT 1, RIGHT 2, DOWN (mine) 4, UP (bomb) 8, FIRE
            // (rocket) 16.
            switch (key) {
            case Canvas.LEFT:
                inputFlags |= 1;
                break;

            case Canvas.RIGHT:
                inputFlags |= 2;
                break;

            case Canvas.DOWN:
                inputFlags |= 4;
                break;

            case Canvas.UP:
                inputFlags |= 8;
                break;

            case Canvas.FIRE:
                inputFlags |= 16;
                break;
            }
        }
    }

    public void keyRepeated(int key) {
    }

    /**
     * Bits are cleared even during the bonus count, so releasing a key then leaves no bit set.
     */
    public void keyReleased(int key) {

        switch (key) {
        case Canvas.LEFT:
            inputFlags &= ~1;
            break;

        case Canvas.RIGHT:
            inputFlags &= ~2;
            break;

        case Canvas.DOWN:
            inputFlags &= ~4;
            break;

        case Canvas.UP:
            inputFlags &= ~8;
            break;

        case Canvas.FIRE:
            inputFlags &= ~16;
            break;
        }
    }

    public void handleInput() {
        boolean fired = false;

        // Left wins when both directions are held.
        if ((inputFlags & 1) != 0) {
            player.moveLeft();
        } else if ((inputFlags & 2) != 0) {
            player.moveRight();
        }

        // At most one weapon fires per frame, tried in the order rocket, bomb, mine; each fire
        // call gets its layer's current active count. A bomb or mine launch changes the footer
        // counts, so textDirty is set.
        if ((inputFlags & 16) != 0) {
            fired = player.fireRocket(rocketLayer.activeCount());
        }

        if (!fired && (inputFlags & 8) != 0) {
            fired = player.fireBomb(bombLayer.activeCount());
            if (fired) {
                textDirty = true;
            }
        }

        if (!fired && (inputFlags & 4) != 0) {
            fired = player.fireMine(mineLayer.activeCount());
            if (fired) {
                textDirty = true;
            }
        }
    }

    /**
     * Synchronized with paint and checkDone, so a frame is never drawn while the layers are half
     * stepped.
     */
    private synchronized boolean stepObjects() {
        boolean empty = true;

        // Player update is skipped only when health is exactly 0.
        if (player.health != 0) {
            player.update();
        }

        int before = rocketLayer.activeCount();
        rocketLayer.updateSprites();
        // shotsMissed grows by the number of rocketLayer sprites that disappeared during its
        // update.
        shotsMissed += before - rocketLayer.activeCount();

        mineLayer.updateSprites();
        bombLayer.updateSprites();

        empty = unitLayer.updateSprites();

        unitShotLayer.updateSprites();
        crawlerLayer.updateSprites();
        alienShotLayer.updateSprites();
        alienBombLayer.updateSprites();
        explosionLayer.updateSprites();
        pickupLayer.updateSprites();

        return empty;
    }

    /**
     * Each projectile layer is tested against target layers. mineLayer uses applyHits on unitLayer,
     * and bombLayer hits unitShotLayer instead of unitLayer.
     */
    private void applyCollisions() {
        Vector enemies;

        enemies = rocketLayer.getSprites();
        unitLayer.resolveAll(enemies);
        crawlerLayer.resolveAll(enemies);
        alienShotLayer.resolveAll(enemies);
        alienBombLayer.resolveAll(enemies);

        enemies = mineLayer.getSprites();
        unitLayer.applyHits(enemies);
        crawlerLayer.resolveAll(enemies);
        alienShotLayer.resolveAll(enemies);
        alienBombLayer.resolveAll(enemies);

        enemies = bombLayer.getSprites();
        unitShotLayer.resolveAll(enemies);
        crawlerLayer.resolveAll(enemies);
        alienShotLayer.resolveAll(enemies);
        alienBombLayer.resolveAll(enemies);

        collectPickups();
    }

    private void collectPickups() {
        Vector hits = pickupLayer.getSprites();
        boolean hit = false;

        for (int i = hits.size() - 1; i >= 0; i--) {
            // Results are combined with |=, so one collected pickup marks the footer dirty even if
            // later ones miss.
            hit |= player.collectPickup((Enemy) hits.elementAt(i));
        }

        if (hit) {
            textDirty = true;
        }
    }

    /**
     * Synchronized like stepObjects, so pruning never overlaps a paint.
     */
    private synchronized boolean checkDone() {
        // Energy is read before expired sprites are removed; explosionLayer is not pruned here.
        boolean playerAlive = player.health > 0;

        rocketLayer.removeExpired();
        mineLayer.removeExpired();
        bombLayer.removeExpired();
        boolean stageDone = unitLayer.removeExpired();
        unitShotLayer.removeExpired();
        crawlerLayer.removeExpired();
        alienShotLayer.removeExpired();
        alienBombLayer.removeExpired();
        pickupLayer.removeExpired();

        // True only while the player has energy and unitLayer.removeExpired() returned true.
        return playerAlive && stageDone;
    }

    /**
     * Synchronized with stepObjects, checkDone and reset. The screen is first filled with the
     * color left from the previous drawing, then background, layers and overlays are drawn in bit
     * order.
     */
    public synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 180);
        graphics.fillRect(0, 0, 176, 180);

        // scrollOffset 0 gives a zero-height top band, so only the lower drawing shows.
        graphics.setClip(0, 0, clipWidth, scrollOffset);
        // The background scrolls by drawing the same frame twice. With clipHeight 173 and
        // scrollOffset 40, the band y 0..39 shows the image moved up by 134, which is its bottom
        // rows, and the band from y 40 down shows it starting at y 40.
        graphics.drawImage(backgroundImages[frameIndex], 0, -(clipHeight - scrollOffset + 1),
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, scrollOffset, clipWidth, clipHeight - scrollOffset);
        graphics.drawImage(backgroundImages[frameIndex], 0, scrollOffset, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, 176, 180);

        // 16777215 is white and 255 is blue in the 0xRRGGBB colors used by Graphics.setColor.
        if ((drawFlags & 2) != 0) {
            drawHud(graphics);
        }

        if ((drawFlags & 1) != 0) {

            if (message != null) {
                graphics.setColor(16777215);
                graphics.setFont(GameData.largeFont);

                graphics.drawString(message, GameData.dialogPos[0], GameData.dialogPos[1],
                        Graphics.TOP | Graphics.LEFT);
            }

            // Sprites are drawn in field order, so later layers such as explosions and pickups
            // cover earlier ones.
            if (player.isSpawned()) {
                player.draw(graphics);
            }

            rocketLayer.drawSprites(graphics);
            mineLayer.drawSprites(graphics);
            bombLayer.drawSprites(graphics);
            unitLayer.drawSprites(graphics);
            unitShotLayer.drawSprites(graphics);
            crawlerLayer.drawSprites(graphics);
            alienShotLayer.drawSprites(graphics);
            alienBombLayer.drawSprites(graphics);
            explosionLayer.drawSprites(graphics);
            pickupLayer.drawSprites(graphics);

            drawFooter(graphics);
        }

        if ((drawFlags & 8) != 0) {
            graphics.setClip(0, 0, 176, 180);

            graphics.setColor(16777215);
            graphics.setFont(GameData.largeFont);

            int height = GameData.largeFont.getHeight();
            int stringWidth = GameData.largeFont.stringWidth(GameData.textLines[17]);

            // Centered on the 176 by 180 screen: text 60 pixels wide starts at x 58.
            graphics.drawString(GameData.textLines[17], (176 - stringWidth) / 2, (180 - height) / 2,
                    Graphics.TOP | Graphics.LEFT);

            drawFooter(graphics);
        } else if ((drawFlags & 16) != 0) {
            graphics.setClip(0, 0, 176, 180);

            graphics.setColor(16777215);
            graphics.setFont(GameData.largeFont);

            int x = GameData.topLeftPos[0];
            int y = GameData.topLeftPos[1];
            int lineHeight = 10;

            for (int line = 0; line < helpLines.length; line++) {
                graphics.drawString(helpLines[line], x, y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }

            drawFooter(graphics);
        }

        // Drawn last so the pause box covers everything, even an end screen.
        if ((drawFlags & 4) != 0) {
            graphics.setClip(0, 0, 176, 180);
            graphics.setColor(255);
            graphics.setFont(GameData.largeFont);

            graphics.fillRect(GameData.midPos[0], GameData.midPos[1], 100, 50);

            graphics.setColor(16777215);

            int y = GameData.cornerPos[1];
            int lineHeight = 20;

            for (int line = 0; line < creditLines.length; line++) {
                graphics.drawString(creditLines[line], GameData.cornerPos[0], y, Graphics.TOP | Graphics.LEFT);
                y += lineHeight;
            }
        }
    }

    public void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 176, 180);

        graphics.setColor(16777215);
        graphics.setFont(GameData.largeFont);

        graphics.drawString(GameData.textLines[14], GameData.startPos[0], GameData.startPos[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString(GameData.textLines[15], GameData.menuPos[0], GameData.menuPos[1],
                Graphics.TOP | Graphics.LEFT);
        // Three wide, padded with spaces, with a percent sign after it: 75 shows as " 75%".
        graphics.drawString(formatNumber(percent, 3, ' ', "%", ""), GameData.rightPos[0], GameData.rightPos[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString(GameData.textLines[16], GameData.lowerLeftPos[0], GameData.lowerLeftPos[1],
                Graphics.TOP | Graphics.LEFT);
        // Four digits padded with zeros: 375 shows as "0375".
        graphics.drawString(formatNumber(bonusTimer, 4, '0', "", ""), GameData.lowerRightPos[0], GameData.lowerRightPos[1],
                Graphics.TOP | Graphics.LEFT);

        drawFooter(graphics);
    }

    private void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 176, 180);
        graphics.setColor(255);
        graphics.setFont(GameData.smallBoldFont);
        // Blue strip 176 wide and 9 high behind the footer icons and counters.
        graphics.fillRect(GameData.originPos[0], GameData.originPos[1], 176, 9);

        int frameW = Resources.frameBounds[32][0];
        int frameH = Resources.frameBounds[32][1];

        // Each of the three icons is cut from Resources.mainImage at frame 32 + slot's source
        // corner, all with frame 32's size. The image is shifted so that corner lands on the
        // layout point: source x 100 at menu x 10 draws the image at -90.
        for (int slot = 0; slot < 3; slot++) {
            int menuX = GameData.menuLayouts[slot][0][0];
            int menuY = GameData.menuLayouts[slot][0][1];
            int srcX = Resources.frameCoords[32 + slot][0][0];
            int srcY = Resources.frameCoords[32 + slot][0][1];

            graphics.setClip(menuX, menuY, frameW, frameH);
            graphics.drawImage(Resources.mainImage, -(srcX - menuX), -(srcY - menuY), Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 180);

        int scoreX = GameData.scorePos[0];
        int scoreY = GameData.scorePos[1];

        graphics.drawString(scoreText, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);

        int livesX = GameData.livesPos[0];
        int livesY = GameData.livesPos[1];

        graphics.drawString(livesText, livesX, livesY, Graphics.TOP | Graphics.LEFT);

        int bombsX = GameData.bombsPos[0];
        int bombsY = GameData.bombsPos[1];

        graphics.drawString(bombsText, bombsX, bombsY, Graphics.TOP | Graphics.LEFT);

        int minesX = GameData.minesPos[0];
        int minesY = GameData.minesPos[1];

        graphics.drawString(minesText, minesX, minesY, Graphics.TOP | Graphics.LEFT);

        int bottomX = GameData.bottomBarPos[0];
        int bottomY = GameData.bottomBarPos[1];

        graphics.drawImage(Resources.battleshipImage, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Parks the game thread. The overlay bit and the unit pause are set and a repaint is asked for
     * before the 60 ms sleep and the wait.
     */
    private boolean waitForFrame() {
        frameWaiting = true;
        drawFlags |= 4;
        unitLayer.pauseUnit();
        canvas.repaint();
        sleep(60);

        try {
            synchronized (this) {
                // This notify releases a thread blocked in waitIfPaused. The wait then lasts until
                // resume, setActive or stop notifies.
                this.notify();
                this.wait();
            }
        } catch (Exception e) {
        }

        // False tells the caller to drop the round: a new or loaded game was asked for, or the
        // game is stopping. The overlay then stays set until setState, reset or setActive clears
        // it.
        if (loopRunning || !alive) {
            return false;
        }

        drawFlags &= ~4;
        unitLayer.resumeUnit();
        return true;
    }

    public void sleep(int millis) {
        try {
            // An interrupted sleep simply ends early.
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public void queueUnit(Unit unit) {
        unitLayer.queueUnit(unit);
    }

    public void pause() {
        // Only clears the flag. The game thread parks at its next frame check, not at once.
        running = false;
    }

    public void resume() {
        // Wakes a game parked in waitForFrame. loopRunning is unchanged, so that game continues
        // where it stopped.
        running = true;

        try {
            synchronized (this) {
                this.notify();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called from another thread. It clears running and blocks until the game thread reaches
     * waitForFrame and notifies; running is cleared under the lock, so that notify cannot come
     * before the wait. It does nothing if already paused.
     */
    public void waitIfPaused() {
        if (running) {
            try {
                synchronized (this) {
                    pause();
                    this.wait();
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public void saveState() {
        // When the game is running, this blocks until the game thread has parked, so nothing moves
        // while the layers are written.
        waitIfPaused();

        // Only a game parked in waitForFrame is written. The write order must match loadState: own
        // state, player, then the ten layers in field order.
        if (frameWaiting) {
            GameData.beginWrite();

            GameData.writeIntArray(getState());
            GameData.writeIntArray(player.saveState());
            GameData.writeVector(rocketLayer.saveState());
            GameData.writeVector(mineLayer.saveState());
            GameData.writeVector(bombLayer.saveState());
            GameData.writeVector(unitLayer.saveState());
            GameData.writeVector(unitShotLayer.saveState());
            GameData.writeVector(crawlerLayer.saveState());
            GameData.writeVector(alienShotLayer.saveState());
            GameData.writeVector(alienBombLayer.saveState());
            GameData.writeVector(explosionLayer.saveState());
            GameData.writeVector(pickupLayer.saveState());

            GameData.writeRecord("alienscum.dat", 2);
        }
    }

    public void loadState() {
        // setState must come first, because level selects the config whose rows unitLayer
        // needs.
        setState(GameData.readIntArray());

        player.loadState(GameData.readIntArray());

        // Each read must match the write order in saveState, or the vectors reach the wrong
        // layers.
        rocketLayer.loadState(GameData.readVector());

        mineLayer.loadState(GameData.readVector());

        bombLayer.loadState(GameData.readVector());

        // Statics set by loadLevel are not in the saved data. Part of them is set again from the
        // saved level's config before unitLayer is rebuilt with that level's rows.
        LevelData data = GameData.levelConfigs[level];
        Unit.speedReload = data.speedReload;

        Alien.moveThreshold = data.moveThreshold;
        Alien.fireThreshold = data.fireThreshold;
        Alien.stepTarget = data.stepTarget;

        unitLayer.restoreState(GameData.readVector(), data.rows);

        unitShotLayer.loadState(GameData.readVector());

        crawlerLayer.loadState(GameData.readVector());

        alienShotLayer.loadState(GameData.readVector());

        alienBombLayer.loadState(GameData.readVector());

        explosionLayer.loadState(GameData.readVector());

        pickupLayer.loadState(GameData.readVector());

        // Closed only after the last of the twelve reads.
        GameData.closeInput();
    }

    public int[] getState() {
        // Ten values are written. The eleventh slot stays 0, and setState does not read it.
        int[] state = new int[11];
        int index = 0;

        state[index++] = level;
        state[index++] = shotsFired;
        state[index++] = shotsMissed;
        state[index++] = percent;
        state[index++] = bonusTimer;
        state[index++] = GameData.boolToInt(countingBonus);
        state[index++] = drawFlags;
        state[index++] = stepCounter;
        state[index++] = scrollOffset;
        state[index++] = frameIndex;

        return state;
    }

    public void setState(int[] state) {
        int index = 0;

        level = state[index++];
        shotsFired = state[index++];
        shotsMissed = state[index++];
        percent = state[index++];
        bonusTimer = state[index++];
        countingBonus = GameData.isPositive(state[index++]);
        drawFlags = state[index++];
        stepCounter = state[index++];
        scrollOffset = state[index++];
        frameIndex = state[index++];

        // A save is only written while parked, with bit 4 set, so clearing it here and setting
        // running lets the restored game play without the pause overlay.
        running = true;
        drawFlags &= ~4;
    }

    public boolean isSaveAvailable() {
        // True for a parked game in memory or a stored record. The non-short-circuit | calls
        // hasRecord in both cases.
        return frameWaiting | GameData.hasRecord();
    }

    /**
     * Builds prefix, pad characters, digits and suffix; note that suffix comes before prefix in
     * the parameters. With value 7 and width 2 padded with '0' the result is "07". When the digits
     * are already as wide as width, or wider, no padding is added.
     */
    private String formatNumber(int value, int width, char padChar, String suffix, String prefix) {
        String digits = Integer.toString(value);
        int padCount = width - digits.length();

        textBuffer.append(prefix);

        for (int p = 0; p < padCount; p++) {
            textBuffer.append(padChar);
        }

        textBuffer.append(digits);
        textBuffer.append(suffix);

        String result = textBuffer.toString();
        textBuffer.delete(0, textBuffer.length());

        return result;
    }

    public void stop() {
        // Wakes one thread waiting on this object, in run's wait or in waitForFrame; run,
        // playLevel and waitForFrame each test alive.
        alive = false;
        synchronized (this) {
            this.notify();
        }
    }

    public void reseed() {
        seed = random.nextInt();
    }
}
