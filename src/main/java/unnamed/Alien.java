/*
 * Runs one enemy sprite as a state machine on bits of flags: 8 bounces sideways, 16 patrols, 64
 * descends and 32 flies off screen, with bits 1, 2 and 4 gating which shots it may fire. Two
 * TimerAction tasks on GameData.timer move it between stages: task 1 fires 46000 ms after reset
 * and task 2 fires 20000 ms after startDescent, both landing in onTaskFired. The static fields are
 * shared by every Alien, so one alien's descents, timer reloads and save restores change them for
 * all. clearTimers and resumeTimers pause and resume the tasks by remaining time, and saveState
 * and restoreState rely on that to carry pending tasks across a save.
 */
package unnamed;

public class Alien extends ActorSprite {

    /**
     * Number of looping animation frames; the index equal to frameCount itself is the hit frame
     * that animate shows once when flag 128 is set.
     */
    private int frameCount;//总帧数
    public static int moveThreshold;//普通移动阈值
    public static int fireThreshold;//单排攻击阈值
    /**
     * One countdown shared by all aliens and decremented in each alien's update, so with several
     * aliens it runs down once per alien per frame, and whichever alien takes it to zero or below
     * gets the chance to fire.
     */
    public static int moveTimer;//移动计时
    /**
     * Mask applied to the seed when moveTimer is reloaded; each tightening step (x >> 1) | 1
     * shrinks it, e.g. 31, 15, 7, so the wait between shots gets shorter.
     */
    public static int speedBits;//移动速度
    /**
     * The spawnPickup call count on which the guaranteed type 4 pickup drops.
     */
    public static int stepTarget;
    /**
     * Shared descents left; startDescent and patrol each use one when they start a descent.
     */
    public static int pendingCount;//剩余下降次数
    private int stepCount;
    private TimerAction moveTask;//移动计时器
    /**
     * Remaining milliseconds saved by clearTimers; -1 means no task is waiting to be rescheduled,
     * and the same holds for dropDelay.
     */
    private int moveDelay;//移动延迟
    private TimerAction dropTask;
    private int dropDelay;//下降延迟
    private int phaseCounter;//阶段计数器
    private int turnCount;//转向计数
    private int extra;

    public Alien() {
        // Type 6 selects this sprite's row in Resources.frameBounds, whose entry 0 is the width
        // used in the edge checks.
        type = 6;
        frameCount = 7;
    }

    public void reset() {//基本初始化函数
        resetCounters();
        // Both tasks are cancelled so that a reset alien keeps no callback from its previous run.
        if (moveTask != null) {
            moveTask.cancel();
            moveTask = null;
        }

        if (dropTask != null) {
            dropTask.cancel();
            dropTask = null;
        }
        health = 60;//血量
        displayHealth = 60;//显示血量
        speed = 0;
        frame = 0;
        damage = 0;
        moveDelay = -1;//移动延迟
        dropDelay = -1;
        // Flag 8 alone starts the alien in the bouncing state, with firing bits clear.
        flags = 8;
        // Starts at half the masked seed, e.g. seed & speedBits = 14 gives 7 frames.
        moveTimer = (AlienGame.seed & speedBits) >> 1;
        stepCount = 0;
        moveTask = new TimerAction(this, 1);
        GameData.timer.schedule(moveTask, 46000L);
    }

    public boolean update() {//每帧更新，返回false表示已飞出屏幕
        boolean canUpdate = true;
        moveTimer--;
        // Only the first set state among 8, 16, 32 and 64 runs, in that order.
        if ((flags & 8) != 0) {
            bounceOffEdges();
        } else if ((flags & 16) != 0) {
            patrol();
        } else if ((flags & 32) != 0) {
            int frameWidth = Resources.frameBounds[type][0];
            // Exit state: the alien keeps moving at speed, and update returns false once any part
            // of it leaves the 0 to 176 span.
            if ((x += speed) < 0 || x + frameWidth > 176) {
                canUpdate = false;
            }
        } else if ((flags & 64) != 0) {
            // Descent moves 2 px a frame; after 10 frames (20 px) the alien switches to patrol,
            // clears bit 2 and tightens speedBits.
            y += 2;
            phaseCounter++;
            if (phaseCounter == 10) {
                phaseCounter = 0;
                flags &= -65;
                flags |= 16;
                flags &= -3;
                speedBits = (speedBits >> 1) | 1;
            }

            // While descending, it drops a kind 2 shot on every frame that alien bombs are under
            // fireThreshold.
            if (world.getAlienBombCount() < fireThreshold) {
                world.addShot(x, y + 16, 2);
            }
        }

        animate();
        int seedValue = AlienGame.seed;
        if (moveTimer <= 0) {
            moveTimer = seedValue & speedBits;
            if ((flags & 1) != 0) {
                // The kind 2 bomb is used only on a 1-in-4 seed, with alien bombs below
                // fireThreshold and flag 2 set.
                if ((seedValue & 3) != 0 || world.getAlienBombCount() >= fireThreshold || (flags & 2) == 0) {
                    // Sideways shot starts 12 px behind the direction of travel, and the direction
                    // argument is true when moving right.
                    if (world.getCrawlerCount() < moveThreshold) {
                        boolean direction;
                        int shotX;
                        if (speed > 0) {
                            shotX = x - 12;
                            direction = true;
                        } else {
                            shotX = x + 12;
                            direction = false;
                        }

                        world.addShotFacing(shotX, y, direction, 1);
                        GameData.playTrack(1);
                    } else if ((flags & 4) != 0) {
                        world.addShot(x, y + 16, 0);
                        GameData.playTrack(1);
                    }
                } else {
                    world.addShot(x, y + 16, 2);
                }
            }
        }

        return canUpdate;
    }

    //动画帧
    public void animate() {
        // The inherited damage field serves as the frame counter, cycling 0 to frameCount-1 (0 to
        // 6).
        damage++;
        if (damage >= frameCount) {
            damage = 0;
        }

        // The hit frame shows for one call only, because bit 128 is cleared here.
        if ((flags & 128) == 0) {
            frame = damage;
        } else {
            flags &= -129;
            frame = frameCount;
        }
    }

    public void bounceOffEdges() {//移动并来回转向
        int frameWidth = Resources.frameBounds[type][0];
        // On crossing an edge the speed flips and x steps back by twice the new speed, e.g. x 2,
        // speed -3 gives x -1, then speed 3 and x 5.
        if ((x += speed) <= 0 || x + frameWidth >= 176) {
            speed = -speed;
            x += speed << 1;
            turnCount = 0;
        }

    }

    public void patrol() {//巡逻
        // Reseeding first gives each patrol step a fresh seed.
        world.reseed();
        int seedValue = AlienGame.seed;
        // A 1-in-32 seed starts another descent while any remain; otherwise a seed under 3 of 128
        // reverses direction, at most twice until the next edge bounce resets turnCount.
        if (pendingCount > 0 && (seedValue & 31) == 0) {
            flags |= 64;
            flags |= 2;
            flags &= -17;
            phaseCounter = 0;
            --pendingCount;
        } else if ((seedValue & 127) < 3 && turnCount < 2) {
            ++turnCount;
            speed = -speed;
        }

        bounceOffEdges();
    }

    public void damage(int amount) {//被打
        int oldHealth = health;
        // Health is read before and after super.damage so the loss can be counted in tens.
        super.damage(amount);
        int count;
        // One spawnPickup call is made per full 10 health lost, and the remainder is dropped. For
        // example, 60 to 35 gives 2 calls. Only the last call passes false.
        for (count = (oldHealth - health) / 10; count > 0; --count) {
            spawnPickup(count > 1);
        }

    }

    public void startDescent() {
        // Bouncing ends here: the alien descends if descents remain, otherwise it patrols without
        // bit 2.
        flags &= -9;
        if (pendingCount > 0) {
            flags |= 64;
            flags |= 2;
            phaseCounter = 0;
            --pendingCount;
        } else {
            flags |= 16;
            flags &= -3;
        }
        // Task 2 ends the descent or patrol after 20000 ms.
        dropTask = new TimerAction(this, 2);
        GameData.timer.schedule(dropTask, 20000L);
    }

    public void onTaskFired(int taskId) {//定时任务回调
        if (taskId == 1) {
            moveTask.cancel();
            moveTask = null;
            // Task 1 tightens the shared fire interval and enables downward shots.
            speedBits = (speedBits >> 1) | 1;
            flags |= 4;
        } else {
            // Task 2 clears patrol, descent and fire bits and sets exit, and the speed grows
            // fourfold, e.g. 2 becomes 8, until update reports the alien off screen.
            dropTask.cancel();
            dropTask = null;
            flags &= -17;
            flags &= -65;
            flags &= -2;
            flags |= 32;
            speed <<= 2;
        }
    }

    public void spawnPickup(boolean scatter) {
        int rand = AlienGame.seed;
        int offsetX = 0, offsetY = 0;
        ++stepCount;
        // Every call advances stepCount. Before stepTarget, an odd seed drops nothing. On the
        // stepTarget call, a type 4 pickup always drops.
        if (stepCount != stepTarget && (rand & 1) != 0) {
            world.reseed();
            return;
        }

        if (scatter) {
            // Offsets run from -7 to 8, taken from seed bits 8 to 11 and 4 to 7.
            offsetX = (rand >> 8 & 15) - 7;
            offsetY = (rand >> 4 & 15) - 7;
        }

        int pickupX = offsetX + x;
        int pickupY = offsetY + (y + 12);
        // roll takes seed bits 1 to 4, giving 0 to 15.
        int roll = rand >> 1 & 15;
        // roll 5 gives type 1, roll 13 gives 2 + 1 = 3, and the stepTarget call gives 4.
        int pickupType = stepCount != stepTarget ? (roll < 12 ? roll & 1 : 2 + (roll & 1)) : 4;
        // The downgrades chain: type 3 can become 2 here and then 0 or 1 below, e.g. roll 13 with
        // both limits reached yields type 1.
        if (pickupType == 3 && Player2.maxSpeed == 6) {
            pickupType = 2;
        }

        if (pickupType == 2 && Player2.rockets == 3) {
            pickupType = roll & 1;
        }

        world.addPickup(pickupX, pickupY, pickupType);
        // Both exits reseed, so the next call sees a new seed.
        world.reseed();
    }

    public void clearTimers() {//暂停定时任务，记下剩余时间
        long now = System.currentTimeMillis();
        if (moveTask != null) {
            // Remaining milliseconds until the task was due, kept so resumeTimers can reschedule
            // it.
            moveDelay = ((int) (moveTask.scheduledExecutionTime() - now));
            moveTask.cancel();
            moveTask = null;
        }

        if (dropTask != null) {
            dropDelay = ((int) (dropTask.scheduledExecutionTime() - now));
            dropTask.cancel();
            dropTask = null;
        }

    }

    public void resumeTimers() {//重启定时任务
        // The delay is reset to -1 after rescheduling, so a second call does nothing.
        if (moveDelay >= 0) {
            moveTask = new TimerAction(this, 1);
            GameData.timer.schedule(moveTask, moveDelay);
            moveDelay = -1;
        }

        if (dropDelay >= 0) {
            dropTask = new TimerAction(this, 2);
            GameData.timer.schedule(dropTask, dropDelay);
            dropDelay = -1;
        }

    }

    public void onHit() {
        // A hit slows the alien to 2 px a frame while keeping its direction, and sets bits 1 and
        // 2, which allow firing and the kind 2 bomb.
        if (speed > 0) {
            speed = 2;
        } else {
            speed = -2;
        }
        flags |= 3;
    }

    public int[] saveState() {
        // Slot 0 holds the tag 11; the fields after super's data must stay in the order
        // restoreState reads them.
        int[] saveData = new int[21];
        int index = 0;
        saveData[index++] = 11;
        index = super.writeState(saveData, index);
        saveData[index++] = moveTimer;
        saveData[index++] = speedBits;
        saveData[index++] = pendingCount;
        saveData[index++] = stepCount;
        saveData[index++] = moveDelay;
        saveData[index++] = dropDelay;
        saveData[index++] = phaseCounter;
        saveData[index++] = turnCount;
        saveData[index++] = extra;
        return saveData;
    }

    public int restoreState(int[] saveData, int offset) {
        // Reads from offset in saveState's order; the static fields restored here apply to every
        // alien, and pending tasks are then rescheduled from the saved delays.
        int index = super.readState(saveData, offset);
        moveTimer = saveData[index++];
        speedBits = saveData[index++];
        pendingCount = saveData[index++];
        stepCount = saveData[index++];
        moveDelay = saveData[index++];
        dropDelay = saveData[index++];
        phaseCounter = saveData[index++];
        turnCount = saveData[index++];
        extra = saveData[index++];
        resumeTimers();
        return index;
    }
}
