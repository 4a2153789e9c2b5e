/*
 * Draws the main menu and the help pages, and turns keys into moves between them. enter takes the
 * background and item-frame images and sets up three entries. keyPressed moves the selection with
 * wrap-around and, on confirm, starts the game, opens help or asks for exit. showHelp wraps the
 * help text to 100 pixels and splits it into pages of linesPerPage lines, which drawHelp shows one
 * page at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu and help pages, switched by state: 1 shows the menu entries, 4 shows the paged help
 * text.
 */
public final class MainMenuScreen extends Screen {

    /**
     * Index into menuItems of the highlighted entry.
     */
    private int selected = 0;
    public String[] helpLines = null;
    public byte helpPage = 0;
    public byte lastHelpPage = 0;
    public byte linesPerPage = 4;
    private Picture backgroundImage = null;
    private Picture frameImage = null;
    public String[] menuItems = null;
    /**
     * First entry shown in the three-row window; drawMenu shows entries scrollOffset to
     * scrollOffset + 2.
     */
    public byte scrollOffset = 0;
    public byte itemCount = 0;

    public MainMenuScreen(GameView gameView) {
        this.gameView = gameView;
        imagePaths = new Vector();
        imagePaths.addElement("/res/bgtemplate.png");
        imagePaths.addElement("/res/kuang1.png");
        state = 1;
    }

    public void enter() {
        // Each nextImage call takes the next slot in turn, so swapping these two lines swaps the
        // background and the frame.
        backgroundImage = gameView.nextImage();
        frameImage = gameView.nextImage();
        selected = 0;
        scrollOffset = 0;
        menuItems = new String[3];
        menuItems[0] = "开始游戏";
        menuItems[1] = "  帮助";
        menuItems[2] = "  退出";
        itemCount = (byte) menuItems.length;
    }

    public void exit() {
        if (gameView != null) {
            gameView.resetImages();
        }
    }

    public void keyPressed(int key) {
        switch (state) {
            default:
                break;
            case 1:
                // Key values match the GameCanvas constants KEY_UP 4, KEY_DOWN 8, KEY_SOFT1 1024
                // and KEY_ENTER 16384.
                if (key == 4) {
                    selected--;
                    if (selected < 0) {
                        selected = itemCount - 1;
                        // Wrapping to the last entry puts it in the bottom row; with three entries
                        // this is itemCount - 3 = 0, so the window never moves.
                        scrollOffset = (byte) (itemCount - 3);
                    } else if (selected < scrollOffset) {
                        scrollOffset--;
                    }
                } else if (key == 8) {
                    selected++;
                    if (selected >= itemCount) {
                        selected = 0;
                        scrollOffset = 0;
                    } else if (selected - scrollOffset >= 3 && scrollOffset < itemCount - 3) {
                        scrollOffset++;
                    }
                } else if (key == 1024 || key == 16384) {
                    switch (selected) {
                        case 0:
                            openGame();
                            break;
                        case 1:
                            showHelp();
                            break;
                        case 2:
                            exitGame();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 4:
                if (key == 4) {
                    helpPage--;
                    // helpPage is a byte, so going back from page 0 gives -1, which wraps to the
                    // last page.
                    if (helpPage < 0) {
                        helpPage = lastHelpPage;
                    }
                } else if (key == 1024 || key == 16384 || key == 8) {
                    helpPage++;
                    if (helpPage > lastHelpPage) {
                        helpPage = 0;
                    }
                } else if (key == 2048) {
                    selected = 0;
                    reset();
                    helpLines = null;
                }
                break;
        }
    }

    /**
     * Only sets the flag. repaintFrame stops the timer and destroys the MIDlet after the next painted
     * frame.
     */
    private static void exitGame() {
        GameView.exitRequested = true;
    }

    private void showHelp() {
        index = 0;
        state = 4;
        helpLines = GameView.wrapText("关于\n示例工作室\n客服电话：\n000-00000000\n邮箱：\nservice@company.example\n---\n---\n键位设定：\n导航键上（数字键2）：光标上移\n导航键下（数字键8）：光标下移\n导航键左（数字键4）：光标左移\n导航键右（数字键6）：光标右移\n左侧软键（数字键5/导航键中键）：确定键\n右侧软键：返回/退出键\n", 100, gameView.smallFont);
        helpPage = 0;
        // The page count rounded up, minus one: 18 lines at 4 a page give 18 / 4 = 4 (pages 0 to
        // 4), while 16 lines give 16 / 4 - 1 = 3.
        lastHelpPage = (byte) (helpLines.length % linesPerPage == 0
                ? (helpLines.length / linesPerPage - 1)
                : (helpLines.length / linesPerPage));
    }

    private void openGame() {
        // The table is reset before the loading screen moves to it.
        gameView.table.resetGame();
        gameView.loadingScreen.show(this, gameView.table);
    }

    public void reset() {
        selected = 0;
        scrollOffset = 0;
        index = 0;
        state = 1;
    }

    private void drawBackground() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        gameView.drawSprite(0, 0, backgroundImage.width, backgroundImage.height, 0, 0, backgroundImage);
    }

    public void update() {
        switch (state) {
            case 1:
                drawMenu();
                break;
            case 4:
                drawHelp();
                break;
            default:
                break;
        }
        // Frame counter, cleared by reset and showHelp.
        index++;
    }

    private void drawHelp() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0);
        // Title bar: a grey band six pixels taller than the large font, with a black rule one
        // pixel below it.
        graphics.drawLine(0, 7 + gameView.largeFont.getHeight(), 128, 7 + gameView.largeFont.getHeight());
        graphics.setColor(0x868686);
        graphics.fillRect(0, 0, 128, 6 + gameView.largeFont.getHeight());
        gameView.drawOutlinedText("  帮助", 19, 0, 0xFFFEC0, 0x743D01, Graphics.TOP | Graphics.LEFT, gameView.largeFont);
        graphics.setFont(gameView.smallFont);
        graphics.setColor(0);
        // Draws lines from helpPage * linesPerPage onward; the last page may hold fewer lines, so
        // indices past the end are skipped.
        for (int n = 0; n < linesPerPage; n++) {
            if (helpPage * linesPerPage + n < helpLines.length) {
                graphics.drawString(helpLines[helpPage * linesPerPage + n], 18, 29 + 18 * n, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setColor(0);
        // Page numbers are shown counting from 1.
        graphics.drawString(helpPage + 1 + "/" + (lastHelpPage + 1), 50, 140, Graphics.TOP | Graphics.LEFT);
        // The soft key labels are centred two wide-character widths in from each edge.
        gameView.drawOutlinedText("翻页", gameView.smallFont.stringWidth("你") * 2, 142, 0xEFE5E4, 0x95581A, Graphics.TOP | Graphics.HCENTER, gameView.smallFont);
        gameView.drawOutlinedText("退出", 128 - gameView.smallFont.stringWidth("你") * 2, 142, 0xEFE5E4, 0x95581A, Graphics.TOP | Graphics.HCENTER, gameView.smallFont);
    }

    private void drawMenu() {
        drawBackground();
        graphics.setClip(0, 45, 90, 66);
        for (int i = 0; i < 3; i++) {
            gameView.drawSprite(6, 46 + 16 * i, frameImage.width, frameImage.height, 0, 0, frameImage);
            // The row whose entry index equals selected is drawn red, and the rest grey.
            graphics.setColor(selected == i + scrollOffset ? 0xff0000 : 0xCEC3CE);
            graphics.setFont(gameView.smallFont);
            graphics.drawString(menuItems[i + scrollOffset], 14, 47 + 16 * i, Graphics.TOP | Graphics.LEFT);
        }
    }
}
