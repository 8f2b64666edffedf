/*
 * Draws and drives the menus on the canvas and, from main item 4, shows an about Form built from
 * text row 23. FIRE in each mode either acts on a main item, opens a submenu, or stores the chosen
 * row directly as the language, sound or vibration setting. The three settings persist as a
 * three-int record 1 through loadSettings and saveSettings. On a first run with no record the
 * language picker shows before the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Modes are 0 main, 1 options, 2 language, 3 sound, 4 vibration. itemBase picks the text rows: 0-5
 * for main, 6-8 for options, 9-10 for languages, 11-12 for on/off. pendingAction 1 means the about
 * form is showing, and keys and painting are suspended.
 */
public class OptionsMenu implements Layer, CommandListener {

    private String[] lines;
    private GameCanvas canvas;
    /**
     * Last main item chosen, used to select it again.
     */
    private int lastMainItem;
    /**
     * Options row last opened, used to place the cursor on return.
     */
    private int chosen;
    private int mode;
    /**
     * Lowest selectable row; rows below it are neither drawn nor reachable.
     */
    private int firstItem;
    private boolean canContinue;
    private int titleY;
    private int itemX;
    private int selected;
    private int itemBase;
    private int itemCount;
    private boolean firstRun;
    private int pendingAction;
    private Form form;
    private Command backCommand;
    private String title;

    public OptionsMenu(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public void buildForm() {
        // Title comes from text row 4 and the Back label from row 22.
        title = GameData.textLines[4];
        backCommand = new Command(GameData.textLines[22], Command.BACK, 1);
        form = new Form(title);
        appendLines();
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public void appendLines() {
        for (int i = 0; i < lines.length; ++i) {
            form.append(lines[i] + "\n");
        }

    }

    public void clearForm() {
        // Deleting index 0 until empty clears every item.
        while (form.size() > 0) {
            form.delete(0);
        }
    }

    public void rebuild() {//重建表格
        // Back is recreated so its label follows the current language.
        form.removeCommand(backCommand);
        clearForm();
        title = GameData.textLines[4];
        form.setTitle(title);
        backCommand = new Command(GameData.textLines[22], Command.BACK, 1);
        appendLines();
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // Returns the display to the canvas and lets menu keys and painting run again.
            canvas.show(canvas);
            pendingAction = 0;
        }
    }

    public boolean loadSettings() {//读取设置，没有存档时返回true
        // Record 1 holds language, sound and vibration in that order, as saveSettings writes them.
        if (GameData.readRecord("alienscum.dat", 1)) {
            int[] prefs = GameData.readIntArray();
            GameData.languageIndex = prefs[0];
            GameData.soundDisabled = prefs[1];
            GameData.vibrationDisabled = prefs[2];
            // firstRun is true only when no record exists. It marks the first-run language
            // picker.
            firstRun = false;
        } else {
            GameData.languageIndex = 0;
            GameData.soundDisabled = 0;
            GameData.vibrationDisabled = 0;
            // No record: start in the language picker with its layout.
            mode = 2;
            itemX = 64;
            titleY = 81;
            itemBase = 9;
            itemCount = 2;
            selected = GameData.languageIndex;
            firstRun = true;
        }

        pendingAction = 0;
        return firstRun;
    }

    public void saveSettings() {
        int[] prefs = new int[3];
        GameData.beginWrite();
        prefs[0] = GameData.languageIndex;
        prefs[1] = GameData.soundDisabled;
        prefs[2] = GameData.vibrationDisabled;
        GameData.writeIntArray(prefs);
        GameData.writeRecord("alienscum.dat", 1);
    }

    public void onShow(boolean canContinue) {//在显示时调用。决定菜单是否显示“继续”项
        this.canContinue = canContinue;
        // On a first run the language picker set up by loadSettings stays in place.
        if (!firstRun) {
            setupMain();
        }

    }

    public void keyPressed(int key) {
        // Keys are ignored while the about form is showing.
        if (pendingAction == 0) {
            navigate(key);
        }

    }

    //返回上一级菜单，在主菜单时返回false
    public boolean goBack() {
        // Always repaints; returns true without change while the about form is showing.
        boolean handled = true;
        if (pendingAction == 0) {
            switch (mode) {
                case 0:
                    handled = false;
                    break;
                case 1:
                    setupMain();
                    break;
                case 2:
                case 3:
                case 4:
                    setupOptions();
                    break;
                default:
                    handled = false;
            }
        }

        canvas.repaint();
        return handled;
    }

    public void keyReleased(int key) {
    }

    public void keyRepeated(int key) {//按键重复时同样处理
        keyPressed(key);
    }

    private void activateItem() {
        // Remembered so setupMain can select the item again.
        lastMainItem = selected;
        // Items 0 and 1 start the game, continuing or new.
        switch (lastMainItem) {
            case 0:
                canvas.startLoop(false);
                break;
            //0.继续
            case 1:
                canvas.startLoop(true);
                break;
            //1.开始
            case 2:
                firstItem = 0;
                setupOptions();
                canvas.repaint();
                break;
            //2.设置
            case 3:
                canvas.onMenuAction(1);
                break;
            //3.分数
            case 4:
                pendingAction = 1;
                canvas.show(form);
                break;
            // Last case, so no break is needed.
            case 5:
                canvas.quit();
            //4.关于
            //5.退出
        }
    }

    //菜单导航
    private void navigate(int action) {
        // Up and down wrap between firstItem and itemCount-1.
        switch (action) {
            case Canvas.UP:
                // e.g. with firstItem 1 and item 1 selected, UP wraps to 5.
                if (selected > firstItem) {
                    --selected;
                } else {
                    selected = itemCount - 1;
                }
                break;
            //上
            case Canvas.DOWN:
                if (selected < itemCount - 1) {
                    ++selected;
                } else {
                    selected = firstItem;
                }
                break;
            //下
            case Canvas.FIRE:
                switch (mode) {
                    case 0:
                        activateItem();
                        break;
                    case 1:
                        openSubmenu();
                        break;
                    case 2:
                        // languageIndex is set before refreshCommands, which compares it with the
                        // last language.
                        GameData.languageIndex = selected;
                        canvas.refreshCommands();
                        if (!firstRun) {
                            setupOptions();
                            break;
                        }
                        firstRun = false;
                        setupMain();
                        break;
                    case 3:
                        // The row index is stored directly, so row 0 gives 0 and row 1 gives 1.
                        GameData.soundDisabled = selected;
                        setupOptions();
                        break;
                    case 4:
                        GameData.vibrationDisabled = selected;
                        setupOptions();
                        break;
                }

                canvas.repaint();
                break;
            default:
                break;

        }
        canvas.repaint();
    }

    private void setupMain() {
        mode = 0;
        // firstItem 1 hides item 0 (continue) when no save exists. lastMainItem is clamped to
        // stay visible.
        if (canContinue) {
            firstItem = 0;
        } else {
            firstItem = 1;
        }

        if (lastMainItem < firstItem) {
            lastMainItem = firstItem;
        }

        selected = lastMainItem;
        // Main menu layout: six rows from y 44 at x 42.
        titleY = 44;
        itemX = 42;
        itemBase = 0;
        itemCount = 6;
    }

    private void setupOptions() {
        mode = 1;
        itemX = 64;
        titleY = 71;
        itemBase = 6;
        itemCount = 3;
        // Cursor returns to the submenu row last opened.
        selected = chosen;
    }

    private void openSubmenu() {
        // Each submenu opens with the cursor on the current setting.
        chosen = selected;
        switch (chosen) {
            case 0:
                mode = 2;
                itemX = 64;
                titleY = 81;
                itemBase = 9;
                itemCount = 2;
                selected = GameData.languageIndex;
                break;
            //0.语言
            case 1:
                mode = 3;
                itemX = 64;
                titleY = 81;
                itemBase = 11;
                itemCount = 2;
                selected = GameData.soundDisabled;
                break;
            //1.声音
            case 2:
                mode = 4;
                itemX = 64;
                titleY = 81;
                itemBase = 11;
                itemCount = 2;
                selected = GameData.vibrationDisabled;
                break;
            //2.振动
            default:
                // Any other row returns to the main menu.
                setupMain();
        }

        canvas.repaint();
    }

    private void paintItems(Graphics graphics) {
        int y = titleY;
        // Clears the menu area before drawing the image and the rows.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 180);
        graphics.drawImage(Resources.fontImage, GameData.buttonSizes[0], GameData.buttonSizes[1],
                Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16776960);
        graphics.setFont(GameData.largeFont);

        // Rows are 15 px apart starting at titleY. Options rows sit at 71, 86, 101.
        for (int item = firstItem; item < itemCount; ++item) {
            // The selected row is skipped here and drawn afterwards in a second colour.
            if (item != selected) {
                graphics.drawString(GameData.textLines[itemBase + item], itemX, y, Graphics.TOP | Graphics.LEFT);
            }

            y += 15;
        }

        graphics.setColor(16711935);
        // e.g. firstItem 1 and selected 3 give y = 44 + 2 * 15 = 74.
        graphics.drawString(GameData.textLines[itemBase + selected], itemX, titleY + (selected - firstItem) * 15,
                Graphics.TOP | Graphics.LEFT);//选中项
    }

    public void paint(Graphics g) {
        if (pendingAction == 0) {
            paintItems(g);
        }
    }

    public void loadLines() {//加载文本行
        // The separator is a backslash followed by n, and appendLines adds a real newline to each
        // row.
        lines = GameData.split(GameData.textLines[23], "\\n");
    }
}
