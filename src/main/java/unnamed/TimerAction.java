/*
 * A timer task that, when run, either passes its stored value to an Alien's onTaskFired or calls a
 * HighScoreScreen's onTick, depending on which constructor built it.
 */
package unnamed;

import java.util.TimerTask;

public class TimerAction extends TimerTask { 
    private Alien target; 
    private int value; 
    private int mode; 
    private HighScoreScreen callback;
    
    public TimerAction(Alien target, int value) { 
        this.target = target; 
        this.value = value; 
        mode = 0; 
    } 
    
    public TimerAction(HighScoreScreen callback) { 
        this.callback = callback; 
        mode = 1; 
    } 
    
    public void run() { 
        if (mode==0) { 
            target.onTaskFired(value); 
        } else { 
            callback.onTick(); 
        } 
    } 
}
