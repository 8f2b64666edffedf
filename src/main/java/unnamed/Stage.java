/*
 * Runs the formation of enemy units: five lanes of pooled units plus one reused active alien.
 * Units added by spawn follow scripted paths through moveUnit while their lane is blocked
 * (updateLane), and then the lane becomes a marching row that turns at the edge (stepLane).
 * updateSprites drives one tick of all this, along with the beat counter and a two-phase flash
 * that moves chosen units from lanes 0–3 into lane 4. removeExpired, applyHit and
 * resolveCollisions keep unitCount and the shared static points in step. saveState and
 * restoreState write and read the whole state as a vector of int arrays in a fixed order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Stage extends SpriteManager { 
    /**
     * The single Alien instance, reused instead of a pooled Unit by spawn kind 11 and by restore
     * records whose first value is 11.
     */
    private Alien alien = new Alien(); 
    /**
     * Element order matters: stepLane treats the first or last element as the leader, and
     * insertUnit keeps lane 4 in ascending x. queueUnit picks only from lanes 0–3, and insertUnit
     * adds only to lane 4.
     */
    private Vector lanes[];
    
    /**
     * Null when no alien is in play. It is set by spawn kind 11 and cleared when the alien dies,
     * when its update returns false, or by clearSprites.
     */
    private Alien activeUnit; 
    /**
     * Units flagged 256 that are flashing before they move into lane 4. queueUnit adds them and
     * the flash sequence in updateSprites empties the list.
     */
    private Vector pending; 
    /**
     * The lane being swept by removeExpired, read back by getExplosionKind.
     */
    private int currentLane;
    
    /**
     * Score shared across instances, raised by the health that stage units lose in collisions and
     * zeroed by clearSprites. repaint is set whenever the score changes.
     */
    public static int points;
    public static boolean repaint;

    /**
     * flashing is true from queueUnit until the flash ends. flashPhase true means the first phase
     * (animation 18) and false the second (animation 17). flashTimer counts down the frames of the
     * current phase.
     */
    private boolean flashing;
    private boolean flashPhase;
    private int flashTimer;  

    /**
     * True when element 0 is the leading unit in the direction of travel, so stepLane checks that
     * unit for the edge; false means the last element leads.
     */
    private boolean laneForward[]; 
    /**
     * True while the active unit is still on its spawn path and moved by moveUnit; false once it
     * runs its own update.
     */
    private boolean waiting; 
    /**
     * The tick at which the active unit starts moving, and the number of path ticks it has left.
     */
    private int delay; 
    private int delayCount;
    /**
     * Per-lane counterparts: the tick at which path movement starts and the path ticks left. Both
     * are set by the latest spawn into that lane.
     */
    private int laneDelay[];
    private int laneCount[];
    /**
     * Ticks since reset, compared against delay and laneDelay.
     */
    private int tick;         
    /**
     * True while a lane's units follow their paths (updateLane); false once they march as a row
     * (stepLane).
     */
    private boolean laneBlocked[]; 
    /**
     * Live units, counting the active one. removeExpired returns whether any remain, and
     * restoreState uses the count to know how many unit records to read.
     */
    private int unitCount;
    
    public Stage() { 
        // Fills the pool with 20 units up front; createSprite appends more.
        pool = new Vector(20); 
        
        for (int i=19; i>=0; i--) { 
            pool.addElement(new Unit()); 
        } 
        
        lanes = new Vector[5]; 
        
        for (int i=4; i>=0; i--) { 
            lanes[i] = new Vector(5);
        }

        pending = new Vector(5); 

        laneForward = new boolean[5]; 
        laneBlocked = new boolean[5]; 
        laneDelay = new int[5]; 
        laneCount = new int[5]; 
        repaint = true;
    } 
    
    public void reset() { 
        unitCount = 0; 
        flashing = false;
        flashPhase = false;
        tick = 0;
        waiting = true;
        
        for (int i=4; i>=0; i--) { 
            laneForward[i] = false;
            laneBlocked[i] = true;
        }
        // Lanes 0–3 start in path mode and lane 4 starts marching, the mode that insertUnit's
        // evenly spaced rows need.
        laneBlocked[4] = false;
    } 
    
    /**
     * Moves every unit in a blocked lane one path step once tick reaches laneDelay, and returns
     * false only for an empty lane. All units share laneCount, so they all run out on the same
     * tick. Then each unit gets onHit, fireCount is zeroed and the lane switches to marching.
     */
    public boolean updateLane(int lane) { 
        int drop = 0;
        boolean advance = true;
        
        if (lanes[lane].size()==0) { 
            return false; 
        } 
        
        if (tick >= laneDelay[lane]) { 
            
            Vector units = lanes[lane]; 
            int count = laneCount[lane]; 
            ActorSprite unit;
            
            for (int j=units.size()-1; j>=0;j--) { 
                unit = (ActorSprite)units.elementAt(j); 
                advance = moveUnit(unit, count);
                
                if (!advance) {
                    Unit.fireCount = 0;
                    unit.onHit();
                } 
            } 
            
            // Decremented once per lane tick, not once per unit. For example, count 3 gives three
            // moving ticks, and on the fourth moveUnit returns false.
            laneCount[lane] = count - 1;
            
            if (!advance) { 
                laneBlocked[lane] = false;
                
                if (lanes[lane].size() > 0) {
                    ActorSprite last;
                    ActorSprite first = (ActorSprite)lanes[lane].firstElement();
                    last = (ActorSprite)lanes[lane].lastElement();
                    int direction = first.speed;
                    
                    // Works out which end leads from where the first and last units sit and the
                    // sign of the first unit's speed. For example, if the first unit is left of
                    // the last and its speed is -1, element 0 leads, so laneForward becomes true.
                    if (first.x<last.x) { 
                        laneForward[lane] = direction < 0;
                    } else { 
                        laneForward[lane] = direction >= 0;
                    }
                }
            }
        } 
        return true;
    } 
    
    /**
     * Marches a lane. If the leading unit, chosen by laneForward, is out of bounds, every unit
     * reverses and the other end leads; then each unit updates. Returns false only for an empty
     * lane.
     */
    public boolean stepLane(int lane) { 
        if (lanes[lane].size()==0) { 
            return false;
        }
        
        ActorSprite unit;
        
        if (laneForward[lane]) { 
            unit = (ActorSprite)lanes[lane].firstElement();
        } else { 
            unit = (ActorSprite)lanes[lane].lastElement(); 
        }
        
        // The edge is checked before the updates, so the row turns on the same tick it is found
        // past the edge.
        if (unit.isOutOfBounds()) {
            laneForward[lane] = !laneForward[lane];
            int i;
            Vector units = lanes[lane]; 
            
            for (i=units.size()-1;i>=0; i--) { 
                ((ActorSprite)units.elementAt(i)).reverseDirection();
            } 
        } 
        
        Vector units = lanes[lane]; 
        
        for (int i=units.size()-1; i>=0; i--) { 
            ((ActorSprite)units.elementAt(i)).update();
        }
        
        return true;
    } 
    
    // Each path entry is {steps, dx, dy}; a step count of -1 jumps straight to (dx, dy).
    public boolean moveUnit(ActorSprite unit, int count) { 
        int x = unit.x;
        int y = unit.y;
        int dx = unit.speed;
        int dy = unit.speedY;
        int step = unit.pathStep;
        boolean moving = true;
        
        // Position moves by the velocity set on earlier calls before any new path entry is read,
        // so a newly loaded (dx, dy) takes effect from the next call.
        if (dx != 0 || dy != 0) { 
            x += dx;
            y += dy;
        }
        
        // phase counts the ticks left on the current entry. Loading {3, 2, 0} sets phase to 2; the
        // next three calls each add 2 to x, and the third of them loads the following entry.
        int remaining = unit.phase;
        
        // Once count is used up the unit keeps its current velocity but reads no more entries, and
        // false tells the caller the path phase is over.
        if (count <= 0) { 
            moving = false;
        } else { 
            // A step count of 0 means: keep moving by (dx, dy) with a negative phase until the
            // position equals the next entry's (dx, dy) taken as coordinates. That entry is then
            // skipped and the one after it is loaded.
            if (remaining < 0 && x == unit.path[step][1] && y == unit.path[step][2]) { 
                step++;
                remaining = 0;
            }
            
            if (remaining == 0) { 
                int[][] path = unit.path;
                remaining = path[step][0];
                dx = path[step][1];
                dy = path[step][2];
                step++;
                
                if (remaining == -1) { 
                    remaining = 1;
                    x = dx;
                    y = dy;
                    dx = 0;
                    dy = 0;
                }
                
                if (remaining == 0) { 
                    remaining = -1;
                }
            }
        }
        
        // Phase, pathStep, position and velocity are written back even after count is used up.
        unit.phase = remaining - 1;
        unit.pathStep = step;
        unit.x = x;
        unit.y = y;
        unit.speed = dx;
        unit.speedY = dy;
        unit.animate();
        return moving;
    } 
    
    /**
     * One game tick: advances the clocks, moves the active unit and every lane, steps the beat
     * counter and runs the flash sequence. Returns false only when the active unit's own update
     * returned false on this tick.
     */
    public boolean updateSprites() { 
        boolean advance = true;
        game.reseed();
        Unit.beat++;
        tick++;
        
        // fireCount grows on ticks where the 0xf00 bits of seed are at most speedTick.
        // onUnitRemoved raises speedTick by 256 from time to time, so more seed values pass as
        // units die.
        if ((AlienGame.seed&0xf00)<=Unit.speedTick) { 
            Unit.fireCount++; 
        }
        
        if (activeUnit != null) { 
            if (!waiting) { 
                advance = activeUnit.update(); 
                
                if (!advance) { 
                    activeUnit = null; 
                }
            } else if (tick>=delay) { 
                waiting = moveUnit(activeUnit, delayCount);
                delayCount--; 
                
                if (!waiting) { 
                    activeUnit.onHit(); 
                }
            } 
        } 
        
        // Lanes are updated before the beat mark below is advanced, so Unit.advanceLoop sees the
        // low byte of beat at 80 on the same tick.
        for (int i=4; i>=0; i--) { 
            if (!laneBlocked[i]) { 
                stepLane(i);
            } else { 
                updateLane(i);
            }
        } 
        
        // At a mark (low byte 80), beat moves up 256 and its low byte is cut to 64, so the next
        // mark comes 16 ticks later. Marks fall at 80, 336, 592 and 848, and after the 848 mark
        // beat restarts at 0.
        if (Unit.beat>=0 && (Unit.beat&255)==80) { 
            Unit.beat = Unit.beat + 256; 
            
            if (Unit.beat>=1024) { 
                Unit.beat = 0; 
            } else { 
                Unit.beat = Unit.beat&65344; 
            } 
        } 
        
        if (flashing) { 
            flashTimer--;
            
            if (flashTimer<=0) { 
                // First phase over: pending units switch to animation 17 and move into lane 4, and
                // the timer is set to that animation's length.
                if (flashPhase) { 
                    Unit u;
                    
                    for (int i=pending.size()-1; i>=0; i--) { 
                        u = (Unit)pending.elementAt(i); 
                        u.setAnimation(17);
                        insertUnit(u);
                    }

                    flashTimer = Resources.frameCoords[17].length; 
                    flashPhase = false;
                } else { 
                    // Second phase over: flag 256 is cleared and normal animation restored, which
                    // ends the flash.
                    Unit unit;
                    flashing = false;
                    
                    for (int i=pending.size()-1; i>=0; i--) { 
                        unit = (Unit)pending.elementAt(i);
                        unit.clearFlags(256);
                        unit.restart();
                    }
                    
                    pending.removeAllElements(); 
                } 
            } 
        } 
        
        return advance;
    } 
    
    /**
     * Places a unit in lane 4's row, where neighbours sit 20 apart in ascending x, at the first
     * gap. With units at 40, 60 and 100, index 0 gives 60, which matches; index 1 gives 80, which
     * doesn't, so the unit goes in at index 2 with x 80. With no gap it goes after the last unit.
     * If it would then end past 176, it goes in front at index 0, 100 left of the computed x. It
     * then leaves whichever of lanes 0–3 held it.
     */
    private void insertUnit(Unit unit) {
        Vector lane = lanes[4]; 
        int size = lane.size();
        int x = 0;
        int direction = 0;
        int index = 0;

        for (; index<size; index++) { 
            Unit current = (Unit)lane.elementAt(index);
            x = current.x; 

            // Direction is the first non-zero speed in the row, so the new unit marches with it.
            if (direction==0) { 
                direction = current.speed; 
            }

            if (index+1<size) { 
                x = x + 20; 
                
                if (x != ((Unit)lane.elementAt(index+1)).x) { 
                    index = index + 1; 
                    break; 
                } 
            } else { 
                x = x + 20;
            } 
        } 
        
        // An empty lane keeps the unit's own x and speed.
        if (size==0) { 
            x = unit.x; 
            direction = unit.speed; 
        } else if (x + unit.getWidth() <= 176) {
        } else { 
            index = 0; 
            x = x - 100;
        } 
        
        unit.x = x;
        unit.y = 80;
        unit.speed = direction;
        
        // A unit put at the front becomes element 0, so laneForward is reset to match its
        // direction.
        if (index==0) { 
            laneForward[4] = direction < 0;
        } 
        
        lane.insertElementAt(unit, index); 
        
        for (int laneIndex=0; laneIndex<4; laneIndex++) { 
            if (lanes[laneIndex].removeElement(unit)) {
                break;
            }
        }
    } 
    
    /**
     * Removes dead units and returns whether any remain. The active unit is handled first, with
     * its own explosion and sound. Each lane is then swept by SpriteManager.removeExpired with
     * sprites pointed at it, and the drop in lane size gives how many times onUnitRemoved runs.
     */
    public boolean removeExpired() { 
        if ((activeUnit != null) && (activeUnit.health==0)) { 
            int type = 1;
            
            // The explosion kind records whether the active unit died while still on its spawn
            // path.
            if (waiting) { 
                type = 4; 
            }
            
            game.addExplosion(activeUnit.x, activeUnit.y, type);
            onUnitRemoved(); 
            activeUnit = null;
            GameData.playTrack(4);
        }
        
        int size;
        
        for (int laneIndex=4; laneIndex>=0; laneIndex--) { 
            // getExplosionKind reads currentLane, so it is set before each lane is swept.
            sprites = lanes[laneIndex]; 
            currentLane = laneIndex; 
            size = sprites.size(); 
            super.removeExpired(); 
            
            // One onUnitRemoved per removed unit keeps unitCount and the speed-up counters in
            // step.
            for (size = size - sprites.size(); size>0; size--) { 
                onUnitRemoved(); 
            }
        }
    
        return unitCount > 0;
    } 
    
    /**
     * Bookkeeping for each removed unit. When unitCount drops to 1 while an active unit is
     * present, that unit starts its descent. Every speedReload removals, speedTick rises by 256.
     * If that happens with 8 or 4 units left, mask narrows to 7 or 3, so tryFire compares fewer
     * bits.
     */
    private void onUnitRemoved() { 
        unitCount--; 
        
        if ((unitCount==1) && (activeUnit != null)) { 
            game.reseed(); 
            activeUnit.startDescent(); 
        }
        
        Unit.speedCounter--; 
        
        if (Unit.speedCounter==0) { 
            Unit.speedCounter = Unit.speedReload; 
            Unit.speedTick = Unit.speedTick + 256;
            
            if (unitCount==8) { 
                Unit.mask = 7; 
            } else if (unitCount==4) { 
                Unit.mask = 3; 
            }
        }
    }
    
    /**
     * Adds one unit on a path taken from GameData.levelParts[path]. Kind 11 is the single active
     * unit, which is reused rather than taken from the pool.
     */
    public void spawn(int x, int y, int kind, int lane, int path) { 
        unitCount++; 
        ActorSprite u;
        
        if (kind==11) {
            u = alien; 
            activeUnit = alien;
        } else { 
            Unit unit = (Unit)obtainSprite(); 
            unit.kind = kind; 
            u = unit;
        }
        
        u.reset();
        u.x = x;
        u.y = y; 
        u.path = GameData.levelParts[path].path;
        u.pathStep = GameData.levelParts[path].startFrame;
        u.phase = 0;
        
        if (kind != 11) { 
            // Each spawn into a lane overwrites that lane's delay and count, so all its units
            // share the values of the latest spawn.
            laneDelay[lane] = GameData.levelParts[path].delay; 
            laneCount[lane] = GameData.levelParts[path].count; 
            lanes[lane].addElement(u); 
        } else { 
            delay = GameData.levelParts[path].delay; 
            delayCount = GameData.levelParts[path].count; 
            // A negative beat holds off beat marks, which need beat >= 0, for delayCount ticks.
            Unit.beat = -delayCount; 
        } 
    }
    
    /**
     * Draws the active unit first, then each lane from 4 down to 0 by pointing the inherited
     * sprites at it, so lane 0 is drawn last.
     */
    public void drawSprites(Graphics g) { 
        if (activeUnit != null) { 
            activeUnit.draw(g);
        }
        
        for (int i=4; i>=0; i--) { 
            sprites = lanes[i]; 
            super.drawSprites(g); 
        }
    } 
    
    public Sprite createSprite() { 
        Unit unit = new Unit(); 
        pool.addElement(unit); 
        return unit; 
    }
    
    /**
     * Units removed from a lane still in path mode get kind 4 and those from a marching lane get
     * kind 1, like the active unit's rule in removeExpired.
     */
    public int getExplosionKind() { 
        if (laneBlocked[currentLane]) { 
            return 4; 
        }
        return 1; 
    } 
    
    /**
     * Called from Unit.advanceLoop with the calling unit as src. While fewer than five units are
     * pending or in lane 4, it picks a start position from seed and scans forward through lanes
     * 0–3 for the first unit that is neither src nor already flagged 256. That unit is flagged,
     * starts animation 18 and joins pending, and the flash restarts in its first phase.
     */
    public void queueUnit(Unit src) { 
        Unit candidate = null;
        int lane;
        
        if (pending.size() + lanes[4].size() < 5) { 
            // seed & 31 is brought below 20, then split into a lane 0–3 and a position 0–4; for
            // example 27 becomes 7, which is lane 1, position 2. A position past the lane's end is
            // clamped to its last unit, or to 0 when the lane is empty.
            int pick = AlienGame.seed & 31;
            
            while (pick>=20) { 
                pick = pick - 20; 
            }
            
            lane = pick / 5;
            pick = pick - lane*5; 
            int laneSize = lanes[lane].size();
            int advance;
            
            if (laneSize > pick) { 
                advance = pick; 
            } else { 
                pick = laneSize - 1;
                
                if (pick < 0) { 
                    pick = 0;
                }
                
                advance = pick;
            }
            
            int laneIdx = lane; 
            // Scanning starts just after the chosen position, so the chosen unit itself is checked
            // last. Lanes wrap from 3 back to 0.
            int idx = advance + 1;
            
            if (idx>=laneSize) { 
                laneIdx = laneIdx + 1; 
                idx = 0; 
                
                if (laneIdx>=4) { 
                    laneIdx = 0;
                }
                
                laneSize = lanes[laneIdx].size();
            }
            
            boolean cont = true; 
            
            while (cont) { 
                while (idx < laneSize) { 
                    candidate = (Unit)lanes[laneIdx].elementAt(idx);
                    
                    if ((candidate==src) || ((candidate.getFlags()&256)>0)) { 
                        // Back at the start without an eligible unit, so nothing is queued.
                        if ((laneIdx==lane) && (idx==advance)) { 
                            candidate = null; 
                            cont = false; 
                            break; 
                        }
                        
                        idx++;  
                        continue; 
                    }
                    
                    cont = false; 
                    break; 
                }
                

                // A lane is exhausted, so move to the next, unless this is the empty start lane
                // reached again, meaning every lane was tried. This block also runs after a unit
                // is found, but cont is already false, so the loop ends with candidate kept.
                if ((laneSize!=0) || (laneIdx!=lane) || (idx != advance)) { 
                    idx = 0;
                    laneIdx = laneIdx + 1; 
                    
                    if (laneIdx>=4) { 
                        laneIdx = 0;
                    } 
                    
                    laneSize = lanes[laneIdx].size();
                    continue;
                }
                
                candidate = null;
                cont = false;
                break;
            } 

            if (candidate==null) { 
                return; 
            } 

            flashing = true; 
            candidate.addFlags(256); 
            candidate.setAnimation(18); 
            flashTimer = Resources.frameCoords[18].length; 
            pending.addElement(candidate); 
            flashPhase = true; 
            game.reseed(); 
        }
    }
    
    /**
     * Runs applyHit for each entry, last to first.
     */
    public void applyHits(Vector list) { 
        Enemy e;
        
        for (int i=list.size()-1; i>=0; i--) { 
            e = (Enemy)list.elementAt(i); 
            applyHit(e);
        }
    } 
    
    /**
     * Plays one enemy against the active unit, then against lane units from lane 4 down, and stops
     * once the enemy's displayHealth is used up. In each collision both sides are damaged by the
     * other's displayHealth, and points rise by the health the stage unit lost.
     */
    public void applyHit(Enemy enemy) { 
        int d1;
        int d2;
        int gained;
        
        if (enemy.displayHealth > 0) { 
            if (activeUnit != null) { 
                if (activeUnit.collidesWith(enemy)) { 
                    d1 = enemy.displayHealth;
                    d2 = activeUnit.health;
                    enemy.takeHit(activeUnit.displayHealth);
                    activeUnit.damage(d1);
                    gained = d2 - activeUnit.health; 
                    
                    if (gained > 0) { 
                        points = points + gained; 
                        repaint = true;
                    }
                } 
            } 

            if (enemy.displayHealth > 0) {
                for (int lane=4; lane>=0; lane--) { 
                    Vector units = lanes[lane]; 
                    Sprite target;

                    for (int i=units.size()-1; i>=0; i--) { 
                        target = (Sprite)units.elementAt(i);
                        
                        if (target.collidesWith(enemy)) { 
                            d1 = enemy.displayHealth;
                            d2 = target.health;
                            enemy.takeHit(target.displayHealth);
                            target.damage(d1);
                            gained = d2 - target.health; 
                            
                            if (gained > 0) { 
                                points = points + gained; 
                                repaint = true;
                            }

                            if (enemy.displayHealth <= 0) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    } 
    
    /**
     * The same exchange for a general sprite, except that the lane pass goes through
     * applyDamageToLane, which skips units flagged 256, and stops when the sprite's health reaches
     * 0.
     */
    public void resolveCollisions(Sprite sprite) { 
        if (activeUnit != null && activeUnit.collidesWith(sprite)) { 
            int d1 = sprite.displayHealth;
            int d2 = activeUnit.health;
            sprite.damage(activeUnit.displayHealth);
            activeUnit.damage(d1);
            int gained = d2 - activeUnit.health; 
            
            if (gained > 0) { 
                points = points + gained; 
                repaint = true; 
            }
        } 

        for (int lane=4; (lane>=0) && (sprite.health>0); lane--) { 
            applyDamageToLane(lane, sprite);
        } 
    }

    /**
     * Exchanges damage between a sprite and each colliding unit in one lane that is not flagged
     * 256. Points rise by the unit's health loss, and the scan stops once the sprite's health is 0
     * or below.
     */
    public void applyDamageToLane(int lane, Sprite sprite) { 
        Vector lv = lanes[lane];
        int d1;
        int d2;
        int dmg; 
        Unit enemy;

        for (int i=lv.size()-1; i>=0; i--) { 
            enemy = (Unit)lv.elementAt(i);
            
            if (((enemy.getFlags()&256)==0) && (enemy.collidesWith(sprite))) { 
                d1 = enemy.health;
                d2 = sprite.displayHealth;
                sprite.damage(enemy.displayHealth);
                enemy.damage(d2);
                dmg = d1 - enemy.health; 
                
                if (dmg > 0) { 
                    points = points + dmg; 
                    repaint = true;
                } 
                
                if (sprite.health <= 0) {
                    break;
                }
            }
        }
    } 
    
    /**
     * Passes through to the active unit's timers, if there is an active unit.
     */
    public void pauseUnit() {
        if (activeUnit != null) {
            activeUnit.clearTimers();
        }
    }
    
    public void resumeUnit() {
        if (activeUnit != null) {
            activeUnit.resumeTimers();
        }
    }
    
    /**
     * Builds the save vector in this order: nine scalar fields, the Unit globals, laneForward
     * twice, laneBlocked, laneDelay, laneCount, the active unit's record (empty if none), then one
     * record per lane unit from lane 0 to 4. restoreState reads it back in exactly this order, so
     * the two must change together.
     */
    public Vector saveState() { 
        int[] state;
        int[] forward;
        int[] blocked;
        Vector data = new Vector(unitCount + 7);
        int forwardIdx = 0;
        int blockedIdx = 0;
        int stateIdx = 0;
        state = new int[9];
        state[stateIdx++] = points;
        state[stateIdx++] = flashTimer;
        state[stateIdx++] = delay;
        state[stateIdx++] = delayCount;
        state[stateIdx++] = tick;
        state[stateIdx++] = unitCount;
        state[stateIdx++] = GameData.boolToInt(flashing);
        state[stateIdx++] = GameData.boolToInt(flashPhase);
        state[stateIdx++] = GameData.boolToInt(waiting);
        data.addElement(state); 
        data.addElement(Unit.saveGlobals());
        forward = new int[5]; 
        
        for (int i=0; i<5; i++) { 
            forward[i] = GameData.boolToInt(laneForward[i]); 
        }
        
        data.addElement(forward); 
        forward = new int[5]; 
        
        for (int i=0; i<5; i++) { 
            forward[forwardIdx++] = GameData.boolToInt(laneForward[i]); 
        } 
        
        data.addElement(forward); 
        blocked = new int[5]; 

        for (int i=0; i<5; i++) { 
            blocked[blockedIdx++] = GameData.boolToInt(laneBlocked[i]);
        }
        
        data.addElement(blocked); 
        data.addElement(laneDelay); 
        data.addElement(laneCount); 
        
        if (activeUnit != null) { 
            state = activeUnit.saveState();
        } else { 
            state = new int[0]; 
        }
        
        data.addElement(state); 

        for (int lane=0; lane<5; lane++) {
            int laneSize = lanes[lane].size(); 
            
            for (int j=0; j<laneSize; j++) { 
                data.addElement(((ActorSprite)lanes[lane].elementAt(j)).saveState(lane)); 
            }
        }
        
        return data;
    }
    
    /**
     * Reads the saveState vector in the same order. rows supplies a path index for each lane.
     */
    public void restoreState(Vector data, int[][][] rows) { 
        int di = 0; 
        int si = 0; 
        int[] arr = (int[])data.elementAt(di++); 
        points = arr[si++]; 
        flashTimer = arr[si++]; 
        delay = arr[si++]; 
        delayCount = arr[si++]; 
        tick = arr[si++]; 
        unitCount = arr[si++]; 
        flashing = GameData.isPositive(arr[si++]); 
        flashPhase = GameData.isPositive(arr[si++]); 
        waiting = GameData.isPositive(arr[si++]); 
        Unit.loadGlobals((int[])data.elementAt(di++)); 
        arr = (int[])data.elementAt(di++); 
        
        for (int lane=0; lane<5; lane++) { 
            laneForward[lane] = GameData.isPositive(arr[lane]);
        } 
        
        arr = (int[])data.elementAt(di++); 
        
        for (int lane=0; lane<5; lane++) { 
            laneForward[lane] = GameData.isPositive(arr[lane]);
        } 

        arr = (int[])data.elementAt(di++); 
        
        for (int lane=0; lane<5; lane++) { 
            laneBlocked[lane] = GameData.isPositive(arr[lane]);
        } 
        
        laneDelay = (int[])data.elementAt(di++); 
        laneCount = (int[])data.elementAt(di++); 
        // unitCount includes the active unit, so its record is subtracted here.
        int count = unitCount; 
        // An empty record means there is no active unit.
        arr = (int[])data.elementAt(di++); 
        
        if (arr.length==0) { 
            activeUnit = null; 
        } else { 
            restoreUnit(arr, rows); 
            count--; 
        }
        
        for (int i=0; i<count; i++) { 
            arr = (int[])data.elementAt(di++); 
            restoreUnit(arr, rows);
        }
    }

    /**
     * Restores one record. A first value of 11 means the active alien; otherwise the first value
     * is the lane the unit joins, which is why si starts at 1. During a flash, flagged units go
     * back into pending.
     */
    public void restoreUnit(int[] arr, int[][][] rows) { 
        int si = 1; 
        ActorSprite u;
        int lane;
        
        if (arr[0]==11) { 
            u = activeUnit = alien;
            si = activeUnit.restoreState(arr, si); 
            lane = 4;
        } else { 
            Unit unit = (Unit)obtainSprite(); 
            si = unit.loadFrom(arr, si); 
            u = unit; 
            lane = arr[0]; 
            lanes[lane].addElement(unit); 
            
            if (flashing) { 
                enqueuePending(unit); 
            } 
        } 
        
        // Path data is not saved. The spawn path is looked up through rows by lane, using lane 4
        // for the active unit.
        u.path = GameData.levelParts[rows[lane][1][0]].path;
    } 
    
    /**
     * Only units flagged 256 are re-added. Their animation follows the current flash phase without
     * resetting the frame. pending stays in ascending x, with an equal x placed after existing
     * entries.
     */
    public void enqueuePending(Unit unit) { 
        if ((unit.getFlags()&256)!=0) { 
            int animation = 17; 
            
            if (flashPhase) { 
                animation = 18; 
            } 
            
            unit.setAnimationNoReset(animation); 
            int i;
            int size = pending.size();
            
            for (i=0; i<size; i++) { 
                ActorSprite pUnit = (ActorSprite)pending.elementAt(i); 
                
                if (unit.x < pUnit.x) { 
                    pending.insertElementAt(unit, i); 
                    break; 
                }
            }
            
            if (i == size) { 
                pending.addElement(unit); 
            } 
        } 
    } 
    
    /**
     * Empties every lane through SpriteManager.clearSprites, drops pending and the active unit,
     * and zeroes the score.
     */
    public void clearSprites() { 
        for (int i=4; i>=0; i--) { 
            sprites = lanes[i];
            super.clearSprites();
        } 
        
        pending.removeAllElements(); 
        activeUnit = null; 
        points = 0;
        repaint = true;
    } 
}
