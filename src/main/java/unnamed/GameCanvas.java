/*
 * Hosts the game on one Canvas that forwards paint and key events to whichever Layer is current:
 * the game, the options menu or the high score screen. init loads settings, text and scores,
 * builds the shared Pause, Resume and Back commands and shows the menu. switchTo, commandAction
 * and the show and hide callbacks keep the visible commands in step with the current layer and the
 * game's pause state. startLoop starts the game thread, the shared GameData.timer and the images
 * on first use, and saveAndStop writes game, scores and settings.
 */
package unnamed;

import com.sonyericsson.app.game.alienscum.AlienScumMidlet;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements CommandListener {

   private AlienGame game;
   /**
    * Layer that receives paint and key events.
    */
   private Layer current;
   private Thread thread;
   private Command pauseCommand;
   private Command resumeCommand;
   private Command backCommand;
   public HighScoreScreen scoreScreen;
   private OptionsMenu menuScreen;
   private AlienScumMidlet midlet;
   private Display display;
   public int lastLanguage;
   private boolean firstRun;
   /**
    * Guards the one-time creation of GameData.timer and the image load.
    */
   private boolean timerStarted;

   public GameCanvas(AlienScumMidlet midlet, Display display) {
      this.midlet = midlet;
      this.display = display;
      timerStarted = false;
   }

    public void init() {//初始化游戏
        // Text must be loaded before loadLines, buildForm and buildCommands, which read
        // GameData.textLines; any exception stops the remaining steps without a message.
        try {
            menuScreen = new OptionsMenu(this);
            firstRun = menuScreen.loadSettings();
            GameData.loadText();
            GameData.ensureRecordStore("alienscum.dat");
            menuScreen.loadLines();
            menuScreen.buildForm();
            scoreScreen = new HighScoreScreen(this);
            scoreScreen.loadData();
            buildCommands();
            // firstRun is true only when no settings record exists. Back stays hidden until the
            // first language choice.
            if (!firstRun) {
                addCommand(backCommand);
            }
            // Reads record 2 of the store, and the return value is not checked.
            GameData.readRecord("alienscum.dat", 2);
            game = new AlienGame(this, scoreScreen);
            switchTo(menuScreen);
            setCommandListener(this);
        } catch (Exception e) {
        }
    }

   public void show(Displayable disp) {
      display.setCurrent(disp);
   }

   private void buildCommands() {
      lastLanguage = GameData.languageIndex;
      // Labels come from text rows 20 to 22; a Command's label is fixed once built, so a language
      // change rebuilds the commands.
      pauseCommand = new Command(GameData.textLines[20], Command.HELP, 1);
      resumeCommand = new Command(GameData.textLines[21], Command.HELP, 1);
      backCommand = new Command(GameData.textLines[22], Command.BACK, 1);
   }

   public void refreshCommands() {
      // On a language change the text, game strings, commands and about form are rebuilt; Back is
      // removed first because the old Command object is replaced.
      if(lastLanguage != GameData.languageIndex) {
         lastLanguage = GameData.languageIndex;
         GameData.loadText();
         game.loadStrings();
         removeCommand(backCommand);
         buildCommands();
         addCommand(backCommand);
         menuScreen.loadLines();
         menuScreen.rebuild();
      } else if(firstRun) {
         addCommand(backCommand);
      }

      firstRun = false;
   }

   public void startLoop(boolean newGame) {//初始化声音系统、主线程、游戏计时器、加载图片资源;最后设置当前游戏画面为活动状态
      GameData.initSound(midlet);
      // The thread is created once and reused by later calls.
      if(thread == null) {
         thread = new Thread(game);
         thread.start();
      }

      try {
         if(!timerStarted) {
            GameData.timer = new Timer();
            timerStarted = true;
            Resources.loadImages();
            game.backgroundImages = Resources.alienImages;
         }
      } catch (Exception e) {
      }

      // A new game hides the continue item and closes input.
      if(newGame) {
         menuScreen.onShow(false);
         GameData.closeInput();
      }

      switchTo(game);
      game.setActive(newGame);
   }

   public void paint(Graphics g) {
      current.paint(g);
   }

   public void keyPressed(int keyCode) {
      // Key codes are turned into game actions such as UP, DOWN and FIRE before the layer sees
      // them.
      current.keyPressed(getGameAction(keyCode));
   }

   public void keyRepeated(int keyCode) {
      current.keyRepeated(getGameAction(keyCode));
   }

   public void keyReleased(int key) {
      current.keyReleased(getGameAction(key));
   }

   public void switchTo(Layer layer) {//切换游戏画面
      // Leaving the score screen restores Back and this canvas as command listener.
      if(current == scoreScreen) {
         addCommand(backCommand);
         setCommandListener(this);
      }

      current = layer;
      if(current == game) {
         addCommand(pauseCommand);
      } else {
         removeCommand(pauseCommand);
         removeCommand(resumeCommand);
      }

      // The score screen takes over command handling and shows no Back of its own.
      if(current == scoreScreen) {
         removeCommand(backCommand);
         setCommandListener(scoreScreen);
      }

      if(current == menuScreen) {
         // The continue item appears only when the game reports a save.
         menuScreen.onShow(game.isSaveAvailable());
      }

      repaint();
   }

   public void onMenuAction(int action) {
      switch(action) {
      case 0:
         switchTo(menuScreen);
         break;
      case 1:
         switchTo(scoreScreen);
         scoreScreen.activate();
      }

      repaint();
   }

   public void commandAction(Command action, Displayable displayable) {//命令动作
      // Pause works only in game and swaps Pause for Resume.
      if(action == pauseCommand) {
         if(current == game) {
            game.pause();
            removeCommand(pauseCommand);
            addCommand(resumeCommand);
         }
      } else if(action == backCommand) {
         // Back from the game returns to the menu; in the menu, goBack returns false at the main
         // level, which quits.
         if(current == game) {
            game.waitIfPaused();
            switchTo(menuScreen);
         } else if(current == menuScreen && !menuScreen.goBack()) {
            quit();
         }
      } else if(action == resumeCommand && current == game) {
         game.resume();
         removeCommand(resumeCommand);
         addCommand(pauseCommand);
      }

   }

   public void showNotify() {//显示通知
      // Resumes only if the game is still running.
      if(current == game && game.isRunning()) {
         game.resume();
      }

   }

   public void hideNotify() {//隐藏通知，游戏暂停
      // Leaving the screen pauses the game and offers Resume in place of Pause.
      if(current == game) {
         game.waitIfPaused();
         removeCommand(pauseCommand);
         addCommand(resumeCommand);
      }

   }

   public void quit() {
      try {
         // Exceptions are swallowed.
         midlet.destroyApp(true);
         midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   public void saveAndStop() {
      // Game state and scores are written before the game stops, and settings last.
      game.saveState();
      scoreScreen.saveData();
      game.stop();
      menuScreen.saveSettings();
   }
}
