/*
 * A lane unit of a given kind (1–10) driven by Stage. Stage calls update, animate and onHit on it,
 * and the unit calls back into its world for queueUnit, addShot and the shot count. Static fields
 * hold state shared by all units, such as fire odds, the beat and a frame counter; Stage adjusts
 * them and saveGlobals and loadGlobals store them. Kind 10 loops a frame window that moves up on
 * each beat mark, while other kinds alternate two frames.
 */
package unnamed;

public class Unit extends ActorSprite { 
    /**
     * Cap on the world's unit shots, checked in tryFire.
     */
    public static int hitRange; 
    public static int speedTick; 
    public static int speedReload; 
    public static int speedCounter; 
    /**
     * Low bits of seed and frameCounter compared in tryFire; Stage narrows this to 7 or 3.
     */
    public static int mask; 
    /**
     * Shot allowance shared by all units. Stage raises it on qualifying ticks, tryFire matches
     * spend it, and it is zeroed when a lane leaves path mode.
     */
    public static int fireCount; 
    public static int frameCounter; 
    /**
     * Beat clock advanced by Stage; a mark is any non-negative value whose low byte is 80.
     */
    public static int beat;
    
    /**
     * Indexed by kind-1, so kind runs 1–10. frameDelays has nine entries and is read only for
     * kinds other than 10.
     */
    private static final byte startHealth[] = { 10, 10, 10, 20, 20, 20, 30, 30, 30, 20 }; 
    private static final byte frameDelays[] = { 4, 4, 4, 4, 4, 4, 4, 4, 4 }; 
    
    public int kind;
    
    /**
     * cycleLength is the frame shown while flag 128 is set; loopStart and loopEnd bound the frame
     * window of kind 10.
     */
    private int cycleLength; 
    private int frameCountdown; 
    private int loopStart; 
    private int loopEnd;
    
    public void reset() { 
        resetCounters(); 
        frame = 0; 
        // Here damage holds the current position in the animation cycle.
        damage = 0; 
        health = startHealth[kind-1]; 
        displayHealth = health; 
        speed = 0; 
        flags = 8; 
        
        if (kind==10) { 
            loopStart = 0; 
            loopEnd = 3; 
            type = 16; 
            cycleLength = 12; 
        } else { 
            type = kind+6; 
            frameCountdown = frameDelays[kind-1]; 
            cycleLength = 2; 
        } 
    } 
    
    /**
     * Moves by speed on each call. Kind 10 always animates, and fires unless flagged 256. Other
     * kinds flagged 256 only step the frame of their flash animation. Always returns true.
     */
    public boolean update() { 
        frameCounter++; 
        x += speed; 
        
        if (kind==10) { 
            animate(); 
            
            if ((flags&256)==0) { 
                tryFire(); 
            } 
            
            return true; 
        } 
        
        if ((flags&256)!=0) { 
            frame++; 
            return true; 
        } 
        
        animate(); 
        tryFire(); 
        return true; 
    } 
    
    /**
     * Other kinds flip damage between 0 and 1 every frameDelays calls (4). Flag 128 shows frame
     * cycleLength once and then clears itself.
     */
    public void animate() { 
        if (kind==10) { 
            advanceLoop(); 
        } else { 
            frameCountdown--; 
            
            if (frameCountdown<=0) { 
                frameCountdown = frameDelays[kind-1]; damage = damage + 1; 
                
                if (damage >= cycleLength) { 
                    damage = 0; 
                } 
            } 
            
            if ((flags&128)==0) { 
                frame = damage; 
            } else { 
                flags = flags&~128; 
                frame = cycleLength; 
            }
        }
    }

    /**
     * Loops frames within [loopStart, loopEnd), and each beat mark moves the window up three. The
     * sequence is 0–3, 3–6, 6–9, 9–12, then it wraps to 0–3 after showing frame 12 and calling
     * queueUnit.
     */
    public void advanceLoop() { 
        damage = damage + 1; 

        if (damage>=loopEnd) { 
            damage = loopStart;
        } 
        
        if ((beat>=0) && ((beat&255)==80)) { 
            loopStart = loopEnd; 
            loopEnd = loopEnd+3; 
            damage = loopStart; 
            
            if (damage >= cycleLength) { 
                loopEnd = loopStart = 0; 
                loopEnd += 3; 
                damage = cycleLength; 
                world.queueUnit(this); 
            } 
        } 
        
        // When flagged 256, the flash animation plays frame by frame instead.
        if ((flags&256)!=0) { 
            frame++; 
        } else if ((flags&128)==0) { 
            frame = damage; 
        } else { 
            flags = flags&~128; 
            frame = cycleLength; 
        }
    } 
   
    public void tryFire() { 
        // A match spends fireCount even when no shot drops. Only units with flag 1, which onHit
        // sets, drop shots, and only while the world holds fewer than hitRange.
        if (((AlienGame.seed&mask) == (frameCounter&mask)) && (fireCount>0)) { 
            fireCount--; 
            
            if (((flags&1)!=0) && (world.getUnitShotCount()<hitRange)) { 
                world.addShot(x, y+12, 4); 
            } 
        } 
    } 
    
    public void setAnimation(int type) { 
        this.type = type; 
        frame = 0; 
    } 
    
    public void setAnimationNoReset(int type) { 
        this.type = type; 
    } 
    
    /**
     * Restores normal animation after a flash. Kind 10 keeps damage, so its loop resumes where it
     * was.
     */
    public void restart() { 
        if (kind==10) { 
            type = 16; 
            cycleLength = 12; 
            frame = damage; 
        } else { 
            cycleLength = 2; 
            type = kind+6; 
            frame = 0; 
            damage = 0; 
            frameCountdown = frameDelays[kind-1]; 
        } 
    } 
    
    /**
     * Keeps the direction but sets speed to 1 or -1, with zero becoming -1. Flag 1 lets tryFire
     * drop shots.
     */
    public void onHit() { 
        if (speed > 0) { 
            speed = 1; 
        } else { 
            speed = -1; 
        } 
        flags |= 1; 
    } 
    
    /**
     * Record layout: lane, the ActorSprite fields from writeState, then kind, frameCountdown,
     * loopStart and loopEnd. loadFrom reads it from index 1 in the same order.
     */
    public int[] saveState(int lane) { 
        int[] data = new int[17]; 
        int di = 0; 
        data[di++] = lane; 
        di = super.writeState(data, di); 
        data[di++] = kind; 
        data[di++] = frameCountdown; 
        data[di++] = loopStart; 
        data[di++] = loopEnd; 
        return data; 
    } 
    
    public int loadFrom(int[] arr, int si) { 
        si = super.readState(arr, si); 
        kind = arr[si++]; 
        frameCountdown = arr[si++]; 
        loopStart = arr[si++];
        loopEnd = arr[si++];
        
        // type and cycleLength are set from kind after reading, which overrides any flash
        // animation; Stage.enqueuePending sets that animation again.
        if (kind==10) { 
            type = 16; 
            cycleLength = 12; 
        } else { 
            type = kind+6; 
            cycleLength = 2; 
        } 
        
        return si; 
    } 
    
    /**
     * The order must match loadGlobals.
     */
    public static int[] saveGlobals() { 
        int[] data = new int[7]; 
        int si = 0; 
        data[si++] = hitRange; 
        data[si++] = speedTick; 
        data[si++] = speedCounter; 
        data[si++] = mask; 
        data[si++] = fireCount; 
        data[si++] = frameCounter; 
        data[si++] = beat; 
        return data;
    } 
    
    public static void loadGlobals(int[] arr) { 
        int si = 0; 
        hitRange = arr[si++]; 
        speedTick = arr[si++]; 
        speedCounter = arr[si++]; 
        mask = arr[si++]; 
        fireCount = arr[si++]; 
        frameCounter = arr[si++]; 
        beat = arr[si++]; 
    }
}
