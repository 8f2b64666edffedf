package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AlienGame implements Runnable, Layer {
    private boolean alive;
    private boolean running;

    private Player2 board;

    private ShotPool wallLayer;
    private ShotPool keyLayer;
    private ShotPool rockLayer;
    private Stage tileLayer;
    private ShotPool fruitLayer;
    private ShotPool bonusLayer;
    private ShotPool enemyLayer;
    private ShotPool itemLayer;
    private ShotPool trapLayer;
    private ShotPool effectLayer;

    public Image[] backgroundImages;
    private int scrollOffset;

    private String message;

    private int level;
    private int bonusTimer;
    private int percent;
    private boolean loopRunning;
    /**
     * Bits that choose what paint draws and what playLevel does next: 1 round in play, 2 bonus
     * tally, 4 pause box, 8 game-over text, 16 help lines after the last level.
     */
    private int drawFlags;
    private int stepCounter;
    private boolean frameWaiting;

    private GameCanvas canvas;
    private HighScoreScreen navigator;

    private String scoreText;
    private String timeText;
    private String livesText;
    private String bonusText;

    private boolean textDirty;
    private int inputFlags;
    private boolean countingBonus;

    public static int totalBlocks;
    public static int blocksCleared;
    public static int seed;
    private static Random random;

    private StringBuffer textBuffer;
    private String[] helpLines;
    private String[] creditLines;

    private int clipWidth;
    private int clipHeight;
    private int frameIndex;

    public AlienGame(GameCanvas canvas, HighScoreScreen navigator) {
        this.canvas = canvas;
        this.navigator = navigator;
        board = new Player2();
        wallLayer = new ShotPool(3, 3);
        keyLayer = new ShotPool(6, 1);
        rockLayer = new ShotPool(5, 4);
        tileLayer = new Stage();
        fruitLayer = new ShotPool(4, 8);
        bonusLayer = new ShotPool(1, 2);
        enemyLayer = new ShotPool(0, 5);
        itemLayer = new ShotPool(2, 2);
        trapLayer = new ShotPool(8, 5);
        effectLayer = new ShotPool(7, 6);
        random = new Random();

        backgroundImages = Resources.alienImages;

        // The scrolling background covers 176 by 173 inside the 176 by 180 screen.
        clipWidth = 176;
        clipHeight = 173;

        drawFlags = 1;
        textDirty = true;
        loopRunning = true;
        textBuffer = new StringBuffer(20);
        alive = true;

        scoreText = "";
        timeText = "";
        livesText = "";
        bonusText = "";

        loadStrings();
    }

    public void loadStrings() {
        helpLines = GameData.split(GameData.textLines[18], "\\n");
        creditLines = GameData.split(GameData.textLines[19], "\\n");
    }

    public void run() {
        Sprite.setWorld(this);
        SpriteManager.setGame(this);

        frameWaiting = false;
        running = false;

        // Any exception ends the game thread silently.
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
                playLevel();
            }
        } catch (Exception e) {
        }
    }

    public void playLevel() {
        // Cleared on entry so that a later setActive(true) can signal a restart through
        // waitForFrame.
        loopRunning = false;

        while (level < 20) {
            boolean completed;

            if ((drawFlags & 1) != 0) {
                completed = playRound();

                if (!completed) {
                    drawFlags = 8;
                } else {
                    finishLevel();
                }
                // Restarts the 30-frame count for the end screen; a restored game keeps its saved
                // count instead.
                stepCounter = 0;
            } else if ((drawFlags & 2) != 0) {
                finishLevel();
            }

            if (loopRunning || !alive) {
                return;
            }

            if (drawFlags == 8 || drawFlags == 16) {
                // At the 60 ms pacing, 30 frames hold the end screen for about 1.8 seconds.
                while (stepCounter < 30) {
                    long startTime = System.currentTimeMillis();
                    if (!running && !waitForFrame()) {
                        return;
                    }
                    advanceAnimation();
                    stepCounter++;
                    canvas.repaint();
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed < 60) {
                        // Each frame is padded out to 60 ms.
                        sleep((int) (60 - elapsed));
                    }
                }

                frameWaiting = false;
                running = false;
                // Passes the final score and the 1-based level reached.
                navigator.handlePointer(Stage.points, level + 1);
                canvas.onMenuAction(1);
                return;
            } else {
                level++;
                loadLevel(level);
            }
        }
    }

    public void finishLevel() {
        sleep(300);

        // A nonzero bonusTimer means a tally restored mid-count, so counting goes on without being
        // recomputed.
        if (bonusTimer == 0) {
            // percent is the share of counted blocks not cleared. Example: 40 blocks with 10
            // cleared gives 75 percent and a bonus of 375. 20 percent gives exactly 100, which is
            // halved to 50.
            percent = (totalBlocks - blocksCleared) * 100 / totalBlocks;
            bonusTimer = percent * 5;
            if (bonusTimer == 100) {
                bonusTimer >>= 1;
            }
            drawFlags = 2;
            canvas.repaint();
            sleep(300);
            countingBonus = true;
        }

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

            // bonusTimer is always a multiple of 5 (percent * 5), so counting down by 10 can end
            // at -5, and the last 10 points overpay by 5. Example: 375 takes 38 steps, ends at -5,
            // and adds 375 to the score in total.
            if (bonusTimer < 0) {
                bonusTimer = 0;
                Stage.points -= 5;
            }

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

        // Level index 19 is the last of the 20 configs; finishing it shows the closing text
        // instead of loading another level.
        if (level < 19) {
            drawFlags = 1;
        } else {

            drawFlags = 16;
        }
    }

    public boolean playRound() {
        updateTexts();

        // Entry sequence, run while board.descend() is true. Pausing clears the banner, so it is
        // rebuilt afterwards.
        while (board.descend()) {
            long startTime = System.currentTimeMillis();

            if (message == null) {
                // textLines[13] followed by the two-digit 1-based level; level index 2 shows "03".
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
                sleep(10);
            }
        }

        message = null;

        // One step per frame. The loop ends when tileLayer.updateSprites() returns false, when
        // checkDone() fails with energy left, or when energy is gone and no lives remain.
        while (true) {
            long startTime = System.currentTimeMillis();

            if (running || waitForFrame()) {
                advanceAnimation();
                handleInput();

                if (!stepObjects()) {
                    break;
                }

                applyCollisions();

                if (board.isReady()) {
                    fruitLayer.resolveCollisions(board);
                    bonusLayer.resolveCollisions(board);
                    enemyLayer.resolveCollisions(board);
                    itemLayer.resolveCollisions(board);
                }

                if (!checkDone()) {
                    if (board.health <= 0) {
                        trapLayer.fireOfKind(board.x - 5, board.y - 10, 3);
                        textDirty = true;

                        if (board.hasLives()) {
                            board.launch(Resources.frameCount);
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

        // With energy gone, frameCount+1 frames play out so the last effects finish, then the
        // round is reported lost.
        if (board.health <= 0) {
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

        GameData.playTrack(6);

        while (board.fallDown()) {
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

        // keyLayer, tileLayer and trapLayer are kept; the loop below runs until
        // trapLayer.updateSprites() returns false.
        wallLayer.clearSprites();
        rockLayer.clearSprites();
        fruitLayer.clearSprites();
        bonusLayer.clearSprites();
        enemyLayer.clearSprites();
        itemLayer.clearSprites();
        effectLayer.clearSprites();

        while (trapLayer.updateSprites()) {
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

        return true;
    }

    private void updateTexts() {
        // Strings are rebuilt only when a flag is set, not every frame.
        if (Stage.repaint) {
            scoreText = formatNumber(Stage.points, 6, '0', "", "");
            Stage.repaint = false;
        }

        if (textDirty) {
            // Clamped so a negative lives count shows as 00.
            int lives = Player2.lives >= 0 ? Player2.lives : 0;

            // timeText holds lives, bonusText bombs and livesText mines; drawFooter draws them at
            // timerPos, livesPos and levelPos.
            timeText = formatNumber(lives, 2, '0', "", "");
            bonusText = formatNumber(Player2.bombs, 2, '0', "", "");
            livesText = formatNumber(Player2.mines, 2, '0', "", "");

            textDirty = false;
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void advanceAnimation() {
        // scrollOffset stays in 0..clipHeight-1 and frameIndex in 0..length-1; both wrap to 0.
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

        board.resetGame();
        wallLayer.clearSprites();
        keyLayer.clearSprites();
        rockLayer.clearSprites();
        tileLayer.clearSprites();
        fruitLayer.clearSprites();
        bonusLayer.clearSprites();
        enemyLayer.clearSprites();
        itemLayer.clearSprites();
        trapLayer.clearSprites();
        effectLayer.clearSprites();

        frameWaiting = false;
        drawFlags = 1;
        running = true;
    }

    public void setActive(boolean active) {

        GameData.clearRecord("alienscum.dat", 2);

        loopRunning = active;

        // true starts a new game, false continues one.
        if (active) {
            // A game is parked in waitForFrame. Wake it with loopRunning set so it unwinds out of
            // playLevel, and block until run() notifies back; only then is reset free to run.
            if (frameWaiting) {
                drawFlags &= ~4;
                running = true;
                int pending = 1;

                synchronized (this) {
                    this.notify();
                    try {
                        this.wait();
                    } catch (Exception e) {
                    }
                }
            }
            reset();
            loadLevel(0);
        } else if (!frameWaiting) {
            // No paused game in memory, so state comes from the stored record.
            loadState();
            textDirty = true;
            Stage.repaint = true;
            updateTexts();
        } else {
            // A paused game is in memory: clear the pause box and let the notify below release it.
            drawFlags &= ~4;
            running = true;
        }

        // Wakes the game thread, whether it is idle in run() or parked in waitForFrame.
        synchronized (this) {
            this.notify();
        }
    }

    public void loadLevel(int levelIndex) {
        level = levelIndex;
        totalBlocks = 0;
        blocksCleared = 0;

        LevelData data = GameData.levelConfigs[levelIndex];
        int[][][] geometry = data.geometry;
        int[][] positions = data.positions;

        board.respawn();

        // These Unit and Alien settings are static and shared by every unit, so each level
        // overwrites them.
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
        int rowCount = geometry.length;
        tileLayer.reset();

        for (int row = 0; row < rowCount; row++) {
            // geometry[row][0] holds the cell values and geometry[row][1][0] the row's delay.
            // positions is read with one running index across all rows, so it needs as many
            // entries as all rows together.
            int delay = geometry[row][1][0];
            int cellCount = geometry[row][0].length;

            for (int col = 0; col < cellCount; col++) {
                tileLayer.spawn(positions[index][0], positions[index][1], geometry[row][0][col], row, delay);
                index++;
            }
        }

        inputFlags = 0;
    }

    public void addBonus(int x, int y, int kind) {
        addBonusWith(x, y, false, kind);
    }

    public void addBonusWith(int x, int y, boolean flag, int kind) {
        // Only kinds 3 and 6 count toward totalBlocks and thus the clear percentage; other kind
        // values are ignored.
        switch (kind) {
        case 0:
            enemyLayer.fireAt(x, y);
            break;

        case 1:
            bonusLayer.fire(x, y, flag);
            break;

        case 2:
            itemLayer.fireAt(x, y);
            break;

        case 3:
            totalBlocks++;
            wallLayer.fireAt(x, y);
            break;

        case 4:
            fruitLayer.fireAt(x, y);
            break;

        case 5:
            rockLayer.fireAt(x, y);
            break;

        case 6:
            totalBlocks++;
            keyLayer.fireAt(x, y);
            break;
        }
    }

    public int getFruitCount() {
        return fruitLayer.activeCount();
    }

    public int getItemCount() {
        return bonusLayer.activeCount();
    }

    public int getEnemyCount() {
        return itemLayer.activeCount();
    }

    public void addWall(int x, int y, int kind) {
        trapLayer.fireOfKind(x, y, kind);
    }

    public void addRock(int x, int y, int kind) {
        effectLayer.fireOfKind(x, y, kind);
    }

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

    public void tick(int ticks) {
    }

    /**
     * Releases clear bits even during the tally, so a key held into it does not stay latched.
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
            board.moveLeft();
        } else if ((inputFlags & 2) != 0) {
            board.moveRight();
        }

        // At most one weapon fires per frame, in the order rocket, bomb, mine. Each one is given
        // the active count of its own layer.
        if ((inputFlags & 16) != 0) {
            fired = board.fireRocket(wallLayer.activeCount());
        }

        if (!fired && (inputFlags & 8) != 0) {
            fired = board.fireBomb(rockLayer.activeCount());
            // Bomb and mine counts are shown in the footer, so its text is refreshed.
            if (fired) {
                textDirty = true;
            }
        }

        if (!fired && (inputFlags & 4) != 0) {
            fired = board.fireMine(keyLayer.activeCount());
            if (fired) {
                textDirty = true;
            }
        }
    }

    /**
     * Synchronized with paint so layers are never drawn half-updated.
     */
    private synchronized boolean stepObjects() {
        boolean empty = true;

        if (board.health != 0) {
            board.update();
        }

        int before = wallLayer.activeCount();
        wallLayer.updateSprites();
        // blocksCleared grows by the number of wallLayer sprites that disappeared during its
        // update.
        blocksCleared += before - wallLayer.activeCount();

        keyLayer.updateSprites();
        rockLayer.updateSprites();

        // A false result ends playRound's main loop.
        empty = tileLayer.updateSprites();

        fruitLayer.updateSprites();
        bonusLayer.updateSprites();
        enemyLayer.updateSprites();
        itemLayer.updateSprites();
        trapLayer.updateSprites();
        effectLayer.updateSprites();

        return empty;
    }

    /**
     * Each projectile layer is tested against target layers. keyLayer uses applyHits on tileLayer,
     * and rockLayer hits fruitLayer instead of tileLayer.
     */
    private void applyCollisions() {
        Vector enemies;

        enemies = wallLayer.getSprites();
        tileLayer.resolveAll(enemies);
        bonusLayer.resolveAll(enemies);
        enemyLayer.resolveAll(enemies);
        itemLayer.resolveAll(enemies);

        enemies = keyLayer.getSprites();
        tileLayer.applyHits(enemies);
        bonusLayer.resolveAll(enemies);
        enemyLayer.resolveAll(enemies);
        itemLayer.resolveAll(enemies);

        enemies = rockLayer.getSprites();
        fruitLayer.resolveAll(enemies);
        bonusLayer.resolveAll(enemies);
        enemyLayer.resolveAll(enemies);
        itemLayer.resolveAll(enemies);

        applyHitsFromEffects();
    }

    private void applyHitsFromEffects() {
        Vector hits = effectLayer.getSprites();
        boolean hit = false;

        for (int i = hits.size() - 1; i >= 0; i--) {
            hit |= board.collectPickup((Enemy) hits.elementAt(i));
        }

        if (hit) {
            textDirty = true;
        }
    }

    private synchronized boolean checkDone() {
        // Energy is read before expired sprites are removed; trapLayer is not pruned here.
        boolean boardAlive = board.health > 0;

        wallLayer.removeExpired();
        keyLayer.removeExpired();
        rockLayer.removeExpired();
        boolean stageDone = tileLayer.removeExpired();
        fruitLayer.removeExpired();
        bonusLayer.removeExpired();
        enemyLayer.removeExpired();
        itemLayer.removeExpired();
        effectLayer.removeExpired();

        // True only while the board has energy and tileLayer.removeExpired() returned true.
        return boardAlive && stageDone;
    }

    public synchronized void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 180);
        graphics.fillRect(0, 0, 176, 180);

        graphics.setClip(0, 0, clipWidth, scrollOffset);
        // The background scrolls by drawing the same frame twice. With clipHeight 173 and
        // scrollOffset 40, the band y 0..39 shows the image moved up by 134, which is its bottom
        // rows, and the band from y 40 down shows it starting at y 40.
        graphics.drawImage(backgroundImages[frameIndex], 0, -(clipHeight - scrollOffset + 1),
                Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, scrollOffset, clipWidth, clipHeight - scrollOffset);
        graphics.drawImage(backgroundImages[frameIndex], 0, scrollOffset, Graphics.TOP | Graphics.LEFT);

        graphics.setClip(0, 0, 176, 180);

        if ((drawFlags & 2) != 0) {
            drawHud(graphics);
        }

        if ((drawFlags & 1) != 0) {

            if (message != null) {
                // 16777215 is white (0xFFFFFF); 255 elsewhere is pure blue.
                graphics.setColor(16777215);
                graphics.setFont(GameData.largeFont);

                graphics.drawString(message, GameData.dialogPos[0], GameData.dialogPos[1],
                        Graphics.TOP | Graphics.LEFT);
            }

            if (board.isSpawned()) {
                board.draw(graphics);
            }

            wallLayer.drawSprites(graphics);
            keyLayer.drawSprites(graphics);
            rockLayer.drawSprites(graphics);
            tileLayer.drawSprites(graphics);
            fruitLayer.drawSprites(graphics);
            bonusLayer.drawSprites(graphics);
            enemyLayer.drawSprites(graphics);
            itemLayer.drawSprites(graphics);
            trapLayer.drawSprites(graphics);
            effectLayer.drawSprites(graphics);

            drawFooter(graphics);
        }

        if ((drawFlags & 8) != 0) {
            graphics.setClip(0, 0, 176, 180);

            graphics.setColor(16777215);
            graphics.setFont(GameData.largeFont);

            int height = GameData.largeFont.getHeight();
            int stringWidth = GameData.largeFont.stringWidth(GameData.textLines[17]);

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

        // The pause box is drawn last so it sits above everything else.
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
        graphics.drawString(formatNumber(percent, 3, ' ', "%", ""), GameData.rightPos[0], GameData.rightPos[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString(GameData.textLines[16], GameData.lowerLeftPos[0], GameData.lowerLeftPos[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.drawString(formatNumber(bonusTimer, 4, '0', "", ""), GameData.lowerRightPos[0], GameData.lowerRightPos[1],
                Graphics.TOP | Graphics.LEFT);

        drawFooter(graphics);
    }

    private void drawFooter(Graphics graphics) {
        graphics.setClip(0, 0, 176, 180);
        graphics.setColor(255);
        graphics.setFont(GameData.smallBoldFont);
        graphics.fillRect(GameData.originPos[0], GameData.originPos[1], 176, 9);

        int frameW = Resources.frameBounds[32][0];
        int frameH = Resources.frameBounds[32][1];

        // Three icons cut from mainImage frames 32 to 34, all sized by frame 32's bounds.
        for (int slot = 0; slot < 3; slot++) {
            int menuX = GameData.menuLayouts[slot][0][0];
            int menuY = GameData.menuLayouts[slot][0][1];
            int srcX = Resources.frameCoords[32 + slot][0][0];
            int srcY = Resources.frameCoords[32 + slot][0][1];

            graphics.setClip(menuX, menuY, frameW, frameH);
            // Moving the sheet back by the source position puts the frame's top-left at (menuX,
            // menuY) inside the clip.
            graphics.drawImage(Resources.mainImage, -(srcX - menuX), -(srcY - menuY), Graphics.TOP | Graphics.LEFT);
        }

        graphics.setColor(16777215);
        graphics.setClip(0, 0, 176, 180);

        int scoreX = GameData.scorePos[0];
        int scoreY = GameData.scorePos[1];

        graphics.drawString(scoreText, scoreX, scoreY, Graphics.TOP | Graphics.LEFT);

        int timerX = GameData.timerPos[0];
        int timerY = GameData.timerPos[1];

        graphics.drawString(timeText, timerX, timerY, Graphics.TOP | Graphics.LEFT);

        int livesX = GameData.livesPos[0];
        int livesY = GameData.livesPos[1];

        graphics.drawString(bonusText, livesX, livesY, Graphics.TOP | Graphics.LEFT);

        int levelX = GameData.levelPos[0];
        int levelY = GameData.levelPos[1];

        graphics.drawString(livesText, levelX, levelY, Graphics.TOP | Graphics.LEFT);

        int bottomX = GameData.bottomBarPos[0];
        int bottomY = GameData.bottomBarPos[1];

        graphics.drawImage(Resources.battleshipImage, bottomX, bottomY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs on the game thread when running is false. It shows the pause box, gives the repaint 60
     * ms, notifies a thread blocked in waitIfPaused, then parks until resume, setActive or stop
     * notifies. It returns false when a new game was requested or the game stopped, and callers
     * then unwind.
     */
    private boolean waitForFrame() {
        frameWaiting = true;
        drawFlags |= 4;
        tileLayer.pauseUnit();
        canvas.repaint();
        sleep(60);

        try {
            synchronized (this) {
                this.notify();
                this.wait();
            }
        } catch (Exception e) {
        }

        if (loopRunning || !alive) {
            return false;
        }

        drawFlags &= ~4;
        tileLayer.resumeUnit();
        return true;
    }

    public void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public void addTile(Unit unit) {
        tileLayer.queueUnit(unit);
    }

    public void pause() {
        running = false;
    }

    public void resume() {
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
        waitIfPaused();

        // Only a game parked in waitForFrame is written. The write order must match loadState: own
        // state, board, then the ten layers in field order.
        if (frameWaiting) {
            GameData.beginWrite();

            GameData.writeIntArray(getState());
            GameData.writeIntArray(board.saveState());
            GameData.writeVector(wallLayer.saveState());
            GameData.writeVector(keyLayer.saveState());
            GameData.writeVector(rockLayer.saveState());
            GameData.writeVector(tileLayer.saveState());
            GameData.writeVector(fruitLayer.saveState());
            GameData.writeVector(bonusLayer.saveState());
            GameData.writeVector(enemyLayer.saveState());
            GameData.writeVector(itemLayer.saveState());
            GameData.writeVector(trapLayer.saveState());
            GameData.writeVector(effectLayer.saveState());

            GameData.writeRecord("alienscum.dat", 2);
        }
    }

    public void loadState() {
        // setState must come first, because level selects the config whose geometry tileLayer
        // needs.
        setState(GameData.readIntArray());

        int[] boardState = GameData.readIntArray();
        board.loadState(boardState);

        Vector wall = GameData.readVector();
        wallLayer.loadState(wall);

        Vector keySprites = GameData.readVector();
        keyLayer.loadState(keySprites);

        Vector rockSprites = GameData.readVector();
        rockLayer.loadState(rockSprites);

        LevelData data = GameData.levelConfigs[level];
        int[][][] geometry = data.geometry;
        // These static values are not in the save, so they come back from the level config.
        Unit.speedReload = data.speedReload;

        Alien.moveThreshold = data.moveThreshold;
        Alien.fireThreshold = data.fireThreshold;
        Alien.stepTarget = data.stepTarget;

        Vector tileSprites = GameData.readVector();
        tileLayer.restoreState(tileSprites, geometry);

        Vector fruitSprites = GameData.readVector();
        fruitLayer.loadState(fruitSprites);

        Vector bonusSprites = GameData.readVector();
        bonusLayer.loadState(bonusSprites);

        Vector enemySprites = GameData.readVector();
        enemyLayer.loadState(enemySprites);

        Vector itemSprites = GameData.readVector();
        itemLayer.loadState(itemSprites);

        Vector trapSprites = GameData.readVector();
        trapLayer.loadState(trapSprites);

        Vector effectSprites = GameData.readVector();
        effectLayer.loadState(effectSprites);

        GameData.closeInput();
    }

    /**
     * Slot order must match setState.
     */
    public int[] getState() {
        int[] state = new int[11];
        int index = 0;

        state[index++] = level;
        state[index++] = totalBlocks;
        state[index++] = blocksCleared;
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
        totalBlocks = state[index++];
        blocksCleared = state[index++];
        percent = state[index++];
        bonusTimer = state[index++];
        countingBonus = GameData.isPositive(state[index++]);
        drawFlags = state[index++];
        stepCounter = state[index++];
        scrollOffset = state[index++];
        frameIndex = state[index++];

        // A save is only taken while paused, so drawFlags carries bit 4. Clearing it and setting
        // running makes play go on instead of pausing again.
        running = true;
        drawFlags &= ~4;
    }

    public boolean isSaveAvailable() {
        // True for a game paused in memory or for a stored record.
        return frameWaiting | GameData.hasRecord();
    }

    /**
     * Left-pads value to width with padChar, between prefix and suffix. (7, 2, '0') gives "07" and
     * (42, 3, ' ', "%") gives " 42%". Longer numbers are not cut. The shared buffer is emptied
     * before returning.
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

    /**
     * Clears alive and wakes the game thread so run() can end.
     */
    public void stop() {
        alive = false;
        synchronized (this) {
            this.notify();
        }
    }

    public void reseed() {
        seed = random.nextInt();
    }
}
