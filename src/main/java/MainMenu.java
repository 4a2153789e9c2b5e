/*
 * Shows the title menu in two states: state 1 lists three entries, and state 4 pages through
 * wrapped help text. keyPressed moves the selection or page and dispatches actions, while update
 * draws the current state and counts frames in index. enter takes its two images from the GameView
 * pool in the order the constructor listed their paths, and exit clears the whole pool. The
 * initial state is 18, which neither keyPressed nor update handles, so nothing happens until
 * showMenu sets state 1.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MainMenu extends Screen {
	/**
	 * Ranges over 0 to 2 and wraps at both ends, matching the three entries.
	 */
	private int selectedIndex = 0;

	public String[] helpText = null;

	/**
	 * Zero-based page index; totalPages holds the last page's index, not the page count.
	 */
	public byte currentPage = 0;

	public byte totalPages = 0;

	public byte linesPerPage = 8;

	private Picture background = null;

	private Picture entryFrame = null;

	public String[] entries = null;

	public String[] menuButtons = null;

	public MainMenu(GameView view) {
		this.gameView = view;
		this.imagePaths = new Vector();

		// Order matters: enter takes the first slot as background and the second as entryFrame.
		this.imagePaths.addElement("/res/face.png");
		this.imagePaths.addElement("/res/kuang1.png");

		this.state = 18;
	}

	public final void enter() {
		this.background = this.gameView.nextImage();

		this.entryFrame = this.gameView.nextImage();

		this.selectedIndex = 0;

		// keyPressed wraps the selection at 2, so this list must keep exactly three entries.
		this.entries = new String[] { "开始游戏", "  　帮助", "  　退出" };

		this.menuButtons = new String[] { "帮助", "客服", "消费记录", "声音:开" };
	}

	public final void exit() {
		// Clears every slot in the pool, not only this screen's two.
		if (this.gameView != null)
			this.gameView.resetImages();
	}

	public final void keyPressed(int key) {
		switch (this.state) {
		case 1:
			// Key 4 is up and 8 is down, as produced by mapKey.
			if (key == 4) {
				this.selectedIndex -= 1;
				if (this.selectedIndex < 0) {
					this.selectedIndex = 2;
					break;
				}
			} else {
				if (key == 8) {
					this.selectedIndex += 1;
					if (this.selectedIndex <= 2)
						break;
					this.selectedIndex = 0;
					break;
				}

				// Only 1024 and 16384 confirm; any other key is ignored in this state.
				if ((key != 1024) && (key != 16384)) {
					break;
				}
				switch (this.selectedIndex) {
				case 0:
					startGame();
					break;
				case 1:
					openHelp();
					this.helpText = GameView
							.wrapText("关于\n"
									+ "示例工作室" + "\n"
									+ "客服电话：\n"
									+ "000-00000000"
									+ "\n"
									+ "邮箱：\n"
									+ "service@studio.example"
									+ "\n---\n---\n"
									+ "键位设定：\n"
									+ "导航键上（数字键2）："
									+ "光标上移\n"
									+ "导航键下（数字键8）："
									+ "光标下移\n"
									+ "导航键左（数字键4）："
									+ "光标左移\n"
									+ "导航键右（数字键6）："
									+ "光标右移\n"
									+ "左侧软键（数字键5/导航键中键）：确定键\n"
									+ "右侧软键："
									+ "返回/退出键\n", 138, this.gameView.smallFont);

					this.currentPage = 0;
					// With 16 lines, 16 % 8 is 0, so the last index is 1; 17 lines give 2,
					// covering the partial third page.
					if (this.helpText.length % this.linesPerPage == 0) {
						this.totalPages = ((byte) (this.helpText.length / this.linesPerPage - 1));
					} else
						this.totalPages = ((byte) (this.helpText.length / this.linesPerPage));
					break;
				case 2:
					exitGame();
				}

			}

			break;
		case 4:
			// 2048 is back; it returns to state 1 and drops the wrapped text.
			if (key == 2048) {
				this.selectedIndex = 0;

				showMenu();

				this.helpText = null;
			} else if ((key == 1024) || (key == 16384) || (key == 8)) {
				// Stepping past the last page wraps to page 0, and stepping back from page 0 wraps
				// to the last page.
				this.currentPage = ((byte) (this.currentPage + 1));
				if (this.currentPage > this.totalPages)
					this.currentPage = 0;
			} else if (key == 4) {
				this.currentPage = ((byte) (this.currentPage - 1));
				if (this.currentPage < 0)
					this.currentPage = this.totalPages;
			}
			break;
		}
	}

	private static void markExit() {
		// repaintFrame acts on this after the next frame is drawn.
		GameView.exitRequested = true;
	}

	private void openHelp() {
		// Restarts the frame counter for the help state.
		this.index = 0;
		this.state = 4;
	}

	private void startGame() {
		// The table is reset before the loading screen hands control over to it.
		this.gameView.table.resetGame();
		this.gameView.loadingScreen.show(this, this.gameView.table);
	}

	/**
	 * Also called by GameView.goBack when returning from the table.
	 */
	public final void showMenu() {
		this.selectedIndex = 0;

		this.index = 0;
		this.state = 1;
	}

	private void exitGame() {
		markExit();
	}

	private void drawBackground() {
		this.graphics.setColor(255, 255, 255);
		this.graphics.fillRect(0, 0, 240, 320);
		// White fill first, then the background image at its own size from the top-left corner.
		this.gameView.drawSprite(0, 0, this.background.width, this.background.height, 0, 0, this.background);
	}

	public final void update() {
		switch (this.state) {
		case 1:
			drawMenu();
			break;
		case 4:
			drawHelp();
			break;
		}
		// Counts frames in every state, including ones that draw nothing.
		this.index += 1;
	}

	private void drawHelp() {
		this.graphics.setColor(16777215);
		this.graphics.fillRect(0, 0, 240, 320);

		this.gameView.drawOutlinedText("帮  助", 19, 0, 16776896, 7617793, Graphics.TOP | Graphics.LEFT, this.gameView.largeFont);
		for (int i = 0; i < this.linesPerPage; i++) {
			this.graphics.setFont(this.gameView.smallFont);
			this.graphics.setColor(0);
			// Guards the partial last page so that rows past the end of helpText are skipped.
			if (this.currentPage * this.linesPerPage + i < this.helpText.length) {
				this.graphics.drawString(this.helpText[(this.currentPage * this.linesPerPage + i)], 18,
						29 + 20 * i, Graphics.TOP | Graphics.LEFT);
			}
		}
		this.graphics.setColor(0);
		// Shows a one-based page number over the page count, which is totalPages + 1.
		this.graphics.drawString(this.currentPage + 1 + "/" + (this.totalPages + 1), 78, 300, Graphics.TOP | Graphics.LEFT);
		// The page-turn label is shown only when there is more than one page.
		if (this.totalPages > 0) {
			// The label is centred on x, two character widths in from the edge.
			this.gameView.drawOutlinedText("翻页", this.gameView.smallFont.stringWidth("你") * 2, 300, 15721956, 9787418,
					Graphics.TOP | Graphics.HCENTER, this.gameView.smallFont);
		}
		this.gameView.drawOutlinedText("退出", 240 - this.gameView.smallFont.stringWidth("你") * 2, 300, 15721956,
				9787418, Graphics.TOP | Graphics.HCENTER, this.gameView.smallFont);
	}

	private void drawMenu() {
		drawBackground();
		// Entries are 37 pixels apart starting at y 194; the selected one is drawn in red, 4
		// pixels further left than the others.
		for (int i = 0; i < this.entries.length; i++) {
			this.gameView.drawSprite(20, 194 + 37 * i, this.entryFrame.width, this.entryFrame.height, 0, 0, this.entryFrame);
			if (this.selectedIndex == i) {
				this.graphics.setColor(16711680);
				this.graphics.drawString(this.entries[i], 30, 199 + 37 * i, Graphics.TOP | Graphics.LEFT);
			} else {
				this.graphics.setColor(5723734);
				this.graphics.drawString(this.entries[i], 34, 199 + 37 * i, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
