/*
 * Entry point that holds the single current canvas and swaps it according to gameState. startGame
 * builds TitleScreen for state 0 or GameScreen2 for state 2, shows it, and in state 2 then calls
 * init. destroyApp releases GameScreen2 resources only in state 2 before exiting.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* 入口类。负责创建并切换当前Canvas
*/
public final class Sword extends MIDlet {

    public FullCanvas canvas = null;
    public byte gameState = 0;//当前游戏状态
    public boolean firstStart = false; //初次运行

    public Sword() {
        startGame();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (gameState == 2) {
            ((GameScreen2) canvas).release();//退出前释放资源
        }
        notifyDestroyed(); // 退出游戏
    }

    public final void startGame() {
        canvas = null; // 先释放旧Canvas的引用
        // Any other gameState leaves canvas null.
        switch (gameState) {
            case 0: //游戏标题
                canvas = new TitleScreen(this);
                break;
            case 2:
                canvas = new GameScreen2(this);
                break;
        }
        Display.getDisplay(this).setCurrent(canvas); // 通过此代码语句改变MIDlet内部的画布
        // init runs only after the canvas has been made current.
        if (gameState == 2) {
            ((GameScreen2) canvas).init();
        }
    }

    public final void wap() { // 打开外部链接后退出
        String url = "http://portal.example/gamecms/go/jpgd";
        try {
            this.platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when platformRequest fails, so the app exits either way.
            this.destroyApp(true); // 无条件退出程序
        }
    }
}
