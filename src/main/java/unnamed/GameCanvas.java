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
   private Layer current;
   private Thread thread;
   private Command playCommand;
   private Command pauseCommand;
   private Command backCommand;
   public HighScoreScreen playScreen;
   private OptionsMenu menuScreen;
   private AlienScumMidlet midlet;
   private Display display;
   public int lastVersion;
   private boolean hasSave;
   private boolean timerStarted;

   public GameCanvas(AlienScumMidlet midlet, Display display) {
      this.midlet = midlet;
      this.display = display;
      timerStarted = false;
   }

    /**
     * loadSettings runs first, so languageIndex is set before the text loads. Any exception
     * silently skips the remaining steps.
     */
    public void init() {//初始化游戏
        try {
            menuScreen = new OptionsMenu(this);
            hasSave = menuScreen.loadSettings();
            GameData.loadText();
            GameData.ensureRecordStore("alienscum.dat");
            menuScreen.loadLines();
            menuScreen.buildForm();
            playScreen = new HighScoreScreen(this);
            playScreen.loadData();
            buildCommands();
            // hasSave is true only when no settings record exists. Back stays hidden until the
            // first language choice.
            if (!hasSave) {
                addCommand(backCommand);
            }
            GameData.readRecord("alienscum.dat", 2);
            game = new AlienGame(this, playScreen);
            switchTo(menuScreen);
            setCommandListener(this);
        } catch (Exception e) {
        }
    }

   public void show(Displayable disp) {
      display.setCurrent(disp);
   }

   private void buildCommands() {
      // This is remembered so refreshCommands can detect a language change.
      lastVersion = GameData.languageIndex;
      playCommand = new Command(GameData.textLines[20], Command.HELP, 1);
      pauseCommand = new Command(GameData.textLines[21], Command.HELP, 1);
      backCommand = new Command(GameData.textLines[22], Command.BACK, 1);
   }

   public void refreshCommands() {
      if(lastVersion != GameData.languageIndex) {
         lastVersion = GameData.languageIndex;
         GameData.loadText();
         game.loadStrings();
         // The old back command is removed before it is rebuilt, so two are never shown.
         removeCommand(backCommand);
         buildCommands();
         addCommand(backCommand);
         menuScreen.loadLines();
         menuScreen.rebuild();
      } else if(hasSave) {
         addCommand(backCommand);
      }

      // Cleared so the first-run back command is added only once.
      hasSave = false;
   }

   public void startLoop(boolean newGame) {//初始化声音系统、主线程、游戏计时器、加载图片资源;最后设置当前游戏画面为活动状态
      GameData.initSound(midlet);
      // The game thread, the Timer and the images are each created only once.
      if(thread == null) {
         thread = new Thread(game);
         thread.start();
      }

      try {
         if(!timerStarted) {
            GameData.timer = new Timer();
            // Set before loading, so a failed image load is not retried.
            timerStarted = true;
            Resources.loadImages();
            game.backgroundImages = Resources.alienImages;
         }
      } catch (Exception e) {
      }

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
      current.keyPressed(getGameAction(keyCode));
   }

   public void keyRepeated(int keyCode) {
      current.tick(getGameAction(keyCode));
   }

   public void keyReleased(int key) {
      current.keyReleased(getGameAction(key));
   }

   public void switchTo(Layer layer) {//切换游戏画面
      // This compares the previous screen. The score screen replaces the back command and listener
      // with its own, and this restores them.
      if(current == playScreen) {
         addCommand(backCommand);
         setCommandListener(this);
      }

      current = layer;
      if(current == game) {
         addCommand(playCommand);
      } else {
         removeCommand(playCommand);
         removeCommand(pauseCommand);
      }

      if(current == playScreen) {
         removeCommand(backCommand);
         setCommandListener(playScreen);
      }

      if(current == menuScreen) {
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
         switchTo(playScreen);
         playScreen.activate();
      }

      repaint();
   }

   public void commandAction(Command action, Displayable displayable) {//命令动作
      if(action == playCommand) {
         if(current == game) {
            game.pause();
            removeCommand(playCommand);
            addCommand(pauseCommand);
         }
      } else if(action == backCommand) {
         if(current == game) {
            game.waitIfPaused();
            switchTo(menuScreen);
         } else if(current == menuScreen && !menuScreen.handleTick()) {
            quit();
         }
      } else if(action == pauseCommand && current == game) {
         game.resume();
         removeCommand(pauseCommand);
         addCommand(playCommand);
      }

   }

   public void showNotify() {//显示通知
      if(current == game && game.isRunning()) {
         game.resume();
      }

   }

   public void hideNotify() {//隐藏通知，游戏暂停
      // Hiding pauses the game and offers the resume command.
      if(current == game) {
         game.waitIfPaused();
         removeCommand(playCommand);
         addCommand(pauseCommand);
      }

   }

   public void quit() {
      try {
         midlet.destroyApp(true);
         midlet.notifyDestroyed();
      } catch (Exception e) {
      }

   }

   public void saveAndStop() {
      // State is saved before the game stops.
      game.saveState();
      playScreen.saveData();
      game.stop();
      menuScreen.saveSettings();
   }
}
